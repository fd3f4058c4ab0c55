package cdata.sql;

/**
 * One item of ORDER BY: the expression, its direction and its NULLS FIRST or NULLS LAST.
 */
public class SqlOrderSpec implements ISqlCloneable
{
	private final SqlExpression expr;
	private final SortOrder order;
	private final boolean nullsFirst;
	private final boolean hasNulls;

	public SqlOrderSpec(SqlExpression expr, SortOrder order, boolean nullsFirst, boolean hasNulls)
	{
		this.expr = expr;
		this.order = order;
		this.nullsFirst = nullsFirst;
		this.hasNulls = hasNulls;
	}

	public SqlExpression getExpr()
	{
		return expr;
	}

	public SortOrder getOrder()
	{
		return order;
	}

	public boolean isNullsFirst()
	{
		return nullsFirst;
	}

	/**
	 * Whether NULLS FIRST or NULLS LAST was written.
	 */
	public boolean hasNulls()
	{
		return hasNulls;
	}

	/**
	 * The name the item sorts by: the column's alias when it has one, else its name.
	 */
	public String getResolvedColumnName()
	{
		if (expr instanceof SqlColumn) {
			SqlColumn column = (SqlColumn) expr;
			return column.hasAlias() ? column.getAlias() : column.getColumnName();
		}
		return null;
	}

	@Override
	public Object clone()
	{
		return new SqlOrderSpec(SqlExpression.cloneOf(expr), order, nullsFirst, hasNulls);
	}
}
