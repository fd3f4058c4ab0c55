/*
 * A column resolver that turns a three-argument IIF formula into a CASE formula with the same
 * arguments, keeping any alias.
 */
package JalraTor;

import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;

/**
 * Rewrites IIF calls into their CASE equivalents.
 */
final class IifToCaseRewriter implements ColumnResolver2 {
	private static final String IIF_NAME = "IIF";
	
	@Override
	public SqlExpression resolveExpression(SqlColumn call) throws Exception {
		
		// not resolvable if not accessing the IIF function
		if (!StringUtils3.equalsIgnoreCase(IIF_NAME, call.getColumnName())) {
			return call;
		}
		
		// This method checks only the name, not the argument count, so it relies on callers having
		// passed isResolvable, which also requires exactly three parameters.
		SqlFormulaColumn rew = (SqlFormulaColumn)call;
		SqlCollection newParams = new SqlCollection<>();

		// The new list is a null first entry followed by the condition, the true value and the
		// false value. For IIF(a > 1, 'x', 'y') AS f the result is CASE with [null, a > 1, 'x',
		// 'y'] and alias f.
		newParams.add(null);
		newParams.add(rew.getParameters().get(0)); // condition
		newParams.add(rew.getParameters().get(1)); // value if true
		newParams.add(rew.getParameters().get(2)); // value if false
		
		if (call.hasAlias()) {
			return new SqlFormulaColumn("CASE", rew.getAlias(), newParams);
		}

		return new SqlFormulaColumn("CASE", newParams);
	}

	@Override
	public boolean isResolvable(SqlColumn op) {
		if (op instanceof SqlFormulaColumn) {
			SqlFormulaColumn f = (SqlFormulaColumn)op;
			return StringUtils3.equalsIgnoreCase(IIF_NAME, f.getColumnName()) && 3 == f.getParameters().size();
		}
		
		return false;
	}
	
}
