/*
 * SQL function DAYOFYEAR: returns null for a null argument, otherwise converts the argument to a
 * date-time and returns its day of the year.
 */
package JalraTor;

import cdata.sql.FunctionEvaluationContext;

import java.sql.Types;

public class DayOfYearFunction extends BaseFunction {
   public DayOfYearFunction() {
      super("DAYOFYEAR", Types.INTEGER, 1, 1);
   }

   @Override
   public Object evaluate(FunctionEvaluationContext context, Object[] args) throws Exception {
      this.checkArgCount(args);
      if (this.isNullValue(args[0])) {
         return null;
      } else {
         return this.sharedUtils.getValueAsRSBDateTime(args[0], new DateTimeValue()).getDayOfYear();
      }
   }
}
