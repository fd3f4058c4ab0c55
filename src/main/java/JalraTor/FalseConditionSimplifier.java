/*
 * Rewrites SQL trees by folding constant sub-expressions to the shared true, false or null value
 * expressions and dropping the constant side of AND-with-true and OR-with-false. SqlModifier
 * drives the walk; modifyExpression and modifyCondition send condition nodes to
 * simplifyExpression, and modifyColumn reaches into formula parameters so conditions inside
 * function calls are simplified too. Rewrites build new nodes and return unchanged subtrees as the
 * same objects, so change is detected by reference comparison.
 */
package JalraTor;

import cdata.sql.ComparisonType;
import cdata.sql.SqlAnalyticFormulaColumn;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlCondition;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlConditionNot;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlLogicalOperator;
import cdata.sql.SqlModifier;
import cdata.sql.SqlValue;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;

import java.util.Iterator;

public class FalseConditionSimplifier extends SqlModifier {
    /**
     * Shared criteria with a FALSE comparison and no operands, used wherever a whole condition
     * simplifies to false or null.
     */
    private static final SqlConditionNode FALSE_CONDITION = new SqlCriteria(null, ComparisonType.FALSE, null);

    @Override // cdata.sql.SqlModifier
    protected SqlExpression modifyExpression(SqlExpression expression) throws Exception {
        if (expression instanceof SqlConditionNode) {
            return simplifyExpression(expression);
        }
        return super.modifyExpression(expression);
    }

    @Override // cdata.sql.SqlModifier
    protected SqlColumn modifyColumn(SqlColumn column) throws Exception {
        SqlFormulaColumn formula;
        if (column instanceof SqlFormulaColumn) {
            SqlFormulaColumn formula2 = (SqlFormulaColumn) column;
            SqlCollection params = formula2.getParameters();
            boolean changed = false;
            SqlCollection collection = new SqlCollection();
            Iterator it = params.iterator();
            while (it.hasNext()) {
                SqlExpression expr = (SqlExpression) it.next();
                SqlExpression modifyExpression = modifyExpression(expr);
                if (modifyExpression != expr) {
                    changed = true;
                }
                collection.add(modifyExpression);
            }
            if (!changed) {
                formula = formula2;
            } else if (column instanceof SqlAnalyticFormulaColumn) {
                SqlAnalyticFormulaColumn analyticFormulaColumn = (SqlAnalyticFormulaColumn) column;
                formula = new SqlAnalyticFormulaColumn(analyticFormulaColumn.getColumnName(), analyticFormulaColumn.getAlias(), collection, analyticFormulaColumn.hasAlias(), analyticFormulaColumn.getOverClause(), analyticFormulaColumn.getNullPolicy());
            } else {
                formula = new SqlFormulaColumn(formula2.getColumnName(), formula2.getAlias(), collection, formula2.hasAlias(), formula2.getOverClause());
            }
            return formula;
        }
        return super.modifyColumn(column);
    }

    @Override // cdata.sql.SqlModifier
    protected SqlConditionNode modifyCondition(SqlConditionNode condition) throws Exception {
        if (condition == null) {
            return null;
        }
        SqlExpression result = simplifyExpression(condition);
        if (result instanceof SqlConditionNode) {
            return (SqlConditionNode) result;
        }
        // The true value means the filter always holds, so it is removed by returning null;
        // identity comparison works because simplifyExpression returns the singleton instances.
        // False, null or any other non-condition result becomes FALSE_CONDITION.
        if (result == SqlValueExpression.getTrueValueInstance()) {
            return null;
        }
        return FALSE_CONDITION;
    }

    private SqlExpression simplifyExpression(SqlExpression expression) throws Exception {
        // A fully constant expression is evaluated once; a SQL NULL result stays null rather than
        // false, and a value not readable as a boolean counts as false.
        if (expression.isEvaluatable()) {
            SqlValue evaluate = expression.evaluate();
            if (evaluate == SqlValue.getNullValueInstance()) {
                return SqlValueExpression.getNullValueInstance();
            }
            if (evaluate.getValueAsBool(false)) {
                return SqlValueExpression.getTrueValueInstance();
            }
            return SqlValueExpression.getFalseInstance();
        }
        if (!(expression instanceof SqlCondition)) {
            // Comparisons and NOT are not simplified themselves; their operands go back through
            // modifyExpression, and the node is rebuilt, keeping operator, custom operator and
            // escape, only when an operand changed.
            if (expression instanceof SqlCriteria) {
                SqlCriteria criteria = (SqlCriteria) expression;
                SqlExpression left = criteria.getLeft();
                SqlExpression right = criteria.getRight();
                SqlExpression modifiedLeft = modifyExpression(left);
                SqlExpression modifiedRight = modifyExpression(right);
                if (left != modifiedLeft || right != modifiedRight) {
                    return new SqlCriteria(modifiedLeft, criteria.getOperator(), criteria.getCustomOp(), modifiedRight, criteria.getEscape());
                }
            } else if (expression instanceof SqlConditionNot) {
                SqlExpression condition = ((SqlConditionNot) expression).getCondition();
                SqlExpression modifiedCondition = modifyExpression(condition);
                if (condition != modifiedCondition) {
                    return new SqlConditionNot(modifiedCondition);
                }
            }
            return expression;
        }
        SqlCondition condition2 = (SqlCondition) expression;
        SqlExpression left2 = condition2.getLeft();
        SqlExpression right2 = condition2.getRight();
        SqlExpression simplifiedLeft = simplifyExpression(left2);
        SqlExpression simplifiedRight = simplifyExpression(right2);
        // Only AND-true and OR-false are applied, and only when exactly one side is constant: x =
        // 1 AND TRUE gives x = 1, FALSE OR y > 2 gives y > 2. AND with a false side, OR with a
        // true side, and nodes where no rule fires are returned unchanged, children included.
        if (SqlLogicalOperator.And == condition2.getLogicOp()) {
            if (simplifiedLeft.isEvaluatable() && !simplifiedRight.isEvaluatable()) {
                if (isTrueValue(simplifiedLeft)) {
                    return simplifiedRight;
                }
            } else if (!simplifiedLeft.isEvaluatable() && simplifiedRight.isEvaluatable() && isTrueValue(simplifiedRight)) {
                return simplifiedLeft;
            }
        } else if (SqlLogicalOperator.Or == condition2.getLogicOp()) {
            if (simplifiedLeft.isEvaluatable() && !simplifiedRight.isEvaluatable()) {
                if (isFalseValue(simplifiedLeft)) {
                    return simplifiedRight;
                }
            } else if (!simplifiedLeft.isEvaluatable() && simplifiedRight.isEvaluatable() && isFalseValue(simplifiedRight)) {
                return simplifiedLeft;
            }
        }
        return expression;
    }

    /**
     * Only a BOOLEAN-typed value can count; the fallback true given to getValueAsBool makes an
     * unreadable value not false, and evaluation errors are swallowed as false. isTrueValue
     * mirrors this with fallback false.
     */
    private static boolean isFalseValue(SqlExpression expression) {
        boolean result = false;
        try {
            SqlValue value = expression.evaluate();
            if (value != null && SqlValueType.BOOLEAN == value.getValueType()) {
                result = false == value.getValueAsBool(true);
            }
        } catch (Exception e) {
        }
        return result;
    }

    private static boolean isTrueValue(SqlExpression expression) {
        boolean result = false;
        try {
            SqlValue value = expression.evaluate();
            if (value != null && SqlValueType.BOOLEAN == value.getValueType()) {
                result = true == value.getValueAsBool(false);
            }
        } catch (Exception e) {
        }
        return result;
    }
}
