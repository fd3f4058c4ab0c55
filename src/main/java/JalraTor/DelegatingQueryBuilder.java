/*
 * Runs table queries whose statement comes from a QueryRewriter rather than being built by the
 * base class.
 */
package JalraTor;

import cdata.sql.IFunctionResolver;
import cdata.sql.SqlQueryStatement;

class DelegatingQueryBuilder extends SqlTableQueryBase
{
    private QueryRewriter builder;
    
    public DelegatingQueryBuilder(final QueryRewriter builder, final QueryRequest queryRequest, final IFunctionResolver functionResolver) {
        super(queryRequest, functionResolver);
        this.builder = builder;
    }
    
    @Override
    protected SqlQueryStatement createStatement(final QueryRequest queryRequest) throws Exception {
        return this.builder.getQuery(queryRequest);
    }
    
    @Override
    protected MockQueryExecutor executeQuery(final QueryContext queryContext, final QueryRequest queryRequest, final boolean b) throws Exception {
        // The caller's flag is ignored and the rewriter's needsRewrite result is passed instead.
        return super.executeQuery(queryContext, queryRequest, this.builder.needsRewrite());
    }
}
