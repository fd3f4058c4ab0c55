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
	 * Hands the visitor every node of a WHERE or HAVING clause: each side of AND and OR, and what
	 * NOT negates.
	 */
	static void visitAll(ISqlQueryVisitor visitor, SqlExpression node) throws Exception
	{
		if (node instanceof SqlConditionNode)
			visitor.visit((SqlConditionNode) node);
		if (node instanceof SqlCondition) {
			visitAll(visitor, ((SqlCondition) node).getLeft());
			visitAll(visitor, ((SqlCondition) node).getRight());
		} else if (node instanceof SqlConditionNot) {
			visitAll(visitor, ((SqlConditionNot) node).getCondition());
		}
	}
}
