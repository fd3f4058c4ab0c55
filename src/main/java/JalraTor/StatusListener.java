package JalraTor;

/**
 * Receives status text for a session and numeric status codes, status messages and record
 * progress.
 */
public interface StatusListener {

	void onStatusMessage(int sessionId, String text);

	void onStatusCode(int value);

	void onStatus(int code, String statusText);

	void onProgress(long currentRecords, int totalRecords);

}
