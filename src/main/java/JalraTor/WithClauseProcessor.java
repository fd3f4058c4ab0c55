package JalraTor;

import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlCommonTableExpression;
import cdata.sql.SqlConstantColumn;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlOperationColumn;
import cdata.sql.SqlOperationExpression;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSubQueryColumn;
import cdata.sql.SqlSubQueryExpression;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlWildcardColumn;

/**
 * Gives the select items of each common table expression the column names that its WITH clause
 * lists, as in x (a, b) AS (SELECT ...), so that the query inlined for x exposes a and b.
 */
class WithClauseProcessor {

	public void process(SqlCollection<SqlCommonTableExpression> ctes) throws Exception {
		if (ctes == null) {
			return;
		}
		for (SqlCommonTableExpression cte : ctes) {
			SqlCollection<String> names = cte.getColumnNames();
			if (names == null || names.size() == 0) {
				continue;
			}
			SqlQueryStatement query = cte.getQuery();
			SqlCollection<SqlColumn> columns = query.getColumns();
			// The items of SELECT * are known only once the wildcard is expanded.
			if (hasWildcard(columns)) {
				continue;
			}
			if (columns.size() != names.size()) {
				throw new Exception("The WITH query [" + cte.getName() + "] names " + names.size()
						+ " columns, but its SELECT returns " + columns.size() + ".");
			}
			SqlCollection<SqlColumn> renamed = new SqlCollection<SqlColumn>(columns.size());
			for (int i = 0; i < columns.size(); i++) {
				renamed.add(rename(columns.get(i), names.get(i)));
			}
			query.setColumns(renamed);
		}
	}

	private static boolean hasWildcard(SqlCollection<SqlColumn> columns) {
		for (SqlColumn column : columns) {
			if (column instanceof SqlWildcardColumn) {
				return true;
			}
		}
		return false;
	}

	private static SqlColumn rename(SqlColumn column, String name) {
		if (column instanceof SqlFormulaColumn) {
			SqlFormulaColumn formula = (SqlFormulaColumn) column;
			return new SqlFormulaColumn(formula.getColumnName(), name, formula.getParameters(), true, formula.getOverClause());
		}
		if (column instanceof SqlConstantColumn) {
			return new SqlConstantColumn(name, (SqlValueExpression) column.getExpr(), true);
		}
		if (column instanceof SqlOperationColumn) {
			return new SqlOperationColumn(name, (SqlOperationExpression) column.getExpr(), true);
		}
		if (column instanceof SqlSubQueryColumn) {
			return new SqlSubQueryColumn(name, true, (SqlSubQueryExpression) column.getExpr());
		}
		return new SqlGeneralColumn(column.getTable(), column.getColumnName(), name, column.getValueExpr(), true);
	}
}
