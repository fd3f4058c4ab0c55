/*
 * Adds no members of its own, so it behaves exactly as PowerFunction.
 */
package JalraTor;

public class MessageBaseExtension extends PowerFunction {
}
