/*
 * Evaluates POWER through the base FunctionFormula and converts a non-null result to the data type
 * and scale of the first argument.
 */
package JalraTor;

import cdata.sql.FormulaEvaluationContext;
import cdata.sql.IFormula;
import cdata.sql.IResultSet;
import cdata.sql.ResultDataType;
import cdata.sql.SqlFormulaColumn;

import java.util.List;

final class PowerFormula extends FunctionFormula {

	private ResultDataType resultType;

	public PowerFormula(SqlFormulaColumn formulaColumn, List<IFormula> arguments) {
		super(formulaColumn, "POWER", arguments);
	}
	
	@Override
	public Object evaluate(FormulaEvaluationContext context, IResultSet resultSet) throws Exception {
		Object value = super.evaluate(context, resultSet);
		// A null result from the base evaluation is returned as null, skipping conversion.
		if (value == null)
			return null;
		ResultDataType resultDataType = getResultDataType(context);
		return context.getConverter().getValueAsObject(value, resultDataType.DataType, resultDataType.Scale, null);
	}

	@Override
	public ResultDataType getResultDataType(FormulaEvaluationContext context)
			throws Exception {
		// Computed once per instance and reused on later calls, even with another context; no
		// arguments, or a first argument with no type, raises an invalid POWER expression error.
		if (resultType == null) {
			if (getArgumentCount() > 0)
				resultType = getArgument(0).getResultDataType(context);
			if (resultType == null)
				throw ErrorFactory4.create("Formula", "Invalid {0} expression.", new Object[] { "POWER" });
		}
		return resultType;
	}
}
