/*
 * Subclass of `BaseStatement` that adds no members of its own.
 */
package JalraTor;

public class ServletBridge extends BaseStatement {
}
