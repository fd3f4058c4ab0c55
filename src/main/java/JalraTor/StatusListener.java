package JalraTor;

/**
 * Receives status text for a session and numeric status codes.
 */
public interface StatusListener {

	void onStatusMessage(int sessionId, String text);

	void onStatusCode(int value);

}
