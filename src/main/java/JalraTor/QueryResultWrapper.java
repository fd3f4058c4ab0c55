/*
 * Subclasses GetFullPathFormatter without adding or overriding any members.
 */
package JalraTor;

public class QueryResultWrapper extends GetFullPathFormatter {
}
