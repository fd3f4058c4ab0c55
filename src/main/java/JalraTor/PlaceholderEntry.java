/*
 * Declares no members of its own; all behaviour comes from SubtractFormatter.
 */
package JalraTor;

public class PlaceholderEntry extends SubtractFormatter {
}
