/*
 * Exposes an in-memory list of ResultRow objects from a ColumnRegistry as a forward-only cursor.
 * The constructor copies the registry's name index, rows, names and column infos, and next steps
 * through the rows in list order. The accessors read cells of the current row and map the
 * NULL_MARKER sentinel to null, true or -1. A null registry leaves an empty cursor whose next
 * always returns false.
 */
package JalraTor;

import cdata.sql.ColumnInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

final class RowCursor extends AbstractCursor
{
    private List<ResultRow> rows;
    private HashMap columnIndex;
    
    private int rowIndex = -1;
    private ResultRow currentRow;
    private int rowCount = 0;
    
    private String[] columnNames;
    private String[] columnAliases;
    
    /**
     * Column names come from each ColumnInfo. The registry's name list is kept only when it is
     * non-empty; otherwise getColumnTypes returns null.
     */
    public RowCursor(ColumnRegistry registry)
    {
        if (registry != null)
        {
            this.columnIndex = registry.getNameIndex();
            this.rows = registry.getRows();
            this.rowCount = this.rows.size();
            
            ArrayList aliases = registry.getNames();
            if (aliases != null && aliases.size() > 0)
            {
                this.columnAliases = (String[])aliases.toArray(new String[aliases.size()]);
            }
            
            ColumnInfo[] columns = registry.getColumnInfos();
            int length = columns.length;
            
            this.columnNames = new String[length];
            for(int ii = 0; ii < length; ++ii)
            {
                columnNames[ii] =  columns[ii].getColumnName();
            }
        }
    }
    
	@Override
    public int findColumn(String column)
	{
		// Tries the exact name first, then its lower-case form: for Name it looks up Name, then
		// name. It returns -1 when there is no index or no match.
		if(columnIndex == null)
			return -1;
		
		if(columnIndex.containsKey(column))
		{
			return ((Integer)columnIndex.get(column)).intValue();
		}
		else 
		{
			column = column.toLowerCase();
			if(columnIndex.containsKey(column))
				return ((Integer)columnIndex.get(column)).intValue();
		}
		return -1;
	}

	/**
	 * rowIndex starts at -1, so the first call lands on row 0. Past the end it keeps returning
	 * false, while currentRow still holds the last row.
	 */
	@Override
    public boolean next()
	{
		rowIndex++;
		if(rowIndex < rowCount)
		{
		    currentRow = rows.get(rowIndex);
            return true;
		}
		return false;
	}
	
    @Override
    public String[] getColumnNames()
    {
        return columnNames;
    }
    
    @Override
    public String[] getColumnTypes()
    {
        return columnAliases;
    }
    
    @Override
    public int getRowCount() throws ConnectorException
    {
        return rowCount;
    }
    
	@Override
    public boolean isNullAt(int idx) throws ConnectorException 
	{
	    if(currentRow != null)
	    {
	        Object value = currentRow.getValueAt(0, idx);
	        // Returns true both for the null marker and for a plain Java null; any other value
	        // gives false.
	        if(Constants2.NULL_MARKER.equals(value))
	            return true;
	        else if(value == null)
	            return true;
	        else
	            return false;
	    }
        // Before the first next there is no current row, so every column reads as null.
        return true;
	}

	@Override
	public String getValueAt(int idx) throws ConnectorException 
	{
	    if(currentRow != null)
	    {
	        String value = currentRow.getValueAt(0, idx);
	        // The sentinel is turned into a Java null, so callers see a single form of null.
	        if(Constants2.NULL_MARKER.equals(value))
	            return null;
	        else
	            return value;
	    }
        return null;
	}
	
	@Override
	public int readBytes(int idx, byte[] dest, int destOffset, int maxLength) throws ConnectorException 
	{
	    // Returns the count from InputStream.read, so repeated calls keep reading the same stream
	    // from where the last one stopped until it gives -1. A null marker, a value that is not a
	    // stream and a missing row all give -1, and an IOException is wrapped in a
	    // ConnectorException.
	    if(currentRow != null)
	    {
	        Object value = null;
	        // When a name index exists the rows must be ItemAdapter instances, whose raw item
	        // values may hold an InputStream.
	        if(columnIndex != null)
	            value = ((ItemAdapter)currentRow).getItem().getAttributeList().get(idx);
	        else
                value = currentRow.getValueAt(0, idx);
	        if(Constants2.NULL_MARKER.equals(value))
	            return -1;
	        else if(value instanceof InputStream)
	        {
	            try
                {
	                return ((InputStream)value).read(dest, destOffset, maxLength);
                }
                catch (IOException e)
                {
                    throw new ConnectorException("", StringUtils3.getMessage(e), e);
                }
	        }
	    }
        return -1;
	}
	
	@Override
	public void close() throws ConnectorException 
	{
	    columnIndex = null;
	    rows = null;
	}
}
