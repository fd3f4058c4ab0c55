/*
 * Unchecked driver error that carries either a driver name or a numeric code, along with a full
 * message. Name-based constructors prefix the message with the name. Code-based constructors keep
 * the message as given and leave the name null. The cause-only constructor takes both code and
 * message from the cause. The static helpers read a code or message off any Throwable and defer to
 * ProtocolException for types other than this one.
 */
package JalraTor;

public class DriverException2 extends RuntimeException {
   private String driverName;
   private String fullMessage;
   private int code;
   private static final long SERIAL_VERSION = 1L;

   public DriverException2(String driverName, String message) {
      super(message);
      this.driverName = driverName;
      // With driverName "X" and message "timeout", fullMessage is "X -- timeout"; a null name
      // gives " -- timeout". code stays 0 in both name-based constructors.
      this.fullMessage = (driverName == null ? "" : driverName) + " -- " + message;
   }

   public DriverException2(String driverName, String message, Throwable cause) {
      super(message, cause);
      this.driverName = driverName;
      this.fullMessage = (driverName == null ? "" : driverName) + " -- " + message;
   }

   public DriverException2(int code, String message) {
      // No cause is attached here, and driverName stays null.
      this((Throwable) null, code, message);
   }

   public DriverException2(String message) {
      this(0, message);
   }

   public DriverException2(Throwable cause) {
      // Code and message both come from the cause, so wrapping another DriverException2 keeps its
      // code.
      this(cause, getErrorCode(cause), messageOf(cause));
   }

   public DriverException2(Throwable cause, int code, String message) {
      super(message, cause);
      this.code = code;
      this.fullMessage = message;
   }

   public int getCode() {
      return this.code;
   }

   /**
    * The code of a coded error (DriverException2, ProtocolException, ChannelException), 0 for any
    * other.
    */
   public static int getErrorCode(Throwable error) {
      if (error instanceof DriverException2)
         return ((DriverException2) error).getCode();
      return ProtocolException.codeOf(error);
   }

   public static String messageOf(Throwable error) {
      return ProtocolException.messageOf(error);
   }

   /**
    * describe, formatMessage, getErrorMessage and toMessage all return exactly what messageOf
    * returns.
    */
   public static String describe(Throwable error) {
      return messageOf(error);
   }

   public static String formatMessage(Throwable error) {
      return messageOf(error);
   }

   public static String getErrorMessage(Throwable error) {
      return messageOf(error);
   }

   public static String toMessage(Throwable error) {
      return messageOf(error);
   }

   public String getFullMessage() {
      return this.fullMessage;
   }

   /**
    * Changes only fullMessage; getMessage still returns the message given to the constructor.
    */
   public void setFullMessage(String fullMessage) {
      this.fullMessage = fullMessage;
   }

   public String getDriverName() {
      return this.driverName;
   }
}
