package cdata.sql;

/**
 * What preparing a statement tells about it: the columns it returns and the parameters it takes.
 */
public class PreparedResult
{
	private final ColumnInfo[] columns;
	private final PreparedParameterInfo[] parameters;

	public PreparedResult(ColumnInfo[] columns, PreparedParameterInfo[] parameters)
	{
		this.columns = columns;
		this.parameters = parameters == null ? new PreparedParameterInfo[0] : parameters;
	}

	public ColumnInfo[] getColumns()
	{
		return columns;
	}

	public PreparedParameterInfo[] getParameters()
	{
		return parameters;
	}
}
