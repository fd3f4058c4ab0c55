/*
 * Value source named LAST_YEAR whose value expression is midnight on January 1 of the previous
 * year and whose default expression is midnight on January 1 of the current year, both as DATETIME
 * strings from the connection's server converter.
 */
package JalraTor;

import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;

class LastYearRange extends ValueSourceBase {

  public LastYearRange(ExtendedDataConnection dc) {
    super(dc);
  }

  @Override
  public String getName() 
  {
    return "LAST_YEAR";
  }

  @Override
  public SqlValueExpression getValueExpression() {
    
    DateTimeValue dt = new DateTimeValue();
    dt.addYears(-1);

    // The year is taken after subtracting one year, so month, day and time are discarded and only
    // the year survives.
    dt = new DateTimeValue(dt.getYear(),1,1,0,0,0);

    return new SqlValueExpression(SqlValueType.DATETIME,source.getServerConverter().convertToString(dt));
  }

  @Override
  public SqlValueExpression getDefaultExpression() {
    
    DateTimeValue dt = new DateTimeValue();

    dt = new DateTimeValue(dt.getYear(),1,1,0,0,0);

    return new SqlValueExpression(SqlValueType.DATETIME,source.getServerConverter().convertToString(dt));
  }

}
