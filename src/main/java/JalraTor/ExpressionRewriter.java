/*
 * Provides an abstract base for rewriting SQL expression trees from the leaves up, plus static
 * helpers for combining conditions, editing join chains and sorting WHERE conditions. The instance
 * walk goes through rewriteExpression, rewriteColumn and rewriteCondition to protected hooks that
 * subclasses override, and records in state what kind of clause it entered first. Nodes are
 * rebuilt only when a child comes back as a different object, so reference inequality is the
 * change signal throughout. A second, static walk lets a SqlExpressionOperations decide, with the
 * parent node as context, which subtrees to replace. The remaining helpers test whether WHERE
 * conditions can be moved onto joins between tables in a list, and split a conjunction into
 * table-to-table equalities and everything else.
 */
package JalraTor;

import cdata.sql.ComparisonType;
import cdata.sql.JoinType;
import cdata.sql.SqlAnalyticFormulaColumn;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlCondition;
import cdata.sql.SqlConditionExists;
import cdata.sql.SqlConditionInSelect;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlConditionNot;
import cdata.sql.SqlConstantColumn;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlJoin;
import cdata.sql.SqlLogicalOperator;
import cdata.sql.SqlOperationColumn;
import cdata.sql.SqlOperationExpression;
import cdata.sql.SqlSubQueryColumn;
import cdata.sql.SqlTable;
import cdata.sql.SqlUtilities;
import cdata.sql.SqlWildcardColumn;

abstract class ExpressionRewriter {
  /**
   * The kind of expression the rewriter is currently inside of.
   */
  public enum ClauseState {
    /**
     * Stays NONE until the first column or condition node reached sets it, and is switched to
     * FORMULA only while formula parameters are being rewritten.
     */
    NONE, COLUMNS, FORMULA, CRITERIA
  }

  /**
   * The root expression given to the last rewrite call.
   */
  protected SqlExpression expression;
  private SqlExpression result;
  /**
   * rewrite does not reset this, so a second rewrite on the same instance starts from whatever
   * state the previous walk left behind.
   */
  protected ClauseState state = ClauseState.NONE;

  protected ExpressionRewriter() {
  }

  /*
   * Convenience method for rewriting an expression
   * @return true if any rewrite took place, otherwise false.
   * @throws Exception if some error occurs when processing this expression
   */
  protected boolean rewrite(SqlExpression expression) throws Exception {
    this.expression = expression;
    // The rewritten root is kept in result so that callers can read it through getResult after
    // checking the returned flag.
    result = rewriteExpression(this.expression);
    // change happened if the expressions dont pass reference equality check
    return result != this.expression;
  }

  protected SqlExpression getResult() {
    return result;
  }

  /**
   * State is set only while it is NONE, so the outermost kind wins: for a condition a = b the node
   * sets CRITERIA first, and the columns inside it do not change it to COLUMNS. Expressions that
   * are neither columns nor condition nodes are returned as the same object.
   */
  protected SqlExpression rewriteExpression(SqlExpression expr)
      throws Exception {
    SqlExpression expr1 = expr;
    if (expr instanceof SqlColumn) {
      if (state == ClauseState.NONE)
        state = ClauseState.COLUMNS;
      expr1 = rewriteColumn((SqlColumn) expr);
    } else if (expr instanceof SqlConditionNode) {
      if (state == ClauseState.NONE)
        state = ClauseState.CRITERIA;
      expr1 = rewriteCondition((SqlConditionNode) expr);
    }
    return expr1;
  }

  protected SqlColumn rewriteColumn(SqlColumn col) throws Exception {
    // Column types without a branch below, such as wildcards, fall through and come back as the
    // same object, which counts as no change.
    SqlColumn c = col;
    if (col instanceof SqlGeneralColumn)
      c = rewriteGeneralColumn((SqlGeneralColumn) c);
    else if (col instanceof SqlFormulaColumn)
      c = rewriteFormulaColumn((SqlFormulaColumn) c);
    else if (col instanceof SqlOperationColumn)
      c = rewriteOperationColumn((SqlOperationColumn) c);
    else if (col instanceof SqlConstantColumn)
      c = rewriteConstantColumn((SqlConstantColumn) c);
    else if (col instanceof SqlSubQueryColumn)
      c = rewriteSubQueryColumn((SqlSubQueryColumn) c);
    return c;
  }

  /**
   * Hook for subclasses; returning the same object tells the callers that nothing changed.
   */
  protected SqlColumn rewriteGeneralColumn(SqlGeneralColumn col)
      throws Exception {
    return col;
  }

  /**
   * Always builds a new column, even when no parameter changed, so any formula column in the tree
   * makes rewrite report a change.
   */
  protected SqlColumn rewriteFormulaColumn(SqlFormulaColumn col)
      throws Exception {
    SqlCollection<SqlExpression> parameters = new SqlCollection<>();
    // The outer state is saved and restored around the loop, so parameters are rewritten under
    // FORMULA and the enclosing clause sees its own state again afterwards.
    ClauseState priorState = state;
    state = ClauseState.FORMULA;
    for (SqlExpression col1 : col.getParameters())
      parameters.add(rewriteExpression(col1));
    state = priorState;
    // The analytic subclass is checked so that its null policy is carried over; otherwise it would
    // be rebuilt as a plain formula column.
    if (col instanceof SqlAnalyticFormulaColumn)
      return new SqlAnalyticFormulaColumn(col.getColumnName(), col.getAlias(),
          parameters, col.hasAlias(), col.getOverClause(),
          ((SqlAnalyticFormulaColumn) col).getNullPolicy());
    else
      return new SqlFormulaColumn(col.getColumnName(), col.getAlias(),
          parameters, col.hasAlias(), col.getOverClause());
  }

  protected SqlColumn rewriteOperationColumn(SqlOperationColumn col)
      throws Exception {
    // The cast requires the column's expression to be an SqlOperationExpression; any other type
    // throws ClassCastException.
    SqlOperationExpression oe = (SqlOperationExpression) col.getExpr();
    SqlOperationExpression e = oe;
    SqlExpression oleft = oe.getLeft();
    SqlExpression oright = oe.getRight();
    SqlExpression left = rewriteExpression(oleft);
    SqlExpression right = rewriteExpression(oright);
    // A new operation is built only when an operand changed, and the column is rebuilt with its
    // alias only in that case, so unchanged columns keep their identity.
    if (left != oleft || right != oright)
      e = new SqlOperationExpression(oe.getOperator(), left, right);
    if (e != oe)
      return new SqlOperationColumn(col.getAlias(), e, col.hasAlias());
    else
      return col;
  }

  protected SqlColumn rewriteSubQueryColumn(SqlSubQueryColumn col)
      throws Exception {
    return col;
  }

  protected SqlColumn rewriteConstantColumn(SqlConstantColumn col)
      throws Exception {
    return col;
  }

  /**
   * Handles three node kinds, each rebuilt only when a child changed: logical pairs
   * (SqlCondition), comparisons (SqlCriteria) and negations (SqlConditionNot). Any other condition
   * node is returned unchanged.
   */
  protected SqlConditionNode rewriteCondition(SqlConditionNode criteria)
      throws Exception {
    if (criteria instanceof SqlCondition) {
      SqlCondition oc = (SqlCondition) criteria;
      SqlExpression oleft = oc.getLeft();
      SqlExpression left = rewriteExpression(oleft);
      SqlExpression oright = oc.getRight();
      SqlExpression right = rewriteExpression(oright);
      if (left != oleft || right != oright)
        return new SqlCondition(left, oc.getLogicOp(), right);
      else
        return criteria;
    } else if (criteria instanceof SqlCriteria) {
      SqlCriteria oc = (SqlCriteria) criteria;
      SqlExpression oleft = oc.getLeft();
      SqlExpression left = rewriteExpression(oleft);
      SqlExpression oright = oc.getRight();
      SqlExpression right = rewriteExpression(oright);
      if (left != oleft || right != oright)
        return new SqlCriteria(left, oc.getOperator(), oc.getCustomOp(), right,
            oc.getEscape());
      else
        return criteria;
    } else if (criteria instanceof SqlConditionNot) {
      SqlConditionNot oc = (SqlConditionNot) criteria;
      SqlExpression ocond = oc.getCondition();
      SqlExpression cond = rewriteExpression(ocond);
      if (cond != ocond)
        return new SqlConditionNot(cond);
    }
    return criteria;
  }

  /**
   * Joins two optional conditions with AND. For example, (null, x) gives x, (x, null) gives x,
   * both null gives null, and only two non-null inputs produce a new SqlCondition.
   */
  public static SqlExpression combineAnd(SqlExpression newExpr, SqlExpression expr) {
    if (newExpr != null && expr != null)
      return new SqlCondition(newExpr, SqlLogicalOperator.And, expr);
    if (newExpr != null)
      return newExpr;
    return expr;
  }

  /**
   * Same null handling as combineAnd, but with the logical operator supplied by the caller.
   */
  public static SqlExpression combine(SqlExpression newExpr, SqlExpression expr, SqlLogicalOperator op) {
    if (newExpr != null && expr != null)
      return new SqlCondition(newExpr, op, expr);
    if (newExpr != null)
      return newExpr;
    return expr;
  }

  /**
   * Appends a join at the end of joinTable's join chain. It recurses down to the last table,
   * attaches a new SqlJoin there with whereExpr as its condition, then rebuilds every table on the
   * way back up, copying alias, nested join, query, table-valued function, cross apply and pivot.
   * For example, A join B plus C gives A join (B join C). The input tables are not modified.
   */
  public static SqlTable addJoin(SqlTable joinTable, SqlTable table, JoinType joinType, boolean isEqui, boolean isComplex, SqlConditionNode whereExpr) {
    SqlJoin join, oldJoin, newJoin;
    SqlTable newTable;
    if (joinTable.getJoin() != null) {
      oldJoin = joinTable.getJoin();
      // The recursive result replaces the table argument, so the rebuilt inner table becomes the
      // target of the copied outer join.
      table = addJoin(oldJoin.getTable(), table, joinType, isEqui, isComplex, whereExpr);
      newJoin = new SqlJoin(oldJoin.getJoinType(), table, oldJoin.getCondition(), oldJoin.isEach(), oldJoin.hasOuter());
      newTable = SqlTable.createBuilder(joinTable.getCatalog(), joinTable.getSchema(), joinTable.getName())
        .setAlias(joinTable.getAlias())
        .setJoin(newJoin)
        .setNestedJoin(joinTable.getNestedJoin())
        .setQuery(joinTable.getQuery())
        .setTableValueFunction(joinTable.getTableValueFunction())
        .setCrossApply(joinTable.getCrossApply())
        .setPivot(joinTable.getPivot())
        .build();
      return newTable;
    }
    join = new SqlJoin(joinType, table, whereExpr, isComplex, isEqui);
    newTable = SqlTable.createBuilder(joinTable.getCatalog(), joinTable.getSchema(), joinTable.getName())
        .setAlias(joinTable.getAlias())
        .setJoin(join)
        .setNestedJoin(joinTable.getNestedJoin())
        .setQuery(joinTable.getQuery())
        .setTableValueFunction(joinTable.getTableValueFunction())
        .setCrossApply(joinTable.getCrossApply())
        .setPivot(joinTable.getPivot())
        .build();
    return newTable;
  }

  /**
   * Replaces the first join along the chain that equals oldJoin, rebuilding only the tables above
   * it. A null table or null oldJoin, or no match, returns the same table object, so callers can
   * detect a replacement by identity.
   */
  public static SqlTable replaceJoin(SqlTable table, SqlJoin oldJoin, SqlJoin newJoin) {
    if (null == table) {
      return table;
    }
    if (null == oldJoin) {
      return table;
    }
    if (oldJoin.equals(table.getJoin())) {
      return SqlTable.createBuilder(table.getCatalog(), table.getSchema(), table.getName())
          .setAlias(table.getAlias())
          .setJoin(newJoin)
          .setNestedJoin(table.getNestedJoin())
          .setQuery(table.getQuery())
          .setTableValueFunction(table.getTableValueFunction())
          .setCrossApply(table.getCrossApply())
          .setPivot(table.getPivot())
          .build();
    }
    else if (table.getJoin() != null) {
      SqlJoin t = table.getJoin();
      SqlTable t1 = t.getTable();
      SqlTable newT = replaceJoin(t1, oldJoin, newJoin);
      // An identity check: the outer table is rebuilt only when the recursion actually replaced
      // something below it.
      if (newT != t1) {
        return SqlTable.createBuilder(table.getCatalog(), table.getSchema(), table.getName())
            .setAlias(table.getAlias())
            .setJoin(new SqlJoin(t.getJoinType(), newT, t.getCondition(), t.isEach(), t.hasOuter()))
            .setNestedJoin(table.getNestedJoin())
            .setQuery(table.getQuery())
            .setTableValueFunction(table.getTableValueFunction())
            .setCrossApply(table.getCrossApply())
            .setPivot(table.getPivot())
            .build();
      }
    }

    return table;
  }

  /**
   * A static walk driven by rewriter. Each node is first offered to matches together with its
   * parent; on a match, combine's result replaces the whole subtree and that subtree is not
   * descended into. Children are visited with the current node as their parent; for example, in a
   * = 1 AND b = 2, the criteria a = 1 is visited with the AND condition as parent.
   */
  public static SqlExpression rewriteExpression(SqlExpression expr, SqlExpression parentCondition, SqlExpressionOperations rewriter) {

    if (rewriter.matches(expr, parentCondition)) {
      return rewriter.combine(expr, parentCondition);
    }
    else if (expr instanceof SqlCondition) {
      SqlCondition conditionEx = (SqlCondition) expr;
      SqlExpression oldExLeft = conditionEx.getLeft();
      SqlExpression oldExRight = conditionEx.getRight();
      SqlExpression newExLeft = ExpressionRewriter.rewriteExpression(oldExLeft, expr, rewriter);
      SqlExpression newExRight = ExpressionRewriter.rewriteExpression(oldExRight, expr, rewriter);
      if (newExLeft != conditionEx.getLeft() || newExRight != conditionEx.getRight()) {
        return new SqlCondition(newExLeft, conditionEx.getLogicOp(), newExRight);
      }
      else {
        return expr;
      }
    }
    else if (expr instanceof SqlConditionInSelect) {
      // Only the left operand is rewritten; the right-hand subquery is passed through untouched.
      SqlConditionInSelect conditionEx = (SqlConditionInSelect) expr;
      SqlExpression oldExLeft = conditionEx.getLeft();
      SqlExpression newExLeft = ExpressionRewriter.rewriteExpression(oldExLeft, expr, rewriter);
      if (newExLeft != oldExLeft) {
        return new SqlConditionInSelect(newExLeft, conditionEx.getRightQuery(), conditionEx.isAll(), conditionEx.getOperator());
      }
      return expr;
    }
    else if (expr instanceof SqlConditionExists) {
      // EXISTS nodes are never descended into; only combine can replace them.
      if (rewriter.matches(expr, parentCondition))
        return rewriter.combine(expr, parentCondition);
      else
        return expr;
    }
    else if (expr instanceof SqlConditionNot) {
      SqlConditionNot conditionEx = (SqlConditionNot) expr;
      SqlExpression nestedExpr = conditionEx.getCondition();
      SqlExpression newNestedExpr = ExpressionRewriter.rewriteExpression(nestedExpr, expr, rewriter);
      if (newNestedExpr != nestedExpr) {
        return new SqlConditionNot(newNestedExpr);
      }
      return expr;
    }
    else if (expr instanceof SqlCriteria) {
      SqlCriteria criteria = (SqlCriteria) expr;
      SqlExpression newLeft = ExpressionRewriter.rewriteExpression(criteria.getLeft(), expr, rewriter);
      SqlExpression newRight = ExpressionRewriter.rewriteExpression(criteria.getRight(), expr, rewriter);
      if (newLeft != criteria.getLeft() || newRight != criteria.getRight()) {
        return new SqlCriteria(newLeft, criteria.getOperator(), criteria.getCustomOp(), newRight, criteria.getEscape());
      }
      return expr;
    }
    else if (expr instanceof SqlFormulaColumn) {
      // changed is set as soon as any parameter comes back as a different object, and the formula
      // is rebuilt only then, unlike the instance method, which always rebuilds.
      boolean changed = false;
      SqlFormulaColumn formula = ((SqlFormulaColumn)expr);
      SqlCollection<SqlExpression> parameters = new SqlCollection<SqlExpression>();
      for (SqlExpression param : formula.getParameters()) {
        SqlExpression newParam = ExpressionRewriter.rewriteExpression(param, formula, rewriter);
        parameters.add(newParam);
        if (newParam != param)
          changed = true;
      }
      if (changed) {
        if (expr instanceof SqlAnalyticFormulaColumn) {
          SqlAnalyticFormulaColumn oldExpr = (SqlAnalyticFormulaColumn) expr;
          return new SqlAnalyticFormulaColumn(
            oldExpr.getColumnName(), oldExpr.getAlias(), parameters,
            oldExpr.hasAlias(), oldExpr.getOverClause(), oldExpr.getNullPolicy()
          );
        }
        else {
          return new SqlFormulaColumn(formula.getColumnName(), formula.getAlias(), parameters, formula.hasAlias(), formula.getOverClause());
        }
      }
      return expr;
    }
    else if (expr instanceof SqlOperationColumn) {
      SqlOperationColumn operationCol = ((SqlOperationColumn)expr);
      // The inner operation is walked with the column as its parent, and the column is rebuilt
      // with its alias only when the operation object changed.
      SqlExpression newExpr = rewriteOperation((SqlOperationExpression) operationCol.getExpr(), expr, rewriter);
      if (newExpr != operationCol.getExpr()) {
        return new SqlOperationColumn(operationCol.getAlias(), (SqlOperationExpression) newExpr, operationCol.hasAlias());
      }
      return expr;
    }
    else if (expr instanceof SqlOperationExpression) {
      // A bare operation expression already went through the matches check above, so here only its
      // operands are walked.
      return rewriteOperation((SqlOperationExpression) expr, parentCondition, rewriter);
    }
    else if (
      expr instanceof SqlWildcardColumn ||
      expr instanceof SqlConstantColumn ||
      expr instanceof SqlSubQueryColumn
    ) {
      // currently there is nothing to rewrite in these expressions
    }
    // Wildcard, constant and subquery columns, and any unhandled type, come back as the same
    // object.
    return expr;
  }

  /**
   * Both operands are visited with the operation itself as parent, and a new operation is built
   * only when either one changed.
   */
  private static SqlExpression rewriteOperation(SqlOperationExpression operation, SqlExpression parentCondition, SqlExpressionOperations rewriter) {
    SqlExpression oldExLeft = operation.getLeft();
    SqlExpression oldExRight = operation.getRight();
    SqlExpression newExLeft = ExpressionRewriter.rewriteExpression(oldExLeft, operation, rewriter);
    SqlExpression newExRight = ExpressionRewriter.rewriteExpression(oldExRight, operation, rewriter);
    if (newExLeft != oldExLeft || newExRight != oldExRight) {
      return new SqlOperationExpression(operation.getOperator(), newExLeft, newExRight);
    }
    else {
      return operation;
    }
  }

  /**
   * Checks each adjacent pair of tables against the same condition and stops at the first failure.
   * For example, [A, B, C] checks (A, B) and then (B, C). With fewer than two tables the loop does
   * not run and the result is true.
   */
  public static boolean canJoinAll(SqlConditionNode whereExpr, SqlCollection<SqlTable> tables) {
    boolean canJoinAll = true;
    for (int i = 0; i < tables.size()-1; i++) {
      canJoinAll = ExpressionRewriter.canJoinTables(whereExpr, tables.get(i), tables.get(i+1));
      if (!canJoinAll)
        break;
    }
    return canJoinAll;
  }

  // Returns true when it is possible to move where expression to left/right joins in cross products
  public static boolean canJoinTables(SqlConditionNode whereExpr, SqlTable leftTable, SqlTable rightTable) {

    // Anything other than an AND condition or a single criteria, such as OR, NOT or EXISTS, leaves
    // this false.
    boolean canJoinTables = false;

    if (whereExpr instanceof SqlCondition) {
      SqlCondition sqlCondition = (SqlCondition)whereExpr;
      // For an AND, one flat side that links the two tables is enough; the right side is tried
      // only when the left did not succeed.
      if (sqlCondition.getLogicOp() == SqlLogicalOperator.And) {
        SqlExpression leftCondition = sqlCondition.getLeft();
        SqlExpression rightCondition = sqlCondition.getRight();
        if (leftCondition instanceof SqlConditionNode && ExpressionRewriter.isFlatCondition((SqlConditionNode) leftCondition)) {
          canJoinTables = ExpressionRewriter.canJoinTables((SqlConditionNode) leftCondition, leftTable, rightTable);
        }
        if (!canJoinTables && rightCondition instanceof SqlConditionNode && ExpressionRewriter.isFlatCondition((SqlConditionNode) rightCondition)) {
          canJoinTables = ExpressionRewriter.canJoinTables((SqlConditionNode) rightCondition, leftTable, rightTable);
        }
      }
    }
    else if (whereExpr instanceof SqlCriteria) {

      // For a flat criteria: two simple tables must appear in its column aliases; a simple table
      // paired with a nested-query table passes; two non-simple tables pass only when both are
      // nested-query tables.
      if (ExpressionRewriter.isFlatCondition(whereExpr)) {
        if (SqlUtilities.isSimpleTable(leftTable) && SqlUtilities.isSimpleTable(rightTable)) {
          canJoinTables = matchesAliases((SqlCriteria) whereExpr, leftTable.getAlias(), rightTable.getAlias());
        }
        else if (SqlUtilities.isSimpleTable(leftTable)) {
          if (rightTable.isNestedQueryTable()) {
            canJoinTables = true;
          }
        }
        else if (SqlUtilities.isSimpleTable(rightTable)) {
          if (leftTable.isNestedQueryTable()) {
            canJoinTables = true;
          }
        }
        else {

          if (leftTable.isNestedQueryTable() && rightTable.isNestedQueryTable()) {
            canJoinTables = true;
          }
        }
      }
    }

    return canJoinTables;
  }

  /**
   * Both operands are cast to SqlColumn, so non-column operands throw; the isFlatCondition check
   * before the call in canJoinTables ensures general columns. The aliases match in either order,
   * so a.x = b.y matches both (a, b) and (b, a), and the comparison ignores case.
   */
  public static boolean matchesAliases(SqlCriteria expr, String aliasA, String aliasB) {
    boolean result = false;
    SqlColumn left = (SqlColumn)expr.getLeft();
    SqlColumn right = (SqlColumn)expr.getRight();
    if (left.getTable() != null && StringUtils3.equalsIgnoreCase(aliasA , left.getTable().getAlias()) &&
      right.getTable() != null && StringUtils3.equalsIgnoreCase(aliasB, right.getTable().getAlias())) {
        result = true;
    }
    else if (left.getTable() != null && right.getTable() != null &&
      StringUtils3.equalsIgnoreCase(aliasA , right.getTable().getAlias()) &&
      StringUtils3.equalsIgnoreCase(aliasB, left.getTable().getAlias())) {
        result = true;
    }

    return result;
  }

  // Returns true when condition does not have nested queries in it
  public static boolean isFlatCondition(SqlConditionNode conditionNode) {
    // Starts as true, so condition node types not handled below, such as NOT or EXISTS, count as
    // flat.
    boolean isFlat = true;
    if (conditionNode instanceof SqlCriteria) {
      SqlCriteria criteria = (SqlCriteria) conditionNode;
      SqlExpression left = criteria.getLeft();
      SqlExpression right = criteria.getRight();
      // A criteria is flat only when both sides are general columns; a column compared with a
      // constant or a subquery is not.
      if (left instanceof SqlGeneralColumn && right instanceof SqlGeneralColumn)
        isFlat = true;
      else
        isFlat = false; //subqueries
    }
    else if (conditionNode instanceof SqlCondition) {
      SqlCondition condition = (SqlCondition) conditionNode;
      // An OR is treated as flat without looking at its branches, while an AND needs both sides
      // flat. The casts assume that the children of an AND are condition nodes.
      if (SqlLogicalOperator.Or == condition.getLogicOp()) {
        isFlat = true;
      }
      else {
        isFlat = isFlatCondition(((SqlConditionNode) condition.getLeft()));
        if (isFlat)
          isFlat = isFlatCondition(((SqlConditionNode) condition.getRight()));
      }
    }

    return isFlat;
  }

  /**
   * Sorts the conjuncts of expr into optimal ones (equalities between two table-qualified general
   * columns) and everything else. For ((a.x = b.y AND (c.z = 1 OR d.w = 2)) AND e.v = f.u), walked
   * left to right: a.x = b.y is collected first, the OR then moves it to the non-optimal list with
   * itself, and e.v = f.u ends up alone in the optimal list.
   */
  public static void splitCriteria(SqlExpression expr, SqlCollection<SqlCriteria> optimalConditions, SqlCollection<SqlConditionNode> nonOptimalConditions) {
    if (expr instanceof SqlCondition) {
      SqlCondition condition = (SqlCondition) expr;
      if (condition.getLogicOp() == SqlLogicalOperator.And) {
        splitCriteria(condition.getLeft(), optimalConditions, nonOptimalConditions);
        splitCriteria(condition.getRight(), optimalConditions, nonOptimalConditions);
      }
      else {
        // Any OR moves the optimal equalities collected so far, and the OR group itself, to the
        // non-optimal conditions, but later AND branches may add new ones.
        for (int i = 0; i < optimalConditions.size(); i++)
          nonOptimalConditions.add(optimalConditions.get(i));
        optimalConditions.clear();
        nonOptimalConditions.add(condition);
      }
    }
    else if (expr instanceof SqlCriteria) {
      SqlCriteria sqlCriteria = (SqlCriteria)expr;
      if (sqlCriteria.getOperator() == ComparisonType.EQUAL) {
        // Both sides must be general columns with a table; a.x = 5, or a.x compared with a column
        // that has no table, is non-optimal.
        if (sqlCriteria.getLeft() instanceof SqlGeneralColumn &&
          ((SqlGeneralColumn) sqlCriteria.getLeft()).getTable() != null &&
          sqlCriteria.getRight() instanceof SqlGeneralColumn &&
          ((SqlGeneralColumn) sqlCriteria.getRight()).getTable() != null) {
            optimalConditions.add((SqlCriteria) expr);
        }
        else {
          nonOptimalConditions.add((SqlCriteria) expr);
        }
      }
      else {
        nonOptimalConditions.add((SqlCriteria) expr);
      }
    }
    else if (expr instanceof SqlConditionNode) {
      // Other condition nodes, such as NOT or EXISTS, go to the non-optimal list; expressions that
      // are not condition nodes are not added to either list.
      nonOptimalConditions.add((SqlConditionNode) expr);
    }
  }
}
