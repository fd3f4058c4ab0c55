package JalraTor;

import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlConstantColumn;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlJoin;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlUtilities;
import cdata.sql.SqlValueExpression;

import java.util.Iterator;

/**
 * Checks for doing some basic analysis on queries.
 *
 */
class SqlQueryChecks
{
    /* Table name of queries that have no table */
    protected static final String NO_TABLE_NAME = "NO_TABLE_QUERY_TABLE";
    
    /**
     * Returns true as soon as one column is aggregated; an empty collection yields false.
     */
    public static boolean anyColumnAggregated(SqlCollection<SqlColumn> columns)
    {
        boolean retval = false;
        for (SqlColumn column : columns)
        {
            if (isAggregated(column))
            {
                /*Found one! */
                retval = true;
                break;
            }
        }
        return retval;
    }
    
    /**
     * Check if this column expression represents an aggregated value.
     *
     * @param expression the expression to check.
     * @return true if this value is aggregated.
     */
    public static boolean isAggregated(SqlExpression expression)
    {
        boolean retval = false;
        
        if (expression instanceof SqlFormulaColumn)
        {
            SqlFormulaColumn col = (SqlFormulaColumn) expression;
            SqlCollection parameters = col.getParameters();
            if (SqlUtilities.isKnownAggragation(col.getColumnName()))
            {
                retval = true;
            }
            else
            {
                for (Iterator i = parameters.iterator(); i.hasNext();)
                {
                    SqlExpression expr = (SqlExpression) i.next();
                    if (isAggregated(expr))
                    {
                        retval = true;
                        break;
                    }
                }
            }
        }
        
        return retval;
    }
    
    /**
     * Returns true as soon as one column is windowed; an empty collection yields false.
     */
    public static boolean anyColumnWindowed(SqlCollection<SqlColumn> columns)
    {
        boolean retval = false;
        for (SqlColumn column : columns)
        {
            if (isWindowed(column))
            {
                /*Found one! */
                retval = true;
                break;
            }
        }
        return retval;
    }
    
    /**
     * Check if this column expression represents a window function,
     * or has an aggregated parameter.
     *
     * @param expression the expression to check.
     * @return true if this value is windowed.
     */
    public static boolean isWindowed(SqlExpression expression)
    {
        boolean retval = false;
        
        if (expression instanceof SqlFormulaColumn)
        {
            SqlFormulaColumn col = (SqlFormulaColumn) expression;
            SqlCollection parameters = col.getParameters();
            if (SqlUtilities.isWindowFunctions(col.getColumnName()))
            {
                retval = true;
            }
            else
            {
                for (Iterator i = parameters.iterator(); i.hasNext();)
                {
                    SqlExpression expr = (SqlExpression) i.next();
                    if (isAggregated(expr))
                    {
                        retval = true;
                        break;
                    }
                }
            }
        }
        
        return retval;
    }
    

    /**
     * Only SELECT statements can report more than one table; any other statement type returns
     * false.
     */
    protected static boolean hasMultipleTables(SqlQueryStatement query)
    {
        boolean retval = false;
        if (query instanceof SqlSelectStatement)
        {
            SqlSelectStatement select = (SqlSelectStatement) query;
            
            if ( select.getTables().size() > 1 )
            {
                retval = true;
            }
        }
        return retval;
    }
    

    /**
     * A query counts as constant only when at least one constant or aggregate-of-constant is
     * present and no other expression is. For example, "SELECT 1" with no table is true, while
     * "SELECT MAX(1), col" is false.
     */
    protected static boolean isConstantOnlyQuery(SqlQueryStatement query)
    {
        /*Queries with a group by are never constant only */
        if ( query.getGroupBy().size() > 0)
        {
            return false;
        }

        boolean hasConstants = false;
        boolean hasOthers = false;
        for (SqlColumn col : query.getColumns())
        {
            if (col instanceof SqlFormulaColumn)
            {
                SqlFormulaColumn formulaCol = (SqlFormulaColumn) col;
                String columnName = formulaCol.getColumnName();
              
                /*SUM / COUNT functions are never treated as constant only */
                if (StringUtils3.areEqual("SUM", StringUtils3.normalize(columnName)) || StringUtils3.areEqual("COUNT", StringUtils3.normalize(columnName)) 
                        || StringUtils3.areEqual("COUNT_BIG", StringUtils3.normalize(columnName)))
                {
                    return false;
                }
               
                if (SqlUtilities.isKnownAggragation(columnName))
                {
                    SqlCollection parameters = formulaCol.getParameters();
                    // Assumes every known aggregate has at least one parameter; only the first
                    // parameter decides whether it counts as constant.
                    if (parameters.get(0) instanceof SqlValueExpression)
                    {
                        hasConstants = true;
                    }
                    else
                    {
                        hasOthers = true;
                    }
                }
            }
            else if (col instanceof SqlConstantColumn)
            {
			    //Captures the "select 1" case.
                SqlTable table = query.getTable();
                // A literal column on a real table is skipped rather than counted, so the outcome
                // depends on the other columns. NO_TABLE_NAME marks a query that has no table.
                if(null != table && !StringUtils3.areEqual(NO_TABLE_NAME, query.getTableName())) {
                    /*If there is a table, let hasOthers handle return */
                    continue;
                }
                hasConstants = true;
            }
            else
            {
                // Formula columns that are not aggregates fall through without setting either
                // flag, so they neither make nor break the result.
                hasOthers = true;
            }
        }
        
        /*
         * Constant only if there are constants and no other expressions
         */
        return !hasOthers && hasConstants;
    }
    
    /**
     * Check if this table list is not a single table, but
     * is instead a nested join table.
     *
     * @param tableRef the table reference to check
     * @return true if this is a nested join.
     */
    protected static boolean hasNestedJoin(SqlTable tableRef)
    {
        boolean result = false;
        
        if (tableRef.isNestedJoinTable())
        {
            result = true;
        }
        else if (tableRef.hasJoin())
        {
            SqlJoin joinClause = tableRef.getJoin();
            SqlTable joinedTable = joinClause.getTable();
            result = hasNestedJoin(joinedTable);
        }
        
        return result;
        
    }
    

    /**
     * Check that this table list is convertible to an acceptable flat condition.  This may be
     * a longer chain, or can be a simple pair.  Supported joins may include:
     * <ul>
     * <li>Tab1 join Tab2 on condition</li>
     * <li>(Tab1 join Tab2 on condition) join Tab3 on condition</li>
     * <li>Tab1 join (Tab2 join Tab 3 on condition) on condition</li>
     * </ul>
     *
     * @param tableRef The table to check.
     */
    protected static boolean isJoinChainValid(SqlTable tableRef)
    {
        boolean isValid = true;
        if (tableRef.isNestedJoinTable())
        {
            isValid = isJoinChainValid(tableRef.getNestedJoin());
        }
        
        if (isValid)
        {
            if (tableRef.hasJoin())
            {
                SqlJoin joinClause = tableRef.getJoin();
                SqlTable joinedTable = tableRef;
                if (tableRef.isNestedJoinTable())
                {
                    /*If this is a nested join clause, let's find the last real table reference */
                    joinedTable = findLastJoinTable(tableRef.getNestedJoin());
                }
                
                SqlTable tableToJoin = joinClause.getTable();
                tableToJoin = findInnermostTable(tableToJoin);
                
                boolean conditionOK = false;
                
                // A join without a condition, such as a cross join, is accepted.
                if (isJoinConditionBetween(joinClause.getCondition(), joinedTable, tableToJoin)
                        || null == joinClause.getCondition())
                {
                    conditionOK = true;
                }
                
                boolean joinTypeOK = true;
                
                if (tableToJoin.hasJoin())
                {
                    joinTypeOK = joinClause.getJoinType() == tableToJoin.getJoin().getJoinType();                    
                }
                
                isValid = conditionOK && joinTypeOK;
                
                if (isValid)
                {
                    /*We validated these conditions, now check the rest of the tree */
                    isValid = isJoinChainValid(tableToJoin);
                } 
                
            }
            else
            {
                isValid = true;
            }   
        }
        
        return isValid;
    }


    /**
     * True only for a single flat criterion whose two sides reference the two tables, in either
     * order, matched either by name or by alias.
     */
    protected static boolean isJoinConditionBetween(SqlConditionNode node, SqlTable first, SqlTable second)
    {
        boolean isOn = false;
        
        if (node instanceof SqlCriteria && ExpressionRewriter.isFlatCondition(node))
        {
            // Assumes a flat criterion holds column references on both sides; any other kind of
            // expression makes these casts fail.
            SqlGeneralColumn left = (SqlGeneralColumn) ((SqlCriteria) node).getLeft();
            SqlGeneralColumn right = (SqlGeneralColumn) ((SqlCriteria) node).getRight();
            
            
            boolean isMatch1 = StringUtils3.areEqual(first.getValidName(), left.getTableName()) && StringUtils3.areEqual(second.getValidName(), right.getTableName());
            boolean isMatch2 = StringUtils3.areEqual(first.getValidName(), right.getTableName()) && StringUtils3.areEqual(second.getValidName(), left.getTableName());
            boolean isMatch3 = StringUtils3.areEqual(first.getAlias(), left.getTable().getAlias()) && StringUtils3.areEqual(second.getAlias(), right.getTable().getAlias());
            boolean isMatch4 = StringUtils3.areEqual(first.getAlias(), right.getTable().getAlias()) && StringUtils3.areEqual(second.getAlias(), left.getTable().getAlias());
            
            if (isMatch1 || isMatch2 || isMatch3 || isMatch4)
            {
                /*This is a condition between the tables */
                isOn = true;
            }
            else
            {
                isOn = false;    
            }
        }
        
        return isOn;
    }
    
    /**
     * Check that the join condition is a flat join.
     */
    protected static boolean isJoinValid(SqlJoin join)
    {
        boolean result = true;
        
        if (null != join)
        {
            result = ExpressionRewriter.isFlatCondition(join.getCondition());
            if (result)
            {
                SqlTable joinTable = join.getTable();
                SqlJoin nextJoin = joinTable.getJoin();
                
                result = isJoinValid(nextJoin);
            }
        }
        
        return result;
    }
    
    /**
     * Follows the join chain of this table reference and returns its last table.
     *
     * @param root The table ref to analyze.
     * @return the last joined expression.
     */
    private static SqlTable findLastJoinTable(SqlTable root)
    {
        SqlTable lastJoin = root;
        SqlJoin join = null;
        
        if (root.hasJoin())
        {
            join = root.getJoin();
            root = join.getTable();
            lastJoin = findLastJoinTable(root);        
        }
        
        return lastJoin;        
    }        
    
    /**
     * Unwraps nested join tables until a table reference that is not
     * a nested join is reached.
     *
     * @param root The table ref to analyze.
     * @return the first table reference that is not a nested join.
     */
    private static SqlTable findInnermostTable(SqlTable root)
    {
        SqlTable innermost = root;
        if (root.isNestedJoinTable())
        {
            innermost = findInnermostTable(root.getNestedJoin());
        }
        return innermost;
    }
    
}
