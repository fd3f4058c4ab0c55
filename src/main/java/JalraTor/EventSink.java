/*
 * Callback for reported events, each delivered as text with a code, identifiers or category.
 */
package JalraTor;

public interface EventSink {
    void onStatusCode(int code, String msg);
    void onMessage(String uid, String msg, int lid);
    void onWarning(String uid, String msg, int lid);
    void onNotice(String cat, String msg);
    void onError(String level, String err);
}
