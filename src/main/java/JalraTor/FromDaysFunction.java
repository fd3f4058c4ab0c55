/*
 * Implements a one-argument SQL function that turns a day count into a date by offsetting from the
 * Gregorian cutover date, and rejects counts before it.
 */
package JalraTor;

import cdata.sql.FunctionEvaluationContext;

/**
 * FROM_DAYS( number of days ) Returns a date value from the given number of days.
 */
public class FromDaysFunction extends BaseFunction {

	private static int gregorianCutoverDay = 578101; // day number of 1582-10-15

	public FromDaysFunction() {
		super("FROM_DAYS", java.sql.Types.DATE, 1, 1);
	}

	@Override
	public Object evaluate(FunctionEvaluationContext fec, Object[] args) throws Exception {
		super.checkArgCount(args);
		
		if (isNullValue(args[0])) {
			return null;
		}
		
		int numDays = sharedUtils.getValueAsInt(args[0], 0);
		DateTimeValue gregorianCutoverDateTime = new DateTimeValue(1582, 10, 15, 0, 0, 0);

		// Day counts are measured so that 578101 is 1582-10-15: for example, 578111 adds 10 days
		// and yields 1582-10-25, while any smaller count skips this branch and throws.
		if (numDays >= gregorianCutoverDay) {
			gregorianCutoverDateTime.addDays(numDays - gregorianCutoverDay);

			gregorianCutoverDateTime.setPrecision(1);
			return gregorianCutoverDateTime;
		} 
		
		throw ErrorFactory4.createException("Function", "The date should not be earlier than 1582-10-15, since the FROM_DAYS function is not reliable for date earlier than 1582-10-15.", new Object[0]);
	}
}
