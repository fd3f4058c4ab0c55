/*
 * A one-argument FLOOR SQL function. Null gives null. Otherwise the argument is read as a double,
 * with 0.0 as the converter's default, floored, and returned as an int.
 */
package JalraTor;

import cdata.sql.FunctionEvaluationContext;

public class FloorFunction extends BaseFunction {
   public FloorFunction() {
      // 4 is java.sql.Types.INTEGER, the declared result type.
      super("FLOOR", 4, 1, 1);
   }

   @Override
   public Object evaluate(FunctionEvaluationContext context, Object[] args) throws Exception {
      this.checkArgCount(args);
      if(this.isNullValue(args[0])) {
         return null;
      } else {
         double value = DataTypeConverter.getValueAsDouble(args[0], 0.0D);
         return DataTypeConverter.getValueAsInt(Math.floor(value), 0);
      }
   }
}
