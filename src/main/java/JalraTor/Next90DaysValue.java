/*
 * Supplies the date value named NEXT_90_DAYS. getValueExpression gives today's date at midnight,
 * formatted by the connection context's value converter. getDefaultExpression gives the date 90
 * days ahead at midnight, formatted by the source's server converter.
 */
package JalraTor;

import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;

class Next90DaysValue extends ValueSourceBase
{

	public Next90DaysValue(ExtendedDataConnection source)
	{
		super(source);
	}

	@Override
	public String getName()
	{
		return "NEXT_90_DAYS";
	}

	@Override
	public SqlValueExpression getValueExpression()
	{
		DateTimeValue now = new DateTimeValue();
		// Rebuilding with hour, minute and second set to 0 drops the time of day.
		DateTimeValue datetime = new DateTimeValue(now.getYear(), now.getMonth(), now.getDay(), 0, 0, 0);
		
		// Assumes source is a ConnectionContext; any other source fails this cast.
		return new SqlValueExpression(SqlValueType.DATETIME, ((ConnectionContext) source).getValueConverter().convertToString(datetime));
	}

	@Override
	public SqlValueExpression getDefaultExpression()
	{
		DateTimeValue now = new DateTimeValue();
		now.addDays(90);
		// The date is moved forward 90 days before the time is cut to midnight.
		DateTimeValue datetime = new DateTimeValue(now.getYear(), now.getMonth(), now.getDay(), 0, 0, 0);
		
		return new SqlValueExpression(SqlValueType.DATETIME, source.getServerConverter().convertToString(datetime));
	}

}
