/*
 * Session callbacks for notices, status, errors, command codes, timestamped data and close.
 */
package JalraTor;

public interface ProtocolHandler4 extends SessionBase {
	void onNotice(String version, int code, String message);
	void onStatus(int code, String message);
	void onError(int code, String message);
	void onCode(int cmd);
	void onData(int status, long timestamp, int cmd, byte[] data);
	void onClose(int code);
}
