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
}
