/*
 * Rewrites IF formula columns as CASE formula columns that keep the alias and the arguments.
 */
package JalraTor;

import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;

final class IfToCaseRewriter implements ColumnResolver2 {
   @Override
   public SqlExpression resolveExpression(SqlColumn column) throws Exception {
      // The cast depends on isResolvable having accepted the column first.
      SqlFormulaColumn formula = (SqlFormulaColumn)column;
      SqlCollection params = new SqlCollection();
      // A null is prepended, so IF(c, a, b) becomes CASE(null, c, a, b).
      params.add(null);
      for (SqlExpression param : formula.getParameters()) {
         params.add(param);
      }

      return new SqlFormulaColumn("CASE", formula.getAlias(), params);
   }

   @Override
   public boolean isResolvable(SqlColumn column) {
      return column instanceof SqlFormulaColumn && StringUtils3.equalsIgnoreCase("IF", column.getColumnName());
   }
}
