/*
 * Runs one page of a query as a data source, and caps how many pages may run at once for each
 * connection and query pair. execute takes a permit from a fair semaphore and then a numbered slot
 * from the connection's IteratorStateTracker. It passes that slot to the query as "iterator@key"
 * and builds a QueryResult. fetchList drains the rows and then returns the permit and the slot;
 * close returns them without reading. The two static tables are shared by all instances, and each
 * is locked on itself. closeAll and resetIterator remove semaphores so that later acquires create
 * new ones.
 */
package JalraTor;

import cdata.sql.DbOptions;
import cdata.sql.IDataConnection;
import cdata.sql.SQLQuery;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

class PageIteratorTask extends AbstractDataSource
{
    /**
     * Stays null when the source is neither a Transformer nor a String that resolves; fetchList
     * then returns an empty list.
     */
    private QueryResult pageProvider;
    private ProcessorCallback pageListener;
    private int iteratorKey;
    /**
     * Set only after a successful acquire and cleared on the first give-back, so the permit and
     * slot are returned at most once even when both fetchList and close run.
     */
    private boolean holdsIterator;
    private String queryId;
    /**
     * Holds the exact semaphore this task acquired from, because closeAll or resetIterator may
     * remove it from the shared table before the task releases.
     */
    private Semaphore iteratorSemaphore;
    /**
     * Trackers are keyed by the bare "_userconnection" value, so every query on one connection
     * shares one slot tracker.
     */
    private static Hashtable<String, IteratorStateTracker> pageProviders = new Hashtable<String, IteratorStateTracker>();
    /**
     * Keyed by "<connection>:<queryId>", for example "c1:q7", so each query on a connection has
     * its own permit count.
     */
    private static Hashtable<String, Semaphore> semaphores = new Hashtable<String, Semaphore>();
    /**
     * Two minutes; after that, acquireIterator throws instead of waiting longer.
     */
    private static final int ACQUIRE_TIMEOUT_MS = 120000;

    public PageIteratorTask(ProcedureRunner config, OperationContext schema, Object source, Hashtable properties, SQLQuery queryInfo, ProcessorCallback pageListener)
    {
        super(config, schema, source, properties);
        this.pageListener = pageListener;
        // Without query info the id is "", so all such tasks on a connection share the key
        // "<connection>:".
        if (queryInfo != null)
            queryId = queryInfo.getQueryId();
        else
            queryId = "";
    }

    @Override
    public void execute() throws Exception
    {
        // The acquire runs first; if it throws, holdsIterator stays false and nothing is released
        // later.
        iteratorKey = acquireIterator(connection, queryId);
        holdsIterator = true;

        PropertyEntry node = null;
        Hashtable properties = null;

        // A String source is looked up through config; a name that does not resolve leaves node
        // null.
        if (source instanceof String)
            node = config.resolveObject((String)source);

        if (node != null || source instanceof Transformer)
        {
            // When the task already has a properties table, the key is written into that same
            // table rather than into a copy.
            properties = this.properties;
            if (properties == null)
                properties = new Hashtable<Object, Object>();
            // The slot number is stored as text, for example slot 2 becomes "2".
            properties.put("iterator@key", iteratorKey + "");
        }

        // Transformer is checked first; a resolved String source is the other path, and any other
        // source builds no provider.
        if (source instanceof Transformer)
            pageProvider = config.createQueryResult(schema, (Transformer)source, properties, pageListener);
        else if (node != null)
            pageProvider = config.createQueryResult(schema, node, properties, pageListener);

        if (pageProvider != null)
        {
            // The queue size falls back to 5000 when the connection option is not set, and the
            // provider is given one thread.
            pageProvider.setQueueSize(getConnection().getIntOption(DbOptions.ParallelPageProviderQueueSize, 5000));
            pageProvider.setThreadCount(1);
            pageProvider.setRowLimit(-1);

            // A listener that also implements IndexListener is registered for index callbacks as
            // well.
            if (pageListener instanceof IndexListener)
                pageProvider.setIndexListener((IndexListener)pageListener);
        }
    }

    @Override
    public List<ResultRow> fetchList() throws ConnectorException
    {
        try
        {
            ArrayList<ResultRow> rowBuffer = new ArrayList<ResultRow>();
            if (pageProvider == null)
                return rowBuffer;

            // Collects every row into one list until the provider reports finished or awaitRow
            // returns false, so the whole page is held in memory before returning.
            while (!pageProvider.isFinished() && pageProvider.awaitRow(-1))
                rowBuffer.add(pageProvider.takeRow());
            return rowBuffer;
        }
        finally
        {
            // The finally block returns the permit and slot even when reading throws.
            giveBackIterator();
        }
    }

    /**
     * A page closed before it was read gives back its permit and slot.
     */
    @Override
    public void close() throws ConnectorException
    {
        // Dropping the provider makes any later fetchList return an empty list.
        pageProvider = null;
        giveBackIterator();
    }

    private void giveBackIterator() throws ConnectorException
    {
        if (holdsIterator)
        {
            // The flag is cleared before releasing, so repeated calls do nothing.
            holdsIterator = false;
            releaseIterator(connection, queryId, iteratorKey);
            if (iteratorSemaphore != null)
                iteratorSemaphore.release(1);
        }
    }

    /**
     * Returns what the connection's tracker reports as free indexes; a connection with no tracker
     * yet yields an empty list, and a missing "_userconnection" throws.
     */
    public static ArrayList<String> getIteratorIds(IDataConnection connection) throws ConnectorException
    {
        String userConnectionKey = connection.getConnectionProperty("_userconnection");
        if (StringUtils3.isNullOrEmpty(userConnectionKey))
            throw ErrorFactory4.create("CoreException", "Unknown connection: _userconnection is not defined", new Object[0]);
        synchronized (pageProviders)
        {
            if (pageProviders.containsKey(userConnectionKey))
            {
                IteratorStateTracker taskCollection = pageProviders.get(userConnectionKey);
                return taskCollection.collectFreeIndexes();
            }
        }
        return new ArrayList<String>();
    }

    /**
     * Parses MaxThreads with 5 as the fallback and clamps the result to at least 1, for example
     * "0" gives 1 and "8" gives 8; a parse error keeps 5.
     */
    private static int getMaxThreads(IDataConnection connection)
    {
        int value = 5;
        String threads = connection.getConnectionProperty("MaxThreads");
        try
        {
            value = Math.max(StringUtils3.toInt(threads, 5), 1);
        }
        catch (ConnectorException e)
        {
        }
        return value;
    }

    private int acquireIterator(IDataConnection connection, String queryId) throws ConnectorException
    {
        Semaphore semaphore = null;

        String userConnectionKey = connection.getConnectionProperty("_userconnection");
        if (StringUtils3.isNullOrEmpty(userConnectionKey))
            throw ErrorFactory4.create("rsb:pageresult:acquire page", "Unknown connection: _userconnection is not defined", new Object[0]);
        // One permit pool exists per connection and query, for example "c1:q7".
        String semaphoreKey = userConnectionKey + ":" + queryId;
        synchronized (semaphores)
        {
            if (!semaphores.containsKey(semaphoreKey))
            {
                int value = getMaxThreads(connection);
                // The permit count is fixed when the semaphore is first created, and the semaphore
                // is fair, so waiters get permits in arrival order.
                semaphore = new Semaphore(value, true);
                semaphores.put(semaphoreKey, semaphore);
            }
            else
                semaphore = semaphores.get(semaphoreKey);
        }

        IteratorStateTracker taskCollection = null;
        synchronized (pageProviders)
        {
            if (!pageProviders.containsKey(userConnectionKey))
            {
                // A tracker is created on first use for a connection and is never removed from the
                // table.
                taskCollection = new IteratorStateTracker();
                pageProviders.put(userConnectionKey, taskCollection);
            }
            else
                taskCollection = pageProviders.get(userConnectionKey);
        }

        try
        {
            // The wait happens outside both table locks, so a blocked task does not hold up
            // lookups by other tasks.
            if (!semaphore.tryAcquire(1, ACQUIRE_TIMEOUT_MS, TimeUnit.MILLISECONDS))
                throw ErrorFactory4.create("rsb:iterator", "Timeout when acquiring iterator semaphore.", new Object[0]);
        }
        catch (InterruptedException ie)
        {
            throw ErrorFactory4.createWithCause("rsb:iterator", "Failed to acquire iterator semaphore.", ie, new Object[0]);
        }
        // The semaphore is recorded before the slot is claimed, so giveBackIterator can release
        // it.
        iteratorSemaphore = semaphore;
        return taskCollection.acquire();
    }

    /**
     * Does nothing when the connection has no tracker.
     */
    private static void releaseIterator(IDataConnection connection, String queryId, int iteratorIndex) throws ConnectorException
    {
        String userConnectionKey = connection.getConnectionProperty("_userconnection");

        synchronized (pageProviders)
        {
            if (pageProviders.containsKey(userConnectionKey))
            {
                IteratorStateTracker taskCollection = pageProviders.get(userConnectionKey);
                taskCollection.release(iteratorIndex);
            }
        }
    }

    /**
     * Removes every semaphore whose key starts with "<connection>:" and resets that connection's
     * tracker; tasks that still hold permits release them into the semaphore objects they acquired
     * from.
     */
    public static void closeAll(IDataConnection connection)
    {
        String userConnectionKey, semaphoreKey;
        userConnectionKey = connection.getConnectionProperty("_userconnection");

        synchronized (semaphores)
        {
            Enumeration<String> keys = semaphores.keys();
            while (keys.hasMoreElements())
            {
                semaphoreKey = keys.nextElement();
                // Removing a semaphore lets the next acquire create a fresh one; holders still
                // release into the semaphore they acquired from.
                if (semaphoreKey.startsWith(userConnectionKey + ":"))
                    semaphores.remove(semaphoreKey);
            }
        }

        synchronized (pageProviders)
        {
            Enumeration<String> keys = pageProviders.keys();
            while (keys.hasMoreElements())
            {
                String providerKey = keys.nextElement();
                // Tracker keys are bare connection keys without ":", so the key is compared
                // whole.
                if (providerKey.equals(userConnectionKey))
                    pageProviders.get(providerKey).reset();
            }
        }
    }

    /**
     * Removes only this query's semaphore, but calls releasePending on the tracker shared by the
     * whole connection.
     */
    public static void resetIterator(IDataConnection connection, String queryId)
    {
        String userConnectionKey = connection.getConnectionProperty("_userconnection");
        String semaphoreKey = userConnectionKey + ":" + queryId;
        synchronized (semaphores)
        {
            if (semaphores.containsKey(semaphoreKey))
                semaphores.remove(semaphoreKey);
        }

        synchronized (pageProviders)
        {
            if (pageProviders.containsKey(userConnectionKey))
            {
                IteratorStateTracker taskCollection = pageProviders.get(userConnectionKey);
                taskCollection.releasePending();
            }
        }
    }
}
