/*
 * Holds a character and two flags, leading and trailing, which are set only in the constructor and
 * only read afterward.
 */
package JalraTor;

class CharFlags {
	private boolean leading;
	private boolean trailing;
	private char symbol;

	public CharFlags(char symbol, boolean leading, boolean trailing)
	{
		this.symbol = symbol;
		this.trailing = trailing;
		this.leading = leading;
	}

	public char getSymbol()
	{
		return symbol;
	}

	public boolean isTrailing()
	{
		return trailing;
	}

	public boolean isLeading()
	{
		return leading;
	}
}
