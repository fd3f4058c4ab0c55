package cdata.sql;

/**
 * One named query of a WITH clause, such as x (a, b) AS (SELECT ...).
 */
public class SqlCommonTableExpression implements ISqlCloneable
{
	private final String name;
	private final SqlCollection<String> columnNames;
	private final SqlQueryStatement query;

	public SqlCommonTableExpression(String name, SqlCollection<String> columnNames, SqlQueryStatement query)
	{
		this.name = name;
		this.columnNames = columnNames;
		this.query = query;
	}

	public String getName()
	{
		return name;
	}

	public SqlCollection<String> getColumnNames()
	{
		return columnNames;
	}

	public SqlQueryStatement getQuery()
	{
		return query;
	}

	@Override
	public Object clone()
	{
		return new SqlCommonTableExpression(name, columnNames, (SqlQueryStatement) query.clone());
	}
}
