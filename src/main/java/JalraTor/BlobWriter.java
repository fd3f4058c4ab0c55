/*
 * Declares callbacks that write two byte arrays and a numeric code with a path.
 */
package JalraTor;

public interface BlobWriter {
	void writeFirst(byte[] value);

	void writeSecond(byte[] first);

	void writeCodeText(int codeID, String path);
}
