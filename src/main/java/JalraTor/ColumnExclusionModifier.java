/*
 * Rewrites a SQL tree so that filter conditions naming any of the given columns drop out. In the
 * criteria clause, a column whose name matches one of them, ignoring case, becomes null, and
 * modifyCondition prunes the nodes around it. A comparison that loses either side is removed
 * whole, while a logical pair that loses one side keeps the other.
 */
package JalraTor;

import cdata.sql.CLAUSE_TYPE;
import cdata.sql.SqlCondition;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlExpression;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlModifier;

/**
 * 从条件中移除引用被排除列的表达式.
 */
class ColumnExclusionModifier extends SqlModifier {
    private String[] excludedColumns;

    public ColumnExclusionModifier(String[] columnNames) {
        excludedColumns = columnNames;
    }

    @Override
    protected SqlExpression modifyExpression(SqlExpression expression) throws Exception {
        // Only the criteria clause is touched; columns elsewhere, such as in the select list, pass
        // on to the base handling.
        if (CLAUSE_TYPE.CRITERIA == this.clause) {
            if (expression instanceof SqlGeneralColumn) {
                SqlGeneralColumn column = (SqlGeneralColumn)expression;
                String colName = column.getColumnName();

                for (String name : this.excludedColumns) {
                    if (StringUtils3.equalsIgnoreCase(name, colName)) {
                        return null;
                    }
                }
            }
        }

        return super.modifyExpression(expression);
    }

    @Override
    protected SqlConditionNode modifyCondition(SqlConditionNode node) throws Exception {
        SqlExpression left;
        SqlExpression right;
        if (node instanceof SqlCondition) {
            SqlCondition condition = (SqlCondition)node;
            left = this.modifyExpression(condition.getLeft());
            right = this.modifyExpression(condition.getRight());
            // When neither side changed, the same node is returned and no new node is built.
            if (left == condition.getLeft() && right == condition.getRight()) {
                return condition;
            } else if (left != null && right != null) {
                return new SqlCondition(left, condition.getLogicOp(), right);
            } else {
                // A pair whose left side came back null returns its right side alone, and the
                // reverse; with both sides removed the result is null.
                return (SqlConditionNode)(left != null ? left : (right != null ? right : null));
            }
        } else if (node instanceof SqlCriteria) {
            SqlCriteria criteria = (SqlCriteria)node;
            left = this.modifyExpression(criteria.getLeft());
            right = this.modifyExpression(criteria.getRight());
            if (left == criteria.getLeft() && right == criteria.getRight()) {
                return criteria;
            } else {
                // A comparison with a removed side is dropped, e.g. "X = 1" with X excluded
                // becomes null.
                return left != null && right != null ? new SqlCriteria(left, criteria.getOperator(), right) : null;
            }
        } else {
            return super.modifyCondition(node);
        }
    }
}
