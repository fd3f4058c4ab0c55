/*
 * Adds no members to ParseEventHandler; it only gives implementers a second type name.
 */
package JalraTor;

public interface ExtendedHandler extends ParseEventHandler {
}
