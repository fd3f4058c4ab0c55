/*
 * Callback for event, status and warning messages, each carrying a level.
 */
package JalraTor;

public interface TokenProvider {
    public abstract void onEvent(int logLevel, String category, String msg);
    public abstract void onStatus(int logLevel, String msg);
    public abstract void onWarning(int level, String category);
}
