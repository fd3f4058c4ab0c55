/*
 * Rewrites a statement's criteria to drop columns that the cached table metadata marks as unusable
 * in a WHERE clause, then prunes what those removals leave behind. modifyColumn returns null for
 * such a column. modifyCondition rebuilds each logical condition or comparison from its modified
 * sides, collapsing or removing nodes whose sides disappeared.
 */
package JalraTor;

import cdata.sql.CLAUSE_TYPE;
import cdata.sql.ColumnInfo;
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

public class ColumnVisibilityModifier extends SqlModifier {

    private final Hashtable<String, CachedColumns> tableInfos;

    private final boolean hideInvalidColumns;

    private final SqlTable table;

    public ColumnVisibilityModifier(Hashtable<String, CachedColumns> tableInfos, SqlTable table, boolean hideInvalidColumns) {
        this.tableInfos = tableInfos;
        this.hideInvalidColumns = hideInvalidColumns;
        this.table = table;
    }

    @Override
    protected SqlColumn modifyColumn(SqlColumn column) throws Exception {
        boolean isHiddenColumn = false;
        // Only general columns inside the criteria clause are checked; every other column goes to
        // the base modifier unchanged.
        if (CLAUSE_TYPE.CRITERIA == this.clause && column instanceof SqlGeneralColumn) {
            boolean isKey = false;
            // The table name is normalized before lookup, so tableInfos keys must be stored in the
            // same normalized form.
            String tableName = StringUtils3.normalizeIdentifier(this.table.getName());
            if (this.tableInfos.containsKey(tableName)) {
                ColumnInfo ci = this.tableInfos.get(tableName).getColumn(column.getColumnName());
                // A column is usable when it is a key or its IsValidInWhere extra info reads as
                // true; a column unknown to the cache (ci null) is not usable.
                isKey = ci != null && (ci.getIsKey() || StringUtils3.toBoolean(ci.getExtraInfo("IsValidInWhere"), false));
                // With hideInvalidColumns false nothing is hidden, and a table absent from
                // tableInfos keeps all its columns.
                isHiddenColumn = !isKey && hideInvalidColumns;
            }
        }
        return isHiddenColumn ? null : super.modifyColumn(column);
    }

    @Override
    protected SqlConditionNode modifyCondition(SqlConditionNode condition) throws Exception {
        // When one side of an AND is removed, the surviving side replaces the whole node; an OR
        // that loses one side stays whole. If both go, the node becomes null.
        if (condition instanceof SqlCondition) {
            SqlCondition cond = (SqlCondition) condition;
            SqlExpression left = modifyExpression(cond.getLeft());
            SqlExpression right = modifyExpression(cond.getRight());
            // Identity comparison: the node is rebuilt only when a side was replaced or removed,
            // so unchanged conditions keep their original object.
            if (left != cond.getLeft() || right != cond.getRight()) {
                if (left != null && right != null) {
                    condition = new SqlCondition(left, cond.getLogicOp(), right);
                } else if (cond.getLogicOp() == SqlLogicalOperator.Or && (left != null || right != null)) {
                    // The kept side alone would match fewer rows than the OR.
                    condition = cond;
                } else if (left != null) {
                    condition = (SqlConditionNode) left;
                } else if (right != null) {
                    condition = (SqlConditionNode) right;
                } else {
                    condition = null;
                }
            }
            return condition;
        } else if (condition instanceof SqlCriteria) {
            SqlCriteria crit = (SqlCriteria) condition;
            SqlExpression left = modifyExpression(crit.getLeft());
            SqlExpression right = modifyExpression(crit.getRight());
            if (left != crit.getLeft() || right != crit.getRight()) {
                if (left != null && right != null) {
                    condition = new SqlCriteria(left, crit.getOperator(), right);
                } else {
                    // A comparison that lost either side cannot stand, so it is dropped by
                    // returning null.
                    condition = null;
                }
            }
            return condition;
        } else {
            return super.modifyCondition(condition);
        }
    }
}
