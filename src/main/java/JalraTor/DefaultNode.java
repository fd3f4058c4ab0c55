/*
 * Subclasses AddFormatter without adding or overriding any members.
 */
package JalraTor;

public class DefaultNode extends AddFormatter {

}
