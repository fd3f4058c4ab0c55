/*
 * Adapts a statement and its result set to the cursor interface. Column names are read from
 * metadata once in the constructor, while findColumn rereads the metadata on each call. next and
 * the value getters go straight to the result set, and close closes the result set and then the
 * statement. getRowCount and readBytes always throw.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.IDataStatement;
import cdata.sql.IResultSet;

import java.sql.Types;

/**
 * Wraps a result set and its statement so that it can be read as a cursor.
 */
final class ResultSetReader2 extends AbstractCursor
{
	private IResultSet resultSet;
    private IDataStatement statement;
    private String[] columnNames;
    
	public ResultSetReader2(IDataStatement statement, IResultSet resultSet) 
	{
		this.statement = statement;
		this.resultSet = resultSet;
		
		ColumnInfo[] m = null;
		int columns = 0;
		// A metadata failure, including a null array whose length lookup throws, leaves zero
		// columns, so getColumnNames returns an empty array.
		try
        {
	        m = this.resultSet.getMetadata();
        	columns = m.length;
        }
        catch (Exception e)
        {
        }

		columnNames = new String[columns];
		for (int i = 0; i < columns; i++)
			columnNames[i] = m[i].getColumnName();
    }

	@Override
	public int findColumn(String name)
    {
		// Matching is case-insensitive and zero-based, returning the first match; no match, a null
		// result set or any metadata error gives -1.
		if (resultSet == null)
			return -1;
		
		try
		{
			ColumnInfo[] m = resultSet.getMetadata();
            int columns = m == null ? 0 : m.length;
			for (int i = 0; i < columns; i++)
				if (name.equalsIgnoreCase(m[i].getColumnName()))
					return i;
		}
		catch (Exception e) { }
		return -1;		
    }
	
	@Override
	public boolean next()
    {
	    // An exception from the result set is reported as false, the same as reaching the end of
	    // the rows.
	    if (resultSet != null)
	    	try {
				return resultSet.next();
			} catch (Exception e) {
			}
	    return false;
    }

	@Override
	public String[] getColumnNames()
    {
		return columnNames;
    }

	@Override
	public int getRowCount() throws ConnectorException
    {
		throw ErrorFactory4.create("NotImplemented", "This feature is not yet implemented.", new Object[0]);
    }

	@Override
	public boolean isNullAt(int column) throws ConnectorException
    {
		if (resultSet != null)
			try {
				// Reports true when getValue gives null or throws NoValueException; other errors
				// become ConnectorException.
				return resultSet.getValue(column) == null;
			} catch (NoValueException e1) {
				return true;
			} catch (Exception e) {
				throw new ConnectorException("", StringUtils3.describe(e), e);		
			}
		return false;
    }

	@Override
	public String getValueAt(int column) throws ConnectorException
    {
		if (resultSet != null)
			try {
				// Asks for the value converted to Types.VARCHAR and casts it to String;
				// NoValueException maps to null.
				return (String) resultSet.getValue(column, Types.VARCHAR);
			} catch (NoValueException e1) {
				return null;
			} catch (Exception e) {
				throw new ConnectorException("", StringUtils3.describe(e), e);		
			}
	    return null;
    }

	@Override
	public String[] getColumnTypes()
    {
	    // No type information is offered, so callers get null.
	    return null;
    }

	@Override
	public int readBytes(int column, byte[] data, int offset, int length) throws ConnectorException
    {
		throw ErrorFactory4.create("", "Not Implemented.", new Object[0]);
    }

	@Override
	public void close() throws ConnectorException
    {
		// Separate try blocks let the statement close even when closing the result set fails.
		try { resultSet.close(); } catch (Exception e) { }
		try { statement.close(); } catch (Exception e) { }
    }
}
