/*
 * Streams query results page by page: a daemon thread requests pages from the connection, copies
 * rows into a PageDownloadQueue and follows continuation tokens read from each page's last row.
 * Tokens wait in pendingTokens; accept adds outside ones, and fetchNextPage adds the server's and
 * any held in the state store. Fetch errors are stored for the reader rather than thrown, and the
 * queue is marked finished when the thread ends. isReady and fetchPage are unsupported; callers
 * start the thread and read getPageBuffer.
 */
package JalraTor;

import cdata.sql.DbOptions;
import cdata.sql.IDataStatement;
import cdata.sql.SQLQuery;
import cdata.sql.SqlCollection;
import cdata.sql.StatementType;

import java.util.Hashtable;
import java.util.List;

class PagingQuery extends AbstractPageProvider {
    private static final String AFFECT_ROWS_COLUMN = "AffectRows";
    private boolean hasMorePages;
    private int timeoutMillis;
    private String lastToken;
    private String currentToken = null;
    private String[] columnNames;
    private Thread fetchThread = null;
    private PageDownloadQueue pageBuffer;
    private ConnectionContext connection2;
    private SQLQuery query2;
    private Exception fetchError;

    public PagingQuery(ConnectionFactory connectionFactory, ConnectionContext connectionContext, OperationContext executionSession, Hashtable parameters, IDataStatement statementContext, SQLQuery query, Object argument, int flag) throws ConnectorException {
        super(connectionFactory, connectionContext, executionSession, parameters, statementContext, query, argument, flag);
        this.query2 = query;
        this.connection2 = connectionContext;
        // The queue is sized from the PageBufferMaxPages option, 15 by default.
        this.pageBuffer = new PageDownloadQueue(connectionContext.getIntOption(DbOptions.PageBufferMaxPages, 15), connectionContext);
        // Timeout is read as seconds, so "30" gives 30000 ms; a result of zero or below, such as
        // from "0", is stored as -1.
        this.timeoutMillis = StringUtils3.toInt(connectionContext.getConnectionProperty("Timeout"), -1) * 1000;
        this.timeoutMillis = this.timeoutMillis <= 0 ? -1 : this.timeoutMillis;
        this.hasMorePages = true;
        initPageSize();
    }

    @Override
    public boolean isReady() throws Exception {
        throw new ConnectorException("", ErrorFactory4.localize("Feature is not supported."));
    }

    public PageDownloadQueue getPageBuffer() {
        return this.pageBuffer;
    }

    @Override
    public String getServerVersion() throws Exception {
        return this.currentToken;
    }

    @Override
    public void accept(String pageToken) {
        // A token equal to the last one accepted is not queued twice; after each page lastToken is
        // the head of the queue, so re-offering the next pending token is skipped too.
        if (StringUtils3.isNullOrEmpty(pageToken)) {
            return;
        }
        if (StringUtils3.isNullOrEmpty(this.lastToken) || !this.lastToken.equals(pageToken)) {
            this.pendingTokens.add(pageToken);
            this.lastToken = pageToken;
        }
    }

    @Override
    public void open() throws Exception {
        try {
            // Stops any running fetcher before super.open; hasMorePages is reset even if the
            // interrupt throws, so the next fetch thread makes at least one request.
            if (this.fetchThread != null) {
                this.fetchThread.interrupt();
                this.fetchThread = null;
            }
        } finally {
            this.hasMorePages = true;
            super.open();
        }
    }

    public void startFetchThread() {
        // Starts one fetcher at a time; it runs PagingRunner until pages and tokens run out.
        if (this.fetchThread == null) {
            this.fetchThread = ThreadFactoryProvider.INSTANCE.newThread2(new PagingRunner());
            this.fetchThread.setDaemon(true);
            this.fetchThread.start();
        }
    }

    public Exception getFetchError() {
        return this.fetchError;
    }

    @Override
    protected List<ResultRow> fetchPage() throws Exception {
        throw new ConnectorException("", ErrorFactory4.localize("Feature is not supported."));
    }

    private boolean hasPendingTokens() {
        if (this.pendingTokens.size() > 0) {
            return true;
        }
        return false;
    }

    private void fetchNextPage() throws Exception {
        String token = null;
        if (this.pendingTokens.size() > 0) {
            token = this.pendingTokens.removeFirst();
        }
        Hashtable clonedProperties = this.properties;
        if (!StringUtils3.isNullOrEmpty(token)) {
            clonedProperties = copyProperties(this.properties);
            clonedProperties.put("rows@next", token);
            // currentToken also drives the duplicate-token check below and is what
            // getServerVersion returns.
            this.currentToken = token;
        }
        // A startTime of 0 marks the first page of a run: it starts the clock and resets the
        // running row position.
        if (this.startTime == 0) {
            this.startTime = System.currentTimeMillis();
            this.position = 0;
        }
        List<ResultRow> rows;
        try (OperationScope contract = ThreadFactoryProvider.INSTANCE.createSession(DriverInfo.PREFIX + ".paging.nextpage")) {
            contract.start();
            ErrorHandler response = this.connection.createExecutor(this.context, this.source, clonedProperties);
            checkErrors(this.connection2, response);
            rows = response.fetchList();
            // position is cumulative, so "page.size" holds the total so far, e.g. 100 after a
            // 100-row page and 150 after a further 50.
            this.position += rows.size();
            contract.setAttribute("page.size", "" + this.position);
            if (rows.size() > 0) {
                fillPage(this.pageBuffer, rows);
                // The next token is queued unless it equals the token just used, which keeps a
                // server that repeats its token from looping on one page.
                String nextToken = rows.get(rows.size() - 1).getAttribute("rows@next");
                if (!StringUtils3.isNullOrEmpty(nextToken) && (StringUtils3.isNullOrEmpty(this.currentToken) || !this.currentToken.equals(nextToken))) {
                    this.pendingTokens.add(nextToken);
                }
            }
        }
        // Tokens saved in the state store are queued once, on the first page, after the server's token.
        if (token == null && this.context.readValue("statestore") != null) {
            TokenList storedTokens = (TokenList) ((ObjectStore) this.context.readValue("statestore")).get("tokenlist");
            if (storedTokens != null) {
                String[] tokens = storedTokens.getTokens();
                for (int i = 0; i < tokens.length; i++) {
                    this.pendingTokens.add(tokens[i]);
                }
            }
        }
        if (this.pendingTokens.size() > 0) {
            this.lastToken = this.pendingTokens.get(0);
        } else {
            this.lastToken = null;
        }
        // Logs the next token to fetch, or null, with the row count, then restarts the clock so
        // each log times one page; hasMorePages false means the runner goes on only while tokens
        // are pending.
        recordPage(this.lastToken, rows.size());
        this.startTime = System.currentTimeMillis();
        this.hasMorePages = false;
    }

    private void initPageSize() {
        String pageSize = this.connection2.getConnectionProperty("PageSize");
        if (pageSize != null) {
            try {
                // PageSize pre-sizes the buffer to rows × columns, e.g. 100 rows of a 3-column
                // SELECT gives 300, and a non-SELECT has the single AffectRows column. A parse or
                // lookup failure is ignored and the first page sizes the buffer.
                int num = new Integer(pageSize).intValue();
                if (this.query2.getQuery().getStatementType() == StatementType.SELECT) {
                    this.columnNames = getColumnNames();
                } else {
                    this.columnNames = new String[]{"AffectRows"};
                }
                this.pageBuffer.prepare(num * this.columnNames.length, this.columnNames);
            } catch (Exception e) {
            }
        }
    }

    private String[] getColumnNames() {
        SqlCollection cc = this.query2.getQuery().getStatement().GetColumnNames();
        String[] columns = new String[cc.size()];
        for (int i = 0; i < cc.size(); i++) {
            columns[i] = (String) cc.get(i);
        }
        return columns;
    }

    private void fillPage(PageDownloadQueue res, List<ResultRow> rows) throws ConnectorException {
        if (this.columnNames == null) {
            this.columnNames = this.query2.getQuery().getStatementType() == StatementType.SELECT ? getColumnNames() : new String[]{AFFECT_ROWS_COLUMN};
        }
        // Without PageSize the buffer is sized by the first page.
        if (!res.isInitialized()) {
            res.prepare(rows.size() * this.columnNames.length, this.columnNames);
        }
        WritablePage pager = res.getResult();
        for (ResultRow row : rows) {
            // Each row opens a new record, and values are stored by column position with null kept
            // as null.
            pager.open();
            for (int i = 0; i < this.columnNames.length; i++) {
                String val = row.getAttribute(this.columnNames[i]);
                pager.setString(i, val == null ? null : val.toString());
            }
        }
        res.setResult(pager);
    }

    private void recordPage(String token, int rowCount) {
        PageLogger.logPage(this.connection2, token, rowCount, this.startTime);
    }

    private void logError(Exception e) {
        this.connection2.getLogger().log(0, LogCategory.DEFAULT, e);
    }

    class PagingRunner implements Runnable {
        @Override
        public void run() {
            try {
                while (PagingQuery.this.hasMorePages || PagingQuery.this.hasPendingTokens()) {
                    PagingQuery.this.fetchNextPage();
                }
                return;
            } catch (Exception e) {
                // Errors caused by InternalException go to lastError unless ThrowsKeyNotFound is
                // set; any other error goes to fetchError for getFetchError.
                if (StringUtils3.isCausedBy(e, InternalException.class) && !PagingQuery.this.connection2.getBooleanProperty("ThrowsKeyNotFound", false)) {
                    PagingQuery.this.lastError = e;
                    return;
                }
                PagingQuery.this.fetchError = e;
                return;
            } finally {
                // Marking finished in finally lets the reader stop waiting whether the loop ended
                // normally or by an error.
                PagingQuery.this.pageBuffer.markFinished();
            }
        }
    }
}
