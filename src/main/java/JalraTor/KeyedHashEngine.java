/*
 * Declares a keyed hash: init takes an algorithm name and a key, update feeds byte ranges with a
 * terminate flag, reset clears state, and getMac returns the bytes.
 */
package JalraTor;

/** Minimal byte-oriented keyed hash engine. */
public interface KeyedHashEngine {
	void init(String algorithm, byte[] key) throws CryptoException;

	void update(byte[] data, int off, int len, boolean terminate) throws CryptoException;

	void reset() throws CryptoException;

	byte[] getMac();
}
