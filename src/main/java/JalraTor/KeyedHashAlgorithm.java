package JalraTor;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * A keyed hash made by name ("hmacsha256" ...) by the platform or a named provider; the content
 * is the key.
 */
class KeyedHashAlgorithm extends ByteContentBase
{
	private final String algorithm;
	private final String provider;
	private Mac mac;

	public KeyedHashAlgorithm(String algorithm, String provider) throws CryptoException
	{
		this.algorithm = algorithm;
		this.provider = provider;
		reset();
		this.size = mac.getMacLength() * 8;
	}

	@Override
	public void setContent(byte[] key) throws CryptoException
	{
		super.setContent(key);
		reset();
	}

	@Override
	public void reset() throws CryptoException
	{
		// HMAC pads the key with zeros to the block size, so an empty key equals a single zero byte,
		// which SecretKeySpec accepts.
		byte[] key = content.length == 0 ? new byte[1] : content;
		try {
			mac = (provider == null || provider.length() == 0) ? Mac.getInstance(algorithm) : Mac.getInstance(algorithm, provider);
			mac.init(new SecretKeySpec(key, algorithm));
		}
		catch (GeneralSecurityException ex) {
			throw new CryptoException("Could not create keyed hash algorithm: \"" + algorithm + "\" not supported.");
		}
	}

	@Override
	protected void update(byte[] data, int offset, int length) throws CryptoException
	{
		mac.update(data, offset, length);
	}

	@Override
	protected byte[] finishBytes() throws CryptoException
	{
		output = mac.doFinal();
		return output;
	}
}
