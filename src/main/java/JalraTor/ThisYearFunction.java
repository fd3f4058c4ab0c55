package JalraTor;

import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;

/**
 * Range from January 1 of the current year to January 1 of the next, upper bound exclusive.
 */
class ThisYearFunction
  extends ValueSourceBase
{
  public ThisYearFunction(ExtendedDataConnection paramExtendedDataConnection)
  {
    super(paramExtendedDataConnection);
  }
  
  @Override
  public String getName()
  {
    return "THIS_YEAR";
  }
  
  @Override
  public SqlValueExpression getValueExpression()
  {
    DateTimeValue localDateTimeValue1 = new DateTimeValue();
    DateTimeValue localDateTimeValue2 = new DateTimeValue(localDateTimeValue1.getYear(), 1, 1, 0, 0, 0);
    
    return new SqlValueExpression(SqlValueType.DATETIME, this.source.getCatalogMap().convertToString(localDateTimeValue2));
  }
  
  @Override
  public SqlValueExpression getDefaultExpression()
  {
    DateTimeValue localDateTimeValue1 = new DateTimeValue();
    // Adding a year before truncating gives the next January 1. For example 2023 gives a bound of
    // 2024-01-01 00:00:00.
    localDateTimeValue1.addYears(1);
    DateTimeValue localDateTimeValue2 = new DateTimeValue(localDateTimeValue1.getYear(), 1, 1, 0, 0, 0);
    
    return new SqlValueExpression(SqlValueType.DATETIME, this.source.getCatalogMap().convertToString(localDateTimeValue2));
  }
}
