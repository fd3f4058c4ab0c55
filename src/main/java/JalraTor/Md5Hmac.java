package JalraTor;

/**
 * MD5 digest, optionally seeded with a message.
 */
public class Md5Hmac extends HmacBase {

	public Md5Hmac() throws CryptoException {
		this(null);
	}
	public Md5Hmac(byte[] message) throws CryptoException {
		super("MD5", message);
	}

}
