/*
 * Evaluates LAST_MONTH: it builds a date from today's year, month and day with no time part, then
 * moves it back one month.
 */
package JalraTor;

import cdata.sql.FunctionEvaluationContext;

public class LastMonthFunction extends BaseFunction {

  public LastMonthFunction() {
    super("LAST_MONTH", 93, 0, 0);
  }
  
  @Override
  public Object evaluate(FunctionEvaluationContext context, Object[] parameters) throws Exception {
    checkArgCount(parameters);

    DateTimeValue local = DateTimeValue.now();
    DateTimeValue value = new DateTimeValue(local.getYear(), local.getMonth(), local.getDay());
    value.addMonths(-1);
    
    return value;
  }
 
}
