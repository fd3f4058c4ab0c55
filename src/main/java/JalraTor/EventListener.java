/*
 * Callbacks for completion, identified data chunks flagged when last, and coded errors.
 */
package JalraTor;

public interface EventListener {
   void onDone();

   void onData(int id, byte[] data, boolean last);

   void onError(int code, Exception error);
}
