package cdata.sql;

/**
 * NOT applied to a condition.
 */
public class SqlConditionNot extends SqlConditionNode
{
	private SqlExpression condition;

	public SqlConditionNot(SqlExpression condition)
	{
		this.condition = condition;
	}

	public SqlExpression getCondition()
	{
		return condition;
	}

	@Override
	public boolean isEvaluatable()
	{
		return condition.isEvaluatable();
	}

	@Override
	public SqlValue evaluate()
	{
		SqlValue value = condition.evaluate();
		if (!isEvaluatable() || value.getValueType() == SqlValueType.NULL)
			return SqlValue.getNullValueInstance();
		return value.getValueAsBool(false) ? SqlValue.getFalseValueInstance() : SqlValue.getTrueValueInstance();
	}


	@Override
	public Object clone()
	{
		SqlConditionNot copy = (SqlConditionNot) super.clone();
		copy.condition = cloneOf(condition);
		return copy;
	}
}
