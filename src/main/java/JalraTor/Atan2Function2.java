/*
 * Registers a function named ATAN2 that holds no logic of its own: each evaluation, context and
 * arguments included, is forwarded to a private Atan2Function instance.
 */
package JalraTor;

import cdata.sql.FunctionEvaluationContext;

// ATAN2 function that delegates evaluation to Atan2Function.
public class Atan2Function2 extends BaseFunction {
    private Atan2Function atan2Impl = new Atan2Function();

    public Atan2Function2() {
        super("ATAN2", 8, 2, 2);
    }

    @Override
    public Object evaluate(FunctionEvaluationContext ctx, Object[] args) throws Exception {
        return this.atan2Impl.evaluate(ctx, args);
    }
}
