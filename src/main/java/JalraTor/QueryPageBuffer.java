/*
 * Feeds query results page by page: the constructor starts a PagedResultSet and a
 * PageDownloadQueue, isReady moves the next buffered page into currentPage, and getSource hands
 * that page out. Calls go constructor, then isReady and getSource repeatedly, then open, which
 * logs the total query time and row count, opens the data source and closes the buffer. The
 * remaining SourceProvider calls forward to the data source.
 */
package JalraTor;

import cdata.sql.DbOptions;
import cdata.sql.IDataStatement;
import cdata.sql.SQLQuery;

import java.util.Hashtable;
import java.util.List;

class QueryPageBuffer implements SourceProvider, ManagedConnection {
    private boolean started;
    private PageSource buffer;
    private PagedResultSet dataSource;
    private int timeoutMillis;
    private Page currentPage;
    private ConnectionContext connection;
    private SQLQuery query;
    private long startTime;
    private long rowCount;
    public final String BUFFER_NAME = "QueryPageBuffer";

    public QueryPageBuffer(ConnectionFactory factory, ConnectionContext connection, OperationContext session, Hashtable hashtable, IDataStatement statement, SQLQuery query, Object param, int limit) throws ConnectorException {
        this.connection = connection;
        dataSource = new PagedResultSet(factory, connection, session, hashtable, statement, query, param, limit);
        // The queue size comes from PageBufferMaxPages, with 15 as the fallback given to
        // getIntOption.
        buffer = new PageDownloadQueue(connection.getIntOption(DbOptions.PageBufferMaxPages, 15), connection);
        started = true;
        dataSource.start();
        this.query = query;
        this.startTime = System.currentTimeMillis();
        // Timeout is read in seconds: "30" gives 30000 ms, while "0" or an unparsable value gives
        // -1; without the property the field stays 0.
        String connectionProperty = connection.getConnectionProperty("Timeout");
        if (!StringUtils3.isNullOrEmpty(connectionProperty)) {
            this.timeoutMillis = StringUtils3.toInt(connectionProperty, -1) * 1000;
            if (this.timeoutMillis <= 0) {
                this.timeoutMillis = -1;
            }
        }
        session.storeValue(BUFFER_NAME, this.buffer);
    }

    @Override
    public Page getSource() throws ConnectorException {
        // Holds whatever the latest isReady stored: null before any call or after a fetch returned
        // null.
        return this.currentPage;
    }

    @Override
    public void open() throws Exception {
        CriteriaUtil.logQueryTime(this.connection, this.query.getQuery(), 0, rowCount, startTime);
        this.dataSource.open();
        this.buffer.close();
    }

    @Override
    public boolean isReady() throws Exception {
        long fetchStart = System.currentTimeMillis();
        // Pull more data until a page is buffered or the source is exhausted.
        while (!this.buffer.hasNext()) {
            // The first pass skips this check because started is still true from the constructor;
            // later passes give up once the data source is no longer ready.
            if (!this.started && !this.dataSource.isReady()) {
                return false;
            }
            this.started = false;
            this.dataSource.getSettings();
        }
        // A null result from fetch ends reading with false and leaves rowCount unchanged.
        this.currentPage = this.buffer.fetch(this.timeoutMillis);
        if (this.currentPage == null) {
            return false;
        }
        // Running total of rows over all fetched pages, reported by open() when it logs the query
        // time.
        this.rowCount += this.currentPage.getRowCount();
        this.logPage(getServerVersion(), this.currentPage.getRowCount(), fetchStart);
        return true;
    }

    @Override
    public String getServerVersion() throws Exception {
        return this.dataSource.getServerVersion();
    }

    @Override
    public List<ResultRow> getSettings() throws Exception {
        return this.dataSource.getSettings();
    }

    @Override
    public List<ResultRow> getDefaultSettings() throws Exception {
        return this.dataSource.getDefaultSettings();
    }

    @Override
    public CachedColumns getResultSet() throws Exception {
        return this.dataSource.getResultSet();
    }

    @Override
    public Exception getLastError() {
        return this.dataSource.getLastError();
    }

    private void logPage(String source, int rows, long since) {
        PageLogger.logPage(this.connection, source, rows, since);
    }
}
