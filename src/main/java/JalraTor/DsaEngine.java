package JalraTor;

/**
 * Signs data and verifies signatures using the DSA key parameters set with setKey.
 */
public interface DsaEngine {
	public void setKey(DsaKey params) throws CryptoException;

	public void reset();

	public DsaKey getKey();

	public byte[] sign(byte[] data, String hashName, int signatureFormat)
			throws CryptoException;

	public boolean verify(byte signature[],
			final byte hash[], final String hashName) throws CryptoException;

}
