package JalraTor;

import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;

/**
 * TODAY: from midnight today to midnight tomorrow.
 */
class TodayFunction extends ValueSourceBase {
  public TodayFunction(ExtendedDataConnection source) {
    super(source);
  }

  @Override
  public String getName() {
    return "TODAY";
  }

  @Override
  public SqlValueExpression getValueExpression() {
    DateTimeValue dtv = new DateTimeValue();
    DateTimeValue date = new DateTimeValue(dtv.getYear(), dtv.getMonth(), dtv.getDay(), 0, 0, 0);
    return new SqlValueExpression(SqlValueType.DATETIME, source.getServerConverter().convertToString(date));
  }

  @Override
  public SqlValueExpression getDefaultExpression() {
    DateTimeValue dtv = new DateTimeValue();
    dtv.addDays(1);
    DateTimeValue date = new DateTimeValue(dtv.getYear(), dtv.getMonth(), dtv.getDay(), 0, 0, 0);
    return new SqlValueExpression(SqlValueType.DATETIME, source.getServerConverter().convertToString(date));
  }
}
