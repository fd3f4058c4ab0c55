package JalraTor;

import cdata.sql.OperationRank;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlCondition;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlLogicalOperator;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlUtilities;
import cdata.sql.SqlWildcardColumn;

import java.util.List;

/**
 * For a single-table select whose WHERE the source takes only in part: the source reads the table
 * with the ANDed conditions it supports, and the query runs locally over that result, which keeps
 * the table's name and alias, with the conditions the source cannot take as its WHERE.
 */
class WhereRewriter extends QueryRewriter {
  public WhereRewriter(ExpressionContext context) {
    super(context);
  }

  @Override
  protected SqlQueryStatement rewriteQuery(ExpressionContext planner, QueryRequest request) throws Exception {
    SqlStatement original = planner.getStatement4();
    if (!(original instanceof SqlSelectStatement))
      return null;
    SqlSelectStatement select = (SqlSelectStatement) original;
    SqlTable table = select.getTable();
    if (table == null || table.hasJoin() || select.getTables().size() > 1 || table.isNestedQueryTable())
      return null;

    List<Object> unsupported = planner.getOperations(OperationRank.Where);
    SqlCollection<SqlConditionNode> pushed = new SqlCollection<SqlConditionNode>();
    SqlCollection<SqlConditionNode> local = new SqlCollection<SqlConditionNode>();
    split(select.getCriteria(), planner.canPushWhere(), unsupported, pushed, local);

    SqlSelectStatement inner = new SqlSelectStatement(select.getDialectProcessor());
    SqlCollection<SqlColumn> all = new SqlCollection<SqlColumn>();
    all.add(new SqlWildcardColumn());
    inner.setColumns(all);
    inner.setTable(SqlTable.createBuilder(table.getCatalog(), table.getSchema(), table.getName()).setAlias(table.hasAlias() ? table.getAlias() : null).build());
    inner.setCriteria(SqlUtilities.joinConditions(pushed, SqlLogicalOperator.And));

    SqlSelectStatement outer = (SqlSelectStatement) select.clone();
    outer.setTable(SqlTable.createBuilder(table.getName()).setQuery(inner).setAlias(table.getAlias()).build());
    outer.setCriteria(SqlUtilities.joinConditions(local, SqlLogicalOperator.And));
    return outer;
  }

  /**
   * Splits an AND tree into the conditions the source can take and those it cannot: a condition
   * stays local when it holds an unsupported element, and all of them do when the whole WHERE is
   * marked unsupported or the source may take none of it.
   */
  private static void split(SqlConditionNode condition, boolean pushable, List<Object> unsupported,
      SqlCollection<SqlConditionNode> pushed, SqlCollection<SqlConditionNode> local) {
    if (condition == null)
      return;
    if (condition instanceof SqlCondition && ((SqlCondition) condition).getLogicOp() == SqlLogicalOperator.And
        && ((SqlCondition) condition).getLeft() instanceof SqlConditionNode
        && ((SqlCondition) condition).getRight() instanceof SqlConditionNode) {
      split((SqlConditionNode) ((SqlCondition) condition).getLeft(), pushable, unsupported, pushed, local);
      split((SqlConditionNode) ((SqlCondition) condition).getRight(), pushable, unsupported, pushed, local);
      return;
    }
    boolean isLocal = !pushable;
    for (int i = 0; unsupported != null && i < unsupported.size() && !isLocal; i++) {
      Object element = unsupported.get(i);
      isLocal = element == OperationMarkers.WHERE
          || ExpressionContext.nestingOf(condition, element) != ExpressionContext.NestingLevel.NotNested;
    }
    (isLocal ? local : pushed).add((SqlConditionNode) condition.clone());
  }
}
