package JalraTor;

import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;

/**
 * LAST_QUARTER: from the start of the previous quarter to the start of the current one.
 */
class LastQuarterDateFunction extends ValueSourceBase {
  public LastQuarterDateFunction(ExtendedDataConnection source) {
    super(source);
  }

  @Override
  public String getName() {
    return "LAST_QUARTER";
  }

  @Override
  public SqlValueExpression getValueExpression() {
    DateTimeValue dtv = new DateTimeValue();
    dtv.addMonths(-3 - ((dtv.getMonth() - 1) % 3));
    DateTimeValue date = new DateTimeValue(dtv.getYear(), dtv.getMonth(), 1, 0, 0, 0);
    return new SqlValueExpression(SqlValueType.DATETIME, source.getServerConverter().convertToString(date));
  }

  @Override
  public SqlValueExpression getDefaultExpression() {
    DateTimeValue dtv = new DateTimeValue();
    dtv.addMonths(-1 * ((dtv.getMonth() - 1) % 3));
    DateTimeValue date = new DateTimeValue(dtv.getYear(), dtv.getMonth(), 1, 0, 0, 0);
    return new SqlValueExpression(SqlValueType.DATETIME, source.getServerConverter().convertToString(date));
  }
}
