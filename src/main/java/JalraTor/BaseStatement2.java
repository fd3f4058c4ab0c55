/*
 * Abstract base for a statement that takes a parsed SQL query through parameter binding, query
 * rewriting and execution, with subclasses supplying the actual run in executeQuery3. execute is
 * the main path: it logs the query and its parameters, runs the beforeExecute hook, prepares when
 * no IDataStatement exists yet (passthrough check, beforePrepare, then prepare, which binds and
 * rewrites), records usage, runs the subclass query and wraps the result. prepareStatement is the
 * other way in: it builds an IDataStatement up front so that later executes skip preparation. The
 * parser, parameters, statement and table fields are shared by these steps, and setConnection must
 * come before execute because execute reads settings, provider and connection.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.DbOptions;
import cdata.sql.Dialect;
import cdata.sql.IDataAccess;
import cdata.sql.IDataMetadata;
import cdata.sql.IDataStatement;
import cdata.sql.ILogger;
import cdata.sql.IMultipleResultSet;
import cdata.sql.IPageResult;
import cdata.sql.IResultSet;
import cdata.sql.ISPResultSet;
import cdata.sql.NormalizationOption;
import cdata.sql.PreparedResult;
import cdata.sql.QueryParameter;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SQLQuery;
import cdata.sql.SourceDataTimeFormats;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlCollection;
import cdata.sql.SqlParser;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlValue;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;
import cdata.sql.StatementType;

import java.util.Enumeration;
import java.util.Hashtable;

public abstract class BaseStatement2 {

  // flags indicating features
    public static final int FLAG_NONE = 0x0000;
    /**
     * Bit values for StatementAnalyzer flags; in this class only FLAG_FOUR is applied, by
     * getMetaFilter when SupportMetaQueryFilter is on.
     */
    public static final int FLAG_ONE = 0x0001;
    public static final int FLAG_TWO = 0x0002;
    public static final int FLAG_FOUR = 0x0004;

    /**
     * Replaced by the list passed to each execute, and bound into the parser's parameter
     * expressions by bindParameterValues.
     */
    protected QueryParameterCollection parameters = new QueryParameterCollection();

    protected ConnectionContext connection;
    protected ExtendedDataConnection provider;
    protected IDataStatement statement;
    protected PreparedResult preparedResult;
    protected ILogger logger;
    /**
     * Zero is the only mode in which applyRewrites adds the MaxRows limit; the value is also given
     * to QueryKind to decide whether binding is skipped.
     */
    protected int executionMode;
    protected SqlParser parser;
    protected int resultSetType;
    protected int timeout;
    protected boolean batchMode;
    protected SqlTable table;
    protected Hashtable<String, CachedColumns> tableCache;
    protected int bufferSize = 6;
    protected boolean filterEnabled = true;
    protected boolean normalizeEnabled = true;
    protected boolean passThroughEnabled = true;
    /**
     * Set true by the constructor; verifyPassthrough checks capabilities only while this is true.
     */
    protected boolean checkPassthrough;
    /**
     * True only while prepareStatement runs, so that bindParameters leaves the parser's parameter
     * values untouched during that preparation.
     */
    protected boolean preparing;
    protected CachedConnectionOptions settings;
    protected IDataMetadata metadata;
    

    private StatementAnalyzer metaFilter;
    private DataProvider binaryDataHandler;
    private Hashtable<String, Object> properties;
    private String statementId;
    private Hashtable<String, String> contextVariables;
    /**
     * Volatile because cancel may run on another thread while execute is in progress; execute
     * clears it at the start of each run.
     */
    volatile boolean cancelled;
    /**
     * Set by trackQueryStart after preparation; the query-time log in execute uses its own local
     * start value, taken before logging and preparation.
     */
    public long startTime;

    protected BaseStatement2() {
        executionMode = 0;
        checkPassthrough = true;
        timeout = 0;
    }

    /**
     * Runs the parsed query with the given parameters, preparing first when no statement exists
     * yet. Every failure comes out as a ConnectorException, and a result that fails to wrap is closed
     * before the error is rethrown.
     */
    public IResultSet execute(QueryParameterCollection parameterList) throws Exception {
        try (OperationScope span = ThreadFactoryProvider.INSTANCE.createSession(DriverInfo.PREFIX + ".statement")) {
            span.setAttribute("db.operation.name", parser.getStatementType().toString());
            span.setAttribute("db.query.text", parser.getOriginal());

            // The logger is fetched again on every run, so a logger change on the provider takes
            // effect at the next execute.
            logger = provider.getLogger();
            this.parameters = parameterList;
            cancelled = false;
            long startTime = System.currentTimeMillis();

            if (settings.getVerbosity() >= 2) {
                // This replaces the span attribute set just above with the log form of the query
                // whenever a logger exists.
                String query = logger != null ? CriteriaUtil.toLogString(parser)
                        : parser.getOriginal();
                span.setAttribute("db.query.text", query);
                CriteriaUtil.logQuery(provider, query, executionMode);
                if (parameters != null && parameters.size() > 0) {
                    StringBuffer paramBuf = new StringBuffer();
                    for (int i = 0; i < parameters.size(); ++i) {
                        QueryParameter p = parameters.get(i);
                        if (p != null) {
                            if (i != 0) {
                                paramBuf.append(", ");
                            }
                            // An unnamed parameter is labelled by its position, so a value of 5 at
                            // index 2 appears as "2 = 5".
                            paramBuf.append(p.getName() == null ? i + "" : p.getName());
                            paramBuf.append(" = ");
                            Object value = p.getOriginalValue();
                            if (value == null) {
                                paramBuf.append("null");
                            } else if (value instanceof DateTimeValue) {
                                DateTimeValue dtv = (DateTimeValue) value;
                                // A DateTimeValue whose value type is 1 is printed as a date only;
                                // any other type is printed with time, milliseconds and zone.
                                String format = dtv.getValueType() == 1 ? "yyyy-MM-dd" : "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
                                paramBuf.append(dtv.format(format));
                            } else {
                                paramBuf.append(value);
                            }
                        }
                    }
                    // The joined text goes through OAuthRequestFilter with its OAuth field names
                    // before it is logged.
                    String params = new OAuthRequestFilter().transformWithExtras(paramBuf.toString(), "parameter", OAuthRequestFilter.OAUTH_FIELD_NAMES);
                    provider.log(2, LogCategory.PARAMETERS, MessageFormatter.format("Parameter: {0}", new Object[]{params}));
                }
            }

            try {
                span.start();
                beforeExecute();
                // execute never assigns statement itself, so unless prepareStatement created one,
                // passthrough checking and prepare run again on every call.
                if (statement == null) {
                    verifyPassthrough();
                    beforePrepare();
                    prepare();
                }
                // Called after preparation, so the recorded start time leaves out binding and
                // rewriting.
                trackQueryStart();

                IResultSet result = executeQuery3();
                // A null result from the subclass means the statement type is not handled, and the
                // error names that type.
                if (result == null) {
                  throw ErrorFactory4.create("ExecuteException", "The query cannot be executed: {0} is not supported.", new Object[] {CriteriaUtil.getStatementTypeName(parser.getStatementType())});
                }
                try {
                    // If wrapping fails, the unwrapped result is closed before the error is
                    // rethrown so its resources are not left open; close errors are dropped so
                    // they don't hide the original one.
                    result = wrapResultSet(result);
                } catch (Exception exc) {
                    if (result != null) {
                        try {
                            result.close();
                        } catch (Exception e) {
                            // ignore
                        }
                    }
                    throw exc;
                }
                // Paging results skip the elapsed-time log here, and it is written only at
                // verbosity 1 or above.
                if (!isPagingResult(result)) {
                    if (settings.getVerbosity() >= 1) {
                        CriteriaUtil.logQueryTime(provider, parser, executionMode, -1, startTime);
                    }
                }
                return result;
            } catch (Exception e) {
                span.recordException(e);
                // The local name hides the statement field within this block only.
                String statement = (parser == null) ? "<NULL>" : parser.getOriginal();
                provider.log(1, LogCategory.QUERY,
                    "Query Failed: [{0}]. Error: {1}", statement, ErrorMessages.getMessage(e));
                for (String str : StringUtils.getStackTrace(6)) {
                    provider.log(5, LogCategory.QUERY, str);
                }
                connection.getLogger().log(2, LogCategory.ERROR, e);
                // A ConnectorException is rethrown as-is; anything else is wrapped so callers always see
                // a ConnectorException.
                if (e instanceof ConnectorException) throw e;
                throw new ConnectorException("CDataStatement", ErrorMessages.getMessage(e), e);
            }
        }
    }

    /**
     * Builds and prepares an IDataStatement only when the AllowPreparedStatement connection
     * property parses as true (default false); otherwise it returns whatever statement is already
     * held, which may be null. The preparing flag makes prepare skip parameter binding, and the
     * finally block clears it even when preparation fails. A statement created here makes later
     * execute calls skip preparation until close clears it.
     */
    public IDataStatement prepareStatement() throws Exception {
        preparing = true;
        try {
            IDataAccess service = getDataAccess();
            if (StringUtils3.parseBoolean(provider.getConnectionProperty("AllowPreparedStatement"), false)) {
                verifyPassthrough();
                beforePrepare();
                prepare();
                SQLQuery query = new SQLQuery(parser, resultSetType, null, null);
                statement = createStatement3(service, query);
                // Here the parameters go to the statement object instead of being bound into the
                // parser.
                statement.setQueryParameters(getParameters2());
                preparedResult = service.prepareQuery(statement);
            }
            return statement;
        } finally {
            preparing = false;
        }
    }

    public IDataStatement getStatement2() {
        return statement;
    }

    public PreparedResult getPreparedResult() {
        return preparedResult;
    }

    public ConnectionContext getConnection() {
        return connection;
    }

    /**
     * The same object serves as both connection and provider, and the cached options are read once
     * here; changes to them after this call are seen only if getCachedOptions returns a shared
     * instance.
     */
    public void setConnection(ConnectionContext value) {
        this.connection = value;
        this.provider = value;
        settings = value.getCachedOptions();
    }

    /**
     * Unlike setConnection, this leaves connection unchanged, and execute, verifyPassthrough and
     * createStatement3 still need it.
     */
    public void setProvider(ExtendedDataConnection value) {
        provider = value;
        settings = value.getCachedOptions();               

    }

    public SqlParser getParser() {
        return parser;
    }

    public void setParser(SqlParser value) {
        parser = value;
    }

    public int getResultSetType() {
        return resultSetType;
    }

    public void setResultSetType(int value) {
        resultSetType = value;
    }

    public int getTimeout() {
        return timeout;
    }

    /**
     * A statement that already exists gets the new timeout at once; statements created later get
     * it in createStatement3.
     */
    public void setTimeout(int value) {
        timeout = value;
        if (statement != null) {
            statement.setTimeout(value);
        }
    }

    public int getExecutionMode() {
        return executionMode;
    }

    public void setExecutionMode(int value) {
        executionMode = value;
    }

    public void setBatchMode(boolean value) {
        batchMode = value;
    }

    public QueryParameterCollection getParameters2() {
        return parameters;
    }

    public void setParameters(QueryParameterCollection value) {
        parameters = value;
    }

    public void setFilterEnabled(boolean value) {
        filterEnabled = value;
    }

    public void setNormalizeEnabled(boolean value) {
        this.normalizeEnabled = value;
    }

    public void setPassThroughEnabled(boolean value) {
        this.passThroughEnabled = value;
    }

    /**
     * The flag is set before the data access call, so isCancelled reports true even if that call
     * fails. statement may be null when nothing was prepared.
     */
    public void cancel() throws Exception {
        cancelled = true;
        getDataAccess().cancelQuery(statement);
    }

    public void close() throws Exception {
        // Clearing the field makes the next execute prepare again.
        if (statement != null) {
            statement.close();
            statement = null;
        }

        if (properties != null) {
            properties = null;
        }
    }

    public void updateTable() {
        table = getTable2();
    }

    /**
     * Keys are case-insensitive because they are stored lower-cased. A null value removes an
     * existing key; for a new key a non-null value is put as-is.
     */
    public void setProperty(String key, Object value) {
        if (!StringUtils3.isNullOrEmpty(key)) {
            if (properties == null) {
                properties = new Hashtable<String, Object>();
            }
            // Keys are lower-cased, so setProperty("Mode", 1) followed by getProperty("MODE")
            // returns 1.
            String propKey = key.toLowerCase();
            if (properties.containsKey(propKey)) {
                if (value == null) {
                    properties.remove(propKey);
                } else {
                    properties.put(propKey, value);
                }
            } else if (value != null) {
                properties.put(propKey, value);
            }
        }
    }

    /**
     * Returns null for a null or empty key, an unknown key, or when no property was ever set.
     */
    public Object getProperty(String key) {
        Object ret = null;
        if ((!StringUtils3.isNullOrEmpty(key)) && properties != null) {
            String propKey = key.toLowerCase();
            if (properties.containsKey(propKey)) {
                ret = properties.get(propKey);
            }
        }
        return ret;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    public boolean isEnabledByDefault() {
        return true;
    }
    
    public void setBufferSize(int value) {
        bufferSize = value;
    }

    /**
     * Null until a statement has been created by prepareStatement.
     */
    public SQLQuery getQuery2() {
        return ((statement != null) ? statement.getQuery() : null);
    }

    public void setStatementId(String value) {
        statementId = value;
    }

    public String getStatementId() {
        return statementId;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public IDataAccess getDataAccess() throws Exception {
        return provider.getSecondaryDataAccess();
    }

    /**
     * Variables are pushed to an existing statement at once and also kept, so createStatement3
     * applies them to statements created later.
     */
    public void setContextVariables(Hashtable<String, String> value) {
        contextVariables = value;
        if (statement != null && value != null) {
            for (Enumeration<String> keys = value.keys(); keys.hasMoreElements();) {
                String key = keys.nextElement();
                String val = value.get(key);
                statement.setContextVariable(key, val);
            }
        }
    }

    /**
     * Lazily creates the handler from the Class held in the BinaryDataOperation option and caches
     * it; when the option is null, nothing is cached and the option is read again on the next
     * call.
     */
    DataProvider getBinaryDataHandler() throws Exception {
        if (binaryDataHandler == null) {
            Object handlerClass = provider.getOptionValue(DbOptions.BinaryDataOperation);
            if (handlerClass != null) {
                binaryDataHandler = (DataProvider) ((Class<?>) handlerClass).newInstance();
            }
        }
        return binaryDataHandler;
    }

    /**
     * Created once on first use over the current connection; a later setConnection does not
     * replace it.
     */
    IDataMetadata getMetadata() {
        if (metadata == null) {
            metadata = new CachingMetadataConnection(connection);
        }
        return metadata;
    }


    /**
     * Picks the target table in this order: no statement gives an empty-named table; with query
     * passthrough on, the statement's table as is; with result set type 1 or an EXEC present, the
     * statement's table after resolve, or null if it has none; with a callable, the raw table; any
     * other case gives an empty-named table.
     */
    public static SqlTable resolveTable(ExtendedDataConnection provider, SqlParser parser, int resultSetType) {
        if (parser.getStatement() == null) {
            return SqlTable.createBuilder("").build();
        }
        if (provider.getCachedOptions().isQueryPassthrough()) {
            if (parser.getStatement() != null) {
                return parser.getStatement().getTable();
            } else {
                return SqlTable.createBuilder("").build();
            }
        } else if (resultSetType == 1 || parser.getExec() != null) {
            SqlTable table = parser.getStatement().getTable();
            if (table != null) {
                table = table.resolve();
            }
            return table;
        } else if (parser.getCallable() != null) {
            return parser.getStatement().getTable();
        }
        return SqlTable.createBuilder("").build();
    }

    /**
     * The dialect comes from the static option builder: null selects the "Sqlite" builder, a
     * Dialect object is used directly, and anything else is cast to a dialect name. Every failure,
     * including a failed cast, is rethrown as ConnectorException.
     */
    protected static SqlBuilder createSqlBuilder() throws ConnectorException {
        try {
            Object key = DataAccessProvider.optionBuilder.getConfigAsObject(DbOptions.Dialect);
            if (null == key) {
                return SqlBuilder.createBuilder("Sqlite");
            } else if (key instanceof Dialect) {
                return SqlBuilder.createBuilder((Dialect) key);
            } else {
                return SqlBuilder.createBuilder((String) key);
            }
        } catch (Exception e) {
            throw new ConnectorException("", ErrorMessages.getMessage(e), e);
        }
    }

    /**
     * Usage is reported with kind 1 for SELECT and kind 2 for INSERT, UPDATE and DELETE, each with
     * a count of 1; other statement types report nothing. Nothing is reported when telemetry is
     * disabled or no reporter is registered.
     */
    protected void trackQueryStart() throws Exception {
        startTime = System.currentTimeMillis();
        if (!settings.isTelemetryDisabled()) {
            UsageReporter listener = JdbcTypeNames.getUsageReporter();
            if (listener != null && parser != null) {
                StatementType type = parser.getStatementType();
                if (StatementType.SELECT == type) {
                    listener.recordUsage(provider, 1, 1);
                } else if (StatementType.INSERT == type || StatementType.UPDATE == type || StatementType.DELETE == type) {
                    listener.recordUsage(provider, 2, 1);
                }
            }
        }
    }

    /**
     * Results are wrapped only when telemetry is on and a reporter exists; otherwise the result is
     * returned unchanged. The affected row count is reported as kind 4 only when positive, and a
     * failure to read it counts as zero.
     */
    protected IResultSet wrapResultSet(IResultSet result) throws Exception {
        if (!settings.isTelemetryDisabled()) {
            UsageReporter listener = JdbcTypeNames.getUsageReporter();
            if (listener != null) {
                int rowCount = 0;
                if (result != null) {
                    try {
                        rowCount = result.getRowsAffected();
                    } catch (Exception e) {
                        // ignore
                    }
                }
                if (rowCount > 0) {
                    listener.recordUsage(provider, 4, rowCount);
                }
                // The combined check must come first, or a result implementing both interfaces
                // would be caught by one of the single-interface branches.
                if (result instanceof IMultipleResultSet && result instanceof ISPResultSet) {
                    return new MultiResultSetWrapper(provider, result, listener);
                } else if (result instanceof IMultipleResultSet) {
                    return new MultipleResultSetWrapper2(provider, result, listener);
                } else if (result instanceof ISPResultSet) {
                    return new ProcedureResultSet(provider, result, listener);
                } else if(result != null) {
                    return new ResultSetWrapper(provider, result, listener);
                }
            }
        }
        return result;
    }

    /**
     * Binding happens before the rewrites so that they see the bound values; the table is resolved
     * again only when a rewrite reports a change.
     */
    protected void prepare() throws Exception {
        bindParameters();
        if (applyRewrites()) {
            table = getTable2();
        }
    }

    protected void beforePrepare() throws Exception {
    }

    /**
     * On a restricted connection that lacks capability 767, the statement is refused with the
     * read-only or operation-not-allowed error.
     */
    protected void verifyPassthrough() throws Exception {
        if (connection.isRestricted() && checkPassthrough) {
            if (!connection.hasCapability(767)) {
                throw createOperationException("Statement", "PASSTHROUGH");
            }
        }
    }

    protected void beforeExecute() throws Exception {
    }

    /**
     * Returns true when any rewrite changed the query. With query passthrough on, only the MaxRows
     * limit can apply. Otherwise the function modifier always runs, then the date-criteria
     * modifier and SQL normalization when their options are on, then constant folding. The
     * modifier from CustomizedProviderFunctionFilter is copied through copyOf, and a default one
     * is used when that gives null.
     */
    public boolean applyRewrites() throws Exception {
        boolean modified = false;
        if (!settings.isQueryPassthrough()) {
            if (parser.getStatement() != null) {
                OdbcSqlModifier sqlModifier = OdbcSqlModifier.copyOf((OdbcSqlModifier)provider.getOptionValue(DbOptions.CustomizedProviderFunctionFilter));
                                 
                if(sqlModifier == null) 
                    sqlModifier = new OdbcSqlModifier();
                
                sqlModifier.setOptions(provider);
                modified |= sqlModifier.modify(parser);
                
                if (provider.getBooleanOption(DbOptions.CriteriaDateFilter, false)) {
                    DateCriteriaModifier dateModifier = new DateCriteriaModifier(provider);
                    modified |= dateModifier.modify(parser);
                }
                
                if (provider.getBooleanOption(DbOptions.AllowNormalizeSQL, false)) {
                    SqlBuilder builder = createSqlBuilder();
                    String sql = builder.build(parser.getStatement());
                    // Normalization renders the statement to SQL with the dialect builder and
                    // makes a new parser from that text and a clone of the statement, keeping the
                    // original statement type; replaceParser then binds parameters into it again.
                    SqlParser newParser = new SqlParser(sql, (SqlStatement) parser.getStatement().clone(), parser.getStatementType());
                    replaceParser(newParser);
                    modified = true;
                }
                if (parser.getStatement() != null) {
                    modified |= evaluateExpressions();
                }

            }
        }
        // A missing or unparsable MaxRows becomes -1, which turns the limit off.
        int maxRows = StringUtils3.parseInt(provider.getConnectionProperty("MaxRows"), -1);
        // The limit is added only for a non-procedure SELECT in mode 0, without passthrough, with
        // no LIMIT of its own, and when CacheTableModifier reports no change. Example: with
        // MaxRows=100, SELECT * FROM t gets LIMIT 100 and the method returns true at once.
        // MaxRows=0 also qualifies and gives LIMIT 0.
        if (executionMode == 0) {
            if (!parser.IsStoredProcedure() && !settings.isQueryPassthrough()) {
                if (parser.getStatementType() == StatementType.SELECT) {
                    if (maxRows >= 0) {
                        if (parser.getSelect().getLimit() <= 0) {
                            CacheTableModifier cm = new CacheTableModifier();
                            cm.modify(parser);
                            if (cm.isUnmodified()) {
                                parser.getSelect().setLimitExpr(new SqlValueExpression(SqlValueType.NUMBER, maxRows + ""));
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return modified;
    }

    public void normalizeQuery(SqlParser parser) throws Exception {
        
        // isEnabledByDefault is always true here, so the NormalizationOptions option is used; a
        // subclass returning false gets the default normalizations instead.
        String[] s = isEnabledByDefault()?(String[])provider.getOptionValue(DbOptions.NormalizationOptions):NormalizationOption.DEFAULT_NORMALIZATIONS;
        NormalizationOption options = NormalizationOption.buildNormalizationOption(s);
        SqlParser.normalize(parser, provider, options);
    }

    protected void normalizeQueryWith(SqlParser parser, NormalizationOption options) throws Exception {
        SqlParser.normalize(parser, provider, options);
    }

    protected abstract IResultSet executeQuery3() throws Exception;
    
    /**
     * Skipped while prepareStatement is running, or when QueryKind says the current execution mode
     * does not bind parameters.
     */
    public void bindParameters() throws Exception {
        if (!preparing && !QueryKind.skipsParameterBinding(executionMode)) {
            bindParameterValues(parser, parameters, provider.getDateFormats());
        }
    }

    protected SqlTable getTable2() {
        return resolveTable(provider, parser, resultSetType);
    }

    /**
     * The column description is fetched at most once, and only after a table has been resolved;
     * until then this returns null.
     */
    protected Hashtable<String, CachedColumns> getTableCache() throws Exception {
        if (tableCache == null && table != null) {
            tableCache = provider.describeStatement(parser.getStatement());
        }
        return tableCache;
    }

    /**
     * The new parser carries fresh parameter expressions, so values have to be bound again.
     */
    protected void replaceParser(SqlParser value) throws Exception {
        parser = value;
        bindParameters();
    }

     /**
      * Constant folding failures are rethrown as ConnectorException under the "preEvaluate" scope.
      */
     protected boolean evaluateExpressions() throws ConnectorException {
         ConstantFoldingModifier folder = new ConstantFoldingModifier(getConnection());
         try {
             return folder.modify(parser);
         } catch (Exception e) {
             throw new ConnectorException("preEvaluate", StringUtils3.getMessage(e), e);
         }
     }
     
     /**
      * Checks table qualifiers only for sources that are not real databases, and only when
      * multiple catalogs or multiple schemas are unsupported. The catalog check is off when
      * multiple catalogs are supported or "catalog" is not in VerifyQueryTableQualifier (default
      * catalog and schema), and likewise for schema. Example: with multiple catalogs supported and
      * multiple schemas not, only schema names are checked.
      */
     protected void verifyQualifiers() throws Exception {
        String[] qualifiers = provider.getStringArrayOption(DbOptions.VerifyQueryTableQualifier, new String[]{"catalog", "schema"});
        if (!settings.isRealDb() && qualifiers.length > 0) {
             boolean catalog = provider.getBooleanOption(DbOptions.SupportsMultipleCatalogs, false);
             boolean schema = provider.getBooleanOption(DbOptions.SupportsMultipleSchemas, false);
             if (parser != null && parser.getStatement() != null) {
                 if (!catalog || !schema) {
                     CatalogSchemaVerifier verifier = new CatalogSchemaVerifier(provider);
                     if (catalog || !StringUtils3.contains(qualifiers, "catalog")) {
                         verifier.setVerifyCatalog(false);
                     }
                     if (schema || !StringUtils3.contains(qualifiers, "schema")) {
                         verifier.setVerifySchema(false);
                     }
                     new StatementAnalyzer(provider, null).walkStatement(parser.getStatement(), verifier);
                 }
             }
         }
     }

    /**
     * Each parameter expression is matched by name and given a SqlValue built from the parameter's
     * type, its original value and the source date formats. An unmatched name is left unbound when
     * AllowUserVariables is true; otherwise binding fails with an error naming the parameter.
     */
    protected void bindParameterValues(SqlParser parser, QueryParameterCollection parameterList, SourceDataTimeFormats formats) throws Exception {
        if (parser != null && parser.getStatement() != null) {
            final SqlCollection<SqlValueExpression> expressions = parser.getStatement().getParameterList();
            if (expressions != null) {
                for (SqlValueExpression expr : expressions) {
                    if (expr.isParameter()) {
                        QueryParameter param = findParameter(parameterList, expr.getParameterName());
                        if (param != null) {
                            SqlValue value2 = new SqlValue(param.getDataType(), param.getOriginalValue(), formats);
                            expr.updateValue(value2);
                        } else if (provider.getBooleanProperty("AllowUserVariables", false)) {
                            continue;
                        } else {
                            throw new ConnectorException("CDataStatement", ErrorFactory4.format("Unable to bind the parameter: {0}.", new Object[] {expr.getParameterName()}));
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Only a ResultSetWrapper is unwrapped, so the other wrappers count as non-paging here.
     */
    private static boolean isPagingResult(IResultSet result) {
        IResultSet innerRS;
        if (result instanceof ResultSetWrapper) {
            innerRS = ((ResultSetWrapper) result).getInnerRS();
        } else {
            innerRS = result;
        }
        return innerRS instanceof IPageResult && ((IPageResult) innerRS).IsPagingSupport();
    }
    
    /**
     * Returns null for a null list or an index past the end.
     */
    private QueryParameter getParameterAt(QueryParameterCollection parameterList, int index) {
        QueryParameter param = null;
        if (parameterList != null) {
            if (index < parameterList.size()) {
                param = parameterList.get(index);
            }
        }
        return param;
    }
    
    private QueryParameter findParameter(QueryParameterCollection parameterList, String name) {
        for (int i = 0; i < parameterList.size(); i++) {
            QueryParameter FoundParam = parameterList.get(i);
            if (FoundParam == null) {
                continue;
            }

            // offset is to skip "@" if present
            int offset = name.startsWith("@")? 1 : 0;
            if (StringUtils.regionEquals(name, offset, FoundParam.getName(), FoundParam.getName().startsWith("@") ? 1 : 0)) {
                return FoundParam;
            }
        }
        
        return null;
    }
    
    /**
     * A new statement gets the current timeout and every stored context variable, and its user
     * statement id is registered with the connection. A null from the service is returned without
     * any of this.
     */
    protected IDataStatement createStatement3(IDataAccess service, SQLQuery query) throws Exception {
        IDataStatement stmt = service.createStatement(query);
        if (stmt != null) {
            stmt.setTimeout(timeout);
            Enumeration<String> keys;
            if (contextVariables != null) {
                for (keys = contextVariables.keys(); keys.hasMoreElements();) {
                    String key = keys.nextElement();
                    stmt.setContextVariable(key, contextVariables.get(key));
                }
            }
            // Register the new statement instance.
            connection.registerStatement(stmt.getUserStatementId());
        }
        
        return stmt;
    }

    /**
     * Runs "RESET SCHEMA CACHE" through a separate ResetStatementHandler on the same connection,
     * with result set type 1, and closes the result in the finally block even if reading it fails.
     */
    protected void resetSchemaCache() throws Exception {
        IResultSet rs = null;
        try {
            ResetStatementHandler stmt = new ResetStatementHandler();
            stmt.setConnection(connection);
            stmt.setParser(SqlParser.Parse("RESET SCHEMA CACHE"));
            stmt.setResultSetType(1);
            rs = stmt.execute(new QueryParameterCollection());
        } finally {
            if (rs != null) {
                rs.close();
            }
        }
    }
    
    /**
     * The root analyzer is created once, with the cluster from the first call and the
     * SupportMetaQueryFilter flag read then; each call returns a new child of it bound to the
     * given statement.
     */
    protected StatementAnalyzer getMetaFilter(ExtendedDataConnection cluster, SqlStatement statement) {
        if (metaFilter == null) {
            metaFilter = new StatementAnalyzer(cluster, null);
            if (connection.getBooleanOption(DbOptions.SupportMetaQueryFilter, false)) {
                metaFilter.setFlags(FLAG_FOUR);
            }
        }
        StatementAnalyzer result = metaFilter.createChild();
        result.setStatement(statement);
        return result;
    }
    
    /**
     * Uses the table resolved most recently, so table must be set before this is called.
     */
    protected ColumnInfo[] getColumnMetadata(IDataMetadata metadata) throws Exception {
        return metadata.getColumnMetadata(table.getCatalog(), table.getSchema(), table.getName());
    }
    
    /**
     * On a read-only connection the message argument is ignored and the fixed read-only error is
     * returned; otherwise the operation name is put into the "not allowed" message.
     */
    protected Exception createOperationException(String scope, String message) {
        if (connection.getBooleanProperty("readonly", false)) {
            String cause = "The read-only data source supports only SELECT queries.";
            return ErrorFactory4.create(scope, cause, new Object[0]);
        } else {
            String cause = "The provider does not allow the \"{0}\" operation.";
            return ErrorFactory4.create(scope, cause, new Object[] {message});
        }
    }
    
    /**
     * Visitor used by verifyQualifiers: for each source table, a catalog or schema written in the
     * query must match the connection's own, and a schema may also match the user views schema
     * name. Checks where the query gives no qualifier are skipped.
     */
    class CatalogSchemaVerifier implements RowVisitor {
    
        private ExtendedDataConnection provider;
        private boolean verifyCatalog;
        private boolean verifySchema;
        private boolean strictMatch;
        private String catalogName;
        private String schemaName;
        private String userViewsSchemaName;
        
        public CatalogSchemaVerifier(ExtendedDataConnection cluster) {
            provider = cluster;
            verifyCatalog = true;
            verifySchema = true;
        }
        
        public void setStrictMatch(boolean value) {
            strictMatch = value;
        }
    
        public void setVerifyCatalog(boolean enabled) {
            verifyCatalog = enabled;
        }
        
        public void setVerifySchema(boolean enabled) {
            verifySchema = enabled;
        }
    
        @Override
        public void populate(ColumnMetaInfoReader reader, SqlTable table) throws Exception {
            if (table.isSourceTable()) {
                if (verifyCatalog && table.getCatalog() != null && !namesMatch(getCatalogName(), table.getCatalog())) {
                    throw ErrorFactory4.create("Verification", ErrorFactory4.format("The catalog name '{0}' is invalid.", new Object[]{table.getCatalog()}), new Object[0]);
                }
                if (verifySchema && table.getSchema() != null && !namesMatch(getSchemaName(), table.getSchema())) {
                    // Depending on user configuration, schema may take the value of UserViewsSchemaName option.
                    if (!namesMatch(getUserViewsSchemaName(), table.getSchema())) {
                        throw ErrorFactory4.create("Verification", ErrorFactory4.format("The schema name '{0}' is invalid.", new Object[]{table.getSchema()}), new Object[0]);
                    }
                }
            }
        }
        
        /**
         * Two nulls match and a single null does not. Otherwise, "Sales" and "sales" match unless
         * strict matching is on, which needs exact equality.
         */
        private boolean namesMatch(String name1, String name2) throws Exception {
            if (name1 != null && name2 != null) {
                if (strictMatch) {
                    return (name1 != null) && name1.equals(name2);
                } else {
                    return StringUtils3.equalsIgnoreCase(name1, name2);
                }
            } else {
                return (name1 == null && name2 == null);
            }
        }
    
        /**
         * The name is cached only once it is non-null, so a null from the provider is asked for
         * again on the next check.
         */
        private String getCatalogName() {
            if (catalogName == null) {
                catalogName = provider.getCatalogName();
            }
            return catalogName;
        }
        
        private String getSchemaName() {
            if (schemaName == null) {
                schemaName = provider.getSchemaName();
            }
            return schemaName;
        }
                
        /**
         * Gets UserViewsSchemaName option defined value.
         * If none is defined returns the default UserViewsSchemaName.
         */
        private String getUserViewsSchemaName() {
            if (userViewsSchemaName == null) {
                userViewsSchemaName = provider.getConnectionProperty("UserViewsSchemaName");
                // An empty or missing UserViewsSchemaName falls back to "UserViews", and that
                // value is then cached.
                if (StringUtils3.isNullOrEmpty(userViewsSchemaName)) {
                    userViewsSchemaName = "UserViews";
                }
            }
            return userViewsSchemaName;
        }
    }    
}
