/*
 * Wraps another MetaDataSource and forwards every call to it, but keeps getTables and getColumns
 * answers in two Hashtables so repeated lookups skip the delegate. Both caches are filled in two
 * ways: on a miss in those getters, and through the onTableInfo and onColumns callbacks, which
 * store what they receive and then pass it on. All cache reads and writes run inside synchronized
 * blocks on one shared lock object. finishRead empties only the column cache, so cached table
 * lists last for the life of this object. Lifecycle and callback methods reach the delegate only
 * when it is an AbstractCatalogReader, except initialize, which casts without checking.
 */
package JalraTor;

import cdata.sql.CatalogInfo;
import cdata.sql.ColumnInfo;
import cdata.sql.ForeignKeyInfo;
import cdata.sql.IndexInfo;
import cdata.sql.PrimaryKeyInfo;
import cdata.sql.SchemaInfo;
import cdata.sql.SpInfo;
import cdata.sql.SpParameterInfo;
import cdata.sql.SqlTable;
import cdata.sql.TableInfo;

import java.util.Hashtable;

/**
 * An MetaDataSource implementation that proxies calls to another implementation and caches table and column metadata.
 */
class CachingCatalogMetadata extends AbstractCatalogReader
{
    /**
     * Answers every uncached request and receives every setter call.
     */
    private MetaDataSource delegate;
    /**
     * Table lists keyed by the catalog/schema/table key plus a suffix built from the requested
     * types; see cacheTables for the suffix.
     */
    private Hashtable<String, TableInfo[]> tableCache;
    /**
     * Column arrays keyed by the catalog/schema/table key alone; emptied by finishRead.
     */
    private Hashtable<String, ColumnInfo[]> columnCache;

    /**
     * The delegate fetch on a cache miss runs while this is held, so concurrent lookups run one at
     * a time instead of each filling the same key.
     */
    private Object lock = new Object();

    public CachingCatalogMetadata(MetaDataSource source, ExtendedDataConnection conn)
    {
        super(conn);
        delegate = source;

        tableCache = new Hashtable<String, TableInfo[]>();
        columnCache = new Hashtable<String, ColumnInfo[]>();
    }

    /**
     * Requires the delegate to be an AbstractCatalogReader: unlike the other lifecycle methods
     * there is no instanceof check, so any other MetaDataSource fails here with a
     * ClassCastException.
     */
    @Override
    public void initialize() throws Exception
    {
        ((AbstractCatalogReader)delegate).initialize();
    }

    @Override
    public void finishRead() throws Exception
    {
        // Only columnCache is cleared, and tableCache entries survive; both steps run under the
        // lock, so a concurrent getColumns waits until the delegate has finished as well.
        synchronized (lock)
        {
            columnCache.clear();

            if (delegate instanceof AbstractCatalogReader)
                ((AbstractCatalogReader)delegate).finishRead();
        }
    }

    @Override
    public void writeObjects(String catalog, String schema, String table, String objectType, String filterText) throws Exception
    {
        if (delegate instanceof AbstractCatalogReader)
            ((AbstractCatalogReader)delegate).writeObjects(catalog, schema, table, objectType, filterText);
    }

    @Override
    public void onEnd() throws Exception
    {
        if (delegate instanceof AbstractCatalogReader)
            ((AbstractCatalogReader)delegate).onEnd();
    }

    @Override
    public CatalogInfo[] getCatalogs() throws Exception
    {
        return delegate.getCatalogs();
    }

    @Override
    public SchemaInfo[] getSchemas(String catalog) throws Exception
    {
        return delegate.getSchemas(catalog);
    }

    @Override
    public TableInfo[] getTables(String catalog, String schema, String table, String[] types) throws Exception
    {
        TableInfo[] result = null;

        synchronized (lock)
        {
            // A cached empty array counts as a hit here, unlike getColumns; only a key that is
            // absent sends the request to the delegate.
            result = getCachedTables(catalog, schema, table, types);

            if (result == null)
            {
                result = delegate.getTables(catalog, schema, table, types);
                // A null result from the delegate is not stored (see cacheTables), so the same
                // request reaches the delegate again next time.
                cacheTables(catalog, schema, table, types, result);
            }
        }

        return result;
    }

    @Override
    public SpInfo[] getProcedures(String catalog, String schema, String procedure) throws Exception
    {
        return delegate.getProcedures(catalog, schema, procedure);
    }

    @Override
    public SpInfo[] getFunctions(String catalog, String schema, String function) throws Exception
    {
        return delegate.getFunctions(catalog, schema, function);
    }

    @Override
    public ColumnInfo[] getColumns(String catalog, String schema, String table) throws Exception
    {
        ColumnInfo[] result = null;

        synchronized (lock)
        {
            result = getCachedColumns(catalog, schema, table);

            // An empty cached array is treated as a miss and refetched, so columns stored as empty
            // by onColumns or an earlier fetch never satisfy a lookup.
            if (result == null || result.length == 0)
            {
                result = delegate.getColumns(catalog, schema, table);
                // Replaces whatever was stored under the key; a null result is skipped and the key
                // stays as it was.
                cacheColumns(catalog, schema, table, result);
            }
        }

        return result;
    }

    @Override
    public SpParameterInfo[] getProcedureParameters(String catalog, String schema, String parameter) throws Exception
    {
        return delegate.getProcedureParameters(catalog, schema, parameter);
    }

    @Override
    public SpParameterInfo[] getFunctionParameters(String catalog, String schema, String parameter) throws Exception
    {
        return delegate.getFunctionParameters(catalog, schema, parameter);
    }

    @Override
    public IndexInfo[] getIndexes(String catalog, String schema, String table) throws Exception
    {
        return delegate.getIndexes(catalog, schema, table);
    }

    @Override
    public PrimaryKeyInfo[] getPrimaryKeys(String catalog, String schema, String table) throws Exception
    {
        return delegate.getPrimaryKeys(catalog, schema, table);
    }

    @Override
    public ForeignKeyInfo[] getForeignKeys(String catalog, String schema, String table, int jdbcVersion) throws Exception
    {
        return delegate.getForeignKeys(catalog, schema, table, jdbcVersion);
    }

    @Override
    public void setCatalogs(CatalogInfo[] catalogs) throws Exception
    {
        delegate.setCatalogs(catalogs);
    }

    @Override
    public void setSchemas(String catalog, SchemaInfo[] schemas) throws Exception
    {
        delegate.setSchemas(catalog, schemas);
    }

    /**
     * Goes only to the delegate; a table list already cached here under the same key is not
     * replaced, so getTables keeps returning it.
     */
    @Override
    public void setTables(String catalog, String schema, String name, String[] types, TableInfo[] tables) throws Exception
    {
        delegate.setTables(catalog, schema, name, types, tables);
    }

    @Override
    public void setProcedures(String catalog, String schema, String procedure, SpInfo[] procedures) throws Exception
    {
        delegate.setProcedures(catalog, schema, procedure, procedures);
    }

    @Override
    public void setFunctions(String catalog, String schema, String function, SpInfo[] functions) throws Exception
    {
        delegate.setFunctions(catalog, schema, function, functions);
    }

    /**
     * Goes only to the delegate; columnCache is left as it is.
     */
    @Override
    public void setColumns(String catalog, String schema, String table, ColumnInfo[] columns) throws Exception
    {
        delegate.setColumns(catalog, schema, table, columns);
    }

    @Override
    public void setProcedureParameters(String catalog, String schema, String procedure, SpParameterInfo[] parameters) throws Exception
    {
        delegate.setProcedureParameters(catalog, schema, procedure, parameters);
    }

    @Override
    public void setFunctionParameters(String catalog, String schema, String function, SpParameterInfo[] parameters) throws Exception
    {
        delegate.setFunctionParameters(catalog, schema, function, parameters);
    }

    @Override
    public void setIndexes(String catalog, String schema, String table, IndexInfo[] indexes) throws Exception
    {
        delegate.setIndexes(catalog, schema, table, indexes);
    }

    @Override
    public void setPrimaryKeys(String catalog, String schema, String table, PrimaryKeyInfo[] priKey) throws Exception
    {
        delegate.setPrimaryKeys(catalog, schema, table, priKey);
    }

    @Override
    public void setForeignKeys(String catalog, String schema, String table, int jdbcVersion, ForeignKeyInfo[] foreignKeys) throws Exception
    {
        delegate.setForeignKeys(catalog, schema, table, jdbcVersion, foreignKeys);
    }

    @Override
    public void onTableInfo(TableInfo tableInfo) throws Exception
    {
        // Example: catalog "c", schema "s", table "t", type "TABLE" gives makeKey("c","s","t") +
        // "TABLE", the same key getTables builds for types {"TABLE"}; with no type the key matches
        // a getTables call with null or empty types.
        String key = CacheContainer.makeKey(tableInfo.getCatalogName(), tableInfo.getSchemaName(), tableInfo.getTableName());
        if(!StringUtils3.isNullOrEmpty(tableInfo.getTableType()))
            key += tableInfo.getTableType();

        synchronized (lock)
        {
            // Overwrites any earlier list under the key with a one-element array, so a broader
            // list cached under the same key is lost.
            tableCache.put(key, new TableInfo[] { tableInfo });
        }

        // The delegate hears the callback after the cache is updated and outside the lock.
        if (delegate instanceof AbstractCatalogReader)
            ((AbstractCatalogReader)delegate).onTableInfo(tableInfo);
    }

    @Override
    public void onColumns(SqlTable table, ColumnInfo[] columns) throws Exception
    {
        // No type suffix: columns have one entry per table, the same key getColumns looks up.
        String key = CacheContainer.makeKey(table.getCatalog(), table.getSchema(), table.getName());

        synchronized (lock)
        {
            columnCache.put(key, columns);
        }

        if (delegate instanceof AbstractCatalogReader)
            ((AbstractCatalogReader)delegate).onColumns(table, columns);
    }

    @Override
    public Object getEntry(String name, String value, String s3, String s4) throws Exception
    {
        if (delegate instanceof AbstractCatalogReader)
            return ((AbstractCatalogReader)delegate).getEntry(name, value, s3, s4);

        return lock ;
    }

    @Override
    public Object getEntries(String name, String value, String s3, String s4) throws Exception
    {
        if (delegate instanceof AbstractCatalogReader)
            return ((AbstractCatalogReader)delegate).getEntries(name, value, s3, s4);

        return lock ;
    }

    /**
     * Reports 0 when the delegate is not an AbstractCatalogReader.
     */
    @Override
    public long getRowCount()
    {
        if (delegate instanceof AbstractCatalogReader)
            return ((AbstractCatalogReader)delegate).getRowCount();
        return 0;
    }

    private void cacheTables(String catalog, String schema, String table, String[] types, TableInfo[] tables)
    {
        // Taking the lock again while getTables already holds it works because Java monitors are
        // reentrant.
        synchronized (lock)
        {
            if (tables != null)
            {
                String key = CacheContainer.makeKey(catalog, schema, table);
                // Types are joined with a NUL separator and appended to the base key, so
                // {"TABLE","VIEW"} adds "TABLE\0VIEW" and the same types in another order make a
                // separate entry; getCachedTables must build the key the same way.
                if (types != null && types.length > 0)
                    key += StringUtils3.join("\0", types);

                tableCache.put(key, tables);
            }
        }
    }

    private void cacheColumns(String catalog, String schema, String table, ColumnInfo[] columns) throws Exception
    {
        synchronized (lock)
        {
            if (columns != null)
            {
                String key = CacheContainer.makeKey(catalog, schema, table);
                columnCache.put(key, columns);
            }
        }
    }

    /**
     * Does not synchronize itself; its only caller, getTables, holds the lock, which keeps the
     * containsKey and get pair consistent.
     */
    private TableInfo[] getCachedTables(String catalog, String schema, String table, String[] types)
    {
        String key = CacheContainer.makeKey(catalog, schema, table);
        // Must match the key built in cacheTables exactly, or stored entries are never found.
        if (types != null && types.length > 0)
            key += StringUtils3.join("\0", types);

        if (tableCache.containsKey(key))
            return tableCache.get(key);

        return null;
    }

    private ColumnInfo[] getCachedColumns(String catalog, String schema, String table)
    {
        String key = CacheContainer.makeKey(catalog, schema, table);

        if (columnCache.containsKey(key))
            return columnCache.get(key);

        return null;
    }

    
}
