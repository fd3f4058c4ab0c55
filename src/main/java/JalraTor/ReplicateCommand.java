/*
 * Runs a REPLICATE statement, copying rows from the connection's source tables or from a query
 * into a cache database, optionally in time windows over a time-check column, and recording
 * progress in a sync status store. updateTable builds the ReplicateContext options, and prepare
 * turns the statement into ReplicateTarget objects and parses the start and end dates.
 * executeQuery3 then locks each target's cache table and calls replicateBatches. That method
 * builds a data statement for each TimeWindow slice, plus an optional get-deleted statement, runs
 * them through a CacheStatementExecutor and writes a status row after each slice.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.ComparisonType;
import cdata.sql.DbOptions;
import cdata.sql.IDataStatement;
import cdata.sql.ILogger;
import cdata.sql.IResultSet;
import cdata.sql.ITransformEvents;
import cdata.sql.PrimaryKeyInfo;
import cdata.sql.QueryParameter;
import cdata.sql.QueryParameterCollection;
import cdata.sql.RebuildOptions;
import cdata.sql.SQLQuery;
import cdata.sql.SqlAnalyticFormulaColumn;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlCacheOption;
import cdata.sql.SqlCacheStatement;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlCondition;
import cdata.sql.SqlConditionNot;
import cdata.sql.SqlConstantColumn;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlGetDeletedStatement;
import cdata.sql.SqlParser;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlReplicateStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlTokenizer;
import cdata.sql.SqlUtilities;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlWildcardColumn;
import cdata.sql.TableInfo;
import cdata.sql.TransformEventArgs;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

/**
 * Statement handler for REPLICATE; updateTable, verifyPassthrough, prepare, trackQueryStart,
 * executeQuery3 and wrapResultSet override hooks of BaseStatement2, and the options, endDate and
 * cacheConnection fields are shared by every target this command builds.
 */
class ReplicateCommand extends BaseStatement2 {
	/**
	 * Placeholder names that queryMinDate fills in the configured min-date query template.
	 */
	private static final String TABLE_KEY = "table";
	private static final String TIME_CHECK_COLUMN_KEY = "time_check_column";
	private static final String REPLPARAM_KEY = "replparam";
	/**
	 * Fallback temp table name, used when no option layer supplies one.
	 */
	private static final String TEMP_TABLE_NAME = "cdata_r_temp";

	/**
	 * Shared sentinel meaning the target has no time-check column; it is compared by reference,
	 * and getColumn caches it so the lookup runs once per target.
	 */
	private static SqlGeneralColumn NO_COLUMN = new SqlGeneralColumn(null);

	/**
	 * The no-argument form keeps the passthrough capability check in verifyPassthrough switched
	 * on.
	 */
	public ReplicateCommand() {
		this(true);
	}

	public ReplicateCommand(boolean checkPassthrough) {
		this.checkPassthrough = checkPassthrough;
	}

	/**
	 * Builds options in three layers, lowest first: preferences stored in the cache's system info,
	 * the connection's cache options, then the options written in the REPLICATE statement. Any
	 * failure is kept in initError instead of being thrown, and prepare rethrows it, so a bad
	 * option surfaces when the statement runs.
	 */
	@Override
	public void updateTable() {
		super.updateTable();
		try {
			Hashtable<String, String> si = loadSystemInfo(this.openConnection());
			ReplicateContext sysContext = ReplicateCommand.createOptions(si);

			// parseCacheOptions lower-cases the option names and gives null when the statement has
			// no options.
			Hashtable<String, String> oplist = ReplicateCommand.parseCacheOptions(parser.getReplicate().getOptions());
			options = ReplicateContext.create(this.connection.getSettings().getCacheOptions(), oplist, sysContext);
			// We need to make sure we have a temp table name
			if (StringUtils3.isNullOrEmpty(options.tempTableName)) options.tempTableName = ReplicateCommand.TEMP_TABLE_NAME;

			// mergeAlways comes only from the global provider configuration, defaulting to false,
			// and overrides whatever the option layers set.
			options.mergeAlways = DataAccessProvider.optionBuilder.getConfigAsBoolean(DbOptions.MergeAlways, false);
		} catch (Exception ex) {
			this.initError = ex;
		}

		// Zero disables the tolerance check in isWithinTolerance, so a run is only ever skipped if
		// the public field is set to a non-zero value after this.
		cacheTolerance = 0;
	}

	/**
	 * Besides the base checks, rejects the statement when checkPassthrough is on and the
	 * connection lacks capability 64.
	 */
	@Override
	protected void verifyPassthrough() throws Exception {
		super.verifyPassthrough();
		if (this.checkPassthrough && !this.connection.supports(64)) {
			throw this.createOperationException("ReplicationStatement", "REPLICATE");
		}
	}

	/**
	 * Targets are built before the statusOnly check because status-only runs still report one
	 * status result per target.
	 */
	@Override
	protected void prepare() throws Exception {
		if (this.initError != null) throw initError;

		this.logger2 = this.connection.getLogger();
		this.targets = this.buildTargets(this.parser.getReplicate());

		// Status-only runs return here, skipping date parsing and the status table version check.
		if (options.statusOnly) {
			if (!options.noStatus) this.replicateStatus = SyncStatusStore.create(this.connection, this.options);
			return;
		}

		// Parse the replication start and end dates
		this.startDate = null;
		// A blank start date leaves startDate null, so TimeWindow falls back to resolveStartDate
		// for the first window.
		if (!StringUtils3.isNullOrEmpty(options.startDateText)) {
			try {
				this.startDate = DateTimeValue.parse(options.startDateText);
			} catch (Exception e) {
				String error = ErrorFactory4.formatMessage("Failed to parse ReplicateStartDate.");
				error += ErrorFactory4.formatMessage("Error parsing date value [{0}].", new Object[]{options.startDateText});
				throw new Exception(error, e);
			}
		}

		// Without an explicit end, windows stop at the time prepare ran; addTolerance caps each
		// window end at endDate, and TimeWindow.advance stops once an end reaches it.
		if (StringUtils3.isNullOrEmpty(options.endDateText)) {
			this.endDate = DateTimeValue.now();
		} else {
			try {
				this.endDate = DateTimeValue.parse(options.endDateText);
			} catch (Exception e) {
				String error = ErrorFactory4.formatMessage("Failed to parse ReplicateEndDate.");
				error += ErrorFactory4.formatMessage("Error parsing date value [{0}].", new Object[]{options.endDateText});

				throw new Exception(error, e);
			}
		}

		// A skip-deleted flag on the cache clause overrides the option layers and later makes
		// buildDeletedBatch return null.
		if (parser.getCache().isSkipDeleted()) {
			options.skipDeleted = true;
			options.deleteMode = "SkipDelete";
		}

		// With noStatus there is no status store, so replicateBatches loads no saved time and
		// every run is treated as a first run without a delete pass.
		if (!options.noStatus) {
			this.replicateStatus = SyncStatusStore.create(this.connection, this.options);
			// A status table in the old format is refused rather than read.
			if (this.getStatusTable().needsUpgrade()) {
				throw ErrorFactory4.create("ReplicationStatement", "The status table is the old version. Please run the upgrade statement first.", new Object[0]);
			}
		}
	}

	@Override
	protected void trackQueryStart() throws Exception {
		super.trackQueryStart();
		if (this.logger2 != null) this.logger2.log(2, LogCategory.QUERY.withConnId(connection.getConnectionId()), MessageFormatter.format("Executing query: [{0}]", new Object[]{this.parser.getOriginal()}));
	}

	@Override
	protected IResultSet executeQuery3() throws Exception {
		// Status-only mode reports the sum of the row counts from each target's status result
		// instead of replicating.
		if (this.options.statusOnly) {
			int rows = 0;
			for (ReplicateTarget target : this.targets) {
				rows += this.getStatusResult(target.replicateStatement).getRowsAffected();
			}

			return new ResultSetBuilder2(this.connection, null).limitRows(rows).getResultSet();
		}

		String transactionId = null;
		ReplicateTarget target = null;

		this.insertedOrUpdatedRows = 0;
		this.deletedRows = 0;

		try {
			// The returned id is polled by replicateBatches through ConnectionRegistry.isEnabled
			// before each window; once it is disabled the loop stops with 'Operation
			// interrupted.'.
			transactionId = ConnectionRegistry.register(this, DateTimeValue.now());
			ConnectionRegistry.setEnabled(transactionId, true);

			// Targets run one after another, and each holds the lock on its own cache table only
			// while it replicates.
			for (int idx = 0, cnt = this.targets.length; idx < cnt; idx++) {
				target = this.targets[idx];
				AbstractLock lock = null;
				try {
					lock = this.acquireLock(target.getConnection());
					target.replicateBatches(transactionId, this.getParameters2());
				} catch (BusyException e) {
					if (this.logger2 != null) this.logger2.log(4, LogCategory.CACHE.withConnId(connection.getConnectionId()).withCode("Warning"),
							MessageFormatter.format("The [{0}] cache table is locked.", new Object[]{target.getConnection().getName()}));
					continue;
				} catch (Exception e) {
					if (this.logger2 != null) this.logger2.log(1, LogCategory.CACHE.withConnId(connection.getConnectionId()), MessageFormatter.format("Cache failed: {0}", new Object[]{StringUtils3.getErrorMessage(e)}));

					// Errors are tolerated only when continueOnError is set and there is more than
					// one target; a single failing target always fails the statement.
					if (options.continueOnError && targets.length > 1) continue;

					throw e;
				} finally {
					// The finally block releases the lock on the continue paths above as well.
					this.releaseLock(lock);
				}

				// Counts are added only for targets that finished, so a skipped or tolerated
				// failing target contributes zero.
				this.insertedOrUpdatedRows += target.getRowCount();
				this.deletedRows += target.getDeletedCount();
			}
		} catch (Exception ex) {
			if (this.logger2 != null) this.logger2.log(0, LogCategory.REPLICATION.withConnId(connection.getConnectionId()), "Replication Failed. Error: {0}", ExceptionText.describe(ex));
			throw ex;
		} finally {
			// Runs on every exit path, including when register itself failed and transactionId is
			// still null.
			ConnectionRegistry.unregister(transactionId);
		}

		// The result carries only the inserted or updated row count; deletions appear only in the
		// summary logged by wrapResultSet.
		return new ResultSetBuilder2(this.connection, null).limitRows(this.insertedOrUpdatedRows).getResultSet();
	}

	/**
	 * Logs one summary line with the deleted and inserted/updated counts and the time elapsed
	 * since the base class's startTime; the result set is returned unchanged.
	 */
	@Override
	protected IResultSet wrapResultSet(IResultSet resultSet) throws Exception {
		if (this.logger2 != null) {
			String message = MessageFormatter.format("Executed  query: [{0}].  Success: {1} rows deleted {2}  rows inserted/updated ({3} ms).", this.parser.getOriginal(), Integer.valueOf(this.deletedRows),
					Integer.valueOf(this.insertedOrUpdatedRows), Long.valueOf(System.currentTimeMillis() - this.startTime));
			this.logger2.log(1, LogCategory.REPLICATION.withConnId(connection.getConnectionId()), message);
		}
		return resultSet;
	}
	/**
	 * The cache connection is disconnected only when its schema model reports needsConnect, the
	 * case in which openConnection connected it itself; a shared session cache is left open.
	 */
	@Override
	public void close() throws Exception {
		if (cacheConnection != null && cacheConnection.getSchemaModel().needsConnect) {
			cacheConnection.disconnect();
			cacheConnection = null;
		}
		super.close();
	}

	/**
	 * Built once in prepare and walked in order by executeQuery3.
	 */
	private ReplicateTarget[] targets;
	/**
	 * startDate holds the user's replicate start date or null; after a full prepare, endDate is
	 * never null and defaults to the time prepare ran.
	 */
	private DateTimeValue startDate;
	private DateTimeValue endDate;

	/**
	 * Running totals summed over the targets that finished, used for the result and the log
	 * summary.
	 */
	private int insertedOrUpdatedRows;
	private int deletedRows;

	/**
	 * Null when noStatus is set; no status is then loaded or written.
	 */
	private SyncStatusStore replicateStatus;

	public static String SYNC_STATUS_DB_FILE = "cdata_sync_status.db";
	public static final String DERBY_DRIVER_CLASS = "org.apache.derby.jdbc.EmbeddedDriver";

	/**
	 * Each ReplicateTarget copies this reference in its constructor, so updateTable must build it
	 * before any target exists.
	 */
	public ReplicateContext options;
	/**
	 * Minimum gap since the last run below which replication is skipped; see isWithinTolerance.
	 */
	public int cacheTolerance;

	private ILogger logger2;
	/**
	 * Opened lazily by openConnection or injected through setConnection; systemInfoCache holds
	 * what loadSystemInfo read from it, once per command.
	 */
	private CacheConnection cacheConnection;
	private Hashtable<String, String> systemInfoCache;
	private Exception initError;
	private SyncStatusManager statusTable;

	/**
	 * One source replicated into one cache table. Subclasses supply the source statement, the
	 * cache table and the time-check column; this class runs the window loop, builds the data and
	 * delete statements and maps ReplicateContext options onto WriteOptions for each batch.
	 * prepareStatement must run before replicateBatches because the subclass overrides fill in
	 * what buildBatch reads.
	 */
	abstract class ReplicateTarget {
		public SqlTable table;
		public SqlReplicateStatement replicateStatement;

		protected SqlTable sourceTable;
		protected SqlTable cacheTable;
		protected SqlCollection<SqlColumn> columns;
		protected ReplicateCommand owner;
		protected ILogger logger;
		protected ReplicateContext options;

		protected ReplicateTarget(ReplicateCommand owner, SqlTable table) {
			this.owner = owner;
			this.table = table;
			this.logger = this.owner.connection.getLogger();
			this.options = this.owner.options;
			// Defaults to the command's own statement; TableReplicateTarget and createTableTarget
			// replace it with a statement for each table.
			this.replicateStatement = owner.getParser().getReplicate();
		}

		protected int rowCount;
		protected int deletedCount;
		/**
		 * Cached time-check column: null until getColumn resolves it, NO_COLUMN once it is known
		 * there is none.
		 */
		protected SqlColumn column;

		public int getRowCount() {
			return this.rowCount;
		}

		public int getDeletedCount() {
			return this.deletedCount;
		}

		/**
		 * Resets the counters and clears the cached column; the subclass overrides call this last,
		 * after setting up their statements.
		 */
		public void prepareStatement() throws Exception {
			this.rowCount = 0;
			this.deletedCount = 0;
			this.column = null;
		}

		/**
		 * Replicates one target window by window and returns the rows inserted or updated. A saved
		 * status row supplies the last run time and the last modified time, which becomes the
		 * first window's exclusive lower bound, and its presence turns on a get-deleted pass
		 * before each data batch. The status is written after each data batch.
		 */
		public int replicateBatches(String transactionId, QueryParameterCollection qpc) throws Exception {
			DateTimeValue replicateStartDate = DateTimeValue.now();
			this.rowCount = 0;
			this.deletedCount = 0;

			DateTimeValue lastRunTime = null;
			DateTimeValue startDate = null;
			int executed = 0;

			// Drop and truncate runs ignore saved status, so they reload from the beginning and
			// never run delete batches.
			if (owner.replicateStatus != null && !options.dropTable && !options.truncateTable) {
				owner.replicateStatus.loadStatus(replicateStatement);
				if (owner.replicateStatus.next()) {
					executed = 1;
					lastRunTime = owner.replicateStatus.getLastRunTime();
					startDate = owner.replicateStatus.getLastModTime();
				}
			}

			// Returns zero without replicating when the last run is closer than cacheTolerance;
			// with the default tolerance of zero this never happens.
			if (!owner.isWithinTolerance(lastRunTime)) {
				if (this.logger != null) this.logger.log(2, LogCategory.CACHE.withConnId(owner.connection.getConnectionId()),
						"LastModifiedTime, '{0}' is within Cache Tolerance. Skipping Replicate command.", (startDate == null) ? "" : lastRunTime.toString());
				return 0;
			}

			// first stays false for the first batch only, so the block below changes options only
			// from the second batch on.
			boolean first = false;
			TimeWindow tw = this.new TimeWindow(this, startDate);
			CacheStatementExecutor queryExecutor = owner.createQueryExecutor();
			ReplicateBatch dataBatch = this.buildBatch(tw, qpc);
			ReplicateBatch deleteBatch = null;
			// executed is 1 only when a saved status row was found, so a first load runs no delete
			// pass.
			if (executed != 0) {
				deleteBatch = this.buildDeletedBatch(tw);
			}

			try {
				while (dataBatch != null) {
					// if no transactionId, no check and go forward, otherwise check whether transactionId is
					// cancelled
					if ((transactionId != null) && (!ConnectionRegistry.isEnabled(transactionId))) {
						// Checked before each window, so a cancelled run stops between batches and
						// not inside one.
						throw new Exception("Operation interrupted.");
					}

					// The delete pass for a window runs before the data pass for the same window;
					// its errors are swallowed when ignoreDeleteErrors is set.
					if (deleteBatch != null) {
						try {
							this.applyDeleteOptions(queryExecutor, transactionId, deleteBatch);
							this.owner.executeBatch(queryExecutor, deleteBatch);
						} catch (Exception e) {
							if (!options.ignoreDeleteErrors) throw e;
						}
					}

					// applyBatchOptions installs a fresh WriteOptions each time, so the
					// adjustments below must come after it and affect only this batch.
					this.applyBatchOptions(queryExecutor, transactionId, dataBatch);

					// From the second batch on, bit 1 is cleared in queryMode unless appendMode is
					// set, and also in delimiterChar and flags, and errorHandling is turned back
					// on. Example: a drop run uses delimiterChar 59 for the first batch and 58
					// afterwards, and truncate's flags bit 1 is present only in the first batch.
					if (first) {
						if (!queryExecutor.cacheState.appendMode) queryExecutor.cacheState.queryMode &= ~1;

						queryExecutor.cacheState.delimiterChar &= ~1;
						queryExecutor.cacheState.flags &= ~1;
						queryExecutor.cacheState.errorHandling = true;
					}

					// executeBatch returns the AFFECTED_ROWS value the executor reported for this
					// window.
					this.rowCount += this.owner.executeBatch(queryExecutor, dataBatch);

					// A LAST_ERROR_MESSAGE reported by the executor fails the target even though
					// the call returned normally.
					if (!StringUtils3.isNullOrEmpty(dataBatch.errorMessage)) {
						throw new Exception(dataBatch.errorMessage);
					}

					// Update the replicate status after each block is executed.
					if (this.owner.replicateStatus != null) {
						// The status row stores the window's upper bound, or otherwise the newest
						// record time, as the last modified time; see logResult.
						this.owner.logResult(this.replicateStatement, this.rowCount,
								dataBatch.affectedRows,
								replicateStartDate,
								dataBatch.upperBound,
								dataBatch.lastRecordMaxTime,
								dataBatch.errorMessage, column);
					}

					// move to the next block
					if (tw.advance()) {
						// Each window gets a statement built from a fresh clone, so bounds from
						// earlier windows never accumulate.
						dataBatch = this.buildBatch(tw, qpc);
						if (executed != 0) {
							deleteBatch = this.buildDeletedBatch(tw);
						}
					} else {
						// advance returned false because there was no end bound or the end reached
						// endDate, so this was the last batch.
						dataBatch = null;
					}

					// Reset so that each status row carries the start time of its own window.
					replicateStartDate = DateTimeValue.now();

					first = true;
				}
			} catch (Exception ex) {
				// On failure an error status row with the exception text is written for the
				// current window before the exception is rethrown.
				if (dataBatch != null && this.owner.replicateStatus != null) {
					dataBatch.errorMessage = StringUtils3.getErrorMessage(ex);
					this.owner.logResult(this.replicateStatement, this.rowCount, dataBatch.affectedRows, replicateStartDate, dataBatch.upperBound, dataBatch.lastRecordMaxTime,
							dataBatch.errorMessage, column);
				}

				throw ex;
			} finally {
				try {
				    // The executor is closed on every exit, and errors from closing are ignored so
				    // they cannot replace the original exception.
				    queryExecutor.close();
				} catch (Exception ex) {
				}
			}

			return this.rowCount;
		}

		public abstract void getProperty(String columnName) throws Exception;

		public abstract SqlTable getStatement2();

		public abstract SqlStatement getPreparedResult();

		public abstract SqlTable getConnection();

		public abstract SqlColumn getColumn();

		protected abstract CachedColumns getTableMetadata(SqlTable tableName);

		/**
		 * Bounds of the current window over the time-check column, with the comparison used for
		 * each bound. When intervals are off, both bounds stay null and replicateBatches runs one
		 * unbounded batch.
		 */
		class TimeWindow {
			public DateTimeValue start;
			public DateTimeValue end;
			public ComparisonType startComparison;
			public ComparisonType endComparison;

			private ReplicateTarget target;

			/**
			 * The lower bound is chosen in order: the saved last modified time compared with >,
			 * else the user start date compared with >=, else resolveStartDate, also compared with
			 * >=. The upper bound is start plus the interval in minutes through addTolerance;
			 * start 08:00, interval 60 and endDate 08:30 give end 08:30.
			 */
			public TimeWindow(ReplicateTarget target, DateTimeValue maxLastModTime) throws Exception {
				this.target = target;
				this.startComparison = ComparisonType.BIGGER;
				this.endComparison = ComparisonType.SMALLER_EQUAL;

				if (target.useIntervals(maxLastModTime)) {
					this.start = maxLastModTime;
					if (this.start == null) {
						this.startComparison = ComparisonType.BIGGER_EQUAL;
						this.start = target.owner.getReplicateStartDate(target);
					}

					if (this.start == null) {
						this.start = target.owner.resolveStartDate(target);
					}

					if (this.start != null) this.end = target.owner.addTolerance(this.start, target.options.getInterval());
				}
			}

			/**
			 * Moves forward by one interval, making the old end the new exclusive start. Example:
			 * with interval 60 and endDate 10:30, the window 08:00–09:00 becomes 09:00–10:00, then
			 * 10:00–10:30, and then advance returns false because 10:30 is not before endDate.
			 */
			public boolean advance() {
				if (this.end == null) return false;
				if (this.end != null && target.owner.endDate != null) {
					if (this.end.compareTo(target.owner.endDate) >= 0) return false;
				}

				this.start = this.end;
				if (this.start != null) {
					this.startComparison = ComparisonType.BIGGER;
					// addTolerance can return null here, and the last window then has only a lower
					// bound, after which the next advance returns false.
					this.end = target.owner.addTolerance(this.start, target.options.getInterval());
				}

				return true;
			}
		}

		/**
		 * Rebuilds the table from catalog, schema and name only, dropping any alias.
		 */
		protected SqlTable withoutAlias(SqlTable tableName) {
			return SqlTable.createBuilder(tableName.getCatalog(), tableName.getSchema(), tableName.getName()).build();
		}

		/**
		 * Returns the key column names ordered by key sequence, since each name goes to index
		 * getKeySeq() - 1: keys (B, seq 2) and (A, seq 1) give [A, B]. On an error the message is
		 * logged and the array built so far, or null, is returned.
		 */
		protected String[] loadPrimaryKeys(SqlTable table) {
			String[] pks = null;
			try {
				PrimaryKeyInfo[] ks = this.owner.connection.getPrimaryKeys(table.getCatalog(), table.getSchema(), table.getName());
				pks = new String[ks.length];
				for (int i = 0; i < ks.length; i++) {
					pks[ks[i].getKeySeq() - 1] = ks[i].getColumnName();
				}
			} catch (Exception e) {
				if (this.logger != null)
					this.logger.log(2, LogCategory.CACHE.withConnId(owner.connection.getConnectionId()), "ErrorMessage.ERR_GET_PK" + StringUtils3.getErrorMessage(e));
			}
			return pks;
		}

		/**
		 * Returns a column whose output alias has the requested case while the source column name
		 * is kept, so the source is still queried by its own name. Wildcards come back unchanged,
		 * and formula and constant columns change only when they already have an alias.
		 */
		protected SqlColumn applyCaseOptions(SqlColumn column) {
			boolean upper = this.options.upperCase;
			boolean lower = this.options.lowerCase;

			if (upper || lower) {
				if ((column instanceof SqlGeneralColumn) && !(column instanceof SqlWildcardColumn)) {
					String aliasName = column.getColumnName();
					if (column.hasAlias()) {
						aliasName = column.getAlias();
					}

					String updatedAlias = this.applyCase(aliasName, upper, lower);
					return new SqlGeneralColumn(column.getTable(), column.getColumnName(), updatedAlias, column.getValueExpr(), true);
				} else if (column instanceof SqlFormulaColumn) {
					if (column.hasAlias()) {
						String updatedAlias = this.applyCase(column.getAlias(), upper, lower);
						if (column instanceof SqlAnalyticFormulaColumn) {
							column = new SqlAnalyticFormulaColumn(column.getColumnName(), updatedAlias, ((SqlFormulaColumn) column).getParameters(), true,
									((SqlFormulaColumn) column).getOverClause(), ((SqlAnalyticFormulaColumn) column).getNullPolicy());
						} else {
							column = new SqlFormulaColumn(column.getColumnName(), updatedAlias, ((SqlFormulaColumn) column).getParameters(), true,
									((SqlFormulaColumn) column).getOverClause());
						}
					}
				} else if (column instanceof SqlConstantColumn) {
					if (column.hasAlias()) {
						String updatedAlias = this.applyCase(column.getAlias(), upper, lower);
						column = new SqlConstantColumn(updatedAlias, (SqlValueExpression) ((SqlConstantColumn) column).getExpr());
					}
				}
			}

			return column;
		}

		/**
		 * Applies the same case rule to catalog, schema and name and rebuilds the table without an
		 * alias; with neither option set, the original object is returned.
		 */
		protected SqlTable applyCaseOptionsToTable(SqlTable tbl) {
			boolean upper = this.options.upperCase;
			boolean lower = this.options.lowerCase;

			if (!upper && !lower) return tbl;

			String catalog = this.applyCase(tbl.getCatalog(), upper, lower);
			String schema = this.applyCase(tbl.getSchema(), upper, lower);
			String tableName = this.applyCase(tbl.getName(), upper, lower);

			return SqlTable.createBuilder(catalog, schema, tableName).build();
		}
		/**
		 * Upper case wins when both options are set; null or empty values pass through unchanged.
		 */
		private String applyCase(String value, Boolean upper, Boolean lower) {
			String updatedValue = value;
			if (StringUtils3.isNullOrEmpty(value)) return updatedValue;

			if (upper) {
				updatedValue = updatedValue.toUpperCase();
			} else if (lower) {
				updatedValue = updatedValue.toLowerCase();
			}
			return updatedValue;
		}

		private String cachedQuery;
		/**
		 * Renders the replicate statement as SQL text with the SQLite build options once and
		 * caches it; with no replicate statement the result is null.
		 */
		private String getResultSetType() throws Exception {
			if (this.cachedQuery == null && this.replicateStatement != null) {
				SqlBuilder builder = SqlBuilder.createBuilder();
				builder.setBuildOptions(RebuildOptions.SQLite);
				builder.setStatement(this.replicateStatement);

				this.cachedQuery = builder.build();
			}

			return this.cachedQuery;
		}

		/**
		 * Decides whether the time range is split into windows. Splitting is off when noIntervals
		 * is set or there is no time-check column, always on for selects over several tables, and
		 * off on a first run, when there is no saved time, for tables named in the
		 * IgnoreIntervalsOnInitialReplicate setting, matched case-insensitively by bare table
		 * name.
		 */
		private boolean useIntervals(DateTimeValue lastModTime) throws Exception {
			if (options.noIntervals) return false;
			if (this.getColumn() == ReplicateCommand.NO_COLUMN) return false;


			SqlStatement stmt = this.getPreparedResult();
			if (stmt instanceof SqlSelectStatement && ((SqlSelectStatement)stmt).getTables().size() > 1) {
				return true;
			}

			// Tables configured here are replicated without intervals on the first run
			if (lastModTime == null) {
				String tableName = stmt.getTable().getName().toLowerCase();
				String[] tables = DataAccessProvider.optionBuilder.getConfigAsStringArray(DbOptions.IgnoreIntervalsOnInitialReplicate);
				if (tables != null) {
					for (String table : tables) {
						if (table.toLowerCase().equals(tableName)) return false;
					}
				}
			}

			return true;
		}

		private ReplicateBatch buildBatch(TimeWindow window, QueryParameterCollection ep) throws Exception {
			// No columns selected: nothing to replicate
			if (this.getPreparedResult().getColumns().size() == 0) return null;

			SqlCacheStatement cacheStatement = new SqlCacheStatement(null);
			cacheStatement.setTable(this.getConnection());

			SqlStatement stmt = (SqlStatement) this.getPreparedResult().clone();
			SqlColumn col = this.getColumn();
			if (col != ReplicateCommand.NO_COLUMN) {
				// Rejects any user WHERE condition that references the time-check column, since
				// the window bounds filter on that column.
				this.checkWhereColumns(this.getPreparedResult().getCriteria(), col.getColumnName());

				if (window.start != null) {
					SqlExpression startExpr = new SqlValueExpression("@" + ReplicateCommand.REPLPARAM_KEY + "1");
					stmt.addCondition(new SqlCriteria(col, window.startComparison, startExpr));

					// An end bound is added only together with a start bound, which matches
					// toParameters adding replparam2 only after replparam1.
					if (window.end != null) {
						SqlExpression endExpr = new SqlValueExpression("@" + ReplicateCommand.REPLPARAM_KEY + "2");
						stmt.addCondition(new SqlCriteria(col, window.endComparison, endExpr));
					}
				}
			}

			cacheStatement.setCacheStatement(stmt);

			SqlBuilder builder = SqlBuilder.createBuilder();
			builder.setStatement(cacheStatement);

			SqlParser parser = SqlParser.Parse(builder.build());
			return new ReplicateBatch(parser, window.start, window.end, ep);
		}

		/**
		 * Builds a get-deleted request for the same window or returns null. The checks below
		 * return null when the ReplicationSupportDeleted setting is off, the window has no lower
		 * bound, deletes are skipped, drop or truncate is requested, there is no time-check
		 * column, the source spans several tables, or the table info sets SupportGetDeleted to
		 * false. A missing SupportGetDeleted value counts as true.
		 */
		private ReplicateBatch buildDeletedBatch(TimeWindow window) throws Exception {
			boolean allowDeleted = DataAccessProvider.optionBuilder.getConfigAsBoolean(DbOptions.ReplicationSupportDeleted, false);
			if (!allowDeleted) return null;

			// Without a lower bound there is no window to check for deletions
			if (window.start == null) return null;

			if (options.skipDeleted || StringUtils3.equalsIgnoreCase(options.deleteMode, "SkipDelete")
						|| options.dropTable || options.truncateTable) {
				// Only the skip-delete cases are logged; drop and truncate return null silently.
				if ((options.skipDeleted || StringUtils3.equalsIgnoreCase(options.deleteMode, "SkipDelete")) && this.logger != null)
					this.logger.log(2, LogCategory.CACHE.withConnId(owner.connection.getConnectionId()),
							"The GetDeleted is skipped because the user specifies SKIP_DELETED or the destination provider doesn't support delete operation at all.");

				return null;
			}

			SqlColumn col = this.getColumn();
			if (col == ReplicateCommand.NO_COLUMN) return null;

			SqlTable tbl = this.getStatement2();
			if (tbl == null) return null;

			// findTableInfo throws when the table is neither a table nor a view, which fails the
			// whole target.
			TableInfo info = owner.findTableInfo(tbl);
			if (info != null && !StringUtils3.toBoolean(info.getExtraInfo("SupportGetDeleted"), true))
				return null;

			if (tbl.hasAlias()) tbl = SqlTable.createBuilder(tbl.getCatalog(), tbl.getSchema(), tbl.getName()).build();
			SqlGetDeletedStatement getDeleted = new SqlGetDeletedStatement(null);
			getDeleted.setTable(tbl);

			SqlExpression startExpr = new SqlValueExpression("@" + ReplicateCommand.REPLPARAM_KEY + "1");
			getDeleted.setCriteria(new SqlCriteria(col, window.startComparison, startExpr));

			if (window.end != null) {
				SqlExpression endExpr = new SqlValueExpression("@" + ReplicateCommand.REPLPARAM_KEY + "2");
				getDeleted.addCondition(new SqlCriteria(col, window.endComparison, endExpr));
			}

			SqlCacheStatement cacheStatement = new SqlCacheStatement(null);
			cacheStatement.setTable(this.getConnection());
			cacheStatement.setCacheStatement(getDeleted);

			SqlBuilder builder = SqlBuilder.createBuilder();
			SqlParser parser = SqlParser.Parse(builder.build(cacheStatement));

			// Delete batches carry no user parameters, only the window bounds.
			return new ReplicateBatch(parser, window.start, window.end, null);
		}

		/**
		 * Points the shared executor at this batch and gives it a fresh WriteOptions from
		 * applyOptions. Drop and truncate turn off errorHandling, and incremental is set only when
		 * the window has an upper bound. Key columns come from the executor's current options when
		 * these have them, otherwise from loadPrimaryKeys on the source table.
		 */
		private void applyBatchOptions(CacheStatementExecutor queryExecutor, String transactionId, ReplicateBatch batch) {
			if (batch == null) return;

			queryExecutor.setConnection(owner.connection);
			queryExecutor.setParser(batch.parser);
			queryExecutor.setColumnDefinitions(this.replicateStatement.getColumnDefinitions());
			queryExecutor.setExecutionMode(1);
			queryExecutor.setTransformEvents(owner.connection.getTransformEvents());

			queryExecutor.setDataAccess(this.owner.cacheConnection);

			WriteOptions cs = new WriteOptions();
			this.applyOptions(cs);

			if (options.dropTable || options.truncateTable) {
				cs.errorHandling = false;
			}

			// Further override ConnectionSettings after options were applied
			cs.transactionId = transactionId;
			cs.incremental = batch.upperBound != null;
			if (queryExecutor.cacheState != null && queryExecutor.cacheState.columnNames != null)
				cs.columnNames = queryExecutor.cacheState.columnNames;
			else
				cs.columnNames = this.loadPrimaryKeys(this.getStatement2());
			queryExecutor.cacheState = cs;

			// Called only after the parser, connection, data access and options have all been set.
			queryExecutor.updateTable();
		}

		/**
		 * The same setup as applyBatchOptions, but queryMode is forced to 4 and incremental is
		 * always on, and neither column definitions nor key columns are set.
		 */
		private void applyDeleteOptions(CacheStatementExecutor queryExecutor, String transactionId, ReplicateBatch batch) {
			if (batch == null) return;

			queryExecutor.setConnection(owner.connection);
			queryExecutor.setParser(batch.parser);
			queryExecutor.setExecutionMode(1);
			queryExecutor.setTransformEvents(owner.connection.getTransformEvents());

			queryExecutor.setDataAccess(this.owner.cacheConnection);

			WriteOptions cs = new WriteOptions();
			this.applyOptions(cs);

			// Force delete option
			cs.queryMode = 4;
			cs.transactionId = transactionId;
			cs.incremental = true;
			queryExecutor.cacheState = cs;

			queryExecutor.updateTable();
		}

		/**
		 * Walks combined conditions and NOT wrappers recursively down to single criteria and
		 * checks both sides of each; a null expression, such as a statement without WHERE, passes.
		 */
		private void checkWhereColumns(SqlExpression exp, String dateColName) throws Exception {
			if (exp == null) return;

			if (exp instanceof SqlCondition) {
				SqlCondition sc = (SqlCondition) exp;
				checkWhereColumns(sc.getLeft(), dateColName);
				checkWhereColumns(sc.getRight(), dateColName);
			} else if (exp instanceof SqlConditionNot) {
				checkWhereColumns(((SqlConditionNot) exp).getCondition(), dateColName);
			} else if (exp instanceof SqlCriteria) {
				this.rejectColumn(((SqlCriteria) exp).getLeft(), dateColName);
				this.rejectColumn(((SqlCriteria) exp).getRight(), dateColName);
			}
		}

		/**
		 * Throws when the expression is a column whose name equals the time-check column, ignoring
		 * case; values and other expressions pass.
		 */
		private void rejectColumn(SqlExpression left, String dateColName) throws ConnectorException {
			if (left != null && left instanceof SqlColumn) {
				if (StringUtils3.equalsIgnoreCase(((SqlColumn) left).getColumnName(), dateColName)) {
					throw ErrorFactory4.create("ReplicationException", "The column [{0}] is not allowed in the WHERE clause of a replication", new Object[]{dateColName});
				}
			}
		}

		/**
		 * Maps ReplicateContext options onto a WriteOptions. delimiterChar is 59 whenever
		 * dropTable is set, 58 for alterSchema alone and 0 otherwise. flags gets bit 1 for
		 * truncate without drop, 2 for ghost columns, 4 for force download and 8 for force
		 * attachments, so truncate plus ghost columns gives 3. columnCase is 1 for upper, 2 for
		 * lower and 0 for neither, and upper wins.
		 */
		private void applyOptions(WriteOptions cs) {
			ReplicateContext options = this.options;

			cs.queryMode = 3;
			if (options.alterSchema && options.dropTable) {
				cs.delimiterChar = 59;
			} else if (options.alterSchema && !options.dropTable) {
				cs.delimiterChar = 58;
			} else if (!options.alterSchema && options.dropTable) {
				cs.delimiterChar = 59;
			} else {
				cs.delimiterChar = 0;
			}

			cs.flags = 0;
			if (options.truncateTable && !options.dropTable) cs.flags |= 1;
			if (options.ghostColumns) cs.flags |= 2;
			if (options.forceDownload) cs.flags |= 4;
			if (options.forceAttachments) cs.flags |= 8;
			if (options.upperCase) cs.columnCase = 1;
			else if (options.lowerCase) cs.columnCase = 2;
			else cs.columnCase = 0;

			if (options.warnings != null) {
				for (int idx = 0; idx < options.warnings.length; idx++) {
					// Only the DATA_TRUNCATE warning name is recognised, case-insensitively; other
					// names are ignored.
					if (StringUtils3.equalsIgnoreCase(options.warnings[idx], "DATA_TRUNCATE")) cs.warningFlags |= 1;
				}
			}

			cs.insertErrorMode = (options.failOnError) ? 0 : 1;

			cs.batchSize = options.batchSize;
			cs.dryRun = false;

			cs.errorTable = options.errorTable;
			cs.commandTimeout = options.commandTimeout;
			cs.replication = true;
			cs.errorHandling = true;
			cs.autoCommit = options.autoCommit;
			cs.indexes = options.indexes;
			cs.uniqueKeys = options.uniqueKeys;

			cs.timeCheckColumn = (this.getColumn() == ReplicateCommand.NO_COLUMN) ? null : this.getColumn().getColumnName();
			cs.recordStatus = options.recordStatus;
			// Cleared here and set by the callers after applyOptions returns.
			cs.transactionId = null;
			cs.useTransactions = (options.noTransactions) ? false : true;
			cs.tempTableName = options.tempTableName;
			cs.mergeAlways = options.mergeAlways;
			cs.columnMappings = options.columnMappings;
			cs.typeMappings = options.typeMappings;
			cs.dataTypes = options.dataTypes;
			cs.deleteMode = options.deleteMode;
			cs.appendMode = options.appendMode;
		}
	}

	/**
	 * Replicates one named source table into a cache table with the same bare name; the time-check
	 * column is the first configured name found among the table's columns.
	 */
	class TableReplicateTarget extends ReplicateTarget {
		private CachedColumns columnInfo;
		private SqlSelectStatement selectStatement;

		public TableReplicateTarget(ReplicateCommand owner, SqlTable table) {
			super(owner, table);
			this.replicateStatement = new SqlReplicateStatement(null);
			this.replicateStatement.setTable(table);
			this.replicateStatement.setOptions(owner.getParser().getReplicate().getOptions());
			this.replicateStatement.setColumnDefinitions(owner.getParser().getReplicate().getColumnDefinitions());
		}

		@Override
		public void prepareStatement() throws Exception {
			// Load the table's columns
			this.columnInfo = this.owner.loadColumns(this.table);
			this.sourceTable = this.withoutAlias(table);
			this.columns = new SqlCollection<SqlColumn>();

			// With no excluded columns the select uses *; otherwise it lists every non-pseudo
			// column, so that getProperty can remove the excluded ones by name.
			if (((SqlReplicateStatement) this.owner.getParser().getStatement()).getExcludedColumns().isEmpty()) {
				this.columns.add(this.applyCaseOptions(new SqlWildcardColumn()));
			} else {
				for (ColumnInfo ci : this.columnInfo.toArray()) {
					if (!StringUtils3.toBoolean(ci.getExtraInfo("IsPseudoColumn"), false)) {
						SqlTable tb = this.withoutAlias(this.table);
						SqlGeneralColumn sqlColumn = new SqlGeneralColumn(tb, ci.getColumnName());
						this.columns.add(this.applyCaseOptions(sqlColumn));
					}
				}
			}

			selectStatement = new SqlSelectStatement(null);
			selectStatement.setTable(this.sourceTable);
			selectStatement.setColumns(this.columns);

			// The cache table takes only the source table's name, dropping catalog and schema,
			// with the case options applied.
			cacheTable = this.applyCaseOptionsToTable(SqlTable.createBuilder(table.getName()).build());

			// The base call runs last and clears the cached time-check column, so the column is
			// resolved against the loaded metadata on first use.
			super.prepareStatement();
		}
		@Override
		public void getProperty(String columnName) throws Exception {
			SqlColumn targetColumn = this.findColumn(columnName);
			if (targetColumn == null) return;

			this.columns.remove(targetColumn);
		}

		@Override
		public SqlTable getStatement2() {
			return this.sourceTable;
		}

		@Override
		public SqlStatement getPreparedResult() {
			return this.selectStatement;
		}

		@Override
		public SqlTable getConnection() {
			return this.cacheTable;
		}

		@Override
		public SqlColumn getColumn() {
			// Resolved once: the configured time-check names are tried in order and the first one
			// present in the table wins, otherwise NO_COLUMN is cached.
			if (this.column == null) {
				String[] cols = ConnectionStringParser.getTimeCheckColumns(this.owner.connection, this.table, this.owner.logger2);
				// The argument does not matter here, because this target always answers with its
				// own column info.
				CachedColumns columns = this.getTableMetadata((SqlTable) null);
				for (String colName : cols) {
					if (columns.hasColumn(colName)) {
						column = new SqlGeneralColumn(colName);
						break;
					}
				}
				if (this.column == null) this.column = ReplicateCommand.NO_COLUMN;
			}

			return this.column;
		}

		@Override
		protected CachedColumns getTableMetadata(SqlTable table) {
			return this.columnInfo;
		}
		/**
		 * Matches column names ignoring case and returns the first match.
		 */
		private SqlColumn findColumn(String columnName) {
			for (SqlColumn col : this.columns) {
				if (StringUtils3.equalsIgnoreCase(columnName, col.getColumnName())) return col;
			}

			return null;
		}
	}

	/**
	 * Replicates the result of a statement into the cache table named by the replicate statement.
	 * The statement may span several source tables, whose metadata is kept by lower-cased table
	 * name, and the time-check column may come from any of them.
	 */
	class QueryReplicateTarget extends ReplicateTarget {
		private SqlStatement statement;
		private Hashtable<String, CachedColumns> columnLists;

		public QueryReplicateTarget(ReplicateCommand owner, String tableName, SqlStatement stmt) {
			super(owner, SqlTable.createBuilder(tableName).build());
			this.statement = stmt;
		}

		@Override
		public void prepareStatement() throws Exception {
			// Load all of the table columns
			this.columnLists = this.owner.getSourceTableMetadata(this.statement);
			this.columns = new SqlCollection<SqlColumn>();

			for (SqlColumn col : this.statement.getColumns()) {
				col = (SqlColumn)col.clone(); // don't change alias on current one
				this.columns.add(this.applyCaseOptions(col));
			}

			// The cache table is the replicate statement's target table, with the case options
			// applied.
			this.cacheTable = this.applyCaseOptionsToTable(this.replicateStatement.getTable());
			super.prepareStatement();
		}

		/**
		 * Column exclusion does not apply to query targets, so excluded columns are ignored.
		 */
		@Override
		public void getProperty(String columnName) throws Exception {
		}

		/**
		 * Returns null for a select over several tables, which makes buildDeletedBatch skip the
		 * delete pass.
		 */
		@Override
		public SqlTable getStatement2() {
			if (this.statement instanceof SqlSelectStatement && ((SqlSelectStatement)this.statement).getTables().size() > 1) {
				return null;
			}
			return this.statement.getTable();
		}

		@Override
		public SqlStatement getPreparedResult() {
			return this.statement;
		}

		@Override
		public SqlTable getConnection() {
			return this.cacheTable;
		}

		/**
		 * For each source table, takes the first configured time-check name that exists in that
		 * table and stops there. A pseudo column maps to its underlying name; otherwise the column
		 * has to be selected, directly or through a matching wildcard, and an unselected match
		 * gives nothing for that table. The column is qualified with its table only when there are
		 * several tables.
		 */
		@Override
		public SqlColumn getColumn() {
			if (this.column == null) {
				SqlStatement stmt = this.getPreparedResult();
				SqlCollection<SqlTable> tables;
				if (stmt instanceof SqlSelectStatement) {
					tables = ((SqlSelectStatement) stmt).getTables();
				} else {
					tables = new SqlCollection<SqlTable>();
					tables.add(stmt.getTable());
				}

				for (SqlTable table : tables) {
					String[] cols = ConnectionStringParser.getTimeCheckColumns(owner.connection, table, this.logger);
					CachedColumns columns = this.getTableMetadata(table);
					for (String colName : cols) {
						if (!columns.hasColumn(colName)) continue;

						boolean isPseudo = false;
						try {
							isPseudo = StringUtils3.toBoolean(columns.getExtraInfo(colName, "IsPseudoColumn"), false);
						} catch (Exception e) {
							if (this.logger != null) this.logger.log(2, LogCategory.REPLICATION.withConnId(owner.connection.getConnectionId()), StringUtils3.getErrorMessage(e));
						}

						if (isPseudo) {
							try {
								String underlyingColumnName = columns.getColumnName(colName);
								column = new SqlGeneralColumn(tables.size() > 1 ? table : null, underlyingColumnName);
							} catch (ConnectorException e) {
								if (this.logger != null) this.logger.log(2, LogCategory.REPLICATION.withConnId(owner.connection.getConnectionId()), StringUtils3.getErrorMessage(e));

							}
							break;
						}

						// Looks the name up in the select list through the table's alias.
						SqlColumn selColumn = stmt.getResolvedColumn(table.getAlias(), colName);
						if (selColumn != null) {
							this.column = new SqlGeneralColumn(selColumn.getColumnName());
							break;
						}
						else if (this.hasWildcardFor(stmt, table)) {
							try {
								String underlyingColumnName = columns.getColumnName(colName);
								column = new SqlGeneralColumn(tables.size() > 1 ? table : null, underlyingColumnName);
							} catch (ConnectorException e) {
								if (this.logger != null) this.logger.log(2, LogCategory.REPLICATION.withConnId(owner.connection.getConnectionId()), StringUtils3.getErrorMessage(e));
							}
							break;
						}

						// Reached when the name exists in the table but is not selected, so this
						// table gives no column.
						break;
					}
				}

				if (this.column == null) this.column = ReplicateCommand.NO_COLUMN;
			}

			return this.column;
		}

		/**
		 * Returns null for a table whose lower-cased name was not loaded.
		 */
		@Override
		protected CachedColumns getTableMetadata(SqlTable table) {
			String tableName = table.getName().toLowerCase();
			if (this.columnLists.containsKey(tableName)) {
				return this.columnLists.get(tableName);
			}
			return null;
		}

		/**
		 * An unqualified * matches any table; a qualified t.* matches when t resolves to a table
		 * with the same name, ignoring case.
		 */
		private boolean hasWildcardFor(SqlStatement tableDesc, SqlTable table) {
			for (SqlColumn col : tableDesc.getColumns()) {
				if (col instanceof SqlWildcardColumn) {
					SqlTable sqlTable = col.getTable();
					if (sqlTable == null) return true;


					if (StringUtils3.equalsIgnoreCase(tableDesc.getResolvedTable(sqlTable.getName()).getName(), table.getName())) return true;
				}
			}
			return false;
		}
	}

	/**
	 * One parsed statement for one window, plus the summary values read back after it runs; both
	 * bounds are null for an unbounded batch.
	 */
	class ReplicateBatch {
		public final SqlParser parser;
		public final DateTimeValue lowerBound;
		public final DateTimeValue upperBound;

		public DateTimeValue lastRecordMaxTime;
		public int affectedRows;
		public String errorMessage;
		public QueryParameterCollection queryParameters;

		public ReplicateBatch(SqlParser parser, DateTimeValue lowerBound, DateTimeValue upperBound, QueryParameterCollection  queryParameters) {
			this.parser = parser;
			this.lowerBound = lowerBound;
			this.upperBound = upperBound;
			this.lastRecordMaxTime = null;
			this.affectedRows = 0;
			this.errorMessage = null;
			this.queryParameters = queryParameters;
		}

		/**
		 * Copies the user parameters and appends replparam1 and replparam2 for the bounds, both
		 * with type 93; an upper bound without a lower one is never added, since buildBatch then
		 * writes neither placeholder.
		 */
		public QueryParameterCollection toParameters() {
			QueryParameterCollection parms = new QueryParameterCollection();
			if (this.queryParameters != null) {
				for (QueryParameter parmeter : this.queryParameters) {
					parms.add(parmeter);
				}
			}

			if (this.lowerBound != null) {
				parms.add(new QueryParameter(ReplicateCommand.REPLPARAM_KEY + "1", 93, this.lowerBound));
				if (this.upperBound != null) {
					parms.add(new QueryParameter(ReplicateCommand.REPLPARAM_KEY + "2", 93, this.upperBound));
				}
			}
			return parms;
		}
	}

	/**
	 * Reads the summary row of a cache execution. Only the first row is read and columns are found
	 * by name, so a missing column or an empty result leaves the defaults: null time, zero rows
	 * and a null message.
	 */
	class ReplicateResultReader {
		public DateTimeValue lastRecordMaxTime;
		public int affectedRows;
		public String errorMessage;

		private IResultSet resultSet;

		public ReplicateResultReader(IResultSet resultSet) {
			this.resultSet = resultSet;
		}

		public void readResult() throws Exception {
			if (!this.resultSet.next()) return;

			CachedColumns columns = new CachedColumns(this.resultSet.getMetadata());

			int index = columns.indexOf("LAST_RECORD_MAX_TIME", null);
			if (index > -1) {
				Object ds = this.resultSet.getValue(index, 93);
				if (ds != null) {
					// The time can come back as a Timestamp or a DateTimeValue; any other type is
					// ignored.
					if (ds instanceof Timestamp) {
						this.lastRecordMaxTime = new DateTimeValue((Timestamp)ds);
					} else if (ds instanceof DateTimeValue) {
						this.lastRecordMaxTime = (DateTimeValue)ds;
					}
				}
			}

			index = columns.indexOf("AFFECTED_ROWS", null);
			if (index > -1) {
				Object ds = this.resultSet.getValue(index, 4);
				if (ds != null) this.affectedRows = (Integer) ds;
			}

			index = columns.indexOf("LAST_ERROR_MESSAGE", null);
			if (index > -1) this.errorMessage = (String) this.resultSet.getValue(index, 12);
		}
	}

	/**
	 * Does nothing when the connection has no transform event handler.
	 */
	public void fireTransformEvent(TransformEventArgs args) throws Exception {
		ITransformEvents transformEvents = this.connection.getTransformEvents();
		if (transformEvents != null) transformEvents.fireTransformSchema(args);
	}

	public void setConnection(CacheConnection  connection) {
		this.cacheConnection = connection;
	}

	/**
	 * Returns the cache connection, creating it on first use: a session cache that reports
	 * needsConnect is connected and kept, and close later disconnects it; otherwise the session
	 * cache obtained with false is used.
	 */
	public CacheConnection  openConnection() throws Exception {
		if (this.cacheConnection == null) {
			CacheConnection  tempConnection = this.connection.getSessionCache(true);
			if (tempConnection.getSchemaModel().needsConnect) {
				this.cacheConnection = tempConnection;
				this.cacheConnection.connect();
			} else {
				this.cacheConnection = this.connection.getSessionCache(false);
			}
		}

		return this.cacheConnection;
	}

	/**
	 * Every batch runs through this overridable hook.
	 */
	protected IResultSet executeQuery(CacheStatementExecutor executor, QueryParameterCollection qpc) throws Exception {
		return executor.execute(qpc);
	}

	/**
	 * Writes one status row. On success the last modified time is the window's upper bound, else
	 * the newest record time reported, else the batch start time when there is a time-check column
	 * and rows were affected, otherwise null. A window ending at 09:00 therefore stores 09:00
	 * whatever records it saw. The status is S with 'Records affected: n', or E with the error
	 * text.
	 */
	private void logResult(SqlReplicateStatement command, int rowCount, int affectedRows, DateTimeValue startDate, DateTimeValue upperBound, DateTimeValue lastRecordMaxTime,
			String errorMessage, SqlColumn column) throws Exception {
		DateTimeValue lastModifiedTime = null;
		String status;
		String response;
		if (StringUtils3.isNullOrEmpty(errorMessage)) {
			if (upperBound != null) lastModifiedTime = upperBound;
			if (lastModifiedTime == null && lastRecordMaxTime != null) lastModifiedTime = lastRecordMaxTime;
			if (lastModifiedTime == null && column != ReplicateCommand.NO_COLUMN && affectedRows > 0) lastModifiedTime = startDate;

			status = "S";
			response = "Records affected: " + rowCount;
		} else {
			status = "E";
			response = errorMessage;
		}

		this.replicateStatus.upsertStatus(command, lastModifiedTime, startDate, status, response, rowCount, "");
	}

	/**
	 * Turns the REPLICATE statement into targets in one of three ways: all tables and views of the
	 * connection minus the ReplicationSkipTables setting, the explicitly included tables, or the
	 * statement's own table or query. A non-empty table prefix makes table targets into query
	 * targets whose cache table is the prefix plus the name. Every target is prepared before
	 * exclusions are applied.
	 */
	private ReplicateTarget[] buildTargets(SqlReplicateStatement command) throws Exception {
		ReplicateTarget target = null;
		List<ReplicateTarget> targetList = new ArrayList<ReplicateTarget>();
		String ruuidColumn = this.options.tablePrefix;

		if (command.isReplicateAllQuery()) {

			// Catalog and schema are kept only when the connection supports several of them, so
			// names from other sources stay unqualified.
			boolean supportCatalogs = this.connection.supports(DbOptions.SupportsMultipleCatalogs);
			boolean supportSchemas = this.connection.supports(DbOptions.SupportsMultipleSchemas);

			// List tables meta information
			TableInfoList tables = this.connection.listTables(null, null, null);
			for (TableInfo tbl : tables.toArray()) {
				SqlTable sqlTable = SqlTable.createBuilder((supportCatalogs ? tbl.getCatalogName() : null),
						(supportSchemas ? tbl.getSchemaName() : null),
						tbl.getTableName()).build();

				if (!StringUtils3.isNullOrEmpty(ruuidColumn)) {
					target = this.createTableTarget(sqlTable, ruuidColumn);
					targetList.add(target);
				} else {
					target = new TableReplicateTarget(this, sqlTable);
					targetList.add(target);
				}
			}

			tables = this.connection.listViews(null, null, null);
			for (TableInfo tbl : tables.toArray()) {
				SqlTable sqlTable = SqlTable.createBuilder((supportCatalogs ? tbl.getCatalogName() : null),
						(supportSchemas ? tbl.getSchemaName() : null),
						tbl.getTableName()).build();

				if (!StringUtils3.isNullOrEmpty(ruuidColumn)) {
					target = this.createTableTarget(sqlTable, ruuidColumn);
					targetList.add(target);
				} else {
					target = new TableReplicateTarget(this, sqlTable);
					targetList.add(target);
				}
			}

			String[] excludedTables = DataAccessProvider.optionBuilder.getConfigAsStringArray(DbOptions.ReplicationSkipTables);
			if (excludedTables != null && excludedTables.length > 0) {
				for (String excludedTable : excludedTables) {

					// Skip-table names are parsed as SQL table names and stripped of aliases
					// before matching.
					SqlTable sqlTable = SqlParser.parseTable(new SqlTokenizer(excludedTable), null);
					sqlTable = SqlTable.createBuilder(sqlTable.getCatalog(), sqlTable.getSchema(), sqlTable.getName()).build();

					this.excludeTable(targetList, sqlTable);
				}
			}
		}
		// Use included tables
		else if (command.getIncludedTables().size() > 0) {
			for (SqlTable sqlTable : command.getIncludedTables()) {
				if (!StringUtils3.isNullOrEmpty(ruuidColumn)) {
					target = this.createTableTarget(sqlTable, ruuidColumn);
					targetList.add(target);
				} else {
					target = new TableReplicateTarget(this, sqlTable);
					targetList.add(target);
				}
			}
		} else {
			// A statement with a cache query becomes one query target; without one, its table
			// becomes one table target.
			if (command.getCacheStatement() != null) {
				target = new QueryReplicateTarget(this, command.getTableName(), command.getCacheStatement());
				targetList.add(target);
			} else if (command.getCacheStatement() == null) {
				target = new TableReplicateTarget(this, command.getTable());
				targetList.add(target);
			}
		}

		// Preparing loads column metadata for every target, including those that the exclusions
		// below then remove.
		for (ReplicateTarget tableInfo : targetList) {
			tableInfo.prepareStatement();
		}

		if (command.getExcludedTables().size() > 0) {
			for (SqlTable table : command.getExcludedTables()) {
				this.excludeTable(targetList, table);
			}
		}

		if (command.getExcludedColumns().size() > 0) {
			for (SqlColumn col : command.getExcludedColumns()) {
				// An excluded column without a table name throws rather than being ignored.
				if (col.getTable() == null || StringUtils3.isNullOrEmpty(col.getTable().getName())) {
					throw ErrorFactory4.create("ReplicateStatement", "The column '{0}' in the include expression must contain a table name, such as Table1.Column1", new Object[]{col.getColumnName()});
				}

				ReplicateTarget tableInfo = this.findTarget(targetList, col.getTable());
				// Excluded columns of tables that have no target are ignored.
				if (tableInfo != null)
					tableInfo.getProperty(col.getColumnName());
			}
		}
		return targetList.toArray(new ReplicateTarget[targetList.size()]);
	}

	/**
	 * Matches names ignoring case, and a null catalog or schema on the searched table matches any
	 * value. Returns the first match, so only the first of several targets with the same name is
	 * found.
	 */
	private static ReplicateTarget findTarget(List<ReplicateTarget> targets, SqlTable table) throws Exception {
		for (ReplicateTarget target : targets) {
			SqlTable tbl = target.table;
			if ((table.getCatalog() == null || StringUtils3.equalsIgnoreCase(table.getCatalog(), tbl.getCatalog())) &&
					(table.getSchema() == null || StringUtils3.equalsIgnoreCase(table.getSchema(), tbl.getSchema())) &&
					StringUtils3.equalsIgnoreCase(table.getName(), tbl.getName())) return target;
		}
		return null;
	}

	private CachedColumns loadColumns(SqlTable table) throws Exception {
		return this.connection.getCachedColumns(table.getCatalog(), table.getSchema(), table.getName(), true);
	}

	/**
	 * Keys are the lower-cased valid names of the source tables, the keys getTableMetadata looks
	 * up.
	 */
	private Hashtable<String, CachedColumns> getSourceTableMetadata(SqlStatement tabledesc) throws Exception {
		Hashtable<String, CachedColumns> results = new Hashtable<String, CachedColumns>();

		SqlCollection<SqlTable> srcTables = SqlUtilities.getSourceTables(tabledesc);
		for (SqlTable table : srcTables) {
			results.put(table.getValidName().toLowerCase(),  this.connection.getCachedColumns(table.getCatalog(), table.getSchema(), table.getName(), true));
		}

		return results;
	}

	/**
	 * Searches tables first and then views, returning the first match; throws when neither has
	 * one.
	 */
	private TableInfo findTableInfo(SqlTable tableName) throws Exception {
		TableInfoList tables = this.connection.listTables(tableName.getCatalog(), tableName.getSchema(), tableName.getName());
		if (tables != null && tables.size() > 0) {
			return (TableInfo) tables.get(0);
		}

		tables = this.connection.listViews(tableName.getCatalog(), tableName.getSchema(), tableName.getName());
		if (tables != null && tables.size() > 0) {
			return (TableInfo) tables.get(0);
		}

		throw ErrorFactory4.create("ListTables", "A table could not be found that matches {0}.", new Object[]{tableName.getFullName()});
	}

	/**
	 * Removes at most one target per call and logs a warning when nothing matches.
	 */
	private void excludeTable(List<ReplicateTarget> targets, SqlTable table) throws Exception {
		ReplicateTarget target = this.findTarget(targets, table);
		if (target != null) {
			targets.remove(target);
			if (this.logger2 != null) this.logger2.log(4, LogCategory.REPLICATION.withConnId(connection.getConnectionId()), "Exclude the table '{0}'", table.getFullName('[', ']'));
		} else if (this.logger2 != null) {
			this.logger2.log(2, LogCategory.REPLICATION.withConnId(connection.getConnectionId()).withCode("Warning"), "Unable to exclude the table '{0}'. No such table included in the current Replication.",
					table.getFullName('[', ']'));
		}
	}

	/**
	 * Builds a query target that selects * from the table and writes to a cache table named
	 * ruuidColumn plus the table name; prefix REP_ and table Orders give REP_Orders. Its own
	 * replicate statement replaces the default, so its status rows use the prefixed name.
	 */
	private ReplicateTarget createTableTarget(SqlTable table, String ruuidColumn) throws Exception {
		QueryReplicateTarget util = null;

		SqlQueryStatement selectStatement = new SqlSelectStatement(null);
		SqlCollection<SqlColumn> columns = new SqlCollection<SqlColumn>();
		columns.add(new SqlWildcardColumn());

		selectStatement.setTable(table);
		selectStatement.setColumns(columns);

		util = new QueryReplicateTarget(this, table.getName(), selectStatement);

		SqlReplicateStatement replicateStatement = new SqlReplicateStatement(null);
		replicateStatement.setTable(SqlTable.createBuilder(ruuidColumn + table.getName()).build());
		replicateStatement.setCacheStatement(selectStatement);
		util.replicateStatement = replicateStatement;

		return util;
	}

	/**
	 * Finds the first window's lower bound when neither the saved status nor the user gave one:
	 * first the configured min-date query, then the configured min function, then the configured
	 * ReplicationStartDate. A null result falls through to the next source, and null overall
	 * leaves the window without bounds.
	 */
	private DateTimeValue resolveStartDate(ReplicateTarget target) {
		SqlColumn col = target.getColumn();
		if (col == ReplicateCommand.NO_COLUMN) return null;

		DateTimeValue dt = this.queryMinDate(target, col);
		if (dt == null) dt = this.queryMinFromFunction(target, col);
		if (dt == null) dt = this.getConfiguredStartDate();
		return dt;
	}


	/**
	 * A value that cannot be parsed is logged and treated as absent.
	 */
	private DateTimeValue getConfiguredStartDate() {
		String configured = DataAccessProvider.optionBuilder.getConfigAsString(DbOptions.ReplicationStartDate, null);
		if (StringUtils3.isNullOrEmpty(configured)) return null;

		DateTimeValue result = null;
		try {
			result = DateTimeValue.parse(configured);
		} catch (Exception e) {
			if (this.logger2 != null) this.logger2.log(2, LogCategory.REPLICATION.withConnId(connection.getConnectionId()), StringUtils3.getErrorMessage(e));
		}

		return result;
	}

	/**
	 * Fills the configured query template's table and time_check_column parameters with SQL text
	 * for the target's source table and column, runs the query and reads the first column of the
	 * first row. Errors are logged and give null, and the reader and handler are closed on every
	 * path.
	 */
	private DateTimeValue queryMinDate(ReplicateTarget target, SqlColumn col) {
		String minDateQuery = DataAccessProvider.optionBuilder.getConfigAsString(DbOptions.ReplicationMinDateQuery, null);
		if (StringUtils3.isNullOrEmpty(minDateQuery)) return null;

		DateTimeValue result = null;
		IResultSet reader = null;
		SqlSelectHandler handler = null;
		try {
			SqlBuilder builder = SqlBuilder.createBuilder();

			SqlCollection<SqlColumn> cols = new SqlCollection<SqlColumn>();
			cols.add(col);

			HashMap<String, String> params = new HashMap<String, String>();
			params.put(ReplicateCommand.TABLE_KEY, builder.buildTable(target.getStatement2()));
			params.put(ReplicateCommand.TIME_CHECK_COLUMN_KEY, builder.buildColumns(cols));
			String data = StringUtils3.replaceParameters(minDateQuery, params);


			SqlParser tabledesc = SqlParser.Parse(data);

			handler = new SqlSelectHandler();
			handler.setConnection(this.connection);
			handler.setParser(tabledesc);
			handler.setExecutionMode(1);
			handler.updateTable();

			reader = this.executeCachedQuery(handler);
			if (reader.next()) {
				Object ds = reader.getValue(0, 93);
				if (ds instanceof Timestamp) {
					result = new DateTimeValue((Timestamp)ds);
				} else if (ds instanceof DateTimeValue) {
					result = (DateTimeValue)ds;
				}
			}
		} catch (Exception e) {
			if (this.logger2 != null) this.logger2.log(2, LogCategory.REPLICATION.withConnId(connection.getConnectionId()), StringUtils3.getErrorMessage(e));
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e) {}
			}

			if (handler != null) {
				try {
					handler.close();
				} catch (Exception e) {}
			}
		}

		return result;
	}

	/**
	 * Builds a select of the configured function applied to the time-check column, aliased Min,
	 * from the prepared statement's table, and reads the first value the same way as queryMinDate;
	 * errors are logged and give null.
	 */
	private DateTimeValue queryMinFromFunction(ReplicateTarget target, SqlColumn col) {
		String minDateFunc = DataAccessProvider.optionBuilder.getConfigAsString(DbOptions.ReplicationMinFunction, null);
		if (StringUtils3.isNullOrEmpty(minDateFunc)) return null;

		DateTimeValue result = null;
		IResultSet reader = null;
		SqlSelectHandler handler = null;

		try {
			SqlCollection<SqlColumn> functionParams = new SqlCollection<SqlColumn>();
			functionParams.add(new SqlGeneralColumn(col.getColumnName()));

			SqlCollection<SqlColumn> functionList = new SqlCollection<SqlColumn>();
			functionList.add(new SqlFormulaColumn(minDateFunc, "Min", functionParams));

			SqlSelectStatement selstmt = new SqlSelectStatement(null);
			selstmt.setTable(target.getPreparedResult().getTable());
			selstmt.setColumns(functionList);

			SqlBuilder builder = SqlBuilder.createBuilder();
			builder.setStatement(selstmt);
			SqlParser parser = SqlParser.Parse(builder.build());

			handler = new SqlSelectHandler();
			handler.setConnection(this.connection);
			handler.setParser(parser);
			handler.setExecutionMode(1);
			handler.updateTable();

			reader = this.executeCachedQuery(handler);
			if (reader.next()) {
				Object ds = reader.getValue(0, 93);
				if (ds instanceof Timestamp) {
					result = new DateTimeValue((Timestamp)ds);
				} else if (ds instanceof DateTimeValue) {
					result = (DateTimeValue)ds;
				}
			}
		} catch (Exception e) {
			if (this.logger2 != null) this.logger2.log(2, LogCategory.REPLICATION.withConnId(connection.getConnectionId()), StringUtils3.getErrorMessage(e));
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e) {}
			}

			if (handler != null) {
				try {
					handler.close();
				} catch (Exception e) {}
			}
		}

		return result;
	}

	/**
	 * The user start date applies only to targets that have a time-check column.
	 */
	private DateTimeValue getReplicateStartDate(ReplicateTarget target) throws Exception {
		if (target.getColumn() == ReplicateCommand.NO_COLUMN) return null;

		return this.startDate;
	}

	/**
	 * Returns false, meaning skip this run, only when a tolerance is set, neither drop nor
	 * truncate is requested, a last run time exists and the difference from now is below
	 * cacheTolerance. An error while computing the difference lets the run go ahead.
	 */
	private boolean isWithinTolerance(DateTimeValue lastModTime) {
		if (this.cacheTolerance == 0) return true;

		if (this.options.dropTable || this.options.truncateTable) return true;

		if (lastModTime == null) return true;
		try {
			if (DateTimeValue.now().diff(lastModTime, 3) < this.cacheTolerance) return false;
		} catch (Exception e) {}

		return true;
	}

	/**
	 * Returns dt plus the given minutes, capped at endDate; without an endDate the sum is returned
	 * only while it is still before now, otherwise null. Zero or negative minutes, or a null dt,
	 * give null, which leaves the window without an upper bound. Example: 10:00 plus 60 with
	 * endDate 10:30 gives 10:30.
	 */
	private DateTimeValue addTolerance(DateTimeValue dt, int minutes) {
		if (minutes <= 0 || dt == null) return null;

		DateTimeValue start = new DateTimeValue(dt.getTime());
		start.addMinutes(minutes);

		if (this.endDate != null) {
			if (start.compareTo(this.endDate) < 0) {
				return start;
			}
			return this.endDate;
		}

		if (start.compareTo(DateTimeValue.now()) < 0) {
			return start;
		}

		return null;
	}

	/**
	 * Created lazily from the status store's access object, so replicateStatus must already exist.
	 */
	private SyncStatusManager getStatusTable() throws Exception {
		if (this.statusTable == null) {
			this.statusTable = new SyncStatusManager(this.connection, this.replicateStatus.openAccess(), this.options);
		}
		return this.statusTable;
	}

	/**
	 * The result carries only the row count returned by syncStatus for the statement's source and
	 * destination names.
	 */
	private IResultSet getStatusResult(SqlReplicateStatement command) throws Exception {
		SyncStatusManager statusTable = this.getStatusTable();
		return new ResultSetBuilder2(connection, null).limitRows(statusTable.syncStatus(command, replicateStatus.getSourceName(), replicateStatus.getDestinationName())).getResultSet();
	}

	/**
	 * Logs the query and its duration and sets cache mode 1 on select handlers before they run;
	 * errors are logged and rethrown.
	 */
	private IResultSet executeCachedQuery(BaseStatement2 query) throws Exception {
		try {

			if (this.logger2 != null) this.logger2.log(1, LogCategory.CACHE.withConnId(connection.getConnectionId()), MessageFormatter.format("Executing cache query: [{0}]", new Object[]{query.getParser().getOriginal()}));
			long startTime = System.currentTimeMillis();

			if (query instanceof SelectQueryBase)
				((SelectQueryBase)query).setCacheMode(1);

			IResultSet rs = query.execute(new QueryParameterCollection());
			if (this.logger2 != null) this.logger2.log(1, LogCategory.REPLICATION.withConnId(connection.getConnectionId()), MessageFormatter.format("Success: ({0} ms)", Long.valueOf(System.currentTimeMillis() - startTime)));

			return rs;
		} catch (Exception ex) {
			if (this.logger2 != null) this.logger2.log(1, LogCategory.REPLICATION.withConnId(connection.getConnectionId()), MessageFormatter.format("Error: {0}", new Object[]{StringUtils3.getErrorMessage(ex)}));
			throw ex;
		}
	}

	/**
	 * Runs one batch with its parameters, copies the summary row into the batch and returns its
	 * affected rows. The result set is closed on every path; on an error the batch fields are left
	 * unchanged and the error is logged and rethrown.
	 */
	private int executeBatch(CacheStatementExecutor executor, ReplicateBatch batch) throws Exception {
		IResultSet result = null;
		try {
			result = this.executeQuery(executor, batch.toParameters());
			ReplicateResultReader util = this.new ReplicateResultReader(result);
			util.readResult();

			batch.lastRecordMaxTime = util.lastRecordMaxTime;
			batch.affectedRows = util.affectedRows;
			batch.errorMessage = util.errorMessage;
		} catch (Exception e) {
			if (this.logger2 != null) this.logger2.log(1, LogCategory.CACHE.withConnId(connection.getConnectionId()), StringUtils3.getErrorMessage(e));
			throw e;
		} finally {
			if (result != null) {
				try {
					result.close();
				} catch (Exception e) {}
			}
		}

		return batch.affectedRows;
	}

	/**
	 * Locks on the cache table's full name and waits up to the ReplicateWaitTime connection
	 * property, by default 20 * 60 * 1000 = 1,200,000.
	 */
	private AbstractLock acquireLock(SqlTable table) throws Exception {
		String fullTableName = table.getFullName();
		AbstractLock lock = new ReplicateGate(fullTableName);

		int waitTime = StringUtils3.toInt(this.connection.getConnectionProperty("ReplicateWaitTime"), 20 * 60 * 1000);
		lock.acquire(waitTime);
		return lock;
	}

	private void releaseLock(AbstractLock ctableLocks) throws Exception {
		if (ctableLocks != null) ctableLocks.release();
	}

	/**
	 * A new executor for each target run, bound to the cache connection when one is open.
	 */
	private CacheStatementExecutor createQueryExecutor() throws Exception {
		CacheStatementExecutor executor = new CacheStatementExecutor(false);
		if (this.cacheConnection != null) {
			executor.setDataAccess(this.cacheConnection);
		}

		return executor;
	}

	/**
	 * Reads name and value pairs from the cache's system info table once per command and caches
	 * the map, even when it stays empty. Rows with a null value are skipped because Hashtable
	 * rejects null values, and a read error keeps whatever was read up to then.
	 */
	private Hashtable<String, String> loadSystemInfo(CacheConnection  cacheConnection) {
		if (this.systemInfoCache == null) {
			this.systemInfoCache = new Hashtable<String, String>();
			if (cacheConnection.getSchemaModel().hasSystemInfo) {
				String query = "SELECT [NAME], [VALUE] FROM [SYS_SQLINFO]";
				SqlParser queryObj = SqlParser.Parse(query);

				IResultSet reader = null;
				IDataStatement cacheStatement = null;
				try {
					cacheStatement = cacheConnection.createStatement(new SQLQuery(queryObj, 1));
					reader = cacheConnection.executeQuery(cacheStatement, null, 0);

					String name;
					String val;

					while (reader.next()) {
						name = (String) reader.getValue(0, 12);
						val = (String) reader.getValue(1, 12);

						if (val != null) this.systemInfoCache.put(name, val);
					}
				} catch (Exception ex) {
					// The system info stays empty when it cannot be read.
				} finally {
					if (reader != null) {
						try {
							reader.close();
						} catch (Exception e) {}
					}

					if (cacheStatement != null) {
						try {
							cacheStatement.close();
						} catch (Exception e) {}
					}
				}
			}
		}

		return this.systemInfoCache;
	}

	/**
	 * Builds the lowest option layer from system info: PREFERRED_CACHE_OPTIONS is parsed as an
	 * option string, and an SQL_CAP list without DELETE turns on skip-delete. For example, an
	 * SQL_CAP of SELECT,INSERT gives skipDeleted true and deleteMode SkipDelete.
	 */
	private static ReplicateContext createOptions(Hashtable<String, String> infoValues) throws Exception {
		ReplicateContext info;
		if (infoValues.containsKey("PREFERRED_CACHE_OPTIONS")) {
			Hashtable<String, String> data = new Hashtable<String, String>();

			String options = infoValues.get("PREFERRED_CACHE_OPTIONS");
			if (!StringUtils3.isNullOrEmpty(options)) {
				ReplicateContext.parseOptions(options, data);
			}

			info = ReplicateContext.create("", data, null);
		} else {
			info = new ReplicateContext();
		}

		if (infoValues.containsKey("SQL_CAP")) {
			String sqlCap = infoValues.get("SQL_CAP");
			if (!StringUtils3.isNullOrEmpty(sqlCap)) {
				String[] values = StringUtils3.split(sqlCap, ',');
				if (StringUtils3.indexOf(values, "DELETE") == -1) {
					info.skipDeleted = true;
					info.deleteMode = "SkipDelete";
				}
			}
		}

		return info;
	}

	/**
	 * Returns null when there are no options; names are lower-cased, and a repeated name keeps its
	 * last value.
	 */
	private static Hashtable<String, String> parseCacheOptions(SqlCollection<SqlCacheOption> options) {
		if (options == null || options.size() <= 0) return null;

		Hashtable<String, String> opts = new Hashtable<String, String>();
		for (SqlCacheOption op : options) {
			opts.put(op.getOpName().toLowerCase(), op.getOpValue().evaluate().getValueAsString(""));
		}
		return opts;
	}
}
