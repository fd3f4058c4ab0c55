/*
 * Stores one replication status row per key in a table whose schema is the static columns array,
 * with SQL built in the SQLite dialect. forTable returns a new handler bound to a connection, data
 * access object, table and request. open creates the table, queryStatus reads one row by key,
 * insertStatus adds a row, and release updates a row matched on ReplicateId or _id depending on
 * request.keyColumn. Every statement walks columns in array order, and readValue reads
 * StatusRow.values through the index constants, so those constants and the array order must stay
 * in step.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.ComparisonType;
import cdata.sql.IDataAccess;
import cdata.sql.IDataStatement;
import cdata.sql.IResultSet;
import cdata.sql.QueryParameter;
import cdata.sql.QueryParameterCollection;
import cdata.sql.RebuildOptions;
import cdata.sql.SQLQuery;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlCollection;
import cdata.sql.SqlCreateTableStatement;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlInsertStatement;
import cdata.sql.SqlParser;
import cdata.sql.SqlReplicateStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlUpdateStatement;
import cdata.sql.SqlValueExpression;
import java.sql.Types;

/// <summary>
/// A status table for replication.
/// </summary>
class ReplicateStatusTable4 extends TableHandler
{
	/**
	 * Positions into columns and into StatusRow.values; each must equal the array position of the
	 * column it names, e.g. AFFECTED_ROWS_INDEX 9 is the tenth entry, AffectedRows, and
	 * OTHER_INDEX 10 is the last of the eleven.
	 */
	private static final int ID_INDEX = 0;

	private static final int REPLICATE_ID_INDEX = 1;

	private static final int SOURCE_INDEX = 2;

	private static final int DESTINATION_INDEX = 3;

	private static final int QUERY_INDEX = 4;

	private static final int LAST_MOD_TIME_INDEX = 5;

	private static final int LAST_RUN_TIME_INDEX = 6;

	private static final int STATUS_INDEX = 7;

	private static final int INFO_INDEX = 8;

	private static final int AFFECTED_ROWS_INDEX = 9;

	private static final int OTHER_INDEX = 10;

	/**
	 * Column schema of the status table; open, queryStatus, insertStatus and release all walk this
	 * array in order, and matchesColumns compares an existing table against it.
	 */
	protected static ColumnInfo[] columns = new ColumnInfo[]
	{
			  new ColumnInfo(1, "", "", "", "", "_id", null, Types.VARCHAR,
				255, -1, -1, false, false, false,
				true, true, false, false, null, null, null),
					new ColumnInfo(2, "", "", "", "", "ReplicateId", null, Types.VARCHAR,
				255, -1, -1, false, false, false,
				true, true, false, false, null, null, null),
					new ColumnInfo(3, "", "", "", "", "Source", null, Types.VARCHAR,
				4000, -1, -1, false, false, false,
				true, true, false, false, null, null, null),
					new ColumnInfo(4, "", "", "", "", "Destination", null, Types.VARCHAR,
				4000, -1, -1, false, false, false,
				true, true, false, false, null, null, null),
					new ColumnInfo(5, "", "", "", "", "Query", null, Types.VARCHAR, 4000,
				-1, -1, false, false, false, true,
				true, false, false, null, null, null),
					new ColumnInfo(6, "", "", "", "", "LastModTime", null, Types.TIMESTAMP,
				20, -1, -1, false, false, false, true,
				true, false, false, null, null, null),
					new ColumnInfo(7, "", "", "", "", "LastRunTime", null, Types.TIMESTAMP,
				20, -1, -1, false, false, false, true,
				true, false, false, null, null, null),
					new ColumnInfo(8, "", "", "", "", "Status", null, Types.VARCHAR, 1, -1,
				-1, false, false, false, true, true,
				false, false, null, null, null),
					new ColumnInfo(9, "", "", "", "", "Info", null, Types.VARCHAR, 4000,
				-1, -1, false, false, false, true,
				true, false, false, null, null, null),
					new ColumnInfo(10, "", "", "", "", "AffectedRows", null, Types.INTEGER,
				11, 10, 0, false, false, false, true,
				true, false, false, null, null, null),
					new ColumnInfo(11, "", "", "", "", "Other", null, Types.VARCHAR, 4000,
				-1, -1, false, false, false, true,
				true, false, false, null, null, null) };

	/**
	 * Set only by forTable; an instance made with the default constructor leaves all four null, so
	 * open, close and the status methods need a handler returned by forTable.
	 */
	private ReplicateContext request;

	private ConnectionContext connection;

	private IDataAccess dataAccess;

	private SqlTable table;

	/// <summary>
	/// Indicates whether the latest handler is of this type.
	/// </summary>
	@Override
	public boolean isReady()
	{
		// True only when SyncStatusManager.latestHandler() returns an instance of this class; the
		// state of this instance plays no part.
		return SyncStatusManager.latestHandler() instanceof ReplicateStatusTable4;
	}

	/// <summary>
	/// Indicates whether the columns in this handler matches the given columns.
	/// </summary>
	@Override
	public boolean matchesColumns(ColumnInfo [] columns)
	{
		// Compares the given columns with this class's static schema, not with any table this
		// instance is bound to.
		return sameColumns(ReplicateStatusTable4.columns, columns);
	}

	/// <summary>
	/// Create a new instance of the status handler given a context for a request.
	/// </summary>
	@Override
	public TableHandler forTable(ConnectionContext connection,
		IDataAccess dataAccess, SqlTable table, ReplicateContext request)
	{
		// Builds a new handler instead of binding this one, so the instance it is called on stays
		// unbound.
		ReplicateStatusTable4 handler = new ReplicateStatusTable4();
		handler.connection = connection;
		handler.dataAccess = dataAccess;
		handler.table = table;
		handler.request = request;
		return handler;
	}

	/// <summary>
	/// Creates the status table.
	/// </summary>
	@Override
	public void open() throws Exception
	{
		// Create the table.
		SqlCreateTableStatement createStmt;
		// One column definition per entry in columns, in array order, so the created table has the
		// same columns that matchesColumns checks for.
		SqlCollection coldefs;
		coldefs = new SqlCollection();
		for (ColumnInfo info : columns)
			coldefs.add(TableSqlHelper.toColumnDefinition(info));
		createStmt = new SqlCreateTableStatement(null);
		createStmt.setColumnDefinition(coldefs);
		createStmt.setTable(table);
		String createText;
		// The CREATE TABLE text is rendered in the SQLite dialect, then parsed back into an
		// SQLQuery before it runs.
		createText = SqlBuilder.createBuilder("Sqlite")
			.build(createStmt);
		IDataStatement stmt;
		IResultSet rs;
		rs = null;
		stmt = null;
		try
		{
			SQLQuery query;
			query = new SQLQuery(SqlParser.Parse(createText), 1);
			stmt = dataAccess.createStatement(query);
			rs = dataAccess.executeQuery(stmt, null, 0);
		}
		finally
		{
			// The result set is closed before the statement that produced it, and close failures
			// are ignored, so an exception thrown by executeQuery is the one that reaches the
			// caller.
			if (null != rs)
				try { rs.close(); }
				catch (Exception ignored) { }
			if (null != stmt)
				try { stmt.close(); }
				catch (Exception ignored) { }
		}
	}

	/// <summary>
	/// Close the table and dispose or clean up if needed.
	/// </summary>
	@Override
	public void close() throws Exception
	{
		// Hands the table to dropTableOptionally with false; what that flag selects is decided
		// inside that helper.
		TableSqlHelper.dropTableOptionally(dataAccess, table, false);
	}

	/// <summary>
	/// Lookup existing status row.
	/// </summary>
	@Override
	public StatusRow queryStatus(SqlReplicateStatement replicate,
        String dataSourceIdentifier,
        String dataDestinationIdentifier) throws Exception
    {
        // Use query of columns in columns.
        String query = StringUtils3.format("SELECT {0} FROM {1} WHERE " +
                "{2} = @p1",
            new String[] { joinColumnNames(columns), table.getFullName(),
            request.keyColumn });

        // The SELECT above lists every column in schema order, so the returned row lines up with
        // the index constants, and its WHERE column is request.keyColumn itself.
        String replicateId;
        replicateId = SyncStatusStore.computeReplicateId(replicate);
        String key;
        key = SyncStatusStore.computeKey(replicate, replicateId,
            dataSourceIdentifier, dataDestinationIdentifier);

        QueryParameterCollection args;
        args = new QueryParameterCollection();
        // When keyColumn equals ReplicateId, @p1 is bound to the computed replicate id; any other
        // value binds the key computed from the statement, the id and both identifiers.
        if (StringUtils3.isEqual(request.keyColumn, "ReplicateId"))
        	args.add(new QueryParameter("@p1",
                Types.VARCHAR, replicateId));
        else
            args.add(new QueryParameter("@p1",
                Types.VARCHAR, key));
        // queryOne yields a single row or null; a null result means no row has this key, and null
        // is returned.
        Object [] row = queryOne(dataAccess, query,
			args);

        if (row != null)
        {
            // The row is given this handler and the replicate statement, so it carries both along
            // with its values.
            StatusRow statusRow = new StatusRow(columns, row);
            statusRow.setHandler(this);
            statusRow.setStatement(replicate);
            return statusRow;
        }
        else
            return null;
    }

	/**
	 * Inserts all eleven columns of rowData as one row, each value looked up by column name.
	 */
	@Override
	public void insertStatus(StatusRow rowData)
		throws Exception
	{
		SqlBuilder builder;
		SqlInsertStatement stmt;
		SqlCollection insertColumns;
		insertColumns = new SqlCollection();
		QueryParameterCollection parms;
		parms = new QueryParameterCollection();
		// Placeholder @p(i+1) pairs with parameter p(i+1); the SQL text carries the @ and the
		// parameter name does not, e.g. column 0, _id, uses @p1 and p1, and Other uses @p11 and
		// p11.
		for (int i = 0, _len = columns.length; i < _len; i++)
		{
			ColumnInfo column = columns[i];
			insertColumns.add(new SqlGeneralColumn(column.getColumnName(),
				new SqlValueExpression("@p" + (i + 1))));
			parms.add(new QueryParameter("p" + (i + 1),
				column.getDataType(), rowData.getValue(column.getColumnName())));
		}
		builder = SqlBuilder.createBuilder();
		// The SQLite build option keeps the INSERT in the same dialect that open used for the
		// CREATE TABLE.
		builder.setBuildOptions(RebuildOptions.SQLite);
		stmt = new SqlInsertStatement(null);
		stmt.setTable(table);
		stmt.setColumns(insertColumns);
		IDataStatement ds;
		IResultSet rs;
		ds = null;
		rs = null;
		try
		{
			SQLQuery query;
			query = new SQLQuery(SqlParser.Parse(builder.build(stmt)), 1);
			ds = dataAccess.createStatement(query);
			rs = dataAccess.executeQuery(ds, parms, 0);
		}
		finally
		{
			if (null != rs)
				try { rs.close(); }
				catch (Exception ignored) { }
			if (null != ds)
				try { ds.close(); }
				catch (Exception ignored) { }
		}
	}

	/// <summary>
	/// Writes the values of a status row back to the table, matched on the key column.
	/// </summary>
	@Override
	public void release(StatusRow rowData)
		throws Exception
	{
		SqlBuilder builder;
		SqlUpdateStatement stmt;
		SqlCollection columnVals;
		columnVals = new SqlCollection();
		QueryParameterCollection parms;
		parms = new QueryParameterCollection();
		// Sets every column, including the key column itself, from rowData, using @p1 to @p11 in
		// schema order as insertStatus does.
		for (int i = 0, _len = columns.length; i < _len; i++)
		{
			ColumnInfo column = columns[i];
			columnVals.add(new SqlGeneralColumn(column.getColumnName(),
				new SqlValueExpression("@p" + (i + 1))));
			parms.add(new QueryParameter("p" + (i + 1),
				column.getDataType(), rowData.getValue(column.getColumnName())));
		}
		SqlCriteria criteria = null;
		// The WHERE placeholder and its parameter are both numbered parms.size()+1 while size is
		// still 11, so both become p12; the argument is evaluated before add runs, so the two
		// numbers agree.
		ColumnInfo idColumn = columns[REPLICATE_ID_INDEX];
		ColumnInfo key = columns[ID_INDEX];
		// Uses the same ReplicateId test as queryStatus: an equal keyColumn matches on the
		// ReplicateId column, and any other value matches on _id.
		if (StringUtils3.isEqual(request.keyColumn, "ReplicateId"))
		{
			criteria = new SqlCriteria(new SqlGeneralColumn(idColumn.getColumnName()),
				ComparisonType.EQUAL, new SqlValueExpression("@p" + (parms.size() + 1)));
			parms.add(new QueryParameter("p" + (parms.size() + 1),
				idColumn.getDataType(), rowData.getValue(idColumn.getColumnName())));
		}
		else
		{
			criteria = new SqlCriteria(new SqlGeneralColumn(key.getColumnName()),
				ComparisonType.EQUAL, new SqlValueExpression("@p" + (parms.size() + 1)));
			parms.add(new QueryParameter("p" + (parms.size() + 1),
				key.getDataType(), rowData.getValue(key.getColumnName())));
		}
		builder = SqlBuilder.createBuilder();
		builder.setBuildOptions(RebuildOptions.SQLite);
		stmt = new SqlUpdateStatement(null);
		stmt.setTable(table);
		stmt.setColumns(columnVals);
		stmt.addCondition(criteria);
		IDataStatement ds;
		IResultSet rs;
		ds = null;
		rs = null;
		try
		{
			SQLQuery query;
			query = new SQLQuery(SqlParser.Parse(builder.build(stmt)), 1);
			ds = dataAccess.createStatement(query);
			rs = dataAccess.executeQuery(ds, parms, 0);
		}
		finally
		{
			if (null != rs)
				try { rs.close(); }
				catch (Exception ignored) { }
			if (null != ds)
				try { ds.close(); }
				catch (Exception ignored) { }
		}
	}

	/// <summary>
	/// Returns the value of the named column from the row.
	/// </summary>
	@Override
	public Object readValue(String name, StatusRow ResultRow)
		throws Exception
	{
		// Names are compared case-sensitively with equals; an unknown name throws, and a null name
		// fails at the first equals call.
		if (name.equals("_id")) return ResultRow.values[ID_INDEX];
		else if (name.equals("ReplicateId")) return ResultRow.values[REPLICATE_ID_INDEX];
		else if (name.equals("Source")) return ResultRow.values[SOURCE_INDEX];
		else if (name.equals("Destination")) return ResultRow.values[DESTINATION_INDEX];
		else if (name.equals("Query")) return ResultRow.values[QUERY_INDEX];
		else if (name.equals("LastModTime")) return ResultRow.values[LAST_MOD_TIME_INDEX];
		else if (name.equals("LastRunTime")) return ResultRow.values[LAST_RUN_TIME_INDEX];
		else if (name.equals("Status")) return ResultRow.values[STATUS_INDEX];
		else if (name.equals("Info")) return ResultRow.values[INFO_INDEX];
		else if (name.equals("AffectedRows")) return ResultRow.values[AFFECTED_ROWS_INDEX];
		else if (name.equals("Other")) return ResultRow.values[OTHER_INDEX];
		else throw new Exception("Unknown status table field.");
	}
}
