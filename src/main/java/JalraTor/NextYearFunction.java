/*
 * Value source named NEXT_YEAR. Its value expression is midnight on 1 January of the year after
 * that of a newly built DateTimeValue, formatted by the connection's server converter as a
 * DATETIME. The default expression does the same two years ahead.
 */
package JalraTor;

import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;

class NextYearFunction extends ValueSourceBase {

  public NextYearFunction(ExtendedDataConnection source){
    super(source);
  }

  @Override
  public String getName(){
    return "NEXT_YEAR";
  }

  @Override
  public SqlValueExpression getValueExpression() {
    DateTimeValue dateTime = new DateTimeValue();
    dateTime.addYears(1);
    // Only the year of the shifted date is kept, so any date in year Y yields 1 January of Y+1 at
    // 00:00:00.
    dateTime = new DateTimeValue(dateTime.getYear(),1,1,0,0,0);
    return new SqlValueExpression(SqlValueType.DATETIME, source.getServerConverter().convertToString(dateTime));
  }

  @Override
  public SqlValueExpression getDefaultExpression() {
    DateTimeValue dateTime = new DateTimeValue();
    dateTime.addYears(2);
    dateTime = new DateTimeValue(dateTime.getYear(),1,1,0,0,0);
    return new SqlValueExpression(SqlValueType.DATETIME, source.getServerConverter().convertToString(dateTime));
  }

}
