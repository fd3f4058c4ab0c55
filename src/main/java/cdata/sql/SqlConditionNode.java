package cdata.sql;

/**
 * Base of the boolean nodes of a WHERE, HAVING or ON clause.
 */
public abstract class SqlConditionNode extends SqlExpression
{
	@Override
	public void accept(ISqlQueryVisitor visitor) throws Exception
	{
		visitor.visit(this);
	}

	/**
	 * Hands the visitor the nodes of a WHERE or HAVING clause: the clause, each side of an AND in
	 * turn, and what a NOT negates; not the sides of an OR, which need not hold.
	 */
	static void visitAll(ISqlQueryVisitor visitor, SqlExpression node) throws Exception
	{
		if (node instanceof SqlConditionNode)
			visitor.visit((SqlConditionNode) node);
		if (node instanceof SqlCondition && ((SqlCondition) node).getLogicOp() == SqlLogicalOperator.And) {
			visitAll(visitor, ((SqlCondition) node).getLeft());
			visitAll(visitor, ((SqlCondition) node).getRight());
		} else if (node instanceof SqlConditionNot) {
			visitAll(visitor, ((SqlConditionNot) node).getCondition());
		}
	}
}
