package JalraTor;

import cdata.sql.IFunctionResolver;
import cdata.sql.SqlCollection;
import cdata.sql.SqlParser;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlSelectUnionStatement;

/**
 * Query handler for queries that have a WITH clause.
 *
 */

class WithClauseRewriter extends SqlTableQueryBase {

    /**
     * Constructor.
     * @param request the user request.
     * @param resolver functionResolver for collecting scalar functions.
     */
    public WithClauseRewriter(QueryRequest request, IFunctionResolver resolver) {
        super(request, resolver);
    }

    /**
     * Executes the request, always with query degradation turned off.
     * @param dax the data access extension.
     * @param statement the statement to execute.
     * @param degradeQuery ignored.
     */
    @Override
    protected MockQueryExecutor executeQuery(QueryContext dax,
            QueryRequest statement, boolean degradeQuery) throws Exception {
        // Degradation is always off, whatever the caller passes.
        return super.executeQuery(dax, statement, false);

    }

    /**
     * Rewrites the select statement when it has a non-empty WITH clause and is a select
     * or union statement.
     * @param aliasStatement  user aliasStatement.
     * @return the rewritten SqlQueryStatement, or null.
     */
    @Override
    protected SqlQueryStatement createStatement(QueryRequest aliasStatement) throws Exception {
        SqlQueryStatement sqlQueryStatement = aliasStatement.getQuery().getQuery().getSelect();
        SqlCollection ctes = sqlQueryStatement.getWithClause();
        // A null or empty WITH clause gives null, so the base handler keeps the query.
        if (ctes != null && ctes.size() != 0) {
            if (sqlQueryStatement instanceof SqlSelectStatement || sqlQueryStatement instanceof SqlSelectUnionStatement) {
                WithClauseProcessor vis = new WithClauseProcessor();
                // The CTEs are processed before the rewrite, which relies on that result.
                vis.process(sqlQueryStatement.getWithClause());
                CommonTableExpressionRewriter modifier = new CommonTableExpressionRewriter();
                SqlParser childParser = new SqlParser(sqlQueryStatement);
                // The statement is changed in place, and that same object is returned.
                modifier.modify(childParser);

                // Statements of other types with a WITH clause also give null.
                return sqlQueryStatement;
            }
        }
        return null;
    }
}
