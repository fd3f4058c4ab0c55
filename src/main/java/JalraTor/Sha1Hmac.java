package JalraTor;

/**
 * HMAC of SHA1.
 */
public class Sha1Hmac extends HmacBase {
	/**
	 * Creates a new instance of the Sha1Hmac class without a given key.
	 */
	public Sha1Hmac() throws CryptoException {
		// A null key is forwarded to HmacBase unchanged.
		this(null);
	}

	/**
	 * Creates a new instance of the Sha1Hmac class.
	 *
	 * @param	key			Key for use with the cryptographic algorithm.
	 */
	public Sha1Hmac(byte [] key) throws CryptoException {
		super("SHA1", key);
	}
}
