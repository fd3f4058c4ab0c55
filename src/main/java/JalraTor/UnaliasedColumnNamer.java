/*
 * Assigns generated aliases to unaliased formula and analytic formula columns of each select,
 * leaving every other column unchanged. Unions are split into their two sides, and nested queries
 * are visited first through NestedQueryVisitor. The select list is rebuilt into a new collection,
 * which replaces the old one only when at least one column was renamed.
 */
package JalraTor;

import cdata.sql.IDataMetadata;
import cdata.sql.SqlAnalyticFormulaColumn;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlSelectUnionStatement;
import cdata.sql.SqlStatement;

import java.util.List;

// Gives formula columns without an alias the generated aliases c1, c2, ...
final class UnaliasedColumnNamer extends MetadataVisitor {

  public UnaliasedColumnNamer(MetadataVisitor sql, List<Exception> errors) {
    super(sql, errors);
  }

  @Override
  public void visit(SqlStatement statement, IDataMetadata metadata) throws Exception {
    if (!(statement instanceof SqlQueryStatement)) {
      return;
    }

    if (statement instanceof SqlSelectUnionStatement) { // if statement is a union query
      visit(((SqlSelectUnionStatement) statement).getLeft(), metadata);
      visit(((SqlSelectUnionStatement) statement).getRight(), metadata);
      return;
    }

    statement.accept(new NestedQueryVisitor(this, errors, metadata));

    SqlSelectStatement rightstatement = (SqlSelectStatement) statement;
    SqlCollection<SqlColumn> oldcolumns = rightstatement.getColumns();
    SqlCollection<SqlColumn> newcolumns = new SqlCollection<SqlColumn>();

    // The counter is local to one call, so each select, including each side of a union, numbers
    // from c1. Only renamed columns advance it, so a, COUNT(*), x AS y, SUM(b) becomes a, COUNT(*)
    // AS c1, x AS y, SUM(b) AS c2.
    int cur = 0;

    for (SqlColumn column : oldcolumns) {
      if (column.hasAlias()) {
        newcolumns.add(column);
        continue;
      }

      // Analytic columns are tested first so that they are rebuilt with their over clause and null
      // policy.
      if (column instanceof SqlAnalyticFormulaColumn) {
        cur++;

        String alias = "c" + cur; // generated alias in the form cN
        column = new SqlAnalyticFormulaColumn(column.getColumnName(), alias,
            ((SqlAnalyticFormulaColumn) column).getParameters(), true,
            ((SqlAnalyticFormulaColumn) column).getOverClause(),
            ((SqlAnalyticFormulaColumn) column).getNullPolicy());
      } else if (column instanceof SqlFormulaColumn) {
        cur++;

        String alias = "c" + cur; // generated alias in the form cN
        column = new SqlFormulaColumn(column.getColumnName(), alias,
            ((SqlFormulaColumn) column).getParameters(),
            ((SqlFormulaColumn) column).getOverClause());
      }

      newcolumns.add(column);
    }

    if (cur > 0) // did we find any un aliased columns? if so update the statement
    {
      rightstatement.setColumns(newcolumns);
    }
  }
}
