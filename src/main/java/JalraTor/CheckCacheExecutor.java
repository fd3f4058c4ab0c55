/*
 * Compares a cache table with its source by primary key (or a parent-id key) and, with repair
 * enabled, refreshes or deletes cache rows to match. checkCache builds one key-only select for
 * each side, adding a last-modified column when one is found. fetchRows runs each select with an
 * optional date range and maps rows by an encoded key string. compareRows drains matching keys
 * from the cache map, queuing source-only rows as inserts, timestamp mismatches as updates and
 * cache leftovers as deletes in the pending lists. updateRows and repairRows then replay those
 * lists through per-row cache statements that reselect from the source by key.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.ComparisonType;
import cdata.sql.DbOptions;
import cdata.sql.FormulaEvaluationContext;
import cdata.sql.IDataAccess;
import cdata.sql.IDataConnection;
import cdata.sql.IDataStatement;
import cdata.sql.IResultSet;
import cdata.sql.QueryParameter;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SQLQuery;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlCacheStatement;
import cdata.sql.SqlCheckCacheStatement;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlCondition;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlDeleteStatement;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlLogicalOperator;
import cdata.sql.SqlParser;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlWildcardColumn;

import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class CheckCacheExecutor 
{
	private static final String MSG_DATE_RANGE_UNSUPPORTED = "This table does not support a date range for the CHECKCACHE statement.";
	private static final String MSG_NO_PRIMARY_KEY = "Table does not have a primary key which is required for CHECKCACHE to continue";
	private static final String MSG_CHECK_COMPLETE = "CheckCache complete.";
	private static final String MSG_EXECUTING_QUERY = "Executing query: ";
	private static final String MSG_IN_SYNC = "No inconsistencies found. Database is in-sync.";
	private static final String MSG_INSERT_NOT_IN_CACHE = "Record from source with [{0}] = '{1}' could not be found in the cache.";	
	private static final String MSG_SKIP_INSERT = "Skip insert record from source with [{0}] = '{1}' in the cache.";
	private static final String MSG_OUT_OF_DATE = "Record from source with [{0}] = '{1}' is out of date in the cache.";
	private static final String MSG_SKIP_UPDATE = "Skip update record from source with [{0}] = '{1}' in the cache.";
	private static final String MSG_MISSING_FROM_SOURCE = "Record from cache with [{0}] = '{1}' could not be found in the data source.";
	private static final String MSG_SKIP_DELETE = "Skip delete record from cache with [{0}] = '{1}' in the cache.";
	private static final String MSG_DELETING = "Deleting record(s) from cache with [{0}] = '{1}'";
	private static final String TEMP_TABLE_NAME = "cdata_cc_temp";
	private static final String PARAM_PREFIX = "p";
	
	/**
	 * The connection supplies the settings, logger, verbosity, builder type and data access that
	 * each step uses.
	 */
	private ConnectionContext connection;
	/**
	 * Set at the start of checkCache from the cache options; when true, fetchRows binds the date
	 * range bounds as Timestamp instead of DateTimeValue.
	 */
	private boolean useTimestampParams;
	
	/**
	 * Instance state filled by compareRows and never cleared in this class, so one executor serves
	 * a single checkCache call; each list holds rows whose values are in key column order.
	 */
	private ArrayList<CacheRow>				pendingInserts = new ArrayList<CacheRow>();
	private ArrayList<CacheRow>				pendingDeletes = new ArrayList<CacheRow>();
	private ArrayList<CacheRow>				pendingUpdates = new ArrayList<CacheRow>();
	
	public CheckCacheExecutor(ConnectionContext connection)
	{
		this.connection = connection;
	}
	
	/**
	 * Executes the CheckCache statement.
	 * 
	 * @return A result set with the number of rows that were found to be inserted, updated or deleted.
	 * @throws Exception 
	 */
	public IResultSet checkCache(IDataAccess source, SqlCheckCacheStatement statement) throws Exception
	{
		// Read per call before any fetch, because fetchRows consults it when binding date
		// parameters.
		useTimestampParams = ReplicateContext.create(connection.getSettings().getCacheOptions(), null, null).convertTimestamps;
		SqlTable sourceTable = statement.getSourceTable();
		SqlCollection<SqlColumn> keys;
		ColumnInfo info[] = ConnectionStringParser.getColumns((IDataConnection) connection, sourceTable.getCatalog(), sourceTable.getSchema(), sourceTable.getName());
		keys = keyColumns(info);
		// A table with no key column cannot be matched row by row, so the check stops here before
		// any query runs.
		if (keys == null || keys.size() == 0)
			throw ErrorFactory4.create("", "The \"{0}\" table does not support CHECKCACHE statement, because \"{1}\" does not have a primary key.", new Object[]{sourceTable.getName(), sourceTable.getName()});

		// Searching for a date time column for date range restriction.
		String dateTimeColumn = resolveDateColumn(info, sourceTable);
		
		// Parent-id mode applies only when the option is on and a key column carries a reference.
		// The cache is then matched on that column and the source on the second dot-separated
		// segment of the reference, with one key column on each side.
		ColumnInfo parentIdColumn = this.findParentKeyColumn(info);
		SqlCollection<SqlColumn> checkCacheKeys = null;
		SqlCollection<SqlColumn> checkSourceKeys = null;
		
		if (connection.isOptionEnabled(DbOptions.CheckCacheUseParentId) && parentIdColumn != null)
		{
			checkCacheKeys = new SqlCollection<SqlColumn>();
			checkCacheKeys.add(new SqlGeneralColumn(parentIdColumn.getColumnName()));
			String parentIdTable = StringUtils3.split(parentIdColumn.getReference(), true, ".")[1];
			
			checkSourceKeys = new SqlCollection<SqlColumn>();
			checkSourceKeys.add(new SqlGeneralColumn(parentIdTable));
		}
		else
		{
			// Without parent-id mode both sides share the primary key columns, so key strings from
			// the two fetches compare directly.
			checkCacheKeys = keys;
			checkSourceKeys = keys;
		}
	
		SqlStatement sourceQuery = buildSourceQuery(statement, checkSourceKeys, dateTimeColumn);
		SqlStatement cacheQuery = buildCacheQuery(statement, checkCacheKeys, dateTimeColumn);
		// Inserts and updates share one flag, so SKIP MODIFIED also suppresses inserting missing
		// rows; deletes depend only on SKIP DELETED.
		boolean update = statement.isWithRepair() && !statement.isSkipModified();
		boolean delete = statement.isWithRepair() && !statement.isSkipDeleted();	
		IDataAccess cacheAccess = connection.getDataAccess(false);
		
		// Both maps must be built before compareRows, which removes matched keys from cacheRows;
		// the same date range restricts both sides.
		Hashtable<String,CacheRow> cacheRows = fetchRows(cacheAccess, cacheQuery, dateTimeColumn, statement.getStartDate(), statement.getEndDate());
		Hashtable<String,CacheRow> sourceRows = fetchRows(source, sourceQuery, dateTimeColumn, statement.getStartDate(), statement.getEndDate());
		// changes counts only the differences the enabled repair acts on; skipped ones are logged
		// but not counted.
		int changes = compareRows(cacheRows, sourceRows, checkSourceKeys, dateTimeColumn, update, delete);

		if (update)
		{
			// Inserts go through the same keyed reselect as updates, so a missing row and a stale
			// row are handled by one path.
			updateRows(statement.getTable(), sourceTable, checkCacheKeys, pendingInserts);
			updateRows(statement.getTable(), sourceTable, checkCacheKeys, pendingUpdates);
		}
		if (delete)
		{
			// Rows missing from the source are checked again against the source before removal;
			// see repairRows.
			repairRows(statement.getTable(), sourceTable, checkCacheKeys, pendingDeletes);
		}
		// The pending lists fill even when repair is off, so the in-sync message
		// means that no difference was found, not that none was applied.
		if (pendingInserts.size() == 0 && pendingUpdates.size() == 0 && pendingDeletes.size() == 0)
		{
			connection.getLogger().log(1, LogCategory.CACHE, MSG_IN_SYNC);
		}
			
		connection.getLogger().log(1, LogCategory.CACHE, MSG_CHECK_COMPLETE);
		
		return new ResultSetBuilder2(connection, null).limitRows(changes).getResultSet();
	}

	/**
	 * Fetches rows from the database keyed by their key values.
	 * @throws Exception 
	 */
	private Hashtable<String,CacheRow> fetchRows(IDataAccess access, SqlStatement queryStatement, String dateTimeColumn, SqlExpression startDate, SqlExpression endDate) throws Exception
	{
		// With a date column, both query builders append it as the last selected column, so the
		// loop below reads the last column as the timestamp and the rest as key values.
		boolean useDate = !StringUtils3.isNullOrEmpty(dateTimeColumn);
		SqlConditionNode condition = null;
		QueryParameterCollection parameters = new QueryParameterCollection();
		String tableName = null;
		DateTimeValue startDateValue = null;
		DateTimeValue endDateValue = null;
		
		// Create the date time range criteria.
		if (useDate)
		{
			startDateValue = toDateValue(startDate);
			endDateValue = toDateValue(endDate);
			
			// Parameter numbering follows which bounds exist: both give @1 for start and @2 for
			// end, only an end date uses @1 for the end, and no bounds add no criteria.
			if (startDateValue != null)
			{
				condition = new SqlCriteria(new SqlGeneralColumn(dateTimeColumn), ComparisonType.BIGGER_EQUAL, new SqlValueExpression("@1"));
				parameters.add(new QueryParameter("1", Types.TIMESTAMP, (useTimestampParams ? startDateValue.toTimestamp() : startDateValue)));

				if (endDateValue != null)
				{
					SqlConditionNode rightCondition = new SqlCriteria(new SqlGeneralColumn(dateTimeColumn), ComparisonType.SMALLER_EQUAL, new SqlValueExpression("@2"));
					parameters.add(new QueryParameter("2", Types.TIMESTAMP, (useTimestampParams ? endDateValue.toTimestamp() : endDateValue)));
					condition = new SqlCondition(condition, SqlLogicalOperator.And, rightCondition);
				}
			}
			else if (endDateValue != null)
			{
				condition = new SqlCriteria(new SqlGeneralColumn(dateTimeColumn), ComparisonType.SMALLER_EQUAL, new SqlValueExpression("@1"));
				parameters.add(new QueryParameter("1", Types.TIMESTAMP, (useTimestampParams ? endDateValue.toTimestamp() : endDateValue)));
			}
			
			// Append date criteria to existing Criteria.
			if (condition != null)
			{
				// The date condition is ANDed onto any criteria already on the statement, which
				// for an AGAINST query is its own WHERE clause; the passed statement object is
				// modified in place.
				if (queryStatement.getCriteria() == null)
					queryStatement.setCriteria(condition);
				else
					queryStatement.setCriteria(new SqlCondition(queryStatement.getCriteria(), SqlLogicalOperator.And, condition));
			}
		}		
		
		IDataStatement sourceStmt = null;
		SQLQuery query = null;
		IResultSet resultSet = null;
		Hashtable<String,CacheRow> rows;

		// Run the query against the given data access.
		SqlBuilder queryBuilder = SqlBuilder.createBuilder(connection.getBuilderType());
		queryBuilder.setStatement(queryStatement);
		String sql = queryBuilder.build();		
		// The statement tree is rendered to SQL with the connection's builder and parsed again,
		// because the data access takes a parsed query.
		SqlParser parser = SqlParser.Parse(sql);

		try				
		{
			query = new SQLQuery(parser, 1);
			sourceStmt = access.createStatement(query);
			resultSet = access.executeQuery(sourceStmt, parameters, 0);
			rows = new Hashtable<String,CacheRow>();
			int cols = resultSet.getColumnCount();
			while (resultSet.next())
			{
				// Each key value is prefixed with its length (-1 for null), so distinct composite
				// keys give distinct strings.
				String key = "";
				CacheRow row = new CacheRow();
				// The value array leaves out the trailing timestamp column when a date column is
				// used.
				row.values = (useDate) ? new String[cols-1] : new String[cols];

				for (int i = 0; i < cols; i++)
				{
					if (useDate && i == cols-1)
					{
						// Either Timestamp or DateTimeValue is accepted; any other value leaves
						// the default timestamp set by the CacheRow constructor.
						Object value = resultSet.getValue(i, Types.TIMESTAMP);
						if (value instanceof Timestamp)
							row.timestamp = new DateTimeValue((Timestamp)value);
						else if (value instanceof DateTimeValue)
							row.timestamp = (DateTimeValue)value;
					}
					else
					{
						row.values[i] = (String) resultSet.getValue(i, Types.VARCHAR);
						// For values 'ab' and 'c' the key is '2:ab1:c', while 'a' and 'bc' give
						// '1:a2:bc'; a null value contributes '-1:null'.
						key += (row.values[i] == null ? -1 : row.values[i].length()) + ":" + row.values[i]; 
					}
				}

				// A later row with the same key string replaces the earlier one, so duplicates
				// collapse to the last row read.
				rows.put(key, row);
			}
			
			return rows;
		}
		finally
		{
			// The result set is closed before its statement; the map is returned only when the
			// loop completes, and exceptions propagate after cleanup.
			if (resultSet != null)
				resultSet.close();
			if (sourceStmt != null)
				sourceStmt.close();
		}
	}

	/**
	 * Uses existing select statement or create a new one.
	 */
	private SqlStatement buildSourceQuery(SqlCheckCacheStatement statement, SqlCollection<SqlColumn> keys, String timestampsColumn)
	{
		SqlStatement queryStatement = null;
		
		// An AGAINST subquery replaces the source table as the row supplier, but its column list
		// is overwritten below with the key columns.
		if (statement.getAgainstTable() != null && statement.getAgainstTable().isNestedQueryTable())
		{	// Use the existing query that is defined with "AGAINST" part of the check cache statement.
			queryStatement = statement.getAgainstTable().getQuery();
		}
		else
		{	// Pull the data from the source table.
			queryStatement = new SqlSelectStatement(null);
			queryStatement.setTable(statement.getSourceTable());
		}
		
		// Create the column list for the query.
		SqlCollection<SqlColumn> cols = keys.clone();
		if(!StringUtils3.isNullOrEmpty(timestampsColumn))
			cols.add(new SqlGeneralColumn(timestampsColumn));
		queryStatement.setColumns(cols);

		return queryStatement;
	}

	/**
	 * Creates a new select statement for the cache table. This statement is used to fetch rows with primary keys only.
	 */
	private SqlStatement buildCacheQuery(SqlCheckCacheStatement statement, SqlCollection<SqlColumn> keys, String timestampsColumn)
	{
		// The cache side always selects from the statement's cache table, with the same column
		// order as the source query so key strings from both sides line up.
		SqlStatement queryStatement = new SqlSelectStatement(null);
		queryStatement.setTable(statement.getTable());
		
		// Create the column list for the query.
		SqlCollection<SqlColumn> cols = keys.clone();
		if(!StringUtils3.isNullOrEmpty(timestampsColumn))
			cols.add(new SqlGeneralColumn(timestampsColumn));
		queryStatement.setColumns(cols);

		return queryStatement;
	}
	
	/**
	 * Gets the primary key columns for the table.
	 */
	private SqlCollection<SqlColumn> keyColumns(ColumnInfo info[]) 
	{
		// Key columns keep metadata order, which sets the order of the parameters @p0, @p1 and of
		// the values in each row.
		SqlCollection<SqlColumn> columns = new SqlCollection<SqlColumn>();

		// Collect the key columns.
		for (ColumnInfo column : info)
		{
			String name = column.getColumnName();
			if (column.getIsKey())
				columns.add(new SqlGeneralColumn(name));
		}
			
		return columns;
	}
	
	/**
	 * Returns the first key column with a non-empty reference, or null when none has one.
	 */
	private ColumnInfo findParentKeyColumn(ColumnInfo[] info)
	{
		for (ColumnInfo column : info)
		{
			if (column.getIsKey() && !StringUtils3.isNullOrEmpty(column.getReference()))
			{
				return column;
			}
		}
		
		return null;
	}
	
	/**
	 * Scanning for the date time column in the table's columns.
	 * @throws ConnectorException 
	 */
	private String resolveDateColumn(ColumnInfo info[], SqlTable table) throws ConnectorException
	{
		String dateName = null;
		// Priority follows the configured auto column list, not the table's column order; the name
		// is returned as spelled in that list, matched case-insensitively, or null when the list
		// is null or nothing matches.
		String[] autoCols = ConnectionStringParser.getTimeCheckColumns(connection, table, connection.getLogger());

		if (autoCols != null)
		{
			// Find the first auto column among the columns of the table.
			for(String col : autoCols)
			{
				// Scan the table's columns to find the "last modified date column". The first auto column will be used.
				for(ColumnInfo colInfo : info)
				{					
					if (StringUtils3.equalsIgnoreCase(col, colInfo.getColumnName()))
					{
						dateName = col;
						break;
					}
				}
				
				// The inner break only leaves the column scan, so this check stops the outer loop
				// once a match is found.
				if (!StringUtils3.isNullOrEmpty(dateName))
				{
					break;
				}
			}
		}
		
		return dateName;
	}

	/**
	 * Compares cache results to source results and collects the rows to insert, update or delete.
	 * @throws Exception 
	 */
	private int compareRows(Hashtable<String,CacheRow> cacheRows, Hashtable<String,CacheRow> sourceRows, SqlCollection<SqlColumn> keys, String dateTimeColumn, boolean updateMissing, boolean performDeletes) throws Exception 
	{
		boolean useDate = !StringUtils3.isNullOrEmpty(dateTimeColumn);
		int cnt = 0;

		// Example without a date column and with both repairs on: source keys {A,B}, cache keys
		// {B,C}; A is queued as an insert (cnt 1), B matches and is removed, C remains and is
		// queued as a delete (cnt 2).
		Enumeration<String> sourceKeys = sourceRows.keys();
			
		// Compare source to cache.
		while (sourceKeys.hasMoreElements())
		{
			String sourceKey = sourceKeys.nextElement();
			CacheRow sourceRow = sourceRows.get(sourceKey);
			
			if (cacheRows.containsKey(sourceKey))
			{
				// Without a date column, rows with matching keys count as in sync; timestamps are
				// compared only when one exists.
				if (useDate)
				{
					CacheRow cacheRow = cacheRows.get(sourceKey);
					// If the cache has a null modified column, assume it is out of date.
					if (cacheRow.timestamp == null || sourceRow.timestamp == null || !cacheRow.timestamp.sameAs(sourceRow.timestamp))
					{
						// Queued even when updateMissing is false, as inserts are.
						pendingUpdates.add(sourceRow);
						logRow(MSG_OUT_OF_DATE, keys, sourceRow, 2);
						if (updateMissing)
						{
							cnt++;
						}
						else
						{
							logRow(MSG_SKIP_UPDATE, keys, sourceRow, 2);
						}
					}
				}
				
				// Remove the row from the cache list so what's left is what needs to be removed from the cache.
				cacheRows.remove(sourceKey);
			}
			else
			{
				logRow(MSG_INSERT_NOT_IN_CACHE, keys, sourceRow, 2);
				pendingInserts.add(sourceRow);
				if (updateMissing)
				{
					cnt++;
				}
				else
				{
					logRow(MSG_SKIP_INSERT, keys, sourceRow, 2);
				}
			}
		}
		
		// Only cache keys never seen in the source remain here, because matched keys were removed
		// above.
		if (cacheRows.size() > 0)
		{
			Enumeration<String> cacheKeys = cacheRows.keys();
			while (cacheKeys.hasMoreElements())
			{
				CacheRow cacheRow = cacheRows.get(cacheKeys.nextElement());
				pendingDeletes.add(cacheRow);
				logRow(MSG_MISSING_FROM_SOURCE, keys, cacheRow, 2);
				if (performDeletes)
				{
					cnt++;
				}
				else
				{
					logRow(MSG_SKIP_DELETE, keys, cacheRow, 2);
				}
			}
		}
		
		return cnt;
	}
	
	private String buildCacheSelectSql(SqlTable cacheTable, SqlTable sourceTable, SqlCollection<SqlColumn> keys) throws Exception
	{
		// Select statement for the WHERE clause with key
		SqlSelectStatement selectStatement = new SqlSelectStatement(null);
		selectStatement.setTable(sourceTable);

		// Select all columns.
		SqlCollection<SqlColumn> selectColumns = new SqlCollection<SqlColumn>();
		selectColumns.add(new SqlWildcardColumn());
		selectStatement.setColumns(selectColumns);
		selectStatement.setCriteria(buildKeyCondition(keys));

		SqlCacheStatement cacheStatement = new SqlCacheStatement(null);
		cacheStatement.setTable(cacheTable);
		cacheStatement.setCacheStatement(selectStatement);
		SqlBuilder sqlBuilder = SqlBuilder.createBuilder(connection.getBuilderType());
		sqlBuilder.setStatement(cacheStatement);
		return sqlBuilder.build();
	}
	
	/**
	 * Uses the same key condition and parameter names as the cache select, so one parameter
	 * collection serves both statements.
	 */
	private String buildDeleteSql(SqlTable table, SqlCollection<SqlColumn> keys) throws Exception
	{
		SqlDeleteStatement deleteStatement = new SqlDeleteStatement(null);
		deleteStatement.setTable(table);
		deleteStatement.setCriteria(buildKeyCondition(keys));
		SqlBuilder sqlBuilder = SqlBuilder.createBuilder(connection.getBuilderType());
		sqlBuilder.setStatement(deleteStatement);
		return sqlBuilder.build();
	}
	
	private int updateRows(SqlTable cacheTable, SqlTable sourceTable, SqlCollection<SqlColumn> keys, ArrayList<CacheRow> updateRows) throws Exception
	{
		int rowsAffectedCnt = 0;
		QueryParameterCollection queryParams = new QueryParameterCollection();
		
		String sql = buildCacheSelectSql(cacheTable, sourceTable, keys);
		// Parameters are created once with names p0..pn to match buildKeyCondition; only their
		// values change from row to row.
		for (int i = 0; i < keys.size(); i++)
		{
			queryParams.add(new QueryParameter(PARAM_PREFIX + i, null));
		}
		
		for(int rowIndex = 0; rowIndex < updateRows.size(); rowIndex++)
		{
			CacheRow row = updateRows.get(rowIndex);
			// Set the values of the command parameters.
			for (int i = 0; i < queryParams.size(); i++)
			{
				// Values are bound by position, relying on row.values holding key columns in the
				// same order as keys.
				queryParams.get(i).setValue(row.values[i]);
			}
			
			// Refresh the cached version of the row from the source.
			BaseStatement2 stmt = new SqlStatementFactory().createStatement(connection, 1, sql);
			if (stmt instanceof CacheStatementExecutor)
			{
				CacheStatementExecutor cache = ((CacheStatementExecutor)stmt);
				cache.cacheState.hostName = TEMP_TABLE_NAME;
			}

			IResultSet rs = null;
			try
			{
				rs = stmt.execute(queryParams);				
				rowsAffectedCnt += rs.getRowsAffected();
			}
			finally
			{
				if (rs != null)
					rs.close();
			}
		}
		
		return rowsAffectedCnt;
	}
	
	private int repairRows(SqlTable cacheTable, SqlTable sourceTable, SqlCollection<SqlColumn> keys, ArrayList<CacheRow> updateRows) throws Exception
	{
		int rowsAffectedCnt = 0;
		QueryParameterCollection queryParams = new QueryParameterCollection();
		
		String sql = buildCacheSelectSql(cacheTable, sourceTable, keys);
		String deleteSql = buildDeleteSql(cacheTable, keys);
		for (int i = 0; i < keys.size(); i++)
		{
			queryParams.add(new QueryParameter(PARAM_PREFIX + i, null));
		}
		SqlStatementFactory factory = new SqlStatementFactory();
		// The cache data access is taken once and reused for every delete in the loop.
		IDataAccess cacheAccess = connection.getDataAccess(false);
		for(int rowIndex = 0; rowIndex < updateRows.size(); rowIndex++)
		{
			CacheRow row = updateRows.get(rowIndex);
			// Set the values of the command parameters.
			for (int i = 0; i < queryParams.size(); i++)
			{
				queryParams.get(i).setValue(row.values[i]);
			}
			
			// Refresh the cached version of the row from the source, if it still exists there.
			BaseStatement2 stmt = factory.createStatement(connection, 1, sql);
			if (stmt instanceof CacheStatementExecutor)
			{
				CacheStatementExecutor cache = ((CacheStatementExecutor)stmt);
				cache.cacheState.hostName = TEMP_TABLE_NAME;
			}

			IDataStatement ds = null;
			SQLQuery query = null;
			IResultSet rs = null;
			// Starts at -1 so that only an explicit zero from the reselect triggers a delete.
			int rowsAffected = -1;
			try
			{
				rs = stmt.execute(queryParams);				
				rowsAffected = rs.getRowsAffected();
			}
			finally
			{
				if (rs != null)
					rs.close();
			}
			
			// If the fetch found something, we are done. Otherwise the row is gone from the source, so delete it from the cache.
			if (rowsAffected == 0)
			{
				// Execute the delete statement against the cache.
				try
				{
					// The delete SQL is parsed again for each row and runs with the same bound key
					// parameters as the reselect.
					query = new SQLQuery(SqlParser.Parse(deleteSql), 1);
					ds = cacheAccess.createStatement(query);
					rs = cacheAccess.executeQuery(ds, queryParams, 0);
				}
				finally
				{
					if (rs != null)
						rs.close();
					if (ds != null)
						ds.close();
				}
			}
		}
		
		return rowsAffectedCnt;
	}
	
	/**
	 * Creates a condition tree with the keys.
	 */
	private SqlConditionNode buildKeyCondition(SqlCollection<SqlColumn> keys)
	{
		// For keys (Id, Sub) this yields Id = @p0 AND Sub = @p1, nested left-deep; an empty key
		// list returns null.
		SqlConditionNode condition = null;
		
		// Where clause only with key columns
		for (int i = 0; i < keys.size(); i++)
		{
			SqlColumn column = keys.get(i);
			SqlCriteria criteria = new SqlCriteria(column, ComparisonType.EQUAL, new SqlValueExpression("@" + PARAM_PREFIX + i));
			if (condition == null)
				condition = criteria;
			else
				condition = new SqlCondition(condition, SqlLogicalOperator.And, criteria);		
		}
		
		return condition;
	}

	/**
	 * Outputs a row to the log.
	 */
	private void logRow(String message, SqlCollection<SqlColumn> keys, CacheRow row, int level)
	{		
		// Level -1 logs regardless of verbosity; otherwise the message is built only when the
		// level does not exceed the connection's verbosity.
		if (level == -1 || level <= connection.getVerbosity())
		{
			String cols = "";
			String values = "";
			
			// For keys Id,Sub and values 7,2 the message reads [Id,Sub] = '7,2'; a null value
			// prints as null.
			for(int i = 0; i < keys.size(); i++)
			{
				if (cols.length() > 0)
				{
					cols += ",";
					values += ",";
				}
				
				cols += keys.get(i).getColumnName();
				values += row.values[i];
			}
			
			String[] params =new String[]{cols, values};
			message = StringUtils3.format(message, params);
			connection.getLogger().log(level, LogCategory.CACHE, message);
		}
	}
	
	private DateTimeValue toDateValue(SqlExpression expression) throws Exception
	{
		// A missing bound returns null, so fetchRows leaves that side of the range open.
		if (expression == null)
			return null;
		
		if (expression instanceof SqlValueExpression)
		{
			// Literal values are parsed from their string form.
			return DateTimeValue.parse(expression.evaluate().getOriginalValue().toString());
		}

		// Evaluate a formula that yields a date value.
		if (expression instanceof SqlFormulaColumn)
		{
			SqlFormulaColumn formula = (SqlFormulaColumn)expression;
			FormulaEvaluationContext feContext = connection.getEvaluationContext();
			// Formulas are evaluated in the connection's evaluation context and must yield a
			// DateTimeValue; otherwise the error names the formula.
			Object value = new SqlFormulaBuilder().build(expression).evaluate(feContext, null);
			if (value instanceof DateTimeValue)
			{
				return (DateTimeValue)value;
			}
			throw ErrorFactory4.create("", "The method '{0}' is not supported yet.", new Object[]{formula.getColumnName()});
		}
		
		// Any other expression is rejected, and its evaluated text appears in the error only when
		// it can be evaluated.
		String value = "";
		if (expression.isEvaluatable())
		{
			value = expression.evaluate().getOriginalValue().toString();
		}
		
		throw ErrorFactory4.create("", "Unexpected token encountered: [{0}].", new Object[]{value});
	}
	
	
	/**
	 * values holds key column strings in select order; timestamp starts at DateTimeValue(0L) and
	 * is replaced only when the date column yields a Timestamp or DateTimeValue.
	 */
	class CacheRow
	{
		public CacheRow() { timestamp = new DateTimeValue(0L); }
		
		public String[] values = null;
		public DateTimeValue timestamp;
	}
}
