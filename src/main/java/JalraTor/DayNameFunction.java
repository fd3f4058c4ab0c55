package JalraTor;

import cdata.sql.FunctionEvaluationContext;

import java.sql.Types;

/**
 * Returns the day name.
 */
public class DayNameFunction extends BaseFunction {

    /**
     * Creates the function.
     */
    public DayNameFunction() {
        super("DAYNAME", Types.VARCHAR, 1, 1);
    }

    private static String[] dayNames = {"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"
    };

    /**
     * Returns the name of the day of the week of the argument, or null if it is
     * null or empty.
     */
    @Override
    public Object evaluate(FunctionEvaluationContext context, Object[] args) throws Exception {

        // Empty strings are treated like null and give a null result.
        if (isNullValue(args[0])
            || sharedUtils.getValueAsString(args[0], null).length() <= 0) {
            return null;
        }

        DateTimeValue value;

        if (args[0] instanceof DateTimeValue) {
            value = (DateTimeValue) args[0];
        } else {
            value = sharedUtils.getValueAsRSBDateTime(args[0], null);
        }

        // Day numbers from 1 upward index the table from Monday, so 1 gives "Monday" and 7 gives
        // "Sunday".
        int sundayFirstDay = 1;
        int day = value.getDayOfWeek();

        if (day >= sundayFirstDay) {
            return dayNames[day - sundayFirstDay];
        } else {
            // For day 0 this gives index 6, "Sunday"; a negative day would run past the end of the
            // table.
            return dayNames[6 - day];
        }
    }
}
