package JalraTor;

/**
 * HMAC over the hash named at construction ("MD5", "SHA1", "SHA256" ...) by the platform; the
 * content is the key.
 */
abstract class DigestBase extends KeyedHashAlgorithm
{
	protected DigestBase(String hashName, byte[] key) throws CryptoException
	{
		super("Hmac" + hashName, null);
		if (key != null)
			setContent(key);
	}
}
