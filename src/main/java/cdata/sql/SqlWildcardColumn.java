package cdata.sql;

/**
 * The * of a select list, or t.* when it is qualified by a table.
 */
public class SqlWildcardColumn extends SqlGeneralColumn
{
	public SqlWildcardColumn()
	{
		this(null);
	}

	public SqlWildcardColumn(SqlTable table)
	{
		super(table, "*");
	}

	/**
	 * A wildcard stands for columns and has no alias of its own.
	 */
	@Override
	public String getAlias()
	{
		return alias;
	}

	@Override
	public Object clone()
	{
		SqlWildcardColumn copy = new SqlWildcardColumn(null);
		copy.copyFrom(this);
		return copy;
	}
}
