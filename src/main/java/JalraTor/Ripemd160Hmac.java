package JalraTor;

import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * HMAC of RIPEMD-160, from Bouncy Castle's provider (the platform's own has none), which is
 * added after the platform's providers when it is not there yet.
 */
public class Ripemd160Hmac extends HmacBase {

	public Ripemd160Hmac(byte[] key) throws CryptoException {
		super("RIPEMD160", key, bouncyCastle());
	}

	private static synchronized String bouncyCastle() {
		if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null)
			Security.addProvider(new BouncyCastleProvider());
		return BouncyCastleProvider.PROVIDER_NAME;
	}
}
