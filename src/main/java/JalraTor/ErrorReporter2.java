/*
 * Callback for reporting an error by its source name, numeric code and message.
 */
package JalraTor;

public interface ErrorReporter2 {
   void reportError(String source, int code, String message);
}
