/*
 * Collects characters one at a time in an array that doubles when it fills. It can return all or
 * part of the collected characters as a String.
 */
package JalraTor;

/**
 * Growable character buffer for building an arbitrary String.
 *
 * This class is not thread-safe!
 */

class GrowableCharBuffer
{
	private char [] buf = null;
	private int size = 0;
	private int capacity = 0;

	public GrowableCharBuffer()
	{
		this(16);
	}

	public GrowableCharBuffer(int initialCapacity)
	{
		buf = new char[initialCapacity];
		capacity = initialCapacity;
	}

	private void grow()
	{
		capacity *= 2;
		// doubling overflowed
		if(capacity < 0)
		{
			capacity = Integer.MAX_VALUE;
		}
		char [] newBuf = new char[capacity];
		System.arraycopy(buf, 0, newBuf, 0, size);
		buf = newBuf;
	}

	public void append(char ch)
	{
		buf[size++] = ch;
		// Growth happens right after the slot is filled, so the next append always has room. With
		// capacity 16, the 16th append raises capacity to 32.
		if(size == capacity)
		{
			grow();
		}
	}

	public int getSize()
	{
		return size;
	}

	public void clear()
	{
		size = 0;
	}

	@Override
	public String toString()
	{
		return new String(buf, 0, size);
	}

	/**
	 * Out-of-range bounds are clamped rather than rejected. With size 5, substring(-2, 99) returns
	 * all five characters, and end <= start returns "".
	 */
	public String substring(int start, int end)
	{
		if(start < 0)
		{
			start = 0;
		}
		if(end > size)
		{
			end = size;
		}

		if(end <= start)
		{
			return "";
		}
		return new String(buf, start, end - start);
	}
}
