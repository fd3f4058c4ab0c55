/*
 * Adds no members; an ExpressionHandler is a TransferListener under another type.
 */
package JalraTor;

public interface ExpressionHandler extends TransferListener {
}
