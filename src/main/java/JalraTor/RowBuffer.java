package JalraTor;

import java.util.HashMap;
import java.util.Vector;

/**
 * <p>Collects column values into rows and commits them to a session.</p>
 */

public class RowBuffer implements ResultSink4
{
	protected OperationContext connection; 
	protected HashMap columnIndex;
	protected Vector currentRow;
	private int rowCount;
	private String prefix;
	private boolean rowNumbered, generatedNames;
	private NameMapper nameMapper;
	
	/**
	 * Transform column names to lower case.
	 */
	protected boolean lowerCaseNames = true;
    
    
    /**
     * Last error raised while committing a row.
     */
    public ConnectorException error;
	
	/**
	 * Constructor.
	 * @param connection session to use.
	 */
	public RowBuffer(OperationContext connection)
	{
		this(connection, false);
	}

	/**
	 * Constructor.
	 * @param connection session to use.
	 * @param addRowCount ignored.
	 */
	public RowBuffer(OperationContext connection, boolean addRowCount)
	{
		// Both flags are passed as false.
		this(connection, false, false, null);
	}

	/**
	 * Constructor.
	 * @param connection session to use.
	 * @param rowNumbered Indicates that a rowCount column be added 
	 * to the result set.
	 * @param generatedNames Generate names (col#) for each column in the row.
	 * @param prefix Prefix the column names with the given string.
	 */
	public RowBuffer(OperationContext connection, boolean rowNumbered, boolean generatedNames, String prefix)
	{
		this.connection = connection;
		
		this.currentRow = new Vector();
		this.rowCount = 0;
		this.rowNumbered = rowNumbered;
		this.generatedNames = generatedNames;
		this.prefix = prefix;
	}
	
	public void setLowerCaseNames(boolean value)
	{
		lowerCaseNames = value;
	}
	
	/**
	 * <p>Set the NameMapper to be used for any field names encountered.</p>
	 * @param nameMapper an instance of NameMapper
	 */
	public void setNameMapper(NameMapper nameMapper)
	{
		this.nameMapper = nameMapper;
	}
	
	/**
	 * Adds a column to the current result set.
	 * @param text column value.
	 */
	@Override
	public void addValue(String text)
	{
		this.currentRow.add(text);
	}

	/**
	 * Ends the current row and builds the column index.
	 */
	@Override
	public void endGroup()
	{
		//Build the column index.
		if (buildColumnIndex() == false)
		{
			//Compute row count if needed.
			if (rowNumbered) currentRow.add((++rowCount) + "");
				
			//Build property set.
			try
			{
				ResultRow schema = connection.getSchema();
				schema.setStructured(true);
				schema.setAttributeMap(this.columnIndex);
	
				schema.setAttributeList(currentRow);
				finish(connection);
			}
			catch (ConnectorException ex)
			{
			    // Commit errors are kept in error instead of thrown, so the row loop goes on.
			    error = ex;
			}
		}
		//Re-initailize current row.
		currentRow = new Vector();
	}
	
	public void finish(OperationContext connection) throws ConnectorException
	{
		//Commit the property set.
		this.connection.commit();
	}

	/**
	 * Builds the column index for a result set according to the column attributes 
	 * of the current result row.  Called from within the endGroup() function.
	 * @return boolean true if the index was built from this row and column names are not generated, otherwise false.
	 */
	protected boolean buildColumnIndex()
	{
		if (this.columnIndex == null)
		{
			this.columnIndex = new HashMap();
			int ix = 0;
			for (Object object : this.currentRow)
			{
				//Get column.
				String colName = object.toString();
				
				//Transform column name to lower case if appropriate.
				if (this.lowerCaseNames) colName = colName.toLowerCase();
				
				//Map the name with the given nameMapper if appropriate.
				if(this.nameMapper != null) colName = this.nameMapper.map(colName);
					
				// Generated names replace any lower-casing and mapping done above; the prefix
				// still applies.
				if (generatedNames) colName = "Col" + ix;
				
				if (prefix != null) colName = prefix + colName;
				
				//Add field to collection.
				this.columnIndex.put(colName, ix++);
			}
			
			//Add Row@next if applicable.
			if (this.rowNumbered) this.columnIndex.put("rows@next", ix);

			return generatedNames == false;
		}
		return false;
	}

	public void setRowNumbered(boolean rowNumbered) {
		this.rowNumbered = rowNumbered;
	}
}
