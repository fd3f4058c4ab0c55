/*
 * Caches database metadata in five cache tables plus a status table: catalogs, schemas, tables,
 * procedures, functions, columns, procedure and function parameters, and indexes. Each get method
 * first queries the cached rows; when none match it reads a status flag and returns an empty array
 * for "E" and null otherwise, and null tells the caller the scope is not cached. Each set method
 * runs one transaction on a write connection: lock the affected tables, delete the old rows for
 * the scope, batch-insert the new ones, replace the status flag, unlock and commit, or roll back
 * and rethrow on failure. When pooling is off, one read and one write connection are shared per
 * instance, guarded by the ROOT entry fetched from a static registry by a digest of the
 * connection. initialize must therefore set that digest before any connection is opened. Primary
 * and foreign keys are not cached.
 */
package JalraTor;

import cdata.sql.CatalogInfo;
import cdata.sql.ColumnInfo;
import cdata.sql.ForeignKeyInfo;
import cdata.sql.IBatchOperationMgr;
import cdata.sql.IDataAccess;
import cdata.sql.IResultSet;
import cdata.sql.IndexInfo;
import cdata.sql.PrimaryKeyInfo;
import cdata.sql.QueryParameter;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SchemaInfo;
import cdata.sql.SpInfo;
import cdata.sql.SpParameterInfo;
import cdata.sql.SqlParser;
import cdata.sql.SqlTable;
import cdata.sql.TableInfo;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * Uses connection, logger, types and the catalog/schema filter helpers from its base class; every
 * public reader and writer opens its own connection through the open/close helpers below and
 * releases it in a finally block.
 */
final class DbMetadataStorage extends AbstractCatalogReader {

    /**
     * Static, so every instance of this class shares one registry; getEntry and getEntries fetch
     * their handle from it by cacheKey, and finishRead releases that key in non-pooled mode.
     */
    private static CacheRegistry cacheRegistry = new CacheRegistry();
    /**
     * Status rows are addressed by catalog, schema, name, object type and object name. "F" means
     * rows for that scope are cached, "E" means the source returned none, and no row means the
     * scope was never recorded, which readers report as null.
     */
    private final MetadataStatusTable statusTable;
    /**
     * Holds catalog, schema, table, procedure and function rows; each kind has its own query,
     * read, delete and insert-parser methods on this wrapper.
     */
    private final ObjectTable objectTable;
    private final SysMetadataColumns columnTable;
    /**
     * Procedure parameter rows, written only by setProcedureParameters and read by
     * getProcedureParameters.
     */
    private final ProcedureParamsMetadata spParamTable;
    /**
     * Function parameter rows; writeProcedureParameters writes here as well, and
     * getFunctionParameters reads from here.
     */
    private final FuncParamTable funcParamTable;
    private final IndexMetadataTable indexTable;
    /**
     * Catalog and schema that hold the cache tables, taken from the cachecatalog and cacheschema
     * connection properties and passed unchanged to every SqlTable builder in the constructor.
     */
    private String cacheCatalog;
    private String cacheSchema;
    /**
     * Shared read connection, used only when pooling is disabled; opened lazily by
     * openReadConnection and disconnected by finishRead, never by closeReadConnection.
     */
    private CacheConnection readConnection;
    /**
     * Shared write connection for non-pooled mode, created by openTransactionConnection, so
     * auto-commit is already off and every writer must commit or roll back.
     */
    private CacheConnection writeConnection;
    /**
     * Filled lazily from cacheRegistry on the first getEntry or getEntries call, so cacheKey must
     * already be computed by initialize at that point.
     */
    private CacheHandle cacheHandle;
    /**
     * Hex digest of the connection's hash key, set in initialize; the registry handle and the lock
     * used for the shared connections both depend on it.
     */
    protected String cacheKey;
    /**
     * Read from CacheDbHasPoolingEnabled with default false. When true every call opens and
     * disconnects its own connection; when false the two shared connections are reused until
     * finishRead.
     */
    private boolean poolingEnabled;

    /**
     * Builds only table descriptors; no database work happens here. initialize must run next so
     * cacheKey is set and the cache tables are checked before any reader or writer is used.
     */
    public DbMetadataStorage(ExtendedDataConnection connection, String prefix) {
        super(connection);
        this.cacheCatalog = this.connection.getConnectionProperty("cachecatalog");
        this.cacheSchema = this.connection.getConnectionProperty("cacheschema");
        this.poolingEnabled = this.connection.getBooleanProperty("CacheDbHasPoolingEnabled", false);
        // An empty prefix leaves table names bare; otherwise an underscore joins them, so prefix
        // "crm" yields "crm_sys_metadata_status" and likewise for the other five tables.
        String tablePrefix = StringUtils.isEmpty(prefix) ? "" : prefix + "_";
        this.statusTable = new MetadataStatusTable(SqlTable.createBuilder(this.cacheCatalog, this.cacheSchema, tablePrefix + "sys_metadata_status").build());
        this.columnTable = new SysMetadataColumns(SqlTable.createBuilder(this.cacheCatalog, this.cacheSchema, tablePrefix + "sys_metadata_columns").build());
        this.objectTable = new ObjectTable(SqlTable.createBuilder(this.cacheCatalog, this.cacheSchema, tablePrefix + "sys_metadata_objects").build());
        this.indexTable = new IndexMetadataTable(SqlTable.createBuilder(this.cacheCatalog, this.cacheSchema, tablePrefix + "sys_metadata_indexes").build());
        this.spParamTable = new ProcedureParamsMetadata(SqlTable.createBuilder(this.cacheCatalog, this.cacheSchema, tablePrefix + "sys_metadata_spparams").build());
        this.funcParamTable = new FuncParamTable(SqlTable.createBuilder(this.cacheCatalog, this.cacheSchema, tablePrefix + "sys_metadata_funcparams").build());
        // Both shared connections start unset and are opened on first use by the open helpers in
        // non-pooled mode.
        this.readConnection = null;
        this.writeConnection = null;
    }

    /**
     * In pooled mode every call gets a freshly connected session cache with setBehavior(0)
     * applied, and the caller must hand it back to closeReadConnection. Otherwise the shared
     * readConnection is created once by double-checked locking on the ROOT registry entry, so
     * concurrent first callers open only one; later calls return it without taking the lock.
     */
    private CacheConnection openReadConnection() throws Exception {
        if (this.poolingEnabled) {
            CacheConnection conn = this.connection.getSessionCache(true);
            conn.connect();
            conn.setBehavior(0);
            return conn;
        } else {
            if (this.readConnection == null) {
                // The lock object comes from getEntry, which reads the registry handle by
                // cacheKey, so this path cannot run before initialize has computed the key.
                synchronized(this.getEntry("ROOT", (String)null, (String)null, (String)null)) {
                    if (this.readConnection == null) {
                        this.readConnection = this.connection.getSessionCache(true);
                        this.readConnection.connect();
                    }
                }
            }

            return this.readConnection;
        }
    }

    /**
     * Disconnects only in pooled mode. The shared non-pooled connection stays open across calls,
     * which is why callers can invoke this unconditionally in their finally blocks.
     */
    private void closeReadConnection(CacheConnection conn) throws Exception {
        if (this.poolingEnabled) {
            conn.disconnect();
        }

    }

    /**
     * Pooled mode opens a new transaction connection per call. Non-pooled mode creates one shared
     * transaction connection lazily under the same ROOT-entry lock as the read connection. Either
     * way auto-commit is off, so the caller must commit or roll back.
     */
    private CacheConnection openWriteConnection() throws Exception {
        if (this.poolingEnabled) {
            return this.openTransactionConnection();
        } else {
            if (this.writeConnection == null) {
                synchronized(this.getEntry("ROOT", (String)null, (String)null, (String)null)) {
                    if (this.writeConnection == null) {
                        this.writeConnection = this.openTransactionConnection();
                    }
                }
            }

            return this.writeConnection;
        }
    }

    /**
     * Returns a connected session cache with auto-commit disabled, or throws ConnectorException.
     * needClose stays 1 until auto-commit is switched off, so the finally block disconnects the
     * half-opened connection on every failure path: a setAutoCommit error or the caseSensitive
     * check below. If connect itself throws, the connection is disconnected too.
     */
    private CacheConnection openTransactionConnection() throws Exception {
        CacheConnection conn = null;
        int needClose = 1;
        CacheConnection result;

        try {
            try {
                conn = this.connection.getSessionCache(true);
                conn.connect();
            } catch (Exception e) {
                throw new ConnectorException("DbMetadataStorage", "Error while connect to the write realDb: " + StringUtils3.describe(e), e);
            }

            // The connection is refused when its schema model's caseSensitive flag is false; the
            // message is logged first when a logger exists, and finally then disconnects the
            // connection because needClose is still 1.
            if (!conn.getSchemaModel().caseSensitive) {
                String message = "The realDB doesn't support transaction! The metadata cache failed!";
                if (this.logger != null) {
                    this.logger.log(1, LogCategory.G, message);
                }

                throw new ConnectorException("DbMetadataStorage", message);
            }

            try {
                conn.setAutoCommit(false);
                needClose = 0;
                result = conn;
            } catch (Exception e) {
                throw new ConnectorException("DbMetadataStorage", "Unable to disable the auto-commit feature. " + StringUtils3.describe(e), e);
            }
        } finally {
            // conn is null only when getSessionCache itself threw, so there is nothing to
            // disconnect then.
            if (needClose != 0 && conn != null) {
                conn.disconnect();
            }

        }

        return result;
    }

    /**
     * Mirrors closeReadConnection: only pooled connections are disconnected here; the shared write
     * connection lives until finishRead.
     */
    private void closeWriteConnection(CacheConnection conn) throws Exception {
        if (this.poolingEnabled) {
            conn.disconnect();
        }

    }

    @Override
    public void initialize() throws Exception {
        super.initialize();
        CacheKeyBuilder keyBuilder = new CacheKeyBuilder();
        keyBuilder.update(((ConnectionContext)this.connection).getHashKey());
        this.cacheKey = keyBuilder.digestHex();
        // Serializes initialize calls on the same instance so two of them never probe and prepare
        // the cache tables at the same time.
        synchronized(this) {
            CacheConnection conn = this.openReadConnection();

            try {
                // All six tables are handed over, status table first; createCacheTables probes
                // each and runs the drop statement only for those it cannot find.
                this.createCacheTables(conn, new CacheTable[]{this.statusTable, this.objectTable, this.columnTable, this.spParamTable, this.funcParamTable, this.indexTable});
            } finally {
                this.closeReadConnection(conn);
            }

        }
    }

    @Override
    public void finishRead() throws Exception {
        if (!this.poolingEnabled) {
            if (this.readConnection != null) {
                synchronized(this.getEntry("ROOT", (String)null, (String)null, (String)null)) {
                    this.readConnection.disconnect();
                }
            }

            if (this.writeConnection != null) {
                synchronized(this.getEntry("ROOT", (String)null, (String)null, (String)null)) {
                    this.writeConnection.disconnect();
                }
            }

            cacheRegistry.release(this.cacheKey);
        }
    }

    @Override
    public void writeObjects(String catalog, String schema, String name, String objectType, String subType) throws Exception {
        CacheConnection conn = this.openWriteConnection();

        try {
            QueryExecutor spParamStmt;
            if (objectType.equals("ROOT")) {
                // Each clear statement is closed in its own finally before the next is built; all
                // six run in the same transaction, so a failure in any of them rolls back the ones
                // before it.
                spParamStmt = this.statusTable.createClearStatement();

                try {
                    spParamStmt.execute(conn);
                } finally {
                    spParamStmt.close();
                }

                spParamStmt = this.objectTable.createClearStatement();

                try {
                    spParamStmt.execute(conn);
                } finally {
                    spParamStmt.close();
                }

                spParamStmt = this.columnTable.createClearStatement();

                try {
                    spParamStmt.execute(conn);
                } finally {
                    spParamStmt.close();
                }

                spParamStmt = this.indexTable.createClearStatement();

                try {
                    spParamStmt.execute(conn);
                } finally {
                    spParamStmt.close();
                }

                spParamStmt = this.spParamTable.createClearStatement();

                try {
                    spParamStmt.execute(conn);
                } finally {
                    spParamStmt.close();
                }

                spParamStmt = this.funcParamTable.createClearStatement();

                try {
                    spParamStmt.execute(conn);
                } finally {
                    spParamStmt.close();
                }
            } else if (objectType.equals("TABLE")) {
                // A null subType is rejected with an error from ErrorFactory4; the catch below
                // then rolls back and rethrows it.
                if (subType == null) {
                    throw ErrorFactory4.create("DbMetadataStorage", "Not Support.", new Object[0]);
                }

                if (subType.equals("*")) {
                    // Passing null infos makes writeColumns and writeIndexes delete rows and flags
                    // without inserting anything or writing "E", so later reads of this table's
                    // columns or indexes return null until they are stored again.
                    this.writeColumns(conn, catalog, schema, name, (ColumnInfo[])null);
                    this.writeIndexes(conn, catalog, schema, name, (IndexInfo[])null);
                } else if (subType.equals("INDEXES")) {
                    this.writeIndexes(conn, catalog, schema, name, (IndexInfo[])null);
                } else if (subType.equals("COLUMNS")) {
                    this.writeColumns(conn, catalog, schema, name, (ColumnInfo[])null);
                }
            }

            // One commit covers every statement above, so the clears become visible together.
            conn.commitTransaction();
        } catch (Exception e) {
            if (this.logger != null) {
                this.logger.log(1, LogCategory.G, "Error while insert IndexInfo into the cache database. " + StringUtils3.describe(e));
            }

            try {
                conn.rollbackTransaction();
            } catch (Exception rollbackError) {
                if (this.logger != null) {
                    this.logger.log(1, LogCategory.G, "Error while rollback transaction. " + StringUtils3.describe(e));
                }
            }

            throw e;
        } finally {
            this.closeWriteConnection(conn);
        }

    }

    @Override
    public void onEnd() throws Exception {
        this.writeObjects(null, null, null, "ROOT", "*");
    }

    @Override
    public CatalogInfo[] getCatalogs() throws Exception {
        CacheConnection conn = this.openReadConnection();

        try {
            QueryExecutor objectStmt = this.objectTable.buildCatalogQuery();

            CatalogInfo[] result;
            try {
                IResultSet resultSet = objectStmt.execute(conn);
                result = this.objectTable.readCatalogs(resultSet);
            } finally {
                objectStmt.close();
            }

            if (result != null && result.length > 0) {
                return result;
            }

            String flag;
            // Both branches read the same unscoped ROOT/CATALOG flag; the criteria switch only
            // chooses which helper builds the query.
            if (CriteriaUtil.isEnabled(this.connection, "Catalogs")) {
                flag = this.readMetadataFlag(conn, "Catalogs", null, null);
            } else {
                flag = this.readFlagByType(conn, null, null, null, "ROOT", "CATALOG");
            }

            if (!StringUtils3.isEqual("E", flag)) {
                return null;
            }

            return new CatalogInfo[0];
        } finally {
            this.closeReadConnection(conn);
        }
    }

    @Override
    public SchemaInfo[] getSchemas(String catalog) throws Exception {
        CacheConnection conn = this.openReadConnection();

        try {
            QueryExecutor objectStmt = this.objectTable.buildSchemaQuery(catalog);

            SchemaInfo[] result;
            try {
                IResultSet resultSet = objectStmt.execute(conn);
                result = this.objectTable.readSchemas(resultSet);
            } finally {
                objectStmt.close();
            }

            if (result != null && result.length > 0) {
                return result;
            }

            String flag;
            if (CriteriaUtil.isEnabled(this.connection, "Schemas")) {
                flag = this.readMetadataFlag(conn, "Schemas", null, null);
            } else {
                flag = this.readFlagByType(conn, catalog, null, null, "CATALOG", "SCHEMA");
            }

            if (!StringUtils3.isEqual("E", flag)) {
                return null;
            }

            return new SchemaInfo[0];
        } finally {
            this.closeReadConnection(conn);
        }
    }

    @Override
    public TableInfo[] getTables(String catalog, String schema, String name, String[] types) throws Exception {
        CacheConnection conn = this.openReadConnection();

        try {
            QueryExecutor objectStmt = null;
            TableInfo[] result = null;
            String catalogFilter = this.getCatalogFilter(catalog);
            String schemaFilter = this.getSchemaFilter(schema);
            // A null types array stands for every type in the inherited types list, so the flag
            // check covers all of them.
            if (types == null) {
                types = this.types.toArray(new String[this.types.size()]);
            }

            String flag = null;

            // Stops at the first type without a flag, because mergeCacheFlag never turns null back
            // into a value. Example: types TABLE and VIEW with flags "E" then "F" merge to "E" and
            // then to "F"; with "E" then no flag the loop ends at null.
            for(int i = 0; i < types.length; ++i) {
                flag = mergeCacheFlag(flag, this.readFlagByType(conn, catalogFilter, schemaFilter, null, "SCHEMA", types[i]));
                if (flag == null) {
                    break;
                }
            }

            // No complete set of flags. A list request (null name) is reported as not cached, but
            // a single named table may have been stored by onTableInfo, which writes rows without
            // flags, so its rows are looked up and returned only when non-empty.
            if (flag == null) {
                if (name == null) {
                    return null;
                }

                objectStmt = this.objectTable.buildTableQuery(catalogFilter, schemaFilter, name, types);

                try {
                    IResultSet resultSet = objectStmt.execute(conn);
                    result = this.objectTable.readTables(resultSet);
                } finally {
                    objectStmt.close();
                }

                if (result != null && result.length > 0) {
                    return result;
                } else {
                    return null;
                }
            } else if (StringUtils3.isEqual("F", flag)) {
                objectStmt = this.objectTable.buildTableQuery(catalogFilter, schemaFilter, name, types);

                try {
                    IResultSet resultSet = objectStmt.execute(conn);
                    return this.objectTable.readTables(resultSet);
                } finally {
                    objectStmt.close();
                }
            } else {
                // Reached when the merged flag is neither null nor "F"; for flags written by
                // setTables that means "E" for every type, which yields an empty array.
                return StringUtils3.isEqual("E", flag) ? new TableInfo[0] : null;
            }
        } finally {
            this.closeReadConnection(conn);
        }
    }

    @Override
    public SpInfo[] getProcedures(String catalog, String schema, String name) throws Exception {
        CacheConnection conn = this.openReadConnection();

        try {
            String catalogFilter = this.getCatalogFilter(catalog);
            String schemaFilter = this.getSchemaFilter(schema);
            QueryExecutor objectStmt = this.objectTable.buildProcedureQuery(catalogFilter, schemaFilter, name);
            SpInfo[] result = null;

            try {
                IResultSet resultSet = objectStmt.execute(conn);
                result = this.objectTable.readProcedures(resultSet);
            } finally {
                objectStmt.close();
            }

            if (result != null && result.length > 0) {
                return result;
            }

            String flag;
            if (CriteriaUtil.isEnabled(this.connection, "Procedures")) {
                flag = this.readMetadataFlag(conn, "Procedures", null, null);
            } else {
                flag = this.readFlagByType(conn, catalogFilter, schemaFilter, null, "SCHEMA", "PROCEDURE");
            }

            if (!StringUtils3.isEqual("E", flag)) {
                return null;
            }

            return new SpInfo[0];
        } finally {
            this.closeReadConnection(conn);
        }
    }

    @Override
    public SpInfo[] getFunctions(String catalog, String schema, String name) throws Exception {
        CacheConnection conn = this.openReadConnection();

        try {
            String catalogFilter = this.getCatalogFilter(catalog);
            String schemaFilter = this.getSchemaFilter(schema);
            QueryExecutor objectStmt = this.objectTable.buildFunctionQuery(catalogFilter, schemaFilter, name);
            SpInfo[] result = null;

            try {
                IResultSet resultSet = objectStmt.execute(conn);
                result = this.objectTable.readFunctions(resultSet);
            } finally {
                objectStmt.close();
            }

            if (result != null && result.length > 0) {
                return result;
            }

            String flag;
            if (CriteriaUtil.isEnabled(this.connection, "Functions")) {
                flag = this.readFlagByType(conn, null, null, null, "SCHEMA", "FUNCTION");
            } else {
                flag = this.readFlagByType(conn, catalogFilter, schemaFilter, null, "SCHEMA", "FUNCTION");
            }

            if (!StringUtils3.isEqual("E", flag)) {
                return null;
            }

            return new SpInfo[0];
        } finally {
            this.closeReadConnection(conn);
        }
    }

    @Override
    public ColumnInfo[] getColumns(String catalog, String schema, String name) throws Exception {
        CacheConnection conn = this.openReadConnection();

        try {
            String catalogFilter = this.getCatalogFilter(catalog);
            String schemaFilter = this.getSchemaFilter(schema);
            QueryExecutor columnStmt = this.columnTable.buildSelect(catalogFilter, schemaFilter, name);
            ColumnInfo[] result = null;

            try {
                IResultSet resultSet = columnStmt.execute(conn);
                result = this.columnTable.readColumnInfo(resultSet);
            } finally {
                columnStmt.close();
            }

            if (result != null && result.length > 0) {
                return result;
            }

            String flag;
            if (CriteriaUtil.isEnabled(this.connection, "Columns")) {
                flag = this.readMetadataFlag(conn, "Columns", null, null);
            } else {
                flag = this.readFlagByType(conn, catalogFilter, schemaFilter, name, "TABLE", "COLUMNS");
            }

            // An "F" flag returns result itself, which at this point is null or empty because a
            // non-empty result was already returned above.
            if (StringUtils3.isEqual("F", flag)) {
                return result;
            }

            if (!StringUtils3.isEqual("E", flag)) {
                return null;
            }

            return new ColumnInfo[0];
        } finally {
            this.closeReadConnection(conn);
        }
    }

    @Override
    public SpParameterInfo[] getProcedureParameters(String catalog, String schema, String name) throws Exception {
        CacheConnection conn = this.openReadConnection();

        try {
            String catalogFilter = this.getCatalogFilter(catalog);
            String schemaFilter = this.getSchemaFilter(schema);
            QueryExecutor spParamStmt = this.spParamTable.selectProcedureParams(catalogFilter, schemaFilter, name);
            SpParameterInfo[] result = null;

            try {
                IResultSet resultSet = spParamStmt.execute(conn);
                result = this.spParamTable.readParams(resultSet);
            } finally {
                spParamStmt.close();
            }

            if (result != null && result.length > 0) {
                return result;
            }

            String flag;
            if (CriteriaUtil.isEnabled(this.connection, "SPParameters")) {
                flag = this.readMetadataFlag(conn, "SPParameters", null, null);
            } else {
                flag = this.readFlagByType(conn, catalogFilter, schemaFilter, name, "PROCEDURE", "PROCEDUREPARAMETERS");
            }

            if (!StringUtils3.isEqual("E", flag)) {
                return null;
            }

            return new SpParameterInfo[0];
        } finally {
            this.closeReadConnection(conn);
        }
    }

    @Override
    public SpParameterInfo[] getFunctionParameters(String catalog, String schema, String name) throws Exception {
        CacheConnection conn = this.openReadConnection();

        try {
            String catalogFilter = this.getCatalogFilter(catalog);
            String schemaFilter = this.getSchemaFilter(schema);
            QueryExecutor funcParamStmt = this.funcParamTable.buildSelect(catalogFilter, schemaFilter, name);
            SpParameterInfo[] result = null;

            try {
                IResultSet resultSet = funcParamStmt.execute(conn);
                result = this.funcParamTable.readParameters(resultSet);
            } finally {
                funcParamStmt.close();
            }

            if (result != null && result.length > 0) {
                return result;
            }

            String flag;
            if (CriteriaUtil.isEnabled(this.connection, "FunctionParameters")) {
                flag = this.readFlagByType(conn, null, null, null, "FUNCTION", "FUNCTIONPARAMETERS");
            } else {
                flag = this.readFlagByType(conn, catalogFilter, schemaFilter, name, "FUNCTION", "FUNCTIONPARAMETERS");
            }

            if (!StringUtils3.isEqual("E", flag)) {
                return null;
            }

            return new SpParameterInfo[0];
        } finally {
            this.closeReadConnection(conn);
        }
    }

    @Override
    public IndexInfo[] getIndexes(String catalog, String schema, String name) throws Exception {
        CacheConnection conn = this.openReadConnection();

        try {
            String catalogFilter = this.getCatalogFilter(catalog);
            String schemaFilter = this.getSchemaFilter(schema);
            QueryExecutor indexStmt = this.indexTable.buildSelect(catalogFilter, schemaFilter, name);
            IndexInfo[] result = null;

            try {
                IResultSet resultSet = indexStmt.execute(conn);
                result = this.indexTable.readIndexes(resultSet);
            } finally {
                indexStmt.close();
            }

            if (result != null && result.length > 0) {
                return result;
            }

            String flag;
            if (CriteriaUtil.isEnabled(this.connection, "Indexes")) {
                flag = this.readMetadataFlag(conn, "Indexes", null, null);
            } else {
                // Scoped by the filtered catalog and schema plus the table name, the same scope
                // writeIndexes uses when it deletes and inserts the INDEXES flag.
                flag = this.readFlagByType(conn, catalogFilter, schemaFilter, name, "TABLE", "INDEXES");
            }

            if (!StringUtils3.isEqual("E", flag)) {
                return null;
            }

            return new IndexInfo[0];
        } finally {
            this.closeReadConnection(conn);
        }
    }

    @Override
    public PrimaryKeyInfo[] getPrimaryKeys(String catalog, String schema, String name) throws Exception {
        return new PrimaryKeyInfo[0];
    }

    @Override
    public ForeignKeyInfo[] getForeignKeys(String catalog, String schema, String name, int keyType) throws Exception {
        return new ForeignKeyInfo[0];
    }

    @Override
    public void setCatalogs(CatalogInfo[] infos) throws Exception {
        CacheConnection conn = this.openWriteConnection();

        try {
            List<SqlTable> lockTables = new ArrayList<>();
            lockTables.add(this.statusTable.getTable());
            lockTables.add(this.objectTable.getTable());

            // Locks the status and object tables with mode 2 until unlock below. Any failure is
            // ignored, including the ClassCastException from a connection that is not a
            // JdbcDataAccess, and the write continues without the lock.
            try {
                ((JdbcDataAccess)conn).lockTables(lockTables, 2);
            } catch (Exception e) {
            }

            // Every catalog row is deleted before inserting, so catalogs that are no longer
            // reported disappear from the cache.
            QueryExecutor clearStmt = this.objectTable.buildCatalogDelete();

            try {
                clearStmt.execute(conn);
            } finally {
                clearStmt.close();
            }

            QueryExecutor insertStmt;
            if (infos != null && infos.length > 0) {
                SqlParser insertSql = this.objectTable.catalogInsertParser();
                // Rows are inserted only through batch support. The same four parameter objects
                // are refilled for each row, then addBatch receives the same collection every
                // time.
                if (conn instanceof IBatchOperationMgr) {
                    QueryParameter p0 = new QueryParameter("p0", Types.INTEGER, null);
                    QueryParameter p1 = new QueryParameter("p1", Types.VARCHAR, null);
                    QueryParameter p2 = new QueryParameter("p2", Types.VARCHAR, null);
                    // The timestamp value is taken once when the parameter is built, so every row
                    // of this batch gets the same one.
                    QueryParameter p3 = new QueryParameter("p3", Types.TIMESTAMP, DateTimeValue.now());
                    QueryParameterCollection paramCollection = new QueryParameterCollection(4);
                    paramCollection.add(p0);
                    paramCollection.add(p1);
                    paramCollection.add(p2);
                    paramCollection.add(p3);
                    IBatchOperationMgr batchMgr = (IBatchOperationMgr)conn;
                    RowValueBuilder rowValue = new RowValueBuilder();

                    for(int i = 0; i < infos.length; ++i) {
                        // Row numbers start at 1: three catalogs get p0 values 1, 2 and 3.
                        p0.setValue(1 + i);
                        p1.setValue(infos[i].getCatalogName());
                        p2.setValue(rowValue.build(infos[i]));
                        batchMgr.addBatch(null, insertSql, paramCollection);
                    }

                    try {
                        // clearBatch runs in finally, so queued rows are dropped even when
                        // executeBatch throws; this matters for the shared write connection reused
                        // by later calls.
                        batchMgr.executeBatch();
                    } finally {
                        batchMgr.clearBatch();
                    }
                }
            }

            List<String> objectTypes = new ArrayList<>();
            objectTypes.add("CATALOG");
            // The old ROOT/CATALOG flag is deleted first so the insert below replaces it rather
            // than adding a second row for the same scope.
            QueryExecutor deleteStmt = this.statusTable.buildDelete(null, null, null, "ROOT", objectTypes);

            try {
                deleteStmt.execute(conn);
            } finally {
                deleteStmt.close();
            }

            // "F": rows are cached, "E": the source returned none
            String flag = infos != null && infos.length > 0 ? "F" : "E";
            insertStmt = this.statusTable.buildInsert(null, null, null, "ROOT", "CATALOG", flag);

            try {
                insertStmt.execute(conn);
            } finally {
                insertStmt.close();
            }

            // Unlock failures are ignored just like lock failures, and the commit follows
            // regardless.
            try {
                ((JdbcDataAccess)conn).unlockTables();
            } catch (Exception e) {
            }

            conn.commitTransaction();
        } catch (Exception e) {
            if (this.logger != null) {
                this.logger.log(1, LogCategory.G, "Error while insert CatalogInfo into the cache database. " + StringUtils3.describe(e));
            }

            try {
                conn.rollbackTransaction();
            } catch (Exception rollbackError) {
                if (this.logger != null) {
                    this.logger.log(1, LogCategory.G, "Error while rollback transaction. " + StringUtils3.describe(e));
                }
            }

            throw e;
        } finally {
            this.closeWriteConnection(conn);
        }

    }

    @Override
    public void setSchemas(String catalog, SchemaInfo[] infos) throws Exception {
        CacheConnection conn = this.openWriteConnection();

        try {
            List<SqlTable> lockTables = new ArrayList<>();
            lockTables.add(this.statusTable.getTable());
            lockTables.add(this.objectTable.getTable());

            try {
                ((JdbcDataAccess)conn).lockTables(lockTables, 2);
            } catch (Exception e) {
            }

            QueryExecutor clearStmt = this.objectTable.buildSchemaDelete(catalog);

            try {
                clearStmt.execute(conn);
            } finally {
                clearStmt.close();
            }

            QueryExecutor insertStmt;
            if (infos != null && infos.length > 0) {
                SqlParser insertSql = this.objectTable.schemaInsertParser();
                if (conn instanceof IBatchOperationMgr) {
                    QueryParameter p0 = new QueryParameter("p0", Types.INTEGER, null);
                    QueryParameter p1 = new QueryParameter("p1", Types.VARCHAR, null);
                    QueryParameter p2 = new QueryParameter("p2", Types.VARCHAR, null);
                    QueryParameter p3 = new QueryParameter("p3", Types.VARCHAR, null);
                    QueryParameter p4 = new QueryParameter("p4", Types.TIMESTAMP, DateTimeValue.now());
                    QueryParameterCollection paramCollection = new QueryParameterCollection(5);
                    paramCollection.add(p0);
                    paramCollection.add(p1);
                    paramCollection.add(p2);
                    paramCollection.add(p3);
                    paramCollection.add(p4);
                    IBatchOperationMgr batchMgr = (IBatchOperationMgr)conn;
                    RowValueBuilder rowValue = new RowValueBuilder();

                    for(int i = 0; i < infos.length; ++i) {
                        // p0 is the 1-based row number; p1 and p2 hold the catalog and schema
                        // names of each SchemaInfo.
                        p0.setValue(1 + i);
                        p1.setValue(infos[i].getCatalogName());
                        p2.setValue(infos[i].getSchemaName());
                        p3.setValue(rowValue.build(infos[i]));
                        batchMgr.addBatch(null, insertSql, paramCollection);
                    }

                    try {
                        batchMgr.executeBatch();
                    } finally {
                        batchMgr.clearBatch();
                    }
                }
            }

            String catalogFilter;
            // With criteria "Schema" enabled the flag is stored with a null catalog, one flag for
            // all catalogs; otherwise it is scoped by getCatalogFilter.
            if (CriteriaUtil.isEnabled(this.connection, "Schema")) {
                catalogFilter = null;
            } else {
                catalogFilter = this.getCatalogFilter(catalog);
            }

            List<String> objectTypes = new ArrayList<>();
            objectTypes.add("SCHEMA");
            QueryExecutor deleteStmt = this.statusTable.buildDelete(catalogFilter, null, null, "CATALOG", objectTypes);

            try {
                deleteStmt.execute(conn);
            } finally {
                deleteStmt.close();
            }

            // "F" when at least one schema was stored, "E" for a null or empty array, so
            // getSchemas later answers an empty array for that catalog.
            String flag = infos != null && infos.length > 0 ? "F" : "E";
            insertStmt = this.statusTable.buildInsert(catalogFilter, null, null, "CATALOG", "SCHEMA", flag);

            try {
                insertStmt.execute(conn);
            } finally {
                insertStmt.close();
            }

            try {
                ((JdbcDataAccess)conn).unlockTables();
            } catch (Exception e) {
            }

            conn.commitTransaction();
        } catch (Exception e) {
            if (this.logger != null) {
                this.logger.log(1, LogCategory.G, "Error while insert CatalogInfo into the cache database. " + StringUtils3.describe(e));
            }

            try {
                conn.rollbackTransaction();
            } catch (Exception rollbackError) {
                if (this.logger != null) {
                    this.logger.log(1, LogCategory.G, "Error while rollback transaction. " + StringUtils3.describe(e));
                }
            }

            throw e;
        } finally {
            this.closeWriteConnection(conn);
        }

    }

    @Override
    public void setTables(String catalog, String schema, String name, String[] types, TableInfo[] infos) throws Exception {
        CacheConnection conn = this.openWriteConnection();

        try {
            List<SqlTable> lockTables = new ArrayList<>();
            lockTables.add(this.statusTable.getTable());
            lockTables.add(this.objectTable.getTable());

            try {
                ((JdbcDataAccess)conn).lockTables(lockTables, 2);
            } catch (Exception e) {
            }

            // The row delete uses the raw arguments, while the flags below use getCatalogFilter
            // and getSchemaFilter results.
            QueryExecutor clearStmt = this.objectTable.buildTableDelete(catalog, schema, name, types);

            try {
                clearStmt.execute(conn);
            } finally {
                clearStmt.close();
            }

            if (infos != null && infos.length > 0) {
                SqlParser insertSql = this.objectTable.tableInsertParser();
                if (conn instanceof IBatchOperationMgr) {
                    QueryParameter p0 = new QueryParameter("p0", Types.INTEGER, null);
                    QueryParameter p1 = new QueryParameter("p1", Types.VARCHAR, null);
                    QueryParameter p2 = new QueryParameter("p2", Types.VARCHAR, null);
                    QueryParameter p3 = new QueryParameter("p3", Types.VARCHAR, null);
                    QueryParameter p4 = new QueryParameter("p4", Types.VARCHAR, null);
                    QueryParameter p5 = new QueryParameter("p5", Types.VARCHAR, null);
                    QueryParameter p6 = new QueryParameter("p6", Types.VARCHAR, null);
                    QueryParameter p7 = new QueryParameter("p7", Types.BOOLEAN, null);
                    QueryParameter p8 = new QueryParameter("p8", Types.VARCHAR, null);
                    QueryParameter p9 = new QueryParameter("p9", Types.TIMESTAMP, DateTimeValue.now());
                    QueryParameterCollection paramCollection = new QueryParameterCollection(10);
                    paramCollection.add(p0);
                    paramCollection.add(p1);
                    paramCollection.add(p2);
                    paramCollection.add(p3);
                    paramCollection.add(p4);
                    paramCollection.add(p5);
                    paramCollection.add(p6);
                    paramCollection.add(p7);
                    paramCollection.add(p8);
                    paramCollection.add(p9);
                    IBatchOperationMgr batchMgr = (IBatchOperationMgr)conn;
                    RowValueBuilder rowValue = new RowValueBuilder();

                    for(int i = 0; i < infos.length; ++i) {
                        // p0 is the 1-based row number; p7 carries the hidden flag as BOOLEAN and
                        // p8 the value from RowValueBuilder.
                        p0.setValue(1 + i);
                        p1.setValue(infos[i].getCatalogName());
                        p2.setValue(infos[i].getSchemaName());
                        p3.setValue(infos[i].getTableName());
                        p4.setValue(infos[i].getTableType());
                        p5.setValue(infos[i].getProperties());
                        p6.setValue(infos[i].getRemark());
                        p7.setValue(infos[i].getIsHidden());
                        p8.setValue(rowValue.build(infos[i]));
                        batchMgr.addBatch(null, insertSql, paramCollection);
                    }

                    try {
                        if (infos.length > 0) {
                            batchMgr.executeBatch();
                        }
                    } finally {
                        batchMgr.clearBatch();
                    }
                }
            }

            // Flags change only for list writes; single-table writes, such as those from
            // onTableInfo, leave them untouched, and getTables reaches those rows through its
            // named lookup.
            if (name == null) {
                String catalogFilter = this.getCatalogFilter(catalog);
                String schemaFilter = this.getSchemaFilter(schema);
                // A null types array expands to the full inherited types list, the same expansion
                // getTables applies, so both sides address the same flag rows.
                if (types == null) {
                    types = this.types.toArray(new String[this.types.size()]);
                }

                List<String> objectTypes = new ArrayList<>();
                QueryExecutor statusStmt = null;

                for(int i = 0; i < types.length; ++i) {
                    objectTypes.add(types[i]);
                }

                // One delete removes the flags of all requested types at once before new ones are
                // inserted.
                statusStmt = this.statusTable.buildDelete(catalogFilter, schemaFilter, null, "SCHEMA", objectTypes);

                try {
                    statusStmt.execute(conn);
                } finally {
                    statusStmt.close();
                }

                // A null infos leaves every type without a flag, so getTables returns null for the
                // scope. Otherwise each type gets the same flag: types TABLE and VIEW with two
                // tables and no views both get "F", and a later VIEW-only getTables queries the
                // rows and returns what readTables gives for none.
                if (infos != null) {
                    String flag = infos.length > 0 ? "F" : "E";

                    for(int i = 0; i < types.length; ++i) {
                        statusStmt = this.statusTable.buildInsert(catalogFilter, schemaFilter, null, "SCHEMA", types[i], flag);

                        try {
                            statusStmt.execute(conn);
                        } finally {
                            statusStmt.close();
                        }
                    }
                }
            }

            try {
                ((JdbcDataAccess)conn).unlockTables();
            } catch (Exception e) {
            }

            conn.commitTransaction();
        } catch (Exception e) {
            if (this.logger != null) {
                this.logger.log(1, LogCategory.G, "Error while insert TableInfo into the cache database. " + StringUtils3.describe(e));
            }

            try {
                conn.rollbackTransaction();
            } catch (Exception rollbackError) {
                if (this.logger != null) {
                    this.logger.log(1, LogCategory.G, "Error while rollback transaction. " + StringUtils3.describe(e));
                }
            }

            throw e;
        } finally {
            this.closeWriteConnection(conn);
        }

    }

    @Override
    public void setProcedures(String catalog, String schema, String name, SpInfo[] infos) throws Exception {
        CacheConnection conn = this.openWriteConnection();

        try {
            List<SqlTable> lockTables = new ArrayList<>();
            lockTables.add(this.statusTable.getTable());
            lockTables.add(this.objectTable.getTable());

            try {
                ((JdbcDataAccess)conn).lockTables(lockTables, 2);
            } catch (Exception e) {
            }

            QueryExecutor clearStmt = this.objectTable.buildProcedureDelete(catalog, schema, name);

            try {
                clearStmt.execute(conn);
            } finally {
                clearStmt.close();
            }

            if (infos != null && infos.length > 0) {
                SqlParser insertSql = this.objectTable.procedureInsertParser();
                if (conn instanceof IBatchOperationMgr) {
                    QueryParameter p0 = new QueryParameter("p0", Types.INTEGER, null);
                    QueryParameter p1 = new QueryParameter("p1", Types.VARCHAR, null);
                    QueryParameter p2 = new QueryParameter("p2", Types.VARCHAR, null);
                    QueryParameter p3 = new QueryParameter("p3", Types.VARCHAR, null);
                    QueryParameter p4 = new QueryParameter("p4", Types.VARCHAR, null);
                    QueryParameter p5 = new QueryParameter("p5", Types.VARCHAR, null);
                    QueryParameter p6 = new QueryParameter("p6", Types.VARCHAR, null);
                    QueryParameter p7 = new QueryParameter("p7", Types.TIMESTAMP, DateTimeValue.now());
                    QueryParameterCollection paramCollection = new QueryParameterCollection(10);
                    paramCollection.add(p0);
                    paramCollection.add(p1);
                    paramCollection.add(p2);
                    paramCollection.add(p3);
                    paramCollection.add(p4);
                    paramCollection.add(p5);
                    paramCollection.add(p6);
                    paramCollection.add(p7);
                    IBatchOperationMgr batchMgr = (IBatchOperationMgr)conn;
                    RowValueBuilder rowValue = new RowValueBuilder();

                    for(int i = 0; i < infos.length; ++i) {
                        // p0 numbers rows from 1; p3 to p5 hold procedure name, type and
                        // description, and p6 the RowValueBuilder value.
                        p0.setValue(1 + i);
                        p1.setValue(infos[i].getCatalogName());
                        p2.setValue(infos[i].getSchemaName());
                        p3.setValue(infos[i].getProcedureName());
                        p4.setValue(infos[i].getProcedureType());
                        p5.setValue(infos[i].getDescription());
                        p6.setValue(rowValue.build(infos[i]));
                        batchMgr.addBatch(null, insertSql, paramCollection);
                    }

                    try {
                        batchMgr.executeBatch();
                    } finally {
                        batchMgr.clearBatch();
                    }
                }
            }

            // Flag only for list writes; with "Procedures" enabled both filters are null, matching
            // the unscoped read in getProcedures and readMetadataFlag.
            if (name == null) {
                String catalogFilter;
                String schemaFilter;
                if (CriteriaUtil.isEnabled(this.connection, "Procedures")) {
                    catalogFilter = null;
                    schemaFilter = null;
                } else {
                    catalogFilter = this.getCatalogFilter(catalog);
                    schemaFilter = this.getSchemaFilter(schema);
                }

                List<String> objectTypes = new ArrayList<>();
                objectTypes.add("PROCEDURE");
                QueryExecutor deleteStmt = this.statusTable.buildDelete(catalogFilter, schemaFilter, null, "SCHEMA", objectTypes);

                try {
                    deleteStmt.execute(conn);
                } finally {
                    deleteStmt.close();
                }

                // "F" if any procedure was stored, otherwise "E" for a null or empty array.
                String flag = infos != null && infos.length > 0 ? "F" : "E";
                QueryExecutor insertStmt = this.statusTable.buildInsert(catalogFilter, schemaFilter, null, "SCHEMA", "PROCEDURE", flag);

                try {
                    insertStmt.execute(conn);
                } finally {
                    insertStmt.close();
                }
            }

            try {
                ((JdbcDataAccess)conn).unlockTables();
            } catch (Exception e) {
            }

            conn.commitTransaction();
        } catch (Exception e) {
            if (this.logger != null) {
                this.logger.log(1, LogCategory.G, "Error while insert TableInfo into the cache database. " + StringUtils3.describe(e));
            }

            try {
                conn.rollbackTransaction();
            } catch (Exception rollbackError) {
                if (this.logger != null) {
                    this.logger.log(1, LogCategory.G, "Error while rollback transaction. " + StringUtils3.describe(e));
                }
            }

            throw e;
        } finally {
            this.closeWriteConnection(conn);
        }

    }

    @Override
    public void setFunctions(String catalog, String schema, String name, SpInfo[] infos) throws Exception {
        CacheConnection conn = this.openWriteConnection();

        try {
            List<SqlTable> lockTables = new ArrayList<>();
            lockTables.add(this.statusTable.getTable());
            lockTables.add(this.objectTable.getTable());

            try {
                ((JdbcDataAccess)conn).lockTables(lockTables, 2);
            } catch (Exception e) {
            }

            // Rows first, then the flag, both inside the same transaction, so a failure in either
            // leaves the previous function rows and flag in place after rollback.
            this.writeProcedures(conn, catalog, schema, name, infos);
            this.writeFunctionFlag(conn, catalog, schema, name, infos);

            try {
                ((JdbcDataAccess)conn).unlockTables();
            } catch (Exception e) {
            }

            conn.commitTransaction();
        } catch (Exception e) {
            if (this.logger != null) {
                this.logger.log(1, LogCategory.G, "Error while insert TableInfo into the cache database. " + StringUtils3.describe(e));
            }

            try {
                conn.rollbackTransaction();
            } catch (Exception rollbackError) {
                if (this.logger != null) {
                    this.logger.log(1, LogCategory.G, "Error while rollback transaction. " + StringUtils3.describe(e));
                }
            }

            throw e;
        } finally {
            this.closeWriteConnection(conn);
        }

    }

    @Override
    public void setColumns(String catalog, String schema, String name, ColumnInfo[] infos) throws Exception {
        CacheConnection conn = this.openWriteConnection();

        try {
            List<SqlTable> lockTables = new ArrayList<>();
            lockTables.add(this.statusTable.getTable());
            lockTables.add(this.columnTable.getTable());

            try {
                ((JdbcDataAccess)conn).lockTables(lockTables, 2);
            } catch (Exception e) {
            }

            this.writeColumns(conn, catalog, schema, name, infos);

            try {
                ((JdbcDataAccess)conn).unlockTables();
            } catch (Exception e) {
            }

            conn.commitTransaction();
        } catch (Exception e) {
            if (this.logger != null) {
                this.logger.log(1, LogCategory.G, "Error while insert ColumnInfo into the cache database. " + StringUtils3.describe(e));
            }

            try {
                conn.rollbackTransaction();
            } catch (Exception rollbackError) {
                if (this.logger != null) {
                    this.logger.log(1, LogCategory.G, "Error while rollback transaction. " + StringUtils3.describe(e));
                }
            }

            throw e;
        } finally {
            this.closeWriteConnection(conn);
        }

    }

    @Override
    public void setProcedureParameters(String catalog, String schema, String name, SpParameterInfo[] infos) throws Exception {
        CacheConnection conn = this.openWriteConnection();

        try {
            List<SqlTable> lockTables = new ArrayList<>();
            lockTables.add(this.statusTable.getTable());
            lockTables.add(this.spParamTable.getTable());

            try {
                ((JdbcDataAccess)conn).lockTables(lockTables, 2);
            } catch (Exception e) {
            }

            // Deletes by the raw catalog, schema and name; the flag below uses the filtered
            // catalog and schema.
            QueryExecutor clearStmt = this.spParamTable.deleteProcedureParams(catalog, schema, name);

            QueryExecutor flagStmt;
            try {
                clearStmt.execute(conn);
            } finally {
                clearStmt.close();
            }

            SqlParser insertSql;
            if (infos != null && infos.length > 0) {
                insertSql = this.spParamTable.getInsertParser();
                if (conn instanceof IBatchOperationMgr) {
                    QueryParameter p0 = new QueryParameter("p0", Types.INTEGER, null);
                    QueryParameter p1 = new QueryParameter("p1", Types.INTEGER, null);
                    QueryParameter p2 = new QueryParameter("p2", Types.VARCHAR, null);
                    QueryParameter p3 = new QueryParameter("p3", Types.VARCHAR, null);
                    QueryParameter p4 = new QueryParameter("p4", Types.VARCHAR, null);
                    QueryParameter p5 = new QueryParameter("p5", Types.VARCHAR, null);
                    QueryParameter p6 = new QueryParameter("p6", Types.VARCHAR, null);
                    QueryParameter p7 = new QueryParameter("p7", Types.INTEGER, null);
                    QueryParameter p8 = new QueryParameter("p8", Types.INTEGER, null);
                    QueryParameter p9 = new QueryParameter("p9", Types.INTEGER, null);
                    QueryParameter p10 = new QueryParameter("p10", Types.INTEGER, null);
                    QueryParameter p11 = new QueryParameter("p11", Types.INTEGER, null);
                    QueryParameter p12 = new QueryParameter("p12", Types.BOOLEAN, null);
                    QueryParameter p13 = new QueryParameter("p13", Types.BOOLEAN, null);
                    QueryParameter p14 = new QueryParameter("p14", Types.VARCHAR, null);
                    QueryParameter p15 = new QueryParameter("p15", Types.VARCHAR, null);
                    QueryParameter p16 = new QueryParameter("p16", Types.VARCHAR, null);
                    QueryParameter p17 = new QueryParameter("p17", Types.TIMESTAMP, DateTimeValue.now());
                    QueryParameterCollection paramCollection = new QueryParameterCollection(18);
                    paramCollection.add(p0);
                    paramCollection.add(p1);
                    paramCollection.add(p2);
                    paramCollection.add(p3);
                    paramCollection.add(p4);
                    paramCollection.add(p5);
                    paramCollection.add(p6);
                    paramCollection.add(p7);
                    paramCollection.add(p8);
                    paramCollection.add(p9);
                    paramCollection.add(p10);
                    paramCollection.add(p11);
                    paramCollection.add(p12);
                    paramCollection.add(p13);
                    paramCollection.add(p14);
                    paramCollection.add(p15);
                    paramCollection.add(p16);
                    paramCollection.add(p17);
                    IBatchOperationMgr batchMgr = (IBatchOperationMgr)conn;
                    RowValueBuilder rowValue = new RowValueBuilder();

                    for(int i = 0; i < infos.length; ++i) {
                        SpParameterInfo item = infos[i];
                        // p0 is the 1-based row number and p1 the parameter's own ordinal; p7 to
                        // p11 carry the numeric type and size fields.
                        p0.setValue(1 + i);
                        p1.setValue(item.getOrdinal());
                        p2.setValue(item.getId());
                        p3.setValue(item.getCatalogName());
                        p4.setValue(item.getSchemaName());
                        p5.setValue(item.getProcedureName());
                        p6.setValue(item.getParameterName());
                        p7.setValue(item.getParamType());
                        p8.setValue(item.getDataType());
                        p9.setValue(item.getColumnSize());
                        p10.setValue(item.getPrecision());
                        p11.setValue(item.getScale());
                        p12.setValue(item.getIsNullable());
                        p13.setValue(item.getIsRequired());
                        p14.setValue(item.getDataTypeName());
                        p15.setValue(item.getDescription());
                        p16.setValue(rowValue.build(item));
                        batchMgr.addBatch(null, insertSql, paramCollection);
                    }

                    try {
                        batchMgr.executeBatch();
                    } finally {
                        batchMgr.clearBatch();
                    }
                }
            }

            String catalogFilter = this.getCatalogFilter(catalog);
            String schemaFilter = this.getSchemaFilter(schema);
            // With "SPParameters" enabled one unscoped flag is replaced, which is exactly what
            // readMetadataFlag reads for that category.
            boolean singleProcedure = CriteriaUtil.isEnabled(this.connection, "SPParameters");
            if (singleProcedure) {
                flagStmt = this.statusTable.buildDelete(null, null, null, "PROCEDURE", new String[]{"PROCEDUREPARAMETERS"});
            } else {
                flagStmt = this.statusTable.buildDelete(catalogFilter, schemaFilter, name, "PROCEDURE", new String[]{"PROCEDUREPARAMETERS"});
            }

            try {
                flagStmt.execute(conn);
            } finally {
                flagStmt.close();
            }

            // infos must be non-null here because its length is read without a check; a null array
            // throws NullPointerException, which the catch turns into a rollback and rethrow.
            if (infos.length == 0) {
                if (singleProcedure) {
                    flagStmt = this.statusTable.buildInsert(null, null, null, "PROCEDURE", "PROCEDUREPARAMETERS", "E");
                } else {
                    flagStmt = this.statusTable.buildInsert(catalogFilter, schemaFilter, name, "PROCEDURE", "PROCEDUREPARAMETERS", "E");
                }

                try {
                    flagStmt.execute(conn);
                } finally {
                    flagStmt.close();
                }
            }

            try {
                ((JdbcDataAccess)conn).unlockTables();
            } catch (Exception e) {
            }

            conn.commitTransaction();
        } catch (Exception e) {
            if (this.logger != null) {
                this.logger.log(1, LogCategory.G, "Error while insert SpParameterInfo into the cache database. " + StringUtils3.describe(e));
            }

            try {
                conn.rollbackTransaction();
            } catch (Exception rollbackError) {
                if (this.logger != null) {
                    this.logger.log(1, LogCategory.G, "Error while rollback transaction. " + StringUtils3.describe(e));
                }
            }

            throw e;
        } finally {
            this.closeWriteConnection(conn);
        }

    }

    @Override
    public void setFunctionParameters(String catalog, String schema, String name, SpParameterInfo[] infos) throws Exception {
        CacheConnection conn = this.openWriteConnection();

        try {
            List<SqlTable> lockTables = new ArrayList<>();
            lockTables.add(this.statusTable.getTable());
            lockTables.add(this.funcParamTable.getTable());

            try {
                ((JdbcDataAccess)conn).lockTables(lockTables, 2);
            } catch (Exception e) {
            }

            this.writeProcedureParameters(conn, catalog, schema, name, infos);
            this.writeFunctionParameters(conn, catalog, schema, name, infos);

            try {
                ((JdbcDataAccess)conn).unlockTables();
            } catch (Exception e) {
            }

            conn.commitTransaction();
        } catch (Exception e) {
            if (this.logger != null) {
                this.logger.log(1, LogCategory.G, "Error while insert SpParameterInfo into the cache database. " + StringUtils3.describe(e));
            }

            try {
                conn.rollbackTransaction();
            } catch (Exception rollbackError) {
                if (this.logger != null) {
                    this.logger.log(1, LogCategory.G, "Error while rollback transaction. " + StringUtils3.describe(e));
                }
            }

            throw e;
        } finally {
            this.closeWriteConnection(conn);
        }

    }

    @Override
    public void setIndexes(String catalog, String schema, String name, IndexInfo[] infos) throws Exception {
        CacheConnection conn = this.openWriteConnection();

        try {
            List<SqlTable> lockTables = new ArrayList<>();
            lockTables.add(this.statusTable.getTable());
            lockTables.add(this.indexTable.getTable());

            try {
                ((JdbcDataAccess)conn).lockTables(lockTables, 2);
            } catch (Exception e) {
            }

            this.writeIndexes(conn, catalog, schema, name, infos);

            try {
                ((JdbcDataAccess)conn).unlockTables();
            } catch (Exception e) {
            }

            conn.commitTransaction();
        } catch (Exception e) {
            if (this.logger != null) {
                this.logger.log(1, LogCategory.G, "Error while insert IndexInfo into the cache database. " + StringUtils3.describe(e));
            }

            try {
                conn.rollbackTransaction();
            } catch (Exception rollbackError) {
                if (this.logger != null) {
                    this.logger.log(1, LogCategory.G, "Error while rollback transaction. " + StringUtils3.describe(e));
                }
            }

            throw e;
        } finally {
            this.closeWriteConnection(conn);
        }

    }

    @Override
    public void setPrimaryKeys(String catalog, String schema, String name, PrimaryKeyInfo[] infos) throws Exception {
    }

    @Override
    public void setForeignKeys(String catalog, String schema, String name, int keyType, ForeignKeyInfo[] infos) throws Exception {
    }

    @Override
    public long getRowCount() {
        // Returns the fixed CacheFlag.DEFAULT value instead of counting rows.
        return CacheFlag.DEFAULT;
    }

    @Override
    public Object getEntry(String objectType, String catalog, String schema, String name) throws Exception {
        // The registry handle is fetched once and kept; this class uses the ROOT entry returned
        // here as the lock for its shared connections.
        if (this.cacheHandle == null) {
            this.cacheHandle = cacheRegistry.getHandle(this.cacheKey);
        }

        return this.cacheHandle.getEntry(objectType, catalog, schema, name);
    }

    @Override
    public Object getEntries(String objectType, String catalog, String schema, String name) throws Exception {
        // Same lazy handle lookup as getEntry; cacheKey must already be set by initialize.
        if (this.cacheHandle == null) {
            this.cacheHandle = cacheRegistry.getHandle(this.cacheKey);
        }

        return this.cacheHandle.getEntries(objectType, catalog, schema, name);
    }

    @Override
    public void onTableInfo(TableInfo info) throws Exception {
        TableInfo[] infos = this.getTables(info.getCatalogName(), info.getSchemaName(), info.getTableName(), new String[]{info.getTableType()});
        if (infos != null && infos.length > 0) {
            return;
        }

        this.setTables(info.getCatalogName(), info.getSchemaName(), info.getTableName(), new String[]{info.getTableType()}, new TableInfo[]{info});
    }

    @Override
    public void onColumns(SqlTable table, ColumnInfo[] columns) throws Exception {
        ColumnInfo[] infos = this.getColumns(table.getCatalog(), table.getSchema(), table.getName());
        if (infos != null && infos.length > 0) {
            return;
        }

        this.setColumns(table.getCatalog(), table.getSchema(), table.getName(), columns);
    }

    // Folds the cache status of one more object type into the status gathered so far.
    private static String mergeCacheFlag(String oldFlag, String newFlag) {
        // Truth table: a null new flag gives null; "E" after nothing gives "E"; "F" always wins;
        // "E" or any other value after an earlier flag keeps the earlier one. So F then E stays
        // "F", and E then E stays "E".
        if (newFlag == null) {
            return null;
        } else if (newFlag.equals("E") && oldFlag == null) {
            return "E";
        } else {
            return newFlag.equals("F") ? "F" : oldFlag;
        }
    }

    /**
     * Deletes the table's column rows, batch-inserts infos, then rewrites the TABLE/COLUMNS flag.
     * Null infos only deletes rows and flags.
     */
    private void writeColumns(CacheConnection conn, String catalog, String schema, String name, ColumnInfo[] infos) throws Exception {
        QueryExecutor clearStmt = this.columnTable.buildDelete(catalog, schema, name);

        try {
            clearStmt.execute(conn);
        } finally {
            clearStmt.close();
        }

        if (infos != null && infos.length > 0) {
            SqlParser insertSql = this.columnTable.getInsertParser();
            if (conn instanceof IBatchOperationMgr) {
                QueryParameter p0 = new QueryParameter("p0", Types.INTEGER, null);
                QueryParameter p1 = new QueryParameter("p1", Types.VARCHAR, null);
                QueryParameter p2 = new QueryParameter("p2", Types.VARCHAR, null);
                QueryParameter p3 = new QueryParameter("p3", Types.VARCHAR, null);
                QueryParameter p4 = new QueryParameter("p4", Types.VARCHAR, null);
                QueryParameter p5 = new QueryParameter("p5", Types.INTEGER, null);
                QueryParameter p6 = new QueryParameter("p6", Types.INTEGER, null);
                QueryParameter p7 = new QueryParameter("p7", Types.INTEGER, null);
                QueryParameter p8 = new QueryParameter("p8", Types.INTEGER, null);
                QueryParameter p9 = new QueryParameter("p9", Types.INTEGER, null);
                QueryParameter p10 = new QueryParameter("p10", Types.BOOLEAN, null);
                QueryParameter p11 = new QueryParameter("p11", Types.BOOLEAN, null);
                QueryParameter p12 = new QueryParameter("p12", Types.BOOLEAN, null);
                QueryParameter p13 = new QueryParameter("p13", Types.BOOLEAN, null);
                QueryParameter p14 = new QueryParameter("p14", Types.BOOLEAN, null);
                QueryParameter p15 = new QueryParameter("p15", Types.BOOLEAN, null);
                QueryParameter p16 = new QueryParameter("p16", Types.BOOLEAN, null);
                QueryParameter p17 = new QueryParameter("p17", Types.VARCHAR, null);
                QueryParameter p18 = new QueryParameter("p18", Types.VARCHAR, null);
                QueryParameter p19 = new QueryParameter("p19", Types.VARCHAR, null);
                // One timestamp for the whole batch, taken when the parameter is built.
                QueryParameter p20 = new QueryParameter("p20", Types.TIMESTAMP, DateTimeValue.now());
                QueryParameterCollection paramCollection = new QueryParameterCollection(21);
                paramCollection.add(p0);
                paramCollection.add(p1);
                paramCollection.add(p2);
                paramCollection.add(p3);
                paramCollection.add(p4);
                paramCollection.add(p5);
                paramCollection.add(p6);
                paramCollection.add(p7);
                paramCollection.add(p8);
                paramCollection.add(p9);
                paramCollection.add(p10);
                paramCollection.add(p11);
                paramCollection.add(p12);
                paramCollection.add(p13);
                paramCollection.add(p14);
                paramCollection.add(p15);
                paramCollection.add(p16);
                paramCollection.add(p17);
                paramCollection.add(p18);
                paramCollection.add(p19);
                paramCollection.add(p20);
                IBatchOperationMgr batchMgr = (IBatchOperationMgr)conn;
                RowValueBuilder rowValue = new RowValueBuilder();

                for(int i = 0; i < infos.length; ++i) {
                    ColumnInfo item = infos[i];
                    // p0 is the column's own ordinal, not the loop counter the other writers use;
                    // p8 and p9 hold the data type codes and p10 to p16 the boolean column traits.
                    p0.setValue(item.getOrdinal());
                    p1.setValue(item.getCatalogName());
                    p2.setValue(item.getSchemaName());
                    p3.setValue(item.getTableName());
                    p4.setValue(item.getColumnName());
                    p5.setValue(item.getColumnSize());
                    p6.setValue(item.getPrecision());
                    p7.setValue(item.getScale());
                    p8.setValue(item.getDataType());
                    p9.setValue(item.getBinaryDataType());
                    p10.setValue(item.getIsDbGenerated());
                    p11.setValue(item.getIsOwnedByDB());
                    p12.setValue(item.getIsHidden());
                    p13.setValue(item.getIsNullable());
                    p14.setValue(item.getIsReadonly());
                    p15.setValue(item.getIsKey());
                    p16.setValue(item.getIsAutoIncrement());
                    p17.setValue(item.getDescription());
                    p18.setValue(item.getReference());
                    p19.setValue(rowValue.build(item));
                    batchMgr.addBatch(null, insertSql, paramCollection);
                }

                try {
                    batchMgr.executeBatch();
                } finally {
                    batchMgr.clearBatch();
                }
            }
        }

        String catalogFilter = this.getCatalogFilter(catalog);
        String schemaFilter = this.getSchemaFilter(schema);
        // When the "Columns" switch is on, the flag is unscoped, matching the single flag
        // readMetadataFlag reads for "Columns".
        boolean singleTalbe = CriteriaUtil.isEnabled(this.connection, "Columns");
        QueryExecutor deleteStmt;
        if (singleTalbe) {
            deleteStmt = this.statusTable.buildDelete(null, null, null, "TABLE", new String[]{"COLUMNS"});
        } else {
            deleteStmt = this.statusTable.buildDelete(catalogFilter, schemaFilter, name, "TABLE", new String[]{"COLUMNS"});
        }

        try {
            deleteStmt.execute(conn);
        } finally {
            deleteStmt.close();
        }

        deleteStmt = null;
        // Switch on with non-empty infos writes an unscoped "F". Any empty infos writes the scoped
        // "E", which replaces the unscoped "E" chosen here because the same variable is
        // reassigned. Null infos writes nothing, and so does the switch off with non-empty infos.
        if (singleTalbe && infos != null) {
            if (infos.length == 0) {
                deleteStmt = this.statusTable.buildInsert(null, null, null, "TABLE", "COLUMNS", "E");
            } else if (infos.length > 0) {
                deleteStmt = this.statusTable.buildInsert(null, null, null, "TABLE", "COLUMNS", "F");
            }
        }

        if (infos != null && infos.length == 0) {
            deleteStmt = this.statusTable.buildInsert(catalogFilter, schemaFilter, name, "TABLE", "COLUMNS", "E");
        }

        if (deleteStmt != null) {
            try {
                deleteStmt.execute(conn);
            } finally {
                deleteStmt.close();
            }
        }

    }

    /**
     * Same delete-insert-flag pattern as writeColumns, but the parameters are reached by position
     * through paramCollection.get, and p0 counts from 0: the first index row gets 0, unlike the
     * 1-based counters elsewhere.
     */
    private void writeIndexes(CacheConnection conn, String catalog, String schema, String name, IndexInfo[] infos) throws Exception {
        QueryExecutor clearStmt = this.indexTable.buildDelete(catalog, schema, name);

        try {
            clearStmt.execute(conn);
        } finally {
            clearStmt.close();
        }

        SqlParser insertSql;
        if (infos != null && infos.length > 0) {
            insertSql = this.indexTable.getInsertParser();
            if (conn instanceof IBatchOperationMgr) {
                QueryParameterCollection paramCollection = new QueryParameterCollection(13);
                paramCollection.add(new QueryParameter("p0", Types.INTEGER, null));
                paramCollection.add(new QueryParameter("p1", Types.INTEGER, null));
                paramCollection.add(new QueryParameter("p2", Types.VARCHAR, null));
                paramCollection.add(new QueryParameter("p3", Types.VARCHAR, null));
                paramCollection.add(new QueryParameter("p4", Types.VARCHAR, null));
                paramCollection.add(new QueryParameter("p5", Types.VARCHAR, null));
                paramCollection.add(new QueryParameter("p6", Types.VARCHAR, null));
                paramCollection.add(new QueryParameter("p7", Types.VARCHAR, null));
                paramCollection.add(new QueryParameter("p8", Types.BOOLEAN, null));
                paramCollection.add(new QueryParameter("p9", Types.BOOLEAN, null));
                paramCollection.add(new QueryParameter("p10", Types.INTEGER, null));
                paramCollection.add(new QueryParameter("p11", Types.VARCHAR, null));
                paramCollection.add(new QueryParameter("p12", Types.TIMESTAMP, DateTimeValue.now()));
                IBatchOperationMgr batchMgr = (IBatchOperationMgr)conn;
                RowValueBuilder rowValue = new RowValueBuilder();

                for(int i = 0; i < infos.length; ++i) {
                    IndexInfo item = infos[i];
                    // Index 0 is the loop counter, index 1 the IndexInfo ordinal, and index 11 the
                    // RowValueBuilder value; index 12 keeps the batch timestamp.
                    paramCollection.get(0).setValue(i);
                    paramCollection.get(1).setValue(item.getOrdinal());
                    paramCollection.get(2).setValue(item.getCatalogName());
                    paramCollection.get(3).setValue(item.getSchemaName());
                    paramCollection.get(4).setValue(item.getTableName());
                    paramCollection.get(5).setValue(item.getColumnName());
                    paramCollection.get(6).setValue(item.getIndexName());
                    paramCollection.get(7).setValue(item.getSortOrder());
                    paramCollection.get(8).setValue(item.getIsUnique());
                    paramCollection.get(9).setValue(item.getIsprimary());
                    paramCollection.get(10).setValue(item.getType());
                    paramCollection.get(11).setValue(rowValue.build(item));
                    batchMgr.addBatch(null, insertSql, paramCollection);
                }

                try {
                    batchMgr.executeBatch();
                } finally {
                    batchMgr.clearBatch();
                }
            }
        }

        String catalogFilter = this.getCatalogFilter(catalog);
        String schemaFilter = this.getSchemaFilter(schema);
        // The flag is always scoped here, with no unscoped variant, and only "E" is inserted when
        // infos is an empty array.
        QueryExecutor deleteStmt = this.statusTable.buildDelete(catalogFilter, schemaFilter, name, "TABLE", new String[]{"INDEXES"});

        try {
            deleteStmt.execute(conn);
        } finally {
            deleteStmt.close();
        }

        if (infos != null && infos.length == 0) {
            QueryExecutor insertStmt = this.statusTable.buildInsert(catalogFilter, schemaFilter, name, "TABLE", "INDEXES", "E");

            try {
                insertStmt.execute(conn);
            } finally {
                insertStmt.close();
            }
        }

    }

    /**
     * Sets each table's expiry and probes it through getColumns. Tables that report no columns, or
     * whose probe throws (logged as a warning), are collected. For each, the statement from
     * getDropStatement runs on a write connection in one transaction. Any failure there is logged,
     * rolled back and rethrown as AbortException.
     */
    private void createCacheTables(IDataAccess dataAccess, CacheTable[] tables) throws Exception {
        long expireTime = 0L;
        // DbCacheExpireTime is in minutes and is converted to milliseconds: 30 gives 30 × 60 ×
        // 1000 = 1,800,000. Zero or a negative value leaves expiry at 0.
        long optionValue = this.connection.getIntProperty("DbCacheExpireTime", 0);
        if (optionValue > 0L) {
            expireTime = optionValue * 60L * 1000L;
        }

        List<CacheTable> tableList = new ArrayList<>();

        for(int i = 0; i < tables.length; ++i) {
            CacheTable nextTable = tables[i];
            boolean available = false;

            try {
                nextTable.setExpiry(expireTime);
                ColumnInfo[] columns = dataAccess.getColumns(nextTable.getTable().getCatalog(), nextTable.getTable().getSchema(), nextTable.getTable().getName(), null);
                available = columns != null && columns.length > 0;
            } catch (Exception e) {
                if (this.logger != null) {
                    this.logger.log(2, LogCategory.G, "Warning. It's unable to find the table " + nextTable.getTable().getFullName() + ". \r\n" + StringUtils3.describe(e));
                }
            }

            if (!available) {
                if (tableList == null) {
                    tableList = new ArrayList<>();
                }

                tableList.add(nextTable);
            }
        }

        // tableList is never null, so this block always runs; with every table present it opens
        // the write connection and commits without running any statement.
        if (tableList != null) {
            CacheConnection conn = this.openWriteConnection();

            try {
                for(int i = 0; i < tableList.size(); ++i) {
                    CacheTable missingTable = tableList.get(i);
                    QueryExecutor dropStmt = missingTable.getDropStatement();

                    try {
                        dropStmt.execute(conn);
                    } finally {
                        dropStmt.close();
                    }
                }

                conn.commitTransaction();
            } catch (Exception e) {
                if (this.logger != null) {
                    this.logger.log(1, LogCategory.G, StringUtils3.describe(e));
                }

                try {
                    conn.rollbackTransaction();
                } catch (Exception rollbackError) {
                    if (this.logger != null) {
                        this.logger.log(1, LogCategory.G, StringUtils3.describe(e));
                    }
                }

                throw new AbortException("DbMetadataStorage", "Unable to create cache tables. " + StringUtils3.describe(e), e);
            } finally {
                this.closeWriteConnection(conn);
            }

        }
    }

    /**
     * Returns "T" when tableType appears in tableTypes and "V" otherwise, including when it is
     * absent from that list.
     */
    private String resolveObjectType(String tableType) {
        int index = StringUtils3.indexOf(tableTypes, tableType);
        return index > -1 ? "T" : "V";
    }

    /**
     * Returns the first column of the first matching status row as a string, or null when no row
     * matches, which callers treat as never recorded.
     */
    private String readFlagByType(CacheConnection conn, String catalog, String schema, String name, String objectType, String objectName) throws Exception {
        QueryExecutor statusStmt = this.statusTable.buildSelect(catalog, schema, name, objectType, objectName);

        try {
            IResultSet resultSet = statusStmt.execute(conn);
            return !resultSet.next() ? null : (String)resultSet.getValue(0, Types.VARCHAR);
        } finally {
            statusStmt.close();
        }
    }

    /**
     * Maps a criteria category to an unscoped objectType and objectName pair. "Tables" passes the
     * catalog argument as the object name; schema is not used. Any category other than the six
     * compared here throws "Unsupported.".
     */
    private String readMetadataFlag(CacheConnection conn, String objectType, String catalog, String schema) throws Exception {
        QueryExecutor statusStmt;
        if (objectType.equals("Catalogs")) {
            statusStmt = this.statusTable.buildSelect(null, null, null, "ROOT", "CATALOG");
        } else if (objectType.equals("Schemas")) {
            statusStmt = this.statusTable.buildSelect(null, null, null, "CATALOG", "SCHEMA");
        } else if (objectType.equals("Tables")) {
            statusStmt = this.statusTable.buildSelect(null, null, null, "SCHEMA", catalog);
        } else if (objectType.equals("Columns")) {
            statusStmt = this.statusTable.buildSelect(null, null, null, "TABLE", "COLUMNS");
        } else if (objectType.equals("Procedures")) {
            statusStmt = this.statusTable.buildSelect(null, null, null, "SCHEMA", "PROCEDURE");
        } else {
            if (!objectType.equals("SPParameters")) {
                throw new Exception("Unsupported.");
            }

            statusStmt = this.statusTable.buildSelect(null, null, null, "PROCEDURE", "PROCEDUREPARAMETERS");
        }

        try {
            IResultSet resultSet = statusStmt.execute(conn);
            return !resultSet.next() ? null : (String)resultSet.getValue(0, Types.VARCHAR);
        } finally {
            statusStmt.close();
        }
    }

    /**
     * Deletes the matching function rows with buildFunctionDelete and batch-inserts the new ones
     * with functionInsertParser, using a 1-based p0 and one shared timestamp; it writes no flag.
     */
    private void writeProcedures(CacheConnection conn, String catalog, String schema, String name, SpInfo[] infos) throws Exception {
        QueryExecutor spStmt = this.objectTable.buildFunctionDelete(catalog, schema, name);

        try {
            spStmt.execute(conn);
        } finally {
            spStmt.close();
        }

        if (infos != null && infos.length > 0) {
            SqlParser insertSql = this.objectTable.functionInsertParser();
            if (conn instanceof IBatchOperationMgr) {
                QueryParameter p0 = new QueryParameter("p0", Types.INTEGER, null);
                QueryParameter p1 = new QueryParameter("p1", Types.VARCHAR, null);
                QueryParameter p2 = new QueryParameter("p2", Types.VARCHAR, null);
                QueryParameter p3 = new QueryParameter("p3", Types.VARCHAR, null);
                QueryParameter p4 = new QueryParameter("p4", Types.VARCHAR, null);
                QueryParameter p5 = new QueryParameter("p5", Types.VARCHAR, null);
                QueryParameter p6 = new QueryParameter("p6", Types.VARCHAR, null);
                QueryParameter p7 = new QueryParameter("p7", Types.TIMESTAMP, DateTimeValue.now());
                QueryParameterCollection paramCollection = new QueryParameterCollection(10);
                paramCollection.add(p0);
                paramCollection.add(p1);
                paramCollection.add(p2);
                paramCollection.add(p3);
                paramCollection.add(p4);
                paramCollection.add(p5);
                paramCollection.add(p6);
                paramCollection.add(p7);
                IBatchOperationMgr batchMgr = (IBatchOperationMgr)conn;
                RowValueBuilder rowValue = new RowValueBuilder();

                for(int i = 0; i < infos.length; ++i) {
                    p0.setValue(1 + i);
                    p1.setValue(infos[i].getCatalogName());
                    p2.setValue(infos[i].getSchemaName());
                    p3.setValue(infos[i].getProcedureName());
                    p4.setValue(infos[i].getProcedureType());
                    p5.setValue(infos[i].getDescription());
                    p6.setValue(rowValue.build(infos[i]));
                    batchMgr.addBatch(null, insertSql, paramCollection);
                }

                try {
                    batchMgr.executeBatch();
                } finally {
                    batchMgr.clearBatch();
                }
            }
        }

    }

    /**
     * Writes the SCHEMA/FUNCTION flag only for list writes with a null name; a null infos counts
     * as "E" here, unlike setTables, where a null array leaves the flags deleted.
     */
    private void writeFunctionFlag(CacheConnection conn, String catalog, String schema, String name, SpInfo[] infos) throws Exception {
        String flag = infos != null && infos.length > 0 ? "F" : "E";
        if (name == null) {
            String catalogFilter;
            String schemaFilter;
            if (CriteriaUtil.isEnabled(this.connection, "Functions")) {
                catalogFilter = null;
                schemaFilter = null;
            } else {
                catalogFilter = this.getCatalogFilter(catalog);
                schemaFilter = this.getSchemaFilter(schema);
            }

            List<String> objectTypes = new ArrayList<>();
            objectTypes.add("FUNCTION");
            QueryExecutor deleteStmt = this.statusTable.buildDelete(catalogFilter, schemaFilter, null, "SCHEMA", objectTypes);

            try {
                deleteStmt.execute(conn);
            } finally {
                deleteStmt.close();
            }

            QueryExecutor insertStmt = this.statusTable.buildInsert(catalogFilter, schemaFilter, null, "SCHEMA", "FUNCTION", flag);

            try {
                insertStmt.execute(conn);
            } finally {
                insertStmt.close();
            }
        }

    }

    /**
     * Works on funcParamTable: deletes the named function's parameter rows and batch-inserts the
     * new ones with the same 17-value layout as setProcedureParameters; it writes no flag.
     */
    private void writeProcedureParameters(CacheConnection conn, String catalog, String schema, String name, SpParameterInfo[] infos) throws Exception {
        QueryExecutor clearStmt = this.funcParamTable.buildDelete(catalog, schema, name);

        try {
            clearStmt.execute(conn);
        } finally {
            clearStmt.close();
        }

        if (infos != null && infos.length > 0) {
            SqlParser insertSql = this.funcParamTable.getInsertParser();
            if (conn instanceof IBatchOperationMgr) {
                QueryParameter p0 = new QueryParameter("p0", Types.INTEGER, null);
                QueryParameter p1 = new QueryParameter("p1", Types.INTEGER, null);
                QueryParameter p2 = new QueryParameter("p2", Types.VARCHAR, null);
                QueryParameter p3 = new QueryParameter("p3", Types.VARCHAR, null);
                QueryParameter p4 = new QueryParameter("p4", Types.VARCHAR, null);
                QueryParameter p5 = new QueryParameter("p5", Types.VARCHAR, null);
                QueryParameter p6 = new QueryParameter("p6", Types.VARCHAR, null);
                QueryParameter p7 = new QueryParameter("p7", Types.INTEGER, null);
                QueryParameter p8 = new QueryParameter("p8", Types.INTEGER, null);
                QueryParameter p9 = new QueryParameter("p9", Types.INTEGER, null);
                QueryParameter p10 = new QueryParameter("p10", Types.INTEGER, null);
                QueryParameter p11 = new QueryParameter("p11", Types.INTEGER, null);
                QueryParameter p12 = new QueryParameter("p12", Types.BOOLEAN, null);
                QueryParameter p13 = new QueryParameter("p13", Types.BOOLEAN, null);
                QueryParameter p14 = new QueryParameter("p14", Types.VARCHAR, null);
                QueryParameter p15 = new QueryParameter("p15", Types.VARCHAR, null);
                QueryParameter p16 = new QueryParameter("p16", Types.VARCHAR, null);
                QueryParameter p17 = new QueryParameter("p17", Types.TIMESTAMP, DateTimeValue.now());
                QueryParameterCollection paramCollection = new QueryParameterCollection(18);
                paramCollection.add(p0);
                paramCollection.add(p1);
                paramCollection.add(p2);
                paramCollection.add(p3);
                paramCollection.add(p4);
                paramCollection.add(p5);
                paramCollection.add(p6);
                paramCollection.add(p7);
                paramCollection.add(p8);
                paramCollection.add(p9);
                paramCollection.add(p10);
                paramCollection.add(p11);
                paramCollection.add(p12);
                paramCollection.add(p13);
                paramCollection.add(p14);
                paramCollection.add(p15);
                paramCollection.add(p16);
                paramCollection.add(p17);
                IBatchOperationMgr batchMgr = (IBatchOperationMgr)conn;
                RowValueBuilder rowValue = new RowValueBuilder();

                for(int i = 0; i < infos.length; ++i) {
                    SpParameterInfo item = infos[i];
                    p0.setValue(1 + i);
                    p1.setValue(item.getOrdinal());
                    p2.setValue(item.getId());
                    p3.setValue(item.getCatalogName());
                    p4.setValue(item.getSchemaName());
                    p5.setValue(item.getProcedureName());
                    p6.setValue(item.getParameterName());
                    p7.setValue(item.getParamType());
                    p8.setValue(item.getDataType());
                    p9.setValue(item.getColumnSize());
                    p10.setValue(item.getPrecision());
                    p11.setValue(item.getScale());
                    p12.setValue(item.getIsNullable());
                    p13.setValue(item.getIsRequired());
                    p14.setValue(item.getDataTypeName());
                    p15.setValue(item.getDescription());
                    p16.setValue(rowValue.build(item));
                    batchMgr.addBatch(null, insertSql, paramCollection);
                }

                try {
                    batchMgr.executeBatch();
                } finally {
                    batchMgr.clearBatch();
                }
            }
        }

    }

    /**
     * Replaces the FUNCTION/FUNCTIONPARAMETERS flag, unscoped when "FunctionParameters" is
     * enabled. Only "E" is written, so a stored list is recognized by its rows.
     */
    private void writeFunctionParameters(CacheConnection conn, String catalog, String schema, String name, SpParameterInfo[] infos) throws Exception {
        String catalogFilter = this.getCatalogFilter(catalog);
        String schemaFilter = this.getSchemaFilter(schema);
        boolean singleFunction = CriteriaUtil.isEnabled(this.connection, "FunctionParameters");
        QueryExecutor statusStmt;
        if (singleFunction) {
            statusStmt = this.statusTable.buildDelete(null, null, null, "FUNCTION", new String[]{"FUNCTIONPARAMETERS"});
        } else {
            statusStmt = this.statusTable.buildDelete(catalogFilter, schemaFilter, name, "FUNCTION", new String[]{"FUNCTIONPARAMETERS"});
        }

        try {
            statusStmt.execute(conn);
        } finally {
            statusStmt.close();
        }

        // infos must be non-null because its length is read unchecked; setFunctionParameters then
        // rolls back the rows written by writeProcedureParameters and rethrows.
        if (infos.length == 0) {
            if (singleFunction) {
                statusStmt = this.statusTable.buildInsert(null, null, null, "FUNCTION", "FUNCTIONPARAMETERS", "E");
            } else {
                statusStmt = this.statusTable.buildInsert(catalogFilter, schemaFilter, name, "FUNCTION", "FUNCTIONPARAMETERS", "E");
            }

            try {
                statusStmt.execute(conn);
            } finally {
                statusStmt.close();
            }
        }

    }
}
