/*
 * Formula node NEGATE whose result type matches the type of its first argument. The type is
 * resolved on the first call and cached, so later calls ignore the context they are given.
 */
package JalraTor;

import cdata.sql.FormulaEvaluationContext;
import cdata.sql.IFormula;
import cdata.sql.ResultDataType;
import cdata.sql.SqlFormulaColumn;

import java.util.List;

final class NegateFormula extends FunctionFormula {
	private ResultDataType resultType;

	public NegateFormula(SqlFormulaColumn formulaColumn, List<IFormula> parameters) {
		super(formulaColumn, "NEGATE", parameters);
	}

	@Override
	public ResultDataType getResultDataType(FormulaEvaluationContext context) throws Exception {
		if(resultType == null)
			resultType = getArgument(0).getResultDataType(context);
		return resultType;
	}
}
