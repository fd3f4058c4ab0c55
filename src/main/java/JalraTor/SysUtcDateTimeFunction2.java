package JalraTor;

import cdata.sql.FunctionEvaluationContext;

import java.sql.Types;

/**
 * SYSUTCDATETIME function to return the system date and time in UTC.
 */
public class SysUtcDateTimeFunction2 extends BaseFunction {

    public SysUtcDateTimeFunction2(){
        // Takes no arguments; the value is taken at evaluation time.
        super("SYSUTCDATETIME",  Types.TIMESTAMP, 0, 0);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object evaluate(FunctionEvaluationContext context, Object[] args) throws Exception {
        checkArgCount(args);
        return DateTimeValue.nowUtc().getValue();
    }
}
