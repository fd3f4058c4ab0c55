package cdata.sql;

/**
 * Base of the statements that return rows: a SELECT or a set operation of two queries, with
 * ORDER BY, LIMIT and OFFSET.
 */
public abstract class SqlQueryStatement extends SqlStatement
{
	private SqlCollection<SqlOrderSpec> orderBy = new SqlCollection<SqlOrderSpec>();
	private SqlExpression limitExpr;
	private SqlExpression offsetExpr;
	private SqlOffsetFetch offsetFetch;
	private boolean fromLast;
	private boolean distinct;

	public SqlQueryStatement(Dialect dialect)
	{
		super(dialect);
	}

	public SqlCollection<SqlOrderSpec> getOrderBy()
	{
		return orderBy;
	}

	public void setOrderBy(SqlCollection<SqlOrderSpec> orderBy)
	{
		this.orderBy = orderBy;
	}

	public SqlCollection<SqlExpression> getGroupBy()
	{
		return new SqlCollection<SqlExpression>();
	}

	public boolean getEachGroupBy()
	{
		return false;
	}

	public SqlExpression getLimitExpr()
	{
		return limitExpr;
	}

	public void setLimitExpr(SqlExpression limitExpr)
	{
		this.limitExpr = limitExpr;
	}

	public SqlExpression getOffsetExpr()
	{
		return offsetExpr;
	}

	public void setOffsetExpr(SqlExpression offsetExpr)
	{
		this.offsetExpr = offsetExpr;
	}

	/**
	 * The OFFSET ... FETCH clause as written; its offset and fetch counts also become the offset
	 * and limit of the query.
	 */
	public SqlOffsetFetch getOffsetFetch()
	{
		return offsetFetch;
	}

	public void setOffsetFetch(SqlOffsetFetch offsetFetch)
	{
		this.offsetFetch = offsetFetch;
		if (offsetFetch != null) {
			offsetExpr = offsetFetch.getOffsetExpr();
			limitExpr = offsetFetch.getFetchExpr();
		}
	}

	/**
	 * The row limit when it is a constant, else -1.
	 */
	public int getLimit()
	{
		return constant(limitExpr);
	}

	/**
	 * The rows to skip when it is a constant, else -1.
	 */
	public int getOffset()
	{
		return constant(offsetExpr);
	}

	private static int constant(SqlExpression expr)
	{
		if (expr == null || !expr.isEvaluatable())
			return -1;
		return expr.evaluate().getValueAsInt(-1);
	}

	public boolean getFromLast()
	{
		return fromLast;
	}

	public void setFromLast(boolean fromLast)
	{
		this.fromLast = fromLast;
	}

	public boolean isDistinct()
	{
		return distinct;
	}

	public void setDistinct(boolean distinct)
	{
		this.distinct = distinct;
	}

	/**
	 * The joins that follow the main table, in order.
	 */
	public SqlCollection<SqlJoin> getJoins()
	{
		SqlCollection<SqlJoin> joins = new SqlCollection<SqlJoin>();
		for (SqlTable current = getTable(); current != null && current.hasJoin(); current = current.getJoin().getTable())
			joins.add(current.getJoin());
		return joins;
	}

	public boolean isAsteriskQuery()
	{
		for (SqlColumn column : getColumns()) {
			if (column instanceof SqlWildcardColumn)
				return true;
		}
		return false;
	}

	@Override
	protected void copyFrom(SqlStatement other)
	{
		super.copyFrom(other);
		SqlQueryStatement query = (SqlQueryStatement) other;
		orderBy = SqlExpression.cloneAll(query.orderBy);
		limitExpr = SqlExpression.cloneOf(query.limitExpr);
		offsetExpr = SqlExpression.cloneOf(query.offsetExpr);
		offsetFetch = query.offsetFetch;
		fromLast = query.fromLast;
		distinct = query.distinct;
	}
}
