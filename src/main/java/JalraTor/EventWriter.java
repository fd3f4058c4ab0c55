/*
 * Declares event callbacks that write names, codes, texts, a blob with its path, MIME type and
 * flags, a size, and raw bytes with a length.
 */
package JalraTor;

public interface EventWriter {
	void writeEntry(String name, int code, String text);

	void writeCode(int code);

	void writeCodeText(int code, String text);

	void writeText(String text);

	void writeTextAt(int code, String text);

	void writeBlob(byte[] dataBuffer, String path, String value, String mime, boolean[] flags);

	void writeName(String name);

	void writeSize(int codePage);

	void writeBytes(int code, long length, int fs, byte[] data);
}
