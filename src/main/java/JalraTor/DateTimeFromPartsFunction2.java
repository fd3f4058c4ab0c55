/*
 * Implements DATETIMEFROMPARTS, which takes exactly seven arguments (year, month, day, hour,
 * minute, second, millisecond) and returns a DateTimeValue. Each argument is first converted to an
 * int, then all are range-checked; any failure raises a Function error naming the part at fault.
 */
package JalraTor;

import cdata.sql.FunctionEvaluationContext;

import java.sql.Types;

public class DateTimeFromPartsFunction2 extends BaseFunction {

    public DateTimeFromPartsFunction2() {
        super("DATETIMEFROMPARTS", Types.TIMESTAMP, 7, 7);
    }

    @Override
    public Object evaluate(FunctionEvaluationContext context, Object[] args) throws Exception {
        // Rejects calls whose argument count is outside the seven-to-seven range given to the
        // constructor, before args is indexed.
        this.checkArgCount(args);
        int year;
        // A conversion failure reports the same message as the range check below, so a non-numeric
        // month and month 13 both read "Month is not a valid value."
        try {
            year = sharedUtils.getValueAsInt(args[0], 0);
        } catch (Exception e) {
            throw ErrorFactory4.create("Function", ErrorFactory4.formatMessage("Year is not a valid value."));
        }

        int month;
        try {
            month = sharedUtils.getValueAsInt(args[1], 0);
        } catch (Exception e) {
            throw ErrorFactory4.create("Function", ErrorFactory4.formatMessage("Month is not a valid value."));
        }

        int day;
        try {
            day = sharedUtils.getValueAsInt(args[2], 0);
        } catch (Exception e) {
            throw ErrorFactory4.create("Function", ErrorFactory4.formatMessage("Day is not a valid value."));
        }

        int hour;
        try {
            hour = sharedUtils.getValueAsInt(args[3], 0);
        } catch (Exception e) {
            throw ErrorFactory4.create("Function", ErrorFactory4.formatMessage("Hour is not a valid value."));
        }

        int minute;
        try {
            minute = sharedUtils.getValueAsInt(args[4], 0);
        } catch (Exception e) {
            throw ErrorFactory4.create("Function", ErrorFactory4.formatMessage("Minutes is not a valid value."));
        }

        int second;
        try {
            second = sharedUtils.getValueAsInt(args[5], 0);
        } catch (Exception e) {
            throw ErrorFactory4.create("Function", ErrorFactory4.formatMessage("Seconds is not a valid value."));
        }

        int milli;
        try {
            milli = sharedUtils.getValueAsInt(args[6], 0);
        } catch (Exception e) {
            throw ErrorFactory4.create("Function", ErrorFactory4.formatMessage("Milliseconds are not a valid value."));
        }

        // Range checks run only after all seven values convert, so a year of -5 together with a
        // non-numeric seconds argument reports the seconds error. Year 0 passes, since only
        // negatives are rejected.
        if (year < 0) throw ErrorFactory4.create("Function", ErrorFactory4.formatMessage("Year is not a valid value."));
        if (month < 1 || month > 12) throw ErrorFactory4.create("Function", ErrorFactory4.formatMessage("Month is not a valid value."));
        // Day is checked only against 1 to 31, independent of month, so day 31 with month 2 is
        // passed on to DateTimeValue unchanged.
        if (day < 1 || day > 31) throw ErrorFactory4.create("Function", ErrorFactory4.formatMessage("Day is not a valid value."));
        if (hour < 0 || hour > 23) throw ErrorFactory4.create("Function", ErrorFactory4.formatMessage("Hour is not a valid value."));
        if (minute < 0 || minute > 59) throw ErrorFactory4.create("Function", ErrorFactory4.formatMessage("Minutes is not a valid value."));
        // Seconds stop at 59, so a value of 60 is rejected.
        if (second < 0 || second > 59) throw ErrorFactory4.create("Function", ErrorFactory4.formatMessage("Seconds is not a valid value."));
        if (milli < 0 || milli > 999) throw ErrorFactory4.create("Function", ErrorFactory4.formatMessage("Milliseconds are not a valid value."));

        return new DateTimeValue(year, month, day, hour, minute, second, milli);
    }
}
