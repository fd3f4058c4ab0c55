package JalraTor;

/** Minimal byte-oriented keyed hash engine. */
public interface KeyedHashEngine {
	void writeNamed(String key, byte[] data) throws CryptoException;

	/**
	 * A true terminate closes the current item after these len bytes, starting at off.
	 */
	void writeBytes(byte[] data, int off, int len, boolean terminate) throws CryptoException;

	void flush() throws CryptoException;

	byte[] toBytes();
}
