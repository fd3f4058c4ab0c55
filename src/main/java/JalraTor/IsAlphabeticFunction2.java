package JalraTor;

import cdata.sql.FunctionEvaluationContext;

/**
 * Returns 1 only if every character is a letter. Null or empty input returns 0, and for example
 * "abc" gives 1 while "ab1" and "a b" give 0.
 */
public class IsAlphabeticFunction2 extends BaseFunction
{
   public IsAlphabeticFunction2() { super("ISALPHABETIC", 4, 1, 1); }

   @Override
   public Object evaluate(FunctionEvaluationContext context, Object[] args) throws Exception
   {
      checkArgCount(args);

      String targetValue = sharedUtils.getValueAsString(args[0], null);

      if (targetValue == null || targetValue.length() == 0)
         return 0;

      for (int i = 0; i < targetValue.length(); i++)
      {
         // Character.isAlphabetic counts letters of any script, not only ASCII.
         if (!Character.isAlphabetic(targetValue.charAt(i)))
         {
            return 0;
         }
      }

      return 1;
   }
}
