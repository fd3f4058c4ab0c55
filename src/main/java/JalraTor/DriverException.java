/*
 * A RetryableException subtype built from a message plus either a response body or a cause.
 */
package JalraTor;

public class DriverException extends RetryableException
{
   public DriverException(String message, String body)
   {
      super(message, body);
   }

   public DriverException(String message, Exception cause)
   {
      super(message, cause);
   }
}
