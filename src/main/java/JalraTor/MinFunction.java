/*
 * Declares an aggregate named MIN; evaluate returns only its first argument, or null when args is
 * null or empty.
 */
package JalraTor;

import cdata.sql.FunctionEvaluationContext;

/**
 * Aggregate function for minimum value.
 */
class MinFunction extends AbstractAggregateFunction {

    public MinFunction(boolean serverSide) {
        super("MIN", -99, serverSide);
    }

    @Override
    public Object evaluate(FunctionEvaluationContext context, Object[] args)
            throws Exception {
        if (args != null && args.length > 0) {
            return args[0];
        }

        return null;
    }
}
