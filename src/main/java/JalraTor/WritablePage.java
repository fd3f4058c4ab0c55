package JalraTor;

/**
 * A column set that must be opened before its values are set, and released when done.
 */
public interface WritablePage extends Page
{
	//lifecycle management methods
	public abstract void release();

	/**
	 * Expected before the setString calls; isOpen reports whether it has run.
	 */
	public abstract void open() throws ConnectorException;

	//array access methods
	/// <summary>
	/// Sets the string value at the indicated column
	/// </summary>
	public abstract void setString(int columnIndex, String oValue) throws ConnectorException;
	/// <summary>
	/// Sets the string value at the indicated row and column
	/// </summary>
	public abstract void setStringAt(int rowIndex, int columnIndex, String oValue) throws ConnectorException;

	public abstract boolean isOpen();
}
