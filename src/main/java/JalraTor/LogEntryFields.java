/*
 * Holds the key names for a log entry's type, message and timestamp fields.
 */
package JalraTor;

class LogEntryFields {

  public static String TYPE = "type";
  public static String MESSAGE = "message";
  public static String TIMESTAMP = "timestamp";
}
