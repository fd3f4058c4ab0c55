package JalraTor;

/**
* The interface for processing error messages.
*/
public interface ErrorHandler3
{
    /**
     * <p>Process an error message.</p>
     *  
     * @param severity The severity code.
     * @param error The error message.
     */
    void onError(int severity, String error);

    void onStatus(int flags);
}
