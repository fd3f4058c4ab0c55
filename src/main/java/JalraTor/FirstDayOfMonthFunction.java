package JalraTor;

import cdata.sql.FunctionEvaluationContext;

/**
 * FDMONTH: the first day of the month of a date, optionally shifted by a number of months.
 */
public class FirstDayOfMonthFunction extends BaseFunction
{
  public FirstDayOfMonthFunction()
  {
    super("FDMONTH", 91, 1, 2);
  }
  
  @Override
  public Object evaluate(FunctionEvaluationContext context, Object[] arguments) throws Exception
  {
    checkArgCount(arguments);
    // Without a usable first argument the current date and time is used.
    DateTimeValue dt = sharedUtils.getValueAsRSBDateTime(arguments[0], DateTimeValue.now());
    if (arguments.length >= 2)
    {
      // The month shift happens before the day is set to 1, so a 2024-01-31 input with +1 gives
      // the first of the following month.
      dt.addMonths(sharedUtils.getValueAsInt(arguments[1], 0));
    }
    return new DateTimeValue(dt.getYear(), dt.getMonth(), 1);
  }
}
