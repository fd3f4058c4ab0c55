package cdata.sql;

/**
 * The OVER (PARTITION BY ... ORDER BY ... frame) clause of a window function.
 */
public class SqlOverClause
{
	private final SqlCollection<SqlExpression> partitionClause;
	private final SqlCollection<SqlOrderSpec> orderClause;
	private final SqlWindowFrame frameClause;

	public SqlOverClause(SqlCollection<SqlExpression> partitionClause, SqlCollection<SqlOrderSpec> orderClause, SqlWindowFrame frameClause)
	{
		this.partitionClause = partitionClause;
		this.orderClause = orderClause;
		this.frameClause = frameClause;
	}

	public SqlCollection<SqlExpression> getPartitionClause()
	{
		return partitionClause;
	}

	public SqlCollection<SqlOrderSpec> getOrderClause()
	{
		return orderClause;
	}

	public SqlWindowFrame getFrameClause()
	{
		return frameClause;
	}
}
