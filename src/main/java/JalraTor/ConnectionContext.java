package JalraTor;

import cdata.sql.CatalogInfo;
import cdata.sql.ColumnInfo;
import cdata.sql.DbOptions;
import cdata.sql.Dialect;
import cdata.sql.ForeignKeyInfo;
import cdata.sql.FormulaEvaluationContext;
import cdata.sql.IBatchOperationMgr;
import cdata.sql.IDataAccess;
import cdata.sql.IDataStatement;
import cdata.sql.IDataTypeExtension;
import cdata.sql.IFormulaBuilder;
import cdata.sql.IFunction;
import cdata.sql.IFunctionResolver;
import cdata.sql.IndexInfo;
import cdata.sql.PrimaryKeyInfo;
import cdata.sql.RebuildOptions;
import cdata.sql.ILogModule;
import cdata.sql.ILogger;
import cdata.sql.IQueryEvaluation;
import cdata.sql.IQueryEvaluationResult;
import cdata.sql.ITableTypeExtension;
import cdata.sql.ITransformEvents;
import cdata.sql.NormalizationOption;
import cdata.sql.OperationRank;
import cdata.sql.SchemaInfo;
import cdata.sql.SourceDataTimeFormats;
import cdata.sql.SpInfo;
import cdata.sql.SpParameterInfo;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlColumn;
import cdata.sql.SqlDeleteStatement;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlInsertStatement;
import cdata.sql.SqlParser;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlValue;
import cdata.sql.SqlTable;
import cdata.sql.SqlUpdateStatement;
import cdata.sql.SqlUpsertStatement;
import cdata.sql.StatementType;
import cdata.sql.TableInfo;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A connection of the SQL engine: its properties, the data access that reaches the source, the
 * logger, the converters and the services that statements use. Subclasses may give another
 * statement factory or data access.
 * <p>
 * Properties come from the connection string ("name=value" pairs separated by ';'); names are
 * matched ignoring case. An option (DbOptions) is read from the connection property of the same
 * name, else from the driver-wide option defaults.
 */
public class ConnectionContext implements ExtendedDataConnection {
	/** Guards the state that all connections share. */
	public static final Object SHARED_LOCK = new Object();

	private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
	private static final String[] PASSWORD_PROPERTIES = { "password", "pwd", "proxypassword", "oauthclientsecret", "sslclientcertpassword" };
	private static final String[] SENSITIVE_PROPERTIES = { "oauthaccesstoken", "oauthrefreshtoken", "oauthclientid", "accesskey", "secretkey", "token", "apikey" };

	private final String name;
	private final String connectionId;
	protected final Hashtable<String, String> properties = new Hashtable<String, String>();
	private final Map<String, Object> services = new LinkedHashMap<String, Object>();
	private ILogger logger = NullLogger.getInstance();
	private IDataAccess dataAccess;
	private IDataAccess secondaryDataAccess;
	private Request statementFactory;
	private CacheManager cacheManager;
	private UpdateCache updateCache;
	private final OperationResult lastResult = new OperationResult();
	private CachedConnectionOptions cachedOptions;
	private PropertyTableConnection converters;
	private SqlFunctionResolver functionResolver;
	private FormulaEvaluationContext evaluationContext;
	private PseudoColumnFilter pseudoColumnFilter;
	private AbstractCatalogReader metadataCache;
	private DataTypeResolver dataTypeResolver;
	private IFormulaBuilder formulaBuilder;
	private ITransformEvents transformEvents;
	private ITableTypeExtension tableTypes;
	private ValueResolver valueResolver;
	private ObjectStore objectStore;
	private int capabilities = -1;
	private boolean open;
	private boolean autoCommit = true;
	private boolean memoryLoaded;
	private final List<String> statements = new ArrayList<String>();

	/** The connection's locale, which batches use to compare values. */
	public final ConnectionSettings3 settings = new ConnectionSettings3();

	/** How empty and null values are written on insert and update. */
	public NullHandlingMode nullValueMode = NullHandlingMode.NULL_DEFAULTS;
	public NullHandlingMode emptyValueMode = NullHandlingMode.EMPTY_DEFAULTS;

	/** The most rows a query returns; 0 for no limit. */
	public int rowLimit;

	/** The most rows a trial licence returns; the licence check sets it. */
	public int trialRowsLimit;

	/** The JDBC connection offered to a connection interceptor, which may give another. */
	public java.sql.Connection connection;

	/** Whether the data access may close the connection when it disconnects or fails to connect. */
	public boolean ownsConnection = true;

	/** Whether the connection was opened for this data access rather than reused. */
	public boolean isNew = true;

	public ConnectionContext(String connectionString) {
		this.name = connectionString;
		this.connectionId = "C" + NEXT_ID.getAndIncrement();
		parseConnectionString(connectionString);
		this.rowLimit = getIntProperty("MaxRows", 0);
	}

	public ConnectionContext(java.sql.Connection connection) {
		this((String) null);
		this.connection = connection;
	}

	/**
	 * Reads "name=value" pairs separated by ';' into the properties; a value may be quoted with
	 * single or double quotes to hold a ';'. Text without '=' is only the connection's name.
	 */
	private void parseConnectionString(String text) {
		if (text == null || text.indexOf('=') < 0)
			return;
		StringBuilder part = new StringBuilder();
		char quote = 0;
		for (int i = 0; i <= text.length(); i++) {
			char c = i < text.length() ? text.charAt(i) : ';';
			if (quote != 0) {
				if (c == quote)
					quote = 0;
				else
					part.append(c);
			} else if (c == '"' || c == '\'') {
				quote = c;
			} else if (c == ';') {
				String p = part.toString();
				int eq = p.indexOf('=');
				if (eq > 0)
					this.properties.put(p.substring(0, eq).trim().toLowerCase(Locale.ROOT), p.substring(eq + 1).trim());
				part.setLength(0);
			} else {
				part.append(c);
			}
		}
	}

	// ---- what subclasses provide ----

	/**
	 * The data access that queries run on: the engine over the source, by default the script data
	 * access over this connection, under the local views of the connection's views file.
	 */
	public IDataAccess createDataAccess() {
		ViewAwareDataAccess access = new ViewAwareDataAccess(this, new PassthroughDataAccess(this, new Logging(this, DataAccessProvider.createDataAccess(this, null))));
		access.addViewHandler(LocalViewManager.getInstance(this, getCachedOptions().getUserDefinedViews()));
		return access;
	}

	public IDataAccess createDataAccess(boolean secondary) {
		return createDataAccess();
	}

	/**
	 * The factory of the statements that run on this connection.
	 */
	public Request createState() {
		return new SqlStatementFactory();
	}

	// ---- identity ----

	/**
	 * The name the connection was made with; for a connection string, which may hold secrets, the
	 * ConnectionName property or else the connection's id.
	 */
	public String getConnectionName() {
		if (this.name == null || this.name.indexOf('=') < 0)
			return this.name;
		String named = getConnectionProperty("ConnectionName");
		return StringUtils3.isNullOrEmpty(named) ? this.connectionId : named;
	}

	public String getConnectionId() {
		return this.connectionId;
	}

	public String getUserConnectionId() {
		String id = getConnectionProperty("UserConnectionId");
		return StringUtils3.isNullOrEmpty(id) ? this.connectionId : id;
	}

	public String getConnectionObjectId() {
		return this.connectionId;
	}

	/**
	 * A key that is the same for connections with the same properties, to share caches.
	 */
	public String getHashKey() {
		StringBuilder sb = new StringBuilder();
		List<String> names = listConnectionPropertyNames();
		java.util.Collections.sort(names);
		for (String n : names)
			sb.append(n).append('=').append(this.properties.get(n)).append(';');
		return StringUtils3.hashHex(sb.toString());
	}

	public String getUrl() {
		return this.name;
	}

	public String getConnectionUrl() {
		return this.name;
	}

	// ---- properties ----

	@Override
	public String getConnectionProperty(String propName) {
		return propName == null ? null : this.properties.get(propName.toLowerCase(Locale.ROOT));
	}

	@Override
	public void setConnectionProperty(String propName, String propValue) {
		if (propValue == null)
			this.properties.remove(propName.toLowerCase(Locale.ROOT));
		else
			this.properties.put(propName.toLowerCase(Locale.ROOT), propValue);
	}

	public void putProperty(String propName, String propValue) {
		setConnectionProperty(propName, propValue);
	}

	public void setProperty(String propName, Object value) {
		setConnectionProperty(propName, value == null ? null : value.toString());
	}

	/**
	 * Sets the property, and under its legacy name too when one is given.
	 */
	@Override
	public void runScript(String property, String value, String legacyName) {
		setConnectionProperty(property, value);
		if (!StringUtils3.isNullOrEmpty(legacyName))
			setConnectionProperty(legacyName, value);
	}

	@Override
	public List<String> listConnectionPropertyNames() {
		return new ArrayList<String>(this.properties.keySet());
	}

	/**
	 * The property as a boolean; a missing value, or one that is not a boolean, gives the default.
	 */
	@Override
	public boolean getBooleanProperty(String propName, boolean defaultValue) {
		try {
			return StringUtils3.toBoolean(getConnectionProperty(propName), defaultValue);
		} catch (DataFormatException e) {
			return defaultValue;
		}
	}

	public boolean getBooleanOption(String propName, boolean defaultValue) {
		return getBooleanProperty(propName, defaultValue);
	}

	/**
	 * The property as a number; a missing value, or one that is not a number, gives the default.
	 */
	@Override
	public int getIntProperty(String propName, int defaultValue) {
		try {
			return StringUtils3.toInt(getConnectionProperty(propName), defaultValue);
		} catch (DataFormatException e) {
			return defaultValue;
		}
	}

	public int getIntOption(String propName, int defaultValue) {
		return getIntProperty(propName, defaultValue);
	}

	public boolean isPasswordProperty(String propName) {
		return StringUtils3.indexOfIgnoreCase(PASSWORD_PROPERTIES, propName) >= 0;
	}

	public boolean isSensitiveProperty(String propName) {
		return StringUtils3.indexOfIgnoreCase(SENSITIVE_PROPERTIES, propName) >= 0;
	}

	/**
	 * Properties that the connection sets for itself, named with a leading '_', are not shown.
	 */
	public boolean isHiddenProperty(String propName) {
		return propName != null && propName.startsWith("_");
	}

	/**
	 * True when the value refers to a token kept outside the connection ("externalToken://...").
	 */
	public boolean isExternalTokenValue(String propName, String value) {
		return StringUtils3.startsWithIgnoreCase(value, "externalToken://");
	}

	// ---- options ----

	@Override
	public Object getDbOption(DbOptions option) {
		return getOption(option);
	}

	public Object getOption(DbOptions option) {
		String value = getConnectionProperty(option.name());
		return value != null ? value : DataAccessProvider.optionBuilder.getConfigAsObject(option, null);
	}

	/**
	 * The option's value, or defaultValue when neither the connection nor the driver sets it.
	 */
	public Object getOption(DbOptions option, Object defaultValue) {
		Object value = getOption(option);
		return value != null ? value : defaultValue;
	}

	@Override
	public String getStringOption(DbOptions option, String defaultValue) {
		String value = getConnectionProperty(option.name());
		return value != null ? value : DataAccessProvider.optionBuilder.getConfigAsString(option, defaultValue);
	}

	@Override
	public String[] getStringArrayOption(DbOptions option, String[] defaultValue) {
		String value = getConnectionProperty(option.name());
		return value != null ? StringUtils3.split(value, true, ",", true)
				: DataAccessProvider.optionBuilder.getConfigAsStringArray(option, defaultValue);
	}

	@Override
	public boolean getBooleanOption(DbOptions option, boolean defaultValue) {
		String value = getConnectionProperty(option.name());
		return value != null ? getBooleanProperty(option.name(), defaultValue)
				: DataAccessProvider.optionBuilder.getConfigAsBoolean(option, defaultValue);
	}

	@Override
	public int getIntOption(DbOptions option, int defaultValue) {
		String value = getConnectionProperty(option.name());
		return value != null ? getIntProperty(option.name(), defaultValue)
				: DataAccessProvider.optionBuilder.getConfigAsInteger(option, defaultValue);
	}

	@Override
	public Object getOptionValue(DbOptions option) {
		return getOption(option);
	}

	public String[] getOptionValues(DbOptions option) {
		return getStringArrayOption(option, null);
	}

	public boolean supports(DbOptions option) {
		return getBooleanOption(option, false);
	}

	public boolean isOptionEnabled(DbOptions option) {
		return getBooleanOption(option, false);
	}

	public boolean supportsOption(DbOptions option) {
		return getBooleanOption(option, false);
	}

	// ---- capabilities ----

	/**
	 * Sets the operations the source allows, as bits; every bit is set until a provider says
	 * otherwise.
	 */
	public void setCapabilities(int capabilities) {
		this.capabilities = capabilities;
	}

	public boolean hasCapability(int flags) {
		return (this.capabilities & flags) == flags;
	}

	public boolean supports(int flags) {
		return hasCapability(flags);
	}

	/**
	 * A connection is restricted when it may not run statements that change the source.
	 */
	public boolean isRestricted() {
		return getBooleanProperty("ReadOnly", false);
	}

	/**
	 * A named SQL feature ("aggs", "joins", "multistatements" ...) is supported unless the
	 * "Supports" + name property turns it off.
	 */
	@Override
	public boolean isSupported(String featureName) {
		return getBooleanProperty("Supports" + featureName, true);
	}

	public boolean supports(String featureName) {
		return isSupported(featureName);
	}

	public boolean isPassThrough() {
		return getBooleanProperty("QueryPassthrough", false);
	}

	/**
	 * The store of the connection's credentials at the CredentialsLocation property, a file or a
	 * cloud object URI; null when the property is not set.
	 */
	public KeyValueStore2 getCredentialStore() {
		String location = getConnectionProperty("CredentialsLocation");
		if (StringUtils3.isNullOrEmpty(location))
			return null;
		java.util.HashMap<String, String> locations = new java.util.HashMap<String, String>();
		locations.put(CredentialStoreConnection.CREDENTIALS_PROP, location);
		return new ConnectionRouter(this, locations);
	}

	/**
	 * Whether a LOADMEMORY statement has already loaded its data on this connection.
	 */
	public boolean isMemoryLoaded() {
		return this.memoryLoaded;
	}

	public void setMemoryLoaded(boolean memoryLoaded) {
		this.memoryLoaded = memoryLoaded;
	}

	public boolean isMetaOnly() {
		return getBooleanProperty("Offline", false);
	}

	public boolean isAlwaysUpdate() {
		return getBooleanProperty("AlwaysUpdate", false);
	}

	public boolean isKeyCheckDisabled() {
		return !getBooleanProperty("ThrowsKeyNotFound", true);
	}

	public boolean isQualifierCheckSkipped() {
		return getBooleanProperty("IgnoreQualifiers", false);
	}

	public boolean flattenArrays() {
		return getIntProperty("FlattenArrays", 0) > 0;
	}

	public boolean collapsesRepeatedKeys() {
		return getBooleanProperty("CollapseRepeatedKeys", false);
	}

	public boolean isStatisticsEnabled() {
		return getBooleanProperty("Statistics", false);
	}

	/**
	 * Throws when the connection may not run the named operation: a read-only connection runs no
	 * operation that writes.
	 */
	public void checkAccess(String operation, String statementName) throws ConnectorException {
		if (isRestricted())
			throw new ConnectorException("Access", "The " + statementName + " statement is not allowed on a read-only connection.");
	}

	// ---- names ----

	@Override
	public String getCatalogName() {
		String catalog = getConnectionProperty("Catalog");
		return catalog != null ? catalog : getConnectionProperty("Database");
	}

	@Override
	public String getSchemaName() {
		return getConnectionProperty("Schema");
	}

	@Override
	public void setDatabase(String catalog) {
		setConnectionProperty("Catalog", catalog);
	}

	@Override
	public String getServerName() {
		return getConnectionProperty("Server");
	}

	@Override
	public String getDialect() {
		String dialect = getConnectionProperty("Dialect");
		return dialect != null ? dialect : this.name;
	}

	/**
	 * The dialect that the connection's SQL is parsed and written in, as getDialect names it.
	 */
	public Dialect getParserContext() {
		return SqlBuilder.createBuilder(getDialect()).GetDialectProcessor();
	}

	/**
	 * The bulk operation (a BulkOperations name) that the statement runs as, when the data access
	 * lists it among its supported operations (a list it leaves null supports all); otherwise null.
	 */
	public String getStatementKind(SqlStatement statement) {
		String kind = statement instanceof SqlUpsertStatement ? BulkOperations.UPSERT
				: statement instanceof SqlInsertStatement ? BulkOperations.INSERT
				: statement instanceof SqlUpdateStatement ? BulkOperations.UPDATE
				: statement instanceof SqlDeleteStatement ? BulkOperations.DELETE : null;
		IDataAccess access = getDataAccess();
		if (kind == null || !(access instanceof CacheConnection))
			return null;
		String[] supported = ((CacheConnection) access).getSchemaModel().excludedColumns;
		return supported == null || StringUtils3.indexOfIgnoreCase(supported, kind.replace("_", "")) > -1 ? kind : null;
	}

	/**
	 * The quoting and parameter style that SQL built for the connection's source takes.
	 */
	public RebuildOptions getBuildOptions() {
		return SqlBuilder.createBuilder(getDialect()).getBuildOptions();
	}

	/**
	 * The path of the jar or folder that the driver's classes are loaded from.
	 */
	public String getDriverLocation() {
		java.security.CodeSource source = ConnectionContext.class.getProtectionDomain().getCodeSource();
		return source == null ? null : new java.io.File(source.getLocation().getPath()).getAbsolutePath();
	}

	public String getInstallPath() {
		return StringUtils3.getDirectoryName(getDriverLocation());
	}

	/**
	 * The SQL builder to use: the one of the connection's dialect.
	 */
	public String getBuilderType() {
		return getDialect();
	}

	public String getNamePrefix() {
		return StringUtils3.defaultIfNull(getConnectionProperty("TablePrefix"), "");
	}

	public String getLocation() {
		return getCachedOptions().getLocation();
	}

	public String getConfiguredLocation() {
		return getConnectionProperty("Location");
	}

	public int getMaxRows() {
		return this.rowLimit;
	}

	@Override
	public int getTimeout() {
		return getIntProperty("Timeout", 60);
	}

	// ---- logging ----

	@Override
	public ILogger getLogger() {
		if (this.logger == NullLogger.getInstance() && !StringUtils3.isNullOrEmpty(getConnectionProperty("Logfile")))
			this.logger = LogHandle.open(getConnectionProperty("Logfile"), getVerbosity(), StringUtils3.defaultIfEmpty(getConnectionProperty("MaxLogFileSize"), "20MB"));
		return this.logger;
	}

	public void setLogger(ILogger logger) {
		this.logger = logger == null ? NullLogger.getInstance() : logger;
	}

	public int getVerbosity() {
		return getCachedOptions().getVerbosity();
	}

	/**
	 * Logs the message, with {n} placeholders filled from args, under the module and this
	 * connection's id.
	 */
	@Override
	public void log(int level, ILogModule module, String message, Object... args) {
		getLogger().log(level, module.withConnId(this.connectionId), message, args);
	}

	// ---- data access ----

	@Override
	public synchronized IDataAccess getDataAccess() {
		if (this.dataAccess == null)
			this.dataAccess = createDataAccess();
		return this.dataAccess;
	}

	/**
	 * The shared data access, or, with newInstance, one of the connection's own for a single use.
	 */
	public IDataAccess getDataAccess(boolean newInstance) {
		return newInstance ? createDataAccess(false) : getDataAccess();
	}

	@Override
	public synchronized IDataAccess getSecondaryDataAccess() {
		if (this.secondaryDataAccess == null)
			this.secondaryDataAccess = createDataAccess(true);
		return this.secondaryDataAccess;
	}

	/**
	 * The connection's session cache, as the cache connection that results are written to.
	 */
	@Override
	public CacheConnection getSessionCache(boolean convertData) throws Exception {
		IDataAccess access = getCacheManager().getSessionCache();
		if (!(access instanceof CacheConnection))
			throw new ConnectorException("Cache", "The session cache can't hold results.");
		return (CacheConnection) access;
	}

	public IDataAccess getCacheDataAccess(boolean newInstance) {
		return getCacheManager().getSessionCache();
	}

	public CacheConfig getCacheConfig() {
		return getCacheManager().getCacheSettings();
	}

	public void connect() throws Exception {
		getDataAccess().connect();
		this.open = true;
	}

	public void disconnect() throws Exception {
		if (this.dataAccess != null)
			this.dataAccess.disconnect();
		this.open = false;
	}

	/**
	 * Closes the connection, reporting a failure as a ConnectorException.
	 */
	public void closeSession() throws ConnectorException {
		try {
			disconnect();
		} catch (ConnectorException e) {
			throw e;
		} catch (Exception e) {
			throw new ConnectorException("Connection", StringUtils3.getMessage(e), e);
		}
	}

	public boolean isOpen() {
		return this.open;
	}

	public void validate() throws Exception {
		getDataAccess().testConnection();
	}

	@Override
	public void checkConnection() throws ConnectorException {
		if (!this.open)
			throw new ConnectorException("Connection", "The connection is not open.");
	}

	@Override
	public void reset() throws Exception {
		if (this.dataAccess != null)
			this.dataAccess.reset();
		this.statementFactory = null;
	}

	/**
	 * Drops the cached data access, so the next use opens a new one.
	 */
	public synchronized void invalidate() {
		this.dataAccess = null;
		this.secondaryDataAccess = null;
	}

	public void purge() throws ConnectorException {
		synchronized (this.statements) {
			this.statements.clear();
		}
		this.cacheManager = null;
		this.updateCache = null;
		if (this.objectStore != null)
			this.objectStore.clear();
	}

	public void release() throws Exception {
		purge();
		disconnect();
	}

	public boolean getAutoCommit() {
		return this.autoCommit;
	}

	public void setAutoCommit(boolean autoCommit) throws Exception {
		getDataAccess().setAutoCommit(autoCommit);
		this.autoCommit = autoCommit;
	}

	public void commit() throws Exception {
		getDataAccess().commitTransaction();
	}

	public void rollback() throws Exception {
		getDataAccess().rollbackTransaction();
	}

	public void registerStatement(String statementId) {
		synchronized (this.statements) {
			this.statements.add(statementId);
		}
	}

	// ---- metadata ----

	@Override
	public CatalogInfo[] getCatalogs() throws Exception {
		return getDataAccess().getCatalogs();
	}

	@Override
	public SchemaInfo[] getSchemas(String catalogName) throws Exception {
		return getDataAccess().getSchemas(catalogName);
	}

	@Override
	public TableInfo[] getTables(String catalogName, String schemaName, String tableName) throws Exception {
		return getDataAccess().getTables(catalogName, schemaName, tableName, null);
	}

	public TableInfo[] getTables(String catalogName, String schemaName, String tableName, String[] types) throws Exception {
		return getDataAccess().getTables(catalogName, schemaName, tableName, types);
	}

	@Override
	public TableInfo[] getViews(String catalogName, String schemaName, String viewName) throws Exception {
		return getDataAccess().getTables(catalogName, schemaName, viewName, new String[] { "VIEW" });
	}

	@Override
	public ColumnInfo[] getColumns(String catalogName, String schemaName, String tableName) throws Exception {
		return getDataAccess().getColumns(catalogName, schemaName, tableName, null);
	}

	@Override
	public SpInfo[] getProcedures(String catalogName, String schemaName, String procedureName) throws Exception {
		return getDataAccess().getProcedures(catalogName, schemaName, procedureName);
	}

	@Override
	public SpParameterInfo[] getProcedureParameters(String catalogName, String schemaName, String procedureName) throws Exception {
		return getDataAccess().getProcedureParameters(catalogName, schemaName, procedureName);
	}

	/**
	 * Procedures, or with verbose the functions, that match; hidden ones only with checkHost, and
	 * sorted by name with strict.
	 */
	public SpInfo[] findProcedures(String catalogName, String schemaName, String procedureName, OptionFlags options) throws Exception {
		SpInfo[] found = options.verbose ? getDataAccess().getFunctions(catalogName, schemaName, procedureName)
				: getProcedures(catalogName, schemaName, procedureName);
		if (found == null)
			return new SpInfo[0];
		List<SpInfo> kept = new ArrayList<SpInfo>();
		for (SpInfo sp : found)
			if (options.checkHost || !sp.getIsHidden())
				kept.add(sp);
		if (options.strict)
			kept.sort((a, b) -> String.CASE_INSENSITIVE_ORDER.compare(StringUtils3.defaultIfNull(a.getProcedureName(), ""),
					StringUtils3.defaultIfNull(b.getProcedureName(), "")));
		return kept.toArray(new SpInfo[kept.size()]);
	}

	public SpInfo[] getProcedures(String catalogName, String schemaName, String procedureName, OptionFlags options) throws Exception {
		return findProcedures(catalogName, schemaName, procedureName, options);
	}

	public SpParameterInfo[] getProcedureParameters(String catalogName, String schemaName, String procedureName, ProcedureMetadataOptions options) throws Exception {
		return getProcedureParameters(catalogName, schemaName, procedureName);
	}

	public SpParameterInfo[] getFunctionParameters(String catalogName, String schemaName, String functionName, FunctionParameterOptions options) throws Exception {
		return getDataAccess().getFunctionParameters(catalogName, schemaName, functionName);
	}

	public ColumnInfo[] getColumns(String catalogName, String schemaName, String tableName, ColumnInfoOptions options) throws Exception {
		return getColumns(catalogName, schemaName, tableName);
	}

	public ColumnInfo[] getColumnMetadata(String catalogName, String schemaName, String tableName, ColumnInfoOptions options) throws Exception {
		if (TypeNames.isSystemTableForProvider(catalogName, schemaName, tableName))
			return new ConnectionWrapper(this).getColumns(catalogName, schemaName, tableName, null);
		return getColumns(catalogName, schemaName, tableName);
	}

	public TableInfoList getTables(String catalogName, String schemaName, String tableName, boolean useCache) throws Exception {
		return new TableInfoList(getTables(catalogName, schemaName, tableName));
	}

	public TableInfoList getViews(String catalogName, String schemaName, String viewName, boolean useCache) throws Exception {
		return new TableInfoList(getViews(catalogName, schemaName, viewName));
	}

	public TableInfo[] findTables(String catalogName, String schemaName, String tableName, String[] types, ConnectionFlags2 flags) throws Exception {
		return getTables(catalogName, schemaName, tableName, types);
	}

	public IndexInfo[] getIndexes(String catalogName, String schemaName, String tableName, IndexQueryOptions options) throws Exception {
		return getDataAccess().getIndexes(catalogName, schemaName, tableName);
	}

	public CachedColumns getTableColumns(String catalogName, String schemaName, String tableName) throws Exception {
		return new CachedColumns(getColumns(catalogName, schemaName, tableName));
	}

	public CachedColumns getCachedColumns(String catalogName, String schemaName, String tableName, boolean useCache) throws Exception {
		return getTableColumns(catalogName, schemaName, tableName);
	}

	/**
	 * The table's columns, or only the one named columnName when it is given.
	 */
	public ColumnInfo[] getColumns(String catalogName, String schemaName, String tableName, String columnName, ColumnInfoOptions options) throws Exception {
		return getDataAccess().getColumns(catalogName, schemaName, tableName, columnName);
	}

	public TableInfo[] getTables(String catalogName, String schemaName, String tableName, ConnectionFlags2 flags) throws Exception {
		return getTables(catalogName, schemaName, tableName);
	}

	public TableInfo[] getTables(String catalogName, String schemaName, String tableName, String[] types, ConnectionFlags2 flags) throws Exception {
		return getTables(catalogName, schemaName, tableName, types);
	}

	public TableInfo[] listTables(String catalogName, String schemaName, String tableName, String[] types, ConnectionFlags2 flags) throws Exception {
		return getTables(catalogName, schemaName, tableName, types);
	}

	public PrimaryKeyInfo[] getPrimaryKeys(String catalogName, String schemaName, String tableName) throws Exception {
		return getDataAccess().getPrimaryKeys(catalogName, schemaName, tableName);
	}

	public PrimaryKeyInfo[] getPrimaryKeys(String catalogName, String schemaName, String tableName, Options options) throws Exception {
		return getPrimaryKeys(catalogName, schemaName, tableName);
	}

	public ForeignKeyInfo[] getForeignKeys(String catalogName, String schemaName, String tableName, int keyType) throws Exception {
		return getDataAccess().getForeignKeys(catalogName, schemaName, tableName, keyType);
	}

	public ColumnInfo[] fetchColumns(String catalogName, String schemaName, String tableName, ColumnInfoOptions options) throws Exception {
		return getColumns(catalogName, schemaName, tableName);
	}

	@Override
	public Hashtable<String, CachedColumns> describeStatement(SqlStatement sql) throws Exception {
		return getCachedColumns(sql);
	}

	public Hashtable<String, CachedColumns> getCachedColumns(SqlStatement sql) throws Exception {
		Hashtable<String, CachedColumns> map = new Hashtable<String, CachedColumns>();
		List<SqlTable> tables = new ArrayList<SqlTable>();
		if (sql instanceof SqlSelectStatement) {
			for (SqlTable table : ((SqlSelectStatement) sql).getTables())
				tables.add(table);
		} else if (sql != null && sql.getTable() != null) {
			tables.add(sql.getTable());
		}
		for (SqlTable table : tables) {
			if (table.getName() == null)
				continue;
			CachedColumns columns = new CachedColumns(getColumns(table.getCatalog(), table.getSchema(), table.getName()));
			map.put(table.getName().toLowerCase(), columns);
			map.put(table.getValidName().toLowerCase(), columns);
		}
		return map;
	}

	public TableInfoList listTables(String catalogName, String schemaName, String tableName) throws Exception {
		return new TableInfoList(getTables(catalogName, schemaName, tableName));
	}

	public TableInfoList listViews(String catalogName, String schemaName, String viewName) throws Exception {
		return new TableInfoList(getViews(catalogName, schemaName, viewName));
	}

	public CachedColumns getColumnInfoList(String catalogName, String schemaName, String tableName, boolean useCache, boolean includeHidden) throws Exception {
		return getTableColumns(catalogName, schemaName, tableName);
	}

	public TableInfo[] getClusterTables(String catalogName, String schemaName, String tableName) throws Exception {
		return getTables(catalogName, schemaName, tableName);
	}

	public TableInfo[] getClusterViews(String catalogName, String schemaName, String viewName) throws Exception {
		return getViews(catalogName, schemaName, viewName);
	}

	public ProcedureParameters loadProcedureParameters(String catalogName, String schemaName, String procedureName) throws Exception {
		return new ProcedureParameters(getProcedureParameters(catalogName, schemaName, procedureName));
	}

	public ProcedureParameters getProcedureParameterSet(String catalogName, String schemaName, String procedureName) throws Exception {
		return loadProcedureParameters(catalogName, schemaName, procedureName);
	}

	public ProcedureParameters getParameterMetadata(String catalogName, String schemaName, String procedureName) throws Exception {
		return loadProcedureParameters(catalogName, schemaName, procedureName);
	}

	/**
	 * The type names of the source, as the application's data type extension maps them; null
	 * when none is registered.
	 */
	public IDataTypeExtension getDataTypeMapping() {
		return (IDataTypeExtension) getByClass(IDataTypeExtension.class);
	}

	/**
	 * The provider's bulk input columns, when it registers them; null otherwise.
	 */
	public BulkInfoProvider getBulkInfo() {
		return (BulkInfoProvider) getByClass(BulkInfoProvider.class);
	}

	/**
	 * A batch manager that groups the statement's rows for this connection.
	 */
	public IBatchOperationMgr createBatchManager(SqlStatement statement) {
		return new BatchManager(this);
	}

	/**
	 * Objects kept for the life of the connection, such as the local view manager; purge closes
	 * them.
	 */
	public synchronized ObjectStore getObjectStore() {
		if (this.objectStore == null)
			this.objectStore = new ObjectCache(getLogger());
		return this.objectStore;
	}

	public synchronized DataTypeResolver getDataTypeResolver() {
		if (this.dataTypeResolver == null)
			this.dataTypeResolver = DataTypeResolvers.forConnection(this);
		return this.dataTypeResolver;
	}

	/**
	 * The connection's metadata cache, made on first use by the kind that the CacheMetadata
	 * property selects.
	 */
	public synchronized AbstractCatalogReader getMetadataCache() throws Exception {
		if (this.metadataCache == null)
			this.metadataCache = new MetadataFactory().createMetadata(this);
		return this.metadataCache;
	}

	/**
	 * Drops what the metadata cache holds for the table, its entry in the table list and its
	 * columns, keys and indexes, so they are read again from the source.
	 */
	public void clearTableCache(String catalog, String schema, String table) throws Exception {
		AbstractCatalogReader cache = getMetadataCache();
		cache.writeObjects(catalog, schema, table, AbstractCatalogReader.SCHEMA_TYPE, AbstractCatalogReader.TABLE_TYPE);
		cache.writeObjects(catalog, schema, table, AbstractCatalogReader.TABLE_TYPE, "*");
	}

	/**
	 * The pseudo columns that the PseudoColumns property declares.
	 */
	public synchronized PseudoColumnFilter getPseudoColumnFilter() throws Exception {
		if (this.pseudoColumnFilter == null)
			this.pseudoColumnFilter = PseudoColumnFilter.parse(getConnectionProperty("PseudoColumns"));
		return this.pseudoColumnFilter;
	}

	@Override
	public List<String> listTables(String catalog) {
		List<String> names = new ArrayList<String>();
		try {
			for (TableInfo t : getTables(catalog, null, null))
				names.add(t.getTableName());
		} catch (Exception e) {
			log(1, LogCategory.METADATA, "Unable to list the tables: {0}", StringUtils3.getMessage(e));
		}
		return names;
	}

	/**
	 * The columns of each table that the statement reads, by the table's alias, else its name.
	 */
	public Hashtable<String, CachedColumns> getTableColumnInfos(SqlStatement sql) throws Exception {
		return getCachedColumns(sql);
	}

	@Override
	public synchronized Request getStatementFactory() {
		if (this.statementFactory == null)
			this.statementFactory = createState();
		return this.statementFactory;
	}

	// ---- converters, functions and services ----

	private synchronized PropertyTableConnection converters() {
		if (this.converters == null)
			this.converters = new PropertyTableConnection(this.properties, this);
		return this.converters;
	}

	/** The converter for values handed to and read by the client. */
	@Override
	public DataTypeConverter getClientConverter() {
		return converters().getClientConverter();
	}

	/** The converter for values read from and written to the source. */
	@Override
	public DataTypeConverter getServerConverter() {
		return converters().getServerConverter();
	}

	@Override
	public DataTypeConverter getDefaultConverter() {
		return converters().getDefaultConverter();
	}

	public DataTypeConverter getValueConverter() {
		return getServerConverter();
	}

	public DataTypeConverter getDataConverter() {
		return getServerConverter();
	}

	public DataTypeConverter getInputConverter() {
		return getServerConverter();
	}

	public DataTypeConverter getOutputConverter() {
		return getClientConverter();
	}

	public DataTypeConverter getObjectConverter() {
		return getClientConverter();
	}

	public DataTypeConverter getStringConverter() {
		return getDefaultConverter();
	}

	@Override
	public synchronized IFunctionResolver getFunctionResolver(SqlStatement sql) {
		return functions().forStatement(sql);
	}

	public SqlFunctionResolver getParentFunctionResolver() {
		return functions();
	}

	private synchronized SqlFunctionResolver functions() {
		if (this.functionResolver == null)
			this.functionResolver = new SqlFunctionResolver(this);
		return this.functionResolver;
	}

	@Override
	public void registerFunction(IFunction function) {
		functions().addUserFunction(function);
	}

	@Override
	public synchronized FormulaEvaluationContext getEvaluationContext() {
		if (this.evaluationContext == null)
			this.evaluationContext = new SqlEvalContext(this, null, null);
		return this.evaluationContext;
	}

	@Override
	public CacheManager getSettings() {
		return getCacheManager();
	}

	public synchronized CacheManager getCacheManager() {
		if (this.cacheManager == null)
			this.cacheManager = new CacheManager(this);
		return this.cacheManager;
	}

	@Override
	public synchronized UpdateCache getProperties() {
		if (this.updateCache == null)
			this.updateCache = new UpdateCache(this);
		return this.updateCache;
	}

	public UpdateCache getUpdateCache() {
		return getProperties();
	}

	public UpdateCache getBulkRowsManager() {
		return getProperties();
	}

	public OperationResult getLastResult() {
		return this.lastResult;
	}

	/**
	 * The scope of the last insert: its table and the rows it returned; null when the last result
	 * came from another kind of statement.
	 */
	public ScopeData getScope() throws Exception {
		SqlTable table = this.lastResult.getTable();
		SqlParser parser = this.lastResult.getParser();
		if (table == null || (parser != null && parser.getStatementType() != StatementType.INSERT))
			return null;
		return new ScopeData(table.getCatalog(), table.getSchema(), table.getName(), this.lastResult.getRows());
	}

	@Override
	public synchronized CachedConnectionOptions getCachedOptions() {
		if (this.cachedOptions == null)
			this.cachedOptions = new CachedConnectionOptions(this);
		return this.cachedOptions;
	}

	@Override
	public ConnectionContext getConnectionContext() {
		return this;
	}

	/**
	 * Registers a service that statements look up by its type.
	 */
	public void putService(Class<?> type, Object service) {
		synchronized (this.services) {
			this.services.put(type.getName(), service);
		}
	}

	/**
	 * The service registered for the type, or null when there is none.
	 */
	public Object getService(Class<?> type) {
		synchronized (this.services) {
			return this.services.get(type.getName());
		}
	}

	@Override
	public Object getByClass(Class typeToGet) {
		Object service = getService(typeToGet);
		if (service == null && typeToGet.isInstance(this))
			service = this;
		return service;
	}

	/**
	 * Sets what resolves the names of schema resources (a schema definition the application
	 * hands in); null clears it.
	 */
	public void setValueResolver(ValueResolver resolver) {
		this.valueResolver = resolver;
	}

	public ValueResolver getResourceResolver() {
		return this.valueResolver;
	}

	@Override
	public synchronized IFormulaBuilder getFormulaBuilder() {
		if (this.formulaBuilder == null)
			this.formulaBuilder = new SqlFormulaBuilder();
		return this.formulaBuilder;
	}

	public synchronized ITransformEvents getTransformEvents() {
		if (this.transformEvents == null)
			this.transformEvents = new ColumnTransformEvents();
		return this.transformEvents;
	}

	public synchronized ITableTypeExtension getTableTypeExtension() {
		if (this.tableTypes == null) {
			TableTypeSupport support = new TableTypeSupport();
			support.setConnection(this);
			this.tableTypes = support;
		}
		return this.tableTypes;
	}

	/**
	 * The normalizations named by the NormalizationOptions option.
	 */
	@Override
	public NormalizationOption getNormalizationOption() {
		return NormalizationOption.buildNormalizationOption(getStringArrayOption(DbOptions.NormalizationOptions, null));
	}

	/**
	 * The layouts of date and time values in the source: the DateTimeFormat, TimestampFormat,
	 * DateFormat and TimeFormat properties, each defaulting to the engine's layout.
	 */
	@Override
	public SourceDataTimeFormats getDateFormats() {
		SourceDataTimeFormats d = SqlValue.DEFAULTDATETIMEFORMATS;
		return new SourceDataTimeFormats(
				StringUtils3.defaultIfEmpty(getConnectionProperty("DateTimeFormat"), d.getDateTimeFormat()),
				StringUtils3.defaultIfEmpty(getConnectionProperty("TimestampFormat"), d.getTimestampFormat()),
				StringUtils3.defaultIfEmpty(getConnectionProperty("DateFormat"), d.getDateFormat()),
				StringUtils3.defaultIfEmpty(getConnectionProperty("TimeFormat"), d.getTimeFormat()));
	}

	/**
	 * The zone named by the TimeZone property, else the machine's.
	 */
	@Override
	public TimeZone getTimeZone() {
		String id = getConnectionProperty("TimeZone");
		return StringUtils3.isNullOrEmpty(id) ? TimeZone.getDefault() : TimeZone.getTimeZone(id);
	}

	/**
	 * The data access decides which queries it runs itself when it can; otherwise the connection
	 * wrapper's rules apply, and the WHERE, DISTINCT and select-list expressions are left to the
	 * engine too: a script data access asks the connection back, and a script reads its table
	 * whole.
	 */
	@Override
	public IQueryEvaluation getQueryEvaluation() throws Exception {
		IDataAccess access = getDataAccess();
		if (access instanceof IQueryEvaluation && !(access instanceof ScriptDataAccess)) {
			return (IQueryEvaluation) access;
		}
		return new ConnectionWrapper(this) {
			@Override
			public IQueryEvaluationResult canExecute(IDataStatement statement) throws Exception {
				UnsupportedOperationsResult result = new UnsupportedOperationsResult(statement.getQuery());
				SqlQueryStatement select = statement.getQuery().getQuery().getSelect();
				if (select == null) {
					return result;
				}
				if (select.getCriteria() != null) {
					result.unsupportedOperations.putIfAbsent(OperationRank.Where, new ArrayList<Object>());
				}
				for (SqlColumn column : select.getColumns()) {
					if (select.isDistinct() || !(column instanceof SqlGeneralColumn)) {
						result.unsupportedOperations.computeIfAbsent(OperationRank.SelectListItem, rank -> new ArrayList<Object>()).add(column);
					}
				}
				return result;
			}
		};
	}

}
