package JalraTor;

import cdata.sql.FunctionEvaluationContext;

import java.sql.Types;

/**
 * GETUTCDATE takes no arguments and gives the same result as SYSUTCDATETIME.
 */
public class GetUtcDateFunction extends BaseFunction
{
    public GetUtcDateFunction()
    {
        super("GETUTCDATE", Types.TIMESTAMP, 0, 0);
    }

    @Override
    public Object evaluate(FunctionEvaluationContext context, Object[] args)
            throws Exception
    {
        checkArgCount(args);
        return (new SysUtcDateTimeFunction2()).evaluate(context, args);
    }
}
