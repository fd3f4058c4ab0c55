/*
 * Supplies the NEXT_N_QUARTERS value source, which yields midnight on the first day of a future
 * calendar quarter as a string from the connection's server converter. getValueExpression returns
 * the start of the next quarter, and getDefaultExpression moves a further position quarters ahead.
 */
package JalraTor;

import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;

class NextNQuartersFunction
  extends ValueSourceBase{
  
  public NextNQuartersFunction(ExtendedDataConnection connection){
    super(connection);
  }
  
  @Override
  public String getName(){ return "NEXT_N_QUARTERS"; }
  @Override
  public SqlValueExpression getValueExpression(){
    DateTimeValue now = new DateTimeValue();
    // Months until the next quarter starts: in May (month 5), 3 - (4 % 3) = 2, reaching July; in
    // January, 3 - 0 = 3, reaching April.
    int nextQuarterDays = 3 - (now.getMonth() - 1) % 3;
    now.addMonths(nextQuarterDays);
          
    DateTimeValue dt = new DateTimeValue(now.getYear(), now.getMonth(), 1, 0, 0, 0);
    return new SqlValueExpression(SqlValueType.DATETIME,  source.getServerConverter().convertToString(dt));
  }
  
  @Override
  public SqlValueExpression getDefaultExpression(){
    DateTimeValue now = new DateTimeValue();
    int nextQuarterDays = 3 - (now.getMonth() - 1) % 3 + position * 3; // N further quarters
    now.addMonths(nextQuarterDays);
          
    DateTimeValue dt = new DateTimeValue(now.getYear(), now.getMonth(), 1, 0, 0, 0);
    String dateExpr = source.getServerConverter().convertToString(dt);
    return new SqlValueExpression(SqlValueType.DATETIME, dateExpr);
  }
}
