package JalraTor;

/**
 * SHA-224, computed by the platform's MessageDigest.
 */
class Sha224Hash extends DigestAlgorithm
{
	public Sha224Hash() throws CryptoException
	{
		super("SHA-224", null);
	}
}
