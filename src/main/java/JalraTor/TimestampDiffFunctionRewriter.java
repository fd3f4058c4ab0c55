package JalraTor;

import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlLiteralExpression;
import cdata.sql.SqlOperationColumn;
import cdata.sql.SqlOperationExpression;
import cdata.sql.SqlOperationType;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;

final class TimestampDiffFunctionRewriter implements ColumnResolver2 {
	private static final String FUNCTION_NAME = "TIMESTAMPDIFF";

	private static final SqlValueExpression MICROSECOND_FACTOR = new SqlValueExpression(
			SqlValueType.NUMBER, "1000");

	/**
	 * TIMESTAMPDIFF(unit, start, end) becomes DATEDIFF(unit, start, end). MICROSECOND is counted
	 * as milliseconds times 1000.
	 */
	@Override
	public SqlExpression resolveExpression(SqlColumn column) throws Exception {
		SqlFormulaColumn that = (SqlFormulaColumn) column;
		SqlExpression unit = that.getParameters().get(0);
		String literalValue = unit instanceof SqlLiteralExpression
				? ((SqlLiteralExpression) unit).getLiteralValue() : null;
		boolean micro = StringUtils3.equalsText("MICROSECOND", literalValue);

		SqlCollection parameters = new SqlCollection();
		parameters.add(literalValue == null ? unit
				: new SqlValueExpression(SqlValueType.STRING, micro ? "MILLISECOND" : literalValue));
		parameters.add(that.getParameters().get(1));
		parameters.add(that.getParameters().get(2));

		SqlExpression diff = new SqlFormulaColumn("DATEDIFF", parameters);
		if (micro) {
			SqlOperationExpression product = new SqlOperationExpression(SqlOperationType.MULTIPLY, diff, MICROSECOND_FACTOR);
			return that.hasAlias() ? new SqlOperationColumn(that.getAlias(), product) : new SqlOperationColumn(product);
		}
		if (that.hasAlias()) {
			return new SqlFormulaColumn("DATEDIFF", that.getAlias(), parameters);
		}
		return diff;
	}

	@Override
	public boolean isResolvable(SqlColumn column) {
		return ((column instanceof SqlFormulaColumn))
				&& (StringUtils3.equalsText(FUNCTION_NAME, column.getColumnName()))
				&& ((SqlFormulaColumn) column).getParameters().size() == 3;
	}
}
