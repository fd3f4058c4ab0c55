/*
 * Callbacks that receive report events as a type, a severity and a message, or as codes, details,
 * byte data, flag arrays or plain text.
 */
package JalraTor;

public interface ReportListener {
  void logMessage(String type, String severity, String message);
  void logBytes(String type, String severity, byte[] data);
  void logCode(int num, String message);
  void logCodeMessage(int num, String type, String message);
  void logDetails(String type, String severity, String message, String details, String category, String subCategory);
  void logFlags(String type, boolean[] flags);
  void logData(String type, String severity, String message, byte[] data);
  void logArrayFlags(byte[] array, String type, String severity, String message, boolean[] flags);
  void logText(String text);
}
