package JalraTor;

import cdata.sql.ComparisonType;
import cdata.sql.ISqlQueryVisitor;
import cdata.sql.SqlColumn;
import cdata.sql.SqlCommonTableExpression;
import cdata.sql.SqlCondition;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlLogicalOperator;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;

import java.util.Hashtable;

/**
 * Collects, from an ANDed join condition, the column equalities between the base table and the
 * joined table: each base-table column name maps to the joined column it equals. For ON a.x=b.y
 * with base table a, x maps to b.y.
 */
final class JoinColumnCollector implements ISqlQueryVisitor {
  private final SqlTable baseTable;
  private final Hashtable<String, SqlGeneralColumn> columnMap = new Hashtable<String, SqlGeneralColumn>();

  public JoinColumnCollector(SqlTable baseTable) {
    this.baseTable = baseTable;
  }

  public Hashtable<String, SqlGeneralColumn> getColumnMap() {
    return columnMap;
  }

  @Override
  public void visit(SqlConditionNode condition) throws ConnectorException {
    if (condition instanceof SqlCondition) {
      SqlCondition and = (SqlCondition) condition;
      // Only the sides of an AND hold for every joined row; an OR yields nothing.
      if (and.getLogicOp() != SqlLogicalOperator.And)
        return;
      if (and.getLeft() instanceof SqlConditionNode)
        visit((SqlConditionNode) and.getLeft());
      if (and.getRight() instanceof SqlConditionNode)
        visit((SqlConditionNode) and.getRight());
    } else if (condition instanceof SqlCriteria) {
      SqlCriteria criteria = (SqlCriteria) condition;
      if (criteria.getOperator() != ComparisonType.EQUAL
          || !(criteria.getLeft() instanceof SqlGeneralColumn)
          || !(criteria.getRight() instanceof SqlGeneralColumn))
        return;
      SqlGeneralColumn left = (SqlGeneralColumn) criteria.getLeft();
      SqlGeneralColumn right = (SqlGeneralColumn) criteria.getRight();
      if (isBaseColumn(left) && !isBaseColumn(right))
        columnMap.put(left.getColumnName(), right);
      else if (isBaseColumn(right) && !isBaseColumn(left))
        columnMap.put(right.getColumnName(), left);
    }
  }

  private boolean isBaseColumn(SqlGeneralColumn column) {
    SqlTable table = column.getTable();
    if (table == null || baseTable == null)
      return false;
    return StringUtils3.equalsIgnoreCase(table.getName(), baseTable.getName())
        || (baseTable.hasAlias() && StringUtils3.equalsIgnoreCase(table.getName(), baseTable.getAlias()));
  }

  @Override
  public void visit(SqlTable table) throws ConnectorException {
  }

  @Override
  public void visit(SqlStatement statement) throws ConnectorException {
  }

  @Override
  public void visit(SqlColumn column) throws ConnectorException {
  }

  @Override
  public void visit(SqlCommonTableExpression cte) throws ConnectorException {
  }
}
