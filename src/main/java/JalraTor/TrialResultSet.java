package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.IResultSet;
import cdata.sql.ResultSetBase;

class TrialResultSet extends ResultSetBase
{
	private int skipRows;
	
	public TrialResultSet(IResultSet innerResultSet, int skipRows)
	{
		super(innerResultSet);
		this.skipRows = skipRows;
	}
	
	@Override
	public boolean next() throws Exception
	{
		// The counter drops before the move and stops at 0. With skipRows 2, the first row is
		// unmasked and the second is already masked.
		if (skipRows > 0)
		{
			skipRows--;
		}
		
		return super.next();
	}
	
	@Override
	public Object getValue(int index) throws Exception
	{
		Object value = super.getValue(index);
		
		// once the unmasked rows are used up, non-key string values are replaced
		if (skipRows == 0 && value instanceof String)
		{			
			ColumnInfo[] metadata = super.getMetadata();
			if (metadata != null && index < metadata.length)
			{
				ColumnInfo column = metadata[index];
				if (!column.getIsKey())
				{
					value = "N/A-Trial Version";
					// Cut to fit the column, e.g. size 5 gives "N/A-T".
					if (column.getColumnSize() < "N/A-Trial Version".length())
					{
						value = "N/A-Trial Version".substring(0, column.getColumnSize());
					}
				}
			}
		}
		
		return value;
	}
}
