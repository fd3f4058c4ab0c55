/*
 * Supplies the LAST_N_YEARS value. getValueExpression steps back position years from the current
 * moment and truncates the result to January 1 at 00:00:00. getDefaultExpression uses January 1 of
 * the current year. Both values are formatted by the source's server converter as DATETIME
 * expressions.
 */
package JalraTor;

import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;

/**
Value source for LAST_N_YEARS.
*/
class LastNYearsFunction 
extends ValueSourceBase 
  {
  public LastNYearsFunction( ExtendedDataConnection edc )
    {
    super( edc );
    }
    
  @Override
  public String getName()
    {
    return "LAST_N_YEARS";
    }
    
  @Override
  public SqlValueExpression getValueExpression() 
    {
    DateTimeValue now = new DateTimeValue();
    // Example: with position 2 in year Y, this gives a moment in Y-2, which the next line
    // truncates to the start of Y-2.
    now.addYears( -1 * position );
    //ensure year is first second of year
    now = new DateTimeValue( now.getYear(), 1, 1, 0, 0, 0 );
    return new SqlValueExpression( SqlValueType.DATETIME, source.getServerConverter().convertToString( now ) );
    }
      
  @Override
  public SqlValueExpression getDefaultExpression() 
    {
    DateTimeValue now = new DateTimeValue();
    //ensure year is first second of year
    now = new DateTimeValue( now.getYear(), 1, 1, 0, 0, 0 );
    return new SqlValueExpression( SqlValueType.DATETIME, source.getServerConverter().convertToString( now ) );
    }
  }
