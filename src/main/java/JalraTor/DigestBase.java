package JalraTor;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HMAC over the hash named at construction ("MD5", "SHA1", "SHA256" ...); the content is the key.
 */
abstract class DigestBase extends ByteContentBase
{
	private final String macName;
	private Mac mac;

	protected DigestBase(String hashName, byte[] key) throws CryptoException
	{
		this.macName = "Hmac" + hashName;
		if (key != null)
			this.content = key.clone();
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
			mac = Mac.getInstance(macName);
			mac.init(new SecretKeySpec(key, macName));
		}
		catch (GeneralSecurityException ex) {
			throw new CryptoException("Could not create keyed hash algorithm: \"" + macName + "\" not supported.");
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
