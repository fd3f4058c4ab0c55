package JalraTor;

import cdata.sql.SqlStatement;

import java.util.Hashtable;

/**
 * ResultSet whose rows come from a source that can be replaced through setSource.
 */
class CursorResultSet extends 
	PageableResultSet 
{
	private ColumnSet2 source;

	/**
	 * Constructor.
	 * @param pSettings The connection
	 * @param pStatement The statement
	 * @param pSource The source (set) for the result set.
	 */
	public CursorResultSet(ExtendedDataConnection pSettings, 
			SqlStatement pStatement, ColumnSet2 pSource)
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
		return (source != null)? source.size():0;
	}
	
	/**
	 * Gets the requested row.
	 * @param iRow The row to retrieve.
	 * @return The specified row value, or null if there is no source.
	 */
	@Override
	protected String getRowValue(int iRow) throws Exception
	{
		return (source != null)? source.getValue(columns, iRow): null;
	}
	
	@Override
	public Object saveState()
	{
		return source;
	}

	@Override
	public void restoreState(Object savedState)
	{
		source = (ColumnSet2)savedState;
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
			source.close();
		source = (ColumnSet2)pSource;
		// The cursor is moved back to before the first row of the new source.
		absolute(-1);
	}
}
