/*
 * Supplies NEXT_MONTH as a DATETIME literal for midnight on the first day of the month after the
 * new DateTimeValue's month. The value is text produced by the source's server converter.
 */
package JalraTor;

import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;

class NextMonthFunction extends ValueSourceBase
{
  public NextMonthFunction(ExtendedDataConnection conn)
  {
    super(conn);
  }

  @Override
  public String getName()
  {
    return "NEXT_MONTH";
  }

  @Override
  public SqlValueExpression getValueExpression()
  {
    DateTimeValue dt = new DateTimeValue();
    dt.addMonths(1);
    // Only the shifted year and month are kept, so the day is 1 and the time is 00:00:00.
    DateTimeValue firstDayOfMonth = new DateTimeValue(dt.getYear(), dt.getMonth(), 1, 0, 0, 0);
    return new SqlValueExpression(SqlValueType.DATETIME, this.source.getServerConverter().convertToString(firstDayOfMonth));
  }

  @Override
  public SqlValueExpression getDefaultExpression()
  {
    DateTimeValue dt = new DateTimeValue();
    // The default looks two months ahead, one month past the main value.
    dt.addMonths(2);
    DateTimeValue firstDayOfMonth = new DateTimeValue(dt.getYear(), dt.getMonth(), 1, 0, 0, 0);
    return new SqlValueExpression(SqlValueType.DATETIME, this.source.getServerConverter().convertToString(firstDayOfMonth));
  }
}
