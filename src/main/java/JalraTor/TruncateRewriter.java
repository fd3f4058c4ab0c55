/*
 * Rewrites a TRUNCATE formula column into a TRUNC formula with the same parameters, keeping the
 * alias when one is present.
 */
package JalraTor;

import cdata.sql.SqlColumn;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;

final class TruncateRewriter implements ColumnResolver2 {
	private static final String truncateName = "TRUNCATE";

	@Override
	public SqlExpression resolveExpression(SqlColumn column) throws Exception {
		// The cast is unchecked, so callers must first get true from isResolvable.
		SqlFormulaColumn formulaColumn = (SqlFormulaColumn) column;
		if (formulaColumn.hasAlias())
			return new SqlFormulaColumn("TRUNC", formulaColumn.getAlias(), formulaColumn.getParameters());
		return new SqlFormulaColumn("TRUNC", formulaColumn.getParameters());
	}

	@Override
	public boolean isResolvable(SqlColumn column) {
		if (!(column instanceof SqlFormulaColumn))
			return false;
		// Only formula columns whose name matches the literal "TRUNCATE" are rewritten.
		return StringUtils3.isEqual("TRUNCATE", ((SqlFormulaColumn) column).getColumnName());
	}
}
