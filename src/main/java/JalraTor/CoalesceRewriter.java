/*
 * Rewrites a COALESCE formula column into a CASE formula column that keeps the original alias.
 * Each argument except the last becomes a pair: an IS NOT NULL test on that argument, followed by
 * the argument itself. The last argument is appended as the fallback. isResolvable accepts only
 * formula columns named COALESCE, in any letter case, with at least two arguments.
 */
package JalraTor;

import cdata.sql.ComparisonType;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlValue;
import cdata.sql.SqlValueExpression;

final class CoalesceRewriter implements ColumnResolver2 {
  private static final String COALESCE_NAME = "COALESCE";

  @Override
  public SqlExpression resolveExpression(SqlColumn column) throws Exception {

    if(!StringUtils3.equalsIgnoreCase(COALESCE_NAME, column.getColumnName())) return column;
    
    SqlCollection ifExprs = new SqlCollection();
    ifExprs.add(null);
    
    SqlFormulaColumn sfc = (SqlFormulaColumn)column;
    // For COALESCE(a, b, c) this loop runs for a and b, building [null, a IS NOT NULL, a, b IS NOT
    // NULL, b] before c is appended.
    for(int i=0; i<sfc.getParameters().size() - 1; i++) {
      SqlExpression expr = sfc.getParameters().get(i);
      ifExprs.add(
          new SqlCriteria(
              expr, 
              ComparisonType.IS_NOT, 
              new SqlValueExpression(SqlValue.getNullValueInstance())
          )
      );
      ifExprs.add(expr);
    }
    // add the last value
    ifExprs.add(sfc.getParameters().get(sfc.getParameters().size() - 1));
    
    if(sfc.hasAlias()) {
      return new SqlFormulaColumn("CASE", sfc.getAlias(), ifExprs);
    }
    else {
      return new SqlFormulaColumn("CASE", ifExprs);
    }
    
    
  }

  @Override
  public boolean isResolvable(SqlColumn column) {

    if(!(column instanceof SqlFormulaColumn)) return false;
    
    SqlFormulaColumn sfc = (SqlFormulaColumn)column;
    return StringUtils3.equalsIgnoreCase(COALESCE_NAME, sfc.getColumnName()) && sfc.getParameters().size() > 1;
  }
}
