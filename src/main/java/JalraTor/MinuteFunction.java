/*
 * Implements SQL MINUTE: one argument, an INTEGER result, null for a null argument, otherwise the
 * minute of the argument converted to a date-time value.
 */
package JalraTor;

import cdata.sql.FunctionEvaluationContext;
import java.sql.Types;

public class MinuteFunction extends BaseFunction
{
    public MinuteFunction()
    {
        super("MINUTE", Types.INTEGER, 1, 1);
    }

    @Override
    public Object evaluate(FunctionEvaluationContext ctx, Object[] args) throws Exception
    {
        checkArgCount(args);
        if (isNullValue(args[0]))
            return null;
        return sharedUtils.getValueAsRSBDateTime(args[0], new DateTimeValue()).getMinute();
    }
}
