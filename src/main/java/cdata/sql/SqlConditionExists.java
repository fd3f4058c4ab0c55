package cdata.sql;

/**
 * EXISTS (subquery).
 */
public class SqlConditionExists extends SqlConditionNode
{
	private SqlQueryStatement subQuery;

	public SqlConditionExists(SqlQueryStatement subQuery)
	{
		this.subQuery = subQuery;
	}

	public SqlQueryStatement getSubQuery()
	{
		return subQuery;
	}


	@Override
	public Object clone()
	{
		SqlConditionExists copy = (SqlConditionExists) super.clone();
		copy.subQuery = (SqlQueryStatement) subQuery.clone();
		return copy;
	}
}
