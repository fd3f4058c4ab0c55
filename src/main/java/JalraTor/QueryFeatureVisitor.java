package JalraTor;

import cdata.sql.ISqlQueryVisitor;
import cdata.sql.SqlColumn;
import cdata.sql.SqlCommonTableExpression;
import cdata.sql.SqlConditionExists;
import cdata.sql.SqlConditionInSelect;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlJoin;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;

/**
 * A visitor class that scans for certain query features.
 *
 */
class QueryFeatureVisitor implements ISqlQueryVisitor {
  /**
   * Each flag only ever goes from false to true, so one instance reports features from every node
   * it has visited since it was created.
   */
  private boolean existsFound = false;
  private boolean inSelectFound = false;
  private boolean distinctFound = false;

  public QueryFeatureVisitor() {}

  // Hook in to scan for the EXISTS and IN (<subquery>) conditions and the DISTINCT keyword.

  @Override
  public void visit(SqlTable table) throws ConnectorException {
    if (table == null) {
      return;
    }
    // Scan nested tables.
    if (table.isNestedQueryTable()) {
      // Any failure while walking the nested query is wrapped so callers only see
      // ConnectorException.
      try {
        table.getQuery().accept(this);
      } catch (Exception e) {
        throw new ConnectorException(null, null, e);
      }
    }
    if (table.isNestedJoinTable()) {
      visit(table.getNestedJoin());
    }
    // Scan joined tables.
    SqlTable currentTable = table;
    SqlJoin join;
    // Walks the join chain iteratively; each joined table is also visited recursively, so its own
    // nested queries and joins are scanned.
    while (currentTable.hasJoin()) {
      join = currentTable.getJoin();
      visit(join.getTable());
      currentTable = join.getTable();
    }
  }

  @Override
  public void visit(SqlStatement statement) throws ConnectorException {
    // Scan for the DISTINCT keyword.
    if ((statement instanceof SqlQueryStatement)) {
      SqlQueryStatement query = (SqlQueryStatement) statement;
      // Only the statement the visitor is handed is checked here; a nested query sets the flag
      // only when its own accept reaches this visitor.
      if (query.isDistinct()) {
        distinctFound = true;
      }
    }
  }

  // Columns need no scanning.

  @Override
  public void visit(SqlColumn column) throws ConnectorException {}

  // Scan the common table expression as a nested query table.
  @Override
  public void visit(SqlCommonTableExpression expression) throws ConnectorException {
    // Wrapping the CTE query in a nested query table reuses the table scan, so features inside the
    // CTE are counted too.
    visit(SqlTable.createNestedQueryBuilder(expression.getQuery()).setAlias(expression.getName()).build());
  }

  @Override
  public void visit(SqlConditionNode node) throws ConnectorException {
    // Scan for the EXISTS condition.
    if (node instanceof SqlConditionExists) {
      // These are two separate checks rather than else-if, so a node matching both types sets both
      // flags.
      existsFound = true;
    }
    // Scan for the IN (<subquery>) condition.
    if (node instanceof SqlConditionInSelect) {
      inSelectFound = true;
    }
  }

  // Getters

  /**
   * Get whether the query contained an EXISTS condition.
   *
   * @return Whether the query contained an EXISTS condition.
   */
  public boolean getExistsFound() {
    return existsFound;
  }

  /**
   * Get whether the query contained an IN (<subquery>) condition.
   *
   * @return Whether the query contained an IN (<subquery>) condition.
   */
  public boolean getInSelectFound() {
    return inSelectFound;
  }

  /**
   * Get whether the query contained a DISTINCT keyword in SELECT.
   *
   * @return Whether the query contained a DISTINCT keyword in SELECT.
   */
  public boolean getDistinctFound() {
    return distinctFound;
  }
}
