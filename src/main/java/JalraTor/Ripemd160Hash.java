package JalraTor;

import org.bouncycastle.crypto.digests.RIPEMD160Digest;

/**
 * RIPEMD-160, computed by Bouncy Castle's digest (the platform has no provider for it).
 */
class Ripemd160Hash extends ByteTransform
{
	private RIPEMD160Digest digest = new RIPEMD160Digest();

	public Ripemd160Hash()
	{
		super();
		size = 160;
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
		Ripemd160Hash o = (Ripemd160Hash)super.clone();
		o.digest = new RIPEMD160Digest(digest);
		return o;
	}
}
