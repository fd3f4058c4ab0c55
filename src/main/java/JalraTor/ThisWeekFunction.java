/*
 * Supplies THIS_WEEK as two midnight datetimes in the server converter's format: a value at the
 * start of the current week and a default seven days later.
 */
package JalraTor;

import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;

class ThisWeekFunction extends ValueSourceBase {
  public ThisWeekFunction(ExtendedDataConnection ctx) {
    super(ctx);
  }

  @Override
  public String getName() {
    return "THIS_WEEK";
  }

  @Override
  public SqlValueExpression getValueExpression() {
    DateTimeValue dtv = new DateTimeValue();
    // Steps back as many days as getDayOfWeek returns. If it returns 3 on the 10th, the value is
    // the 7th at 00:00:00.
    dtv.addDays(-1 * dtv.getDayOfWeek());
    DateTimeValue date = 
      new DateTimeValue(dtv.getYear(), dtv.getMonth(), dtv.getDay(), 0, 0, 0);
    return new SqlValueExpression(SqlValueType.DATETIME, 
        source.getServerConverter().convertToString(date));
  }

  @Override
  public SqlValueExpression getDefaultExpression() {
    DateTimeValue dtv = new DateTimeValue();
    // Steps forward 7 minus the day of week, which is always 7 days after the value. In the same
    // example, that is the 14th at 00:00:00.
    dtv.addDays(7 - dtv.getDayOfWeek());
    DateTimeValue date = 
      new DateTimeValue(dtv.getYear(), dtv.getMonth(), dtv.getDay(), 0, 0, 0);
    return new SqlValueExpression(SqlValueType.DATETIME, 
        source.getServerConverter().convertToString(date));
  }
}
