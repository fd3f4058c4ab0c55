package JalraTor;

/**
 * SHA-512, computed by the platform's MessageDigest.
 */
class Sha512Hash extends DigestAlgorithm
{
	public Sha512Hash() throws CryptoException
	{
		super("SHA-512", null);
	}
}
