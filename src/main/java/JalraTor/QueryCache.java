package JalraTor;

import cdata.sql.DbOptions;
import cdata.sql.IDataAccess;
import cdata.sql.IDataStatement;
import cdata.sql.IResultSet;
import cdata.sql.SQLQuery;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlCollection;
import cdata.sql.SqlDeleteStatement;
import cdata.sql.SqlParser;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/** Per-id cache of table data kept in an in-memory cache database.
  * Instances are obtained through QueryCache.getOrCreate. */
class QueryCache {

  // static instance cache
  private static final Hashtable<String, QueryCache> instances =
    new Hashtable<String, QueryCache>();

  /* public modes */
  public static final int MODE_QUERY = 0;
  /**
   * Store mode is internal: put() uses it to evict a table, and it is the only mode that asks the
   * cache manager for the memory cache with false.
   */
  private static final int MODE_STORE = 1;
  public static final int MODE_CACHE = 2;
  public static final int MODE_REMOVE = 3;

  // whether the lifetime comes from defaults
  private boolean useDefaultLifetime = true;

  /**
   * Used only after setLifetime; until then prepare takes the limit from the connection's cache
   * manager.
   */
  private int lifetime = -1;

  /**
   * Serializes every execute call, so loading, evicting and querying cached tables never
   * interleave on one instance.
   */
  private final Object lock = new Object();  // entities instance lock

  // table entries cached
  private Hashtable<String, Timeout> entries = new Hashtable<String, Timeout>();

  // timer
  private CacheCleaner2 scheduler = null;

  // instantiates a query cache
  private QueryCache()
    throws Exception
  {
    // One cleaner per instance; registerTable starts it and clearAll stops it once no entries
    // remain.
    scheduler = new CacheCleaner2(this);
  }

  // get the static cache of query cache instances
  public static QueryCache getInstance(String id)
  {
    // Returns null when no cache was created for the id; getOrCreate is the variant that creates
    // one.
    synchronized (instances) {
      return instances.get(id);
    }
  }

  // set the cache lifetime
  public void setLifetime(int value)
  {
    lifetime = value;
    useDefaultLifetime = false;
  }

  // gets or creates the query cache with the id specified
  public static QueryCache getOrCreate(String id)
    throws Exception
  {
    // Check and insert sit under one lock so two threads asking for the same id share a single
    // instance.
    synchronized (instances) {
      if( instances.containsKey(id) ) return instances.get(id);
      QueryCache c = new QueryCache();
      instances.put(id, c);
      return c;
    }
  }

  // store-mode call for a table; errors are ignored
  public void put(String tableName)
  {
    try {
      // execute casts its argument to BaseStatement2 before the mode switch, so a String table
      // name fails that cast here and the exception is swallowed.
      execute(MODE_STORE, tableName);
    } catch(Exception e) {}
  }

  // gets all keys of cached items
  public String[] getKeys()
  {
    List list = new ArrayList();
    for(Enumeration e = entries.keys(); e.hasMoreElements();)
      list.add(e.nextElement());
    return (String[])list.toArray(new String[list.size()]);
  }

  // gets a data about cached entry
  public Timeout getEntry(String tableName)
  {
    // Keys are stored lower-cased, so lookups are case-insensitive; a name that was never cached
    // returns null.
    return entries.get(tableName.toLowerCase());
  }

  // cache statement query (only SELECT query)
  public IResultSet query(BaseStatement2 statement)
    throws Exception
  {
    return query(MODE_QUERY, statement);
  }

  // core method to handle query execution on cached queries
  public IResultSet query(int mode, BaseStatement2 statement)
    throws Exception
  {
    // check to see if we should cache this particular query
    if (hasServerSideFunctions(statement)) {
      // Null means "not served from cache", and the caller must run the statement itself; queries
      // calling any configured server-side function are never cached.
      return null;
    }

    Object r = execute(mode, statement);
    return r == null ? null : (IResultSet) r;
  }

  // this function checks to see whether we are able to cache a given query based on the
  // functions with which this query is called.
  private boolean hasServerSideFunctions(BaseStatement2 statement) {

    SqlParser parser = statement.getParser();
    SqlQueryStatement select = parser.getSelect();

    if (select != null) {
      ConnectionContext connection = statement.getConnection();
      String [] serverSide = connection.getStringArrayOption(DbOptions.ServerSideFunctions, new String[0]);

      // Check to see if any of these exist in our columns
      for (String fName : serverSide) {
        // A non-empty column match for the function name marks the select as uncacheable.
        SqlCollection columns = select.getColumns(fName, null);
        if (columns != null && columns.size() > 0) {
          return true;
        }
      }
    }

    return false;
  }

  // checks if entry cached on the table name specified
  private boolean hasTable(String tableName)
  {
    return entries.containsKey(tableName.toLowerCase());
  }

  // update table data from a statement
  private boolean loadTable(IDataAccess cacheAccess, int mode, BaseStatement2 statement,
    int lifetime)
    throws Exception
  {
    // Without a cache database nothing can load, and the caller treats false as "not cached".
    if (cacheAccess == null) return false;

    SqlParser parser = statement.getParser();
    if (parser.getSelect() == null) return false;
    String tableName = parser.getSelect().getTable().getName();
    String schemaName = parser.getSelect().getTable().getSchema();

    IDataStatement cst = null;
    IResultSet rs = null;
    int rowsAffected = 0;

    try {
      if (mode == MODE_REMOVE) {
        // check if the cached table exists; cached tables have no schema
        if (TableSqlHelper.tableExists(cacheAccess, SqlTable.createBuilder(tableName).build()))
        {
          // generate a delete statement that mirrors the incoming statement
          SqlStatement st = parser.getStatement();

          // In remove mode the rows are deleted from the cached copy with the incoming statement's
          // table and criteria, rather than dropping the whole table.
          SqlDeleteStatement dstatement = new SqlDeleteStatement(null);
          dstatement.setTable(st.getTable());
          dstatement.setCriteria(st.getCriteria());

          // create a parser for it
          SqlParser dParser = SqlParser.Parse(SqlBuilder.createBuilder().build(dstatement));

          // build a statement now that we can execute
          cst = cacheAccess.createStatement(new SQLQuery(dParser, 1));
          rs = cacheAccess.executeQuery(cst, statement.getParameters2(), 0);
          rowsAffected = rs.getRowsAffected();
        }
      }
      else {
        SqlParser qparser;
        int startrow = 0;
        int endrow = 58;

        if (mode == MODE_CACHE) {
          // Cache mode wraps the caller's full statement in a CACHE command; the other modes
          // re-cache the entire table with SELECT *.
          qparser = SqlParser.Parse("CACHE " + (SqlBuilder.createBuilder()).build(parser.getStatement()));
        }
        else {
          qparser = SqlParser.Parse("CACHE SELECT * FROM " + (StringUtils3.isNullOrEmpty(schemaName) ? "" : "[" + schemaName + "].") + "[" + tableName + "]");
          startrow = 1;
        }

        // Execute the composite query
        CacheStatementExecutor cse = new CacheStatementExecutor(false);
        cse.setConnection(statement.getConnection());
        cse.setParser(qparser);
        cse.setExecutionMode(1);

        // Pulls the data from the live connection into the cache first; the query is then run
        // against the cache database.
        cse.updateTable();

        // switch to the cache database for the actual execution of the statement.
        cse.setDataAccess(cacheAccess);
        cse.cacheState.delimiterChar = endrow;
        cse.cacheState.flags = startrow;

        cse.cacheState.rowOffset = 0;

        rs = cse.execute(statement.getParameters2());
        rowsAffected = rs.getRowsAffected();
      }

    } finally {
      // Result set and statement are closed even on failure, and close errors are ignored so they
      // cannot hide the original exception.
      if (rs != null) {
        try { rs.close(); } catch(Exception e) {}
      }

      if (cst != null) {
        try { cst.close(); } catch(Exception e) {};
      }
    }

    // Zero affected rows counts as a failed load; the table is evicted so no empty entry stays
    // cached.
    if (rowsAffected <= 0) {
      evict(cacheAccess, tableName);
      return false;
    } else {
      // remember the table with its lifetime
      registerTable(tableName, lifetime);
      return true;
    }
  }

  // put the new entry into a dictionary
  private void registerTable(String tableName, int lifetime)
  {
    // Re-registering a table replaces its entry and restarts its timeout.
    entries.put(tableName.toLowerCase(), new Timeout(lifetime));

    scheduler.start();
  }

  // sync handling of query execution
  private Object execute(int mode, Object o)
    throws Exception
  {
    synchronized (lock) {
      BaseStatement2 statement = (BaseStatement2) o;

      CacheManager rm = statement.getConnection().getCacheManager();
      IDataAccess cacheAccess = null;
      Object r = null;

      switch (mode) {
        case MODE_STORE:
          // Store mode asks the manager for the memory cache with false, and every other mode with
          // true.
          cacheAccess = rm.getMemoryCache(false).getHandler();
          break;
        default:
          cacheAccess = rm.getMemoryCache(true).getHandler();
          break;
      }

      switch (mode) {
        case MODE_STORE:  // evict the cached table
          // statement should be table name here...
          evict(cacheAccess, (String) o);
          break;
        default:   // explicitly cache the query/statement
          r = fetchCached(cacheAccess, mode, o);
          break;
      }

      return r;
    }
  }

  // fetch cached table
  private Object fetchCached(IDataAccess cacheAccess, int mode, Object o)
    throws Exception
  {
    BaseStatement2 st = (BaseStatement2) o;
    SqlParser parser = st.getParser();
    // Any statement reaching this point has a select, because prepare needs getSelect, so
    // getTableName is not called on null.
    String tableName = parser.getSelect().getTableName();

    if (!prepare(cacheAccess, st, mode)) return null;

    try {
      IDataStatement cst = cacheAccess.createStatement(new SQLQuery(parser, 1));
      return cacheAccess.executeQuery(cst, st.getParameters2(), 0);
    } catch(Exception e) {
      // the cached data can no longer be trusted, drop it
      evict(cacheAccess, tableName);
      return null;
    }
  }

  // remove a table from the cache
  private void evict(IDataAccess cacheAccess, String tableName)
  {
    if (cacheAccess == null) return;
    // Tables not tracked in entries are not dropped; only the empty-cache check below still runs.
    if (entries.containsKey(tableName.toLowerCase())) {
      try {
        TableSqlHelper.dropTable(cacheAccess, SqlTable.createBuilder(tableName).build());
      } catch (Exception e) {
        // dropping failed, clear the whole cache
        clearAll();
      }

      entries.remove(tableName.toLowerCase());
    }

    // Once the last entry is gone the cleaner is stopped through clearAll.
    if (entries.size() <= 0) {
      clearAll();
    }
  }

  // prepares cache to run the query
  private boolean prepare(IDataAccess cacheAccess, BaseStatement2 statement, int mode)
    throws Exception
  {
    SqlQueryStatement qst = statement.getParser().getSelect();
    CacheManager cm = statement.getConnection().getCacheManager();

    // setup entity data
    int ilifetime = useDefaultLifetime ? cm.getQueryCacheLimit() : lifetime;

    // Only query mode reuses a live entry; the other modes always reload the table.
    if (mode == MODE_QUERY) {
      if (hasTable(qst.getTableName())) {
        // An entry is still usable while it is not expired for the current lifetime, which is
        // measured at read time.
        if (!getEntry(qst.getTableName()).isExpiredAfter(ilifetime)) return true;
        // loaded table expired
        evict(cacheAccess, qst.getTableName());
      }
    }

    return loadTable(cacheAccess, mode, statement, ilifetime);
  }

  // removes all cached entries
  private void clearAll()
  {
    scheduler.stop();
    entries.clear();
  }

}
