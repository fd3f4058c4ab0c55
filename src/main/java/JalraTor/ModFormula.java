package JalraTor;

import cdata.sql.FormulaEvaluationContext;
import cdata.sql.IFormula;
import cdata.sql.IResultSet;
import cdata.sql.ResultDataType;
import cdata.sql.SqlFormulaColumn;

import java.util.List;

/**
 * MOD formula: the remainder keeps the data type and scale of the dividend, its first argument.
 */
final class ModFormula extends FunctionFormula {

	private ResultDataType resultType;

	public ModFormula(SqlFormulaColumn formulaColumn, List<IFormula> arguments) {
		super(formulaColumn, "MOD", arguments);
	}

	@Override
	public Object evaluate(FormulaEvaluationContext context, IResultSet resultSet) throws Exception {
		Object value = super.evaluate(context, resultSet);
		if (value == null)
			return null;
		ResultDataType resultDataType = getResultDataType(context);
		return context.getConverter().getValueAsObject(value, resultDataType.DataType, resultDataType.Scale, null);
	}

	@Override
	public ResultDataType getResultDataType(FormulaEvaluationContext context) throws Exception {
		if (resultType == null) {
			if (getArgumentCount() > 0)
				resultType = getArgument(0).getResultDataType(context);
			if (resultType == null)
				throw ErrorFactory4.create("Formula", "Invalid {0} expression.", new Object[] { "MOD" });
		}
		return resultType;
	}
}
