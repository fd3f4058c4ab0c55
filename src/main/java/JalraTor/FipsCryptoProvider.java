/*
 * Maps algorithm names to implementation objects created with the "BCFIPS" provider name, and
 * rejects any name it does not match with a CryptoException. Each create method lowercases its
 * argument before matching, so "SHA-256" and "sha-256" select the same digest. The lists filled in
 * the constructor are what the provider reports as supported, while some create methods match
 * further names of their own.
 */
package JalraTor;

import java.util.List;
import java.util.Vector;

class FipsCryptoProvider extends CryptoProviderRegistry
{
	/**
	 * All entries are lowercase, matching the lowercased names the create methods compare.
	 */
	private List asymmetricNames = new Vector();
	private List hashNames = new Vector();
	private List macNames = new Vector();
	private List randomNames = new Vector();
	private List symmetricNames = new Vector();
	
	public FipsCryptoProvider()
	{
		asymmetricNames.add("dsa");
		asymmetricNames.add("ecdsa");
		asymmetricNames.add("rsa");

		hashNames.add("sha1");
		hashNames.add("sha224");
		hashNames.add("sha-224");
		hashNames.add("sha256");
		hashNames.add("sha-256");
		hashNames.add("sha384");
		hashNames.add("sha-384");
		hashNames.add("sha512");
		hashNames.add("sha-512");

		macNames.add("hmacsha1");
		macNames.add("hmacsha224");
		macNames.add("hmacsha256");
		macNames.add("hmacsha384");
		macNames.add("hmacsha512");

		randomNames.add("default");
		randomNames.add("nonceandiv");

		symmetricNames.add("aes");
		symmetricNames.add("aes-gcm");
	}

	@Override
	public String getProviderName()
	{
		return "Acme FIPS-Compliant Crypto Provider";
	}
	
	@Override
	public List getAsymmetricAlgorithms()
	{
		return asymmetricNames;
	}
	
	@Override
	public AbstractKeyParameters createAsymmetric(String algorithm)
		throws CryptoException
	{
		String algName = algorithm.toLowerCase();
		// "ecdh" is accepted here though it is not among asymmetricNames.
		if (asymmetricNames.contains(algName) || algName.equals("ecdh"))
			return new AsymmetricAlgorithm(algName, "BCFIPS");
		else
			throw new CryptoException("Could not create asymmetric algorithm: \"" + algorithm + "\" not supported.");
		
	}
	
	/**
	 * Digests and hashes share one lookup.
	 */
	@Override
	public ByteTransform createDigest(String algorithm)
		throws CryptoException
	{
		return createHash(algorithm);
	}
	
	@Override
	public ByteTransform createHash(String algorithm)
		throws CryptoException
	{
		String algName = algorithm.toLowerCase();
		// md5 and md2 get a separate message naming FIPS mode, so callers can tell an excluded
		// algorithm from an unknown one.
		if (hashNames.contains(algName))
			return new DigestAlgorithm(algName, "BCFIPS");
		else if (algName.equals("md5") || algName.equals("md2"))
			throw new CryptoException("Hash algorithm \"" + algorithm + "\" is not supported in FIPS compliance mode.");
		else
			throw new CryptoException("Could not create hash algorithm: \"" + algorithm + "\" not supported.");
		
	}
	
	@Override
	public ByteContentBase createKeyedHash(String algorithm)
		throws CryptoException
	{
		String algName = algorithm.toLowerCase();
		if (macNames.contains(algName))
			return new KeyedHashAlgorithm(algName, "BCFIPS");
		else
			throw new CryptoException("Could not create keyed hash algorithm: \"" + algorithm + "\" not supported.");
				
	}
	
	@Override
	public RandomEngine createRandom(String algorithm)
		throws CryptoException
	{
		String algName = algorithm.toLowerCase();
		// Only the name "rng" is matched; randomNames is not consulted.
		if (algName.equals("rng"))
			return new RandomProvider(false, "BCFIPS", null);
		else
			throw new CryptoException("Could not create random number generator: \"" + algorithm + "\" not supported.");
		
	}

	@Override
	public BlockCipherBase createSymmetric(String algorithm)
		throws CryptoException
	{
		String algName = algorithm.toLowerCase();
		// 3des and tripledes pass only while SettingsBase.allow3DESInFips is true and otherwise
		// reach the not-supported error; aes-gcm, aesgcm and aes-ccm go to AeadCipherFactory.
		if (algName.equals("aes") || ((algName.equals("3des") || algName.equals("tripledes")) && SettingsBase.allow3DESInFips))
			return new CipherAlgorithm(algName, "BCFIPS");
		else if (algName.equals("aes-gcm") || algName.equals("aesgcm") || algName.equals("aes-ccm"))
			return new AeadCipherFactory(algName, "BCFIPS");
		else
			throw new CryptoException("Could not create symmetric algorithm: \"" + algorithm + "\" not supported.");
		
	}
}
