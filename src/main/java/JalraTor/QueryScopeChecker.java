/*
 * Checks whether a parsed query stays within the tables it references. checkTable records each
 * named table, and nested queries and unions recurse through checkQuery, which checks the main
 * table and then each join. checkOperand then requires every table-qualified column to match a
 * recorded table by catalog, schema and name, and it reports the column when none matches. The
 * list is never cleared, so a column can only match tables recorded earlier by this same checker.
 */
package JalraTor;

import cdata.sql.IDataConnection;
import cdata.sql.OperationRank;
import cdata.sql.SqlColumn;
import cdata.sql.SqlConditionInSelect;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlExpression;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlJoin;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectUnionStatement;
import cdata.sql.SqlTable;

import java.util.ArrayList;

class QueryScopeChecker extends TraceMarkers {
  private ArrayList<SqlTable> tables = null;

  public QueryScopeChecker(IDataConnection connection) {
    this.connection = connection;
    this.tables = new ArrayList<>();
  }

  @Override
  protected boolean checkColumn(SqlColumn column) {
    if (!super.checkColumn(column))
      return false; 
    return true;
  }

  @Override
  protected boolean checkJoin(SqlJoin join) {
    return checkTable(join.getTable());
  }

  @Override
  protected boolean checkUnion(SqlSelectUnionStatement statement) {
    if (!checkQuery(statement.getLeft()))
      return false; 
    if (!checkQuery(statement.getRight()))
      return false; 
    return true;
  }

  @Override
  protected boolean checkTable(SqlTable table) {
    // A table without a name passes only as a nested query. Its inner select or union is checked
    // instead, and the nested table itself is not recorded.
    if (!ExpressionUtil.hasValue(table.getName())) {
      if (!table.isNestedQueryTable())
        return false; 
      SqlQueryStatement query = table.getQuery();
      if (query instanceof SqlSelectUnionStatement)
        return checkUnion((SqlSelectUnionStatement)query); 
      return checkQuery(query);
    } 
    // Duplicates, as judged by SqlTable equality, are stored once.
    if (!this.tables.contains(table))
      this.tables.add(table); 
    return true;
  }

  @Override
  protected boolean checkExpression(SqlExpression expression) {
    if (!super.checkExpression(expression))
      return false; 
    // The subquery of an IN condition is walked here, which also records its tables. A failure is
    // reported with the Where rank.
    if (expression instanceof SqlConditionInSelect) {
      SqlQueryStatement rightQuery = ((SqlConditionInSelect)expression).getRightQuery();
      if (!checkQuery(rightQuery)) {
        reportUnsupportedQuery(rightQuery, OperationRank.Where);
        return false;
      } 
    } else if (expression instanceof SqlCriteria) {
      SqlCriteria criteria = (SqlCriteria)expression;
      if (!checkOperand(criteria.getLeft()))
        return false; 
      if (!checkOperand(criteria.getRight()))
        return false; 
    } 
    return true;
  }

  @Override
  protected boolean checkOperand(SqlExpression expression) {
    if (!super.checkOperand(expression))
      return false; 
    if (expression instanceof SqlGeneralColumn) {
      SqlGeneralColumn column = (SqlGeneralColumn)expression;
      // Columns without a table qualifier are not matched and always pass this step.
      if (column.getTable() == null)
        return true; 
      // the column's table must be one of the tables collected from the query
      boolean found = false;
      for (SqlTable table : this.tables) {
        if (StringUtils3.isEqual(table.getCatalog(), column.getTable().getCatalog()) && 
          StringUtils3.isEqual(table.getSchema(), column.getTable().getSchema()) && 
          StringUtils3.isEqual(table.getName(), column.getTable().getName())) {
          found = true;
          break;
        } 
      } 
      if (!found) {
        reportUnsupportedItem(expression);
        return false;
      } 
    } 
    return true;
  }

  private boolean checkQuery(SqlQueryStatement statement) {
    boolean result = checkTable(statement.getTable());
    for (SqlJoin join : statement.getJoins())
      result = (result && checkJoin(join)); 
    return result;
  }
}
