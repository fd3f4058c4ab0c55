/*
 * Returns today's date, without the time, moved back one year; takes no arguments.
 */
package JalraTor;

import cdata.sql.FunctionEvaluationContext;

import java.sql.Types;

public class LastYearFunction extends BaseFunction
{
   public LastYearFunction()
   {
      super("LAST_YEAR", Types.TIMESTAMP, 0, 0);
   }

   @Override
   public Object evaluate(FunctionEvaluationContext context, Object[] args) throws Exception
   {
      checkArgCount(args);

      DateTimeValue now = DateTimeValue.now();
      // Rebuilding from year, month and day drops the time before the year is subtracted.
      now = new DateTimeValue(now.getYear(), now.getMonth(), now.getDay());
      now.addYears(-1);
      return now;
   }
}
