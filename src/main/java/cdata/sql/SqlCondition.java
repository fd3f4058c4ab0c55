package cdata.sql;

/**
 * Two conditions joined by AND or OR.
 */
public class SqlCondition extends SqlConditionNode
{
	private SqlExpression left;
	private final SqlLogicalOperator logicOp;
	private SqlExpression right;

	public SqlCondition(SqlExpression left, SqlLogicalOperator logicOp, SqlExpression right)
	{
		this.left = left;
		this.logicOp = logicOp;
		this.right = right;
	}

	public SqlExpression getLeft()
	{
		return left;
	}

	public SqlLogicalOperator getLogicOp()
	{
		return logicOp;
	}

	public SqlExpression getRight()
	{
		return right;
	}

	@Override
	public boolean isEvaluatable()
	{
		return left.isEvaluatable() && right.isEvaluatable();
	}

	/**
	 * Three-valued logic: FALSE AND NULL is FALSE, TRUE OR NULL is TRUE, otherwise NULL wins.
	 */
	@Override
	public SqlValue evaluate()
	{
		if (!isEvaluatable())
			return SqlValue.getNullValueInstance();
		SqlValue l = left.evaluate();
		SqlValue r = right.evaluate();
		boolean lNull = l.getValueType() == SqlValueType.NULL;
		boolean rNull = r.getValueType() == SqlValueType.NULL;
		boolean a = !lNull && l.getValueAsBool(false);
		boolean b = !rNull && r.getValueAsBool(false);
		if (logicOp == SqlLogicalOperator.Or) {
			if (a || b)
				return SqlValue.getTrueValueInstance();
		} else if ((!lNull && !a) || (!rNull && !b)) {
			return SqlValue.getFalseValueInstance();
		}
		if (lNull || rNull)
			return SqlValue.getNullValueInstance();
		return logicOp == SqlLogicalOperator.Or ? SqlValue.getFalseValueInstance() : SqlValue.getTrueValueInstance();
	}


	@Override
	public Object clone()
	{
		SqlCondition copy = (SqlCondition) super.clone();
		copy.left = cloneOf(left);
		copy.right = cloneOf(right);
		return copy;
	}
}
