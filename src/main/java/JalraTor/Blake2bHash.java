package JalraTor;

import org.bouncycastle.crypto.digests.Blake2bDigest;

/**
 * BLAKE2b with its 512-bit output, computed by Bouncy Castle's digest (the platform has no
 * provider for it).
 */
class Blake2bHash extends ByteTransform
{
	private Blake2bDigest digest = new Blake2bDigest(512);

	public Blake2bHash()
	{
		super();
		size = 512;
	}

	@Override
	public void reset()
	{
		digest.reset();
	}

	@Override
	protected void update(byte[] data, int offset, int length)
	{
		digest.update(data, offset, length);
	}

	@Override
	protected byte[] finishBytes()
	{
		byte[] result = new byte[digest.getDigestSize()];
		digest.doFinal(result, 0);
		return result;
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		Blake2bHash o = (Blake2bHash)super.clone();
		o.digest = new Blake2bDigest(digest);
		return o;
	}
}
