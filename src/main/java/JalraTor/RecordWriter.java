/*
 * Declares record-writing callbacks: a header record, codes with text or flags, name-value pairs
 * and triples, number groups, a full record, a blob with its path and MIME type, text, a size and
 * raw bytes.
 */
package JalraTor;

public interface RecordWriter {
	void writeHeaderRecord(String id, String name, String value, int key, String city, String crit);

	void writeCode(int code);

	void writeCodeText(int code, String text);

	void writeFlags(int code, int res, boolean[] flags);

	void writePair(String name, String value);

	void writeTriple(int code, String name, String value);

	void writeNumbers(int code, long long1, long long2, int int1);

	void writeFullRecord(String dpath, String value2, String lname, String protocol, int key, String list, String range, long long1, String value3, boolean boolean1);

	void writeBlob(byte[] dataBuffer, String path, String value, String mime, boolean[] flags);

	void writeText(String text);

	void writeSize(int codePage);

	void writeBytes(int code, long long1, int int1, byte[] date2);
}
