/*
 * Adapts a JDBC data access layer to a driver that exposes its metadata through system tables such
 * as sys_catalogs, sys_tables, sys_tabletypes and SYS_SQLINFO. On connect, openConnection reads
 * SYS_SQLINFO into the parse settings stored in capabilities, and reads sys_tabletypes into the
 * table and view type lists that getTables later uses to filter rows; disconnect clears those
 * lists. The metadata lookups check the connection, log the call, and then hand off to inherited
 * readers or to queryTables and readTables. The write paths adjust a copy of the write options
 * against the driver's DDL support before passing them on, build temp tables from a source table's
 * columns, and merge rows back with generated UPDATE, INSERT, MERGE or UPSERT statements.
 */
package JalraTor;

import cdata.sql.CatalogInfo;
import cdata.sql.ColumnInfo;
import cdata.sql.ForeignKeyInfo;
import cdata.sql.IDataConnection;
import cdata.sql.IDataStatement;
import cdata.sql.IResultSet;
import cdata.sql.MetaInfo;
import cdata.sql.PrimaryKeyInfo;
import cdata.sql.QueryParameter;
import cdata.sql.QueryParameterCollection;
import cdata.sql.RebuildOptions;
import cdata.sql.SQLQuery;
import cdata.sql.SchemaInfo;
import cdata.sql.SqlParser;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlValueExpression;
import cdata.sql.StatementType;
import cdata.sql.TableInfo;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class BaseConnector extends JdbcDataAccess {
	/**
	 * These are row names in the NAME column of SYS_SQLINFO. loadCapabilities compares each row
	 * against them and copies its VALUE into one field of the parse settings.
	 */
	private static final String SUPPORT_TRANSACTION_KEY = "support_transaction";
	private static final String SQL_CAP_KEY = "sql_cap";
	private static final String MERGE_ALWAYS_KEY = "merge_always";
	private static final String SUPPORTS_MULTIPLE_CATALOGS_KEY = "supports_multiple_catalogs";
	private static final String SUPPORTS_MULTIPLE_SCHEMAS_KEY = "supports_multiple_schemas";
	private static final String REPLICATION_SKIP_TABLES_KEY = "replication_skip_tables";
	private static final String REPLICATION_MIN_DATE_QUERY_KEY = "replication_min_date_query";
	private static final String REPLICATION_MIN_FUNCTION_KEY = "replication_min_function";
	private static final String REPLICATION_START_DATE_KEY = "replication_start_date";
	private static final String REPLICATION_MAX_DATE_QUERY_KEY = "replication_max_date_query";
	private static final String REPLICATION_MAX_FUNCTION_KEY = "replication_max_function";
	private static final String IGNORE_INTERVALS_ON_INITIAL_REPLICATE_KEY = "ignore_intervals_on_initial_replicate";
	private static final String CHECKCACHE_USE_PARENTID_KEY = "checkcache_use_parentid";
	private static final String REPLICATION_TIMECHECK_COLUMNS_KEY = "replication_timecheck_columns";
	private static final String KEY_PROPERTIES_KEY = "key_properties";
	private static final String REALDB_KEY = "realdb";

	/**
	 * These hold the type names from sys_tabletypes whose TYPE is TABLE or VIEW. Both stay null
	 * until loadTableTypes finds at least one such row, and disconnect sets them back to null.
	 * While both are null, getTables applies no type filter when the caller passes none.
	 */
	private String[] tableTypes;
	private String[] viewTypes;
	private BinlogSource writeStrategy;

	public BaseConnector(IDataConnection session) {
		super(session);

	}

	/**
	 * Override to open the driver.
	 */
	@Override
	protected void openConnection(boolean shared) throws Exception {
		// Both lookups below query the driver, so they can only run after the parent has opened
		// the connection.
		super.openConnection(shared);

		// Neither lookup throws. A failed query is logged, and the settings keep whatever fields
		// were set before the failure.
		capabilities = loadCapabilities(getSchemaModel());

		this.loadTableTypes();
	}

	/**
	 * Override to disconnect the driver.
	 */
	@Override
	public void disconnect() throws Exception {
		// Clearing the lists means that if the next connection finds no type rows, getTables runs
		// unfiltered instead of reusing this connection's lists.
		super.disconnect();
		this.viewTypes = null;
		this.tableTypes = null;
	}

	/**
	 * Get the schema model of database.
	 * 
	 * @return Database schema
	 */
	@Override
	public ParseSettings getSchemaModel() {
		ParseSettings settings = super.getSchemaModel();
		// Every settings object returned here has distinct set to true, including the one passed
		// into loadCapabilities on connect.
		settings.distinct = true;
		return settings;
	}

	/**
	 * Override to get the default schema.
	 */
	@Override
	public String getDefaultSchema() {
		return "CDATADriverDataAccess";
	}

	/**
	 * Override to get the catalogs.
	 */
	@Override
	public CatalogInfo[] getCatalogs() throws Exception {
		this.checkConnection((SqlTable) null);

		// The column is aliased TABLE_CAT because readTableCatalog, overridden below, reads the
		// catalog name from that column.
		ResultSetReader table = executeSimpleQuery("SELECT CatalogName as TABLE_CAT FROM sys_catalogs", null);
		return readCatalogs(table);
	}

	@Override
	public SchemaInfo[] getSchemas(String dbName) throws Exception {
		this.checkConnection((SqlTable) null);
		this.logMessage(StringUtils3.format("Invoking getSchemas({0})", new String[] { dbName }), 5);

		return readCDataSchemas(dbName);
	}

	/**
	 * Override to get the columns of a table.
	 */
	@Override
	public ColumnInfo[] getColumns(String catalog, String schema, String table, String column) throws Exception {
		this.checkConnection((SqlTable) null);
		this.logMessage(StringUtils3.format("Invoking getColumns({0}, {1}, {2})", new String[] { catalog, schema, table }),
				2);
		return readCDataColumns(catalog, schema, table);

	}

	/**
	 * Override to get the tables or views of a database.
	 */
	@Override
	public TableInfo[] getTables(String catalog, String schema, String table, String[] tableTypes) throws Exception {

		// Only run the following code block if "Verbosity" is set to 5.
		if (StringUtils3.areEqual(StringUtils3.valueOf(5), this.dataConnection.getConnectionProperty("Verbosity"))) {
			// Formats the requested types for the log line. For two types the result is "{TABLE,
			// VIEW}"; a null or empty array gives an empty string.
			StringBuilder tableTypesString = new StringBuilder();
			if (tableTypes != null && tableTypes.length > 0) {
				tableTypesString.append("{").append(tableTypes[0]);
				for (int i = 1; i < tableTypes.length; i++) {
					tableTypesString.append(", ").append(tableTypes[i]);
				}
				tableTypesString.append("}");
			}
			this.logMessage(StringUtils3.format("Invoking getTables({0}, {1}, {2})",
					new String[] { catalog, schema, tableTypesString.toString() }), 5);
		}

		// Builds an optional WHERE clause. Each filter appends a ? and adds a QueryParameter in
		// the same order, so the placeholders and parameters line up. For catalog c and table t
		// the result is " WHERE  CatalogName = ? AND  TableName = ?", with the parameters catalog
		// and then table.
		StringBuilder query = new StringBuilder();
		QueryParameterCollection params = new QueryParameterCollection();
		if (catalog != null) {
			// The catalog filter is always the first one, so the buffer is still empty here and no
			// AND is ever needed.
			if (query.length() == 0)
				query.append(" WHERE ");

			query.append(" CatalogName = ?");
			params.add(new QueryParameter("catalog", catalog));
		}
		if (schema != null) {
			if (query.length() == 0)
				query.append(" WHERE ");
			else
				query.append(" AND ");

			query.append(" SchemaName = ?");
			params.add(new QueryParameter("schema", schema));
		}
		if (table != null) {
			if (query.length() == 0)
				query.append(" WHERE ");
			else
				query.append(" AND ");
			query.append(" TableName = ?");
			params.add(new QueryParameter("table", table));
		}

		// With no requested types, tables and views are queried separately with the loaded type
		// lists and then joined, or queried once when no lists were loaded. A null list lets every
		// row through readTables.
		if (tableTypes == null) {
			if (this.tableTypes == null && this.viewTypes == null)
				return this.queryTables("SELECT * FROM sys_tables " + query, null, params);
			// Both queries use the same SQL and parameters; only the type list passed to
			// readTables differs. The two results are then joined by concatTables.
			TableInfo[] tables = this.queryTables("SELECT * FROM sys_tables " + query, this.tableTypes, params);
			TableInfo[] views = this.queryTables("SELECT * FROM sys_tables " + query, this.viewTypes, params);
			return this.concatTables(tables, views);
		}

		// Types supplied by the caller filter rows by exact match on TableType in readTables.
		return this.queryTables("SELECT * FROM sys_tables " + query, tableTypes, params);
	}

	@Override
	public PrimaryKeyInfo[] getPrimaryKeys(String catalog, String schema, String table) throws Exception {
		this.checkConnection((SqlTable) null);
		this.logMessage(StringUtils3.format("Invoking getPrimaryKeys({0}, {1}, {2})", new String[] { catalog, schema, table
		}), 5);

		return readCDataPrimaryKeys(catalog, schema, table);
	}

	@Override
	public ForeignKeyInfo[] getForeignKeys(String catalog, String schema, String table,
			int direction) throws Exception {
		this.checkConnection((SqlTable) null);
		this.logMessage(StringUtils3.format("Invoking getForeignKeys({0}, {1}, {2}, {3})",
				new String[] { catalog, schema, table, direction + "" }), 5);

		return readCDataForeignKeys(catalog, schema, table, direction);
	}

	/**
	 * Get the 'real' name of underlying provider.
	 */
	@Override
	public String getDataAccessName() {
		// Falls back to the fixed name when there is no connection or its providername property is
		// null or empty.
		if (this.dataConnection != null) {
			String name = this.dataConnection.getConnectionProperty("providername");
			if (!StringUtils3.isNullOrEmpty(name)) {
				return name;
			}
		}
		return "CDataDriver";
	}

	@Override
	protected String buildConnectionString(HashMap<String, String> connectionInfo) throws Exception {
		return null;
	}

	@Override
	protected DriverLoader createDriver(String driverName, String providerId,
			HashMap<String, String> info) throws Exception {
		// Only driverName is used; providerId and info are ignored.
		return DriverLoader.load(driverName);
	}

	@Override
	protected DataAccessHelper createQueryModifier() {
		return new DataAccessHelper(this, true, true);
	}

	@Override
	protected String readTableCatalog(ResultSetReader reader) throws Exception {
		// Reads the alias set by the sys_catalogs query in getCatalogs.
		return reader.getString("TABLE_CAT");
	}

	@Override
	protected List<MetaInfo> readResultMetaInfo(ResultSet reader, SqlStatement statement) throws Exception {
        // Builds one MetaInfo per result column. The metadata calls use 1-based JDBC indexes,
        // while MetaInfo and the statement's column list use 0-based positions.
        ResultSetMetaData metadata = reader.getMetaData();
        int columnCount = reader.getMetaData().getColumnCount();
        List<MetaInfo> metaInfo = new ArrayList<MetaInfo>();

        for (int i = 0; i < columnCount; i++) {
        	int index = i + 1;

            String catalog = null;
            // Any error while reading the catalog name, even a Throwable, is swallowed and leaves
            // catalog null. The schema read below, by contrast, is allowed to throw.
            try {
                catalog = metadata.getCatalogName(index);
            }
            catch (Throwable ex) {
            }
            String schema = metadata.getSchemaName(index);

            String table = null;
            String tableAlias = null;
            // The table from the parsed statement is used only when the statement lists exactly as
            // many columns as the result, so that position i means the same column in both.
            // Otherwise the driver's table name, or an empty string, serves as both the name and
            // the alias.
            if (statement != null && statement.getColumns() != null && statement.getColumns().size() == columnCount) {
                SqlTable table2 = getColumnTable(statement, i);
                if (table2 != null) {
                    table = table2.getName();
                    tableAlias = table2.getAlias();

                }

            }
            if (table == null) {
                table = metadata.getTableName(index) == null ? "" : metadata.getTableName(index);
                tableAlias = table;
            }
            String column = metadata.getColumnLabel(index);
            boolean identity = false;
            // In this method identity is false and dataFunction is 0 for every column.
            int dataFunction = 0;
            int type = mapJdbcType(metadata.getColumnType(index));
            String secCallType = metadata.getColumnTypeName(index);
            // Columns typed uniqueidentifier or UUID are reported as UUID with code 66647. This is
            // the same code the UUID entry of createDataTypeList uses.
            if (StringUtils3.areEqual("uniqueidentifier", metadata.getColumnTypeName(index))
                    || StringUtils3.areEqual("UUID", metadata.getColumnTypeName(index))) {
                secCallType = "UUID";
                type = 66647;
            }
            boolean TypeisUnsupported = isUnsupportedType(metadata.getColumnTypeName(index));

            // props is a flat key/value list: each name is followed by its value. For example:
            // SystemDataType, VARCHAR, RealDbExtendDataType, followed by the result of
            // passThroughType as a string.
            List<String> props = new ArrayList<String>();
            props.add("SystemDataType");
            props.add(secCallType);
            // 93 is the code the TIMESTAMP entry of createDataTypeList uses. Because
            // isLocalDateTimeType returns true here for any name, every such column gets the
            // IsLocalDateTime property.
            if (type == 93 && isLocalDateTimeType(secCallType)) {
                props.add("IsLocalDateTime");
                props.add("true");
            }
            // The value is passThroughType's result for the driver's type name and the mapped
            // type, turned into a string.
            props.add("RealDbExtendDataType");
            props.add(passThroughType(metadata.getColumnTypeName(index), type) + "");
            if (type == 93 && this.isLocalDateTimeType(metadata.getColumnTypeName(index))) {
                props.add("IsLocalDateTime");
                props.add("true");
            }
            if (TypeisUnsupported) {
                props.add("IsUnsigned");
                props.add("true");
            }
            // Testing isNullable != 0 counts both nullable columns and columns of unknown
            // nullability as nullable, since JDBC's columnNoNulls is 0.
            MetaInfo info = new MetaInfo(index - 1, catalog, schema, table, tableAlias, column, column, type, dataFunction, metadata.getColumnDisplaySize(index),
                    metadata.getPrecision(index), metadata.getScale(index), false, false, false, metadata.isNullable(index) != 0,
                    metadata.isReadOnly(index), identity, metadata.isAutoIncrement(index), null, null, props);
            metaInfo.add(info);
        }

        return metaInfo;
	}

	/**
	 * Return the object to limit the capabilities of the underlying driver.
	 */
	@Override
	public BatchResult writeResultSet(IResultSet source, SqlTable target,
			WriteOptions options) throws Exception {
       // All changes below go to options2, the result of options.copy(), and only options2 is
       // passed to the parent. The caller's options are read again only for timeoutSeconds.
       WriteOptions options2 = options.copy();
        // Applies when query flag 1 and delimiter flag 1 are set and batchSize is nonzero. If the
        // driver lacks DDL capability 6, batchSize becomes 0 and a log entry records why.
        if (options2.hasQueryFlag(1) && options2.hasDelimiterFlag(1) && options2.batchSize != 0
                && !this.supportsDdl(6)) {
            options2.batchSize = 0;
            this.logWithModule(2, LogCategory.CAPABILITY.withConnId(this.getConnectionId()),
                    "The 'RENAME BACKUP MANAGER' is disabled, because it requires drop table and rename table capabilities."
                    , new Object[0]);
        }
        if (options2.hasDelimiterFlag(32)) {
            // -33 equals ~32 in two's complement, so the AND clears only the 32 bit of
            // delimiterChar. For example, 48 becomes 16.
            options2.delimiterChar &= -33;
            this.logWithModule(2, LogCategory.CAPABILITY.withConnId(this.getConnectionId()),
                    "The column data type alteration is disabled."
                    , new Object[0]);
        }
        // Applies only when queryMode is above 1. The same batchSize rule holds here with flags 2
        // and 1 and DDL capability 7. The timeout is kept only when caseSensitive is set;
        // loadCapabilities fills that field from the support_transaction row.
        if (options2.queryMode > 1) {
            if (options2.hasQueryFlag(2) && options2.hasOptionFlag(1) && options2.batchSize != 0
                    && !this.supportsDdl(7)) {
                options2.batchSize = 0;
                this.logWithModule(2, LogCategory.CAPABILITY.withConnId(this.getConnectionId()),
                        "The 'ROWS BACKUP MANAGER' is disabled, because it requires create table, drop table and rename table capabilities."
                        , new Object[0]);
            }
            if (this.getSchemaModel().caseSensitive) {
                options2.timeoutSeconds = options.timeoutSeconds;
            }
            else {
                options2.timeoutSeconds = 0;
            }
        }
        return super.writeResultSet(source, target, options2);
	}

	/**
	 * Ends the matching active rows of the second table and, unless query flag
	 * 4 is set, copies the rows of the first table into the second.
	 */
	@Override
	public void mergeInsertedRows(SqlTable destination, SqlTable temp, WriteOptions batchProcessing)
			throws Exception {
		// key_columns must hold at least one name, because buildUpdateSyncQuery writes one
		// comparison per name into each of its WHERE clauses.
		String[] key_columns = batchProcessing.columnNames;

		// Both tables are cut to maxNameLength before their names are rendered, and the truncated
		// tables replace the parameters.
		String tempTable = this.buildTableName(temp = this.truncateTableForLength(temp, this.maxNameLength));
		String table = this.buildTableName(destination = this.truncateTableForLength(destination, this.maxNameLength));

		// The UPDATE runs before the INSERT, so rows copied in by the INSERT are not ended by it.
		String query = this.buildUpdateSyncQuery(tempTable, table, key_columns);
		SQLQuery sql = new SQLQuery(new SqlParser(query, null, StatementType.UNKNOWN), 1);
		this.runQuery(sql, null, 0);

		// When query flag 4 is set, the method stops after ending the matched rows, and no rows
		// are copied.
		if (!batchProcessing.hasQueryFlag(4)) {
			query = this.readCrossReferences(tempTable, table);
			sql = new SQLQuery(new SqlParser(query, null, StatementType.UNKNOWN), 1);
			this.runQuery(sql, null, 0);
		}
	}

	/**
	 * Creates a SQL UPDATE statement that ends the active rows of the updated
	 * table which have a row with the same key values in the other table.
	 * 
	 * @param tempTable
	 *            the table to update
	 * @param table
	 *            the table to compare with
	 * @param keyColumns
	 *            the key columns
	 * @return the SQL UPDATE statement
	 */
	private String buildUpdateSyncQuery(String tempTable, String table, String[] keyColumns) throws Exception {
		// For keyColumns {id}, tempTable t and table d, this yields: UPDATE t SET
		// _cdatasync_active = false, _cdatasync_end = ( SELECT _cdatasync_start FROM d WHERE d.id
		// = t.id) WHERE t._cdatasync_active = true AND t.id = ( SELECT id FROM d WHERE d.id =
		// t.id).
		StringBuilder sb = new StringBuilder();
		sb.append("UPDATE ").append(tempTable).append(" SET ")
		.append("_cdatasync_active = false, ")
		.append("_cdatasync_end = ( SELECT _cdatasync_start FROM ")
		.append(table).append(" WHERE ");

		// This is a correlated subquery: each key column of the compared table must equal the same
		// column of the row being updated, with the comparisons joined by AND.
		for (int i = 0; i < keyColumns.length; i++) {
			if (i != 0)
				sb.append(" AND ");
			sb.append(table).append(".").append(keyColumns[i])
			.append(" = ")
			.append(tempTable).append(".").append(keyColumns[i]);
		}

		// Only active rows are touched. The second loop requires every key to find a matching row
		// in the compared table, so rows with no counterpart keep their active state and end
		// value.
		sb.append(") ").append("WHERE ").append(tempTable).append("._cdatasync_active = true AND ");

		for (int i = 0; i < keyColumns.length; i++) {
			if (i != 0)
				sb.append(" AND ");
			sb.append(tempTable).append(".").append(keyColumns[i])
			.append(" = ( SELECT ")
			.append(keyColumns[i]).append(" FROM ")
			.append(table).append(" WHERE ")
			.append(table).append(".").append(keyColumns[i])
			.append(" = ")
			.append(tempTable).append(".").append(keyColumns[i])
			.append(")");
		}

		return sb.toString();
	}

	/**
	 * Creates a SQL statement that copies all rows of the second table into
	 * the first.
	 * 
	 * @param tempTable
	 *            the table to insert into
	 * @param table
	 *            the table to copy from
	 * @return the SQL query used to copy rows between the two tables
	 */
	private String readCrossReferences(String tempTable, String table) throws Exception {
		// SELECT * is inserted by position without a column list, so both tables need the same
		// columns in the same order.
		return "INSERT INTO " + tempTable + " SELECT * FROM " + table;
	}

	/**
	 * Creates the temp table with the columns of the source table, dropping an
	 * existing temp table first when requested.
	 */
	@Override
	public SqlTable createTempTableFrom(SqlTable table, SqlTable temp,
			boolean preOperation, WriteOptions batchProcessing)
			throws Exception {
		// The catalog, schema and name of the temp table are normalized first. The table that is
		// dropped, created and returned is therefore the normalized one.
		final String realTmpTable = this.normalizeIdentifier(temp.getName());
		SqlTable tempTable = SqlTable.createBuilder(this.normalizeIdentifier(temp.getCatalog()),
				this.normalizeIdentifier(temp.getSchema()),
				realTmpTable).build();

		// A failed drop is only logged, and creating the table is still attempted.
		if (preOperation) {
			String fullName = tempTable.getFullName();
			String dropQuery = StringUtils3.format("DROP TABLE IF EXISTS {0}", this.quoteName(fullName));
			SqlParser sql = new SqlParser(dropQuery, null, StatementType.UNKNOWN);

			try {
				this.runQuery(new SQLQuery(sql, 1), null, 0);
			}
			catch (Exception ex) {
				String message = "Unable to drop the temp table[{0}], error: {1}";
				this.log2(2, message, new Object[] { fullName, StringUtils3.getErrorMessage(ex) });
			}
		}

		try {
			// The validation runs inside the try, so its errors are wrapped the same way as
			// creation errors, with the temp table's full name in the message.
			if (table == null || StringUtils3.isNullOrEmpty(table.getName()) || tempTable == null
					|| StringUtils3.isNullOrEmpty(tempTable.getName())) {
				throw new Exception("Lack of the original table name or temp table name.");
			}

			// The source table's columns define the temp table, so a missing or empty column list
			// ends the call.
			ColumnInfo[] columns = this.getColumns(table.getCatalog(), table.getSchema(), table.getName(), null);
			if (columns == null || columns.length < 1) {
				throw new Exception("Lack of the column information.");
			}

			ColumnUtils.createTable(this, tempTable, columns, null, null, batchProcessing);
		}
		catch (Exception ex) {
			String message = "Failed to create the temp table '{0}'. Error message: [{1}].";
			// Rewraps every failure, including the validation ones, through ErrorFactory4, adding
			// the data access name and the original message.
			ex = ErrorFactory4.create(this.getDataAccessName(), message, new Object[] { tempTable == null ? ""
					: tempTable.getFullName(), StringUtils3.getErrorMessage(ex) });

			throw ex;
		}

		return tempTable;
	}

	/**
	 * Merges the rows of the temp table into the destination table, using the
	 * columns of the destination table.
	 * 
	 * @param destination
	 *            the destination table.
	 * @param temp
	 *            name of the temp table.
	 */
	@Override
	public void mergeTables(SqlTable destination, SqlTable temp, WriteOptions batchProcessing)
			throws Exception {
		// Null or unnamed tables are rejected before any lookup, with UNKNOWN in place of both
		// names.
		if (destination == null || StringUtils3.isNullOrEmpty(destination.getName()) || temp == null
				|| StringUtils3.isNullOrEmpty(temp.getName())) {

			String message = "Failed to merge temp table '{0}' to table '{1}'. Error message: [{2}].";
			throw ErrorFactory4.create(this.getDataAccessName(), message, new Object[] { "UNKNOWN",
					"UNKNOWN", "Both the source table name and the temp table name are required." });
		}
        ColumnInfo[] columns = null;
        Exception ex2 = null;

        final String realTmpTable = this.normalizeIdentifier(temp.getName());
        // temp is replaced with its normalized form, so both the merge and the error messages use
        // the normalized name.
        temp = SqlTable.createBuilder(this.normalizeIdentifier(temp.getCatalog()),
        		this.normalizeIdentifier(temp.getSchema()), realTmpTable).build();
        try {
			columns = this.getColumns(destination.getCatalog(), destination.getSchema(), destination.getName(), null);
        }
        catch (Exception ex) {
            ex2 = ex;
        }
        finally {
            // The check sits in finally, so it covers both an empty result and a failed lookup.
            // When getColumns threw, its message is carried into the new error; otherwise a fixed
            // text is used. Either way the method throws and no merge takes place.
            if (columns == null || columns.length == 0) {
                final String message = "Failed to merge temp table '{0}' to table '{1}'. Error message: [{2}].";
                ex2 = ErrorFactory4.create(this.getDataAccessName(), message, new Object[] { destination.getFullName(), this.buildTableName(temp),
                        (ex2 != null) ? StringUtils3.getErrorMessage(ex2) : "Failed to retrieve the source table schema" });

                throw ex2;
            }
        }
		try {
			// The destination's columns drive the merge. Any error from the merge is rewrapped
			// with both table names.
			ColumnUtils.mergeTable(this, destination, columns, temp, batchProcessing);
		}
		catch (Exception ex) {
            ex2 = ErrorFactory4.create(this.getDataAccessName(), "Failed to merge temp table '{0}' to table '{1}'. Error message: [{2}].", new Object[] {
                    destination.getFullName(), this.buildTableName(temp), StringUtils3.getErrorMessage(ex)
            });
            throw ex2;
        }
	}

	/**
	 * Merges the rows of the intermediate table into the master table with a
	 * MERGE statement, matching rows on the unique columns.
	 */
	@Override
	public void mergeTablesWithColumns(SqlTable intermediateTable, SqlTable masterTable, ColumnInfo[] masterColumns, ColumnInfo[] uniqueColumns, WriteOptions batchProcessing) throws Exception {
        // Both column lists must be non-empty: uniqueColumns form the ON clause, and masterColumns
        // form the SET and INSERT lists.
        if (masterColumns == null || masterColumns.length == 0) {
            throw new Exception("Columns of merge statement cannot be null or empty.");
        }
        if (uniqueColumns == null || uniqueColumns.length == 0) {
            throw new Exception("Column criteria of merge statement cannot be null or empty");
        }
        final String table = this.buildTableName(intermediateTable);
        final String intermediateTableAlias = "S";
        final String realTable = this.buildTableName(masterTable);
        final String realTableAlias = "D";
        final StringBuilder sbCriteria = new StringBuilder();
        final StringBuilder sbUpdateValues = new StringBuilder();
        final StringBuilder sbInsertColumns = new StringBuilder();
        final StringBuilder sbInsertValues = new StringBuilder();
        // uniqueColumn and uniqueBase refer to the same element, so each criterion compares a
        // column with its namesake across the aliases D and S.
        for (int i = 0; i < uniqueColumns.length; ++i) {
            ColumnInfo uniqueColumn = uniqueColumns[i];
            ColumnInfo uniqueBase = uniqueColumns[i];
            final String quotedUniqueColumn = this.quoteName(uniqueColumn.getColumnName());
            final String quotedUniqueBase = this.quoteName(uniqueBase.getColumnName());
            if (sbCriteria.length() > 0) {
                sbCriteria.append(" AND ");
            }
            sbCriteria.append(realTableAlias).append(".").append(quotedUniqueBase);
            sbCriteria.append("=");
            sbCriteria.append(intermediateTableAlias).append(".").append(quotedUniqueColumn);
        }
        for (int i = 0; i < masterColumns.length; ++i) {
            ColumnInfo uniqueColumn = masterColumns[i];
            ColumnInfo uniqueBase = masterColumns[i];

            final String quotedUniqueColumn = this.quoteName(uniqueColumn.getColumnName());
            final String quotedUniqueBase = this.quoteName(uniqueBase.getColumnName());
            // Key columns are left out of the SET list, matched by name through containsColumn,
            // but they still go into the INSERT lists.
            if (!this.containsColumn(uniqueColumns, uniqueColumn)) {
                if (sbUpdateValues.length() > 0) {
                    sbUpdateValues.append(", ");
                }
                sbUpdateValues.append(realTableAlias).append(".").append(quotedUniqueBase);
                sbUpdateValues.append("=");
                sbUpdateValues.append(intermediateTableAlias).append(".").append(quotedUniqueColumn);
            }
            if (sbInsertColumns.length() > 0) {
                sbInsertColumns.append(", ");
            }
            sbInsertColumns.append(quotedUniqueBase);
            if (sbInsertValues.length() > 0) {
                sbInsertValues.append(", ");
            }
            sbInsertValues.append(intermediateTableAlias).append(".").append(quotedUniqueColumn);
        }

        final StringBuilder query = new StringBuilder();
        // For uniqueColumns {id} and masterColumns {id, name}, with q(x) standing for the
        // quoteName result, this gives: MERGE INTO master AS D USING inter AS S ON
        // (D.q(id)=S.q(id)) WHEN MATCHED THEN UPDATE SET D.q(name)=S.q(name) WHEN NOT MATCHED THEN
        // INSERT (q(id), q(name)) VALUES (S.q(id), S.q(name)). When every master column is a key,
        // the WHEN MATCHED part is left out.
        query.append("MERGE INTO ").append(realTable).append(" AS ").append(realTableAlias).append(" USING ").append(table).append(" AS ").append(intermediateTableAlias).append(" ON (").append(sbCriteria).append(")")
        .append((sbUpdateValues.length() > 0) ? (" WHEN MATCHED THEN UPDATE SET " + sbUpdateValues) : "").append(" WHEN NOT MATCHED THEN")
        .append(" INSERT (").append(sbInsertColumns).append(")").append(" VALUES (").append(sbInsertValues).append(");");

        final String sql = query.toString();
        final SQLQuery sqlQuery = new SQLQuery(SqlParser.Parse(sql), 1);
        // The result and the statement are closed in finally, and errors on close are dropped, so
        // they cannot replace an error thrown while executing the MERGE.
        IDataStatement stmt = null;
        IResultSet rst = null;
        try {
            stmt = this.createStatement(sqlQuery);
            rst = this.executeQuery(stmt, new QueryParameterCollection(), 0);
        }
        finally {
            if (rst != null) {
                try {
                    rst.close();
                }
                catch (Exception ex3) {}
            }
            if (stmt != null) {
                try {
                    stmt.close();
                }
                catch (Exception ex4) {}
            }
        }
	}

	public boolean containsColumn(final ColumnInfo[] columns, final ColumnInfo column) {
		// Matches by column name only, through StringUtils3.areEqual; the other ColumnInfo fields
		// are not compared.
		final String columnName = column.getColumnName();
		for (final ColumnInfo aColumn : columns) {
			if (StringUtils3.areEqual(columnName, aColumn.getColumnName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Creates the default list of data types, adding UUID when the driver
	 * reports that type.
	 */
	@Override
	protected Vector createDataTypeList() throws SQLException {
		// Starts from 14 fixed types. Only the optional UUID entry depends on the driver's own
		// type list.
		Vector dataTypes = new Vector();
    	TypeInfo2 TIVarchar = new TypeInfo2();
        TIVarchar.typeName = "VARCHAR";
        TIVarchar.dataType = 12;
        TIVarchar.maxPrecision = 2147483647;
        TIVarchar.createFormat = "VARCHAR({0})";
        TIVarchar.createParams = "length";
        TIVarchar.providerType = "VARCHAR";
        TIVarchar.supportsMax = false;
        TIVarchar.useMaxSize = true;
        TIVarchar.defaultPrecision = null;
        TIVarchar.defaultScale = null;
        dataTypes.add(TIVarchar);
        
    	TypeInfo2 TIChar = new TypeInfo2();
        TIChar.typeName = "CHAR";
        TIChar.dataType = 1;
        TIChar.maxPrecision = 2147483647;
        TIChar.createFormat = "CHAR({0})";
        TIChar.createParams = "length";
        TIChar.providerType = "CHAR";
        TIChar.supportsMax = false;
        TIChar.useMaxSize = true;
        TIChar.defaultPrecision = null;
        TIChar.defaultScale = null;
        dataTypes.add(TIChar);
        
    	TypeInfo2 TIBit = new TypeInfo2();
        TIBit.typeName = "BIT";
        TIBit.dataType = 16;
        TIBit.maxPrecision = 1;
        TIBit.createFormat = "BIT";
        TIBit.createParams = null;
        TIBit.providerType = "BIT";
        TIBit.supportsMax = true;
        TIBit.useMaxSize = true;
        TIBit.defaultPrecision = null;
        TIBit.defaultScale = null;
        dataTypes.add(TIBit);
        
    	TypeInfo2 TIBinary = new TypeInfo2();
        TIBinary.typeName = "BINARY";
        TIBinary.dataType = -2;
        TIBinary.maxPrecision = 2147483647;
        TIBinary.createFormat = "BINARY({0})";
        TIBinary.createParams = "length";
        TIBinary.providerType = "BINARY";
        TIBinary.supportsMax = false;
        TIBinary.useMaxSize = true;
        TIBinary.defaultPrecision = null;
        TIBinary.defaultScale = null;
        dataTypes.add(TIBinary);
        
    	TypeInfo2 TIVarbinary = new TypeInfo2();
        TIVarbinary.typeName = "VARBINARY";
        TIVarbinary.dataType = -3;
        TIVarbinary.maxPrecision = 2147483647;
        TIVarbinary.createFormat = "VARBINARY({0})";
        TIVarbinary.createParams = "length";
        TIVarbinary.providerType = "VARBINARY";
        TIVarbinary.supportsMax = false;
        TIVarbinary.useMaxSize = true;
        TIVarbinary.defaultPrecision = null;
        TIVarbinary.defaultScale = null;
        dataTypes.add(TIVarbinary);
        
    	TypeInfo2 TIBigint = new TypeInfo2();
        TIBigint.typeName = "BIGINT";
        TIBigint.dataType = -5;
        TIBigint.maxPrecision = 19;
        TIBigint.createFormat = "BIGINT";
        TIBigint.createParams = null;
        TIBigint.providerType = "BIGINT";
        TIBigint.supportsMax = true;
        TIBigint.useMaxSize = true;
        TIBigint.defaultPrecision = null;
        TIBigint.defaultScale = null;
        dataTypes.add(TIBigint);
        
    	TypeInfo2 TIInteger = new TypeInfo2();
        TIInteger.typeName = "INTEGER";
        TIInteger.dataType = 4;
        TIInteger.maxPrecision = 10;
        TIInteger.createFormat = "INTEGER";
        TIInteger.createParams = null;
        TIInteger.providerType = "INTEGER";
        TIInteger.supportsMax = true;
        TIInteger.useMaxSize = true;
        TIInteger.defaultPrecision = null;
        TIInteger.defaultScale = null;
        dataTypes.add(TIInteger);
        
    	TypeInfo2 TISmallint = new TypeInfo2();
        TISmallint.typeName = "SMALLINT";
        TISmallint.dataType = 5;
        TISmallint.maxPrecision = 5;
        TISmallint.createFormat = "SMALLINT";
        TISmallint.createParams = null;
        TISmallint.providerType = "SMALLINT";
        TISmallint.supportsMax = true;
        TISmallint.useMaxSize = true;
        TISmallint.defaultPrecision = null;
        TISmallint.defaultScale = null;
        dataTypes.add(TISmallint);
        
    	TypeInfo2 TIFloat = new TypeInfo2();
        TIFloat.typeName = "FLOAT";
        TIFloat.dataType = 6;
        TIFloat.maxPrecision = 24;
        TIFloat.createFormat = "FLOAT";
        TIFloat.createParams = null;
        TIFloat.providerType = "FLOAT";
        TIFloat.supportsMax = true;
        TIFloat.useMaxSize = true;
        TIFloat.defaultPrecision = null;
        TIFloat.defaultScale = null;
        dataTypes.add(TIFloat);
        
    	TypeInfo2 TIDouble = new TypeInfo2();
        TIDouble.typeName = "DOUBLE";
        TIDouble.dataType = 8;
        TIDouble.maxPrecision = 53;
        TIDouble.createFormat = "DOUBLE";
        TIDouble.createParams = null;
        TIDouble.providerType = "DOUBLE";
        TIDouble.supportsMax = true;
        TIDouble.useMaxSize = true;
        TIDouble.defaultPrecision = null;
        TIDouble.defaultScale = null;
        dataTypes.add(TIDouble);
        
    	TypeInfo2 TIDecimal = new TypeInfo2();
        TIDecimal.typeName = "DECIMAL";
        TIDecimal.dataType = 3;
        TIDecimal.maxPrecision = 38;
        TIDecimal.createFormat = "DECIMAL({0},{1})";
        TIDecimal.createParams = "precision, scale";
        TIDecimal.providerType = "DECIMAL";
        TIDecimal.supportsMax = true;
        // DECIMAL is the only fixed type with useMaxSize false. Its default precision 38 and scale
        // 0 fill the two placeholders of its createFormat.
        TIDecimal.useMaxSize = false;
        TIDecimal.defaultPrecision = "38";
        TIDecimal.defaultScale = "0";
        dataTypes.add(TIDecimal);

    	TypeInfo2 TIDate = new TypeInfo2();
        TIDate.typeName = "DATE";
        TIDate.dataType = 91;
        TIDate.maxPrecision = 3;
        TIDate.createFormat = "DATE";
        TIDate.createParams = null;
        TIDate.providerType = "DATE";
        TIDate.supportsMax = true;
        TIDate.useMaxSize = true;
        TIDate.defaultPrecision = null;
        TIDate.defaultScale = null;
        dataTypes.add(TIDate);
        
    	TypeInfo2 TITime = new TypeInfo2();
        TITime.typeName = "TIME";
        TITime.dataType = 92;
        TITime.maxPrecision = 5;
        TITime.createFormat = "TIME";
        TITime.createParams = null;
        TITime.providerType = "TIME";
        TITime.supportsMax = true;
        TITime.useMaxSize = true;
        TITime.defaultPrecision = null;
        TITime.defaultScale = null;
        dataTypes.add(TITime);
        
    	TypeInfo2 TITimestamp = new TypeInfo2();
        TITimestamp.typeName = "TIMESTAMP";
        TITimestamp.dataType = 93;
        TITimestamp.maxPrecision = 8;
        TITimestamp.createFormat = "TIMESTAMP";
        TITimestamp.createParams = null;
        TITimestamp.providerType = "TIMESTAMP";
        TITimestamp.supportsMax = true;
        TITimestamp.useMaxSize = true;
        TITimestamp.defaultPrecision = null;
        TITimestamp.defaultScale = null;
        dataTypes.add(TITimestamp);
    	
    	
    	// If the driver's type metadata cannot be read, the 14 fixed types are returned without
    	// UUID.
    	ResultSet dr = null;
		try {
			dr = jdbcConnection.getMetaData().getTypeInfo();
		} catch (Exception ex) {
            return dataTypes;
		}
		List<String> columns = new ArrayList<String>();
		if (dr != null) {
            while (dr.next()) {
            	// Names are upper-cased, so a driver that reports uuid in any letter case still
            	// gets the UUID entry.
            	columns.add(dr.getString("TYPE_NAME").toUpperCase());
            }
		}
		
        if (columns.contains("UUID")) {
	    	TypeInfo2 TIUUID = new TypeInfo2();
	        TIUUID.typeName = "UUID";
	        // 66647 is the same code that readResultMetaInfo assigns to uniqueidentifier and UUID
	        // columns.
	        TIUUID.dataType = 66647;
	        TIUUID.maxPrecision = 16;
	        TIUUID.createFormat = "UUID";
	        TIUUID.createParams = null;
	        TIUUID.providerType = "UUID";
	        TIUUID.supportsMax = false;
	        TIUUID.useMaxSize = false;
	        TIUUID.defaultPrecision = null;
	        TIUUID.defaultScale = null;
	        dataTypes.add(TIUUID);
        }
        
		return dataTypes;
	}

	/**
	 * Every column type is treated as a local date-time type.
	 */
	@Override
	protected boolean isLocalDateTimeType(String columnTypeName) {
		return true;
	}

	/**
	 * Prepares an UPSERT statement for the mapped columns of the table.
	 */
	@Override
	public PreparedStatement prepareUpsertStatement(SqlTable table,
			ColumnInfo[] columns, Integer[] originalIndex) throws Exception {
		// Only positions whose originalIndex entry is not -1 are listed, and originalIndex[i]
		// selects the column for position i. originalIndex must therefore be at least as long as
		// columns.
		final RebuildOptions builder = this.rebuildOptions;

		StringBuilder cols = new StringBuilder();
		StringBuilder placeholders = new StringBuilder();
		ColumnInfo column;

        for (int i = 0; i < columns.length; ++i) {
            if (originalIndex[i] != -1) {
                column = columns[originalIndex[i]];
                if (cols.length() > 0) {
                    cols.append(",");
                    placeholders.append(",");
                }
                String quotedCol = builder.quoteIdentifierWithDot(
                		column.getColumnName());
                cols.append(quotedCol);

                // Parameter names follow the loop position, not the output position. With
                // originalIndex {0, -1, 2}, the placeholders come from @p1 and @p3, rendered by
                // getValueAsNamedParameter.
                SqlValueExpression param = new SqlValueExpression("@p" + (i + 1));
                placeholders.append(param.getValueAsNamedParameter(builder));
            }
        }
        String targetTableName = this.buildTableName(table);
        String query = "UPSERT INTO " + targetTableName + " (" + cols.toString() + ") VALUES (" + placeholders.toString() + ")";
        // The statement is prepared on the JDBC connection and returned open; it is not closed
        // here.
        PreparedStatement pStmt = this.jdbcConnection.prepareStatement(query);

		return pStmt;
	}

	/**
	 * Sets the parameters of the UPSERT statement in order.
	 */
	@Override
	public void setUpsertParameters(
			PreparedStatement pStmt, Object[] values) throws Exception {

		// JDBC parameter positions start at 1, so values[0] binds the first placeholder, and
		// values must follow the column order written by prepareUpsertStatement.
		for (int i = 0; i < values.length; i++) {
			pStmt.setObject(i + 1, values[i]);
		}
	}

	/**
	 * Creates the handler with the connection's logger and the configured
	 * verbosity.
	 */
	@Override
	protected AlterHelper createTransferHandler() {
		// Verbosity defaults to 1 when it is missing or empty, and also when parseInt falls back
		// or throws ConnectorException.
		String strLevel = this.dataConnection.getConnectionProperty("Verbosity");
		int level = 1;

		if (!StringUtils3.isNullOrEmpty(strLevel)) {
			try {
				level = StringUtils3.parseInt(strLevel, 1);
			}
			catch (ConnectorException ex2) {
				// Nothing to do
			}
		}
		// The last argument comes from getLogLevel, so it reflects the DML capabilities known at
		// the moment the handler is created.
		return new CacheTableWriter(this, this.dataConnection.getLogger(), level,
				this.getLogLevel());
	}

	/**
	 * Override to parse the connection string.
	 */
	@Override
	protected Hashtable parseConnectionProperties(String connectionString) throws Exception {
		return parseConnectionString(connectionString);
	}

	/**
	 * load tabletypes from cdata driver
	 */
	private void loadTableTypes() {

		// Reads NAME/TYPE pairs from sys_tabletypes and sorts the names into the table and view
		// lists; rows with any other TYPE are ignored.
		ResultSetReader dr = null;
		try {
			String queryStr = "SELECT * FROM sys_tabletypes";
			dr = this.executeSimpleQuery(queryStr, new QueryParameterCollection());
			Vector<String> tables = new Vector<String>();
			Vector<String> views = new Vector<String>();
			while (dr.next()) {
				String name = dr.getString("NAME");
				String type = dr.getString("TYPE");
				if (StringUtils3.areEqual("TABLE", type))
					tables.add(name);
				else if (StringUtils3.areEqual("VIEW", type))
					views.add(name);
			}
			// The fields are replaced only when at least one name was found and the whole read
			// finished. An empty result or a failure leaves them as they were, which is null on a
			// fresh or disconnected instance.
			if (tables.size() > 0 || views.size() > 0) {
				this.tableTypes = tables.toArray(new String[0]);
				this.viewTypes = views.toArray(new String[0]);
			}
		}
		catch (Exception ex) {
			this.log2(2, "Unable to get the tabletypes from the cdata driver. Error: {0}", new Object[] { ex
					.getMessage() });
		}
		finally {
			// The reader is closed in every case, and a failure to close it is ignored.
			try {
				if (dr != null)
					dr.close();
			}
			catch (Exception ex2) {
				// Nothing to do
			}
		}
	}

	/**
	 * Picks the log level from the DML capabilities of the driver: 1 when
	 * capability 16 is supported, 2 when capability 8 is, else 3.
	 */
	private int getLogLevel() {
		int level = 3;
		if (this.supportsDml(16)) {
			level = 1;
		}
		else if (this.supportsDml(8)) {
			level = 2;
		}
		return level;
	}

	/**
	 * load capabilities from cdata driver
	 * 
	 * @param settings
	 *            connection schema
	 */
	private ParseSettings loadCapabilities(ParseSettings settings) {
		// key_properties starts empty so that parseKeyProperties still runs and sets
		// groupByColumns even when the query fails or returns no key_properties row.
		ResultSetReader drSQLInfo = null;
		String key_properties = "";
		try {
			String customString = "SELECT * FROM SYS_SQLINFO";
			drSQLInfo = this.executeSimpleQuery(customString, new QueryParameterCollection());
			while (drSQLInfo.next()) {
				String name = drSQLInfo.getString("NAME");
				String value = drSQLInfo.getString("VALUE");
				// Rows with a null VALUE are skipped, so the matching field keeps its earlier
				// value.
				if (value == null)
					continue;

				// Each NAME sets one settings field. YES and true values become booleans by exact
				// match, list values are split on commas, and the rest are stored as text. Unknown
				// names are ignored, and when a name repeats, the last row wins.
				if (StringUtils3.areEqual(SUPPORT_TRANSACTION_KEY, name)) {
					settings.caseSensitive = StringUtils3.areEqual(value, "YES");
				}
				else if (StringUtils3.areEqual(SQL_CAP_KEY, name)) {
					settings.excludedColumns = StringUtils3.split(value, true, ',');
				}
				else if (StringUtils3.areEqual(MERGE_ALWAYS_KEY, name)) {
					settings.quoted = StringUtils3.areEqual(value, "true");
				}
				else if (StringUtils3.areEqual(SUPPORTS_MULTIPLE_CATALOGS_KEY, name)) {
					settings.nullable = StringUtils3.areEqual(value, "YES");
				}
				else if (StringUtils3.areEqual(SUPPORTS_MULTIPLE_SCHEMAS_KEY, name)) {
					settings.ordered = StringUtils3.areEqual(value, "YES");
				}
				else if (StringUtils3.areEqual(REPLICATION_SKIP_TABLES_KEY, name)) {
					settings.orderByColumns = StringUtils3.split(value, true, ',');
				}
				else if (StringUtils3.areEqual(REPLICATION_MIN_DATE_QUERY_KEY, name)) {
					settings.whereClause = value;
				}
				else if (StringUtils3.areEqual(REPLICATION_MIN_FUNCTION_KEY, name)) {
					settings.fromClause = value;
				}
				else if (StringUtils3.areEqual(REPLICATION_START_DATE_KEY, name)) {
					settings.limitClause = value;
				}
				else if (StringUtils3.areEqual(REPLICATION_MAX_DATE_QUERY_KEY, name)) {
					settings.havingClause = value;
				}
				else if (StringUtils3.areEqual(REPLICATION_MAX_FUNCTION_KEY, name)) {
					settings.aliasName = value;
				}
				else if (StringUtils3.areEqual(IGNORE_INTERVALS_ON_INITIAL_REPLICATE_KEY, name)) {
					settings.sortColumns = StringUtils3.split(value, true, ',');
				}
				else if (StringUtils3.areEqual(CHECKCACHE_USE_PARENTID_KEY, name)) {
					settings.descending = StringUtils3.areEqual(value, "true");
				}
				else if (StringUtils3.areEqual(REPLICATION_TIMECHECK_COLUMNS_KEY, name)) {
					settings.selectColumns = StringUtils3.split(value, true, ',');
				}
				else if (StringUtils3.areEqual(KEY_PROPERTIES_KEY, name)) {
					key_properties = value;
				}
				else if (StringUtils3.areEqual(REALDB_KEY, name)) {
					settings.explicitJoin = StringUtils3.areEqual(value, "true");
				}
			}
		}
		catch (Exception ex) {
			this.log2(2, "Unable to get the capabilities from the cdata driver. Error: {0}", new Object[] { ex
					.getMessage() });
		}
		finally {
			try {
				if (drSQLInfo != null)
					drSQLInfo.close();
			}
			catch (Exception ex2) {
				// Nothing to do
			}
		}

		// This runs after the finally block, so these two fields are set even when reading
		// SYS_SQLINFO failed.
		settings.groupByColumns = this.parseKeyProperties(key_properties);
		settings.ascending = true;

		return settings;
	}

	private String[] parseKeyProperties(String key_properties) {
		// Trims the value, then splits it on commas. A null or empty split result becomes an empty
		// array, so this method never returns null.
		String str = (key_properties = StringUtils.trim(key_properties));
		String[] arr = StringUtils3.split(str, true, ",");
		String[] result = arr;
		if (result == null || result.length == 0)
			result = new String[0];
		return result;
	}

	/**
	 * execute query
	 */
	private TableInfo[] queryTables(String queryStr, String[] tableTypes,
			QueryParameterCollection params) throws Exception {
		// The reader is closed even when reading fails. The number of tables returned is logged at
		// level 5.
		ResultSetReader table = null;
		try {
			table = this.executeSimpleQuery(queryStr, params);
			TableInfo[] result = this.readTables(table, tableTypes);
			this.logMessage("Success getTables. tableCount:" + result.length, 5);
			return result;
		}
		finally {
			if (table != null) {
				table.close();
			}
		}
	}

	/**
	 * read tables or views from dr
	 */
	private TableInfo[] readTables(ResultSetReader dr, String[] tableTypes)
			throws Exception {
		List<TableInfo> resultList = new ArrayList<TableInfo>();
		if (dr != null) {
			// Every column besides the five fixed ones becomes an extra property. For example, a
			// sys_tables column Owner adds Owner and its value to the extra list of each
			// TableInfo.
			List<String> columns = dr.getColumnNames();
			List<String> extColumns = new ArrayList<String>();
			if (columns != null) {
				for (int i = 0; i < columns.size(); i++) {
					String column = columns.get(i);
					if (StringUtils3.areEqual("CatalogName", column) || StringUtils3.areEqual("SchemaName", column)
							|| StringUtils3.areEqual("TableName", column) || StringUtils3.areEqual("TableType", column)
							|| StringUtils3.areEqual("Description", column)) {
						continue;
					}
					extColumns.add(column);
				}
			}
			while (dr.next()) {
				// Each fixed field is read with an empty string passed as the default.
				final String catalog = dr.getString("CatalogName", "");
				final String schema = dr.getString("SchemaName", "");
				final String tableName = dr.getString("TableName", "");
				final String tableType = dr.getString("TableType", "");
				final String description = dr.getString("Description", "");
				// A null type list keeps every row; otherwise TableType must exactly equal one of
				// the entries.
				if (tableTypes != null) {
					boolean matched = false;
					for (int i = 0; i < tableTypes.length; i++) {
						if (StringUtils3.areEqual(tableType, tableTypes[i])) {
							matched = true;
							break;
						}
					}
					if (!matched)
						continue;
				}
				// extra stays null when there are no extra columns; otherwise it is a flat list of
				// name/value pairs in column order.
				List<String> extra = null;
				if (extColumns.size() > 0) {
					extra = new ArrayList<String>();
					for (int i = 0; i < extColumns.size(); i++) {
						extra.add(extColumns.get(i));
						extra.add(dr.getString(extColumns.get(i)));
					}
				}
				TableInfo table = new TableInfo(catalog, schema, tableName, tableType, null,
						description, false, extra);
				resultList.add(table);
			}
		}
		return resultList.toArray(new TableInfo[resultList.size()]);
	}

}
