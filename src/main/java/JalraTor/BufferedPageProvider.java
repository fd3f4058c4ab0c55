/*
 * Serves query results page by page from a PagingQuery whose background fetch thread fills a
 * PageDownloadQueue. The first isReady call records the start time and starts that thread. Each
 * call then waits for the next page, makes it the value of getSource, and adds its rows to a
 * running total that open() passes to the query-time log. Settings, result-set metadata and the
 * last error are delegated to the PagingQuery.
 */
package JalraTor;

import cdata.sql.IDataStatement;
import cdata.sql.SQLQuery;

import java.util.Hashtable;
import java.util.List;

class BufferedPageProvider implements SourceProvider, ManagedConnection
{
    private PagingQuery pageBuffer;
    private PageDownloadQueue pageQueue;
    private Page currentPage;
    private ConnectionContext connection;
    private SQLQuery query;
    private int timeoutMillis;
    /**
     * Zero until the first isReady call, which uses it to start the fetch thread once.
     */
    private long startTime;
    private long totalRows;

	public BufferedPageProvider(ConnectionFactory load, ConnectionContext aliasMapper, OperationContext importSql, Hashtable options, IDataStatement oldMappings, SQLQuery parsedQuery, Object dataset, int bufferSize) throws ConnectorException
	{
        this.connection = aliasMapper;
        pageBuffer = new PagingQuery(load, aliasMapper, importSql, options, oldMappings, parsedQuery, dataset, bufferSize);
        pageQueue = pageBuffer.getPageBuffer();
        this.query = parsedQuery;
        // Timeout is read in seconds, e.g. "30" gives 30000 ms; a missing, unparsable, zero or
        // negative value becomes -1.
        timeoutMillis = StringUtils3.parseIntOr(aliasMapper.getConnectionProperty("Timeout"), -1) * 1000;
        timeoutMillis = timeoutMillis <= 0 ? -1 : timeoutMillis;
	}

    @Override
    public void open() throws Exception
    {
        // Logs the rows and start time gathered by isReady, then closes the queue and opens the
        // PagingQuery.
        CriteriaUtil.logQueryTime(connection, query.getQuery(), 0, totalRows, startTime);
        pageQueue.close();
        pageBuffer.open();
    }

    @Override
    public Page getSource() throws ConnectorException
    {
        return currentPage;
    }
    
    @Override
    public boolean isReady() throws Exception
    {     
        long start = System.currentTimeMillis();
        if (startTime == 0)
        {
            startTime = start;
            pageBuffer.startFetchThread();
        }
        
        currentPage = pageQueue.fetch(timeoutMillis);
        if (currentPage != null)
        {
            String fromUri = pageBuffer.getServerVersion();
            totalRows += currentPage.getRowCount();
            logPageFetch(fromUri, currentPage.getRowCount(), start);
        }
        else 
        {
            // No page came back: a failure recorded by the fetch thread is rethrown here;
            // otherwise false is returned.
            Exception fetchError = pageBuffer.getFetchError();
            if (fetchError != null)
            {
                throw new ConnectorException("AsyncBufferPageProvider", StringUtils3.toMessage(fetchError), fetchError);
            }
        }       
        return (currentPage != null);
    }
    
    @Override
    public String getServerVersion() throws Exception
    {
        return pageBuffer.getServerVersion();
    }

    @Override
    public java.util.List<ResultRow> getSettings() throws Exception 
    {
        throw new ConnectorException("", ErrorFactory4.localize("Feature is not supported."));
    }

	@Override
	public List<ResultRow> getDefaultSettings() throws Exception
	{
		return pageBuffer.getDefaultSettings();
	}
	
    @Override
    public CachedColumns getResultSet() throws Exception
    {
        return pageBuffer.getResultSet();
    }

    @Override
    public Exception getLastError()
    {
        return pageBuffer.getLastError();
    }
    
    private void logPageFetch(String fromUri, int rowCount, long start)
    {
        PageLogger.logPage(connection, fromUri, rowCount, start);
    }
}
