package JalraTor;

/**
 * HMAC over the hash named at construction ("MD5", "SHA1", "SHA256" ...) by the platform or the
 * named provider; the content is the key.
 */
abstract class DigestBase extends KeyedHashAlgorithm
{
	protected DigestBase(String hashName, byte[] key) throws CryptoException
	{
		this(hashName, key, null);
	}

	protected DigestBase(String hashName, byte[] key, String provider) throws CryptoException
	{
		super("Hmac" + hashName, provider);
		if (key != null)
			setContent(key);
	}
}
