/*
 * Implements FROM_UNIXTIME: converts a numeric timestamp, in seconds by default or in milliseconds
 * when the optional second argument is false, into a DateTimeValue.
 */
package JalraTor;

import cdata.sql.FunctionEvaluationContext;

import java.sql.Types;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class UnixTimeFunction extends BaseFunction {

    public UnixTimeFunction() {
        super("FROM_UNIXTIME", Types.TIMESTAMP, 1, 2);
    }

    @Override
    public Object evaluate(FunctionEvaluationContext context, Object[] args) throws Exception {
        this.checkArgCount(args);
        long value = sharedUtils.getValueAsLong(args[0], -1L);
        boolean inSeconds = true;
        if (args.length > 1) {
            inSeconds = sharedUtils.getValueAsBoolean(args[1], true);
        }

        // Seconds are scaled to milliseconds, so 1500 becomes 1,500,000; the multiplication is
        // plain long arithmetic with no range check.
        if (inSeconds){
            value *= 1000;
        }

        return this.toDateValue(value);
    }

    private DateTimeValue toDateValue(long millis) throws Exception {
        try {
            GregorianCalendar c = new GregorianCalendar();
            // GMT fixes the calendar's zone, and the resulting Date is the same instant in any
            // zone. A failure here is rethrown as a Function error carrying the original message.
            c.setTimeZone(TimeZone.getTimeZone("GMT"));
            c.setTimeInMillis(millis);
            return new DateTimeValue(c.getTime());
        } catch (Exception e) {
            throw ErrorFactory4.create("Function", e.getMessage());
        }
    }
}
