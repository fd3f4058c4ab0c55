/*
 * Renames select-list columns whose alias is shared with another column of the same select, adding
 * a numeric suffix so that each alias becomes distinct. A union is handled by visiting its left
 * and right sides separately. The nested queries of a select are visited through
 * NestedQueryVisitor before its own columns are renamed. Only general and formula columns are
 * renamed: each is rebuilt with the new alias and written back into the column collection.
 */
package JalraTor;

import cdata.sql.IDataMetadata;
import cdata.sql.SqlAnalyticFormulaColumn;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlSelectUnionStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlWildcardColumn;

import java.util.List;

final class DuplicateAliasRenamer extends MetadataVisitor {
  public DuplicateAliasRenamer(MetadataVisitor sql, List<Exception> errors) {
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
    SqlCollection<SqlColumn> columns = rightstatement.getColumns();

    // Scanning from the last column backwards lets earlier columns see the later ones already
    // renamed. With three columns aliased a, the last gets a2 because two others match, the middle
    // gets a1 because only the first still matches, and the first keeps a.
    for (int i = columns.size() - 1; i >= 0; i--) {
      SqlColumn column = columns.get(i);

      if (column instanceof SqlWildcardColumn) {
        continue;
      }
      if (!(column instanceof SqlGeneralColumn || column instanceof SqlFormulaColumn)) {
        continue;
      }

      String alias = column.getAlias();
      int dup = 0;

      if (alias != null) {
        for (int x = 0; x < columns.size(); x++) {
          SqlColumn column2 = columns.get(x);

          // Every other column with a non-null alias is counted, whatever its type, so dup is the
          // number of other columns that share this alias.
          if (x != i && column2.getAlias() != null && (alias.equals(column2.getAlias()))) {
            dup++;
          }
        }
      }
      if (dup > 0) {
        alias = alias + dup; // Rename the column with the numbered alias
        // The analytic check comes before the plain formula check, so an analytic column that also
        // passes that test is rebuilt with its over clause and null policy.
        if (column instanceof SqlGeneralColumn) {
          column = new SqlGeneralColumn(column.getTable(),
              column.getColumnName(), alias, column.getValueExpr());
        } else if (column instanceof SqlAnalyticFormulaColumn) {
          column = new SqlAnalyticFormulaColumn(column.getColumnName(),
              alias, ((SqlAnalyticFormulaColumn) column).getParameters(),
              true, ((SqlAnalyticFormulaColumn) column).getOverClause(),
              ((SqlAnalyticFormulaColumn) column).getNullPolicy());
        } else if (column instanceof SqlFormulaColumn) {
          column = new SqlFormulaColumn(column.getColumnName(),
              alias, ((SqlFormulaColumn) column).getParameters(),
              ((SqlFormulaColumn) column).getOverClause());
        }
        columns.set(i, column);
      }
    }

    rightstatement.setColumns(columns);
  }
}
