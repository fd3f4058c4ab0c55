package cdata.sql;

/**
 * A scalar subquery used as a select-list item, such as (SELECT MAX(b) FROM u) AS m.
 */
public class SqlSubQueryColumn extends SqlColumn
{
	private SqlSubQueryExpression expr;

	public SqlSubQueryColumn(SqlSubQueryExpression expr)
	{
		super(null, null, false);
		this.expr = expr;
	}

	public SqlSubQueryColumn(String alias, SqlSubQueryExpression expr)
	{
		super(alias, alias, alias != null);
		this.expr = expr;
	}

	public SqlSubQueryColumn(String columnName, boolean hasAlias, SqlSubQueryExpression expr)
	{
		super(columnName, hasAlias ? columnName : null, hasAlias);
		this.expr = expr;
	}

	@Override
	public SqlExpression getExpr()
	{
		return expr;
	}


	@Override
	public Object clone()
	{
		SqlSubQueryColumn copy = (SqlSubQueryColumn) super.clone();
		copy.expr = (SqlSubQueryExpression) expr.clone();
		copy.copyFrom(this);
		return copy;
	}
}
