/*
 * Turns a POSITION function, matched case-insensitively, into a LOCATE formula column with the
 * same parameters, keeping the alias when one is set.
 */
package JalraTor;

import cdata.sql.SqlColumn;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;

final class PositionToLocateRule implements ColumnResolver2 {

	private static final String POSITION_FUNCTION = "POSITION";

	@Override
	public SqlExpression resolveExpression(SqlColumn column) throws Exception {
		if (!StringUtils3.equalsIgnoreCase(POSITION_FUNCTION, column.getColumnName())) {
			return column;
		}
		SqlFormulaColumn sqlFormulaColumn = (SqlFormulaColumn) column;
		if (column.hasAlias()) {
			return new SqlFormulaColumn("LOCATE", sqlFormulaColumn.getAlias(), sqlFormulaColumn.getParameters());
		}
		return new SqlFormulaColumn("LOCATE", sqlFormulaColumn.getParameters());
	}

	@Override
	public boolean isResolvable(SqlColumn column) {
		if (!(column instanceof SqlFormulaColumn)) {
			return false;
		}
		SqlFormulaColumn sqlFormulaColumn = (SqlFormulaColumn) column;
		// Only two-argument POSITION formula columns are resolvable, and resolveExpression relies
		// on this check for its cast to SqlFormulaColumn.
		return StringUtils3.equalsIgnoreCase(POSITION_FUNCTION, sqlFormulaColumn.getColumnName()) && 2 == sqlFormulaColumn.getParameters().size();
	}

}
