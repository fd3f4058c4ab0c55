/*
 * Supplies THIS_MONTH as a datetime literal. getValueExpression gives the start of the current
 * month and getDefaultExpression the start of the next, each formatted by the source's default
 * converter.
 */
package JalraTor;

import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;

class ThisMonthFunction extends ValueSourceBase {
  public ThisMonthFunction(ExtendedDataConnection database) {
    super(database);
  }

  @Override
  public String getName() {
    return "THIS_MONTH"; //$NON-NLS-1$
  }

  @Override
  public SqlValueExpression getValueExpression() {
    DateTimeValue today = new DateTimeValue();
    // Rebuilding with day 1 and a zero time truncates the current moment to midnight on the first.
    today = new DateTimeValue(today.getYear(), today.getMonth(), 1, 0, 0, 0);
    return new SqlValueExpression(SqlValueType.DATETIME, this.source.getDefaultConverter().convertToString(today));
  }

  @Override
  public SqlValueExpression getDefaultExpression() {
    DateTimeValue today = new DateTimeValue();
    today.addMonths(1);
    // The month is added before the day is reset to 1, so the result is the first of the following
    // month.
    today = new DateTimeValue(today.getYear(), today.getMonth(), 1, 0, 0, 0);
    return new SqlValueExpression(SqlValueType.DATETIME, this.source.getDefaultConverter().convertToString(today));
  }
}
