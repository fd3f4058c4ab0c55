/*
 * Callback contract extending BlobSink with one method per kind of event: plain, binary and typed
 * properties, status codes and text, warnings, errors, name/value pairs, records, close codes,
 * data chunks and multi-valued entries. An implementer receives each event's fields as separate
 * arguments.
 */
package JalraTor;

public interface DavOperationHandler extends BlobSink
{
	void onProperty(String name, String value);

	void onBinaryProperty(String namespaceUri, String localName, String type, byte[] data);

	void onTypedProperty(String namespaceUri, String localName, String type, String value);

	void onStatusText(int statusCode, String statusText);

	void onWarning(int code, String description);

	void onStatusCode(int code);

	void onError(int code, String description);

	void onNameValue(String name, String value);

	void onRecord(String stringValue2, String stringValue4, String fileType, String location, String preview, boolean copyFirst);

	void onCloseCode(int code);

	void onChunk(int code, long length, int startIndex, byte[] bytes);

	void onMultiValue(String name, String[] values, String pairKey, boolean[] bookmark);

}
