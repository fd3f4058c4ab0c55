/*
 * Callback for per-stream integer events and for coded error messages.
 */
package JalraTor;

public interface ErrorListener {
    void onEvent(long localStreamId, int value);
    void onError(int code, String message);
}
