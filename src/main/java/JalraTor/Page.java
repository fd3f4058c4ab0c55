package JalraTor;

/**
 * A page of rows read as string cells by row and column. Releasing it hands it back to the source
 * it came from, to be filled again.
 */
public interface Page
{
	public abstract String[] getColumnNames();

	public abstract int getColumnCount();

	public abstract int getRowCount();

	public abstract String getCell(int row, int column) throws ConnectorException;

	public abstract void release2() throws ConnectorException;
}
