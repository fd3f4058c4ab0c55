/*
 * Callbacks for coded messages, typed named values and named messages.
 */
package JalraTor;

public interface LogSink6 {
   void handleCode(int code, String message);

   void handleValue(String name, String value, int type);

   void handleMessage(String name, String message);
}
