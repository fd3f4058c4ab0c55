package JalraTor;

import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;

/**
 * LAST_WEEK: the week before the one THIS_WEEK covers, up to the start of this week.
 */
class LastWeekDateFunction extends ValueSourceBase {
  public LastWeekDateFunction(ExtendedDataConnection source) {
    super(source);
  }

  @Override
  public String getName() {
    return "LAST_WEEK";
  }

  @Override
  public SqlValueExpression getValueExpression() {
    DateTimeValue dtv = new DateTimeValue();
    dtv.addDays(-7 - dtv.getDayOfWeek());
    DateTimeValue date = new DateTimeValue(dtv.getYear(), dtv.getMonth(), dtv.getDay(), 0, 0, 0);
    return new SqlValueExpression(SqlValueType.DATETIME, source.getServerConverter().convertToString(date));
  }

  @Override
  public SqlValueExpression getDefaultExpression() {
    DateTimeValue dtv = new DateTimeValue();
    dtv.addDays(-1 * dtv.getDayOfWeek());
    DateTimeValue date = new DateTimeValue(dtv.getYear(), dtv.getMonth(), dtv.getDay(), 0, 0, 0);
    return new SqlValueExpression(SqlValueType.DATETIME, source.getServerConverter().convertToString(date));
  }
}
