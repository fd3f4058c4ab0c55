package JalraTor;

/**
 * Receives progress notifications.
 */
public interface ProgressListener5
{
	/**
	 * Called with a message.
	 *
	 * @param command The command name.
	 * @param message The message text.
	 */
	public void onMessage(String command, String message);

	/**
	 * Called with a status update.
	 *
	 * @param command The command name.
	 * @param action The current action.
	 * @param percentComplete The percentage complete.
	 */
	public abstract void onEvent(String command, String action, int percentComplete);

	/**
	 * Called with an error.
	 *
	 * @param code The error code.
	 * @param error The message text.
	 */
	public void onFailure(int code, String error);
}
