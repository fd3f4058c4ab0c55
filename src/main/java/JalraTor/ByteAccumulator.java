package JalraTor;

/**
 * Collects bytes as they arrive. Made without a capacity, its array grows to exactly the bytes
 * held, so getBuffer gives just those; with a capacity, the array is reused across rewinds and may
 * be longer than size.
 */
class ByteAccumulator
{
	private byte[] buffer;
	private int count = 0;

	public ByteAccumulator()
	{
		buffer = new byte[0];
	}

	public ByteAccumulator(int capacity)
	{
		buffer = new byte[capacity];
	}

	public void append(byte[] data, int offset, int length)
	{
		if (count + length > buffer.length)
		{
			int grown = buffer.length == 0 ? count + length : Math.max(buffer.length * 2, count + length);
			byte[] larger = new byte[grown];
			System.arraycopy(buffer, 0, larger, 0, count);
			buffer = larger;
		}
		System.arraycopy(data, offset, buffer, count, length);
		count += length;
	}

	public int size()
	{
		return count;
	}

	public byte byteAt(int index)
	{
		if (index >= count)
			throw new ArrayIndexOutOfBoundsException(index);
		return buffer[index];
	}

	/**
	 * The internal array; only its first size() bytes are held data.
	 */
	public byte[] getBuffer()
	{
		return buffer;
	}

	public byte[] copyFrom(int start)
	{
		byte[] copy = new byte[count - start];
		System.arraycopy(buffer, start, copy, 0, copy.length);
		return copy;
	}

	public byte[] toByteArray()
	{
		return copyFrom(0);
	}

	/**
	 * Starts over at the beginning of the same array.
	 */
	public void rewind()
	{
		count = 0;
	}

	public void clear()
	{
		count = 0;
	}
}
