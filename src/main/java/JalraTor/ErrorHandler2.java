package JalraTor;

/**
 * Error handler.
 */
public interface ErrorHandler2 {
    /**
     * Determine whether a given exception is recoverable.
     * @param exception Exception to consider.
     * @return true if recoverable, false otherwise.
     */
    boolean canRecover(Exception exception);

    /**
     * Handle an error.
     * @param exception Exception to handle.
     */
    void onError(Exception exception);
}
