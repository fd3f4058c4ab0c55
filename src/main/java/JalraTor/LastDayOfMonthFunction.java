/*
 * LDMONTH SQL function: returns the last day of the month of the first argument, with the current
 * time passed as the conversion default.
 */
package JalraTor;

import cdata.sql.FunctionEvaluationContext;

public class LastDayOfMonthFunction extends BaseFunction {

  public LastDayOfMonthFunction()
  {
    super("LDMONTH", 91, 1, 2);
  }

  @Override
  public Object evaluate(FunctionEvaluationContext ctx, Object[] args)
    throws Exception
  {
    // check the number of arguments
    checkArgCount(args);

    // convert arguments to needed format
    DateTimeValue dt = sharedUtils.getValueAsRSBDateTime(args[0], DateTimeValue.now());

    // An optional second argument first shifts the date by that many months.
    if (args.length >= 2) dt.addMonths(sharedUtils.getValueAsInt(args[1], 0));

    return new DateTimeValue(dt.getYear(), dt.getMonth(), dt.getDaysInMonth());
  }

}
