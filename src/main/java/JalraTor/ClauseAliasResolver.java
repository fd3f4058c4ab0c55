/*
 * Replaces references to select-list aliases inside one clause of a SELECT with the expression of
 * the aliased column; the clause is chosen per instance as GROUP BY, ORDER BY or HAVING. visit
 * walks both sides of a UNION and skips statements without a table. It lets a NestedQueryVisitor
 * handle subqueries first, then stops early when the chosen clause is empty. Otherwise it loads
 * the aliased columns into the shared AliasMatcher and passes each clause expression, with that
 * matcher, to ExpressionRewriter.rewriteExpression, writing back only results that come back as a
 * different object.
 */
package JalraTor;

import cdata.sql.CLAUSE_TYPE;
import cdata.sql.IDataMetadata;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlExpression;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlOrderSpec;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlSelectUnionStatement;
import cdata.sql.SqlStatement;

import java.util.List;

final class ClauseAliasResolver extends MetadataVisitor
{
    /**
     * Fixed at construction, so one resolver rewrites only one clause kind; the same value is
     * handed to the matcher.
     */
    private final CLAUSE_TYPE clauseType;
    private final AliasMatcher aliasMatcher;
    
    public ClauseAliasResolver(final MetadataVisitor parentVisitor, final List<Exception> errorList, final CLAUSE_TYPE clauseType) {
        super(parentVisitor, errorList);
        this.clauseType = clauseType;
        this.aliasMatcher = new AliasMatcher(clauseType);
    }
    
    @Override
    public void visit(final SqlStatement statement, final IDataMetadata dataMetadata) throws Exception {
        // Anything that is not a query statement is left untouched.
        if (!(statement instanceof SqlQueryStatement)) {
            return;
        }
        // Each side of a UNION is resolved on its own with the same metadata, through this same
        // method.
        if (statement instanceof SqlSelectUnionStatement) {
            this.visit(((SqlSelectUnionStatement)statement).getLeft(), dataMetadata);
            this.visit(((SqlSelectUnionStatement)statement).getRight(), dataMetadata);
            return;
        }
        final SqlSelectStatement select = (SqlSelectStatement)statement;
        if (select.getTable() == null) {
            return;
        }
        // Subqueries are visited before this level's clause is rewritten, and this happens even
        // when the early returns below then skip the outer clause.
        statement.accept(new NestedQueryVisitor(this, this.errors, dataMetadata));
        // Nothing to rewrite when the target clause is empty or absent, which also avoids building
        // the alias list.
        if (this.clauseType == CLAUSE_TYPE.GROUPBY && select.getGroupBy().size() == 0) {
            return;
        }
        if (this.clauseType == CLAUSE_TYPE.ORDERBY && select.getOrderBy().size() == 0) {
            return;
        }
        if (this.clauseType == CLAUSE_TYPE.HAVING && select.getHavingClause() == null) {
            return;
        }
        // Collect the selected columns that carry an alias; clause references to them are replaced below.
        final SqlCollection aliasedColumns = new SqlCollection();
        for (final SqlColumn sqlColumn : select.getColumns()) {
            if (sqlColumn.hasAlias()) {
                aliasedColumns.add(sqlColumn);
            }
        }
        // setColumns must run before any rewrite because matches and combine iterate this
        // collection; it is replaced on every visit, including once for each union side.
        this.aliasMatcher.setColumns(aliasedColumns);
        if (this.clauseType == CLAUSE_TYPE.GROUPBY) {
            final SqlCollection groupBy = select.getGroupBy();
            for (int i = 0; i < groupBy.size(); ++i) {
                // Each GROUP BY item is rewritten with no parent expression, and its slot is
                // replaced only when the rewriter returns a different object.
                final SqlExpression rewritten = ExpressionRewriter.rewriteExpression((SqlExpression)groupBy.get(i), null, this.aliasMatcher);
                if (rewritten != groupBy.get(i)) {
                    groupBy.set(i, rewritten);
                }
            }
            // The list is set back together with the existing each-group-by value, so that setting
            // is carried over unchanged.
            select.setGroupByClause(groupBy, select.getEachGroupBy());
        }
        if (this.clauseType == CLAUSE_TYPE.ORDERBY) {
            final SqlCollection orderBy = select.getOrderBy();
            for (int j = 0; j < orderBy.size(); ++j) {
                final SqlOrderSpec sqlOrderSpec = (SqlOrderSpec)orderBy.get(j);
                final SqlExpression expr = sqlOrderSpec.getExpr();
                final SqlExpression rewrittenExpr = ExpressionRewriter.rewriteExpression(expr, null, this.aliasMatcher);
                if (rewrittenExpr != expr) {
                    // The order spec is rebuilt around the new expression, copying direction and
                    // both nulls flags; for example SELECT a+b AS total ... ORDER BY total DESC
                    // becomes an order spec on a+b, still DESC.
                    orderBy.set(j, new SqlOrderSpec(rewrittenExpr, sqlOrderSpec.getOrder(), sqlOrderSpec.isNullsFirst(), sqlOrderSpec.hasNulls()));
                }
            }
            select.setOrderBy(orderBy);
        }
        if (this.clauseType == CLAUSE_TYPE.HAVING) {
            // The whole HAVING condition goes through the rewriter, and the result is cast back to
            // a condition node and replaces the old clause.
            select.setHavingClause((SqlConditionNode)ExpressionRewriter.rewriteExpression(select.getHavingClause(), null, this.aliasMatcher));
        }
    }
    
    /**
     * Alias lookup for ExpressionRewriter: matches says whether an expression names a selected
     * alias, and combine yields the replacement for it.
     */
    class AliasMatcher implements SqlExpressionOperations
    {
        /**
         * Aliased select columns of the statement being visited; null until setColumns is called.
         */
        private SqlCollection<SqlColumn> columns;
        private final CLAUSE_TYPE clauseType;
        
        public void setColumns(final SqlCollection<SqlColumn> columns) {
            this.columns = columns;
        }
        
        public AliasMatcher(final CLAUSE_TYPE clauseType) {
            this.clauseType = clauseType;
        }
        
        @Override
        public boolean matches(final SqlExpression expr, final SqlExpression parentCondition) {
            // Only column references qualify; in GROUP BY they must have no parent condition,
            // while in ORDER BY and HAVING they match at any depth.
            if (expr instanceof SqlGeneralColumn && ((parentCondition == null && this.clauseType == CLAUSE_TYPE.GROUPBY) || this.clauseType == CLAUSE_TYPE.ORDERBY || this.clauseType == CLAUSE_TYPE.HAVING)) {
                final String alias = ((SqlGeneralColumn)expr).getAlias();
                for (final SqlColumn sqlColumn : this.columns) {
                    // Aliases are compared with StringUtils3.equalsIgnoreCase, so ORDER BY TOTAL
                    // can match an alias named total.
                    if (StringUtils3.equalsIgnoreCase(sqlColumn.getAlias(), alias)) {
                        return true;
                    }
                }
            }
            return false;
        }
        
        @Override
        public SqlExpression combine(final SqlExpression expr, final SqlExpression parentCondition) {
            // The cast relies on matches having accepted only SqlGeneralColumn; when aliases
            // repeat, the first aliased column with an equal alias wins.
            final String alias = ((SqlGeneralColumn)expr).getAlias();
            for (final SqlColumn sqlColumn : this.columns) {
                if (StringUtils3.equalsIgnoreCase(sqlColumn.getAlias(), alias)) {
                    // The replacement wraps the selected column with its alias set to null, so the
                    // clause no longer carries the alias name.
                    return new ColumnBuilder().withExpression(sqlColumn).withAlias((String)null).build();
                }
            }
            // Falls back to the original expression when no selected alias equals it.
            return expr;
        }
    }
}
