package JalraTor;

/**
 * SHA-256, computed by the platform's MessageDigest.
 */
class Sha256Hash extends DigestAlgorithm
{
	public Sha256Hash() throws CryptoException
	{
		super("SHA-256", null);
	}
}
