package JalraTor;

/**
 * Receives error reports as a code and message text.
 */
public interface ErrorHandler4
{

	/**
	 * Called when an error is reported.
	 *
	 * @param code The error code.
	 * @param error The message text.
	 */
	public void handleError(int code, String error);
}
