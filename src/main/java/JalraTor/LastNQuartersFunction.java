/*
 * Produces the first instant of a calendar quarter, counted back from today by the inherited
 * position, as a DATETIME literal formatted by the source's server converter.
 */
package JalraTor;

import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;

// 0 - current quarter, 1 - last quarter, 2 - quarter before last quarter, etc

class LastNQuartersFunction extends ValueSourceBase
{
	public LastNQuartersFunction(ExtendedDataConnection connProps)
	{
		super(connProps);
	}

	@Override
	public String getName()
	{
		return "LAST_N_QUARTERS";
	}
	
	@Override
	public SqlValueExpression getValueExpression() 
    {
		DateTimeValue dtv = new DateTimeValue();
        // Steps back to the first month of the current quarter, then three more months per
        // position; for May with position 1, (5-1)%3 = 1 plus 3 gives 4 months back, landing in
        // January.
        dtv.addMonths(-1 * (((dtv.getMonth() - 1) % 3) + (3 * position)));
        // Rebuilds the date as day 1 of that month at midnight.
        DateTimeValue dtvFullMin = new DateTimeValue(dtv.getYear(), dtv.getMonth(), 1, 0, 0, 0);
        return new SqlValueExpression(SqlValueType.DATETIME, source.getServerConverter().convertToString(dtvFullMin));
	}

	@Override
	public SqlValueExpression getDefaultExpression() 
    {
		DateTimeValue dtv = new DateTimeValue();
        // Same step with no position offset; August goes (8-1)%3 = 1 month back to July.
        dtv.addMonths(-1 * (((dtv.getMonth() - 1) % 3)));
        DateTimeValue dtvMin = new DateTimeValue(dtv.getYear(), dtv.getMonth(), 1, 0, 0, 0);
        return new SqlValueExpression(SqlValueType.DATETIME, source.getServerConverter().convertToString(dtvMin));
	}
}
