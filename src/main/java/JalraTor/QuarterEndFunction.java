/*
 * Returns the last day of the quarter holding the first argument, with the current time as its
 * fallback, after an optional shift by the second argument counted in quarters of three months.
 */
package JalraTor;

import cdata.sql.FunctionEvaluationContext;
import java.sql.Types;

public class QuarterEndFunction extends BaseFunction {
    public QuarterEndFunction() {
        super("LDQUARTER", Types.DATE, 1, 2);
    }

    @Override
    public java.lang.Object evaluate(FunctionEvaluationContext functionEvaluationContext, java.lang.Object[] args) throws java.lang.Exception {
        checkArgCount(args);
        JalraTor.DateTimeValue valueAsRSBDateTime = sharedUtils.getValueAsRSBDateTime(args[0], JalraTor.DateTimeValue.now());
        if (args.length >= 2) {
            // optional offset in quarters
            valueAsRSBDateTime.addMonths(sharedUtils.getValueAsInt(args[1], 0) * 3);
        }
        // move to the last month of the quarter
        valueAsRSBDateTime.addMonths(2 - ((valueAsRSBDateTime.getMonth() - 1) % 3));
        // For example, May with offset -1 first becomes February, then (2-1)%3=1 adds one month to
        // reach March, and the day is set to March's day count, 31.
        return new JalraTor.DateTimeValue(valueAsRSBDateTime.getYear(), valueAsRSBDateTime.getMonth(), valueAsRSBDateTime.getDaysInMonth());
    }
}
