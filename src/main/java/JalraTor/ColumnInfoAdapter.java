/*
 * Exposes a SqlColumn as a ColumnProvider that reads no data, since both read methods return null,
 * and only supplies built-up column metadata.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.IResultSet;
import cdata.sql.MetaInfo;
import cdata.sql.SqlColumn;

class ColumnInfoAdapter implements ColumnProvider
{
	private SqlColumn column;

	public ColumnInfoAdapter(final SqlColumn column)
	{
		this.column = column;
	}

	@Override
	public boolean hasNativeValue()
	{
		return true;
	}

	@Override
	public Object readValue(final IResultSet resultSet, final int index) throws Exception
    {
		return null;
	}

	@Override
	public String readString(final IResultSet resultSet) throws Exception
    {
		return null;
	}

	@Override
	public ColumnInfo getColumnInfo()
	{
		// Only the column name and alias come from the column; every other metadata field is the
		// same fixed literal for each column.
		return new MetaInfo(-1, "", "", "", "", column.getColumnName(), column.getAlias(),
				12, 0, 2000, 0, 0, false,
				false, false, true, true, false, false, null, null, null);
	}

}
