/*
 * Rewrites SQL condition trees so that a comparison written value-first is put column-first, with
 * its operator mirrored so that it keeps its meaning. modifyCondition hands each condition to
 * invertComparisons, which descends through logical nodes and rebuilds them around their rewritten
 * children.
 */
package JalraTor;

import cdata.sql.ComparisonType;
import cdata.sql.SqlCondition;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlExpression;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlModifier;
import cdata.sql.SqlValueExpression;

public class ComparisonReverser extends SqlModifier
{
    @Override
    protected SqlConditionNode modifyCondition(final SqlConditionNode node) throws Exception {
        return invertComparisons(node);
    }
    
    private static SqlConditionNode invertComparisons(final SqlConditionNode n) throws Exception {
        SqlConditionNode result = n;
        if (n instanceof SqlCondition) {
            final SqlCondition con = (SqlCondition)n;
            SqlExpression left = con.getLeft();
            SqlExpression right = con.getRight();
            // Operands that are themselves condition nodes are rewritten recursively; other
            // operands are kept as they are.
            if (left instanceof SqlConditionNode) {
                left = invertComparisons((SqlConditionNode) left);
            }
            if (right instanceof SqlConditionNode) {
                right = invertComparisons((SqlConditionNode)right);
            }
            // A new SqlCondition is built with the same logic operator even when neither side
            // changed.
            result = new SqlCondition(left, con.getLogicOp(), right);
        }
        else if (n instanceof SqlCriteria) {
            final SqlCriteria criteria = (SqlCriteria)n;
            // Only value-on-left, column-on-right criteria are rewritten; column-first criteria
            // and operators outside the six cases below are returned unchanged.
            if (criteria.getRight() instanceof SqlGeneralColumn && criteria.getLeft() instanceof SqlValueExpression) {
                switch (criteria.getOperator()) {
                    case EQUAL: {
                        result = new SqlCriteria(criteria.getRight(), ComparisonType.EQUAL, criteria.getLeft());
                        break;
                    }
                    case BIGGER_EQUAL: {
                        result = new SqlCriteria(criteria.getRight(), ComparisonType.SMALLER_EQUAL, criteria.getLeft());
                        break;
                    }
                    // The operator is mirrored, not negated: 5 > Age becomes Age < 5, which
                    // selects the same rows.
                    case BIGGER: {
                        result = new SqlCriteria(criteria.getRight(), ComparisonType.SMALLER, criteria.getLeft());
                        break;
                    }
                    case SMALLER_EQUAL: {
                        result = new SqlCriteria(criteria.getRight(), ComparisonType.BIGGER_EQUAL, criteria.getLeft());
                        break;
                    }
                    case SMALLER: {
                        result = new SqlCriteria(criteria.getRight(), ComparisonType.BIGGER, criteria.getLeft());
                        break;
                    }
                    case NOT_EQUAL: {
                        result = new SqlCriteria(criteria.getRight(), ComparisonType.NOT_EQUAL, criteria.getLeft());
                        break;
                    }
                }
            }
        }
        return result;
    }
}
