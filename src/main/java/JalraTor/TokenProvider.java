package JalraTor;

/**
 * A logging sink with optional categories and a separate warning call.
 */
public interface TokenProvider {
    public abstract void log(int logLevel, String category, String msg);
    public abstract void log(int logLevel, String msg);
    public abstract void warn(int level, String category);
}
