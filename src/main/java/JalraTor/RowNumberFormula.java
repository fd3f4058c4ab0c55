package JalraTor;

import cdata.sql.FormulaEvaluationContext;
import cdata.sql.IFormula;
import cdata.sql.IResultSet;
import cdata.sql.ResultDataType;
import cdata.sql.SqlFormulaColumn;

import java.sql.Types;
import java.util.List;

/**
 * _ROW_NUMBER_(): the position of the row in the result, counted from 1. The number is kept in
 * the row state, which the result set clears on each move, so reading it again on the same row
 * gives the same number.
 */
final class RowNumberFormula extends FunctionFormula {

	private static final String ROW_STATE_KEY = "_ROW_NUMBER_";

	private long rowNumber = 0;
	private ResultDataType resultType;

	public RowNumberFormula(SqlFormulaColumn formulaColumn, List<IFormula> arguments) {
		super(formulaColumn, "_ROW_NUMBER_", arguments);
	}

	@Override
	public Object evaluate(FormulaEvaluationContext context, IResultSet resultSet) throws Exception {
		Object current = context.getRowState(ROW_STATE_KEY);
		if (current == null) {
			current = Long.valueOf(++rowNumber);
			context.setRowState(ROW_STATE_KEY, current);
		}
		return current;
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
