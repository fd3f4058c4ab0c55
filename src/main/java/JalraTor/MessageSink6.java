/*
 * Callback that receives a message together with its starting offset.
 */
package JalraTor;

public interface MessageSink6 {
    void onMessage(int startOffset, String message);
}
