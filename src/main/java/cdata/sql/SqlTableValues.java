package cdata.sql;

/**
 * A row source written in the statement: a table-valued function call such as fn(1, 2) AS f(a, b),
 * or a VALUES list. The column list is null when none was written.
 */
public class SqlTableValues
{
	private final String name;
	private final String alias;
	private final SqlCollection<SqlExpression> values;
	private final SqlCollection<SqlExpression> columns;

	public SqlTableValues(String name, String alias, SqlCollection<SqlExpression> values, SqlCollection<SqlExpression> columns)
	{
		this.name = name;
		this.alias = alias;
		this.values = values;
		this.columns = columns;
	}

	public String getName()
	{
		return name;
	}

	public String getAlias()
	{
		return alias;
	}

	public SqlCollection<SqlExpression> getValues()
	{
		return values;
	}

	public SqlCollection<SqlExpression> getColumns()
	{
		return columns;
	}
}
