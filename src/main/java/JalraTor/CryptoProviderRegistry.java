package JalraTor;

import java.util.Arrays;
import java.util.List;

/**
 * A crypto provider, which makes the hash, keyed hash, random, symmetric and asymmetric
 * algorithms by name, and the registry of the one in use: a provider set through the
 * "CryptoProvider" setting, else the FIPS provider in FIPS mode, else the Java platform's. The
 * name lists here are the Java platform's; a provider that allows fewer overrides them.
 */
abstract class CryptoProviderRegistry
{
	private static final List ASYMMETRIC = Arrays.asList(new String[] { "dsa", "ecdsa", "rsa" });
	private static final List HASH = Arrays.asList(new String[] { "md2", "md5", "sha1", "sha224", "sha-224", "sha256", "sha-256", "sha384", "sha-384", "sha512", "sha-512" });
	private static final List KEYED_HASH = Arrays.asList(new String[] { "hmacmd5", "hmacsha1", "hmacsha224", "hmacsha256", "hmacsha384", "hmacsha512" });
	private static final List SYMMETRIC = Arrays.asList(new String[] { "aes", "3des", "tripledes", "des", "blowfish", "rc2", "rc4", "arcfour" });

	private static CryptoProviderRegistry custom = null;
	private static CryptoProviderRegistry platform = null;
	private static CryptoProviderRegistry fips = null;
	private static boolean fipsMode = false;

	public static synchronized CryptoProviderRegistry getProvider()
	{
		if (custom != null)
			return custom;
		if (fipsMode) {
			if (fips == null)
				fips = new FipsCryptoProvider();
			return fips;
		}
		if (platform == null)
			platform = new JavaCryptoProvider();
		return platform;
	}

	/**
	 * Takes a provider, or the name of a provider class to create; null or an empty name goes
	 * back to the built-in choice.
	 */
	public static synchronized void setProvider(Object provider)
	{
		if (provider == null || "".equals(provider)) {
			custom = null;
		}
		else if (provider instanceof CryptoProviderRegistry) {
			custom = (CryptoProviderRegistry)provider;
		}
		else {
			Object created;
			try {
				created = Class.forName(provider.toString()).getDeclaredConstructor().newInstance();
			}
			catch (Exception ex) {
				throw new ProtocolException(702, "Could not create crypto provider \"" + provider + "\": " + ex.getMessage());
			}
			if (!(created instanceof CryptoProviderRegistry))
				throw new ProtocolException(702, "\"" + provider + "\" is not a crypto provider.");
			custom = (CryptoProviderRegistry)created;
		}
	}

	public static synchronized void setFipsMode(boolean fipsMode)
	{
		CryptoProviderRegistry.fipsMode = fipsMode;
	}

	public abstract String getProviderName();

	public List getAsymmetricAlgorithms()
	{
		return ASYMMETRIC;
	}

	public List getHashAlgorithms()
	{
		return HASH;
	}

	public List getKeyedHashAlgorithms()
	{
		return KEYED_HASH;
	}

	public List getSymmetricAlgorithms()
	{
		return SYMMETRIC;
	}

	public abstract AbstractKeyParameters createAsymmetric(String algorithm) throws CryptoException;

	public abstract ByteTransform createHash(String algorithm) throws CryptoException;

	/**
	 * The hash for a message digest; by default the same as createHash.
	 */
	public ByteTransform createDigest(String algorithm) throws CryptoException
	{
		return createHash(algorithm);
	}

	/**
	 * The hash that a signature is computed over; by default the same as createHash.
	 */
	public ByteTransform createSigningHash(String algorithm) throws CryptoException
	{
		return createHash(algorithm);
	}

	public abstract ByteContentBase createKeyedHash(String algorithm) throws CryptoException;

	public abstract RandomEngine createRandom(String algorithm) throws CryptoException;

	public abstract BlockCipherBase createSymmetric(String algorithm) throws CryptoException;
}
