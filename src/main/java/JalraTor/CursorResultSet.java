package JalraTor;

import cdata.sql.SqlStatement;

import java.util.Hashtable;

/**
 * ResultSet whose rows come from a source that can be replaced through setSource.
 */
class CursorResultSet extends 
	PageableResultSet 
{
	private Page source;

	/**
	 * Constructor.
	 * @param pSettings The connection
	 * @param pStatement The statement
	 * @param pSource The source (set) for the result set.
	 */
	public CursorResultSet(ExtendedDataConnection pSettings, 
			SqlStatement pStatement, Page pSource)
	{
		super(pSettings, pStatement);
		source = pSource;
	}
	
	@Override
	public void setSchemaColumns(Hashtable<String,CachedColumns> parameters) throws Exception
	{
		super.setSchemaColumns(parameters);
	}
	
	/** 
	 * Gets the number of rows available in the set.
	 * @return Number of rows available in the set.
	 */
	@Override
	public int rowCount()
	{
		// With no source the set holds zero rows, and getValue returns null.
		return (source != null)? source.getRowCount():0;
	}
	
	/**
	 * Gets a value of the current row.
	 * @param iColumn The column to retrieve.
	 * @return The column's value, or null if there is no source.
	 */
	@Override
	protected String getRowValue(int iColumn) throws Exception
	{
		return (source != null)? source.getCell(cursorPosition, iColumn): null;
	}
	
	@Override
	public Object saveState()
	{
		return source;
	}

	@Override
	public void restoreState(Object savedState)
	{
		source = (Page)savedState;
		super.restoreState(savedState);
	}

	/**
	 * Sets the source to a new row set.
	 * @param pSource The source (set) for the result set.
	 */
	@Override
	void setSource(Object pSource) throws Exception
	{
		// Outside batch mode the previous source is closed.
		if (source != null && !this.keepOpen)
			source.release2();
		source = (Page)pSource;
		// The cursor is moved back to before the first row of the new source.
		absolute(-1);
	}
}
