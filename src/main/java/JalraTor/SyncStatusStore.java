/*
 * Reads, inserts, updates and deletes replication status rows in a table named CDATA_SYNC_STATUS,
 * one row per replicate statement and source/destination pair. create decides which data access to
 * use: the session cache itself, or a provider and connection string opened on each call through
 * openAccess and closed by releaseAccess. loadStatus fills an in-memory list that next and the
 * getters walk like a cursor, so next must return true before any getter is called. Rows are found
 * by the column that keyColumn names, holding either a computed or user-given _id or a
 * ReplicateId. A class-wide lock serializes every load, upsert and delete across all instances.
 */
package JalraTor;

import cdata.sql.ComparisonType;
import cdata.sql.IDataStatement;
import cdata.sql.IResultSet;
import cdata.sql.QueryParameter;
import cdata.sql.QueryParameterCollection;
import cdata.sql.RebuildOptions;
import cdata.sql.SQLQuery;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlCacheOption;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlCondition;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlInsertStatement;
import cdata.sql.SqlLogicalOperator;
import cdata.sql.SqlParser;
import cdata.sql.SqlReplicateStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlUpdateStatement;
import cdata.sql.SqlValueExpression;

import java.util.Hashtable;

/**
 * Reads and writes replication status rows in the CDATA_SYNC_STATUS table.
 */
class SyncStatusStore
{
	/**
	 * Static, so load, upsert and delete on any instance wait for each other, not only calls on
	 * the same instance.
	 */
	private final static Object LOCK = new Object();

	public final static String TABLE_NAME = "CDATA_SYNC_STATUS";
	/**
	 * Limit used for the text column sizes, for cutting Info on write, and as the length above
	 * which Query text and key strings are replaced by a digest.
	 */
	private final static int MAX_TEXT_LENGTH = 4000;
	/**
	 * Marks a Query value that holds the digest of the text instead of the text itself.
	 */
	private final static String HASH_PREFIX = "MD5:";

	private final static String ID_COLUMN = "_id";
	private final static String REPLICATE_ID_COLUMN = "ReplicateId";
	private final static String SOURCE_COLUMN = "Source";
	private final static String DESTINATION_COLUMN = "Destination";
	private final static String QUERY_COLUMN = "Query";
	private final static String OTHER_COLUMN = "Other";
	private final static String LAST_MOD_TIME_COLUMN = "LastModTime";
	private final static String LAST_RUN_TIME_COLUMN = "LastRunTime";
	private final static String STATUS_COLUMN = "Status";
	private final static String INFO_COLUMN = "Info";
	private final static String AFFECTED_ROWS_COLUMN = "AffectedRows";
	
	/**
	 * Column information
	 */
	private CachedColumns columnInfo = null;
	
	/**
	 * Data access used directly when set.
	 */
	private cdata.sql.IDataAccess directAccess;
	/**
	 * providerName and connectionString are only used when directAccess is null, to open a fresh
	 * access per operation.
	 */
	private String providerName;
	private String connectionString;
	private ConnectionContext connection;
	
	/// All data read from the table
	private java.util.List<SyncStatusRow> rows;
	
	/// Current row index or -1
	private int rowIndex;
	
	/**
	 * Key string of the connection's key properties, written to the Source column and mixed into
	 * the computed _id.
	 */
	private String sourceName;
	/**
	 * Key string of the cache's group-by options, written to Destination and also mixed into the
	 * computed _id; stays null when there is no session cache.
	 */
	private String destinationName;
	
	/**
	 * Name of the column used to find a row, either _id or ReplicateId; create overwrites this
	 * default with the replicate context's value.
	 */
	private String keyColumn = "_id";
	private SqlTable table;
	
	/**
	 * The cursor starts before the first row, so getters fail until next has returned true.
	 */
	private SyncStatusStore()
	{
		rowIndex = -1;
	}
	
	/**
	 * Picks the data access in three cases. With no cache provider or connection string, the
	 * session cache is used directly when supportsReplication allows it, else an embedded Derby
	 * database in the temp directory. When the cache settings equal the source settings, the
	 * session cache is used directly unless its schema model is enabled, in which case those
	 * settings are opened separately. Otherwise each of provider and connection string takes the
	 * cache value when set, else the source value.
	 */
	public static SyncStatusStore create(ConnectionContext dcContext, ReplicateContext replContext) throws Exception
	{
		SyncStatusStore ctx = new SyncStatusStore();
		ctx.connection = dcContext;
		CacheConnection da = dcContext.getSessionCache(false);
		
		// Both cache settings must be empty for this branch; one set and one empty falls to the
		// last branch.
		if (StringUtils3.isNullOrEmpty(replContext.cacheProvider) && StringUtils3.isNullOrEmpty(replContext.cacheConnectionString))
		{
			if (supportsReplication(da))
			{
				ctx.directAccess = da;
			}
			else
			{
				// Fall back to an embedded Derby database
				ctx.providerName = "org.apache.derby.jdbc.EmbeddedDriver";
				// create=true makes Derby create the database on first connect if it does not
				// exist.
				ctx.connectionString = derbyUrl(dcContext);
			}
		}
		else if (StringUtils3.areEqual(replContext.cacheProvider, replContext.sourceProvider) && StringUtils3.areEqual(replContext.cacheConnectionString, replContext.sourceConnectionString))
		{
			if (da.getSchemaModel().enabled)
			{
				ctx.providerName = replContext.cacheProvider;
				ctx.connectionString = replContext.cacheConnectionString;
			}
			else
			{
				ctx.directAccess = da;
			}
		}
		else
		{
			// For example, a cache connection string with no cache provider pairs the source
			// provider with the cache connection string.
			if (StringUtils3.isNullOrEmpty(replContext.cacheProvider))
				ctx.providerName = replContext.sourceProvider;
			else
				ctx.providerName = replContext.cacheProvider;
			
			if (StringUtils3.isNullOrEmpty(replContext.cacheConnectionString))
				ctx.connectionString = replContext.sourceConnectionString;
			else
				ctx.connectionString = replContext.cacheConnectionString;
		}
		
		String catalog = dcContext.getCatalogName();
		String schema = dcContext.getSchemaName();
		
		ctx.sourceName = computeConnectionHash(dcContext);
		// da is declared as CacheConnection, so this test is false only when da is null, and
		// destinationName then stays null.
		if (da instanceof CacheConnection)
			ctx.destinationName = computeSourceHash(dcContext);

		// The table is qualified with the connection's catalog and schema, so every query here
		// targets the same location.
		ctx.table = SqlTable.createBuilder(catalog, schema, TABLE_NAME).build();
		ctx.keyColumn = replContext.keyColumn;
		return ctx;
	}
	
	/**
	 * Replaces the row list with the rows that match the statement, or with all rows for this
	 * source and destination when query is null. With a query, the lookup value is the ReplicateId
	 * or the _id, following keyColumn. Failures are logged and not rethrown, so the list keeps the
	 * rows read before the error, possibly none.
	 */
	public void loadStatus(SqlReplicateStatement query) throws Exception
	{
		// Reset before anything else so an early return or failure leaves an empty list and a
		// cursor before its start.
		this.rows = new java.util.ArrayList<SyncStatusRow>();
		this.rowIndex = -1;
		
		IResultSet rslt = null;
		synchronized (LOCK)
		{
			cdata.sql.IDataAccess access = null;
			try
			{
				access = openAccess();
				// false means the table has no columns, so there is nothing to read; ensureTable
				// is not asked to create it on a read.
				if (!ensureTable(access, false))
					return;
					
				String replicateId = null;
				String key = null;
				
				if (query != null)
				{
					replicateId = computeReplicateId(query);
					key = computeKey(query, replicateId, this.sourceName, this.destinationName);
					if (StringUtils3.areEqual(this.keyColumn, REPLICATE_ID_COLUMN))
					{
						rslt = selectByKey(access, replicateId);
					}
					else
					{
						rslt = selectByKey(access, key);
					}
				}
				else
				{
					rslt = selectBySourceDestination(access, this.sourceName, this.destinationName);
				}
				
				// Column positions come from the result's own metadata, so a table missing some
				// columns still loads; an index of -1 leaves that field at its default.
				CachedColumns dacolInfo = new CachedColumns(rslt.getMetadata());
				String normalizedIdColumnName = REPLICATE_ID_COLUMN;
				int lastModTimeIndex = dacolInfo.indexOf(LAST_MOD_TIME_COLUMN, null);
				int lastRunTimeIndex = dacolInfo.indexOf(LAST_RUN_TIME_COLUMN, null);
				int infoIndex = dacolInfo.indexOf(INFO_COLUMN, null);
				int statusIndex = dacolInfo.indexOf(STATUS_COLUMN, null);
				int affectedRowsIndex = dacolInfo.indexOf(AFFECTED_ROWS_COLUMN, null);
				
				int replicateIdIndexReal = dacolInfo.indexOf(normalizedIdColumnName, null);
				int sourceIndexReal = dacolInfo.indexOf(SOURCE_COLUMN, null);
				int destinationIndexReal = dacolInfo.indexOf(DESTINATION_COLUMN, null);
				int queryIndexReal = dacolInfo.indexOf(QUERY_COLUMN, null);
				int otherIndexReal = dacolInfo.indexOf(OTHER_COLUMN, null);
				
				while (rslt.next())
				{
					SyncStatusRow row = new SyncStatusRow();
					if (lastModTimeIndex > -1)
					{
						// Drivers may return either a JDBC Timestamp or the library's
						// DateTimeValue; any other type leaves the field null.
						Object lastModTime = rslt.getValue(lastModTimeIndex, java.sql.Types.TIMESTAMP);
						
						if (lastModTime != null)
						{
							if (lastModTime instanceof java.sql.Timestamp)
								row.lastModTime = new DateTimeValue((java.sql.Timestamp)lastModTime);
							else if (lastModTime instanceof DateTimeValue)
								row.lastModTime = (DateTimeValue)lastModTime;
						}
					}
					
					if (lastRunTimeIndex > -1)
					{
						Object lastRunTime = rslt.getValue(lastRunTimeIndex, java.sql.Types.TIMESTAMP);
						
						if (lastRunTime != null)
						{
							if (lastRunTime instanceof java.sql.Timestamp)
								row.lastRunTime = new DateTimeValue((java.sql.Timestamp)lastRunTime);
							else if (lastRunTime instanceof DateTimeValue)
								row.lastRunTime = (DateTimeValue)lastRunTime;
						}
					}
					
					if (affectedRowsIndex > -1)
					{
						// A null AffectedRows leaves the int field at 0.
						Object affectedRows = rslt.getValue(affectedRowsIndex, java.sql.Types.INTEGER);
						if (affectedRows != null)
							row.affectedRows = (Integer)affectedRows;
					}
					
					if (infoIndex > -1)
						row.info = (String)rslt.getValue(infoIndex, java.sql.Types.VARCHAR);
					if (statusIndex > -1)
						row.status = (String)rslt.getValue(statusIndex, java.sql.Types.VARCHAR);
					if (replicateIdIndexReal > -1)
						row.replicateId = (String)rslt.getValue(replicateIdIndexReal, java.sql.Types.VARCHAR);
					if (queryIndexReal > -1)
						row.query = (String)rslt.getValue(queryIndexReal, java.sql.Types.VARCHAR);
					if (sourceIndexReal > -1)
						row.source = (String)rslt.getValue(sourceIndexReal, java.sql.Types.VARCHAR);
					if (destinationIndexReal > -1)
						row.destination = (String)rslt.getValue(destinationIndexReal, java.sql.Types.VARCHAR);
					if (otherIndexReal > -1)
						row.other = (String)rslt.getValue(otherIndexReal, java.sql.Types.VARCHAR);

					this.rows.add(row);
				}
			}
			catch (Exception ex)
			{
				if (this.connection != null && this.connection.getLogger() != null) {
					// The statement is rebuilt as SQLite text only for the log message; null
					// yields null.
					String sqliteQuery = SyncStatusStore.buildSqliteQuery(query);
					this.connection.getLogger().log(2, LogCategory.GENERAL.withConnId(this.connection.getConnectionId()),
							"Loading Sync status DataContext for '{0}' query has failed. Error:{1}", sqliteQuery,
							StringUtils3.getErrorMessage(ex));
				}
			}
			finally
			{
				if (rslt != null)
				{
					try
					{
						rslt.close();
					}
					catch (Exception ex)
					{
					}
				}
				
				// Closes a per-call connection; a shared direct access stays open.
				releaseAccess(access);
			}
		}
	}
	
	/**
	 * Moves the cursor one row forward; returns false without moving when no rows were loaded or
	 * the last row was reached. For example, with two rows it returns true, true, then false.
	 */
	public boolean next()
	{
		if (this.rows == null)
			return false;
		
		if (this.rowIndex + 1 < this.rows.size()) {
			this.rowIndex++;
			return true;
		}
		
		return false;
	}
	
	/**
	 * All getters read the row at the cursor; before the first successful next the index is -1 and
	 * List.get throws.
	 */
	public DateTimeValue getLastModTime() throws Exception
	{
		return this.rows.get(this.rowIndex).lastModTime;
	}
	
	public DateTimeValue getLastRunTime() throws Exception
	{
		return this.rows.get(this.rowIndex).lastRunTime;
	}
	
	public String getStatus() throws Exception
	{
		return this.rows.get(this.rowIndex).status;
	}
	
	public String getInfo() throws Exception
	{
		return this.rows.get(this.rowIndex).info;
	}
	
	public int getAffectedRows() throws Exception
	{
		return this.rows.get(this.rowIndex).affectedRows;
	}
	
	public String getQuery() throws Exception
	{
		return this.rows.get(this.rowIndex).query;
	}

	public String getSource() throws Exception
	{
		return this.rows.get(this.rowIndex).source;
	}	
	
	public String getDestination() throws Exception
	{
		return this.rows.get(this.rowIndex).destination;
	}	
	
	public String getOther() throws Exception
	{
		return this.rows.get(this.rowIndex).other;
	}
	
	public String getReplicateId() throws Exception
	{
		return this.rows.get(this.rowIndex).replicateId;
	}	
	
	/**
	 * Writes one status row: an UPDATE when a row with the lookup value exists, else an INSERT of
	 * every column. Info longer than 4000 characters is cut to 4000, and Query holds the
	 * option-free SQLite text, or its digest when longer. Errors are logged and rethrown, and the
	 * access is released either way.
	 */
	public void upsertStatus(SqlReplicateStatement query, 
		DateTimeValue lastModTime, DateTimeValue lastRunTime, String status, String info, int affectedRows, String other) throws Exception
	{
		synchronized (LOCK)
		{
			cdata.sql.IDataAccess access = null;
			try
			{
				access = openAccess();
				
				// Passing true creates the table when reading its columns finds none.
				ensureTable(access, true);

				SqlCollection<SqlColumn> cols = new SqlCollection<SqlColumn>();
				QueryParameterCollection prms = new QueryParameterCollection();
				SqlConditionNode where = null;
				
				// Options are removed so the stored Query text matches what computeReplicateId
				// hashes.
				SqlReplicateStatement cleanCopy = (SqlReplicateStatement)query.clone();
				cleanCopy.setOptions(new SqlCollection<SqlCacheOption>());
				
				SqlStatement stmt;
				String key = null; // Computed value is '_id'
				
				String replicateId = null;
				if (query != null)
				{
					replicateId = computeReplicateId(query);
					key = computeKey(query, replicateId, this.sourceName, this.destinationName);
				}
				
				// Value of the configured key column used to find the row
				String lookupKey = StringUtils3.areEqual(this.keyColumn, REPLICATE_ID_COLUMN) ? replicateId : key;
				
				// If the existence check itself fails, rowExists returns false and this falls
				// through to an INSERT.
				if (rowExists(access, lookupKey))
				{
					// We are updating the existing row
					stmt = new SqlUpdateStatement(null);
					stmt.setTable(this.table);
					
					// Modification time is only written when given.
					if (lastModTime != null)
						addValueColumn(cols, prms, LAST_MOD_TIME_COLUMN, java.sql.Types.TIMESTAMP, lastModTime);
	
					// LastRunTime is always written, so a null argument stores NULL.
					addValueColumn(cols, prms, LAST_RUN_TIME_COLUMN, java.sql.Types.TIMESTAMP, lastRunTime);
					
					addValueColumn(cols, prms, STATUS_COLUMN, java.sql.Types.VARCHAR, status);
					if (info.length() > MAX_TEXT_LENGTH)
						info = info.substring(0, MAX_TEXT_LENGTH);
					addValueColumn(cols, prms, INFO_COLUMN, java.sql.Types.VARCHAR, info);
					
					addValueColumn(cols, prms, AFFECTED_ROWS_COLUMN, java.sql.Types.INTEGER, affectedRows);
					addValueColumn(cols, prms, OTHER_COLUMN, java.sql.Types.VARCHAR, other);
					
					addValueColumn(cols, prms, QUERY_COLUMN, java.sql.Types.VARCHAR, hashIfLong(buildSqliteQuery(cleanCopy)));
					addValueColumn(cols, prms, SOURCE_COLUMN, java.sql.Types.VARCHAR, this.sourceName);
					addValueColumn(cols, prms, DESTINATION_COLUMN, java.sql.Types.VARCHAR, this.destinationName);
					// The key column goes into WHERE and the other identifier is rewritten in SET,
					// so both columns stay current. The WHERE parameter is added after all SET
					// parameters; with lastModTime given, SET uses p_0 to p_9 and WHERE uses
					// cp_10.
					if (StringUtils3.areEqual(this.keyColumn, REPLICATE_ID_COLUMN))
					{
						addValueColumn(cols, prms, ID_COLUMN, java.sql.Types.VARCHAR, key);
						where = addKeyCondition(where, prms, REPLICATE_ID_COLUMN, java.sql.Types.VARCHAR, lookupKey);
					}
					else
					{
						addValueColumn(cols, prms, REPLICATE_ID_COLUMN, java.sql.Types.VARCHAR, replicateId);
						where = addKeyCondition(where, prms, ID_COLUMN, java.sql.Types.VARCHAR, lookupKey);
					}	
				}
				else
				{
					// We are creating a new row
					stmt = new SqlInsertStatement(null);
					stmt.setTable(this.table);
					
					addValueColumn(cols, prms, ID_COLUMN, java.sql.Types.VARCHAR, key);
					addValueColumn(cols, prms, REPLICATE_ID_COLUMN, java.sql.Types.VARCHAR, replicateId);
					// Modification time is only written when given.
					if (lastModTime != null)
						addValueColumn(cols, prms, LAST_MOD_TIME_COLUMN, java.sql.Types.TIMESTAMP, lastModTime);
					addValueColumn(cols, prms, LAST_RUN_TIME_COLUMN, java.sql.Types.TIMESTAMP, lastRunTime);
					addValueColumn(cols, prms, STATUS_COLUMN, java.sql.Types.VARCHAR, status);
					
					if (info.length() > MAX_TEXT_LENGTH)
						info = info.substring(0, MAX_TEXT_LENGTH);
					addValueColumn(cols, prms, INFO_COLUMN, java.sql.Types.VARCHAR, info);

					addValueColumn(cols, prms, SOURCE_COLUMN, java.sql.Types.VARCHAR, this.sourceName);
					addValueColumn(cols, prms, DESTINATION_COLUMN, java.sql.Types.VARCHAR, this.destinationName);
					addValueColumn(cols, prms, QUERY_COLUMN, java.sql.Types.VARCHAR, hashIfLong(buildSqliteQuery(cleanCopy)));

					addValueColumn(cols, prms, AFFECTED_ROWS_COLUMN, java.sql.Types.INTEGER, affectedRows);
					addValueColumn(cols, prms, OTHER_COLUMN, java.sql.Types.VARCHAR, other);
				}
				
				stmt.setColumns(cols);
				// where stays null for an INSERT, so no criteria are added.
				stmt.setCriteria(where);
				
				SqlBuilder bldr = SqlBuilder.createBuilder();
				bldr.setStatement(stmt);					

				IDataStatement stm = null;
				IResultSet rs = null;
				try
				{
					// The built statement text is parsed again into a query object before it is
					// run with the collected parameters.
					stm = access.createStatement(new SQLQuery(SqlParser.Parse(bldr.build()), 1));
					rs = access.executeQuery(stm, prms, 0);
					// Without auto-commit the change is only visible once committed here.
					if (!access.getAutoCommit())
					{
						access.commitTransaction();
					}
				}
				finally
				{
					if (rs != null) rs.close();
					if (stm != null) stm.close();
				}				
			}
			catch (Exception ex)
			{
				if (this.connection != null && this.connection.getLogger() != null) {
					String sqliteQuery = SyncStatusStore.buildSqliteQuery(query);
					this.connection.getLogger().log(2, LogCategory.GENERAL.withConnId(this.connection.getConnectionId()), "Upserting Sync status DataContext for '{0}' query has failed. Error:{1}", sqliteQuery, StringUtils3.getErrorMessage(ex));
				}
				throw ex;
			}
			finally
			{
				releaseAccess(access);
			}
		}
	}
	
	/**
	 * Removes the row for the statement, matched on _id or ReplicateId as keyColumn says. Does
	 * nothing when the computed key is empty or the table has no columns; errors are logged and
	 * rethrown.
	 */
	public void deleteStatus(SqlReplicateStatement query) throws Exception
	{
		synchronized (LOCK)
		{
			cdata.sql.IDataAccess access = null;
			cdata.sql.IDataStatement stm = null;
			cdata.sql.IResultSet rs = null;
			try {
				String key = null; // Computed value is '_id'

				String replicateId = null;
				if (query != null) {
					replicateId = computeReplicateId(query);
					key = computeKey(query, replicateId, this.sourceName, this.destinationName);
				}

				// Checked before opening any access, so a null query costs no connection.
				if (StringUtils3.isNullOrEmpty(key))
					return;

				access = openAccess();
				if (!ensureTable(access, false))
					return;

				cdata.sql.QueryParameterCollection prms = new cdata.sql.QueryParameterCollection();

				cdata.sql.SqlDeleteStatement delSt = new cdata.sql.SqlDeleteStatement(null);
				cdata.sql.SqlConditionNode where = null;
				delSt.setTable(this.table);

				if (StringUtils3.areEqual(this.keyColumn, ID_COLUMN)) {
					where = addKeyCondition((cdata.sql.SqlConditionNode) null, prms, ID_COLUMN, java.sql.Types.VARCHAR, key);
				}
				else if (StringUtils3.areEqual(this.keyColumn, REPLICATE_ID_COLUMN)) {
					where = addKeyCondition((cdata.sql.SqlConditionNode) null, prms, REPLICATE_ID_COLUMN, java.sql.Types.VARCHAR, replicateId);
				}

				delSt.setCriteria(where);
				cdata.sql.SqlBuilder bldr = cdata.sql.SqlBuilder.createBuilder();
				bldr.setStatement(delSt);

				stm = access.createStatement(new SQLQuery(SqlParser.Parse(bldr.build()), 1));
				rs = access.executeQuery(stm, prms, 0);
				if (!access.getAutoCommit())
				{
					access.commitTransaction();
				}
			} catch (Exception ex) {
				if (this.connection != null && this.connection.getLogger() != null) {
					String sqliteQuery = SyncStatusStore.buildSqliteQuery(query);
					this.connection.getLogger().log(2, LogCategory.GENERAL.withConnId(this.connection.getConnectionId()), "Deleting Sync status DataContext for '{0}' query has failed. Error:{1}", sqliteQuery, StringUtils3.getErrorMessage(ex));
				}
				throw ex;
			} finally {
				if (rs != null)
					rs.close();
				if (stm != null)
					stm.close();

				releaseAccess(access);
			}
		}
	}
	
	/**
	 * Returns the shared direct access when set; otherwise opens and connects a new access from
	 * providerName and connectionString, which the caller must hand back to releaseAccess.
	 */
	public cdata.sql.IDataAccess openAccess() throws Exception
	{
		cdata.sql.IDataAccess access;
		if (this.directAccess == null)
		{
			java.util.Hashtable<String, Object> opts = new java.util.Hashtable<String, Object>();
			opts.put("providername", this.providerName);
			opts.put("connectionstring", this.connectionString);
			opts.put("userconnectionid", this.connection.getConnectionId());
			ConnectionContext ctx = this.connection;
			access = new RealDbDataContextFactory(ctx).createAccess(this.providerName, opts);
			access.connect();
			
			return access;
		}
		else
		{
			return directAccess;
		}
	}
	
	/**
	 * Disconnects only an access that is not the shared direct one; a failure while disconnecting
	 * is logged, not thrown.
	 */
	public void releaseAccess(cdata.sql.IDataAccess access)
	{
		if (this.directAccess != access)
		{
			if (access != null) 
			{
				try
				{
					access.disconnect();
				}
				catch (Exception ex)
				{
					if (this.connection != null && this.connection.getLogger() != null) {
						this.connection.getLogger().log(2, LogCategory.GENERAL.withConnId(this.connection.getConnectionId()), "Closing Sync status DataContext has failed. Error: {0}", StringUtils3.getErrorMessage(ex));
					}
				}
			}
		}
	}
	
	public String getSourceName() { return this.sourceName; }
	public String getDestinationName() { return this.destinationName; }
	
	/**
	 * Returns true when the table's columns are cached, found, or, with updateIfMissing, just
	 * created. A failure while reading the columns is logged and treated as a missing table.
	 */
	private boolean ensureTable(cdata.sql.IDataAccess access, boolean updateIfMissing) throws Exception
	{
		if (this.columnInfo != null && this.columnInfo.size() != 0)
			return true;
		
		boolean created = false;
		try
		{
			cdata.sql.ColumnInfo[] defs = access.getColumns(this.table.getCatalog(), this.table.getSchema(), this.table.getName(), null);
			this.columnInfo = new CachedColumns(defs);
		    // An empty column list counts as no table.
		    created = this.columnInfo.size() > 0;
		}
		catch (Exception ex1)
		{
			// Log the exception; the table is created below when requested.
			if (this.connection != null && this.connection.getLogger() != null) {
				this.connection.getLogger().log(2, LogCategory.GENERAL.withConnId(this.connection.getConnectionId()), "Reading from CDATA_STATUS_TABLE failed. Error:{0}", StringUtils3.getErrorMessage(ex1));
			}
		}
		
		if (updateIfMissing && !created)
		{
			// Brackets around names follow the SQLite dialect asked of the builder; only the table
			// name goes through the builder.
			cdata.sql.SqlBuilder bld = cdata.sql.SqlBuilder.createBuilder("Sqlite");
			String query = new StringBuilder()
				.append("CREATE TABLE ").append(bld.buildTable(this.table))
				.append(" ([").append(ID_COLUMN).append("] ").append("VARCHAR").append("(255)")
				.append(", [").append(REPLICATE_ID_COLUMN).append("] ").append("VARCHAR").append("(255)")
				.append(", [").append(SOURCE_COLUMN).append("] ").append("VARCHAR").append("(").append(MAX_TEXT_LENGTH).append(")")
				.append(", [").append(DESTINATION_COLUMN).append("] ").append("VARCHAR").append("(").append(MAX_TEXT_LENGTH).append(")")
				.append(", [").append(QUERY_COLUMN).append("] ").append("VARCHAR").append("(").append(MAX_TEXT_LENGTH).append(")")
				.append(", [").append(LAST_MOD_TIME_COLUMN).append("] ").append("TIMESTAMP")
				.append(",[").append(LAST_RUN_TIME_COLUMN).append("] ").append("TIMESTAMP")
				.append(", [").append(STATUS_COLUMN).append("] ").append("VARCHAR").append("(1)")
				.append(", [").append(INFO_COLUMN).append("] ").append("VARCHAR").append("(").append(MAX_TEXT_LENGTH).append(")")
				.append(", [").append(AFFECTED_ROWS_COLUMN).append("] ").append("INTEGER")
				.append(",[").append(OTHER_COLUMN).append("] ").append("VARCHAR").append("(").append(MAX_TEXT_LENGTH).append("))")
				.toString();
			
			cdata.sql.IDataStatement stmt = null;
			cdata.sql.IResultSet rslt = null;
			try
			{
				stmt = access.createStatement(new cdata.sql.SQLQuery(cdata.sql.SqlParser.Parse(query), 1));
				rslt = access.executeQuery(stmt, null, 0);
				// Column info is filled from the known definition, so later calls take the cached
				// path without reading the table again.
				this.columnInfo = new CachedColumns();
				this.columnInfo.add(new cdata.sql.ColumnInfo(ID_COLUMN, java.sql.Types.VARCHAR, 255));
				this.columnInfo.add(new cdata.sql.ColumnInfo(REPLICATE_ID_COLUMN, java.sql.Types.VARCHAR, 255));
				this.columnInfo.add(new cdata.sql.ColumnInfo(SOURCE_COLUMN, java.sql.Types.VARCHAR, MAX_TEXT_LENGTH));
				this.columnInfo.add(new cdata.sql.ColumnInfo(DESTINATION_COLUMN, java.sql.Types.VARCHAR, MAX_TEXT_LENGTH));
				this.columnInfo.add(new cdata.sql.ColumnInfo(QUERY_COLUMN, java.sql.Types.VARCHAR, MAX_TEXT_LENGTH));
				this.columnInfo.add(new cdata.sql.ColumnInfo(LAST_MOD_TIME_COLUMN, java.sql.Types.TIMESTAMP, 19));
				this.columnInfo.add(new cdata.sql.ColumnInfo(LAST_RUN_TIME_COLUMN, java.sql.Types.TIMESTAMP, 19));
				this.columnInfo.add(new cdata.sql.ColumnInfo(STATUS_COLUMN, java.sql.Types.VARCHAR, 1));
				this.columnInfo.add(new cdata.sql.ColumnInfo(INFO_COLUMN, java.sql.Types.VARCHAR, MAX_TEXT_LENGTH));
				this.columnInfo.add(new cdata.sql.ColumnInfo(AFFECTED_ROWS_COLUMN, java.sql.Types.INTEGER, 10));
				this.columnInfo.add(new cdata.sql.ColumnInfo(OTHER_COLUMN, java.sql.Types.VARCHAR, MAX_TEXT_LENGTH));
				created = true;
			}
			catch (Exception ex2)
			{
				if (this.connection != null && this.connection.getLogger() != null)
					this.connection.getLogger().log(2, LogCategory.GENERAL.withConnId(this.connection.getConnectionId()), "Creating CDATA_STATUS_TABLE failed. Error:{0}", StringUtils3.getErrorMessage(ex2));
				// A failed CREATE is rethrown, which fails the upsert that asked for it.
				throw ex2;
			}
			finally
			{
				if (rslt != null) rslt.close();
				if (stmt != null) stmt.close();
			}
		}
		
		return created;
	}
	
	/**
	 * Any error while selecting counts as no row, so callers insert instead.
	 */
	private boolean rowExists(cdata.sql.IDataAccess access, String key) throws Exception
	{
		boolean res = false;
		cdata.sql.IResultSet rs = null;
		try
		{
			rs = selectByKey(access, key);
			res = rs.next();
		}
		catch (Exception ex)
		{
			// Ignore the exception. 
			res = false;
		}
		finally
		{
			if (rs != null)
			{
				rs.close();
			}
		}	
		
		return res;
	}
	
	/**
	 * Selects all columns with an equality test on the keyColumn column. An empty key adds no
	 * WHERE and returns every row.
	 */
	private cdata.sql.IResultSet selectByKey(cdata.sql.IDataAccess access, String key) throws Exception
	{
		cdata.sql.QueryParameterCollection prms = new cdata.sql.QueryParameterCollection();
		cdata.sql.SqlCollection<cdata.sql.SqlColumn> selColumns = new cdata.sql.SqlCollection<cdata.sql.SqlColumn>();
		selColumns.add(new cdata.sql.SqlWildcardColumn());
		
		cdata.sql.SqlSelectStatement selSt = new cdata.sql.SqlSelectStatement(null);
		selSt.setTable(this.table);	
		selSt.setColumns(selColumns);
		if (!StringUtils3.isNullOrEmpty(key))
		{
			cdata.sql.SqlConditionNode where = null;

			if (StringUtils3.areEqual(this.keyColumn, ID_COLUMN))
			{
				where = addKeyCondition((cdata.sql.SqlConditionNode)null, prms, ID_COLUMN, java.sql.Types.VARCHAR, key);
			}
			else if (StringUtils3.areEqual(this.keyColumn, REPLICATE_ID_COLUMN))
			{
				where = addKeyCondition((cdata.sql.SqlConditionNode)null, prms, REPLICATE_ID_COLUMN, java.sql.Types.VARCHAR, key);
			}
			selSt.setCriteria(where);
		}
		
		cdata.sql.SqlBuilder bldr = cdata.sql.SqlBuilder.createBuilder();
		bldr.setStatement(selSt);

		// The result set returned here is the caller's to close.
		return access.executeQuery(access.createStatement(new cdata.sql.SQLQuery(cdata.sql.SqlParser.Parse(bldr.build()), 1)), prms, 0);
	}
	
	/**
	 * Filters on Source and on Destination only for non-empty values; with both empty it selects
	 * the whole table.
	 */
	private cdata.sql.IResultSet selectBySourceDestination(cdata.sql.IDataAccess access, String source, String destination) throws Exception
	{
		cdata.sql.QueryParameterCollection prms = new cdata.sql.QueryParameterCollection();
		cdata.sql.SqlCollection<cdata.sql.SqlColumn> selColumns = new cdata.sql.SqlCollection<cdata.sql.SqlColumn>();
		selColumns.add(new cdata.sql.SqlWildcardColumn());
		
		cdata.sql.SqlSelectStatement selSt = new cdata.sql.SqlSelectStatement(null);
		selSt.setTable(this.table);
		selSt.setColumns(selColumns);
		if (!StringUtils3.isNullOrEmpty(source))
			selSt.addCondition(addKeyCondition((cdata.sql.SqlConditionNode)null, prms, SOURCE_COLUMN, java.sql.Types.VARCHAR, source));
		if (!StringUtils3.isNullOrEmpty(destination))
			selSt.addCondition(addKeyCondition((cdata.sql.SqlConditionNode)null, prms, DESTINATION_COLUMN, java.sql.Types.VARCHAR, destination));

		cdata.sql.SqlBuilder bldr = cdata.sql.SqlBuilder.createBuilder();
		bldr.setStatement(selSt);

		return access.executeQuery(access.createStatement(new cdata.sql.SQLQuery(cdata.sql.SqlParser.Parse(bldr.build()), 1)), prms, 0);
	}
	
	
	public static String buildSqliteQuery(SqlReplicateStatement query) throws Exception
	{
		String sqliteQuery = null;
		if (query != null)
		{
			cdata.sql.SqlBuilder bldr = cdata.sql.SqlBuilder.createBuilder();
			// The SQLite build option is used both for log text and for the text that replicate
			// ids and the Query column come from.
			bldr.setBuildOptions(cdata.sql.RebuildOptions.SQLite);
			sqliteQuery = bldr.build(query);
		}
		
		return sqliteQuery;
	}
	
	/**
	 * Returns the value of the first cache option named _id as a string, or null when there is
	 * none.
	 */
	public static String getIdOptionValue(cdata.sql.SqlCollection<cdata.sql.SqlCacheOption> opts) throws Exception
	{
		if (opts != null)
		{
			for (cdata.sql.SqlCacheOption opt : opts)
			{
				if (StringUtils3.areEqual(opt.getOpName(), ID_COLUMN))
				{
					return opt.getOpValue().evaluate().getValueAsString(null);
				}
			}
		}
		
		return null; // Custom 'key' is not set
	}
	
	/**
	 * A user-given _id option wins; otherwise the key is the digest of replicate id, source and
	 * destination. The replicate id is computed from the statement when replId is null.
	 */
	public static String computeKey(SqlReplicateStatement query, String replId, String sourceId, String destId) throws Exception
	{
		String currentKey = getIdOptionValue(query.getOptions()); // This is a user-specified key
		if (currentKey == null) // No user-specified key

			currentKey = hashKey(replId == null ? computeReplicateId(query) : replId, sourceId, destId);
		return currentKey;
	}
	
	public static String hashKey(String replId, String sourceId, String destId) throws Exception
	{
		// Null source or destination adds nothing, so "R" with source "a" and no destination
		// hashes the text "Ra".
		String concat = replId +
				(sourceId == null ? "" : sourceId) +
				(destId == null ? "" : destId);
		// An MD5 digest is 16 bytes, so the Base64 key is always 24 characters.
		return StringUtils3.encodeBase64(CryptoHelper.md5(StringUtils3.toBytes(concat)));
	}	
	
	/**
	 * Same lookup as getIdOptionValue, for an option named ReplicateId.
	 */
	public static String getReplicateIdOptionValue(cdata.sql.SqlCollection<cdata.sql.SqlCacheOption> opts)
	{
		if (opts != null)
		{
			for (cdata.sql.SqlCacheOption opt : opts)
			{
				if (StringUtils3.areEqual(opt.getOpName(), REPLICATE_ID_COLUMN))
				{
					return opt.getOpValue().evaluate().getValueAsString(null);
				}
			}
		}
		
		return null; // Custom 'key' is not set
	}
	
	/**
	 * Returns the ReplicateId option when set, else the Base64 MD5 digest of the statement rebuilt
	 * as SQLite text without its options. Two statements that differ only in options therefore
	 * share an id. Returns null for a null query.
	 */
	public static String computeReplicateId(SqlReplicateStatement query) throws Exception
	{
		String replicateId = null;
		if (query != null)
		{
			replicateId = getReplicateIdOptionValue(query.getOptions());
			// If nothing is set, we calculate the ID by ourselves.
			if (replicateId == null)
			{
				// Hash the statement without its options
				SqlReplicateStatement cleanCopy = (SqlReplicateStatement)query.clone();
				cleanCopy.setOptions(new SqlCollection<SqlCacheOption>());
				cdata.sql.SqlBuilder bldr = cdata.sql.SqlBuilder.createBuilder();
				bldr.setBuildOptions(RebuildOptions.SQLite);

				replicateId = StringUtils3.encodeBase64(CryptoHelper.md5(StringUtils3.toBytes(bldr.build(cleanCopy))));
			}
		}
		
		return replicateId;
	}
	
	/**
	 * Text of up to 4000 characters, null or empty is returned as is; longer text becomes the
	 * prefix plus a 24-character Base64 digest, which fits the column.
	 */
	public static String hashIfLong(String text) throws Exception
	{
		if (!StringUtils3.isNullOrEmpty(text))
		{
			if (text.length() > MAX_TEXT_LENGTH)
			{
				return HASH_PREFIX + StringUtils3.encodeBase64(CryptoHelper.md5(StringUtils3.toBytes(text)));
			}
		}
		
		return text;
	}
	
	/**
	 * Builds a key string from the connection's values for the provider's configured key
	 * properties, with a missing value stored as an empty string. Returns null when no key
	 * properties are configured.
	 */
	public static String computeConnectionHash(ExtendedDataConnection conn) throws Exception
	{
		String[] keyProps = DataAccessProvider.optionBuilder.getConfigAsStringArray(cdata.sql.DbOptions.KeyProperties);
		Hashtable<String, Object> opts = new java.util.Hashtable<String, Object>();
		
		if (keyProps != null)
		{
			for (String prop : keyProps)
			{
				String propName = prop;
				String propVal = StringUtils3.defaultIfNull(conn.getConnectionProperty(prop), "");
				// Names are lowercased because buildKeyString looks them up in lowercase.
				opts.put(propName.toLowerCase(), propVal);
			}
		}

		// Returns null if no key properties are configured
		return buildKeyString(keyProps, opts);
	}
	
	/**
	 * Builds the key from the schema model's group-by names and the cache's own options; returns
	 * null when there are no group-by names.
	 */
	public static String computeSourceHash(ExtendedDataConnection conn) throws Exception
	{
		CacheConnection da = conn.getSessionCache(false);
		String[] groupBy = da.getSchemaModel().groupByColumns;
		if (groupBy == null)
			return null;
		else
			return buildKeyString(groupBy, da.getOptions());
	}
	
	/**
	 * Joins name and value pairs in connection-string form for each listed name found in opts,
	 * skipping absent ones. Returns null for a null or empty list. A result over 4000 characters
	 * is replaced by the decimal form of String.hashCode, which may be negative.
	 */
	private static String buildKeyString(String[] cols, Hashtable<?, ?> opts)
	{
		if (cols == null || cols.length == 0)
			return null;
				
		String[] cols2 = StringUtils3.normalizeArray(cols);
		ConnectionStringBuilder bldr = new ConnectionStringBuilder();
		
		for (String col : cols2)
		{
			// Lookups use the lowercased name, so opts must hold lowercased keys.
			String colName = col.toLowerCase();
			if (opts.containsKey(colName))
				bldr.append(colName, (String)opts.get(colName));
		}
		
		String value = bldr.getText();
		if (value.length() > MAX_TEXT_LENGTH)
		{
			return "" + value.hashCode();
		}
		else
		{
			return value;
		}
	}
	
	/**
	 * Builds an embedded Derby URL for a database named after the cache manager's default cache
	 * name in the temp directory.
	 */
	static String derbyUrl(ConnectionContext ctx) throws ConnectorException
	{
		String tempPath = StringUtils.withDefaultName(StringUtils3.getTempDirectory(), ctx.getCacheManager().defaultCacheName);
		return "jdbc:derby:" + tempPath + ";create=true";
	}
	
	/**
	 * Returns true when excludedColumns is null, or when it lists CREATE and all of INSERT, UPDATE
	 * and DELETE; a list missing any one of these gives false.
	 */
	private static boolean supportsReplication(CacheConnection da)
	{
		ParseSettings scm = da.getSchemaModel();
		boolean dmlReplication = true;
		boolean internalReplication = true;
		if (scm.excludedColumns != null)
		{
			if (StringUtils3.indexOf(scm.excludedColumns, "CREATE") <= -1)
				internalReplication = false;
			if (StringUtils3.indexOf(scm.excludedColumns, "INSERT") <= -1
				|| StringUtils3.indexOf(scm.excludedColumns, "UPDATE") <= -1
				|| StringUtils3.indexOf(scm.excludedColumns, "DELETE") <= -1)
			{
				dmlReplication = false;
			}
		}
		
		return dmlReplication && internalReplication;
	}
	
	/**
	 * True when excludedColumns is null or lists both CREATE and ALTER.
	 */
	private static boolean allowsSchemaChange(CacheConnection da)
	{
		ParseSettings scm = da.getSchemaModel();
		return scm.excludedColumns == null || (StringUtils3.indexOf(scm.excludedColumns, "CREATE") > -1 && StringUtils3.indexOf(scm.excludedColumns, "ALTER") > -1);
	}
	
	/**
	 * Appends a SET column bound to a parameter named from the current parameter count, so each
	 * call gets a new name: p_0, p_1 and so on.
	 */
	private static void addValueColumn(cdata.sql.SqlCollection<cdata.sql.SqlColumn> cols, cdata.sql.QueryParameterCollection prms, String colName, int sqlDataType, Object value)
	{
		String prmName = "p_" + prms.size();
		cols.add(new SqlGeneralColumn(colName, new SqlValueExpression("@" + prmName)));
		prms.add(new QueryParameter(prmName, sqlDataType, value));
	}
	
	private static cdata.sql.SqlConditionNode addKeyCondition(cdata.sql.SqlConditionNode where, cdata.sql.QueryParameterCollection prms, String colName, int sqlDataType, Object value)
	{
		// The index continues the shared count, so with three value columns already added the
		// condition is cp_3.
		String prmName = "cp_" + prms.size(); // To avoid collision with p_ in the SET clause
		prms.add(new cdata.sql.QueryParameter(prmName, sqlDataType, value));
		// A new condition is ANDed onto an existing one; with null it becomes the whole condition.
		if (where == null)
			return new cdata.sql.SqlCriteria(new cdata.sql.SqlGeneralColumn(colName), ComparisonType.EQUAL, new cdata.sql.SqlValueExpression("@" + prmName));
		else
			return new SqlCondition(where, SqlLogicalOperator.And, new cdata.sql.SqlCriteria(new cdata.sql.SqlGeneralColumn(colName), ComparisonType.EQUAL, new cdata.sql.SqlValueExpression("@" + prmName)));
	}
	
	/**
	 * Holds the values of one loaded row; any field whose column is absent or NULL keeps its
	 * default.
	 */
	class SyncStatusRow
	{
		/// The date and time when the data has been changed for the last time.
		public DateTimeValue lastModTime;
		/// The date and time a replicate statement last run on
		public DateTimeValue lastRunTime;
		/// Query text, hashed when too long
		public String query;
		/// Replicate processing status
		public String status;
		/// Additional info
		public String info;
		/// Number of changed rows
		public int affectedRows;
		
		/**
		 * other, replicateId, source and destination hold the matching column text as read.
		 */
		public String other;
		
		public String replicateId;
		
		public String source;
		
		public String destination;
	}
}
