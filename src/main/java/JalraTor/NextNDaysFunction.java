/*
 * Supplies NEXT_N_DAYS bounds as datetime literals at midnight, rendered through the source's
 * default converter. The value expression is today's midnight, and the default expression is
 * midnight of the day the inherited position lies ahead.
 */
package JalraTor;

import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;

class NextNDaysFunction extends ValueSourceBase {

	public NextNDaysFunction(ExtendedDataConnection source) {
		super(source);
	}

	@Override
	public String getName() {
		return "NEXT_N_DAYS";
	}

	@Override
	public SqlValueExpression getValueExpression() {
		DateTimeValue today = new DateTimeValue();
		DateTimeValue midnightToday = new DateTimeValue(today.getYear(), today.getMonth(), today.getDay(), 0, 0, 0);
		return new SqlValueExpression(SqlValueType.DATETIME, source.getDefaultConverter().convertToString(midnightToday));
	}

	@Override
	public SqlValueExpression getDefaultExpression() {
		DateTimeValue today = new DateTimeValue();
		// Example: with position 3 on the 10th, the default is midnight on the 13th, as the time
		// of day is dropped after adding.
		today.addDays(position);
		DateTimeValue midnightToday = new DateTimeValue(today.getYear(), today.getMonth(), today.getDay(), 0, 0, 0);
		return new SqlValueExpression(SqlValueType.DATETIME, source.getDefaultConverter().convertToString(midnightToday));
	}
}
