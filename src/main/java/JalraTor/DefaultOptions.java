/*
 * Declares no members; behaves exactly as LeftPadFormatter under this name.
 */
package JalraTor;

public class DefaultOptions extends LeftPadFormatter {
}
