package JalraTor;

/**
 * HMAC of MD5, optionally given its key.
 */
public class Md5Hmac extends HmacBase {

	public Md5Hmac() throws CryptoException {
		this(null);
	}
	public Md5Hmac(byte[] key) throws CryptoException {
		super("MD5", key);
	}

}
