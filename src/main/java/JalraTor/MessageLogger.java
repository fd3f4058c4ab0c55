package JalraTor;

/**
 * Provides a caller a way to receive the messages
 */
public interface MessageLogger {
    /**
     * A new log message has been added.
     */
    public void log(int level, String message);
}
