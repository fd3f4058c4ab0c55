package JalraTor;

import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;

/**
 * LAST_MONTH: from the 1st of the previous month to the 1st of the current month.
 */
class LastMonthDateFunction extends ValueSourceBase {
  public LastMonthDateFunction(ExtendedDataConnection source) {
    super(source);
  }

  @Override
  public String getName() {
    return "LAST_MONTH";
  }

  @Override
  public SqlValueExpression getValueExpression() {
    DateTimeValue dtv = new DateTimeValue();
    dtv.addMonths(-1);
    DateTimeValue date = new DateTimeValue(dtv.getYear(), dtv.getMonth(), 1, 0, 0, 0);
    return new SqlValueExpression(SqlValueType.DATETIME, source.getServerConverter().convertToString(date));
  }

  @Override
  public SqlValueExpression getDefaultExpression() {
    DateTimeValue dtv = new DateTimeValue();
    DateTimeValue date = new DateTimeValue(dtv.getYear(), dtv.getMonth(), 1, 0, 0, 0);
    return new SqlValueExpression(SqlValueType.DATETIME, source.getServerConverter().convertToString(date));
  }
}
