package JalraTor;

public class DriverException2 extends Exception {
   private String driverName;
   private String fullMessage;
   private static final long SERIAL_VERSION = 1L;

   public DriverException2(String driverName, String message) {
      super(message);
      this.driverName = driverName;
      // A null driver name gives a message starting with " -- "; for example, a null name with
      // message "x" gives " -- x".
      this.fullMessage = (driverName == null ? "" : driverName) + " -- " + message;
   }

   public DriverException2(String driverName, String message, Throwable cause) {
      super(message, cause);
      this.driverName = driverName;
      this.fullMessage = (driverName == null ? "" : driverName) + " -- " + message;
   }

   public String getFullMessage() {
      return this.fullMessage;
   }

   /**
    * This replaces the combined message without changing getMessage.
    */
   public void setFullMessage(String fullMessage) {
      this.fullMessage = fullMessage;
   }

   public String getDriverName() {
      return this.driverName;
   }
}
