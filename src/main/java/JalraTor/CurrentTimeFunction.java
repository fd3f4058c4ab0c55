/*
 * Evaluates CURRENT_TIME with no arguments from the current clock. With the UseRSBTime connection
 * option it returns a time-only value with milliseconds; otherwise it returns a DateTimeValue on
 * year 1, month 1, day 1 with kind set to 2.
 */
package JalraTor;

import cdata.sql.DbOptions;
import cdata.sql.FunctionEvaluationContext;

import java.sql.Types;

public class CurrentTimeFunction extends BaseFunction {

    public CurrentTimeFunction() {
        super("CURRENT_TIME", Types.TIME, 0, 0);
    }

    @Override
    public Object evaluate(FunctionEvaluationContext context, Object[] args) throws Exception {
        checkArgCount(args);

        DateTimeValue dt = DateTimeValue.now();

        if (getBooleanOption(context.getConnection(), DbOptions.UseRSBTime, false)) {
            return TimeValue2.ofMillis(dt.getHour(), dt.getMinute(), dt.getSecond(), dt.getMillisecond());
        } else {
            DateTimeValue result = new DateTimeValue(1, 1, 1, dt.getHour(), dt.getMinute(), dt.getSecond(),
                dt.getMillisecond());
            result.setKind(2);

            return result;
        }

    }

}
