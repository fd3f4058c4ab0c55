package JalraTor;

/**
 * A simple interface for a method of computing an arbitrary value based on an operation and a single input parameter.
 *
 *
 * @param <R> the generic return type.
 * @param <P> the generic type of the input parameter for the operation.
 */
public interface Evaluator<R, P>
{
    /**
     * Applies a simple operation to a single input parameter and returns the result.
     *
     * @param op
     *            the operation to perform.
     * @param param
     *            the single parameter value.
     * @return the result of the operation.
     * @throws Exception
     *             if any error occurs.
     */
    R apply(Operation<P> op, P param) throws Exception;
}
