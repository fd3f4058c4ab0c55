package JalraTor;

/**
 * Thrown when a request to the data source fails at the connection or HTTP level. It may say how
 * long to wait before a retry: a negative delay leaves the caller's own back-off in place.
 */
public class ConnectionException extends ConnectorException {
   private static final long serialVersionUID = 1L;

   private int errorType;
   private int retryDelay = -1;
   private int retryAfter;
   private int retryWaitTimeMs = -1;
   private int maximumRequests = -1;

   public ConnectionException(String message) {
      super(null, message);
   }

   public ConnectionException(String code, String message) {
      super(code, message);
   }

   public void setErrorType(int errorType) {
      this.errorType = errorType;
   }

   /**
    * Records the error rule that matched the response; its retry settings carry over.
    */
   public void setCause(ConnectionException rule) {
      initCause(rule);
      this.errorType = rule.errorType;
      this.retryDelay = rule.retryDelay;
      this.retryAfter = rule.retryAfter;
      this.retryWaitTimeMs = rule.retryWaitTimeMs;
      this.maximumRequests = rule.maximumRequests;
   }

   public int getRetryDelay() {
      return this.retryDelay;
   }

   /**
    * The wait, in milliseconds, that the server asked for; 0 when it asked for none.
    */
   public int getRetryAfter() {
      return this.retryAfter;
   }

   public int getRetryWaitTimeMs() {
      return this.retryWaitTimeMs;
   }

   public int getMaximumRequests() {
      return this.maximumRequests;
   }
}
