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
    private final CLAUSE_TYPE clauseType;
    private final AliasMatcher aliasMatcher;
    
    public ClauseAliasResolver(final MetadataVisitor metadataVisitor, final List<Exception> list, final CLAUSE_TYPE clauseType) {
        super(metadataVisitor, list);
        this.clauseType = clauseType;
        this.aliasMatcher = new AliasMatcher(clauseType);
    }
    
    @Override
    public void visit(final SqlStatement sqlStatement, final IDataMetadata dataMetadata) throws Exception {
        if (!(sqlStatement instanceof SqlQueryStatement)) {
            return;
        }
        if (sqlStatement instanceof SqlSelectUnionStatement) {
            this.visit(((SqlSelectUnionStatement)sqlStatement).getLeft(), dataMetadata);
            this.visit(((SqlSelectUnionStatement)sqlStatement).getRight(), dataMetadata);
            return;
        }
        final SqlSelectStatement sqlSelectStatement = (SqlSelectStatement)sqlStatement;
        if (sqlSelectStatement.getTable() == null) {
            return;
        }
        sqlStatement.accept(new NestedQueryVisitor(this, this.errors, dataMetadata));
        if (this.clauseType == CLAUSE_TYPE.GROUPBY && sqlSelectStatement.getGroupBy().size() == 0) {
            return;
        }
        if (this.clauseType == CLAUSE_TYPE.ORDERBY && sqlSelectStatement.getOrderBy().size() == 0) {
            return;
        }
        if (this.clauseType == CLAUSE_TYPE.HAVING && sqlSelectStatement.getHavingClause() == null) {
            return;
        }
        // Collect the selected columns that carry an alias; clause references to them are replaced below.
        final SqlCollection sqlCollection = new SqlCollection();
        for (final SqlColumn sqlColumn : sqlSelectStatement.getColumns()) {
            if (sqlColumn.hasAlias()) {
                sqlCollection.add(sqlColumn);
            }
        }
        this.aliasMatcher.setColumns(sqlCollection);
        if (this.clauseType == CLAUSE_TYPE.GROUPBY) {
            final SqlCollection sqlCollection2 = sqlSelectStatement.getGroupBy();
            for (int i = 0; i < sqlCollection2.size(); ++i) {
                final SqlExpression rewriteExpression = ExpressionRewriter.rewriteExpression((SqlExpression)sqlCollection2.get(i), null, this.aliasMatcher);
                if (rewriteExpression != sqlCollection2.get(i)) {
                    sqlCollection2.set(i, rewriteExpression);
                }
            }
            sqlSelectStatement.setGroupByClause(sqlCollection2, sqlSelectStatement.getEachGroupBy());
        }
        if (this.clauseType == CLAUSE_TYPE.ORDERBY) {
            final SqlCollection sqlCollection3 = sqlSelectStatement.getOrderBy();
            for (int j = 0; j < sqlCollection3.size(); ++j) {
                final SqlOrderSpec sqlOrderSpec = (SqlOrderSpec)sqlCollection3.get(j);
                final SqlExpression expr = sqlOrderSpec.getExpr();
                final SqlExpression rewriteExpression2 = ExpressionRewriter.rewriteExpression(expr, null, this.aliasMatcher);
                if (rewriteExpression2 != expr) {
                    sqlCollection3.set(j, new SqlOrderSpec(rewriteExpression2, sqlOrderSpec.getOrder(), sqlOrderSpec.isNullsFirst(), sqlOrderSpec.hasNulls()));
                }
            }
            sqlSelectStatement.setOrderBy(sqlCollection3);
        }
        if (this.clauseType == CLAUSE_TYPE.HAVING) {
            sqlSelectStatement.setHavingClause((SqlConditionNode)ExpressionRewriter.rewriteExpression(sqlSelectStatement.getHavingClause(), null, this.aliasMatcher));
        }
    }
    
    class AliasMatcher implements SqlExpressionOperations
    {
        private SqlCollection<SqlColumn> columns;
        private final CLAUSE_TYPE clauseType;
        
        public void setColumns(final SqlCollection<SqlColumn> columns) {
            this.columns = columns;
        }
        
        public AliasMatcher(final CLAUSE_TYPE clauseType) {
            this.clauseType = clauseType;
        }
        
        @Override
        public boolean matches(final SqlExpression sqlExpression, final SqlExpression sqlExpression2) {
            if (sqlExpression instanceof SqlGeneralColumn && ((sqlExpression2 == null && this.clauseType == CLAUSE_TYPE.GROUPBY) || this.clauseType == CLAUSE_TYPE.ORDERBY || this.clauseType == CLAUSE_TYPE.HAVING)) {
                final String alias = ((SqlGeneralColumn)sqlExpression).getAlias();
                for (final SqlColumn sqlColumn : this.columns) {
                    if (StringUtils3.equalsIgnoreCase(sqlColumn.getAlias(), alias)) {
                        return true;
                    }
                }
            }
            return false;
        }
        
        @Override
        public SqlExpression combine(final SqlExpression sqlExpression, final SqlExpression sqlExpression2) {
            final String alias = ((SqlGeneralColumn)sqlExpression).getAlias();
            for (final SqlColumn sqlColumn : this.columns) {
                if (StringUtils3.equalsIgnoreCase(sqlColumn.getAlias(), alias)) {
                    return new ColumnBuilder().withExpression(sqlColumn).withAlias((String)null).build();
                }
            }
            return sqlExpression;
        }
    }
}
