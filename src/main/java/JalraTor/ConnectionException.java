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
   private String path;
   private String operator;
   private String value;

   public ConnectionException(String message) {
      super(null, message);
   }

   public ConnectionException(String code, String message) {
      super(code, message);
   }

   /**
    * An error rule: a response whose value at path equals value, or contains it when operator is
    * CONTAINS, fails with this rule's code and retry settings.
    */
   public ConnectionException(String code, String path, String operator, String value, int maximumRequests,
         int retryWaitTimeMs) {
      super(code, "The response value at " + path + " matched " + value + ".");
      this.path = path;
      this.operator = operator;
      this.value = value;
      this.maximumRequests = maximumRequests;
      this.retryWaitTimeMs = retryWaitTimeMs;
   }

   public String getPath() {
      return this.path;
   }

   public String getOperator() {
      return this.operator;
   }

   public String getValue() {
      return this.value;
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
