/*
 * Implements GETDATE, which takes no arguments. After checking the argument count it hands the
 * same context and arguments to a new CurrentTimestampFunction2 and returns its result.
 */
package JalraTor;

import cdata.sql.FunctionEvaluationContext;

import java.sql.Types;

public class GetDateFunction extends BaseFunction
{
    public GetDateFunction()
    {
        super("GETDATE", Types.TIMESTAMP, 0, 0);
    }

    @Override
    public Object evaluate(FunctionEvaluationContext context, Object[] args)
            throws Exception
    {
        checkArgCount(args);
        return (new CurrentTimestampFunction2()).evaluate(context, args);
    }
}
