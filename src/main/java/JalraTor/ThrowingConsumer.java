/*
 * Defines a callback that takes one value and may throw any checked Exception.
 */
package JalraTor;

interface ThrowingConsumer {
  void accept(Object value) throws Exception;
}
