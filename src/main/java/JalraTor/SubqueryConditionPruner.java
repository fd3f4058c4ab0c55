/*
 * A metadata-visitor pass that rewrites a statement's criteria tree from the leaves up.
 * pruneCondition walks AND nodes, isRedundantInSubquery decides whether an IN criterion qualifies,
 * and isSameTable compares the outer and inner tables. visit stores the result only when it is a
 * new node, and the exceptions list goes to the MetadataVisitor base.
 */
package JalraTor;

import cdata.sql.ComparisonType;
import cdata.sql.IDataMetadata;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlCondition;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlExpression;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlLogicalOperator;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlSubQueryExpression;
import cdata.sql.SqlTable;
import cdata.sql.SqlValueExpression;

import java.util.List;

/**
 * Replaces AND terms of the form "col IN (SELECT col FROM sameTable)" in a statement's criteria
 * with "col IS NOT NULL", since they match every row but those whose column is NULL.
 */
public final class SubqueryConditionPruner extends MetadataVisitor {

    public SubqueryConditionPruner(MetadataVisitor parent, List<Exception> exceptions){
        super(parent, exceptions);
    }

    @Override
    public void visit(SqlStatement statement, IDataMetadata metadataObject) throws Exception {
        // A null criteria passes through unchanged, because pruneCondition returns any node it
        // doesn't handle as it was given.
        SqlConditionNode node = statement.getCriteria();
        SqlConditionNode simplifiedRoot = pruneCondition(node, statement.getTable());
        // The criteria are replaced only when pruning produced a different node.
        if(simplifiedRoot != node){
            statement.setCriteria(simplifiedRoot);
        }
    }

    /**
     * Only AND nodes are descended into, so a qualifying criterion under an OR node stays as it
     * is. A new SqlCondition is built only when a child changed, which keeps the identity check in
     * visit valid.
     */
    private SqlConditionNode pruneCondition(SqlConditionNode root, SqlTable tableName){
        SqlCondition condition;
        if(root instanceof SqlCondition){
            condition = (SqlCondition)root;
            if(condition.getLogicOp() == SqlLogicalOperator.And){ //only support AND at the moment
                SqlExpression left = condition.getLeft();
                SqlExpression right = condition.getRight();
                SqlExpression newLeft = left;
                SqlExpression newRight = right;
                boolean conditionModified = false;
                if(left instanceof SqlConditionNode){
                    newLeft = pruneCondition((SqlConditionNode)left, tableName);
                    if(newLeft != left){
                        conditionModified = true;
                    }
                }

                if(right instanceof SqlConditionNode){
                    newRight = pruneCondition((SqlConditionNode)right, tableName);
                    if(newRight != right){
                        conditionModified = true;
                    }
                }

                if(conditionModified){
                    // A child that became null drops out and the other child replaces the AND
                    // node. For example, (A AND B) with B pruned to null returns A, and both null
                    // returns null.
                    if(newLeft == null && newRight == null){
                        return null;
                    }else if(newLeft == null){
                        return (SqlConditionNode) newRight;
                    }else if(newRight == null){
                        return (SqlConditionNode) newLeft;
                    }else {
                        condition = new SqlCondition(newLeft, condition.getLogicOp(), newRight);
                        return condition;
                    }
                }
            }
        }else if(root instanceof SqlCriteria){
            SqlCriteria criteria = (SqlCriteria) root;
            if(isRedundantInSubquery(criteria, tableName)){
                // The outer column is kept and tested IS NOT NULL. For example, "Id IN (SELECT Id
                // FROM Orders)" on table Orders becomes "Id IS NOT NULL".
                return new SqlCriteria(criteria.getLeft(), ComparisonType.IS_NOT, SqlValueExpression.getNullValueInstance());
            }
        }

        return root;
    }

    // true for "col IN (SELECT col FROM sameTable)" without filter, joins, limit or offset
    private boolean isRedundantInSubquery(SqlCriteria expression, SqlTable tableName){
        if(expression == null)
            return false;

        if(expression.getOperator() != ComparisonType.IN)
            return false;

        if(!(expression.getLeft() instanceof SqlGeneralColumn) ||
            !(expression.getRight() instanceof SqlSubQueryExpression))
            return false;

        SqlGeneralColumn leftColumn = (SqlGeneralColumn) expression.getLeft();
        SqlSubQueryExpression subqueryExpression = (SqlSubQueryExpression) expression.getRight();
        SqlQueryStatement subquery = subqueryExpression.getQuery();

        // A WHERE clause, any join, or a positive limit or offset in the subquery could drop rows,
        // so each one disqualifies it.
        if(subquery.getCriteria() != null)
            return false;

        if(subquery.getJoins() != null && subquery.getJoins().size() > 0)
            return false;

        if(subquery.getLimit() > 0)
            return false;

        if(subquery.getOffset() > 0)
            return false;

        // The subquery must select exactly one column, and its name must match the outer column by
        // sameText; the columns' table qualifiers are not compared.
        SqlCollection subqueryCollection = subquery.getColumns();
        if(subqueryCollection == null || subqueryCollection.size() != 1)
            return false;

        SqlColumn column = (SqlColumn) subqueryCollection.get(0);
        if(!StringUtils3.sameText(leftColumn.getColumnName(), column.getColumnName()))
            return false;

        if(!isSameTable(tableName, subquery.getTable())){
            return false;
        }

        return true;
    }

    private boolean isSameTable(SqlTable table1, SqlTable table2){
        // Tables match only when catalog, schema and name all match by sameText, and a null table
        // on either side never matches.
        if(table1 == null || table2 == null){
            return false;
        }

        if(!StringUtils3.sameText(table1.getCatalog(), table2.getCatalog())) {
            return false;
        }

        if(!StringUtils3.sameText(table1.getSchema(), table2.getSchema())) {
            return false;
        }

        if(!StringUtils3.sameText(table1.getName(), table2.getName())) {
            return false;
        }

        return true;
    }
}
