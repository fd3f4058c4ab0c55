package cdata.sql;

/**
 * Interface for formula.
 */
public interface IFormula {

	/**
	 * Evaluates this formula with the given arguments.
	 *
	 * @param ctx the current evaluation context
	 * @param prefixResultSet   the result-set
	 * @return the evaluated result
	 * @throws Exception
	 */
	Object evaluate(FormulaEvaluationContext ctx, IResultSet prefixResultSet) throws Exception;

	/**
	 * Gets the result's datatype, so that it can be known prior to evaluation.
	 *
	 * @param ctx FormulaEvaluationContext object
	 * @return the result-type
	 * @throws Exception
	 */
	ResultDataType getResultDataType(FormulaEvaluationContext ctx) throws Exception;

	/**
	 * Gets the matching function.
	 *
	 * @param ctx FormulaEvaluationContext object
	 * @return the matching function
	 * @throws Exception
	 */
	IFunction getFunction(FormulaEvaluationContext ctx) throws Exception;

	/**
	 * Gets whether the returned result is constant.
	 *
	 * @return boolean
	 * @throws Exception
	 */
	boolean resultIsConstant() throws Exception;
}
