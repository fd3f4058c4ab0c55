/*
 * Runs as one step in a chain of ParserRewriter objects. rewrite changes the parsed SELECT in
 * place and then passes the parser to the next rewriter, if any. Union statements are walked
 * recursively through both sides. An exception during the rewrite is logged at level 2, and the
 * parser moves on in whatever state the failure left it.
 */
package JalraTor;

import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlExpression;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlParser;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlSelectUnionStatement;
import cdata.sql.SqlStatement;

/**
 * Moves a HAVING clause that has no GROUP BY into the WHERE clause, replacing references to
 * select-list aliases with the aliased columns.
 */
final class HavingClauseRewriter extends ParserRewriter
{
    public HavingClauseRewriter(ParserRewriter next)
    {
        super(next);
    }

    @Override
    public SqlParser rewrite(SqlParser select)     
    {
        try
        {
            rewriteStatement((SqlStatement)select.getSelect());
        }
        catch(Exception ex)
        {
            if(logger != null) logger.log(2, contextName, StringUtils3.stackTraceOf(ex));
        }
        
        // The next rewriter runs even when this step threw.
        if(next != null)
            return next.rewrite(select);

        return select;
    }
    
    private void rewriteStatement(SqlStatement statement) throws Exception
    {
        if(statement instanceof SqlSelectUnionStatement)
        {
            rewriteStatement(((SqlSelectUnionStatement)statement).getLeft());
            rewriteStatement(((SqlSelectUnionStatement)statement).getRight());
        }
        
        if(statement instanceof SqlSelectStatement)
        {
            SqlSelectStatement select = (SqlSelectStatement)statement;
            // Only a HAVING clause with an empty GROUP BY list is moved; grouped statements keep
            // theirs.
            if(select.getHavingClause() != null && select.getGroupBy().size() == 0)
            {        
                // The HAVING expression is rewritten with AliasColumnMatcher, whose matches picks
                // column references naming a select-list alias and whose combine supplies the
                // replacement.
                SqlExpression where = ExpressionRewriter.rewriteExpression(select.getHavingClause(), null, new AliasColumnMatcher(select.getColumns()));
                // The rewritten HAVING is ANDed onto the existing WHERE criteria, and HAVING is
                // cleared so the condition is not applied twice.
                select.setCriteria((SqlConditionNode)ExpressionRewriter.combineAnd(select.getCriteria(),  where));
                select.setHavingClause(null);
            }
        }
    }
    
    /**
     * Example: for SELECT price*2 AS p ... HAVING p > 10, the reference p matches the alias p, and
     * combine returns a new column wrapping price*2 with its alias removed.
     */
    class AliasColumnMatcher implements SqlExpressionOperations
    {
        private SqlCollection<SqlColumn> columns;
        
        public AliasColumnMatcher(SqlCollection<SqlColumn> columns) 
        {
            this.columns = columns;
        }
    
        @Override
        public boolean matches(SqlExpression expr, SqlExpression parentCondition)
        {
            if(expr instanceof SqlGeneralColumn)
            {
                SqlColumn generalColumn = (SqlColumn)expr;
                for(int i= 0; i < columns.size(); i++)
                {
                    if(StringUtils3.equalsNullSafe(generalColumn.getColumnName(), columns.get(i).getAlias()))
                        return true;
                }
            }
    
            return false;
        }

        @Override
        public SqlExpression combine(SqlExpression expr, SqlExpression parentCondition)
        {
            SqlColumn aliasedColumn = null;
            SqlColumn column = (SqlColumn)expr;
            for(int i= 0; i < columns.size(); i++)
            {
                if(StringUtils3.equalsNullSafe(column.getColumnName(), columns.get(i).getAlias()))
                {
                    aliasedColumn = columns.get(i);
                    // When several select columns share an alias, the first one wins.
                    break;
                }
            }
            // A reference with no matching alias is returned unchanged.
            if(aliasedColumn == null)
                return expr;

            // An aliased column is wrapped in a new column built with a null alias, so no AS name
            // ends up inside WHERE; an unaliased column is returned as is.
            if(aliasedColumn.hasAlias())
                return new ColumnBuilder().withAlias(null).withExpression(aliasedColumn)
                        .build();
            else
                return aliasedColumn;
        }
    }
}
