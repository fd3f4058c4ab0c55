/*
 * Rewrites a two-argument NULLIF formula column into an equivalent CASE formula: isResolvable
 * picks out the matching columns, and resolveExpression builds the replacement from their
 * parameters.
 */
package JalraTor;

import cdata.sql.ComparisonType;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlValueExpression;

/** The null if function */
final class NullIfFunction implements ColumnResolver2 {

  private static final String FUNCTION_NAME = "NULLIF"; //$NON-NLS-1$

  @Override
  public SqlExpression resolveExpression(SqlColumn column) throws Exception {
    // The cast and the two get calls assume a column that passed isResolvable; any other column
    // fails here with a cast or index error.
    SqlFormulaColumn formula = (SqlFormulaColumn)column;

    SqlExpression firstParam = formula.getParameters().get(0);
    SqlExpression secondParam = formula.getParameters().get(1);

    // The list is read by position: a null slot, then the condition and its NULL result, then the
    // else value.
    SqlCollection whens = new SqlCollection<>();

    // CASE
    whens.add(null);
    //   WHEN expr1 = expr2 THEN NULL
    whens.add(new SqlCriteria(firstParam, ComparisonType.EQUAL, secondParam));
    whens.add(SqlValueExpression.getNullValueInstance());

    // ELSE 
    //  expr1
    //  END
    whens.add(firstParam);

    // Keeping the alias lets the rewritten column keep the name the query gave it.
    if (formula.hasAlias()) {
      return new SqlFormulaColumn("CASE", formula.getAlias(), whens); //$NON-NLS-1$
    }

    return new SqlFormulaColumn("CASE", whens);//$NON-NLS-1$
  }

  @Override
  public boolean isResolvable(SqlColumn column) {
    if (!(column instanceof SqlFormulaColumn)) {
      return false;
    }
    SqlFormulaColumn formula = (SqlFormulaColumn)column;

    // The name match ignores case, and the parameter count must be exactly two, so a one- or
    // three-argument NULLIF is left alone.
    return (StringUtils3.equalsIgnoreCase(FUNCTION_NAME, formula.getColumnName()) &&
            2 == formula.getParameters().size());
  }
}
