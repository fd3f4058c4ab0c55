/*
 * Rewrites COUNT(DISTINCT x) select columns into COUNT_DISTINCT(x) formula columns, keeping the
 * alias and replacing the column in place. Union branches are visited recursively, nested queries
 * go to a NestedQueryVisitor first, and non-query statements are left alone.
 */
package JalraTor;

import cdata.sql.IDataMetadata;
import cdata.sql.SqlColumn;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlSelectUnionStatement;
import cdata.sql.SqlStatement;

import java.util.List;

class CountDistinctRewriter extends MetadataVisitor {

	public CountDistinctRewriter(MetadataVisitor owner, List<Exception> exceptions) {
		super(owner, exceptions);
	}

	@Override
	public void visit(SqlStatement sqlStatement, IDataMetadata metadata) throws Exception {
		if (!(sqlStatement instanceof SqlQueryStatement)) {
			return;
		}
		// Each side of a union is visited on its own, so both branches of nested unions are
		// rewritten.
		if (sqlStatement instanceof SqlSelectUnionStatement) {
			visit(((SqlSelectUnionStatement) sqlStatement).getLeft(), metadata);
			visit(((SqlSelectUnionStatement) sqlStatement).getRight(), metadata);
			return;
		}
		SqlSelectStatement sqlSelectStatement = (SqlSelectStatement) sqlStatement;
		sqlSelectStatement.accept(new NestedQueryVisitor(this, errors, metadata));

		// Columns are scanned only when at least one is aggregated, and the index loop lets a
		// match be replaced by position.
		if (SqlQueryChecks.anyColumnAggregated(sqlSelectStatement.getColumns())) {
			for (int i = 0; i < sqlSelectStatement.getColumns().size(); ++i) {
				SqlColumn column = sqlSelectStatement.getColumns().get(i);
				// COUNT(DISTINCT x) becomes COUNT_DISTINCT(x)
				if (column instanceof SqlFormulaColumn && StringUtils3.equalsIgnoreCase("COUNT", column.getColumnName())) {
					SqlFormulaColumn countColumn = (SqlFormulaColumn) column;
					// Only the first parameter is checked; it must be a DISTINCT formula, whose
					// parameters become those of COUNT_DISTINCT.
					SqlExpression parameter = countColumn.getParameters().get(0);
					if (parameter instanceof SqlFormulaColumn) {
						SqlFormulaColumn distinct = (SqlFormulaColumn) parameter;
						if (StringUtils3.equalsIgnoreCase("DISTINCT", distinct.getColumnName())) {
							SqlFormulaColumn countDistinct = new SqlFormulaColumn("COUNT_DISTINCT", countColumn.getAlias(), distinct.getParameters());
							sqlSelectStatement.getColumns().set(i, countDistinct);
						}
					}
				}
			}
		}
	}

}
