package JalraTor;

import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;

/**
 * Rewrites the parameterless UTC_TIME() function into FORMAT(SYSUTCDATETIME(), 'HH:mm:ss'),
 * keeping any alias.
 */
final class UtcTimeFunctionRewriter implements ColumnResolver2
{
  private static final String UTC_TIME_NAME = "UTC_TIME";

  @Override
  public SqlExpression resolveExpression(SqlColumn column) throws Exception
  {
    if (!StringUtils3.equalsIgnoreCase(UTC_TIME_NAME, column.getColumnName())) {
      return column;
    }

    SqlFormulaColumn formula = (SqlFormulaColumn)column;
    SqlCollection<SqlExpression> parameters = new SqlCollection<SqlExpression>();
    parameters.add(new SqlFormulaColumn("SYSUTCDATETIME", new SqlCollection<SqlExpression>()));
    parameters.add(new SqlValueExpression(SqlValueType.STRING, "HH:mm:ss"));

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
    return    StringUtils3.equalsIgnoreCase(UTC_TIME_NAME, formula.getColumnName())
           && 0 == formula.getParameters().size();
  }
}
