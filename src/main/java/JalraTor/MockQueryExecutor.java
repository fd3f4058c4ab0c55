/*
 * Runs one query through a QueryContext, passing the inverse of live as the last flag, and reports
 * the operation to a tracer. endOperation runs in finally with whatever exception and results
 * exist at that point. A failure is therefore traced and then rethrown unchanged, while success
 * returns the fetched results.
 */
package JalraTor;

import cdata.sql.IResultSet;

/**
 * Executes a query with mocking enabled, if necessary.
 */
public class MockQueryExecutor {
    private QueryRequest query;
    private QueryContext executor;
    private boolean live;

    public MockQueryExecutor(QueryContext executor, QueryRequest query, boolean live) {
        this.query = query;
        this.executor = executor;
        this.live = live;
    }

    public IResultSet execute(int maxRowsReq) throws Exception {
        IResultSet results = null;
        Exception ex = null;

        TraceListener tracer = Logging.tracerFor(query);

        try {
            tracer.traceStatement(this.query, "Executing mocking query.");
            results = this.executor.fetchResultSet(this.query, maxRowsReq, !live);
        } catch (Exception e) {
            ex = e;
            throw e;
        } finally {
            tracer.endOperation(ex, results);
        }

        return results;
    }
}
