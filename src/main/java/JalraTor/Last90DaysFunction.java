package JalraTor;

import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;

/**
 * LAST_90_DAYS: from midnight 90 days ago to midnight today.
 */
class Last90DaysFunction extends ValueSourceBase {
  public Last90DaysFunction(ExtendedDataConnection source) {
    super(source);
  }

  @Override
  public String getName() {
    return "LAST_90_DAYS";
  }

  @Override
  public SqlValueExpression getValueExpression() {
    DateTimeValue dtv = new DateTimeValue();
    dtv.addDays(-90);
    DateTimeValue date = new DateTimeValue(dtv.getYear(), dtv.getMonth(), dtv.getDay(), 0, 0, 0);
    return new SqlValueExpression(SqlValueType.DATETIME, source.getServerConverter().convertToString(date));
  }

  @Override
  public SqlValueExpression getDefaultExpression() {
    DateTimeValue dtv = new DateTimeValue();
    DateTimeValue date = new DateTimeValue(dtv.getYear(), dtv.getMonth(), dtv.getDay(), 0, 0, 0);
    return new SqlValueExpression(SqlValueType.DATETIME, source.getServerConverter().convertToString(date));
  }
}
