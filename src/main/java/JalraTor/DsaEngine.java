package JalraTor;

/**
 * Encrypts data and verifies signatures using the DSA key parameters set with setKey.
 */
public interface DsaEngine {
	public void setKey(DsaKey params) throws CryptoException;

	public void reset();

	public DsaKey getKey();

	public byte[] encrypt(byte[] data, String password, int compressionMode)
			throws CryptoException;

	public boolean verify(byte signedData[],
			final byte signingData[], final String signingKey) throws CryptoException;

}
