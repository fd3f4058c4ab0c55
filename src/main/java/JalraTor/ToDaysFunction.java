/*
 * TO_DAYS maps a date to an integer day count by adding its difference from a fixed 1582-10-15
 * epoch to a constant offset.
 */
package JalraTor;

import cdata.sql.FunctionEvaluationContext;

import java.sql.Types;

public class ToDaysFunction extends BaseFunction {
  private static DateTimeValue epoch;
  
  private static int defaultDays;
  
  public ToDaysFunction() {
    super("TO_DAYS", Types.INTEGER, 1, 1);
  }
  
  static {
    epoch = new DateTimeValue(1582, 10, 15, 0, 0, 0);
    defaultDays = 578101;
  }
  
  /**
   * Null input gives null and dates before the epoch throw. The epoch itself yields 0 + 578101 =
   * 578101, and the difference is cast to int.
   */
  public Object evaluate(FunctionEvaluationContext evalCtx, Object[] parameters) throws Exception {
    checkArgCount(parameters);
    DateTimeValue dtvalue = this.sharedUtils.getValueAsRSBDateTime(parameters[0], null);
    if (dtvalue == null)
      return null; 
    if (dtvalue.getTicks() >= epoch.getTicks())
      return Integer.valueOf((int)dtvalue.difference(epoch, 0) + defaultDays); 
    throw ErrorFactory4.create("Function", "The parameter '{0}' shouldn't be earlier than 1582-10-15, since for date earlier than 1582-10-15, the TO_DAYS function is not reliable.", new Object[] { dtvalue
          .toString() });
  }
}
