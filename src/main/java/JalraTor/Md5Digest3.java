package JalraTor;

/**
 * MD5 digest, optionally seeded with a message.
 */
public class Md5Digest3 extends HmacBase {

	public Md5Digest3() throws CryptoException {
		this(null);
	}
	public Md5Digest3(byte[] message) throws CryptoException {
		super("MD5", message);
	}

}
