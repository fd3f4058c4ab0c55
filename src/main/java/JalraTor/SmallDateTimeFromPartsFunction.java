/*
 * Evaluates SMALLDATETIMEFROMPARTS: the five arguments are converted to integers in the order
 * year, month, day, hour, minutes, then range-checked in the same order, and a DateTimeValue with
 * zero seconds is returned. A conversion failure and an out-of-range value for the same part raise
 * the same localized "Function" error, so a caller sees one message per part either way.
 */
package JalraTor;

import cdata.sql.FunctionEvaluationContext;

public class SmallDateTimeFromPartsFunction extends BaseFunction {

	public SmallDateTimeFromPartsFunction() {
		super("SMALLDATETIMEFROMPARTS", 93, 5, 5 );
	}

	@Override
	public Object evaluate(FunctionEvaluationContext context, Object[] args) throws Exception {
		checkArgCount(args);
		int year, month, day, hour, minutes;

		// Each part is converted in its own try block so the error names the failing part; the
		// caught exception is not attached to the one thrown.
		try {
			year = sharedUtils.getValueAsInt(args[0], 0);
		} catch (Exception e) {
			throw ErrorFactory4.create("Function", ErrorFactory4.localize("Year is not a valid value."), new Object[0]);
		}
		try {
			month = sharedUtils.getValueAsInt(args[1], 0);
		} catch (Exception e) {
			throw ErrorFactory4.create("Function", ErrorFactory4.localize("Month is not a valid value."), new Object[0]);
		}
		try {
			day = sharedUtils.getValueAsInt(args[2], 0);
		} catch (Exception e) {
			throw ErrorFactory4.create("Function", ErrorFactory4.localize("Day is not a valid value."), new Object[0]);
		}
		try {
			hour = sharedUtils.getValueAsInt(args[3], 0);
		} catch (Exception e) {
			throw ErrorFactory4.create("Function", ErrorFactory4.localize("Hour is not a valid value."), new Object[0]);
		}
		try {
			minutes = sharedUtils.getValueAsInt(args[4], 0);
		} catch (Exception e) {
			throw ErrorFactory4.create("Function", ErrorFactory4.localize("Minutes is not a valid value."), new Object[0]);
		}

		// Year has only the lower bound 0, and day is checked against 1 to 31 without regard to
		// month, so month 4 with day 31 passes these checks and goes on to DateTimeValue.
		if (year < 0) {
			throw ErrorFactory4.create("Function", ErrorFactory4.localize("Year is not a valid value."), new Object[0]);
		}

		if (month < 1 || month > 12) {
			throw ErrorFactory4.create("Function", ErrorFactory4.localize("Month is not a valid value."), new Object[0]);
		}

		if (day < 1 || day > 31) {
			throw ErrorFactory4.create("Function", ErrorFactory4.localize("Day is not a valid value."), new Object[0]);
		}

		if (hour < 0 || hour > 23) {
			throw ErrorFactory4.create("Function", ErrorFactory4.localize("Hour is not a valid value."), new Object[0]);
		}

		if (minutes < 0 || minutes > 59) {
			throw ErrorFactory4.create("Function", ErrorFactory4.localize("Minutes is not a valid value."), new Object[0]);
		}

		// Seconds are always 0.
		return new DateTimeValue(year, month, day, hour, minutes, 0);
	}
}
