package JalraTor;

import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlIntervalExpression;
import cdata.sql.SqlOperationExpression;
import cdata.sql.SqlOperationType;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;

/**
 * DATE_ADD(date, INTERVAL n unit) becomes DATEADD(unit, n, date); a plain number in place of the
 * interval counts days. A negative interval sign, or DATE_SUB through the subclass, negates n.
 */
class DateAddFunctionRewriter implements ColumnResolver2 {
	private static final SqlValueExpression NEGATIVE_ONE = new SqlValueExpression(SqlValueType.NUMBER, "-1");

	private final String functionName;
	private final boolean subtract;

	public DateAddFunctionRewriter() {
		this("DATE_ADD", false);
	}

	protected DateAddFunctionRewriter(String functionName, boolean subtract) {
		this.functionName = functionName;
		this.subtract = subtract;
	}

	@Override
	public SqlExpression resolveExpression(SqlColumn column) throws Exception {
		SqlFormulaColumn that = (SqlFormulaColumn) column;
		SqlExpression date = that.getParameters().get(0);
		SqlExpression interval = that.getParameters().get(1);

		String unit = "DAY";
		SqlExpression count = interval;
		boolean negate = subtract;
		if (interval instanceof SqlIntervalExpression) {
			SqlIntervalExpression iv = (SqlIntervalExpression) interval;
			unit = iv.getStartField();
			count = iv.getIvValue();
			if ("-".equals(iv.getSign())) {
				negate = !negate;
			}
		}
		if (negate) {
			count = new SqlOperationExpression(SqlOperationType.MULTIPLY, count, NEGATIVE_ONE);
		}

		SqlCollection parameters = new SqlCollection();
		parameters.add(new SqlValueExpression(SqlValueType.STRING, unit));
		parameters.add(count);
		parameters.add(date);
		if (that.hasAlias()) {
			return new SqlFormulaColumn("DATEADD", that.getAlias(), parameters);
		}
		return new SqlFormulaColumn("DATEADD", parameters);
	}

	@Override
	public boolean isResolvable(SqlColumn column) {
		return ((column instanceof SqlFormulaColumn))
				&& (StringUtils3.equalsText(functionName, column.getColumnName()))
				&& ((SqlFormulaColumn) column).getParameters().size() == 2;
	}
}
