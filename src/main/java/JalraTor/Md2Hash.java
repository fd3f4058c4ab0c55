package JalraTor;

/**
 * MD2, computed by the platform's MessageDigest.
 */
class Md2Hash extends DigestAlgorithm
{
	public Md2Hash() throws CryptoException
	{
		super("MD2", null);
	}
}
