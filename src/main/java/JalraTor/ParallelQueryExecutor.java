/*
 * Runs a sequence of SQL queries in parallel on a WorkerPool and hands back their rows in batches
 * as tasks complete. started prepares a TaskContext that each QueryTask reads to execute its
 * query, and stepStarted stores the task's query into that context first. Finished tasks queue
 * their non-schema rows, and at most one batch of schema rows is kept apart. getSettings submits
 * the queries, then polls the queue until rows arrive, the timeout passes or every task is done.
 * The lock object guards the shared queue, the schema rows and the error list.
 */
package JalraTor;

import cdata.sql.IDataConnection;
import cdata.sql.IDataStatement;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SQLQuery;
import cdata.sql.SqlParser;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

class ParallelQueryExecutor implements ManagedConnection, WorkerPoolListener {
    /**
     * 0 means not yet loaded; getSettings reads the "Timeout" property (default 60 seconds) once.
     */
    private int timeoutSeconds;
    /**
     * Number of tasks submitted so far; it also supplies each new task's index.
     */
    private int taskCount;
    private Iterator<SQLQuery> queryIterator;
    private ConnectionFactory processFactory;
    /**
     * Incremented exactly once per task, whether it finished or failed, so isReady can compare it
     * with taskCount.
     */
    private AtomicInteger completedCount;
    private int mode;
    private IDataStatement statement;
    private QueryParameterCollection parameters;
    private Hashtable properties;
    private ConnectionContext settings;
    private Object key;
    private int rowLimit;
    private List<ResultRow> pendingResults;
    private WorkerPool threadPool;
    private Object lock = new Object();
    private List<ResultRow> schemaResults;
    private List<Exception> errors;

    public ParallelQueryExecutor(ConnectionFactory processFactory, ConnectionContext settings, Iterator<SQLQuery> queryIterator, IDataStatement statement, QueryParameterCollection parameters, int mode, int rowLimit, Object watcher, Hashtable properties) {
        this.key = watcher;
        this.mode = mode;
        this.rowLimit = rowLimit;
        this.properties = properties;
        this.statement = statement;
        this.parameters = parameters;
        this.processFactory = processFactory;
        this.queryIterator = queryIterator;
        this.settings = settings;
        this.completedCount = new AtomicInteger(0);
    }

    public void started(ValueAccessor accessor) {
        ParallelQueryExecutor.TaskContext context = new ParallelQueryExecutor.TaskContext();
        context.key = this.key;
        context.properties = this.properties;
        context.connection = this.settings;
        context.runner = this.processFactory.getMetaContext();
        // The request carries no query of its own; stepStarted stores each task's query into the
        // response before that task runs.
        context.request = new ProcedureCall(this.statement, (SQLQuery)null, this.parameters, this.mode, this.key, this.rowLimit, CallType.CALL_TABLE_DATA, this.properties);

        try {
            // If preparation fails, the error is recorded and the context is still handed on with
            // a null response.
            context.response = context.runner.prepareExecution(context.request, (ResultCollector2)null);
        } catch (ConnectorException e) {
            synchronized(this.lock) {
                if (this.errors == null) {
                    this.errors = new ArrayList();
                }

                this.errors.add(e);
            }
        }

        accessor.setValue(context);
    }

    public void finished(ValueAccessor accessor) {
    }

    public void failed(ValueAccessor accessor) {
    }

    public void stepStarted(ValueAccessor accessor, Transform transform) {
        ParallelQueryExecutor.QueryTask task = (ParallelQueryExecutor.QueryTask)transform;
        ParallelQueryExecutor.TaskContext context = (ParallelQueryExecutor.TaskContext)accessor.getValue();
        SQLQuery query = task.getQuery();
        // A clone of the query's parser, not the query's own instance, is stored for the task; a
        // missing query stores null and an empty query id.
        SqlParser parser = query == null ? null : (SqlParser)query.getQuery().clone();

        try {
            context.response.storeValue("query", parser);
            context.response.storeValue("queryid", query == null ? "" : query.getQueryId());
        } catch (ConnectorException e) {
            synchronized(this.lock) {
                if (this.errors == null) {
                    this.errors = new ArrayList();
                }

                this.errors.add(e);
            }
        }

    }

    public void stepFinished(ValueAccessor accessor, Transform transform) {
        List results = ((ParallelQueryExecutor.QueryTask)transform).getResults();
        List filtered = null;

        if (results != null) {
            try {
                synchronized(this.lock) {
                if (this.schemaResults == null) {
                    // hasSchemaEntries only checks that the attribute exists, while the split
                    // below needs it to read as true, so rows with a false flag count as data
                    // rows.
                    if (this.hasSchemaEntries(results)) {
                        this.schemaResults = new ArrayList();
                        filtered = new ArrayList();

                        for(int i = 0; i < results.size(); ++i) {
                            ResultRow row = (ResultRow)results.get(i);
                            if (StringUtils3.toBoolean(row.getAttribute("@isschema"), false)) {
                                this.schemaResults.add(row);
                            } else {
                                filtered.add(row);
                            }
                        }
                    } else {
                        filtered = new ArrayList();

                        for(int i = 0; i < results.size(); ++i) {
                            ResultRow row = (ResultRow)results.get(i);
                            if (!StringUtils3.toBoolean(row.getAttribute("@isschema"), false)) {
                                filtered.add(row);
                            }
                        }
                    }
                } else {
                    filtered = new ArrayList();

                    for(int i = 0; i < results.size(); ++i) {
                        ResultRow row = (ResultRow)results.get(i);
                        if (!StringUtils3.toBoolean(row.getAttribute("@isschema"), false)) {
                            filtered.add(row);
                        }
                    }
                }
                }
            } catch (ConnectorException e) {
                // keep whatever rows were collected before the failure
            }
        }

        // When the task produced no results, filtered stays null; addResults then skips it or
        // leaves the queue empty.
        this.addResults(filtered);
        // Counting after the rows are queued keeps isReady from seeing every task done while this
        // task's rows are still on the way.
        this.completedCount.getAndIncrement();
    }

    public void stepFailed(ValueAccessor accessor, Transform transform, Exception error) {
        synchronized(this.lock) {
            if (this.errors == null) {
                this.errors = new ArrayList();
            }

            this.errors.add(error);
        }

        this.completedCount.getAndIncrement();
    }

    public void open() throws Exception {
        if (this.threadPool != null) {
            this.threadPool.shutdown();
        }

    }

    public boolean isReady() throws Exception {
        // Reports work remaining while rows are queued or tasks are unfinished. Otherwise it shuts
        // the pool down and clears it, so a later getSettings starts a new pool.
        if (this.pendingResults != null && this.pendingResults.size() > 0) {
            return true;
        } else if (this.completedCount.get() < this.taskCount) {
            return true;
        } else {
            this.threadPool.shutdown();
            this.threadPool = null;
            return false;
        }
    }

    public String getServerVersion() throws Exception {
        return null;
    }

    public List<ResultRow> getSettings() throws Exception {
        if (this.threadPool == null) {
            // The pool size comes from "MaxThreads", default 5, and is fixed when the pool is
            // first created.
            int maxThreads = this.settings.getIntProperty("MaxThreads", 5);
            this.threadPool = new WorkerPool(this, maxThreads);
        }

        if (this.timeoutSeconds == 0) {
            this.timeoutSeconds = this.settings.getIntProperty("Timeout", 60);
        }

        // All remaining queries are submitted on the first call; later calls find the iterator
        // empty and only drain results.
        while(this.queryIterator.hasNext()) {
            ParallelQueryExecutor.QueryTask task = new ParallelQueryExecutor.QueryTask(this.taskCount, this.queryIterator.next());
            this.threadPool.submit(task);
            ++this.taskCount;
        }

        Object unusedRows = null;
        // Example: a 60-second timeout puts the deadline 60000 ms after this call starts, and each
        // call gets a fresh deadline.
        long deadline = System.currentTimeMillis() + (long)(this.timeoutSeconds * 1000);

        List rows;
        // Returns the first non-empty handoff, waiting briefly on the lock between polls. A null
        // return means the deadline passed, or every task finished with nothing queued.
        do {
            rows = this.takeResults();
            if (rows != null) {
                break;
            }

            if (deadline < System.currentTimeMillis()) {
                break;
            }

            synchronized(this.lock) {
                StringUtils3.waitLock(this.lock, 20);
            }
        } while(this.isReady());

        return rows;
    }

    public List<ResultRow> getDefaultSettings() throws Exception {
        // Null until some batch containing schema rows has finished.
        return this.schemaResults;
    }

    public CachedColumns getResultSet() throws Exception {
        return null;
    }

    public Exception getLastError() {
        // Only the most recent of the collected errors is reported.
        return this.errors != null && this.errors.size() != 0 ? this.errors.get(this.errors.size() - 1) : null;
    }

    private boolean hasSchemaEntries(List<ResultRow> rows) {
        if (rows != null && rows.size() > 0) {
            for(int i = 0; i < rows.size(); ++i) {
                ResultRow row = rows.get(i);

                try {
                    if (row.getAttribute("@isschema") != null) {
                        return true;
                    }
                } catch (ConnectorException e) {
                    // a row whose flag cannot be read counts as a plain row
                }
            }
        }

        return false;
    }

    /**
     * Hands over the whole queued list and resets the queue, so each row is returned by only one
     * call.
     */
    private List<ResultRow> takeResults() {
        synchronized(this.lock) {
            List rows = this.pendingResults;
            this.pendingResults = null;
            return rows;
        }
    }

    private void addResults(List<ResultRow> rows) {
        synchronized(this.lock) {
            if (this.pendingResults == null) {
                // The first batch becomes the queue list itself, and later batches are appended to
                // it in place.
                this.pendingResults = rows;
            } else if (rows != null) {
                // A null filtered list, left when a task had no results, is skipped when rows
                // are already queued.
                this.pendingResults.addAll(rows);
            }

        }
    }

    class QueryTask implements Transform {
        private SQLQuery query;
        private List<ResultRow> results;
        /**
         * Submission order of the task, taken from taskCount.
         */
        public int taskIndex;

        public QueryTask(int taskIndex, SQLQuery query) {
            this.query = query;
            this.taskIndex = taskIndex;
        }

        public SQLQuery getQuery() {
            return this.query;
        }

        public String label() {
            return this.query.getQueryId();
        }

        /**
         * Builds the operation from the shared context, runs it through RetryingExecutor and keeps
         * the fetched rows for stepFinished to pick up.
         */
        public void execute(ValueAccessor accessor) throws Exception {
            ParallelQueryExecutor.TaskContext context = (ParallelQueryExecutor.TaskContext)accessor.getValue();
            OperationExecutionTask operation = new OperationExecutionTask(context.runner, context.response, context.key, context.properties);
            ErrorHandler executor = new RetryingExecutor(context.connection, operation);
            executor.execute();
            this.results = executor.fetchList();
        }

        public List<ResultRow> getResults() {
            return this.results;
        }
    }

    /**
     * State that started prepares and stores through the accessor, and that stepStarted and
     * execute read back from it.
     */
    class TaskContext {
        int index;
        Object key;
        Hashtable properties;
        OperationContext response;
        ProcedureCall request;
        IDataConnection connection;
        ProcedureRunner runner;
    }
}
