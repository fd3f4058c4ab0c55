package JalraTor;

import cdata.sql.FormulaEvaluationContext;
import cdata.sql.IFormula;
import cdata.sql.IResultSet;
import cdata.sql.ResultDataType;
import cdata.sql.SqlFormulaColumn;

import java.sql.Types;
import java.util.List;

/**
 * _ROW_NUMBER_(): the position of the row in the result, counted from 1, one row for each
 * evaluation.
 */
final class RowNumberFormula extends FunctionFormula {

	private long rowNumber = 0;
	private ResultDataType resultType;

	public RowNumberFormula(SqlFormulaColumn formulaColumn, List<IFormula> arguments) {
		super(formulaColumn, "_ROW_NUMBER_", arguments);
	}

	@Override
	public Object evaluate(FormulaEvaluationContext context, IResultSet resultSet) throws Exception {
		return Long.valueOf(++rowNumber);
	}

	@Override
	public ResultDataType getResultDataType(FormulaEvaluationContext context) throws Exception {
		if (resultType == null) {
			int[] sizes = TypeNames.computeColumnSizesWithScale(context.getConnection(), Types.BIGINT, null, null, null, false);
			resultType = new ResultDataType(Types.BIGINT, sizes[0], sizes[1], sizes[2]);
		}
		return resultType;
	}
}
