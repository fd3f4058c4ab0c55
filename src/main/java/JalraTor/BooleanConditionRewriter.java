package JalraTor;

import cdata.sql.ComparisonType;
import cdata.sql.SqlCondition;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlConditionNot;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlExpression;
import cdata.sql.SqlValue;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;

/**
 * Turns bare expressions used as operands of AND/OR or NOT into explicit "expression IS TRUE"
 * conditions, so every operand is a real predicate.
 */
class BooleanConditionRewriter extends ExpressionRewriter {

    @Override
    protected SqlConditionNode rewriteCondition(SqlConditionNode c) throws Exception {
        if (c instanceof SqlCondition) {
            SqlCondition cond = (SqlCondition) c;
            // add predicate if left sql expression is not a sql condition
            SqlConditionNode left;
            // Nested conditions are rewritten recursively. Any other operand is wrapped, for
            // example "a AND b > 1" becomes "(a IS TRUE) AND (b > 1)".
            if (cond.getLeft() instanceof SqlConditionNode) {
                left = rewriteCondition((SqlConditionNode) cond.getLeft());
            } else {
                // create condition: expression IS TRUE
                left = new SqlCriteria(cond.getLeft(), ComparisonType.IS, "PREDICT TRUE",
                        new SqlValueExpression(SqlValue.getTrueValueInstance()));
            }
            // add predicate if right sql expression is not a sql condition
            SqlConditionNode right;
            if (cond.getRight() instanceof SqlConditionNode) {
                right = rewriteCondition((SqlConditionNode) cond.getRight());
            } else {
                // create condition: expression IS TRUE
                right = new SqlCriteria(cond.getRight(), ComparisonType.IS, "PREDICT TRUE",
                        new SqlValueExpression(SqlValue.getTrueValueInstance()));
            }
            // check if any of the parameters changed
            if (left != cond.getLeft() || right != cond.getRight()) {
                // create new expression
                return new SqlCondition(left, cond.getLogicOp(), right);
            } else {
                // same expression
                return cond;
            }
        } else if (c instanceof SqlConditionNot) {
            // get sql expression
            SqlExpression cond = ((SqlConditionNot) c).getCondition();
            // check if condition is condition node
            if (!(cond instanceof SqlConditionNode)) {
                // create value
                SqlValue trueValue = new SqlValue(SqlValueType.BOOLEAN, "TRUE");
                // create condition: NOT (expression IS TRUE)
                return new SqlConditionNot(new SqlCriteria(cond, ComparisonType.IS, "PREDICT TRUE",
                        new SqlValueExpression(trueValue)));
            } else {
                // rewrite nested condition, keeping the same node if nothing changed
                SqlConditionNode inner = rewriteCondition((SqlConditionNode) cond);
                return inner != cond ? new SqlConditionNot(inner) : c;
            }
        } else {
            // expression not from expected type
            return super.rewriteCondition(c);
        }
    }

}
