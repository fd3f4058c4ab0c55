package JalraTor;

import cdata.sql.SqlColumn;
import cdata.sql.SqlExpression;

public interface ColumnResolver2 {
  // resolves the column to an expression
  SqlExpression resolveExpression(SqlColumn column) throws Exception;
  // tells whether the column can be resolved
  boolean isResolvable(SqlColumn column);
}
