package JalraTor;

/**
 * A key-based block cipher and key-derivation engine. setKey must be called before the block or
 * derive operations use a key.
 */
public interface CryptoEngine2
{
	public abstract void setKey(AsymmetricKey key) throws CryptoException;

	public abstract void reset();

	public abstract AsymmetricKey getKey();

	public abstract void setMode(int i);

	public abstract byte[] encryptBlock(byte[] data) throws CryptoException;

	public abstract boolean verifyBlock(byte[] data, byte[] expected) throws CryptoException;

	public abstract byte[] encryptBlockWithPadding(byte[] src, boolean lengthLast, byte[] iv) throws CryptoException;

	public abstract boolean verifyBlockWithPadding(byte[] src, byte[] iv, boolean lengthLast, byte[] mac) throws CryptoException;

	/**
	 * bits is the requested key size, and label and context feed the derivation.
	 */
	public abstract byte[] deriveKey(AsymmetricKey key, int bits, byte[] label,
			byte[] context, byte[] ddhCipherText) throws CryptoException;

	public abstract byte[] deriveKeyWithLabel(AsymmetricKey key, String algorithm, byte[] expectedSize,
			byte[] label, byte[] context, byte[] ddhCipherText, byte[] pairPublicKey) throws CryptoException;
}
