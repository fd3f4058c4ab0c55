package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.IDataConnection;
import cdata.sql.IDataStatement;
import cdata.sql.IQueryEvaluation;
import cdata.sql.IQueryEvaluationResult;
import cdata.sql.IResultSet;
import cdata.sql.ProxyIDataAccess;
import cdata.sql.QueryParameterCollection;
import cdata.sql.ResultInfo;
import cdata.sql.SQLQuery;
import cdata.sql.SqlParser;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlTable;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * This class wraps IDataConnection instances so that we can provide access to our system objects.
 *
 */
public class ConnectionWrapper extends ProxyIDataAccess implements IQueryEvaluation {
    // this cache stores all tables by name so we don't have to keep rebuilding
    private static Object lock = new Object();
    /**
     * Process-wide state. Meta tables are shared by every connection and looked up by name alone,
     * without catalog or schema, and case does not matter.
     */
    private static SystemTableFactory systemTables;
    private static List<AbstractMetaTable> tableCache = new ArrayList<AbstractMetaTable>();
    private ConnectionContext connectionContext;
    private ResolverSettings settings = new ResolverSettings();

    public ConnectionWrapper(IDataConnection proxy) {
        super(proxy, null);
        if (proxy instanceof ExtendedDataConnection) {
            connectionContext = (ConnectionContext)proxy;
            this.applySettings(((ExtendedDataConnection)proxy));
        }
    }

    @Override
    public void setConnection(IDataConnection connection) {
        if (connection instanceof ConnectionContext) {
            connectionContext = (ConnectionContext)connection;
        }
        // When the argument is not a ConnectionContext, settings are reapplied from the context
        // already held.
        this.applySettings(connectionContext);
    }

    @Override
    public IQueryEvaluationResult canExecute(IDataStatement arg0) throws Exception {
       return new UnsupportedOperationsResult(arg0.getQuery());
    }

    @Override
    public IQueryEvaluationResult canExecuteCUD(SQLQuery arg0) throws Exception {
        // make sure we return not supported
        return new QueryEvaluationResult(ResultInfo.None);
    }

    /**
     * This is the underlying connection object that this connection is wrapping.
     * 
     */
    @Override
    public IDataConnection getConnection() {
        return connectionContext;
    }

    /**
     * Builds the column infos of a system table.
     */
    @Override
    public ColumnInfo[] getColumns(String catalog, String schema, String tableName, String columnName)
        throws Exception {
        AbstractMetaTable systemTable = getTable(catalog, schema, tableName, settings);
        return systemTable.getColumns(this);
    }

    @Override
    public IResultSet executeQuery(IDataStatement statement, QueryParameterCollection parameters, int strategy)
        throws Exception {
        SqlParser parser = statement.getQuery().getQuery();
        // Only SELECT queries are accepted. Parameters are bound into the parser before the table
        // is read.
        if (parser.getSelect() == null) {
            throw SqlErrorFactory.createExceptionWithMessage(400,
                ErrorFactory4.localize("Only SELECT queries can be executed on metadata tables."));
        }
        CriteriaUtil.applyParameters(parser, parameters, connectionContext.getDateFormats());
        SqlQueryStatement query = parser.getSelect();
        SqlTable table = query.getTable();
        Hashtable<String, CachedColumns> keyedTables = new Hashtable<String, CachedColumns>();
        
        if (table != null && !StringUtils3.isNullOrEmpty(table.getName())) {
            ColumnInfo[] columns = getColumns(table.getCatalog(), table.getSchema(), table.getName(), null);
            if (!StringUtils3.isNullOrEmpty(query.getTableName())) {
                keyedTables.put(query.getTableName().toLowerCase(), new CachedColumns(columns));
            }
        }
        
        // A schema-only request returns column info with no rows.
        if (QueryKind.isSchemaOnly(strategy)) {
            CachedResultSet2 cachedRs = new CachedResultSet2(connectionContext, query, new ArrayList<ResultRow>());
            cachedRs.setSchemaColumns(keyedTables);
            return cachedRs;
        }
        
        
        // A query without a FROM table cannot be answered from a metadata table.
        if (table == null) {
            throw SqlErrorFactory.createExceptionWithMessage(400,
                ErrorFactory4.localize("A FROM table is required for queries on metadata tables."));
        }
        AbstractMetaTable metaTable = getTable(table.getCatalog(), table.getSchema(), table.getName(), settings);
        List<ResultRow> rows = metaTable.queryRows(this, query, parameters);
        CachedResultSet2 cachedRs = new CachedResultSet2(connectionContext, query, rows);
        cachedRs.setSchemaColumns(keyedTables);
        
        return cachedRs;
    }
    
    @Override
    public IDataStatement createStatement(SQLQuery query) throws Exception {
        IDataStatement statement = null;
        // A non-null next can supply the statement. Otherwise a DataStatement bound to this context
        // is used.
        if (next != null) {
            statement = next.createStatement(query);
        }
        if (statement == null) {
            statement = new DataStatement(connectionContext, query);
        }

        return statement;
    }

    /**
     * Replaces the list rather than clearing it, so a lookup in progress still holds the old list.
     */
    public static void resetTableCache() {
        // will wipe out all the data in the cache.
        tableCache = new ArrayList<AbstractMetaTable>();
        // we will just be creating new internal objects and wiping out the old
    }

    private void applySettings(ExtendedDataConnection connection) {
        // put in our base settings. always do it.
        if (connection != null) {
            settings.reportMetadataExceptions = connection.getBooleanProperty("ReportMetadataExceptions", false);
            settings.upperCaseIdentifiers = connection.getBooleanProperty("UpperCaseIdentifiers", false);
        } else {
            settings.reportMetadataExceptions = false;
            settings.upperCaseIdentifiers = false;
        }
    }

    /**
     * Singleton constructor.
     * 
     * @return system tables class
     */
    private static SystemTableFactory getSystemTables() {
        if (systemTables != null) {
            return systemTables;
        }
        synchronized (lock) {
            if (systemTables == null) {
                systemTables = new SystemTableFactory();
            }
        }
        return systemTables;
    }
    
    /**
     * The first scan runs without the lock. Its result is then overwritten by a second scan under
     * the lock. Creation happens only under the lock, so a name gets one cache entry. The settings
     * used are those of the first creator.
     */
    private static AbstractMetaTable getTable(String catalog, String schema,
            String tableName, ResolverSettings settings) throws Exception {
        // determine if we have one that exists already and we can just send back.
        AbstractMetaTable table = null;
        for (int itCount = 0; itCount < tableCache.size(); itCount++) {
            AbstractMetaTable x = tableCache.get(itCount);
            if (x != null && StringUtils3.equalsIgnoreCase(x.tableName, tableName)) {
                table = x;
                break;
            }
        }

        // couldnt find one. create it and add it to the cache.
        synchronized (tableCache) {
            // make sure it wasnt added by another thread while we were waiting.
            for (int itCount = 0; itCount < tableCache.size(); itCount++) {
                AbstractMetaTable x = tableCache.get(itCount);
                if (x != null && StringUtils3.equalsIgnoreCase(x.tableName, tableName)) {
                    table = x;
                    break;
                }
            }

            if (table == null) {
                table = getSystemTables().createSystemTable(catalog, schema, tableName, settings);
                tableCache.add(table);
                return table;
            }
            return table;
        }
    }

}
