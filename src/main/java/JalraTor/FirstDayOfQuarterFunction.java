/*
 * FDQUARTER SQL function: returns the first day of the quarter that holds the date argument, after
 * an optional shift counted in quarters.
 */
package JalraTor;

import cdata.sql.FunctionEvaluationContext;

public class FirstDayOfQuarterFunction extends BaseFunction
{
  public FirstDayOfQuarterFunction()
  {
    super("FDQUARTER", 91, 1, 2);
  }

  public Object evaluate(FunctionEvaluationContext context, Object[] args)
    throws Exception
  {
    checkArgCount(args);

    DateTimeValue result = sharedUtils.getValueAsRSBDateTime(args[0], DateTimeValue.defaultDate());

    if (args.length >= 2) {
      int offsetQuarters = sharedUtils.getValueAsInt(args[1], 0);
      result.addMonths(offsetQuarters * 3);
    }

    // Java's % keeps the sign, so May gives -4 % 3 = -1 and moves to April, while January gives 0.
    result.addMonths(-1 * (result.getMonth() - 1) % 3);
    return new DateTimeValue(result.getYear(), result.getMonth(), 1);
  }
}
