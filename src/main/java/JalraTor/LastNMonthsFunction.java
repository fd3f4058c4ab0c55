package JalraTor;

import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;

/**
 * Range from the first day of the month N months back up to the start of the current month.
 */
class LastNMonthsFunction
  extends ValueSourceBase
{
  public LastNMonthsFunction(ExtendedDataConnection paramExtendedDataConnection)
  {
    super(paramExtendedDataConnection);
  }
  
  @Override
  public String getName()
  {
    return "LAST_N_MONTHS";
  }
  
  @Override
  public SqlValueExpression getValueExpression()
  {
    DateTimeValue localDateTimeValue1 = new DateTimeValue();
    // Shifting before truncating to day 1 keeps the boundary a whole month. For example N=3 in May
    // starts on February 1.
    localDateTimeValue1.addMonths(-1 * this.position);
    DateTimeValue localDateTimeValue2 = new DateTimeValue(localDateTimeValue1.getYear(), localDateTimeValue1.getMonth(), 1, 0, 0, 0);
    
    return new SqlValueExpression(SqlValueType.DATETIME, this.source.getCatalogMap().convertToString(localDateTimeValue2));
  }
  
  @Override
  public SqlValueExpression getDefaultExpression()
  {
    // Exclusive upper bound at midnight on the first of the current month, so the current month is
    // left out.
    DateTimeValue localDateTimeValue1 = new DateTimeValue();
    DateTimeValue localDateTimeValue2 = new DateTimeValue(localDateTimeValue1.getYear(), localDateTimeValue1.getMonth(), 1, 0, 0, 0);
    
    return new SqlValueExpression(SqlValueType.DATETIME, this.source.getCatalogMap().convertToString(localDateTimeValue2));
  }
}
