package JalraTor;

import java.math.BigInteger;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;

/**
 * Modular powers with the random source of a named security provider ("" for the default one),
 * for the FIPS paths of CryptoFacade.
 */
class BigIntegerUtils {

	private static SecureRandom random(String provider) throws CryptoException {
		if (provider == null || provider.length() == 0)
			return new SecureRandom();
		Provider p = Security.getProvider(provider);
		if (p == null)
			throw new CryptoException("The security provider " + provider + " is not available.");
		try {
			return SecureRandom.getInstance("DEFAULT", p);
		} catch (Exception e) {
			throw new CryptoException(e.getMessage());
		}
	}

	/**
	 * A random exponent of at most maxBits bits and value to that exponent mod power.
	 */
	public static BigInteger[] modPowRandom(BigInteger value, BigInteger power, int maxBits, String provider)
			throws CryptoException {
		BigInteger exponent = new BigInteger(maxBits, random(provider));
		return new BigInteger[] { exponent, value.modPow(exponent, power) };
	}

	/**
	 * value to the power mod modulus, as unsigned bytes; base, when set, is the order of value's
	 * group and reduces the exponent first.
	 */
	public static byte[] modPow(BigInteger value, BigInteger power, BigInteger modulus, BigInteger base, String provider)
			throws CryptoException {
		BigInteger exponent = base != null && base.signum() > 0 ? power.mod(base) : power;
		return CryptoUtils.toByteArray(value.modPow(exponent, modulus));
	}
}
