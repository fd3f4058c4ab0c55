/*
 * Extends SessionBase with calls that send coded errors, warnings and info, headers, blob segments
 * by stream offset, and typed byte messages.
 */
package JalraTor;

public interface RemoteDataSink extends SessionBase
{
	void sendError(int code, String message);
	void sendWarning(int code, String message);
	void sendInfo(int code, String message);
	void sendHeader(String message, String data);
	void sendBlob(int streamId, long offset, int count, byte[] value);
	void sendBytes(String messageType, byte[] messageData);
}
