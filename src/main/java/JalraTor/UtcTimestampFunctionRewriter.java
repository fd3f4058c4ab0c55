/*
 * Rewrites a parameterless UTC_TIMESTAMP formula column into a SYSUTCDATETIME formula, keeping its
 * alias and parameters. isResolvable accepts only a SqlFormulaColumn with that name and no
 * parameters; resolveExpression returns any other column unchanged.
 */
package JalraTor;

import cdata.sql.SqlColumn;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;

final class UtcTimestampFunctionRewriter
  implements ColumnResolver2
{
  private static final String utcTimestampName = "UTC_TIMESTAMP";

  @Override
  public SqlExpression resolveExpression(SqlColumn column)
    throws Exception
  {
    if (!StringUtils3.areEqual("UTC_TIMESTAMP", column.getColumnName()))
      return column;
    // The cast assumes a column named UTC_TIMESTAMP is a SqlFormulaColumn, which isResolvable
    // checks.
    SqlFormulaColumn formulaColumn = (SqlFormulaColumn)column;
    if (column.hasAlias())
      return new SqlFormulaColumn("SYSUTCDATETIME", formulaColumn.getAlias(), formulaColumn.getParameters());
    return new SqlFormulaColumn("SYSUTCDATETIME", formulaColumn.getParameters());
  }

  @Override
  public boolean isResolvable(SqlColumn column)
  {
    if (!(column instanceof SqlFormulaColumn))
      return false;
    SqlFormulaColumn formulaColumn = (SqlFormulaColumn)column;
    return (StringUtils3.areEqual("UTC_TIMESTAMP", formulaColumn.getColumnName())) && (0 == formulaColumn.getParameters().size());
  }
}
