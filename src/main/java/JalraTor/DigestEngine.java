package JalraTor;

/**
 * Digest engine that CryptoFacade hashes through; writes can raise CryptoException and copy can raise
 * ProtocolException.
 */
public interface DigestEngine {

	public void init(String algorithm) throws CryptoException;

	public void update(byte[] data, int start, int length, boolean last) throws CryptoException;

	public void reset() throws CryptoException;

	public byte[] getDigest();

	public DigestEngine copy() throws ProtocolException;
}
