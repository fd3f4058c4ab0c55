package JalraTor;

/**
 * Callback that receives a status code and a message.
 */
public interface StatusReporter {
    /**
     * Handles a status code and its message.
     */
    void report(int statusCode, String statusMessage);
}
