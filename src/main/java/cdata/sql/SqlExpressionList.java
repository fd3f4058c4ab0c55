package cdata.sql;

/**
 * A parenthesised list of expressions, such as the values of IN (1, 2, 3).
 */
public class SqlExpressionList extends SqlExpression
{
	private SqlExpression[] exprList;

	public SqlExpressionList(SqlExpression[] exprList)
	{
		this.exprList = exprList;
	}

	public SqlExpression[] getExprList()
	{
		return exprList;
	}

	@Override
	public void accept(ISqlQueryVisitor visitor) throws Exception
	{
		for (SqlExpression expr : exprList) {
			if (expr != null)
				expr.accept(visitor);
		}
	}

	@Override
	public Object clone()
	{
		SqlExpressionList copy = (SqlExpressionList) super.clone();
		copy.exprList = new SqlExpression[exprList.length];
		for (int i = 0; i < exprList.length; i++)
			copy.exprList[i] = cloneOf(exprList[i]);
		return copy;
	}
}
