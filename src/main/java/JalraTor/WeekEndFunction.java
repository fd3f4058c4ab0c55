/*
 * Moves the date forward by 7 minus (day of week plus 1) days, for example 4 days when
 * getDayOfWeek gives 2. An optional second argument adds that many whole weeks, and the result is
 * returned as a date without time.
 */
package JalraTor;

import cdata.sql.FunctionEvaluationContext;

import java.sql.Types;

public class WeekEndFunction extends BaseFunction
{
  public WeekEndFunction()
  {
    super("LDWEEK", Types.DATE, 1, 2);
  }

  @Override
  public Object evaluate(FunctionEvaluationContext context, Object[] params) throws Exception
  {
    checkArgCount(params);
    DateTimeValue date = sharedUtils.getValueAsRSBDateTime(params[0], DateTimeValue.createDefault());
    date.addDays(7 - (date.getDayOfWeek() + 1));
    if (params.length >= 2)
      date.addDays(7 * sharedUtils.getValueAsInt(params[1], 0));
    return new DateTimeValue(date.getYear(), date.getMonth(), date.getDay());
  }
}
