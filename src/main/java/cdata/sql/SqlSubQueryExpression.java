package cdata.sql;

/**
 * A parenthesised query used as a value, such as (SELECT MAX(a) FROM t).
 */
public class SqlSubQueryExpression extends SqlExpression
{
	private SqlQueryStatement query;

	public SqlSubQueryExpression(SqlQueryStatement query)
	{
		this.query = query;
	}

	public SqlQueryStatement getQuery()
	{
		return query;
	}

	@Override
	public void accept(ISqlQueryVisitor visitor) throws Exception
	{
		query.accept(visitor);
	}

	@Override
	public Object clone()
	{
		SqlSubQueryExpression copy = (SqlSubQueryExpression) super.clone();
		copy.query = (SqlQueryStatement) query.clone();
		return copy;
	}
}
