/*
 * Supplies the NEXT_N_MONTHS date value as a DATETIME literal formatted by the connection's client
 * converter. Both expressions use midnight on the first day of the target month.
 */
package JalraTor;

import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;

class NextNMonthsFunction extends ValueSourceBase {
	public NextNMonthsFunction(ExtendedDataConnection c) {
		super(c);
	}

	@Override public String getName() {
		return "NEXT_N_MONTHS";
	}

	/**
	 * Uses the month after the current one: on 15 May it yields 1 June 00:00.
	 */
	@Override public SqlValueExpression getValueExpression() {
		DateTimeValue now = new DateTimeValue();
		now.addMonths(1);
		DateTimeValue firstOfMonth = new DateTimeValue(now.getYear(), now.getMonth(), 1, 0, 0, 0);
		return new SqlValueExpression(SqlValueType.DATETIME, source.getClientConverter().convertToString(firstOfMonth));
	}

	/**
	 * Shifts by 1 + position months, so with position 2 on 15 May it yields 1 August 00:00.
	 */
	@Override public SqlValueExpression getDefaultExpression() {
		DateTimeValue now = new DateTimeValue();
		now.addMonths(1+position);
		DateTimeValue firstOfMonth = new DateTimeValue(now.getYear(), now.getMonth(), 1, 0, 0, 0);
		return new SqlValueExpression(SqlValueType.DATETIME, source.getClientConverter().convertToString(firstOfMonth));
	}
}
