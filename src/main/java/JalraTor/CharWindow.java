/*
 * Holds a fixed char array addressed through shifted offsets: the array index is always offset
 * minus OFFSET. It hands out cursors that start at position. Multi-byte values are stored
 * little-endian, one byte per char, with the low byte at the lowest offset.
 */
package JalraTor;

class CharWindow
{
	private char[] chars;
	private int position;

	public CharWindow(int bufferSize)
	{
		// The array holds bufferSize chars plus two 12-char areas after position, and the tail
		// cursor starts 12 past the head cursor. For example, a bufferSize of 100 gives 124 chars,
		// with the cursors at indices 100 and 112.
		chars = new char[bufferSize + 12 + 12];
		this.position = bufferSize;
	}

	public RecordPointer openCursor()
	{
		return new RecordPointer(this, position + OFFSET);
	}

	public CharCursor openTailCursor()
	{
		return new CharCursor(this, position + OFFSET + 12);
	}

	public char[] readChars(int offset, int length)
	{
		char[] result = new char[length];
		for (int i = 0; i < length; i++)
			result[i] = chars[offset + i - OFFSET];
		return result;
	}

	public void writeChars(int offset, char[] data)
	{
		for (int i = 0; i < data.length; i++)
			chars[offset + i - OFFSET] = data[i];
	}

	public char charAt(int offset)
	{
		return chars[offset - OFFSET];
	}

	public void setCharAt(int offset, char ch)
	{
		chars[offset - OFFSET] = ch;
	}

	public long readUInt32(int offset)
	{
		char b0 = charAt(offset);
		char b1 = charAt(offset + 1);
		char b2 = charAt(offset + 2);
		char b3 = charAt(offset + 3);

		// Example: chars 0x78, 0x56, 0x34, 0x12 at offset through offset+3 read back as
		// 0x12345678.
		return (((long) b3 << 24) + ((long) b2 << 16) + ((long) b1 << 8) + ((long) b0)) & 0xFFFFFFFFL;
	}

	public void writeUInt32(int offset, long data)
	{
		char b0 = (char) ((data) & 0xFF);
		char b1 = (char) ((data >>> 8) & 0xFF);
		char b2 = (char) ((data >>> 16) & 0xFF);
		char b3 = (char) ((data >>> 24) & 0xFF);

		setCharAt(offset, b0);
		setCharAt(offset + 1, b1);
		setCharAt(offset + 2, b2);
		setCharAt(offset + 3, b3);
	}

	public int readUInt16(int offset)
	{
		char b0 = charAt(offset);
		char b1 = charAt(offset + 1);

		return (((int) b1 << 8) + ((int) b0)) & 0xFFFF;
	}

	public void writeUInt16(int offset, int data)
	{
		char b0 = (char) ((data) & 0xFF);
		char b1 = (char) ((data >>> 8) & 0xFF);

		setCharAt(offset, b0);
		setCharAt(offset + 1, b1);
	}

	public static int OFFSET = 5439552;

}
