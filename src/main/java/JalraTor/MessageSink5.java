/*
 * Callbacks for numbered messages, queries with value lists, errors, warnings, status codes,
 * notices and progress reports.
 */
package JalraTor;

public interface MessageSink5 {
    void onMessage(int code, String message);

    void onQuery(String name, String value, String[] values);

    void onError(String name, String message);

    void onWarning(String name, String value, String message);

    void onStatus(String name, int status);

    void onNotice(String message);

    void onProgress(long position, int current, int total, boolean[] cancel);
}
