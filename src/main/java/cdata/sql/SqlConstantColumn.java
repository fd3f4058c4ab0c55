package cdata.sql;

/**
 * A literal or parameter used as a select-list item, such as 1 AS one.
 */
public class SqlConstantColumn extends SqlColumn
{
	private SqlValueExpression expr;

	public SqlConstantColumn(SqlValueExpression expr)
	{
		super(null, null, false);
		this.expr = expr;
	}

	public SqlConstantColumn(String alias, SqlValueExpression expr)
	{
		this(alias, expr, alias != null);
	}

	public SqlConstantColumn(String alias, SqlValueExpression expr, boolean hasAlias)
	{
		super(alias, alias, hasAlias);
		this.expr = expr;
	}

	@Override
	public SqlExpression getExpr()
	{
		return expr;
	}

	@Override
	public boolean isEvaluatable()
	{
		return expr != null && expr.isEvaluatable();
	}

	@Override
	public SqlValue evaluate()
	{
		return expr == null ? SqlValue.getNullValueInstance() : expr.evaluate();
	}

	@Override
	public Object clone()
	{
		SqlConstantColumn copy = (SqlConstantColumn) super.clone();
		copy.expr = cloneOf(expr);
		copy.copyFrom(this);
		return copy;
	}
}
