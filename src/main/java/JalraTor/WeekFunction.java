/*
 * Implements a one-argument WEEK function: a null argument gives null; otherwise the value is
 * converted to a date and its Calendar week of year is returned as an Integer.
 */
package JalraTor;

import cdata.sql.FunctionEvaluationContext;

import java.sql.Types;
import java.util.Calendar;

/**
 * WEEK function: week of the year, weeks starting on Sunday.
 */
public class WeekFunction extends BaseFunction {

	public WeekFunction() {
		super("WEEK", Types.INTEGER, 1, 1);
	}

	@Override
	public Object evaluate(FunctionEvaluationContext context, Object[] values) throws Exception {
		checkArgCount(values) ;
		if (isNullValue(values[0])) {
			return null;
		}

		DateTimeValue dt = sharedUtils.getValueAsRSBDateTime(values[0], new DateTimeValue());
		// Calendar.getInstance uses the default time zone and locale, so the locale's
		// minimal-days-in-first-week rule still decides week numbers near New Year, even though
		// the first day is forced to Sunday.
		Calendar calendar = Calendar.getInstance();
		calendar.setFirstDayOfWeek(Calendar.SUNDAY);
		calendar.setTime(dt.toDate());
		return Integer.valueOf(calendar.get(Calendar.WEEK_OF_YEAR));
	}
}
