/*
 * Runs a parsed CACHE statement and writes the resulting rows into a cache target.
 * verifyPassthrough validates the statement, prepare binds or opens the target access, and
 * executeQuery3 dispatches to transaction control, table rename, a live fetch-and-write, or a
 * deleted-row transfer. Open transactions live in a static table shared by every executor. Options
 * live in cacheState, which initState builds from connection settings and statement options.
 * setParser clears cacheState and updateTable rebuilds it, so updateTable must run after setParser
 * and before verifyPassthrough, which reads cacheState.batchSize.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.IDataAccess;
import cdata.sql.IDataStatement;
import cdata.sql.IResultSet;
import cdata.sql.ITransformEvents;
import cdata.sql.MetaInfo;
import cdata.sql.QueryParameterCollection;
import cdata.sql.ReNameTableAction;
import cdata.sql.SQLQuery;
import cdata.sql.SqlAlterTableStatement;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlCacheOption;
import cdata.sql.SqlCacheStatement;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumnDefinition;
import cdata.sql.SqlGetDeletedStatement;
import cdata.sql.SqlParser;
import cdata.sql.SqlPassThroughStatement;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectIntoStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;
import cdata.sql.StatementType;

import java.sql.Types;
import java.util.Hashtable;
import java.util.Vector;

public class CacheStatementExecutor extends BaseStatement2 {
	/**
	 * Default temp table name; initState applies the same value when the configured temp table
	 * name is null or empty.
	 */
	private static final String TEMP_TABLE_NAME = "cdata_c_temp";
	// Open transactions, shared by all statements and keyed by the normalized transaction id
	public static final Hashtable<String, IDataAccess> accessByTransactionId = new Hashtable<String, IDataAccess>();
	/**
	 * Per-executor cache of column lists, keyed by the normalized full table name. fetchLive fills
	 * it once per query table and reuses it for ColumnOverrideResultSet and FilteredResultSet.
	 */
	private Hashtable<String, CachedColumns> tableColumns = new Hashtable<String, CachedColumns>();
	public static final String ACTIVE_FLAG_COLUMN = "_cdatasync_active";
	public static final String START_COLUMN = "_cdatasync_start";
	public static final String END_COLUMN = "_cdatasync_end";
	public static final String OPERATION_COLUMN = "_cdatasync_operation";
	public static final String VERSION_COLUMN = "_cdatasync_version";
	public static final String DELETED_FLAG_COLUMN = "_cdatasync_deleted";
	public static final String TEMP_ROW_INDEX_COLUMN = "_cdc_temp_table_row_index";
	private SqlCollection<SqlColumnDefinition> columnDefinitions;
	/**
	 * LAST_RECORD_MAX_TIME, AFFECTED_ROWS and LAST_PRIMARY_KEY, with the two LAST_ERROR columns
	 * below, are the five columns of the summary row that buildResultSet returns.
	 */
	public static final String RECORD_MAX_TIME_COLUMN = "LAST_RECORD_MAX_TIME";
	public static final String AFFECTED_ROWS_COLUMN = "AFFECTED_ROWS";
	public static final String LAST_PRIMARY_KEY_COLUMN = "LAST_PRIMARY_KEY";
	public static final String KEY_SEPARATOR = ",,";
	public static final String IS_SPECIFIED_COLUMN_DATA_TYPE = "IsSpecifiedColumnDataType";
	/**
	 * When true, executeRaw may run through a JDBC transfer context, and fetchLive skips the
	 * SyncResultSet2 and DeletedRowResultSet layers for compressed output. The flag is also passed
	 * to every TrackingResultSet.
	 */
	private boolean captureEnabled;
	/**
	 * Set by prepareStatement. When true, the cache id lives until close; otherwise executeQuery3
	 * releases the id it registered as soon as it finishes.
	 */
	private boolean cacheStarted;
	private ITransformEvents transformEvents;
	/**
	 * When set, queries run through this access instead of a new statement on the connection,
	 * column lists come from it, and cancel targets the statement created on it.
	 */
	private IDataAccess transferAccess;
	/**
	 * Private connection opened by prepare when no data access and no transaction id are given.
	 * close disconnects it and clears it.
	 */
	private AlterHelper bulkTransfer;
	public static final String LAST_ERROR_CODE_COLUMN = "LAST_ERROR_CODE";
	public static final String LAST_ERROR_MESSAGE_COLUMN = "LAST_ERROR_MESSAGE";
	/**
	 * Either set from outside or bound in prepare to the access of an open transaction. It takes
	 * precedence over bulkTransfer in getBulkTransfer and getTargetAccess.
	 */
	private IDataAccess dataAccess;
	/**
	 * Built lazily by initState and read by nearly every step. writeResultSet receives it as a
	 * whole, so changes made here (catalogName, columnNames, mode) reach the writer.
	 */
	public WriteOptions cacheState;
	/**
	 * Defaults to checking the connection capability in verifyPassthrough.
	 */
	public CacheStatementExecutor() {
		this(true);
	}

	/**
	 * checkPassthrough false skips only the capability check in verifyPassthrough; the other
	 * validations still run.
	 */
	public CacheStatementExecutor(boolean checkPassthrough) {
		this.captureEnabled = false;
		this.cacheStarted = false;
		this.checkPassthrough = checkPassthrough;
	}

	public void setDataAccess(final IDataAccess dataAccess) {
		this.dataAccess = dataAccess;
	}

	public void setTransferAccess(final IDataAccess transferAccess) {
		this.transferAccess = transferAccess;
	}

	public void setTransformEvents(final ITransformEvents transformEvents) {
		this.transformEvents = transformEvents;
	}

	public void setColumnDefinitions(final SqlCollection<SqlColumnDefinition> columnDefinitions) {
		this.columnDefinitions = columnDefinitions;
	}

	public void setCaptureEnabled(final boolean captureEnabled) {
		this.captureEnabled = captureEnabled;
	}

	public boolean isCaptureEnabled() {
		return this.captureEnabled;
	}

	/**
	 * Clearing cacheState makes the next updateTable rebuild it from the new statement; otherwise
	 * initState's early return would keep options derived from the previous statement.
	 */
	@Override
	public void setParser(final SqlParser parser) {
		super.setParser(parser);
		this.cacheState = null;
	}

	@Override
	public void updateTable() {
		super.updateTable();
		this.initState();
	}

	@Override
	protected void verifyPassthrough() throws Exception {
		super.verifyPassthrough();
		// Skipped entirely when the executor was built with checkPassthrough false.
		if (this.checkPassthrough && !this.connection.hasCapability(128)) {
			throw this.createOperationException("CacheStatement", "CACHE");
		}
		if (this.parser == null) {
			throw ErrorFactory4.create("ExecutionException", "Invalid query [{0}].", new Object[] { "<NULL>" });
		}
		if (this.parser.getCache() == null) {
			throw ErrorFactory4.create("ExecutionException", "Invalid query [{0}].", new Object[] { this.parser.getOriginal() });
		}
		final SqlCacheStatement cache = this.parser.getCache();
		final SqlStatement cacheStatement = cache.getCacheStatement();
		if (cacheStatement == null) {
			if (cache.isRenameStatement() || cache.isTransactionStatement()) {
				return;
			}
			throw ErrorFactory4.create("ExecutionException", "Invalid query [{0}].", new Object[] { this.parser.getOriginal() });
		} else if (!(cacheStatement instanceof SqlGetDeletedStatement)
					&& !(cacheStatement instanceof SqlQueryStatement)) {
			if (cache.getCacheStatement() instanceof SqlPassThroughStatement) {
				return;
			} else {
				throw ErrorFactory4.create("ExecutionException", "Unsupported cache query: {0}", new Object[] { this.createSqlBuilder().build(cacheStatement) });
			}
		} else if (this.cacheState.batchSize < 1) {
			throw new Exception(ErrorFactory4.format("Invalid batch size: [{0}]", Integer.valueOf(this.cacheState.batchSize)));
		} else if (this.cacheState.autoCommit && this.cacheState.timeoutSeconds < -1) {
			throw new Exception(ErrorFactory4.format("Invalid transaction size: [{0}]", Integer.valueOf(this.cacheState.timeoutSeconds)));
		}
	}

	@Override
	protected void prepare() throws Exception {
		final SqlCacheStatement cache = this.parser.getCache();
		final String transactionId = cache.getTransactionId();
		if (!cache.isTransactionStatement()) {
			if (StringUtils3.isNullOrEmpty(transactionId)) {
				if (this.dataAccess == null && this.bulkTransfer == null) {
					final IDataAccess access = this.connection.createDataAccess(true);
					this.bulkTransfer = (AlterHelper)access;
					access.connect();
				}
			} else {
				this.dataAccess = this.findTransaction(transactionId);
				if (this.dataAccess == null) {
					throw ErrorFactory4.create("ExecutionException", "The transaction [{0}] does not exist.", new Object[] { transactionId });
				}
			}
		}
	}

	@Override
	public void close() throws Exception {
		if (this.bulkTransfer instanceof IDataAccess) {
			((IDataAccess)this.bulkTransfer).disconnect();
		}
		this.bulkTransfer = null;
		if (this.cacheStarted) {
			this.releaseCache(this.cacheState.catalogName);
		}
		super.close();
	}

	@Override
	public IDataStatement prepareStatement() throws Exception {
		this.cacheStarted = true;
		return super.prepareStatement();
	}

	@Override
	protected IResultSet executeQuery3() throws Exception {
		final SqlCacheStatement preparedStatement = this.applySchemaDefaults(this.parser.getCache());
		final SqlStatement cacheStatement = preparedStatement.getCacheStatement();
		final String transactionId = preparedStatement.getTransactionId();
		// Must run before dispatch, because it stores the id in cacheState.catalogName, which the
		// writers receive. It returns null when catalogName is already set, and releaseCache then
		// does nothing.
		final String generateCacheId = this.generateCacheId();
		TraceLog.trace("Execute Cache", new Object[] { this.parser.getOriginal() });
		try {
			if (preparedStatement.isOpenTransaction()) {
				return this.openTransaction(transactionId);
			}
			if (preparedStatement.isCommitTransaction()) {
				return this.commitTransaction(transactionId);
			}
			if (preparedStatement.isRollbackTransaction()) {
				return this.rollbackTransaction(transactionId);
			}
			if (preparedStatement.isRenameStatement()) {
				return this.renameTable(preparedStatement.getTable(), preparedStatement.getNewTableName());
			}
			if (cacheStatement instanceof SqlQueryStatement || preparedStatement.getCacheStatement() instanceof SqlPassThroughStatement) {
				return this.fetchLive();
			}
			if (cacheStatement instanceof SqlGetDeletedStatement) {
				return this.getDeleted();
			}
			throw ErrorFactory4.create("CacheStatement", "Unsupported cache query: {0}", new Object[] { this.createSqlBuilder().build(preparedStatement.getCacheStatement()) });
		} finally {
			if (!this.cacheStarted) {
				this.releaseCache(generateCacheId);
			}
		}
	}

	@Override
	protected IResultSet wrapResultSet(final IResultSet set) throws Exception {
		final long rowsAffected = set.getRowsAffected();
		if (this.parser.getCache() != null) {
			this.connection.log(1, LogCategory.CACHE, MessageFormatter.format("Cache: {0} rows inserted or updated.", rowsAffected));
		} else if (this.connection.isStatisticsEnabled()) {
			CriteriaUtil.logExecution(this.connection, this.parser, this.executionMode, rowsAffected, this.startTime);
		}
		final IResultSet wrapResultSet = super.wrapResultSet(set);
		this.connection.getLastResult().recordExecution(this.getTable2(), this.parser, wrapResultSet);
		return wrapResultSet;
	}

	@Override
	public void cancel() throws Exception {
		if (this.logger != null) {
			this.logger.log(4, LogCategory.QUERY.withConnId(this.connection.getConnectionId()), "Cancel SQL: '{0}'.", this.parser.getOriginal());
		}
		if (this.transferAccess == null) {
			super.cancel();
		} else if (this.statement != null) {
			this.cancelled = true;
			this.transferAccess.cancelQuery(this.statement);
		}
	}

	/**
	 * Runs at most once per cacheState. It returns early when state exists or no connection is
	 * set, so a later updateTable keeps the existing options until setParser clears them.
	 */
	private void initState() {
		if (this.cacheState != null || this.connection == null) {
			return;
		}
		final CacheConfig cacheConfig;
		try {
			cacheConfig = CacheConfig.fromSettings(this.connection.getSettings(), toOptionMap(this.parser.getCache().getOptions()), null);
		} catch (Exception ex) {
			// updateTable declares no checked exceptions, so configuration errors are rethrown
			// unchecked, carrying only the message.
			throw new RuntimeException(StringUtils3.getErrorMessage(ex));
		}
		if (StringUtils3.isNullOrEmpty(cacheConfig.tempTableName)) {
			cacheConfig.tempTableName = "cdata_c_temp";
		}
		final SqlCacheStatement cache = this.parser.getCache();
		final SqlCacheStatement sqlCacheStatement = (cache == null) ? new SqlCacheStatement(null) : cache;
		final SqlStatement cacheStatement = sqlCacheStatement.getCacheStatement();
		this.cacheState = new WriteOptions();
		// queryMode is 1 for schema-only statements, 3 for query and pass-through statements, 4
		// for GetDeleted, and 0 otherwise. fetchLive switches to execution mode 2 when queryMode
		// is 1 or lower.
		if (!sqlCacheStatement.isSchemaOnly()) {
			if (cacheStatement instanceof SqlQueryStatement || cacheStatement instanceof SqlPassThroughStatement) {
				this.cacheState.queryMode = 3;
			} else if (cacheStatement instanceof SqlGetDeletedStatement) {
				this.cacheState.queryMode = 4;
			} else {
				this.cacheState.queryMode = 0;
			}
		} else {
			this.cacheState.queryMode = 1;
		}
		// The statement's drop-existing flag, or the config's, sets bit 0 on top of either base
		// value: 58 becomes 59, and 0 becomes 1.
		if (!sqlCacheStatement.isKeepSchema() && cacheConfig.alterSchema) {
			this.cacheState.delimiterChar = 58;
		} else {
			this.cacheState.delimiterChar = 0;
		}
		if (sqlCacheStatement.isDropExisting() || cacheConfig.dropExisting) {
			this.cacheState.delimiterChar |= 0x1;
		}
		// Each flag bit comes from exactly one source. Bit 0 is also set by the statement's
		// truncate flag.
		this.cacheState.flags = 0;
		if (sqlCacheStatement.isTruncate() || cacheConfig.truncate) {
			this.cacheState.flags |= 0x1;
		}
		if (cacheConfig.flagBit2) {
			this.cacheState.flags |= 0x2;
		}
		if (cacheConfig.flagBit4) {
			this.cacheState.flags |= 0x4;
		}
		if (cacheConfig.flagBit8) {
			this.cacheState.flags |= 0x8;
		}
		// retryOnce takes precedence, so with both options set retryCount is 1.
		if (cacheConfig.retryOnce) {
			this.cacheState.retryCount = 1;
		} else if (cacheConfig.retryTwice) {
			this.cacheState.retryCount = 2;
		} else {
			this.cacheState.retryCount = 0;
		}
		this.cacheState.usePaging = false;
		// Overwritten below: when noBatch is set, batchSize becomes 1; for example, a configured
		// batch size of 500 becomes 1.
		this.cacheState.batchSize = cacheConfig.batchSize;
		this.cacheState.timeoutSeconds = cacheConfig.transactionSize;
		this.cacheState.cacheTimeout = cacheConfig.timeout;
		this.cacheState.catalogName = null;
		this.cacheState.verbose = !cacheConfig.quiet;
		this.cacheState.maxRows = cacheConfig.maxRows;
		// True only without a transaction id, which is also the only case where verifyPassthrough
		// checks the transaction size.
		this.cacheState.autoCommit = StringUtils3.isNullOrEmpty(sqlCacheStatement.getTransactionId());
		this.cacheState.batchSize = (cacheConfig.noBatch ? 1 : cacheConfig.batchSize);
		this.cacheState.limit = cacheConfig.limit;
		this.cacheState.offsetLimit = cacheConfig.offsetLimit;
		this.cacheState.fetchSize = cacheConfig.fetchSize;
		this.cacheState.useCache = true;
		this.cacheState.hostName = cacheConfig.tempTableName;
		this.cacheState.secure = cacheConfig.secure;
		this.cacheState.userName = cacheConfig.userName;
		this.cacheState.password = cacheConfig.password;
		this.cacheState.debug = cacheConfig.debug;
		this.cacheState.url = cacheConfig.url;
		this.cacheState.transactional = cacheConfig.transactional;
		this.cacheState.logged = cacheConfig.logged;
		this.cacheState.tempDir = cacheConfig.tempDir;
		this.cacheState.homeDir = cacheConfig.homeDir;
		try {
			// Three-way encoding: an empty option gives 0, a value parsed as true gives 1, and
			// anything else gives 2. A parse exception is ignored, so any field not yet assigned
			// keeps its WriteOptions default.
			this.cacheState.lineNumber = (StringUtils3.isNullOrEmpty(cacheConfig.lineNumberOption) ? 0 : (StringUtils3.parseBoolean(cacheConfig.lineNumberOption, false) ? 1 : 2));
			this.cacheState.count = (StringUtils3.isNullOrEmpty(cacheConfig.countOption) ? 0 : (StringUtils3.parseBoolean(cacheConfig.countOption, false) ? 1 : 2));
		} catch (Exception ex2) {}
	}

	/**
	 * This replaces, in place, each name in names that matches a column name case-insensitively
	 * with that column's alias, and leaves the other names unchanged. A null names array is
	 * returned as null. The columns array must not be empty, since columns[0] is read before any
	 * length check.
	 */
	private static String[] aliasColumns(final ColumnInfo[] columns, final String[] names) {
		if (names == null) {
			return null;
		}
		for (int i = 0; i < names.length; ++i) {
			int j = 0;
			// j ends below columns.length only on a match, which is how the test after the loop
			// tells a match from a miss.
			while (!StringUtils3.equalsIgnoreCase(names[i], columns[j].getColumnName())) {
				++j;
				if (j >= columns.length) {
					break;
				}
			}
			if (j < columns.length) {
				names[i] = columns[j].getColumnAlias();
			}
		}
		return names;
	}

	/**
	 * Fills in the connection's default catalog and schema on the statement's table references,
	 * modifying the statement in place. The SqlParser exists only to hand the statement to the
	 * modifier, so the same object is returned.
	 */
	private SqlCacheStatement applySchemaDefaults(final SqlCacheStatement sqlCacheStatement) throws Exception {
		final SchemaFilterModifier schemaFilterModifier = new SchemaFilterModifier();
		schemaFilterModifier.setDefaultCatalog(this.connection.getCatalogName());
		schemaFilterModifier.setDefaultSchema(this.connection.getSchemaName());
		schemaFilterModifier.setQualifyFlags(7);
		schemaFilterModifier.modify(new SqlParser(null, sqlCacheStatement, StatementType.CACHE));
		return sqlCacheStatement;
	}

	/**
	 * The existence check and the insert share one lock, so two concurrent opens of the same id
	 * cannot both succeed. Ids are compared after toKey normalization. If connect fails, nothing
	 * is stored. The stored access has autocommit off until commitTransaction or
	 * rollbackTransaction ends it. The result is an empty result set.
	 */
	private IResultSet openTransaction(final String transactionId) throws Exception {
		if (StringUtils3.isNullOrEmpty(transactionId)) {
			throw ErrorFactory4.create("ExecutionException", "Transaction Id was missing.", new Object[0]);
		}
		synchronized (CacheStatementExecutor.accessByTransactionId) {
			final String key = StringUtils3.toKey(transactionId);
			if (CacheStatementExecutor.accessByTransactionId.containsKey(key)) {
				throw ErrorFactory4.create("ExecutionException", "Transaction [{0}] is already open.", new Object[] { transactionId });
			}
			final IDataAccess access = this.connection.createDataAccess(true);
			access.connect();
			access.setAutoCommit(false);
			CacheStatementExecutor.accessByTransactionId.put(key, access);
		}
		if (this.logger != null) {
			this.logger.log(3, LogCategory.TRANSACTION.withConnId(this.connection.getConnectionId()), "The transaction '{0}' is opened.", transactionId);
		}
		return new ResultSetBuilder2(this.connection, null).limitRows(0).getResultSet();
	}

	private IResultSet commitTransaction(final String transactionId) throws Exception {
		if (StringUtils3.isNullOrEmpty(transactionId)) {
			throw ErrorFactory4.create("ExecutionException", "Transaction Id was missing.", new Object[0]);
		}
		synchronized (CacheStatementExecutor.accessByTransactionId) {
			final String key = StringUtils3.toKey(transactionId);
			if (!CacheStatementExecutor.accessByTransactionId.containsKey(key)) {
				throw ErrorFactory4.create("ExecutionException", "The transaction [{0}] does not exist.", new Object[] { transactionId });
			}
			final IDataAccess dataAccess = CacheStatementExecutor.accessByTransactionId.get(key);
			// If commit throws, disconnect and remove do not run, so the id stays registered. The
			// same holds for rollback below.
			dataAccess.commitTransaction();
			dataAccess.disconnect();
			CacheStatementExecutor.accessByTransactionId.remove(key);
		}
		if (this.logger != null) {
			this.logger.log(3, LogCategory.TRANSACTION.withConnId(this.connection.getConnectionId()), "The transaction '{0}' is committed.", transactionId);
		}
		return new ResultSetBuilder2(this.connection, null).limitRows(0).getResultSet();
	}

	private IResultSet rollbackTransaction(final String transactionId) throws Exception {
		if (StringUtils3.isNullOrEmpty(transactionId)) {
			throw ErrorFactory4.create("ExecutionException", "Transaction Id was missing.", new Object[0]);
		}
		synchronized (CacheStatementExecutor.accessByTransactionId) {
			final String key = StringUtils3.toKey(transactionId);
			if (!CacheStatementExecutor.accessByTransactionId.containsKey(key)) {
				throw ErrorFactory4.create("ExecutionException", "The transaction [{0}] does not exist.", new Object[] { transactionId });
			}
			final IDataAccess dataAccess = CacheStatementExecutor.accessByTransactionId.get(key);
			dataAccess.rollbackTransaction();
			dataAccess.disconnect();
			CacheStatementExecutor.accessByTransactionId.remove(key);
		}
		if (this.logger != null) {
			this.logger.log(3, LogCategory.TRANSACTION.withConnId(this.connection.getConnectionId()), "The transaction '{0}' is rollbacked.", transactionId);
		}
		return new ResultSetBuilder2(this.connection, null).limitRows(0).getResultSet();
	}

	private IResultSet renameTable(final SqlTable table, final String newTableName) throws Exception {
		if (table == null || StringUtils3.isNullOrEmpty(table.getName()) || StringUtils3.isNullOrEmpty(newTableName)) {
			throw new Exception("Cannot rename table without original name and new name");
		}
		// The rename is expressed as an ALTER TABLE statement, rendered to SQL text, and reparsed
		// into a query for the target access.
		final ReNameTableAction reNameTableAction = new ReNameTableAction(SqlTable.createBuilder(newTableName).build());
		final SqlAlterTableStatement statement = new SqlAlterTableStatement(null);
		statement.setAlterTableAction(reNameTableAction);
		statement.setTable(table);
		final SqlBuilder builder = SqlBuilder.createBuilder();
		builder.setStatement(statement);
		final SQLQuery sqlQuery = new SQLQuery(SqlParser.Parse(builder.build()), 1, null, null);
		if (this.logger != null) {
			this.logger.log(4, LogCategory.QUERY.withConnId(this.connection.getConnectionId()), "Executing SQL: '{0}'.", sqlQuery.getQuery().getOriginal());
		}
		try {
			// Stored in this.statement, the field that cancel reads.
			this.statement = this.getTargetAccess().createStatement(sqlQuery);
			final IResultSet executeQuery = this.getTargetAccess().executeQuery(this.statement, new QueryParameterCollection(), 0);
			if (this.logger != null) {
				this.logger.log(3, LogCategory.QUERY.withConnId(this.connection.getConnectionId()), "Executed SQL: '{0}'.", sqlQuery.getQuery().getOriginal());
			}
			return executeQuery;
		} catch (Exception ex) {
			if (this.logger != null) {
				this.logger.log(1, LogCategory.TRANSACTION.withConnId(this.connection.getConnectionId()), "Error: " + StringUtils3.getErrorMessage(ex));
			}
			throw ex;
		}
	}

	/**
	 * Without a transferAccess, a fresh statement object runs on the connection. Pass-through text
	 * is left unparsed, and statements of other kinds come from the factory. With a
	 * transferAccess, the statement is created there and kept in this.statement for cancel. Both
	 * paths apply cacheState.cacheTimeout.
	 */
	private IResultSet executeRaw(final String query, final QueryParameterCollection queryParameters, final int executionMode, final boolean passThrough) throws Exception {
		if (this.transferAccess == null) {
			BaseStatement2 queryStatement;
			if (passThrough) {
				queryStatement = new PassThroughQuery();
				queryStatement.setConnection(this.connection);
				queryStatement.setParser(new SqlParser(query, null, StatementType.UNPARSED));
				queryStatement.setResultSetType(1);
				// setParser must come before updateTable here as well, so that updateTable sees
				// the pass-through parser just set.
				queryStatement.updateTable();
			} else {
				queryStatement = new SqlStatementFactory().createStatement(this.connection, 1, query);
				if (queryStatement instanceof SelectQueryBase) {
					((SelectQueryBase)queryStatement).setCacheMode(1);
				}
			}
			queryStatement.setTimeout(this.cacheState.cacheTimeout);
			queryStatement.setExecutionMode(executionMode);
			return queryStatement.execute(queryParameters);
		}
		if (passThrough) {
			this.statement = this.transferAccess.createStatement(new SQLQuery(new SqlParser(query, null, StatementType.UNPARSED), 1));
		} else {
			this.statement = this.transferAccess.createStatement(new SQLQuery(SqlParser.Parse(query), 1));
		}
		this.statement.setTimeout(this.cacheState.cacheTimeout);
		// In this path executionMode is not passed; the transfer context takes the locked,
		// enableNull and pooled options instead.
		if (this.captureEnabled && this.transferAccess instanceof JdbcDataAccess) {
			return ((JdbcDataAccess)this.transferAccess).createTransferContext(this.cacheState.locked, this.cacheState.enableNull, this.cacheState.pooled).executeQuery(this.statement, queryParameters);
		}
		return this.transferAccess.executeQuery(this.statement, queryParameters, executionMode);
	}

	/**
	 * Builds the query text, runs it through executeRaw, then layers wrappers from inner to outer:
	 * column override, optional transform, an optional change-handling layer, optional column
	 * filter, optional row cap, and tracking. writeResultSet consumes the outermost layer, and
	 * buildResultSet reports the outcome as one summary row. Elapsed times are logged for
	 * fetching, transforming and caching.
	 */
	private IResultSet fetchLive() throws Exception {
		final long currentTimeMillis = System.currentTimeMillis();
		final AlterHelper bulkTransfer = this.getBulkTransfer();
		final SqlCacheStatement cache = this.parser.getCache();
		int executionMode = this.executionMode;
		String query = null;
		CachedColumns cachedColumns = null;
		boolean b = false;
		final SqlStatement cacheStatement = cache.getCacheStatement();
		// b2 stays true except for a plain single-table SELECT that is not SELECT INTO. Only then
		// is the cached column list passed to ColumnOverrideResultSet. For example, a join keeps
		// b2 true and passes null.
		boolean b2 = true;
		final SqlTable table = cacheStatement.getTable();
		final String tableKey = (table == null) ? null : StringUtils3.normalizeName(table.getFullName());
		if (cacheStatement instanceof SqlQueryStatement) {
			// With state from initState, a query statement has queryMode 1 only when the statement
			// is schema-only, because queries otherwise get 3.
			if (this.cacheState.queryMode <= 1) {
				executionMode = 2;
			}
			if (cacheStatement instanceof SqlSelectStatement && ((SqlSelectStatement)cacheStatement).getTables().size() == 1 && !(cacheStatement instanceof SqlSelectIntoStatement)) {
				b2 = false;
			}
			// Column lists are fetched once per table key per executor, from the same source the
			// query runs on: the connection, or the transferAccess when one is set.
			if (!this.tableColumns.containsKey(tableKey)) {
				if (this.transferAccess == null) {
					this.tableColumns.put(tableKey, new CachedColumns(this.connection.getColumns(table.getCatalog(), table.getSchema(), table.getName())));
				} else {
					this.tableColumns.put(tableKey, new CachedColumns(this.transferAccess.getColumns(table.getCatalog(), table.getSchema(), table.getName(), null)));
				}
			}
			if (!b2) {
				cachedColumns = this.tableColumns.get(tableKey);
			}
			final SqlBuilder builder = SqlBuilder.createBuilder();
			builder.setBuildOptions(this.connection.getBuildOptions());
			builder.setStatement(cacheStatement);
			query = builder.build();
		} else {
			// Pass-through text is sent as is, and b set to true makes executeRaw skip parsing. No
			// column list is cached on this path.
			query = ((SqlPassThroughStatement)cacheStatement).getSqlText();
			b = true;
		}
		final IResultSet executeRaw = this.executeRaw(query, this.parameters, executionMode, b);
		final long currentTimeMillis2 = System.currentTimeMillis();
		if (this.logger != null) {
			this.logger.log(2, LogCategory.CACHE.withConnId(this.connection.getConnectionId()), "Retrieving the live ResultSet is finished. Elapsed time: {0}ms", currentTimeMillis2 - currentTimeMillis);
		}
		final ResultSetWrapper set = new ResultSetWrapper(executeRaw);
		CachedColumns cachedColumns2 = cachedColumns;
		// When ignoreCase and sorted are both set, ColumnOverrideResultSet gets no column list
		// even for a single-table SELECT. The same pair selects RowNumberResultSet further down
		// when capture is on.
		if (this.cacheState.ignoreCase && this.cacheState.sorted) {
			cachedColumns2 = null;
		}
		final IResultSet set2 = new ColumnOverrideResultSet(set, cachedColumns2, this.columnDefinitions, this.cacheState, b2);
		final ITransformEvents transformEvents = this.buildTransformEvents(bulkTransfer);
		IResultSet set3 = set2;
		if (transformEvents != null) {
			final SqlParser sqlParser = new SqlParser(query, cacheStatement, StatementType.SELECT);
			set3 = new TransformedResultSet(transformEvents, sqlParser, set2);
			// The names in cacheState are replaced by the aliases from the transformed metadata,
			// so the column filter and the writer see the same names as the transformed rows.
			this.cacheState.columnNames = aliasColumns(set3.getMetadata(), this.cacheState.columnNames);
		}
		// Compressed output with capture adds RowNumberResultSet only when ignoreCase and sorted
		// are set. Compressed output with locked uses SyncResultSet2 with false and a sync version
		// taken from charset. Other compressed output uses DeletedRowResultSet. Uncompressed
		// output with locked uses SyncResultSet2 with true. A url equal, ignoring case, to
		// SoftDelete uses DeletedRowResultSet. In every other case the rows pass unchanged.
		if (this.cacheState.compressed) {
			if (this.captureEnabled) {
				if (this.cacheState.ignoreCase && this.cacheState.sorted) {
					set3 = new RowNumberResultSet(set3, this.cacheState.separator);
				}
				if (this.logger != null) {
					this.logger.log(2, LogCategory.CACHE.withConnId(this.connection.getConnectionId()), "Change data capture is always employing the soft_delete mechanism whatever the ReplicateOption is set to");
				}
			} else if (this.cacheState.locked) {
				set3 = new SyncResultSet2(set3, this.cacheState.enableNull, this.cacheState.schemaName, this.cacheState.usePaging, false, this.cacheState.pooled);
				((SyncResultSet2)set3).setSyncVersion(this.cacheState.charset);
			} else {
				set3 = new DeletedRowResultSet(set3);
			}
		} else if (this.cacheState.locked) {
			set3 = new SyncResultSet2(set3, this.cacheState.enableNull, this.cacheState.schemaName, this.cacheState.usePaging, true, this.cacheState.pooled);
		} else if (StringUtils3.equalsIgnoreCase(this.cacheState.url, "SoftDelete")) {
			set3 = new DeletedRowResultSet(set3);
		}
		final long currentTimeMillis3 = System.currentTimeMillis();
		if (this.logger != null) {
			this.logger.log(2, LogCategory.CACHE.withConnId(this.connection.getConnectionId()), "Transforming ResultSet is finished. Elapsed time: {0}ms", currentTimeMillis3 - currentTimeMillis2);
		}
		// Applied whenever this table's column list was cached, which includes multi-table queries
		// where b2 is true. Pass-through statements with no table skip it.
		if (tableKey != null && this.tableColumns.get(tableKey) != null) {
			set3 = new FilteredResultSet(set3, this.tableColumns.get(tableKey), this.cacheState.columnNames, this.logger);
		}
		try {
			// The cap sits inside TrackingResultSet, so the tracked maximum time and last key
			// cover only the rows that were let through.
			if (this.connection.rowLimit > 0) {
				set3 = new TrialResultSet(set3, this.connection.rowLimit);
			}
			set3 = new TrackingResultSet(set3, this.cacheState, this.captureEnabled);
			// Java evaluates arguments left to right, so writeResultSet consumes all rows before
			// the tracking values are read from the same TrackingResultSet.
			return buildResultSet(bulkTransfer.writeResultSet(set3, cache.getTable(), this.cacheState), this.connection, ((TrackingResultSet)set3).getLastRecordMaxTime(), ((TrackingResultSet)set3).getLastPrimaryKey());
		}
		catch (Exception ex) {
			if (this.logger != null) {
				this.logger.log(0, LogCategory.CACHE.withConnId(this.connection.getConnectionId()), "Cache failed: " + StringUtils3.getErrorMessage(ex));
			}
			throw ex;
		}
		finally {
			// Close errors are discarded so they cannot replace the write error being rethrown.
			try {
				if (set3 != null) {
					set3.close();
				}
			}
			catch (Exception ex2) {}
			final long currentTimeMillis4 = System.currentTimeMillis();
			if (this.logger != null) {
				this.logger.log(2, LogCategory.CACHE.withConnId(this.connection.getConnectionId()), "Caching is finished. Elapsed time: {0}ms", currentTimeMillis4 - currentTimeMillis);
			}
		}
	}

	/**
	 * If the destination columns cannot be read or the list is empty, no query runs and a summary
	 * from a fresh BatchResult is returned. Otherwise the deleted-row query runs without
	 * pass-through, its rows are tracked, and they are written by the same writer as fetchLive.
	 */
	public IResultSet getDeleted() throws Exception {
		final SqlCacheStatement cache = this.parser.getCache();
		ColumnInfo[] columns;
		try {
			final SqlTable table = cache.getTable();
			columns = this.getTargetAccess().getColumns(table.getCatalog(), table.getSchema(), table.getName(), null);
		}
		catch (Exception ex) {
			columns = null;
		}
		if (columns == null || columns.length == 0) {
			if (this.logger != null) {
				this.logger.log(2, LogCategory.CACHE.withConnId(this.connection.getConnectionId()), "Skipping GetDeleted: The Destination table does not exist.");
			}
			return buildResultSet(new BatchResult(), this.connection, null, null);
		}
		final AlterHelper bulkTransfer = this.getBulkTransfer();
		final SqlGetDeletedStatement sqlGetDeletedStatement = (SqlGetDeletedStatement)cache.getCacheStatement();
		final SqlBuilder builder = SqlBuilder.createBuilder();
		builder.setBuildOptions(this.connection.getBuildOptions());
		builder.setStatement(sqlGetDeletedStatement);
		IResultSet set = this.executeRaw(builder.build(), this.parameters, this.executionMode, false);
		try {
			set = new TrackingResultSet(set, this.cacheState, this.captureEnabled);
			final int mode = this.cacheState.mode;
			// The low bit of mode is flipped only for this one transfer, so the deleted rows are
			// handled in the other write mode. It is put back after the transfer, whether or not
			// the transfer throws.
			this.cacheState.mode ^= 0x1;
			final BatchResult mapping;
			try {
				mapping = bulkTransfer.writeResultSet(set, cache.getTable(), this.cacheState);
			} finally {
				this.cacheState.mode = mode;
			}
			return buildResultSet(mapping, this.connection, ((TrackingResultSet)set).getLastRecordMaxTime(), ((TrackingResultSet)set).getLastPrimaryKey());
		}
		catch (Exception ex2) {
			if (this.logger != null) {
				this.logger.log(0, LogCategory.CACHE.withConnId(this.connection.getConnectionId()), "Delete from Cache failed: " + StringUtils3.getErrorMessage(ex2));
			}
			throw ex2;
		}
		finally {
			try {
				if (set != null) {
					set.close();
				}
			}
			catch (Exception ex3) {}
		}
	}

	/**
	 * Registers this executor with the current time only when no catalogName is set, and returns
	 * the id only in that case. The caller therefore releases only an id it created; a second call
	 * returns null because catalogName now holds the first id.
	 */
	private String generateCacheId() {
		if (StringUtils3.isNullOrEmpty(this.cacheState.catalogName)) {
			final String cacheId = ConnectionRegistry.registerStatement(this, DateTimeValue.current());
			ConnectionRegistry.setEnabled(cacheId, true);
			this.cacheState.catalogName = cacheId;
			return cacheId;
		}
		return null;
	}

	/**
	 * A null or empty id is ignored, which covers the null that generateCacheId returns when it
	 * registered nothing.
	 */
	private void releaseCache(final String cacheId) {
		if (!StringUtils3.isNullOrEmpty(cacheId)) {
			ConnectionRegistry.unregister(cacheId);
		}
	}

	/**
	 * If a data access was given, it must be an AlterHelper. Otherwise the connection opened in
	 * prepare is used.
	 */
	private AlterHelper getBulkTransfer() throws Exception {
		if (this.dataAccess != null) {
			if (this.dataAccess instanceof AlterHelper) {
				return (AlterHelper)this.dataAccess;
			}
			throw new Exception("Unable to cast the DataContext to IBulkTransfer");
		} else {
			if (this.bulkTransfer != null) {
				return this.bulkTransfer;
			}
			throw new Exception("Unable to cast the DataContext to IBulkTransfer");
		}
	}

	/**
	 * Used for the rename statement and for GetDeleted's column lookup, so both act on the same
	 * access the writer uses.
	 */
	private IDataAccess getTargetAccess() throws Exception {
		if (this.dataAccess != null) {
			return this.dataAccess;
		}
		if (this.bulkTransfer instanceof IDataAccess) {
			return (IDataAccess)this.bulkTransfer;
		}
		throw new Exception("Unable to cast the Transfer to IDataAccess");
	}

	/**
	 * Uses the same toKey normalization as openTransaction. It returns null for an empty or
	 * unknown id, and prepare turns that null into an error.
	 */
	private IDataAccess findTransaction(final String transactionId) {
		if (!StringUtils3.isNullOrEmpty(transactionId)) {
			final String key = StringUtils3.toKey(transactionId);
			synchronized (CacheStatementExecutor.accessByTransactionId) {
				if (CacheStatementExecutor.accessByTransactionId.containsKey(key)) {
					return CacheStatementExecutor.accessByTransactionId.get(key);
				}
			}
			return null;
		}
		return null;
	}

	/**
	 * Returns the configured transformEvents unchanged unless maxRows is positive, verbose is on,
	 * or the writer is a BaseConnector. Since verbose is set from not quiet in initState, column
	 * events are added by default. In that branch, dataContext must also be a JdbcDataAccess,
	 * since it is cast without a check. Column events run after any configured events, and the
	 * writer's own events run last.
	 */
	private ITransformEvents buildTransformEvents(final AlterHelper dataContext) {
		ITransformEvents chainedTransformEvents = this.transformEvents;
		final boolean limited = this.cacheState.maxRows > 0 || this.cacheState.verbose;
		final boolean toConnector = dataContext instanceof BaseConnector;
		if (limited || toConnector) {
			final ColumnTransformEvents columnTransformEvents = new ColumnTransformEvents();
			if (limited) {
				columnTransformEvents.setTransformDepth(this.cacheState.maxRows);
				columnTransformEvents.setTransformEnabled(this.cacheState.verbose);
			}
			if (toConnector) {
				String value = null;
				// Reads the target's identifier pattern for use as a naming prefix. Any failure is
				// logged at level 3 and the prefix is simply not set.
				final SQLQuery sqlQuery = new SQLQuery(SqlParser.Parse("SELECT [VALUE] FROM [SYS_SQLINFO] WHERE [NAME] = 'IDENTIFIER_PATTERN'"), 1, null, null);
				IDataStatement statement = null;
				IResultSet rows = null;
				try {
					statement = ((BaseConnector)dataContext).createStatement(sqlQuery);
					rows = ((BaseConnector)dataContext).executeQuery(statement, null, 0);
					if (rows.next()) {
						value = (String)rows.getValue(0, 12);
					}
				} catch (Exception ex) {
					if (this.logger != null) {
						this.logger.log(3, LogCategory.CACHE.withConnId(this.connection.getConnectionId()), " Unable to get the identifier pattern to normalize the column name, error: {0}", StringUtils3.getErrorMessage(ex));
					}
				} finally {
					try {
						if (rows != null) {
							rows.close();
						}
					} catch (Exception ex2) {}
					try {
						if (statement != null) {
							statement.close();
						}
					} catch (Exception ex3) {}
				}
				if (!StringUtils3.isNullOrEmpty(value)) {
					columnTransformEvents.setNamingPrefix(value);
				}
			}
			chainedTransformEvents = ((chainedTransformEvents == null) ? columnTransformEvents : new ChainedTransformEvents(chainedTransformEvents, columnTransformEvents));
			if (((JdbcDataAccess)dataContext).getTransformEvents() != null) {
				chainedTransformEvents = new ChainedTransformEvents(chainedTransformEvents, ((JdbcDataAccess)dataContext).getTransformEvents());
			}
		}
		return chainedTransformEvents;
	}

	/**
	 * Produces one row: max record time, success count, last primary key, error code and error
	 * message. On error, the code is an empty string and the message comes from lastError;
	 * otherwise both are null. rowsAffected is set to successCount, which wrapResultSet later
	 * logs.
	 */
	private static IResultSet buildResultSet(final BatchResult result, final ConnectionContext context, final Object lastRecordMaxTime, final String lastPrimaryKey) throws Exception {
		final Vector<Object> row = new Vector<Object>();
		row.add(lastRecordMaxTime);
		row.add(Integer.valueOf(result.successCount));
		row.add(lastPrimaryKey);
		if (result.lastError != null) {
			row.add("");
			row.add(StringUtils3.getErrorMessage(result.lastError));
		} else {
			row.add(null);
			row.add(null);
		}
		final ColumnInfo[] columns = new ColumnInfo[5];
		int index = 0;
		columns[index++] = columnInfo(0, "LAST_RECORD_MAX_TIME", Types.TIMESTAMP, 0);
		columns[index++] = columnInfo(1, "AFFECTED_ROWS", Types.INTEGER, 0);
		columns[index++] = columnInfo(2, "LAST_PRIMARY_KEY", Types.VARCHAR, 2000);
		columns[index++] = columnInfo(3, "LAST_ERROR_CODE", Types.VARCHAR, 50);
		columns[index++] = columnInfo(4, "LAST_ERROR_MESSAGE", Types.VARCHAR, 2000);
		final Vector<Vector<Object>> rows = new Vector<Vector<Object>>();
		rows.add(row);
		final ValueResultSet resultSet = new ValueResultSet(context, columns, rows);
		resultSet.setRowsAffected(result.successCount);
		resultSet.initialize();
		return resultSet;
	}

	/**
	 * The column name and the label are both set to name, and the catalog, schema and table fields
	 * are empty strings.
	 */
	private static MetaInfo columnInfo(final int ordinal, final String name, final int dataType, final int columnSize) {
		return new MetaInfo(ordinal, "", "", "", "", name, name, dataType, 0, columnSize, 0, 0, false, false, false, true, true, false, false, null, null, null);
	}

	/**
	 * Keys are lowercased and each value is evaluated to a string with an empty-string default.
	 * Duplicate option names keep the last value. A null or empty collection gives a null map, not
	 * an empty one.
	 */
	private static Hashtable<String, String> toOptionMap(final SqlCollection<SqlCacheOption> options) {
		Hashtable<String, String> optionMap = null;
		if (options != null && options.size() > 0) {
			optionMap = new Hashtable<String, String>();
			for (final SqlCacheOption sqlCacheOption : options) {
				optionMap.put(sqlCacheOption.getOpName().toLowerCase(), sqlCacheOption.getOpValue().evaluate().getValueAsString(""));
			}
		}
		return optionMap;
	}
}
