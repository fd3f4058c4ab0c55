package cdata.sql;

/**
 * A comparison with the rows of a subquery: a IN (SELECT ...), or a &gt; ALL (SELECT ...) and
 * a = ANY (SELECT ...).
 */
public class SqlConditionInSelect extends SqlCriteria
{
	private SqlExpression left;
	private SqlQueryStatement rightQuery;
	private final boolean all;
	private final ComparisonType operator;

	public SqlConditionInSelect(SqlExpression left, SqlQueryStatement rightQuery, boolean all, ComparisonType operator)
	{
		super(left, operator, null);
		this.left = left;
		this.rightQuery = rightQuery;
		this.all = all;
		this.operator = operator;
	}

	public SqlExpression getLeft()
	{
		return left;
	}

	public SqlExpression getRight()
	{
		return new SqlSubQueryExpression(rightQuery);
	}

	public SqlQueryStatement getRightQuery()
	{
		return rightQuery;
	}

	public boolean isAll()
	{
		return all;
	}

	public ComparisonType getOperator()
	{
		return operator;
	}


	@Override
	public Object clone()
	{
		SqlConditionInSelect copy = (SqlConditionInSelect) super.clone();
		copy.left = cloneOf(left);
		copy.rightQuery = (SqlQueryStatement) rightQuery.clone();
		return copy;
	}
}
