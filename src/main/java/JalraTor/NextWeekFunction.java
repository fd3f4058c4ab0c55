/*
 * Supplies the NEXT_WEEK value as a midnight datetime string rendered by the source's default
 * converter.
 */
package JalraTor;

import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;

class NextWeekFunction extends ValueSourceBase
{
	public NextWeekFunction(ExtendedDataConnection source)
	{
		super(source);
	}

	@Override
	public String getName()
	{
		return "NEXT_WEEK";
	}

	@Override
	public SqlValueExpression getValueExpression()
	{
		DateTimeValue now = new DateTimeValue();
		// The date moves forward by 7 minus the day-of-week number; for example, it moves 4 days
		// when getDayOfWeek returns 3. The default expression adds a further 7 days. Rebuilding
		// the value drops the time of day.
		int days = 7-now.getDayOfWeek();
		now.addDays(days);

		DateTimeValue d = new DateTimeValue(now.getYear(), now.getMonth(), now.getDay(), 0, 0, 0);
		return new SqlValueExpression(SqlValueType.DATETIME, source.getDefaultConverter().convertToString(d));
	}
	
	@Override
	public SqlValueExpression getDefaultExpression()
	{
		DateTimeValue now = new DateTimeValue();
		int days = 7-now.getDayOfWeek() + 7;
		now.addDays(days);

		DateTimeValue d = new DateTimeValue(now.getYear(), now.getMonth(), now.getDay(), 0, 0, 0);
		return new SqlValueExpression(SqlValueType.DATETIME, source.getDefaultConverter().convertToString(d));
	}
}
