package JalraTor;

/**
 * Digest engine that CryptoFacade hashes through; writes can raise CryptoException and wrap can raise
 * ProtocolException.
 */
public interface DigestEngine {

	public void writeString(String value) throws CryptoException;

	public void writeBytes(byte[] value, int start, int length, boolean last) throws CryptoException;

	public void flush() throws CryptoException;

	public byte[] readBytes();

	public DigestEngine wrap() throws ProtocolException;
}
