package JalraTor;

/**
 * Callbacks for the progress and messages of a result.
 */
public interface ResultEventListener2 {
   void onMessage(int code, String message);

   void onStart(String name);

   void onFinish(String name);

   void onWarning(String message);

   void onInfo(String message);

   void onDebug(String message);

   void onBegin();

   void onEnd();
}
