/*
 * Converts a TIMESTAMPADD formula call into a DATEADD call that keeps the interval, amount and
 * timestamp arguments in order and keeps any alias. isResolvable chooses which columns it handles.
 * A MICROSECOND interval becomes MILLISECOND, with the amount divided by 1000.
 */
package JalraTor;

import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlLiteralExpression;
import cdata.sql.SqlOperationExpression;
import cdata.sql.SqlOperationType;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;

final class TimestampAddConverter implements ColumnResolver2 {
	private static final String FUNCTION_NAME = "TIMESTAMPADD";

	private static final SqlValueExpression MILLISECOND_DIVISOR = new SqlValueExpression(
			SqlValueType.NUMBER, "1000");

	@Override
	public SqlExpression resolveExpression(SqlColumn column) throws Exception {
		// The cast and the three get calls assume isResolvable has passed and that the call has at
		// least three parameters, the first of them a literal.
		SqlFormulaColumn that = (SqlFormulaColumn) column;
		SqlExpression parameter1 = that.getParameters().get(0);
		SqlExpression parameter2 = that.getParameters().get(1);
		SqlExpression parameter3 = that.getParameters().get(2);

		SqlCollection parameters = new SqlCollection();
		String literalValue = ((SqlLiteralExpression) parameter1)
				.getLiteralValue();
		if (StringUtils3.equalsText("MICROSECOND", literalValue)) {
			parameters.add(new SqlValueExpression(SqlValueType.STRING,
					"MILLISECOND"));
			// For example, TIMESTAMPADD(MICROSECOND, 5000, t) becomes DATEADD('MILLISECOND', 5000
			// / 1000, t).
			parameter2 = new SqlOperationExpression(SqlOperationType.DIVIDE,
					parameter2, MILLISECOND_DIVISOR);
		} else {
			parameters.add(new SqlValueExpression(SqlValueType.STRING,
					literalValue));
		}

		parameters.add(parameter2);
		parameters.add(parameter3);
		if (that.hasAlias()) {
			return new SqlFormulaColumn("DATEADD", that.getAlias(), parameters);
		}
		return new SqlFormulaColumn("DATEADD", parameters);
	}

	@Override
	public boolean isResolvable(SqlColumn column) {
		return ((column instanceof SqlFormulaColumn))
				&& (StringUtils3.equalsText(FUNCTION_NAME,
						column.getColumnName()));
	}
}
