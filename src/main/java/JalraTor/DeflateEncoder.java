package JalraTor;

import java.util.zip.Deflater;

/**
 * Raw deflate (no zlib header or trailer) through java.util.zip.Deflater. A flush ends in a sync
 * flush block, so everything written so far can be inflated on the other side.
 */
class DeflateEncoder extends EncoderStream
{
	private final Deflater deflater;
	private boolean flushing = false;
	private boolean finishing = false;

	public DeflateEncoder()
	{
		this(Deflater.DEFAULT_COMPRESSION);
	}

	public DeflateEncoder(int level)
	{
		deflater = new Deflater(level, true);
		state = 3;
	}

	public void setLevel(int level)
	{
		deflater.setLevel(level);
	}

	@Override
	public void setInput(byte[] data, int offset, int length)
	{
		deflater.setInput(data, offset, length);
		bytesIn += length;
	}

	@Override
	public boolean needsInput()
	{
		return deflater.needsInput();
	}

	@Override
	public int encode(byte[] out, int offset, int length)
	{
		if (length <= 0 || state == 2)
			return 0;
		if (state == 1 && !finishing)
		{
			deflater.finish();
			finishing = true;
		}
		int n;
		if (finishing)
		{
			n = deflater.deflate(out, offset, length);
			if (deflater.finished())
				state = 2;
		}
		else if (flushing)
		{
			n = deflater.deflate(out, offset, length, Deflater.SYNC_FLUSH);
			// A sync flush is complete once it leaves room in the output array.
			if (n < length)
				flushing = false;
		}
		else
		{
			n = deflater.deflate(out, offset, length);
			// After a level change the first call only applies the new level, without taking input.
			if (n == 0 && !deflater.needsInput())
				n = deflater.deflate(out, offset, length);
		}
		totalBytes += n;
		return n;
	}

	@Override
	public int readPending(byte[] out, int offset, int length)
	{
		return encode(out, offset, length);
	}

	@Override
	public void flush()
	{
		flushing = true;
	}

	@Override
	public boolean isFlushed()
	{
		return !flushing;
	}

	@Override
	public boolean finished()
	{
		return state == 2;
	}
}
