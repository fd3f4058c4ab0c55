/*
 * Callback contract with one method per kind of event: text and file entries, codes with and
 * without messages, binary fields and chunks, blobs, decoded rows and plain text. Each event's
 * fields arrive as separate arguments.
 */
package JalraTor;

public interface ProtocolListener
{

	void onTextEntry(String objectId, int type, String content);

	void onFileEntry(String objectId, String contentType, boolean hasStream, long size, String etag);

	void onCode(int code);

	void onCodeMessage(int code, String message);

	void onBinaryField(String name, byte[] value);

	void onStatusMessage(int code, String message);

	void onBlob(String id, String type, String hash, byte[] data);

	void onDecodedRow(byte[] key, String name, String valueType, String value, boolean[] flags);

	void onText(String data);

	void onStatus(int code);

	void onBinaryChunk(int action, long index, int length, byte[] data);

}
