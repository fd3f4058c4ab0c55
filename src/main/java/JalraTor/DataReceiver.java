package JalraTor;

/**
 * Receives decoded content in pieces, as text or as binary data; isLast marks the final piece.
 */
interface DataReceiver {

	void writeText(byte[] buffer, int offset, int count, boolean isLast);

	void writeBinary(byte[] buffer, int offset, int count, boolean isLast);
}
