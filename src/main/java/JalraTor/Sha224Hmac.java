package JalraTor;

/**
 * HMAC of SHA-224 algorithm.
 */
public class Sha224Hmac extends HmacBase {

	/**
	 * Creates SHA-224 HMAC builder without a key.
	 */
	public Sha224Hmac() throws CryptoException {
		// A null key is passed straight to the base class, which must accept a key set later.
		this(null);
	}

	/**
	 * Creates SHA-224 HMAC builder with pre-defined key.
	 *
	 * @param keyBytes secret key for generating authentication code.
	 */
	public Sha224Hmac(byte[] keyBytes) throws CryptoException {
		super("SHA224", keyBytes);
	}

}
