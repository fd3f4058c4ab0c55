/*
 * Wraps a java.security.MessageDigest as a ByteTransform: update feeds bytes in, and finishBytes
 * returns the hash. The algorithm name and the optional provider are stored so that reset and
 * clone can rebuild or copy the digest.
 */
package JalraTor;

import java.security.MessageDigest;

/**
 * DigestAlgorithm is a hash algorithm invoked from algorithm strings such as "SHA-1" and "MD5".
 */
class DigestAlgorithm extends ByteTransform
{
	private String algorithmName;
	/**
	 * An empty string selects the platform's default provider lookup in reset.
	 */
	private String provider = "";
	private MessageDigest messageDigest = null;

	//No argument constructor used by clone().
	public DigestAlgorithm()
	{
		super();
	}

	public DigestAlgorithm(String algoType, String providerName) throws CryptoException
	{
		super();

		if (!StringUtils3.isEmpty(providerName))
		{
			provider = providerName;
		}

		// size comes from the algorithm name before uppercasing; algorithmName is stored in upper
		// case, so "sha-1" is looked up as "SHA-1".
		size = CryptoUtils.digestLength(algoType);
		algorithmName = algoType.toUpperCase();

		reset();
	}

	@Override
	public void reset() throws CryptoException
	{
		try
		{
			if (provider.length() == 0)
			{
				messageDigest = MessageDigest.getInstance(algorithmName);
			}
			else
			{
				messageDigest = MessageDigest.getInstance(algorithmName, provider);
			}
		}
		catch (Exception e)
		{
			// Any lookup failure, such as an unknown algorithm or provider, becomes a
			// CryptoException that keeps only the message.
			throw new CryptoException(e.getMessage());
		}
	}


	@Override
	protected void update(byte[] raw, int pos, int len) throws CryptoException
	{
		try
		{
			messageDigest.update(raw, pos, len);
		}
		catch (Exception e)
		{
			throw new CryptoException(e.getMessage());
		}
	}


	@Override
	protected byte[] finishBytes() throws CryptoException
	{
		// MessageDigest.digest also resets the digest, so the next update starts a fresh hash.
		return messageDigest.digest();
	}

	/**
	 * Reset the digest for the given algorithm.
	 */
	public void resetDigest() throws CryptoException
	{
		messageDigest.reset();
	}

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        DigestAlgorithm o = new DigestAlgorithm();
		o.algorithmName = algorithmName;
		o.provider = provider;
		o.size = CryptoUtils.digestLength(o.algorithmName);
		// Cloning the MessageDigest carries over any bytes already hashed; this throws
		// CloneNotSupportedException if the underlying implementation cannot be cloned.
		o.messageDigest = (MessageDigest)messageDigest.clone();
        return o;
    }
}
