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
  public boolean matches(SqlExpression expressionMine, SqlExpression expressionOther) {
    // Only columns with no table qualify; the other expression is ignored.
    return expressionMine instanceof SqlGeneralColumn && ((SqlGeneralColumn)expressionMine).getTable() == null;
  }
  
  @Override
  public SqlExpression combine(SqlExpression expressionMine, SqlExpression expressionOther) {
   SqlGeneralColumn column = (SqlGeneralColumn)expressionMine;

    // Qualifies an unqualified column with the set table, keeping its alias if present.
    if (column.hasAlias()) return new ColumnBuilder().withExpression(column).withTable(table).withAlias(column.getAlias()).build();
    else return new ColumnBuilder().withExpression(column).withTable(table).build();
  }
}
