/*
 * Supplies LAST_N_DAYS as a datetime string in the server converter's format, cut to midnight.
 */
package JalraTor;

import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;

class LastNDaysFunction extends ValueSourceBase {
  public LastNDaysFunction(ExtendedDataConnection ctx) {
    super(ctx);
  }

  @Override
  public String getName() {
    return "LAST_N_DAYS";
  }

  @Override
  public SqlValueExpression getValueExpression() {
    DateTimeValue dtv = new DateTimeValue();
    // Steps back position days from now, then drops the time of day. With position 7 at 15:30 on
    // the 10th, the value is the 3rd at 00:00:00.
    dtv.addDays(-1 * position);
    DateTimeValue date = 
      new DateTimeValue(dtv.getYear(), dtv.getMonth(), dtv.getDay(), 0, 0, 0);
    return new SqlValueExpression(SqlValueType.DATETIME, 
        source.getServerConverter().convertToString(date));
  }

  @Override
  public SqlValueExpression getDefaultExpression() {
    // Same truncation, but with no day offset, giving midnight of the current day.
    DateTimeValue dtv = new DateTimeValue();
    DateTimeValue date = 
      new DateTimeValue(dtv.getYear(), dtv.getMonth(), dtv.getDay(), 0, 0, 0);
    return new SqlValueExpression(SqlValueType.DATETIME, 
        source.getServerConverter().convertToString(date));
  }
}
