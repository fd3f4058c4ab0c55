package JalraTor;

import cdata.sql.ISqlQueryVisitor;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlCommonTableExpression;
import cdata.sql.SqlCondition;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;

/**
 * Checks that every qualified column of a query names one of the tables the query refers to, and
 * checks nested queries and nested joins the same way.
 */
final class SqlQueryChecker implements ISqlQueryVisitor {
  private final SqlCollection<SqlTable> tables;

  public SqlQueryChecker(SqlCollection<SqlTable> tables) {
    this.tables = tables;
  }

  /**
   * Throws when the column is qualified with a table that neither set holds, by alias or by name.
   * Either set may be null.
   */
  public static void checkColumn(SqlColumn column, SqlCollection<SqlTable> leftTables, SqlCollection<SqlTable> rightTables)
      throws ConnectorException {
    SqlTable reference = column.getTable();
    if (reference == null || reference.getName() == null)
      return;
    if (holds(leftTables, reference.getName()) || holds(rightTables, reference.getName()))
      return;
    throw new ConnectorException("SqlTableRelationChecker",
        "The column '" + column.getColumnName() + "' refers to the unknown table '" + reference.getName() + "'.");
  }

  private static boolean holds(SqlCollection<SqlTable> tables, String name) {
    if (tables == null)
      return false;
    for (SqlTable table : tables) {
      if (StringUtils3.equalsIgnoreCase(name, table.getAlias()) || StringUtils3.equalsIgnoreCase(name, table.getName()))
        return true;
    }
    return false;
  }

  @Override
  public void visit(SqlColumn column) throws ConnectorException {
    checkColumn(column, tables, null);
  }

  @Override
  public void visit(SqlConditionNode node) throws ConnectorException {
    if (node instanceof SqlCondition) {
      SqlCondition condition = (SqlCondition) node;
      if (condition.getLeft() instanceof SqlConditionNode)
        visit((SqlConditionNode) condition.getLeft());
      if (condition.getRight() instanceof SqlConditionNode)
        visit((SqlConditionNode) condition.getRight());
    } else if (node instanceof SqlCriteria) {
      SqlCriteria criteria = (SqlCriteria) node;
      if (criteria.getLeft() instanceof SqlColumn)
        checkColumn((SqlColumn) criteria.getLeft(), tables, null);
      if (criteria.getRight() instanceof SqlColumn)
        checkColumn((SqlColumn) criteria.getRight(), tables, null);
    }
  }

  @Override
  public void visit(SqlTable table) throws ConnectorException {
    TableRelationChecker.checkTable(table);
    if (table.hasJoin())
      visit(table.getJoin().getTable());
  }

  @Override
  public void visit(SqlStatement statement) throws ConnectorException {
  }

  @Override
  public void visit(SqlCommonTableExpression expression) throws ConnectorException {
  }
}
