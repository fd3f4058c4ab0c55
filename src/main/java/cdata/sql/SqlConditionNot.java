package cdata.sql;

/**
 * NOT applied to a condition.
 */
public class SqlConditionNot extends SqlConditionNode
{
	private SqlConditionNode condition;

	/**
	 * A condition is negated as it stands; any other expression is negated as expr IS TRUE.
	 */
	public SqlConditionNot(SqlExpression condition)
	{
		this.condition = condition instanceof SqlConditionNode ? (SqlConditionNode) condition
			: new SqlCriteria(condition, ComparisonType.IS, "PREDICT TRUE", new SqlValueExpression(SqlValue.getTrueValueInstance()));
	}

	public SqlConditionNode getCondition()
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
