/*
 * Evaluates the one-argument SQL function ASIN. A null argument returns null; any other argument
 * is read as a double, and Math.asin's result is passed through toFiniteValue.
 */
package JalraTor;

import cdata.sql.FunctionEvaluationContext;

public class AsinFunction extends BaseFunction {
    public AsinFunction() {
        super("ASIN", 8, 1, 1);
    }

    @Override
    public Object evaluate(FunctionEvaluationContext context, Object[] args) throws Exception {
        checkArgCount(args);
        if (isNullValue(args[0])) return null;
        double v = sharedUtils.getValueAsDouble(args[0], 0.0);
        return toFiniteValue(Math.asin(v));
    }
}
