package JalraTor;

import cdata.sql.SqlColumn;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlTable;
import cdata.sql.SqlWildcardColumn;

/**
 * Rewrites column references so they point at the alias of the wrapped table, unless the query
 * already has joins.
 */
final class AliasRewriter implements SqlExpressionOperations {

	private final SqlTable gt;
	private AliasTableMapper aliasTableMapper;

	public AliasRewriter(SqlTable gt) {
		this.gt = gt;
	}

	@Override
	public boolean accepts(SqlExpression expr, SqlExpression join) {
		// A wildcard inside COUNT is left unchanged, so COUNT(*) keeps its star instead of gaining
		// a table qualifier.
		if (expr instanceof SqlWildcardColumn && join instanceof SqlFormulaColumn) {
			SqlFormulaColumn jcol = (SqlFormulaColumn) join;
			if (StringUtils3.equalsIgnoreCase("COUNT", jcol.getColumnName())) {
				return false;
			}
		}
		if (expr instanceof SqlGeneralColumn) {
			return true;
		}
		return false;
	}

	@Override
	public SqlExpression combine(SqlExpression expr, SqlExpression join) {
		// With any join present the expression is returned as is, since the single table alias
		// would not identify the right source.
		int flen = gt.getQuery().getJoins().size();
		if (flen > 0) {
			return expr;
		}
		SqlGeneralColumn ecol = (SqlGeneralColumn) expr;
		String alias = gt.getAlias();
		if (join != null) {
			return new ColumnBuilder().withExpression(expr).withTable(SqlTable.createBuilder(alias).build()).build();
		}
		for (SqlColumn qcol : gt.getQuery().getColumns()) {
			if (!StringUtils3.equalsIgnoreCase(ecol.getAlias(), qcol.getAlias())) {
				continue;
			}
			if (qcol instanceof SqlFormulaColumn) {
				// The mapper is created on first use and reused for later formula columns on this
				// instance.
				if (aliasTableMapper == null) {
					aliasTableMapper = new AliasTableMapper(gt);
				}
				return ExpressionRewriter.rewriteExpression(expr, join, aliasTableMapper);
			}
			// A matched non-formula column is replaced by the query's own column, qualified with
			// the table alias.
			return new ColumnBuilder().withExpression(qcol).withTable(SqlTable.createBuilder(alias).build()).build();
		}
		return new ColumnBuilder().withExpression(expr).withTable(SqlTable.createBuilder(alias).build()).build();
	}
}
