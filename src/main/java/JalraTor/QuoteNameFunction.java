/*
 * Implements QUOTENAME with one required string and an optional delimiter that defaults to ']'. It
 * returns null for a null or empty string, a string over 128 characters, or an unsupported
 * delimiter. An opening bracket, angle, parenthesis or brace is swapped for its closing partner;
 * the opening one is written first and the closing one last. For example, 'a]b' gives [a]]b], and
 * 'x' with '(' gives (x).
 */
package JalraTor;

import cdata.sql.FunctionEvaluationContext;

import java.sql.Types;

// Wraps a string in delimiters, doubling each embedded closing delimiter
public class QuoteNameFunction extends BaseFunction
{
   public QuoteNameFunction()
   {
      super("QUOTENAME", Types.VARCHAR, 1, 2);
   }

   @Override
   public Object evaluate(FunctionEvaluationContext context, Object[] args) throws Exception
   {
      checkArgCount(args);

      if (isNullValue(args[0]) || sharedUtils.getValueAsString(args[0], null).length() <= 0 || sharedUtils.getValueAsString(args[0], null).length() > 128)
         return null;

      String s = sharedUtils.getValueAsString(args[0], null);
      char quote = ']';

      // Only the first character of the second argument counts; a null or empty one keeps ']'.
      if (args.length > 1 && !isNullValue(args[1]) && sharedUtils.getValueAsString(args[1], null).length() > 0)
         quote = sharedUtils.getValueAsString(args[1], null).charAt(0);

      StringBuffer retVal = new StringBuffer();

      if (quote == '[' || quote == ']')
      {
         if (quote == '[')
            quote = ']';

         if (quote == ']')
            retVal.append('[');
         else
            retVal.append(quote);
      }
      else if (quote == '<' || quote == '>')
      {
         if (quote == '<')
            quote = '>';

         if (quote == '>')
            retVal.append('<');
         else
            retVal.append(quote);
      }
      else if (quote == '(' || quote == ')')
      {
         if (quote == '(')
            quote = ')';

         if (quote == ')')
            retVal.append('(');
         else
            retVal.append(quote);
      }
      else if (quote == '{' || quote == '}')
      {
         if (quote == '{')
            quote = '}';

         if (quote == '}')
            retVal.append('{');
         else
            retVal.append(quote);
      }
      else if (quote == '\'')
         retVal.append('\'');
      else if (quote == '\"')
         retVal.append('\"');
      else if (quote == '`')
         retVal.append('`');
      else
         return null;
      for (int i = 0; i < s.length(); i++)
      {
         char c = s.charAt(i);

         // Only the closing delimiter is doubled, so 'f(x)' with '(' becomes (f(x))).
         if (c == quote)
         {
            retVal.append(c);
            retVal.append(c);
         }
         else
            retVal.append(c);
      }
      retVal.append(quote);
      return retVal.toString();
   }
}
