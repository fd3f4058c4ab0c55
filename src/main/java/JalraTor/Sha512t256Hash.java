package JalraTor;

/**
 * SHA-512/256, computed by the platform's MessageDigest.
 */
class Sha512t256Hash extends DigestAlgorithm
{
	public Sha512t256Hash() throws CryptoException
	{
		super("SHA-512/256", null);
	}
}
