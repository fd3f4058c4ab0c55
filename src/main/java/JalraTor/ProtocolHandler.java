/*
 * Declares callbacks that each take one kind of item (message, field description, warning, code,
 * status, pair, flag set, table descriptor, binary record, text, count, named field or data block)
 * and return nothing, so an implementer reacts to each item as it is handed in.
 */
package JalraTor;

public interface ProtocolHandler {

	void onMessage(int length, String msg);

	void onFieldInfo(String info, int fieldIndex, String flags);

	void onWarning(int position, String msg);

	void onCode(int code);

	void onStatus(int position, String status);

	void onPair(String first, String second);

	void onDetail(int position, String msg, String detail);

	void onFlags(String flagName, boolean[] flagValues);

	void onTableDescriptor(String catalog, String schema, String table, String type, String info, boolean readOnly);

	void onBinaryRecord(byte[] fields, String fieldName, String databaseName, String tableName, boolean[] isNull);

	void onText(String text);

	void onCount(int count);

	void onNamedField(String fieldName, int fieldIndex, String dataType);

	void onBlock(int packetCode, long packetSize, int fieldCount, byte[] data);
}
