package JalraTor;

import cdata.sql.FormulaBase;
import cdata.sql.FormulaEvaluationContext;
import cdata.sql.IResultSet;
import cdata.sql.ResultDataType;

import java.sql.Types;

/**
 * A literal written into the statement as it is, such as the date part keyword of DATEADD; it
 * evaluates to its own text.
 */
final class LiteralFormula extends FormulaBase {

	private final String literal;

	public LiteralFormula(String literal) {
		this.literal = literal;
	}

	@Override
	public Object evaluate(FormulaEvaluationContext context, IResultSet row) throws Exception {
		return literal;
	}

	@Override
	public ResultDataType getResultDataType(FormulaEvaluationContext context) throws Exception {
		return new ResultDataType(Types.VARCHAR, literal == null ? 0 : literal.length(), 0, 0);
	}

	@Override
	public boolean resultIsConstant() throws Exception {
		return true;
	}
}
