package cdata.sql;

/**
 * Metadata that a resolver attaches to a column of a statement.
 */
public class SqlColumnMeta
{
	public String OriginalName;
	public String ExtensionType;
	private ColumnInfo info;

	public SqlColumnMeta(ColumnInfo info)
	{
		this.info = info;
		if (info != null)
			OriginalName = info.getColumnName();
	}

	public ColumnInfo getInfo()
	{
		return info;
	}

	public void setInfo(ColumnInfo info)
	{
		this.info = info;
	}
}
