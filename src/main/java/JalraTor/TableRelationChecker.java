package JalraTor;

import cdata.sql.ISqlQueryVisitor;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlCommonTableExpression;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlExpression;
import cdata.sql.SqlOrderSpec;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlWildcardColumn;

/**
 * Checks the column references of criteria that compare two columns against the given table sets.
 *
 */
final class TableRelationChecker implements ISqlQueryVisitor {

  // Implementation

  /**
   * Initializes a new instance of the class.
   *
   * @param collectedTables The first set of tables to check columns against.
   * @param objects         The second set of tables to check columns against.
   */
  public TableRelationChecker(SqlCollection<SqlTable> collectedTables, SqlCollection<SqlTable> objects) {
    leftTables = collectedTables;
    rightTables = objects;
  }

  private final SqlCollection<SqlTable> leftTables;
  private final SqlCollection<SqlTable> rightTables;

  /**
   * Call to check all columns in a table.
   *
   * @param table The table to check.
   * @exception ConnectorException If the table relation check fails.
   */
  public static void checkTable(SqlTable table) throws ConnectorException {
    // Only nested query and nested join tables are checked; plain tables are skipped.
    if (table.isNestedQueryTable()) {
      SqlQueryStatement query = table.getQuery();
      try {
        checkQuery(query);
      } catch (Exception e) {
        // Any failure is rewrapped with the checker name and the cause's message.
        throw new ConnectorException("SqlTableRelationChecker", StringUtils3.getExceptionMessage(e));
      }
    } else if (table.isNestedJoinTable()) {
      SqlTable objects = table.getNestedJoin();
      try {
        SqlCollection<SqlColumn> cols = new SqlCollection<SqlColumn>();
        cols.add(new SqlWildcardColumn());
        // A nested join is wrapped in a SELECT * over it so the same query check can run.
        SqlQueryStatement query = new SqlSelectStatement(cols, null, null, new SqlCollection<SqlOrderSpec>(),
            new SqlCollection<SqlExpression>(), false, objects, new SqlCollection<SqlValueExpression>(),
            false, null, null, false, null);
        checkQuery(query);
      } catch (Exception e) {
        throw new ConnectorException("SqlTableRelationChecker", StringUtils3.getExceptionMessage(e));
      }
    }
  }

  private static void checkQuery(SqlQueryStatement query) throws Exception {
    // Collect all of the tables the query refers to.
    SqlCollection<SqlTable> oldTables = new SqlCollection<SqlTable>();
    // Tables are first collected from the whole query, then the query is checked against that set.
    TableCopier copyVisitor = new TableCopier();
    TableCollector collectVisitor = new TableCollector(oldTables, copyVisitor);
    query.accept(collectVisitor);
    // Check the collected tables against the query.
    SqlQueryChecker checkVisitor = new SqlQueryChecker(oldTables);
    // The check runs as a second, separate pass over the same query.
    query.accept(checkVisitor);
  }

  // Not used.

  @Override
  public void visit(SqlTable table) throws ConnectorException {}

  @Override
  public void visit(SqlStatement statement) throws ConnectorException {}

  @Override
  public void visit(SqlColumn value) throws ConnectorException {}

  @Override
  public void visit(SqlCommonTableExpression expression) throws ConnectorException {}

  @Override
  public void visit(SqlConditionNode node) throws ConnectorException {
    // Just do some extra verification of column references.
    if (node instanceof SqlCriteria) {
      SqlCriteria criteria = (SqlCriteria) node;
      // Only criteria whose both sides are columns are checked.
      if (!(criteria.getLeft() instanceof SqlColumn)) {
        return;
      }
      if (!(criteria.getRight() instanceof SqlColumn)) {
        return;
      }
      SqlColumn left = (SqlColumn) criteria.getLeft();
      SqlColumn right = (SqlColumn) criteria.getRight();
      // Each column is checked against both table sets.
      SqlQueryChecker.checkColumn(left, leftTables, rightTables);
      SqlQueryChecker.checkColumn(right, leftTables, rightTables);
    }
  }
}
