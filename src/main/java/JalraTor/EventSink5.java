/*
 * Callbacks an implementer receives for numbered events, named flags, text and progress reports.
 */
package JalraTor;

public interface EventSink5 {
    void onEvent(int code, String message);

    void onFlag(String name, boolean value);

    void onText(String text);

    void onProgress(long position, int current, int total, boolean[] cancel);
}
