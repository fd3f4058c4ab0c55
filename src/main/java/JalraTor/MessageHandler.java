/*
 * Callback that receives a numeric kind and a text for each message it is handed.
 */
package JalraTor;

public interface MessageHandler
{
  void handleMessage(int kind, String text);
}
