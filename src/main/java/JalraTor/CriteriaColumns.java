/*
 * Walks a SQL condition tree depth first and gathers the SqlGeneralColumn nodes it reaches into
 * one list. Conditions, expressions, select statements and tables call each other recursively. As
 * a result, columns inside operands, formula parameters, subqueries, EXISTS and IN-subselects,
 * unions, join conditions and joined tables are all included. Null conditions, expressions and
 * statements, and node kinds with no branch, add nothing. Duplicates are kept, in visiting order.
 */
package JalraTor;

import cdata.sql.SqlColumn;
import cdata.sql.SqlCondition;
import cdata.sql.SqlConditionExists;
import cdata.sql.SqlConditionInSelect;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlConditionNot;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlExpression;
import cdata.sql.SqlExpressionList;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlJoin;
import cdata.sql.SqlOperationColumn;
import cdata.sql.SqlOperationExpression;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlSelectUnionStatement;
import cdata.sql.SqlSubQueryColumn;
import cdata.sql.SqlSubQueryExpression;
import cdata.sql.SqlTable;

import java.util.ArrayList;
import java.util.List;

class CriteriaColumns {
    /**
     * Entry point; returns a new list, which is empty when the node holds no general columns.
     */
    public static List<SqlColumn> collectColumns(SqlConditionNode sqlNode) {
        List<SqlColumn> list = new ArrayList<SqlColumn>();
        collectCondition(list, sqlNode);
        return list;
    }

    private static void collectColumn(List<SqlColumn> list, SqlColumn column) {
        // A formula column adds only the columns in its parameters, never itself.
        if (column instanceof SqlFormulaColumn) {
            for (SqlExpression sqlExpression : ((SqlFormulaColumn) column).getParameters()) {
                collectExpression(list, sqlExpression);
            }
        } else {
            // Subquery and operation columns are searched through their wrapped expression instead
            // of being added.
            if ((column instanceof SqlSubQueryColumn) || (column instanceof SqlOperationColumn)) {
                collectExpression(list, column.getExpr());
            } else {
                if (column instanceof SqlGeneralColumn) {
                    list.add(column);
                }
            }
        }
    }

    private static void collectTable(List<SqlColumn> list, SqlTable table) {
        // The table's own query is searched first; a null query adds nothing.
        collectStatement(list, table.getQuery());
        SqlJoin join = table.getJoin();
        // The join condition, the joined table and the table-valued function values are searched
        // only when a join is present.
        if (join != null) {
            collectCondition(list, join.getCondition());
            collectTable(list, join.getTable());
            for (SqlExpression sqlExpression : table.getTableValueFunction().getValues()) {
                collectExpression(list, sqlExpression);
            }
        }
    }

    private static void collectStatement(List<SqlColumn> list, SqlQueryStatement sqlStmt) {
        // A union is searched left side first, then right; other statement kinds add nothing.
        if (sqlStmt instanceof SqlSelectUnionStatement) {
            SqlSelectUnionStatement unionStmt = (SqlSelectUnionStatement) sqlStmt;
            collectStatement(list, unionStmt.getLeft());
            collectStatement(list, unionStmt.getRight());
        } else if (sqlStmt instanceof SqlSelectStatement) {
            SqlSelectStatement selectStmt = (SqlSelectStatement) sqlStmt;
            for (SqlColumn sqlColumn : selectStmt.getColumns()) {
                collectColumn(list, sqlColumn);
            }
            // Select columns come first, then the criteria, then the tables, which fixes the order
            // of the result.
            collectCondition(list, selectStmt.getCriteria());
            for (SqlTable sqlTable : selectStmt.getTables()) {
                collectTable(list, sqlTable);
            }
        }
    }

    private static void collectExpression(List<SqlColumn> list, SqlExpression expression) {
        if (expression instanceof SqlColumn) {
            collectColumn(list, (SqlColumn) expression);
        } else if (expression instanceof SqlSubQueryExpression) {
            collectStatement(list, ((SqlSubQueryExpression) expression).getQuery());
        } else if (expression instanceof SqlOperationExpression) {
            collectExpression(list, ((SqlOperationExpression) expression).getLeft());
            collectExpression(list, ((SqlOperationExpression) expression).getRight());
        } else if (expression instanceof SqlConditionNode) {
            collectCondition(list, (SqlConditionNode) expression);
        } else if (expression instanceof SqlExpressionList) {
            for (SqlExpression item : ((SqlExpressionList) expression).getExprList()) {
                collectExpression(list, item);
            }
        }
    }

    private static void collectCondition(List<SqlColumn> list, SqlConditionNode conditionNode) {
        if (conditionNode instanceof SqlCondition) {
            SqlCondition condition = (SqlCondition) conditionNode;
            collectExpression(list, condition.getLeft());
            collectExpression(list, condition.getRight());
        } else if (conditionNode instanceof SqlConditionNot) {
            collectCondition(list, ((SqlConditionNot) conditionNode).getCondition());
        } else if (conditionNode instanceof SqlConditionExists) {
            collectStatement(list, ((SqlConditionExists) conditionNode).getSubQuery());
        } else if (conditionNode instanceof SqlConditionInSelect) {
            SqlConditionInSelect inSelectCondition = (SqlConditionInSelect) conditionNode;
            collectExpression(list, inSelectCondition.getLeft());
            SqlExpression rightExpr = inSelectCondition.getRight();
            if (rightExpr != null) {
                // The right side must be a subquery expression here, or the cast fails; a null
                // right side is skipped.
                collectStatement(list, ((SqlSubQueryExpression) rightExpr).getQuery());
            }
        } else if (conditionNode instanceof SqlCriteria) {
            SqlCriteria criteria = (SqlCriteria) conditionNode;
            // With no left side the right side is skipped too, but the escape expression is still
            // searched.
            if (criteria.getLeft() != null) {
                collectExpression(list, criteria.getLeft());
                // For the PREDICT TRUE custom operator, the right side is not searched.
                if (!StringUtils3.stringEquals("PREDICT TRUE", criteria.getCustomOp())) {
                    collectExpression(list, criteria.getRight());
                }
            }
            collectExpression(list, criteria.getEscape());
        }
    }
}
