package JalraTor;

/**
 * HMAC of RIPEMD-160, from a security provider that has it (the platform's own has none).
 */
public class Ripemd160Hmac extends DigestBase {

	public Ripemd160Hmac(byte[] key) throws CryptoException {
		super("RIPEMD160", key);
	}
}
