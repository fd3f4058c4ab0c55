package JalraTor;

import cdata.sql.CLAUSE_TYPE;
import cdata.sql.ColumnInfo;
import cdata.sql.ComparisonType;
import cdata.sql.SqlColumn;
import cdata.sql.SqlCondition;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlExpression;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlLogicalOperator;
import cdata.sql.SqlModifier;
import cdata.sql.SqlTable;

import java.util.Hashtable;

/**
 * Strips criteria that refer to non-key columns of the given table and simplifies the conditions
 * left behind. An OR that keeps one side is left whole.
 */
class KeyColumnFilter extends SqlModifier {

    private final Hashtable<String, CachedColumns> keyInfos;
    private final SqlTable table;

    public KeyColumnFilter(
            Hashtable<String, CachedColumns> keyInfos,
            SqlTable table) {
        this.keyInfos = keyInfos;
        this.table = table;
    }

    @Override
    protected SqlColumn modifyColumn(SqlColumn value) throws Exception {
        // Only plain columns inside criteria are checked; tables without key information pass
        // through unchanged.
        if (CLAUSE_TYPE.CRITERIA == clause
                && value instanceof SqlGeneralColumn) {
            // We need to look up the column and validate
            String keyName = StringUtils3.normalizeName(table.getName());
            if (keyInfos.containsKey(keyName)) {
                ColumnInfo info = keyInfos.get(keyName).getColumn(value.getColumnName());
                if (null == info || !info.getIsKey()) {
                    // Column wasn't found or isn't a key column
                    return null;
                }
            }
        }

        return super.modifyColumn(value);
    }

    @Override
    protected SqlConditionNode modifyCondition(SqlConditionNode node) throws Exception {
        if (node instanceof SqlCondition) {
            SqlCondition cond = (SqlCondition) node;

            // Both sides are modified first; a null result means that branch was dropped.
            SqlExpression left = modifyExpression(cond.getLeft());
            SqlExpression right = modifyExpression(cond.getRight());
            if (left == cond.getLeft() && right == cond.getRight()) {
                // For two unchanged criteria on the same column joined by AND, with the name
                // compared case-insensitively, one side is kept and the other dropped. An EQUAL on
                // the left wins, then an EQUAL on the right; otherwise both stay.
                if (SqlLogicalOperator.And == cond.getLogicOp()
                        && left instanceof SqlCriteria && right instanceof SqlCriteria) {
                    SqlCriteria leftCrit = (SqlCriteria) left;
                    SqlCriteria rightCrit = (SqlCriteria) right;
                    if (leftCrit.getLeft() instanceof SqlGeneralColumn
                            && rightCrit.getLeft() instanceof SqlGeneralColumn) {
                        SqlGeneralColumn leftCol = (SqlGeneralColumn) leftCrit.getLeft();
                        SqlGeneralColumn rightCol = (SqlGeneralColumn) rightCrit.getLeft();

                        if (StringUtils3.equalsIgnoreCase(
                                leftCol.getColumnName(), rightCol.getColumnName())) {
                            if (leftCrit.getOperator() == ComparisonType.EQUAL) {
                                return leftCrit;
                            } else if (rightCrit.getOperator() == ComparisonType.EQUAL) {
                                return rightCrit;
                            }
                        }
                    }
                }
                return cond;
            } else if (null != left && null != right) {
                return new SqlCondition(left, cond.getLogicOp(), right);
            } else if (SqlLogicalOperator.Or == cond.getLogicOp()
                    && (null != left || null != right)) {
                // The kept side alone would match fewer rows than the OR, so the OR stays whole.
                return cond;
            } else if (null != left) {
                return (SqlConditionNode) left;
            } else if (null != right) {
                return (SqlConditionNode) right;
            }
            // Both sides dropped, so the whole condition is removed.
            return null;
        } else if (node instanceof SqlCriteria) {
            SqlCriteria crit = (SqlCriteria) node;
            SqlExpression left = modifyExpression(crit.getLeft());
            SqlExpression right = modifyExpression(crit.getRight());
            if (left == crit.getLeft()
                    && right == crit.getRight()) {
                return crit;
            } else if (null != left && null != right) {
                return new SqlCriteria(left, crit.getOperator(), right);
            }
            // A criterion loses either operand and is removed as a whole.
            return null;
        }

        return super.modifyCondition(node);
    }
}
