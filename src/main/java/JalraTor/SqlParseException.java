/*
 * Checked exception type that adds no state or behaviour to Exception.
 */
package JalraTor;

public class SqlParseException extends Exception {

}
