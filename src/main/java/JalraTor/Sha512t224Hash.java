package JalraTor;

/**
 * SHA-512/224, computed by the platform's MessageDigest.
 */
class Sha512t224Hash extends DigestAlgorithm
{
	public Sha512t224Hash() throws CryptoException
	{
		super("SHA-512/224", null);
	}
}
