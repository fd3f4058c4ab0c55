/*
 * Callback contract receiving status, warning and event notifications, each with a numeric code
 * and message text; events also carry a detail string.
 */
package JalraTor;

public abstract interface StatusListener2 {
	public abstract void onStatus(int code, String message);

	public abstract void onWarning(int code, String message);

	public abstract void onEvent(int code, String message,
			String detail);
}
