/*
 * Computes a MAC by feeding bytes block by block through an encryptor built from the given cipher,
 * then transforming whatever block is still pending. writeByte and update always hold back the
 * last full block, and finishBytes transforms it and then calls reset, so one instance can be
 * reused for the next message.
 */
package JalraTor;

public class CbcMac extends ByteTransform
{
	private SymmetricCipher cipher;
	private BlockCipher3 engine;
	private byte[] key;
	private byte[] iv;
	private byte[] block;
	private int blockOffset;

	private CbcMac()
	{
	}

	public CbcMac(SymmetricCipher cipher, byte[] key)
			throws CryptoException
	{
		// Uses a 16-byte IV and sets size to half the cipher's reported block size, so a reported
		// 128 gives 64.
		this(cipher, key, new byte[16], cipher.getBlockSize() / 2, 3);
	}

	public CbcMac(SymmetricCipher cipher, byte[] key, byte[] iv, int size, int padding)
			throws CryptoException
	{
		this.size = size;
		this.cipher = cipher;
		this.cipher.setMode(1);
		this.cipher.setPadding(padding);
		this.key = key;
		this.iv = iv;
		this.block = new byte[cipher.getBlockSize() / 8];
		reset();
	}

	public void reset()
			throws CryptoException
	{
		this.blockOffset = 0;
		for (int i = 0; i < this.block.length; i++)
			this.block[i] = 0;
		// The engine is kept across resets unless it reports that it cannot be reused.
		if ((this.engine == null) || (!this.engine.isReusable()))
			this.engine = this.cipher.createEncryptor(this.key, this.iv);
	}

	public void writeByte(byte value)
			throws CryptoException
	{
		// A full block is encrypted only when another byte arrives, so the final block stays
		// pending for finishBytes.
		if (this.blockOffset == this.block.length)
		{
			try
			{
				this.engine.processBlock(this.block, 0, this.block.length, this.block, 0);
			}
			catch (Exception ex)
			{
				throw new CryptoException(ex.toString());
			}
			this.blockOffset = 0;
		}
		this.block[(this.blockOffset++)] = value;
	}

	protected void update(byte[] data, int offset, int length)
			throws CryptoException
	{
		int i = this.block.length;
		int j = i - this.blockOffset;

		// Example with a 16-byte block, blockOffset 10 and length 40: copy 6 bytes and process,
		// process 16 bytes straight from data (18 left), then copy the last 2, leaving 1 to 16
		// bytes pending.
		if (length > j)
		{
			System.arraycopy(data, offset, this.block, this.blockOffset, j);
			try
			{
				this.engine.processBlock(this.block, 0, i, this.block, 0);
			}
			catch (Exception ex)
			{
				throw new CryptoException(ex.toString());
			}
			this.blockOffset = 0;
			length -= j;
			offset += j;
			// The last full block is kept back for the final step
			while (length > i)
			{
				try
				{
					this.engine.processBlock(data, offset, i, this.block, 0);
					length -= i;
					offset += i;
				}
				catch (Exception ex)
				{
					throw new CryptoException(ex.toString());
				}
			}
		}
		System.arraycopy(data, offset, this.block, this.blockOffset, length);
		this.blockOffset += length;
	}

	protected byte[] finishBytes()
			throws CryptoException
	{
		byte[] result;
		try
		{
			result = this.engine.transform(this.block, 0, this.blockOffset);
		}
		catch (Exception ex)
		{
			throw new CryptoException(ex.toString());
		}
		// When a full block was pending, only the first getBlockSize()/8 bytes of the result are
		// kept.
		if (this.blockOffset == this.cipher.getBlockSize() / 8)
		{
			byte[] truncated = new byte[this.cipher.getBlockSize() / 8];
			System.arraycopy(result, 0, truncated, 0, truncated.length);
			result = truncated;
		}
		reset();
		return result;
	}
}
