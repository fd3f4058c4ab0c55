/*
 * Exception carrying an error code alongside the message, plus a details string that defaults to
 * the code and message joined by " -- ".
 */
package JalraTor;

public class ConnectorException extends Exception {
   private String code;
   private String details;
   private static final long serialVersionUID = 1L;

   public ConnectorException(String code, String msg) {
      super(msg);
      this.code = code;
      // E.g. code E1 and message Failed give "E1 -- Failed"; a null code gives " -- Failed".
      this.details = (code == null ? "" : code) + " -- " + msg;
   }

   public ConnectorException(String code, String msg, Throwable innerException) {
      super(msg, innerException);
      this.code = code;
      this.details = (code == null ? "" : code) + " -- " + msg;
   }

   public ConnectorException(String code, String msg, String details) {
      super(msg);
      this.code = code;
      // Here the details are taken as given, not built from the code and message.
      this.details = details;
   }

   public String getDetails() {
      return this.details;
   }

   public void setDetails(String details) {
      this.details = details;
   }

   public String getCode() {
      return this.code;
   }
}
