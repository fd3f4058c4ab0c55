/*
 * Base for binders whose evaluate turns a string into a column value; subclasses use the column
 * info, the two converters stored by setBounds and the enabled flag. The static helpers pick
 * converters from a connection, the server converter as lower bound and the client converter as
 * upper, and containsItem tests membership in a comma-separated list.
 */
package JalraTor;

import cdata.sql.ColumnInfo;

public abstract class AbstractColumnBinder
{
	protected DataTypeConverter lower;
	protected DataTypeConverter upper;
	protected ColumnInfo columnInfo;
	protected boolean enabled;
	
	protected void setBounds(ColumnInfo columnInfo, DataTypeConverter upper, DataTypeConverter lower)
	{
		this.columnInfo = columnInfo;
		this.upper = upper;
		this.lower = lower;
	}	
	
	protected void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}
	
	public abstract Object evaluate(String rtk, int rtkFlags, int dataProviderFlags) throws ConnectorException;
	
	/**
	 * Without a connection both bounds fall back to DataTypeConverter.defaultInstance.
	 */
	protected static DataTypeConverter lowerBoundOf(ExtendedDataConnection conn)
	{
		return conn != null ? conn.getServerConverter() : DataTypeConverter.defaultInstance; 
	}

	protected static DataTypeConverter upperBoundOf(ExtendedDataConnection conn)
	{
		return conn != null ? conn.getClientConverter() : DataTypeConverter.defaultInstance;
	}
	
	/** Checks whether the comma-separated list contains the given item, ignoring spaces around each entry. */
	protected static boolean containsItem(final String mergedCtk, final String tableName)
	{
		if (!StringUtils3.isNullOrEmpty(mergedCtk) && !StringUtils3.isNullOrEmpty(tableName))
		{
			// Example: for list "a, users ,b" and item "users", the second pass runs from s=2 to
			// the comma at e=9. Trimming gives s=3 and last=7, so the lengths match (4 == 7-3) and
			// the region compares equal. Each pass resumes after a comma, so a trailing comma adds
			// no empty entry.
			for (int s = 0, e = 0; s < mergedCtk.length(); s = e+1)
			{
				e = mergedCtk.indexOf(",", s);

				if (e == -1)
					e = mergedCtk.length();

				int last = e - 1;

				while (s < e && mergedCtk.charAt(s) == ' ') // trim left
					s++;

				while (last >= s && mergedCtk.charAt(last) == ' ') // trim right
					last--;

				if (tableName.length() - 1 == last - s  && StringUtils.regionMatches(tableName, 0, mergedCtk, s, tableName.length()))
					return true;
				
			}
		}
		
		return false;
	}

}
