package JalraTor;

import cdata.sql.FunctionEvaluationContext;

/**
 * <p>Assigns the row number.</p>
 */
public class RowNumberFunction extends BaseFunction {

    public static final String FUNCTION_NAME = "_ROW_NUMBER_";

    /**
     * Creates a new <code>RowNumberFunction</code> instance.
     */
    public RowNumberFunction() {
        // The constructor arguments 4, 0 and 1 are passed as they stand to BaseFunction.
        super(FUNCTION_NAME, 4, 0, 1);
    }

    /**
     * <p>Indicates whether this function may be pre-evaluated.</p>
     * <p/>
     * <p>This implementation returns <code>false</code>.
     *
     * @return <code>false</code>
     */
    @Override
    public boolean isPreEvaluatable() {
        return false;
    }

    /**
     * Evaluate the function.
     *
     * @param context   evaluation context
     * @param arguments arguments
     * @return result of function evaluation
     * @throws Exception if unable to evaluate
     */
    @Override
    public Object evaluate(FunctionEvaluationContext context, Object[] arguments) throws Exception {
        // returns a dummy value
        return -1;
    }

}
