package JalraTor;

/**
 * An elliptic-curve engine: signs and verifies (EdDSA, ECDSA) and derives shared keys. setKey must
 * be called before the sign, verify or derive operations use a key.
 */
public interface EcEngine
{
	public abstract void setKey(AsymmetricKey key) throws CryptoException;

	public abstract void reset();

	public abstract AsymmetricKey getKey();

	public abstract void setMode(int i);

	public abstract byte[] sign(byte[] data) throws CryptoException;

	public abstract boolean verify(byte[] data, byte[] signature) throws CryptoException;

	public abstract byte[] signMessage(byte[] data, boolean prehash, byte[] context) throws CryptoException;

	public abstract boolean verifyMessage(byte[] data, byte[] signature, boolean prehash, byte[] context) throws CryptoException;

	/**
	 * bits is the requested key size, and label and context feed the derivation.
	 */
	public abstract byte[] deriveKey(AsymmetricKey key, int bits, byte[] label,
			byte[] context, byte[] ddhCipherText) throws CryptoException;

	public abstract byte[] deriveKeyWithLabel(AsymmetricKey key, String algorithm, byte[] expectedSize,
			byte[] label, byte[] context, byte[] ddhCipherText, byte[] pairPublicKey) throws CryptoException;
}
