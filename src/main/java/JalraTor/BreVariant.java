/*
 * Declares a public subclass of ArrayCompareFormatter that adds no members of its own.
 */
package JalraTor;

public class BreVariant extends ArrayCompareFormatter {

}
