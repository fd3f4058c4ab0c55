package JalraTor;

import cdata.sql.ISqlQueryVisitor;
import cdata.sql.SqlColumn;
import cdata.sql.SqlCommonTableExpression;
import cdata.sql.SqlConditionExists;
import cdata.sql.SqlConditionInSelect;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlSelectUnionStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlSubQueryColumn;
import cdata.sql.SqlSubQueryExpression;
import cdata.sql.SqlTable;

/**
 * Finds whether a statement, or any query nested in it, selects DISTINCT.
 */
final class DistinctChecker implements ISqlQueryVisitor {
  private boolean distinctFound = false;

  public boolean getDistinctFound() {
    return distinctFound;
  }

  @Override
  public void visit(SqlStatement statement) throws ConnectorException {
    if (statement instanceof SqlSelectUnionStatement) {
      visitQuery(((SqlSelectUnionStatement) statement).getLeft());
      visitQuery(((SqlSelectUnionStatement) statement).getRight());
    } else if (statement instanceof SqlSelectStatement && ((SqlSelectStatement) statement).isDistinct()) {
      distinctFound = true;
    }
  }

  @Override
  public void visit(SqlTable table) throws ConnectorException {
    if (table.isNestedQueryTable())
      visitQuery(table.getQuery());
    if (table.isNestedJoinTable())
      visit(table.getNestedJoin());
    if (table.hasJoin())
      visit(table.getJoin().getTable());
  }

  @Override
  public void visit(SqlColumn column) throws ConnectorException {
    if (column instanceof SqlSubQueryColumn)
      visitQuery(((SqlSubQueryExpression) column.getExpr()).getQuery());
  }

  @Override
  public void visit(SqlConditionNode condition) throws ConnectorException {
    if (condition instanceof SqlConditionExists)
      visitQuery(((SqlConditionExists) condition).getSubQuery());
    else if (condition instanceof SqlConditionInSelect)
      visitQuery(((SqlConditionInSelect) condition).getRightQuery());
  }

  @Override
  public void visit(SqlCommonTableExpression cte) throws ConnectorException {
    visitQuery(cte.getQuery());
  }

  private void visitQuery(SqlStatement query) throws ConnectorException {
    if (query == null || distinctFound)
      return;
    try {
      query.accept(this);
    } catch (ConnectorException e) {
      throw e;
    } catch (Exception e) {
      throw new ConnectorException("DistinctChecker", StringUtils3.getErrorMessage(e));
    }
  }
}
