package cdata.sql;

/**
 * Interface for formula builder.
 */
public interface IFormulaBuilder {
	/**
	 * Builds an instance of the formula encapsulating the given expression.
	 *
	 * @param expr the source expression
	 * @return the built formula
	 * @throws Exception
	 */
	IFormula build(SqlExpression expr) throws Exception;
}
