/*
 * Implements LAST_WEEK: it takes today's year, month and day only and moves back seven days, so
 * the 10th gives the 3rd and the 3rd lands in the previous month.
 */
package JalraTor;

import cdata.sql.FunctionEvaluationContext;

public class LastWeekFunction extends BaseFunction {
  public LastWeekFunction() {
    super("LAST_WEEK", 93, 0, 0);
  }

  @Override
  public Object evaluate(FunctionEvaluationContext context, Object[] args) throws Exception {
    checkArgCount(args);

    DateTimeValue value = DateTimeValue.now();
    DateTimeValue result = new DateTimeValue(value.getYear(), value.getMonth(), value.getDay());
    result.addDays(-7);

    return result;
  }
  
 
}
