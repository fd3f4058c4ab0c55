/*
 * Qualifies column references that have no table. setTable must be called first, matches accepts
 * only such columns, and combine rebuilds each one with the stored table.
 */
package JalraTor;

import cdata.sql.SqlExpression;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlTable;

final class TableColumnQualifier implements SqlExpressionOperations {
  private SqlTable table;

  public SqlExpressionOperations setTable(SqlTable table) {
    this.table = table;
    return this;
  }

  @Override
  public boolean matches(SqlExpression expr, SqlExpression parentCondition) {
    // Only columns with no table qualify; the parent condition is ignored.
    return expr instanceof SqlGeneralColumn && ((SqlGeneralColumn)expr).getTable() == null;
  }
  
  @Override
  public SqlExpression combine(SqlExpression expr, SqlExpression parentCondition) {
   // The unchecked cast relies on matches having accepted expr.
   SqlGeneralColumn column = (SqlGeneralColumn)expr;

    // The alias is copied only when present.
    if (column.hasAlias()) return new ColumnBuilder().withExpression(column).withTable(table).withAlias(column.getAlias()).build();
    else return new ColumnBuilder().withExpression(column).withTable(table).build();
  }
}
