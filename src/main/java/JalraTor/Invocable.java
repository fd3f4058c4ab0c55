package JalraTor;

/**
 * Abstraction around an operation that can be invoked.
 *
 */
public interface Invocable {

  /**
   * Invoke the operation.
   *
   * @param parent The parent object to use for a non-static operation.
   * @param context The context to use for the expression.
   * @return The result of the operation.
   * @throws Exception thrown when the operation fails.
   */
  Object invoke(Object parent, WriteOptions context) throws Exception;
}
