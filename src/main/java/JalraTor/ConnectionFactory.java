/*
 * Acts as the abstract data-access layer that turns parsed SQL into script or procedure calls,
 * runs them through a lazily built ProcedureRunner, and wraps the rows they return as paged result
 * sets. Statement creation, query preparation and cancellation go first to an optional next
 * IDataAccess in a chain. runQuery derives an operation code from the statement type, rewrites the
 * query, and picks a single or parallel row source through createStatementResult, whose choice
 * depends on the paging mode. createResultSet then builds the columns, the affected-row count and
 * the pagination, and registers this object as the next-page watcher. Subclasses supply
 * transactions, catalog metadata, connect and executeQuery, while ignored types, the schema helper
 * and the schema-file lock are cached per instance.
 */
package JalraTor;

import cdata.sql.CatalogInfo;
import cdata.sql.ColumnInfo;
import cdata.sql.DbOptions;
import cdata.sql.ForeignKeyInfo;
import cdata.sql.IDataAccess;
import cdata.sql.IDataConnection;
import cdata.sql.IDataStatement;
import cdata.sql.INextPageWatcher;
import cdata.sql.IResultSet;
import cdata.sql.IndexInfo;
import cdata.sql.PageInfo;
import cdata.sql.PreparedResult;
import cdata.sql.PrimaryKeyInfo;
import cdata.sql.QueryParameter;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SQLQuery;
import cdata.sql.SchemaInfo;
import cdata.sql.SpInfo;
import cdata.sql.SpParameterInfo;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlParser;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlTokenizer;
import cdata.sql.SqlValueExpression;
import cdata.sql.StatementType;
import cdata.sql.TableInfo;

import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

public abstract class ConnectionFactory implements IDataAccess, INextPageWatcher {
    public static final String ROWS_NEXT_KEY = "rows@next";
    public static final int MODE_NONE = 0;
    public static final int MODE_ONE = 1;
    public static final int MODE_TWO = 2;
    public static final int MODE_THREE = 3;
    public static final int MODE_FOUR = 4;
    /**
     * Each METHOD_ value is its own bit, matching the flags parseHttpMethods sets and
     * checkOperationAllowed tests, so a resource's allowed methods combine with bitwise OR; for
     * example GET plus DELETE is 9.
     */
    public static final int METHOD_GET = 1;
    public static final int METHOD_POST = 2;
    public static final int METHOD_MERGE = 4;
    public static final int METHOD_DELETE = 8;
    public static final int METHOD_GETDELETED = 16;
    /**
     * As -1, FLAG_ALL has every bit set in two's complement, so a mask test against it passes for
     * any single flag.
     */
    public static final int FLAG_ALL = -1;
    public static final int FLAG_SIXTEEN = 16;
    public static final int FLAG_256 = 256;
    public static final int FLAG_4096 = 4096;
    public static final int FLAG_65536 = 65536;
    public static final int FLAG_1048576 = 1048576;
    public static final int FLAG_16777216 = 16777216;
    /**
     * Shared by every instance and filled lazily by getDefaultParams, so a change made to the
     * returned table is seen by all callers.
     */
    public static Hashtable defaultParams;
    /**
     * Null means the ignoretypes property has not been read yet; after the first filterIgnoredType
     * call it holds the lowercased entries, and may be empty.
     */
    private ArrayList<String> ignoredTypes = null;
    private RsbScriptRegistry schemaHelper;
    /**
     * Created on first use by getMetaContext; every script lookup, execution context and executor
     * in this class goes through this one runner.
     */
    private ProcedureRunner metaContext = null;
    /**
     * May be null, in which case the delegating methods fall back to local behavior or return
     * null.
     */
    protected IDataAccess nextAccess;
    protected ExtendedDataConnection config;
    protected ConnectionContext connection;
    /**
     * Read once at construction; when the property is absent the limit is Integer.MAX_VALUE.
     */
    protected int defaultLongVarcharSize;
    /**
     * A single static lock shared by all factories; getSchemaFilesLock uses it unless it has
     * recorded an error.
     */
    static LockManager generateSchemaFilesLock = new LockManager(1, "GenerateSchemaFiles");
    /**
     * Per-instance choice between the shared lock and a location-specific one, fixed on the first
     * call to getSchemaFilesLock.
     */
    LockManager schemaFilesLock;

    /**
     * Takes the connection context from the properties object, so config and connection start out
     * consistent; setConnection can later replace only the context.
     */
    protected ConnectionFactory(ExtendedDataConnection properties, IDataAccess access) {
        this.config = properties;
        this.connection = properties.getConnectionContext();
        this.defaultLongVarcharSize = properties.getIntProperty("defaultlongvarcharcolumnsize", Integer.MAX_VALUE);
        this.nextAccess = access;
    }

    public void setConnection(IDataConnection connection) {
        // The connection must be a ConnectionContext. Any other IDataConnection fails this
        // cast with a ClassCastException.
        this.connection = (ConnectionContext)connection;
    }

    @Override
    public IDataAccess getNext() {
        return this.nextAccess;
    }

    @Override
    public abstract boolean getAutoCommit() throws Exception;

    @Override
    public abstract void setAutoCommit(boolean autoCommit) throws Exception;

    @Override
    public abstract void beginTransaction() throws Exception;

    @Override
    public abstract void commitTransaction() throws Exception;

    @Override
    public abstract void rollbackTransaction() throws Exception;

    @Override
    public abstract int getIsolationLevel() throws Exception;

    @Override
    public abstract void setIsolationLevel(int level) throws Exception;

    @Override
    public abstract void reset() throws Exception;

    @Override
    public abstract CatalogInfo[] getCatalogs() throws Exception;

    @Override
    public abstract SchemaInfo[] getSchemas(String catalog) throws Exception;

    @Override
    public abstract TableInfo[] getTables(String catalog, String schema, String table, String[] types) throws Exception;

    @Override
    public abstract ColumnInfo[] getColumns(String catalog, String schema, String table, String column) throws Exception;

    /**
     * The columns a result describes in its "@isschema" rows, one a row and in their order. A row
     * without BaseTableName belongs to the given table; a column is named by its ColumnName, or by
     * its BaseColumnName with useBaseNames, and takes the other name when its own is missing.
     */
    public ColumnInfo[] getColumns(String table, List<ResultRow> schemaRows, boolean useBaseNames) throws Exception {
        ColumnInfo[] columns = new ColumnInfo[schemaRows.size()];
        for(int i = 0; i < columns.length; ++i) {
            ResultRow row = schemaRows.get(i);
            String baseName = row.getAttribute("BaseColumnName");
            String resultName = row.getAttribute("ColumnName");
            // ColumnName is the default and BaseColumnName is used with useBaseNames; for example,
            // with useBaseNames true, BaseColumnName empty and ColumnName "Total", the column is
            // named "Total".
            String name = useBaseNames ? baseName : resultName;
            if(StringUtils3.isNullOrEmpty(name)) {
                name = useBaseNames ? resultName : baseName;
            }
            String tableName = row.getAttribute("BaseTableName");
            if(StringUtils3.isNullOrEmpty(tableName)) {
                tableName = table;
            }
            // IsKey is read first because it sets the default nullability: a key column with no
            // IsNullable attribute is treated as not nullable, and any other column as nullable.
            boolean isKey = StringUtils3.parseBoolean(row.getAttribute("IsKey"), false);
            // The array position i becomes the column ordinal, so the order of the schema rows
            // decides the column order.
            columns[i] = new ColumnInfo(i, row.getAttribute("BaseCatalogName"), row.getAttribute("BaseSchemaName"), tableName, name,
                    TypeNames.getJdbcTypeCode(row.getAttribute("DataTypeName")), StringUtils3.parseInt(row.getAttribute("ColumnSize"), 0),
                    StringUtils3.parseInt(row.getAttribute("NumericPrecision"), 0), StringUtils3.parseInt(row.getAttribute("NumericScale"), 0),
                    false, true, false, StringUtils3.parseBoolean(row.getAttribute("IsNullable"), !isKey),
                    StringUtils3.parseBoolean(row.getAttribute("IsReadOnly"), false), isKey,
                    StringUtils3.parseBoolean(row.getAttribute("IsAutoIncrement"), false), row.getAttribute("Description"), null, null);
        }
        return columns;
    }

    @Override
    public abstract PrimaryKeyInfo[] getPrimaryKeys(String catalog, String schema, String table) throws Exception;

    @Override
    public abstract ForeignKeyInfo[] getForeignKeys(String catalog, String schema, String table, int kind) throws Exception;

    @Override
    public abstract IndexInfo[] getIndexes(String catalog, String schema, String table) throws Exception;

    @Override
    public abstract SpInfo[] getProcedures(String catalog, String schema, String procedure) throws Exception;

    @Override
    public abstract SpParameterInfo[] getProcedureParameters(String catalog, String schema, String procedure) throws Exception;

    @Override
    public abstract SpInfo[] getFunctions(String catalog, String schema, String function) throws Exception;

    @Override
    public abstract SpParameterInfo[] getFunctionParameters(String catalog, String schema, String function) throws Exception;

    @Override
    public IDataStatement createStatement(SQLQuery query) throws Exception {
        // The next access in the chain gets the first chance; a DataStatement on this connection
        // is built only when there is no next access or it returns null.
        IDataStatement statement = null;
        if(this.nextAccess != null) {
            statement = this.nextAccess.createStatement(query);
        }

        if(statement == null) {
            statement = new DataStatement(this.connection, query);
        }

        return statement;
    }

    @Override
    public PreparedResult prepareQuery(IDataStatement statement) throws Exception {
        // Without a next access in the chain no preparation is done and null is returned.
        return this.nextAccess != null?this.nextAccess.prepareQuery(statement):null;
    }

    @Override
    public abstract IResultSet executeQuery(IDataStatement statement, QueryParameterCollection parameters, int flags) throws Exception;

    @Override
    public abstract void testConnection() throws Exception;

    @Override
    public abstract void connect() throws Exception;

    @Override
    public abstract void disconnect() throws Exception;

    @Override
    public void onNextPage(Object page) throws Exception {
        // Only PagedResultSet2 pages with a source are handled: a new request row carrying
        // NextPageToken is set on the inner result set before the following page is fetched; other
        // page objects are ignored.
        if(page instanceof PagedResultSet2) {
            PagedResultSet2 resultSet = (PagedResultSet2)page;
            ManagedConnection source = resultSet.getSource();
            if(source != null) {
                ResultRow request = RowBufferFactory.create();
                request.setAttribute("NextPageToken", source.getServerVersion());
                ((PageableResultSet)resultSet.getInnerRS()).setPageRequest(request);
            }
        }

    }

    @Override
    public void onPageEnd(PageInfo info) throws Exception {
    }

    public List<ResultRow> readMetadataRows(String name, boolean useRsd) throws Exception {
        Hashtable params = new Hashtable();
        params.put("@info", "1");
        ProcedureCall request = ProcedureCall.createCallOperation(this.buildResourcePath(name, useRsd), params);
        ProcedureRunner runner = this.getMetaContext();
        ResultCollector2 collector = new ResultCollector2();
        PropertyEntry procedure = runner.resolveObject((String)request.getTarget());
        if(procedure != null) {
            runner.runScript(runner.prepareExecution(request, collector), procedure);
        }

        return collector.getResults();
    }

    /**
     * Runs an info call with operation code 1 against the target through fetchRows, so its retry
     * and error handling apply here too.
     */
    public List<ResultRow> readInfoRows(String target) throws Exception {
        Hashtable params = new Hashtable();
        params.put("@info", "1");
        return this.fetchRows(null, null, null, 0, target, params, 1, CallType.CALL_INFO);
    }

    public IDataConnection getConnection() {
        return this.connection;
    }

    @Override
    public void cancelQuery(IDataStatement statement) throws Exception {
        // Cancellation is passed on only when a next access exists; otherwise the call does
        // nothing.
        if(this.nextAccess != null) {
            this.nextAccess.cancelQuery(statement);
        }

    }

    /**
     * Builds an execution context with no call and no collector, for callers that need the
     * runner's context but run no script.
     */
    public OperationContext buildRequest() throws ConnectorException {
        return this.getMetaContext().prepareExecution((ProcedureCall)null, (ResultCollector2)null);
    }

    /**
     * Resolved once per instance: the shared static lock is used while it reports no error;
     * otherwise a new single-count lock is named by prefixing the FileLockLocation property to
     * "GenerateSchemaFiles".
     */
    protected LockManager getSchemaFilesLock() {
        if(this.schemaFilesLock == null) {
            if(generateSchemaFilesLock.getLastError() != null) {
                this.schemaFilesLock = new LockManager(1, this.connection.getConnectionProperty("FileLockLocation") + "GenerateSchemaFiles");
            } else {
                this.schemaFilesLock = generateSchemaFilesLock;
            }
        }

        return this.schemaFilesLock;
    }

    /**
     * A name containing a dot is taken as already having an extension; otherwise ".rsd" or ".rsb"
     * is appended. For example, location "/data/" and name "Accounts" give "/data/Accounts.rsb".
     */
    protected String buildResourcePath(String name, boolean useRsd) {
        return name.indexOf(46) >= 0?joinPath(this.connection.getLocation(), name):joinPath(this.connection.getLocation(), name) + (useRsd?".rsd":".rsb");
    }

    /**
     * The kind is passed to the shared runner unchanged; the result is whatever that runner
     * resolves for the name and kind.
     */
    protected PropertyEntry findResource(String name, int kind) throws ConnectorException {
        return this.getMetaContext().resolveObject(name, kind);
    }

    /**
     * For command type 4 the name comes from a CALL, then from an EXEC, then from an "SpName"
     * setting whose table has at least three parts; an empty string means none matched. Any other
     * command type uses the parsed statement's table name, or an empty string when nothing was
     * parsed.
     */
    protected static String getTargetName(SQLQuery query, int commandType) throws Exception {
        SqlParser parser = query.getQuery();
        if(commandType == 4) {
            if(parser.getCallable() != null) {
                return parser.getCallable().getSPName();
            }

            if(parser.getExec() != null) {
                return parser.getExec().getTableName();
            }

            if(query.getSettings() != null && query.getSettings().containsKey("SpName")) {
                SqlTable table = (SqlTable)query.getSettings().get("SpName");
                if(table.getParts().length >= 3) {
                    return table.getName();
                }
            }

            return "";
        } else {
            return parser.getStatement() != null?parser.getStatement().getTableName():"";
        }
    }

    /**
     * Returns null when the type is ignored and otherwise returns the name unchanged. The
     * comparison is case-insensitive, and a "*" entry ignores every type; for example, with
     * ignoretypes "date", a typeName of "DATE" yields null.
     */
    protected String filterIgnoredType(String typeName) throws ConnectorException {
        String result = typeName;
        // The property is parsed only once per instance, and a parse failure is reported as an
        // invalid connection property that echoes the lowercased value.
        if(this.ignoredTypes == null) {
            this.ignoredTypes = new ArrayList<>();
            String property = this.connection.getConnectionProperty("ignoretypes");
            if(property != null && !property.equals("")) {
                String lowered = property.toLowerCase();

                try {
                    String[] types = StringUtils3.split(lowered, ',');

                    for(int i = 0; i < types.length; ++i) {
                        this.ignoredTypes.add(types[i]);
                    }
                } catch (Exception e) {
                    throw ErrorFactory4.create("InvalidConnectionProperty", "Incorrect value for the connection property Ignore Types. It must be a comma-separated string of types. The following value was provided: [{0}].", e, new Object[]{lowered});
                }
            }
        }

        if(this.ignoredTypes.size() > 0 && (this.ignoredTypes.contains("*") || this.ignoredTypes.contains(typeName.toLowerCase()))) {
            result = null;
        }

        if(result == null) {
            result = null;
        }

        return result;
    }

    /**
     * Built once per instance: "JDBCODBC" is used when the connection supports multiple schemas or
     * has no schema name; otherwise the schema name picks the registry.
     */
    protected RsbScriptRegistry getSchemaHelper() throws ConnectorException {
        if(this.schemaHelper == null) {
            String driverName;
            if(this.connection.supportsOption(DbOptions.SupportsMultipleSchemas)) {
                driverName = "JDBCODBC";
            } else {
                driverName = this.connection.getSchemaName();
                if(StringUtils3.isNullOrEmpty(driverName)) {
                    driverName = "JDBCODBC";
                }
            }

            this.schemaHelper = RsbScriptRegistry.forDriver(driverName);
        }

        return this.schemaHelper;
    }

    /**
     * Builds the name-to-value table passed to a procedure script. Only command type 4 or a
     * statement recognized as a stored procedure fills it; any other query gets an empty table.
     */
    protected Hashtable buildParameters(SQLQuery query, QueryParameterCollection parameters, ProcedureParameters procedureParameters) throws ConnectorException {
        SqlParser parser = query.getQuery();
        Hashtable values = new Hashtable();
        if(query.getCommandType() == 4 || parser.IsStoredProcedure()) {
            SqlTable table = null;
            // With neither a CALL nor an EXEC parsed, the whole original text is read as a
            // possibly qualified table name; if that parse throws, the raw text is used as a
            // single-part name.
            if(parser.getCallable() == null && parser.getExec() == null) {
                SqlTable parsedTable = null;
                String original = parser.getOriginal();

                try {
                    parsedTable = SqlParser.parseTableName(new SqlTokenizer(original));
                } catch (Exception e) {
                    table = SqlTable.createBuilder(original).build();
                }

                if(table == null) {
                    table = SqlTable.createBuilder(parsedTable.getCatalog(), parsedTable.getSchema(), parsedTable.getName()).build();
                }
            } else {
                table = parser.getStatement().getTable();
            }

            // Parameter metadata is fetched from the connection only when the caller supplied
            // none; a failure is logged before being rethrown as a wrapped error.
            if(procedureParameters == null) {
                try {
                    SpParameterInfo[] infos = this.connection.getProcedureParameters(table.getCatalog(), table.getSchema(), table.getName());
                    procedureParameters = new ProcedureParameters(infos);
                } catch (Exception e) {
                    this.connection.getLogger().log(0, LogCategory.GENERAL, e);
                    throw ErrorFactory4.create("RSBContextBase", "Getting ProcedureParameters failed. Error:{0}", e, new Object[]{StringUtils3.getErrorMessage(e)});
                }
            }

            // Both converters are taken from the connection here so that every argument below is
            // normalized the same way.
            DataTypeConverter outputConverter = this.connection.getOutputConverter();
            DataTypeConverter inputConverter = this.connection.getInputConverter();
            if(query.getQuery().getStatement() != null) {
                // EXEC arguments: a named column is matched to its parameter by name after a
                // leading '@' is removed ("@Id" matches "Id"), and an unnamed one is matched by
                // position i.
                if(query.getQuery().getStatementType() == StatementType.EXEC) {
                    SqlCollection columns = query.getQuery().getStatement().getColumns();

                    for(int i = 0; i < columns.size(); ++i) {
                        SqlColumn column = (SqlColumn)columns.get(i);
                        Object parameterValue = ((SqlValueExpression)column.getValueExpr()).getParameterValue();
                        String columnName = column.getColumnName();
                        SpParameterInfo info;
                        if(columnName != null) {
                            columnName = StringUtils3.trimLeading(columnName, '@');
                            info = this.findProcParameter(procedureParameters, columnName);
                        } else {
                            info = procedureParameters.getParameter(i);
                        }

                        this.putParameterValue(values, columnName, parameterValue, info, outputConverter, inputConverter);
                    }
                } else {
                    if(query.getQuery().getStatementType() != StatementType.CALL) {
                        throw new ConnectorException("RSBContextBase", "Retrieving SP args is failed. Query: " + query.getQuery().getOriginal());
                    }

                    // CALL arguments: a bound parameter is matched by name with its leading '@'
                    // removed, while a literal is evaluated to its string form and matched by its
                    // position in the list.
                    SqlCollection parameterList = query.getQuery().getStatement().getParameterList();

                    for(int i = 0; i < parameterList.size(); ++i) {
                        SqlValueExpression expression = (SqlValueExpression)parameterList.get(i);
                        Object parameterValue = expression.getParameterValue();
                        SpParameterInfo info;
                        if(expression.isParameter()) {
                            String parameterName = expression.getParameterName();
                            if(parameterName != null) {
                                parameterName = StringUtils3.trimLeading(parameterName, '@');
                            }

                            info = this.findProcParameter(procedureParameters, parameterName);
                        } else {
                            parameterValue = expression.evaluate().getValueAsString(null);
                            info = procedureParameters.getParameter(i);
                        }

                        // An argument with no matching parameter is an error that names the
                        // parameter when it is bound, or gives its zero-based position for a
                        // literal.
                        if(info == null) {
                            if(expression.isParameter()) {
                                throw ErrorFactory4.create("RSBContextBase", "The parameter \'{0}\' does not exist.", new Object[]{expression.getParameterName()});
                            }

                            throw ErrorFactory4.create("RSBContextBase", "The parameter \'{0}\' does not exist.", new Object[]{Integer.valueOf(i)});
                        }

                        this.putParameter(values, parameterValue, info, outputConverter, inputConverter);
                    }
                }
            } else if(parameters != null) {
                // With no parsed statement, the caller's parameters are used. A name with '#'
                // after its first character is looked up by its prefix, so "Tags#2" finds
                // parameter "Tags", but the value is stored under the full name "Tags#2".
                for(QueryParameter parameter : parameters) {
                    String name = parameter.getName();
                    int indexOf = name.indexOf("#");
                    SpParameterInfo info;
                    if(indexOf > 0) {
                        info = this.findProcParameter(procedureParameters, parameter.getName().substring(0, indexOf));
                    } else {
                        info = this.findProcParameter(procedureParameters, parameter.getName());
                    }

                    this.putParameterValue(values, name, parameter.getOriginalValue(), info, outputConverter, inputConverter);
                }
            }
        }

        return values;
    }

    /**
     * Reads the comma-separated rsb:methods attribute case-insensitively into METHOD_ bits;
     * unknown words are skipped. For example, "GET, delete" gives 1 | 8 = 9, and a missing list
     * gives 0.
     */
    protected int parseHttpMethods(ResultRow row) throws Exception {
        String methodList = row.getAttribute("rsb:methods");
        String[] methods = StringUtils3.split(methodList, true, ",", true);
        int flags = 0;
        if(methods != null) {
            for(int i = 0; i < methods.length; ++i) {
                if(StringUtils3.equalsIgnoreCase(methods[i], "get")) {
                    flags |= 1;
                } else if(StringUtils3.equalsIgnoreCase(methods[i], "post")) {
                    flags |= 2;
                } else if(StringUtils3.equalsIgnoreCase(methods[i], "merge")) {
                    flags |= 4;
                } else if(StringUtils3.equalsIgnoreCase(methods[i], "delete")) {
                    flags |= 8;
                } else if(StringUtils3.equalsIgnoreCase(methods[i], "getdeleted")) {
                    flags |= 16;
                }
            }
        }

        return flags;
    }

    /**
     * A data-changing statement on a resource allowing only GET (methods 1) is refused as a view.
     * Zero means no restriction. Otherwise each statement kind needs its bit: for example, methods
     * 3 (GET and POST) allows INSERT but refuses UPDATE, because 3 & 4 is 0.
     */
    protected void checkOperationAllowed(SqlParser parser, int methods) throws Exception {
        if((parser.getInsert() != null || parser.getUpsert() != null || parser.getUpdate() != null || parser.getDelete() != null) && methods == 1) {
            throw ErrorFactory4.create("ExecutionException", "Views cannot be updated.", new Object[0]);
        } else if(methods != 0) {
            if(parser.getInsert() != null) {
                if((methods & 2) == 0) {
                    throw ErrorFactory4.create("ExecutionException", "Unable to perform \'{0}\' operation on \'{1}\' table.", new Object[]{"INSERT", parser.getStatement().getTableName()});
                }
            } else if(parser.getUpdate() != null) {
                if((methods & 4) == 0) {
                    throw ErrorFactory4.create("ExecutionException", "Unable to perform \'{0}\' operation on \'{1}\' table.", new Object[]{"UPDATE", parser.getStatement().getTableName()});
                }
            } else if(parser.getDelete() != null && (methods & 8) == 0) {
                throw ErrorFactory4.create("ExecutionException", "Unable to perform \'{0}\' operation on \'{1}\' table.", new Object[]{"DELETE", parser.getStatement().getTableName()});
            }

        }
    }

    /**
     * Queries that are not procedure calls get an operation code from their statement type: 1 for
     * INSERT or UPSERT, 2 for UPDATE or MERGE, 3 for DELETE, 4 for GETDELETED, and 0 otherwise,
     * including for SELECT and for procedures.
     */
    protected IResultSet runQuery(IDataStatement statement, SQLQuery query, QueryParameterCollection parameters, int flags, String target, Hashtable params) throws Exception {
        int operation = 0;
        int commandType = query.getCommandType();
        SqlParser parser = query.getQuery();
        if(commandType != 4 && !parser.IsStoredProcedure()) {
            if(parser.getStatementType() != StatementType.UPDATE && parser.getStatementType() != StatementType.MERGE) {
                if(parser.getStatementType() != StatementType.INSERT && parser.getStatementType() != StatementType.UPSERT) {
                    if(parser.getStatementType() == StatementType.DELETE) {
                        operation = 3;
                    } else if(parser.getStatementType() == StatementType.GETDELETED) {
                        operation = 4;
                    }
                } else {
                    operation = 1;
                }
            } else {
                operation = 2;
            }
        }

        ManagedConnection source = null;

        try {
            // The query is rewritten for the connection's normalization option before any split,
            // so every slice and the single-statement path see the same rewritten form.
            SQLQuery rewritten = ConnectionStringParser.rewriteQuery(query, this.connection.getNormalizationOption());
            Class slicerClass = (Class)this.connection.getDbOption(DbOptions.QuerySlicer);
            // When a QuerySlicer class is configured, it is instantiated through its no-argument
            // constructor. A split into one or more parts runs through ParallelQueryExecutor.
            // Otherwise the query runs as a single statement.
            QuerySplitter splitter = slicerClass == null?null:(QuerySplitter)slicerClass.newInstance();
            if(splitter == null) {
                source = this.createStatementResult(statement, rewritten, parameters, flags, operation, target, params);
            } else {
                SQLQuery[] parts = splitter.splitQuery(this.connection, rewritten);
                // A splitter returning null or no parts falls back to the single-statement path,
                // so a splitter never leaves a query without a source.
                if(parts != null && parts.length > 0) {
                    source = new ParallelQueryExecutor(this, this.connection, java.util.Arrays.asList(parts).iterator(), statement, parameters, flags, operation, target, params);
                } else {
                    source = this.createStatementResult(statement, rewritten, parameters, flags, operation, target, params);
                }
            }

            // The original query, not the rewritten one, drives result shaping, so column
            // resolution follows the statement as the caller wrote it.
            return this.createResultSet(query, flags, source);
        } catch (Exception e) {
            if(source != null) {
                source.open();
            }

            throw e;
        }
    }

    /**
     * Turns a row source into the result set handed back to the caller. Order matters:
     * multiple-result handling first, then choosing between cursor and buffered rows, error
     * handling, the LastResultInfo shortcut, the affected-count marker, column resolution, and
     * finally pagination.
     */
    protected IResultSet createResultSet(SQLQuery query, int flags, ManagedConnection source) throws Exception {
        SqlParser parser = query.getQuery();
        boolean schemaFromRows = false;
        // A multiple-result query returns MultipleResultSet2 directly unless its source is a
        // QueryPageBuffer; in that case the columns are later taken from the buffered rows flagged
        // "@isschema".
        if(ConnectionStringParser.isMultipleResultQuery(query, this.connection)) {
            MultipleResultSet2 multipleResults = new MultipleResultSet2(this.connection, source, query);
            multipleResults.open();
            if(!(source instanceof QueryPageBuffer)) {
                return multipleResults;
            }

            schemaFromRows = true;
        }

        SqlTable table = this.getResultTable(parser, query.getCommandType());
        int affectedRows = -1;
        if(table == null) {
            table = SqlTable.createBuilder("DUMMY").build();
        }

        List rows = null;
        Page columnSet = null;
        // A ready SourceProvider supplies a cursor page. A QueryPageBuffer with no cursor and no
        // error supplies its buffered rows. Any other source always supplies rows through
        // getSettings.
        if(source instanceof SourceProvider) {
            if(source.isReady()) {
                columnSet = ((SourceProvider)source).getSource();
            }

            if(columnSet == null && source.getLastError() == null && source instanceof QueryPageBuffer) {
                rows = source.getSettings();
            }
        } else {
            rows = source.getSettings();
        }

        // After a source error the rows are replaced by an empty list, and INSERT, UPDATE and
        // DELETE statements report 0 affected rows instead of -1.
        if(source.getLastError() != null) {
            rows = new ArrayList<>();
            if(parser.getStatement() != null && (parser.getUpdate() != null || parser.getInsert() != null || parser.getDelete() != null)) {
                affectedRows = 0;
            }
        }

        // Statements that read LastResultInfo are answered from the update cache, and none of the
        // steps below run for them.
        CachedResultSet2 lastResult = this.applyAffectedRows(parser.getStatement(), table, query.getBatchId());
        if(lastResult != null) {
            source.open();
            return lastResult;
        }

        List columnRows = source.getDefaultSettings();
        if(schemaFromRows) {
            List allRows = source.getSettings();
            columnRows = new ArrayList<>();

            // Keep only the rows that describe the schema.
            for(int i = 0; i < allRows.size(); ++i) {
                if(!StringUtils3.isNullOrEmpty(((ResultRow)allRows.get(i)).getAttribute("@isschema"))) {
                    columnRows.add(allRows.get(i));
                }
            }
        }

        // The first row may be a marker carrying "@affectedrows"; it is consumed and removed so
        // that it is not returned as data. For example, "3" sets the count to 3, and a non-numeric
        // value gives -1.
        if(rows != null && rows.size() > 0) {
            String affected = ((ResultRow)rows.get(0)).getAttribute("@affectedrows");
            if(!StringUtils3.isNullOrEmpty(affected)) {
                affectedRows = StringUtils3.parseInt(affected, -1);
                rows.remove(0);
            }
        }

        Hashtable tableSchemas = null;
        boolean flexibleSchema = this.connection.getBooleanOption(DbOptions.FlexibleSchema, false);
        SqlQueryStatement statement;
        ColumnInfoProvider columnProvider;
        // Schema rows from the source take priority; otherwise a SELECT uses the connection's
        // cached columns, with wildcard lists expanded into named columns.
        if(columnRows != null && columnRows.size() > 0) {
            ColumnInfo[] infos = ColumnResolver.buildColumnInfos(this.connection, table.getName(), columnRows);
            statement = ColumnResolver.buildSelectStatement(infos, table, false, parser.getStatement());
            columnProvider = new ColumnInfoResolver(statement.getColumns(), infos);
        } else {
            if(parser.getSelect() != null) {
                tableSchemas = this.connection.getCachedColumns(parser.getStatement());
                if(parser.getSelect().isAsteriskQuery()) {
                    statement = SqlWildcardResolver.resolveNestedQueries(parser, tableSchemas, null, false).getSelect();
                } else {
                    statement = parser.getSelect();
                }
            } else {
                // A statement that is neither a SELECT nor a GETDELETED returns no rows: its
                // outcome is recorded as the last result, and an empty result set carrying only
                // the affected count is returned.
                if(parser.getGetDeleted() == null) {
                    this.recordResults(table, rows, affectedRows, query.getBatchId());
                    SqlStatement emptyStatement = null;
                    List emptyRows = null;
                    source.open();
                    PageableResultSet emptyResult = new CachedResultSet2(this.connection, emptyStatement, emptyRows);
                    emptyResult.setAffectedRows(affectedRows);
                    emptyResult.setColumns(new SqlCollection<SqlColumn>());
                    return emptyResult;
                }

                // GETDELETED always uses a flexible schema. When the first row lists DELETEBY
                // columns, only those are selected; for example, "Id, Code" on table Orders gives
                // "SELECT [Id], [Code] FROM [Orders]".
                flexibleSchema = true;
                tableSchemas = this.connection.getCachedColumns(parser.getStatement());
                StringBuilder keyColumns = new StringBuilder();
                if(rows.size() > 0) {
                    String deleteBy = ((ResultRow)rows.get(0)).getAttribute("DELETEBY");
                    if(!StringUtils3.isNullOrEmpty(deleteBy)) {
                        for(String keyColumn : StringUtils3.split(deleteBy, true, ',')) {
                            if(keyColumns.length() > 0) {
                                keyColumns.append(", ");
                            }

                            keyColumns.append("[").append(keyColumn).append("]");
                        }
                    }
                }

                String tableName = table.getName();
                if(keyColumns.length() > 0) {
                    statement = SqlParser.Parse("SELECT " + keyColumns.toString() + " FROM [" + tableName + "]").getSelect();
                } else {
                    // Without a DELETEBY list, the select is built from the cached schema stored
                    // under the lowercased table name.
                    statement = ColumnResolver.createParser((CachedColumns)tableSchemas.get(tableName.toLowerCase()), tableName, true, parser.getStatement()).getSelect();
                }
            }

            columnProvider = new ColumnInfoResolver3(this.connection, statement, tableSchemas, flexibleSchema);
        }

        PageableResultSet resultSet;
        // A cursor page produces a CursorResultSet; buffered rows produce a CachedResultSet2 whose
        // column naming follows the alias options, with names qualified only for join queries.
        if(columnSet != null) {
            resultSet = new CursorResultSet(this.connection, statement, columnSet);
        } else {
            resultSet = new CachedResultSet2(this.connection, statement, rows);
            // By default full column names for joins are off and the table alias is used as the
            // name prefix.
            boolean fullColumnNames = this.connection.getBooleanOption(DbOptions.ADOOpsFullColumnNameForJoins, false);
            boolean aliasAsPrefix = this.connection.getBooleanOption(DbOptions.ADOOpsTableAliasAsPrefix, true);
            ((CachedResultSet2)resultSet).setUseTableAlias(fullColumnNames);
            ((CachedResultSet2)resultSet).setUseTableAliasForName(aliasAsPrefix);
            ((CachedResultSet2)resultSet).setQualifyColumnNames(parser.getStatement() != null && parser.getStatement().isJoinQuery());
        }

        resultSet.setColumnProvider(columnProvider);
        resultSet.setAffectedRows(affectedRows);
        resultSet.setIgnoreTypeErrors(this.connection.getConnectionProperty("ignoretypeerrors"));
        resultSet.setTableSchemas(tableSchemas);
        int maxCachePages = -1;
        // Page caching keeps up to MaxCachePageCount pages, 5 by default, and only when the flags
        // enable caching; otherwise the limit is -1.
        if(PagingModes.isCachingEnabled(flags)) {
            maxCachePages = this.connection.getIntOption(DbOptions.MaxCachePageCount, 5);
        }

        IResultSet result = (new ResultSetBuilder2(this.connection, resultSet)).paginate(source, maxCachePages).getResultSet();
        // Registering this object makes onNextPage run before each further page is fetched.
        result.addNextPageWatcher(this);
        return result;
    }

    /**
     * Returns null for statements that do not use LastResultInfo, and otherwise a row-less result
     * holding the total affected count. Rows from the last-result table are also recorded against
     * the given table and batch.
     */
    private CachedResultSet2 applyAffectedRows(SqlStatement statement, SqlTable table, String batchId) throws Exception {
        if(ConnectionStringParser.usesLastResultInfo(statement)) {
            UpdateCache cache = this.connection.getUpdateCache();
            SqlTable infoTable = SqlTable.createBuilder("LastResultInfo").build();
            IDataStatement infoStatement = null;
            IResultSet infoResults = null;
            int affectedRows = 0;

            try {
                infoStatement = cache.createSelectStatement(infoTable);
                infoResults = cache.getDataAccess(infoTable).executeQuery(infoStatement, null, 0);
                CachedColumns columns = new CachedColumns(infoResults.getMetadata());
                int successIndex = columns.indexOf("Success", null);
                int affectedIndex = columns.indexOf("AffectedRows", null);

                // Sum the reported row counts; rows without a count add one per success.
                while(infoResults.next()) {
                    // The placeholder is neither null nor an Integer, so when the AffectedRows
                    // column is missing the Success column decides the row. For example, rows
                    // (AffectedRows 2), (no count, Success true) and (Success false) add up to 3.
                    Object value = new Object();
                    if(affectedIndex >= 0) {
                        value = infoResults.getValue(affectedIndex, Types.INTEGER);
                    }

                    if(value instanceof Integer) {
                        affectedRows += ((Integer)value).intValue();
                    } else if(successIndex >= 0) {
                        Object success = infoResults.getValue(successIndex, Types.BOOLEAN);
                        if(success instanceof Boolean && ((Boolean)success).booleanValue()) {
                            ++affectedRows;
                        }
                    }
                }
            } finally {
                if(infoResults != null) {
                    infoResults.close();
                }

                if(infoStatement != null) {
                    infoStatement.close();
                }

            }

            // The statement and result set are already closed by the finally block, so only the
            // computed count is carried forward.
            CachedResultSet2 result = new CachedResultSet2(this.connection, null, null);
            result.setAffectedRows(affectedRows);
            this.recordResults(table, this.connection.getCacheManager().getSessionCache().findTable(UpdateCache.lastResultTable, false).getRows(), affectedRows, batchId);
            return result;
        } else {
            return null;
        }
    }

    /**
     * For command type 4 only a name with three or more parts is reduced to its last part; every
     * other case without a parsed statement falls back to the "DUMMY" table.
     */
    private SqlTable getResultTable(SqlParser parser, int commandType) throws Exception {
        if(commandType == 4) {
            SqlTable table = SqlParser.parseTableName(new SqlTokenizer(parser.getOriginal()));
            if(table.getParts().length >= 3) {
                return SqlTable.createBuilder(table.getName()).build();
            }
        } else if(parser.getStatement() != null) {
            return parser.getStatement().getTable();
        }

        return SqlTable.createBuilder("DUMMY").build();
    }

    /**
     * Stores the outcome on the connection's last-result record, keyed by table and batch, for
     * later LastResultInfo reads.
     */
    private void recordResults(SqlTable table, List<ResultRow> rows, int affectedRows, String batchId) throws ConnectorException {
        this.connection.getLastResult().record(table, batchId, rows, affectedRows);
    }

    /**
     * Runs one script call through a RetryingExecutor. When any attempt leaves errors, the first
     * one is rethrown; otherwise the executor's collected rows are returned.
     */
    protected List<ResultRow> fetchRows(IDataStatement statement, SQLQuery query, QueryParameterCollection parameters, int flags, Object target, Hashtable params, int operation, CallType callType) throws Exception {
        ResultCollector2 collector = new ResultCollector2();
        ProcedureCall request = new ProcedureCall(statement, query, parameters, flags, target, operation, callType, params);
        ErrorHandler executor = this.createExecutor(this.getMetaContext().prepareExecution(request, collector), target, params);
        RetryingExecutor runner = new RetryingExecutor(this.connection, executor);
        runner.execute();
        List errors = runner.getErrors();
        if(errors.size() > 0) {
            throw (ConnectionException)errors.get(0);
        } else {
            return executor.fetchList();
        }
    }

    /**
     * Looks for native libraries: the driver's own folder is used when it holds any .dll file,
     * otherwise its bin subfolder if that holds one. Any failure while probing leaves the path
     * null, and the session manager is still created.
     */
    public static SessionManager createDriverInfo(ConnectionContext factory) throws ConnectorException {
        String libraryPath = null;

        // Native libraries are looked up next to the driver or in its bin folder.
        try {
            String driverDirectory = StringUtils3.getDirectoryName(factory.getDriverLocation());
            if(!StringUtils3.isNullOrEmpty(driverDirectory)) {
                String binDirectory = StringUtils3.combinePath(driverDirectory, "bin");
                if(StringUtils3.findFiles(driverDirectory, "*.dll").length != 0) {
                    libraryPath = driverDirectory;
                } else if(StringUtils3.directoryExists(binDirectory) && StringUtils3.findFiles(binDirectory, "*.dll").length != 0) {
                    libraryPath = binDirectory;
                }
            }
        } catch (Exception e) {
            ;
        }

        return new SessionManager(null, libraryPath, onBegin(), 8);
    }

    /**
     * Only null falls back to the connection's catalog; an empty string is kept as given.
     */
    protected String defaultCatalog(String catalog) {
        if(catalog == null) {
            catalog = this.connection.getCatalogName();
        }

        return catalog;
    }

    /**
     * Only null falls back to the connection's schema; an empty string is kept as given.
     */
    protected String defaultSchema(String schema) {
        if(schema == null) {
            schema = this.connection.getSchemaName();
        }

        return schema;
    }

    /**
     * Removes one trailing slash and then a trailing "db.rsc" from the base. A path starting with
     * "/" is appended directly, while any other path gets a "/" separator unless the base is
     * empty. For example, "/data/" and "x" give "/data/x".
     */
    protected static String joinPath(String base, String path) {
        if(base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }

        if(base.endsWith("db.rsc")) {
            base = base.substring(0, base.length() - "db.rsc".length());
        }

        return path.startsWith("/")?base + path:(!StringUtils3.isNullOrEmpty(base)?base + "/" + path:path);
    }

    protected static Hashtable getDefaultParams() {
        if(defaultParams == null) {
            defaultParams = new Hashtable();
            defaultParams.put("@info", "1");
        }

        return defaultParams;
    }

    /**
     * Keeps a flat list laid out key, value, key, value. An empty key or value is ignored, and an
     * existing key, matched case-insensitively, has its value replaced instead of being added
     * twice.
     */
    protected static void putPair(List<String> pairs, String key, String value) {
        if(!StringUtils3.isNullOrEmpty(key) && !StringUtils3.isNullOrEmpty(value)) {
            if(pairs == null) {
                pairs = new ArrayList<>();
            }

            int index = indexOfKey(pairs, key);
            if(index > -1) {
                pairs.set(index + 1, value);
            } else {
                pairs.add(key);
                pairs.add(value);
            }

        }
    }

    /**
     * Looks only at even positions, so values are never mistaken for keys; returns the key's index
     * or -1.
     */
    protected static int indexOfKey(List<String> pairs, String key) {
        int size = pairs.size();

        for(int i = 0; i < size; i += 2) {
            if(key.equalsIgnoreCase(pairs.get(i))) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Supplies the shared CoreOpsClassResolver instance as the operations object for
     * createDriverInfo.
     */
    private static RsbOperations onBegin() {
        return CoreOpsClassResolver.getInstance();
    }

    /**
     * Default executor used by fetchRows; it runs the target script on the shared runner with the
     * given parameters.
     */
    protected ErrorHandler createExecutor(OperationContext context, Object target, Hashtable params) throws ConnectorException {
        return new OperationExecutionTask(this.getMetaContext(), context, target, params);
    }

    /**
     * The UseNewHttpApi option, off by default, chooses HttpExecutionTask; otherwise
     * PageIteratorTask is used, which also receives the query.
     */
    protected ErrorHandler createHttpExecutor(OperationContext context, Object target, SQLQuery query, Hashtable params, ProcessorCallback callback) throws ConnectorException {
        return this.connection.getBooleanOption(DbOptions.UseNewHttpApi, false)?new HttpExecutionTask(this.getMetaContext(), context, target, params, callback):new PageIteratorTask(this.getMetaContext(), context, target, params, query, callback);
    }

    ManagedConnection createPagedResult(int mode, ProcedureCall request) throws ConnectorException {
        // When the DEFAULT bit is set, a PageCursor2 is built without a collector; otherwise a
        // PagedResultSet is built whose context collects rows into a ResultCollector2.
        if((mode & ExecutionMode.DEFAULT) > 0) {
            OperationContext context = this.getMetaContext().prepareExecution(request, null);
            return new PageCursor2(this, this.connection, context, request.getProperties(), request.getStatement(), request.getQuery(), request.getTarget(), request.getTimeout());
        } else {
            ResultCollector2 collector = new ResultCollector2();
            OperationContext context = this.getMetaContext().prepareExecution(request, collector);
            return new PagedResultSet(this, this.connection, context, request.getProperties(), request.getStatement(), request.getQuery(), request.getTarget(), request.getTimeout());
        }
    }

    /**
     * A configured PageProviderFactory class is tried first; any failure to instantiate or use it
     * falls through to the paging-mode checks. Those checks are made in a fixed order,
     * FORWARD_ONLY, then CLIENT_PAGED, then NO_COMMIT, and the first bit set decides the source.
     */
    ManagedConnection createStatementResult(IDataStatement statement, SQLQuery query, QueryParameterCollection parameters, int flags, int operation, String target, Hashtable params) throws ConnectorException {
        ProcedureCall request = new ProcedureCall(statement, query, parameters, flags, target, operation, CallType.CALL_TABLE_DATA, params);

        try {
            Class factoryClass = (Class)this.connection.getOptionValue(DbOptions.PageProviderFactory);
            StatementFactory factory = factoryClass == null?null:(StatementFactory)factoryClass.newInstance();
            if(factory != null) {
                OperationContext context = this.getMetaContext().prepareExecution(request, new ResultCollector2());
                return factory.create(this, this.connection, context, request.getProperties(), request.getStatement(), request.getQuery(), request.getTarget(), request.getTimeout());
            }
        } catch (Exception e) {
            ;
        }

        // When no PagingMode option is set, NONE_MODE computes the flags for this statement.
        int mode = ((ExecutionMode)this.connection.getOption(DbOptions.PagingMode, ExecutionMode.NONE_MODE)).computeFlags(this.connection, statement);
        if((mode & ExecutionMode.FORWARD_ONLY) > 0) {
            ResultCollector2 collector = new ResultCollector2();
            OperationContext context = this.getMetaContext().prepareExecution(request, collector);
            return new QueryPageBuffer(this, this.connection, context, request.getProperties(), request.getStatement(), request.getQuery(), request.getTarget(), request.getTimeout());
        }

        // Client paging pairs a page provider built with the NONE mode and a cursor over the same
        // request, both wrapped in a NameSetter.
        if((mode & ExecutionMode.CLIENT_PAGED) > 0) {
            AbstractPageProvider pages = (AbstractPageProvider)this.createPagedResult(ExecutionMode.NONE, request);
            OperationContext context = this.getMetaContext().prepareExecution(request, null);
            PageCursor2 cursor = new PageCursor2(this, this.connection, context, request.getProperties(), request.getStatement(), request.getQuery(), request.getTarget(), request.getTimeout());
            return new NameSetter(this.connection, pages, cursor);
        }

        if((mode & ExecutionMode.NO_COMMIT) > 0) {
            ResultCollector2 collector = new ResultCollector2();
            OperationContext context = this.getMetaContext().prepareExecution(request, collector);
            // With NO_COMMIT, a multiple-result query still gets a PagedResultSet, and any other
            // query gets a BufferedPageProvider.
            if(ConnectionStringParser.isMultipleResultQuery(query, this.connection)) {
                return new PagedResultSet(this, this.connection, context, request.getProperties(), request.getStatement(), request.getQuery(), request.getTarget(), request.getTimeout());
            }

            return new BufferedPageProvider(this, this.connection, context, request.getProperties(), request.getStatement(), request.getQuery(), request.getTarget(), request.getTimeout());
        }

        // With none of the three bits set, the choice is left to createPagedResult, keyed on the
        // DEFAULT bit.
        return this.createPagedResult(mode, request);
    }

    /**
     * The runner is built on first use from the configuration, with this factory as its access,
     * and is reused afterwards.
     */
    ProcedureRunner getMetaContext() {
        if(this.metaContext == null) {
            this.metaContext = new ProcedureRunner(this.config, this);
        }

        return this.metaContext;
    }

    private CachedColumns buildColumns(String catalog, String schema, String table, List<ResultRow> rows) throws Exception {
        ProcedureParameters parameters = this.connection.getProcedureParameterSet(catalog, schema, table);
        List columns = new ArrayList<>();
        List<String> names = new ArrayList<>();
        if(parameters.size() > 0) {
            for(int i = 0; i < parameters.size(); ++i) {
                if(parameters.getParamType2(i) == 6) {
                    String parameterCatalog = parameters.getCatalogName2(i);
                    String parameterSchema = parameters.getSchemaName2(i);
                    String procedureName = parameters.getProcedureName2(i);
                    String columnName = parameters.getParameterName2(i);
                    int length = parameters.getColumnSize2(i);
                    int position = parameters.getOrdinal2(i);
                    String typeName = StringUtils3.normalizeTypeName(parameters.getDataTypeName2(i));
                    columns.add(TypeNames.createColumnInfoSized(parameterCatalog, parameterSchema, procedureName, columnName, length + "", position, typeName, false, true, null, "", "", "", false, null, false));
                    names.add(columnName);
                }
            }
        }

        String catalogName = catalog;
        if(catalogName == null) {
            catalogName = this.connection.getCatalogName();
        }

        String schemaName = schema;
        if(schemaName == null) {
            schemaName = this.connection.getSchemaName();
        }

        int ordinal = 0;
        HashMap columnMap = null;
        if(rows != null && rows.size() > 0 && ((ItemAdapter)rows.get(0)).isStructured()) {
            columnMap = ((ItemAdapter)rows.get(0)).getAttributeMap();
        }

        if(columnMap != null) {
            KeyOrderComparator sorter = new KeyOrderComparator(columnMap);
            sorter.sort();

            for(int i = 0; i < sorter.size(); ++i) {
                columns.add(TypeNames.createColumnInfoSized(catalogName, schemaName, table, (String)sorter.get(i), "2000", ordinal++, "string", false, true, null, "", "", "", false, null, false));
            }
        } else {
            for(ResultRow row : rows) {
                String[] attributeNames = row.getAllNames();

                for(int i = 0; i < attributeNames.length; ++i) {
                    String attributeName = attributeNames[i];
                    int valueCount = columnMap == null?row.getAttributeCount(attributeName):1;
                    if(this.connection.flattenArrays()) {
                        valueCount = valueCount > 0?1:0;
                    }

                    // Arrays get a "name#" column plus one "name#n" column per element.
                    if(valueCount > 1) {
                        String arrayName = attributeName + "#";
                        if(!this.containsName(names, arrayName)) {
                            columns.add(TypeNames.createColumnInfoSized(catalogName, schemaName, table, arrayName, "2000", ordinal++, "string", false, true, null, "", "", "", false, null, false));
                            names.add(arrayName);
                        }
                    }

                    for(int j = 0; j < valueCount; ++j) {
                        String columnName;
                        if(valueCount > 1) {
                            columnName = attributeName + "#" + StringUtils3.formatInt(j + 1);
                        } else {
                            columnName = attributeName;
                        }

                        if(!StringUtils3.equalsIgnoreCase(columnName, "rows@next") && !this.containsName(names, columnName)) {
                            columns.add(TypeNames.createColumnInfoSized(catalogName, schemaName, table, columnName, "2000", ordinal++, "string", false, true, null, "", "", "", false, null, false));
                            names.add(columnName);
                        }
                    }
                }
            }
        }

        return new CachedColumns((ColumnInfo[])columns.toArray(new ColumnInfo[columns.size()]));
    }

    private boolean containsName(List<String> names, String name) {
        for(String existing : names) {
            if(StringUtils3.equalsIgnoreCase(existing, name)) {
                return true;
            }
        }

        return false;
    }

    private boolean isSchemaList(List<ResultRow> rows) {
        if(rows != null && rows.size() > 0) {
            ResultRow row = rows.get(0);

            try {
                if(row.getAttribute("@isschema") == null) {
                    return false;
                } else {
                    return true;
                }
            } catch (ConnectorException e) {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Passes a null name so that the parameter's own name becomes the key.
     */
    private void putParameter(Hashtable values, Object value, SpParameterInfo info, DataTypeConverter outputConverter, DataTypeConverter inputConverter) throws ConnectorException {
        this.putParameterValue(values, null, value, info, outputConverter, inputConverter);
    }

    /**
     * Stores one argument as a string, keyed by the given name or else the parameter's name. Null
     * values are skipped. With no info, the type defaults to VARCHAR.
     */
    private void putParameterValue(Hashtable values, String name, Object value, SpParameterInfo info, DataTypeConverter outputConverter, DataTypeConverter inputConverter) throws ConnectorException {
        if(value == null) {
            return;
        }

        Object converted = null;
        int dataType = Types.VARCHAR;
        String key = name;
        int scale = 0;
        // With no parameter info the value is treated as VARCHAR with scale 0, so it is stored as
        // given; an explicit name still takes priority over the parameter's name.
        if(info != null) {
            dataType = info.getDataType();
            scale = info.getScale();
            if(name == null) {
                key = info.getParameterName();
            }
        }

        if(value instanceof String) {
            String text;
            // Decimal, double, float and timestamp strings are normalized through the converters.
            if(Types.DECIMAL != dataType && Types.DOUBLE != dataType && Types.FLOAT != dataType && Types.TIMESTAMP != dataType) {
                text = (String)value;
            } else {
                try {
                    // The string is parsed with the parameter's type and scale and then rendered
                    // by the output converter. When parsing yields null, the original text is
                    // kept.
                    Object parsed = inputConverter.convertToObject((String)value, dataType, scale);
                    if(parsed != null) {
                        text = outputConverter.convertToString(parsed);
                    } else {
                        text = (String)value;
                    }
                } catch (Exception e) {
                    throw e;
                }
            }

            values.put(key, text);
        } else if(value instanceof ResultRow) {
            ResultRow row = (ResultRow)value;
            int count = row.getAttributeCount("array_value");

            for(int i = 0; i < count; ++i) {
                values.put(key + "#" + (i + 1), row.getAttributeAt("array_value", i));
            }
        } else if(value instanceof InputStream) {
            values.put(key, value);
        } else if(value instanceof OutputStream) {
            values.put(key, value);
        } else {
            // Any other object is stored as the output converter's string form.
            values.put(key, outputConverter.convertToString(value));
        }

    }

    private static boolean isModifyingQuery(SQLQuery query) {
        StatementType statementType = query.getQuery().getStatementType();
        return statementType != StatementType.SELECT && statementType != StatementType.GETDELETED;
    }

    /**
     * Returns null when no parameter has the name, leaving the caller to decide whether that is an
     * error.
     */
    private SpParameterInfo findProcParameter(ProcedureParameters parameters, String name) throws ConnectorException {
        int index = parameters.indexOfName(name);
        return index > -1?(SpParameterInfo)parameters.getAt(index):null;
    }
}
