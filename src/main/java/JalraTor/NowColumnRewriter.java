/*
 * Rewrites a NOW() column into CURRENT_TIMESTAMP. isResolvable accepts only formula columns named
 * NOW with no parameters. resolveExpression then builds a replacement formula that keeps any alias
 * and the empty parameter list.
 */
package JalraTor;

import cdata.sql.SqlColumn;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;

/**
 * Replaces parameterless <code>NOW()</code> expressions with <code>CURRENT_TIMESTAMP</code>.
 */
final class NowColumnRewriter implements ColumnResolver2 {

  private static final String NOW_FUNCTION = "NOW";

  @Override
  public SqlExpression resolveExpression(SqlColumn column) throws Exception {
    // The name match ignores case, so now() and Now() qualify; any other column is returned
    // unchanged.
    if (!StringUtils3.equalsIgnoreCase(NOW_FUNCTION, column.getColumnName()))
      return column;
    // Relies on isResolvable having been checked first, since only SqlFormulaColumn instances can
    // be cast here.
    SqlFormulaColumn formulaColumn = (SqlFormulaColumn)column;
    if (column.hasAlias())
      return new SqlFormulaColumn("CURRENT_TIMESTAMP", formulaColumn.getAlias(), formulaColumn.getParameters());
    else
      return new SqlFormulaColumn("CURRENT_TIMESTAMP", formulaColumn.getParameters());
  }

  @Override
  public boolean isResolvable(SqlColumn column) {
    if (!(column instanceof SqlFormulaColumn))
      return false;
    SqlFormulaColumn formulaColumn = (SqlFormulaColumn)column;
    return (StringUtils3.equalsIgnoreCase(NOW_FUNCTION, formulaColumn.getColumnName()) && 0 == formulaColumn.getParameters().size());
  }

}
