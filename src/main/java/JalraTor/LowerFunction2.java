package JalraTor;

import cdata.sql.FunctionEvaluationContext;

import java.sql.Types;

/**
 * SQL Function implementation. Result: The value is converted to a lower case string.
 * Input syntax is [LOWER](value).
 */
public class LowerFunction2 extends BaseFunction {
   public LowerFunction2() {
      super("LOWER", Types.VARCHAR, 1, 1);
   }       
    
   @Override
   public Object evaluate(FunctionEvaluationContext context,  Object[] args)  throws Exception {
      checkArgCount(args);

      // A null input returns SQL NULL rather than an empty string.
      if (isNullValue(args[0])) {
         return null;
      }

      String val = sharedUtils.getValueAsString(args [0], "");
      // Lower-casing uses the default locale of the JVM.
      return val.toLowerCase();
    }
}
