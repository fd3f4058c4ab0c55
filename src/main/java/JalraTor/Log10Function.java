/*
 * Implements LOG10. After the argument-count check, a null argument gives null. Otherwise the
 * argument is read as a double through sharedUtils, and its base-10 logarithm goes through
 * toFiniteValue. For example, 1000 gives 3.0, and 0 gives negative infinity before toFiniteValue.
 */
package JalraTor;

import cdata.sql.FunctionEvaluationContext;

public class Log10Function extends BaseFunction {
    public Log10Function() {
        super("LOG10", 8, 1, 1);
    }

    @Override
    public Object evaluate(FunctionEvaluationContext context, Object[] args)
            throws Exception {
        checkArgCount(args);
        if (isNullValue(args[0])) {
            return null;
        }
        double d = Math.log10(sharedUtils.getValueAsDouble(args[0], 1.0D));

        return toFiniteValue(d);
    }
}
