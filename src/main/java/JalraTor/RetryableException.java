/*
 * A ConnectorException built from a message plus either a body or a cause, with StringUtils3
 * supplying the cause's details.
 */
package JalraTor;

public class RetryableException extends ConnectorException {
 public RetryableException(String message, String body) {
  super(message, body);
 }
 
 public RetryableException(String message, Exception cause) {
  super(message, StringUtils3.getDetails(cause), cause);
 }
}
