/*
 * Copies equality filters on the base table across a single inner join, so the joined side gets
 * the same constant filter, then hands the parser to the next rewriter in the chain. A
 * JoinColumnCollector scans the join condition for a map from base column names to joined columns.
 * The WHERE criteria are flattened, and each qualifying one adds a mirrored criterion ANDed onto
 * the criteria tree.
 */
package JalraTor;

import cdata.sql.ComparisonType;
import cdata.sql.JoinType;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlCondition;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlExpression;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlJoin;
import cdata.sql.SqlLogicalOperator;
import cdata.sql.SqlParser;
import cdata.sql.SqlTable;

import java.util.Hashtable;

final class JoinCriteriaPusher extends ParserRewriter {
  public JoinCriteriaPusher(ParserRewriter next) {
    super(next);
  }
  
  /**
   * Failures are logged at level 2 and swallowed, so the next rewriter still runs; the criteria
   * are replaced only at the end of a successful pass.
   */
  @Override
  public SqlParser rewrite(SqlParser parser) {
    try {
      pushDownJoinCriteria(parser);
    } catch (Exception e) {
      if (this.logger != null)
        this.logger.log(2, this.contextName, StringUtils3.describeException(e)); 
    } 
    if (this.next != null)
      return this.next.rewrite(parser); 
    return parser;
  }
  
  /**
   * Leaves the parser unchanged unless there is exactly one join, that join is INNER, and the
   * WHERE tree uses only AND. Under an OR or an outer join, the copied filter could drop rows the
   * query would otherwise return.
   */
  private SqlParser pushDownJoinCriteria(SqlParser parser) throws Exception {
    SqlCollection joins = parser.getSelect().getJoins();
    if (joins.size() != 1)
      return parser; 
    if (((SqlJoin)joins.get(0)).getJoinType() != JoinType.INNER)
      return parser; 
    SqlConditionNode criteria = parser.getSelect().getCriteria();
    if (criteria == null || !isAndOnly(criteria))
      return parser; 
    SqlTable baseTable = parser.getSelect().getTable();
    JoinColumnCollector visitor = new JoinColumnCollector(baseTable);
    ((SqlJoin)joins.get(0)).getCondition().accept(visitor);
    Hashtable pushTargets = visitor.getColumnMap();
    SqlCollection<SqlCriteria> criteriaList = new SqlCollection();
    collectCriteria(criteria, (SqlCollection)criteriaList);
    SqlConditionNode baseCriteria = criteria;
    // Each pushed criterion wraps the current root, so two pushes give ((original AND p1) AND p2).
    for (SqlCriteria criterion : criteriaList)
      baseCriteria = addPushedCriteria(baseCriteria, baseTable.getName(), criterion, pushTargets); 
    parser.getSelect().setCriteria(baseCriteria);
    return parser;
  }
  
  /**
   * Example: with base table T, WHERE T.id = 5 and a map holding id to U.ref, this returns
   * original AND U.ref = 5. Any other criterion returns the tree unchanged.
   */
  private SqlConditionNode addPushedCriteria(SqlConditionNode baseCriteria, String baseTable, SqlCriteria criterion, Hashtable<String, SqlGeneralColumn> pushTargets) {
    // Only a plain column compared against an evaluatable value can be pushed, and it must belong
    // to the base table by name. Only EQUAL criteria are pushed, and the new criterion is EQUAL
    // too.
    if (!(criterion.getLeft() instanceof SqlGeneralColumn) || !criterion.getRight().isEvaluatable())
      return baseCriteria; 
    if (criterion.getOperator() != ComparisonType.EQUAL)
      return baseCriteria; 
    SqlGeneralColumn left = (SqlGeneralColumn)criterion.getLeft();
    if (!StringUtils3.equalsIgnoreCase(baseTable, left.getTableName()))
      return baseCriteria; 
    if (!pushTargets.containsKey(left.getColumnName()))
      return baseCriteria; 
    SqlGeneralColumn added = pushTargets.get(left.getColumnName());
    SqlCriteria newCriteria = new SqlCriteria((SqlColumn)added.clone(), 
        ComparisonType.EQUAL, (SqlExpression)criterion
        .getRight().clone());
    return new SqlCondition(baseCriteria, SqlLogicalOperator.And, newCriteria);
  }
  
  /**
   * Collects the leaf criteria left to right through nested conditions; any other node type is
   * skipped.
   */
  private void collectCriteria(SqlExpression expr, SqlCollection<SqlCriteria> criteriaList) {
    if (expr instanceof SqlCondition) {
      SqlCondition conExpr = (SqlCondition)expr;
      collectCriteria(conExpr.getLeft(), criteriaList);
      collectCriteria(conExpr.getRight(), criteriaList);
    } else if (expr instanceof SqlCriteria) {
      criteriaList.add((SqlCriteria)expr);
    } 
  }
  
  /**
   * A node that is not a condition counts as AND-only, so a single criterion passes.
   */
  private boolean isAndOnly(SqlExpression expr) {
    if (expr instanceof SqlCondition) {
      SqlCondition conExpr = (SqlCondition)expr;
      if (conExpr.getLogicOp() != SqlLogicalOperator.And)
        return false; 
      return (isAndOnly(conExpr.getLeft()) && isAndOnly(conExpr.getRight()));
    } 
    return true;
  }
}
