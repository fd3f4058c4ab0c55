package JalraTor;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Provider;
import javax.crypto.KeyAgreement;
import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPrivateKeySpec;
import javax.crypto.spec.DHPublicKeySpec;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Modular exponentiation done by a JCE provider's Diffie-Hellman implementation, as FIPS mode asks:
 * the provider of the given name, or Bouncy Castle when the name is empty.
 */
class BigIntegerUtils {

	private static final Provider DEFAULT_PROVIDER = new BouncyCastleProvider();

	/**
	 * A random exponent of at most maxBits bits, and value raised to it modulo power, in that order.
	 */
	public static BigInteger[] modPowRandom(BigInteger value, BigInteger power, int maxBits, String providerName) throws CryptoException {
		try {
			KeyPairGenerator generator = providerName.length() == 0
				? KeyPairGenerator.getInstance("DH", DEFAULT_PROVIDER) : KeyPairGenerator.getInstance("DH", providerName);
			generator.initialize(new DHParameterSpec(power, value, maxBits));
			KeyPair pair = generator.generateKeyPair();
			return new BigInteger[] { ((DHPrivateKey)pair.getPrivate()).getX(), ((DHPublicKey)pair.getPublic()).getY() };
		}
		catch (Exception ex) {
			throw new CryptoException("DH error: " + ex.getMessage());
		}
	}

	/**
	 * value raised to power modulo modulus, as unsigned big-endian bytes; base is the generator of
	 * the group that value belongs to.
	 */
	public static byte[] modPow(BigInteger value, BigInteger power, BigInteger modulus, BigInteger base, String providerName) throws CryptoException {
		try {
			KeyFactory factory = providerName.length() == 0
				? KeyFactory.getInstance("DH", DEFAULT_PROVIDER) : KeyFactory.getInstance("DH", providerName);
			KeyAgreement agreement = providerName.length() == 0
				? KeyAgreement.getInstance("DH", DEFAULT_PROVIDER) : KeyAgreement.getInstance("DH", providerName);
			agreement.init(factory.generatePrivate(new DHPrivateKeySpec(power, modulus, base)));
			agreement.doPhase(factory.generatePublic(new DHPublicKeySpec(value, modulus, base)), true);
			return agreement.generateSecret();
		}
		catch (Exception ex) {
			throw new CryptoException("DH error: " + ex.getMessage());
		}
	}
}
