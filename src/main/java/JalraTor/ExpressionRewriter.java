package JalraTor;

import cdata.sql.SqlAnalyticFormulaColumn;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlCondition;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlConditionNot;
import cdata.sql.SqlConstantColumn;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlOperationColumn;
import cdata.sql.SqlOperationExpression;
import cdata.sql.SqlSubQueryColumn;

/**
 * Walks a SQL expression tree, rebuilding only nodes whose children changed, so unchanged subtrees
 * keep their identity.
 */
abstract class ExpressionRewriter {
  /**
   * The kind of expression the rewriter is currently inside of.
   */
  public enum ClauseState {
    NONE, COLUMNS, FORMULA, CRITERIA
  }

  protected SqlExpression expression;
  private SqlExpression result;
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
    result = rewriteExpression(this.expression);
    // change happened if the expressions dont pass reference equality check
    return result != this.expression;
  }

  protected SqlExpression getResult() {
    return result;
  }

  protected SqlExpression rewriteExpression(SqlExpression expr)
      throws Exception {
    SqlExpression expr1 = expr;
    // The state is set only by the outermost expression; nested nodes keep the clause kind of
    // their root.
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

  protected SqlColumn rewriteGeneralColumn(SqlGeneralColumn col)
      throws Exception {
    return col;
  }

  /**
   * Always builds a new column, even when no parameter changed, so rewrite reports a change for
   * any formula.
   */
  protected SqlColumn rewriteFormulaColumn(SqlFormulaColumn col)
      throws Exception {
    SqlCollection<SqlExpression> parameters = new SqlCollection<>();
    // FORMULA applies only while parameters are visited, then the outer state is restored.
    ClauseState priorState = state;
    state = ClauseState.FORMULA;
    for (SqlExpression col1 : col.getParameters())
      parameters.add(rewriteExpression(col1));
    state = priorState;
    // The analytic subtype is rebuilt as itself so its null policy is not lost.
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
    // Assumes the operation column wraps an SqlOperationExpression; any other expression throws
    // ClassCastException.
    SqlOperationExpression oe = (SqlOperationExpression) col.getExpr();
    SqlOperationExpression e = oe;
    SqlExpression oleft = oe.getLeft();
    SqlExpression oright = oe.getRight();
    SqlExpression left = rewriteExpression(oleft);
    SqlExpression right = rewriteExpression(oright);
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
}
