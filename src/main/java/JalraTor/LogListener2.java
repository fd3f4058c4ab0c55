package JalraTor;

/**
 * Interface for logging event callbacks.
 */
public interface LogListener2 {
    
    void logEvent(int level, String message);
    
    /**
     * Parameter order differs from logEvent: count comes before level.
     */
    void logCount(long count, int level);
}
