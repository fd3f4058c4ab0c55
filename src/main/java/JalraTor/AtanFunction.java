/*
 * Computes the ATAN SQL function: after checking the argument count, a null argument yields null,
 * and any other argument is read as a double and passed to Math.atan.
 */
package JalraTor;

import cdata.sql.FunctionEvaluationContext;

public class AtanFunction extends BaseFunction {
    public AtanFunction() {
        super("ATAN", 8, 1, 1);
    }

    @Override
    public Object evaluate(FunctionEvaluationContext context, Object[] args) throws Exception {
        this.checkArgCount(args);
        if (isNullValue(args[0])) {
            return null;
        } else {
            double value = sharedUtils.getValueAsDouble(args[0], 0.0D);
            return this.toFiniteValue(Math.atan(value));
        }
    }
}
