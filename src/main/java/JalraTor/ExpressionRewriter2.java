package JalraTor;

import cdata.sql.SqlColumn;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlOperationColumn;
import cdata.sql.SqlOperationExpression;
import cdata.sql.SqlOperationType;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;

/**
 * Rewrites each NEGATE(x) in an expression as the operation 0 - x, so that an expression holding
 * operations can be pushed down with its negations. The operands of operation expressions are
 * rewritten as well.
 */
class ExpressionRewriter2 extends ExpressionRewriter {
  private static final String NEGATE_NAME = "NEGATE";

  @Override
  protected SqlExpression rewriteExpression(SqlExpression expr) throws Exception {
    if (expr instanceof SqlOperationExpression) {
      SqlOperationExpression oe = (SqlOperationExpression) expr;
      SqlExpression left = rewriteExpression(oe.getLeft());
      SqlExpression right = rewriteExpression(oe.getRight());
      if (left != oe.getLeft() || right != oe.getRight())
        return new SqlOperationExpression(oe.getOperator(), left, right);
      return expr;
    }
    return super.rewriteExpression(expr);
  }

  @Override
  protected SqlColumn rewriteFormulaColumn(SqlFormulaColumn col) throws Exception {
    if (StringUtils3.equalsIgnoreCase(NEGATE_NAME, col.getColumnName()) && col.getParameters().size() == 1) {
      SqlExpression operand = rewriteExpression(col.getParameters().get(0));
      SqlOperationExpression negated = new SqlOperationExpression(SqlOperationType.MINUS,
          new SqlValueExpression(SqlValueType.NUMBER, "0"), operand);
      return new SqlOperationColumn(col.getAlias(), negated, col.hasAlias());
    }
    return super.rewriteFormulaColumn(col);
  }
}
