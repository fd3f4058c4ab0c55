package JalraTor;

/**
 * Logging callbacks used during signing.
 */
public interface SigningLogger extends ValueCallback {
    
    // Log information.
    void log(String info, int flag, String value);
    
    // Log sign callback status flags.
    void logFlags(String info, int length, boolean[] status);
    
    // Dump byte information.
    void logBytes(String info, byte[] record, boolean write);
    
    /**
     * Logs informational messages.
     */
    void info(String context, int flags, String value);
    
    // Log warning level errors.
    void warn(String context, int flags, String value);
    
    // Log Debugging Information.
    void debug(String msg);
    
}
