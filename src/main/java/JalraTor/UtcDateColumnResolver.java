/*
 * Rewrites a parameterless UTC_DATE() formula column into FORMAT(SYSUTCDATETIME(), 'yyyy-MM-dd')
 * and keeps its alias when it has one. isResolvable picks the columns to rewrite, and
 * resolveExpression builds the replacement.
 */
package JalraTor;

import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;

final class UtcDateColumnResolver implements ColumnResolver2
{
  private static final String UTC_DATE_NAME = "UTC_DATE";

  private static final SqlValueExpression FORMAT_PATTERN = new SqlValueExpression(SqlValueType.STRING, "yyyy-MM-dd");
  /**
   * Every rewritten expression shares these two constant instances.
   */
  private static final SqlFormulaColumn SYSUTCDATETIME_COLUMN = new SqlFormulaColumn("SYSUTCDATETIME", new SqlCollection<SqlExpression>());

  @Override
  public SqlExpression resolveExpression(SqlColumn column) throws Exception
  {
    // Any other name is returned as is; the parameter count is checked only in isResolvable.
    if (!StringUtils3.isEqual(UTC_DATE_NAME, column.getColumnName())) {
      return column;
    }

    SqlFormulaColumn formula = (SqlFormulaColumn)column;
    SqlCollection<SqlExpression> parameters = new SqlCollection<SqlExpression>();
    parameters.add(SYSUTCDATETIME_COLUMN);
    parameters.add(FORMAT_PATTERN);
    
    if (column.hasAlias())
    {
      return new SqlFormulaColumn("FORMAT", formula.getAlias(), parameters);
    }
    else 
    {
      return new SqlFormulaColumn("FORMAT", parameters);
    }
  }

  @Override
  public boolean isResolvable(SqlColumn column)
  {
    if (!(column instanceof SqlFormulaColumn)) {
      return false;
    }

    SqlFormulaColumn formula = (SqlFormulaColumn)column;
    // Example: UTC_DATE() matches, but UTC_DATE(1) does not.
    return    StringUtils3.isEqual(UTC_DATE_NAME, formula.getColumnName()) 
           && 0 == formula.getParameters().size();
  }
}
