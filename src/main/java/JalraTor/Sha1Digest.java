package JalraTor;

/**
 * SHA1 digest.
 */
public class Sha1Digest extends HmacBase {
	/**
	 * Creates a new instance of the Sha1Digest class without a given key.
	 */
	public Sha1Digest() throws CryptoException {
		// A null key is forwarded to HmacBase unchanged.
		this(null);
	}

	/**
	 * Creates a new instance of the Sha1Digest class.
	 *
	 * @param	key			Key for use with the cryptographic algorithm.
	 */
	public Sha1Digest(byte [] key) throws CryptoException {
		super("SHA1", key);
	}
}
