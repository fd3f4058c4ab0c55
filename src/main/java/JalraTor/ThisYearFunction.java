/*
 * The THIS_YEAR value source. Its value is midnight on the first day of the current year, and its
 * default is midnight on the first day of the next year. Both are DATETIME expressions formatted
 * by the connection's server converter.
 */
package JalraTor;

import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;

class ThisYearFunction
  extends ValueSourceBase
{
  public ThisYearFunction(ExtendedDataConnection database)
  {
    super(database);
  }
  
  @Override
  public String getName()
  {
    return "THIS_YEAR";
  }
  
  @Override
  public SqlValueExpression getValueExpression()
  {
    DateTimeValue today = new DateTimeValue();
    DateTimeValue yearStart = new DateTimeValue(today.getYear(), 1, 1, 0, 0, 0);
    
    return new SqlValueExpression(SqlValueType.DATETIME, this.source.getServerConverter().convertToString(yearStart));
  }
  
  @Override
  public SqlValueExpression getDefaultExpression()
  {
    DateTimeValue nextYear = new DateTimeValue();
    // One year is added, and then month and day are forced to 1, so the result is the start of the
    // next year.
    nextYear.addYears(1);
    DateTimeValue nextYearStart = new DateTimeValue(nextYear.getYear(), 1, 1, 0, 0, 0);
    
    return new SqlValueExpression(SqlValueType.DATETIME, this.source.getServerConverter().convertToString(nextYearStart));
  }
}
