/*
 * Reads and writes a fixed record inside a CharWindow at offset: two 16-bit fields in the chars at
 * offset and offset+1, and a 32-bit child position from offset+2 on, where 0 means no child.
 * duplicate gives a second cursor over the same window.
 */
package JalraTor;

class PageCursor3
{
	private CharWindow page;
	int offset;

	public PageCursor3(CharWindow page, int offset)
	{
		this.page = page;
		this.offset = offset;
	}

	public PageCursor3 duplicate()
	{
		return new PageCursor3(this.page, this.offset);
	}

	public short readHead()
	{
		return (short) this.page.charAt(this.offset);
	}

	public void writeHead(short value)
	{
		this.page.setCharAt(this.offset, (char) value);
	}

	public short readTail()
	{
		return (short) this.page.charAt(this.offset + 1);
	}

	public void writeTail(short value)
	{
		this.page.setCharAt(this.offset + 1, (char) value);
	}

	public void addToTail(short value)
	{
		// The short cast wraps on overflow, e.g. 32767 + 1 becomes -32768.
		this.writeTail((short) (this.readTail() + value));
	}

	public CharCursor readChild()
	{
		int position = (int) this.page.readUInt32(this.offset + 2);

		if (position == 0)
			return null;

		return new CharCursor(this.page, position);
	}

	public void writeChild(CharCursor position)
	{
		this.page.writeUInt32(this.offset + 2, position == null ? 0L : position.getPosition());
	}

	public TablePage openTable()
	{
		return new TablePage(this.page, this.offset);
	}
}
