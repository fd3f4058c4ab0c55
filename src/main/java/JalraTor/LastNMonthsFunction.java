/*
 * The LAST_N_MONTHS value source. Its value is midnight on the first day of the month that lies
 * position months before now, and its default is midnight on the first of the current month. Both
 * are DATETIME expressions formatted by the connection's server converter.
 */
package JalraTor;

import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;

class LastNMonthsFunction
  extends ValueSourceBase
{
  public LastNMonthsFunction(ExtendedDataConnection connection)
  {
    super(connection);
  }
  
  @Override
  public String getName()
  {
    return "LAST_N_MONTHS";
  }
  
  @Override
  public SqlValueExpression getValueExpression()
  {
    DateTimeValue now = new DateTimeValue();
    // For example, with position 3 and now in month 5, the month becomes 2, and the value is day 1
    // at 00:00:00.
    now.addMonths(-1 * this.position);
    DateTimeValue monthStart = new DateTimeValue(now.getYear(), now.getMonth(), 1, 0, 0, 0);
    
    return new SqlValueExpression(SqlValueType.DATETIME, this.source.getServerConverter().convertToString(monthStart));
  }
  
  @Override
  public SqlValueExpression getDefaultExpression()
  {
    DateTimeValue now = new DateTimeValue();
    DateTimeValue monthStart = new DateTimeValue(now.getYear(), now.getMonth(), 1, 0, 0, 0);
    
    return new SqlValueExpression(SqlValueType.DATETIME, this.source.getServerConverter().convertToString(monthStart));
  }
}
