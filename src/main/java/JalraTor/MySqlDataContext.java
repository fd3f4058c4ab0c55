/*
 * Adapts the generic JDBC data access layer to MySQL: it sets parser capabilities, reads catalog,
 * schema, column and key metadata, builds the connection URL, maps JDBC types and values, and
 * generates MySQL SQL for merges, sync updates, temporary tables and table locks. Column metadata
 * comes from a parameterized query on sys_tablecolumns and can be joined with foreign-key targets
 * read from SYS_FOREIGNKEYS. The inherited maxNameLength limit is set in openConnection. It is
 * then used to truncate table names for writes, merges and temp tables, and it is passed to the
 * nested IdentifierLengthRewriter that createQueryModifier hands to the base class. The server
 * version is queried once and cached, and the binlog source is built on first request and reused
 * after that.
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
import cdata.sql.SqlColumn;
import cdata.sql.SqlColumnDefinition;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlOperationColumn;
import cdata.sql.SqlOperationExpression;
import cdata.sql.SqlOperationType;
import cdata.sql.SqlParser;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;
import cdata.sql.SqlWildcardColumn;
import cdata.sql.StatementType;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * MySQL specialization of JdbcDataAccess; most overrides either delegate to base helpers or emit
 * MySQL-only SQL such as ON DUPLICATE KEY UPDATE, CREATE TABLE LIKE and LOCK TABLES.
 */
public class MySqlDataContext extends JdbcDataAccess {
	/**
	 * Chooses schema-based instead of catalog-based foreign-key lookups: while false,
	 * getForeignColumnMappings filters on CatalogName and buildColumnInfo qualifies references
	 * with the referenced catalog rather than the schema.
	 */
	private static boolean useSchemaNames = false;
	
	public final static String connectionClassName = "cdata.jdbc.mysql.MySQLConnection";
	/**
	 * Matched by isMySqlDriver alongside the plain "mysql" substring test.
	 */
	public final static String driverClassName = "cdata.jdbc.mysql.MySQLDriver";
	/**
	 * Upper bound for the inherited maxNameLength; openConnection clamps the configured
	 * tablenamemaxsize to this value.
	 */
	private final static int maxNameLength2 = 64;
	/**
	 * Display name returned by getDataAccessName, and therefore the database name shown in the
	 * unsupported-merge error.
	 */
	private String serverType;
	private DriverLoader settings;
	/**
	 * Cached change-data source; createTransferContext builds it once and returns the same
	 * instance on every later call.
	 */
	private BinlogSource syncHelper;

	/**
	 * Defaults the server name to "MySQL" and passes no preset driver, so createDriver falls back
	 * to loading the driver by class name.
	 */
	public MySqlDataContext(IDataConnection dataConnection) {
		this(dataConnection, "MySQL", null);
	}

	/**
	 * Lets subclasses supply their own server name and an already loaded driver; a non-null driver
	 * is returned unchanged by createDriver.
	 */
	protected MySqlDataContext(IDataConnection dataConnection, String serverName, DriverLoader driver) {
		super(dataConnection);
		serverType = serverName;
		this.driver = driver;
	}

	/**
	 * Takes the base settings and overrides the flags for MySQL. The result is also stored in the
	 * inherited capabilities field, so later reads of that field see the same object.
	 */
	@Override
	public ParseSettings getSchemaModel() {
		capabilities = super.getSchemaModel();
		capabilities.distinct = true;
		capabilities.groupByColumns = new String[] { "database", "server" };
		capabilities.caseSensitive = true;
		capabilities.explicitJoin = true;
		capabilities.ignoreCase = true;
		capabilities.mode = ParseSettings.MODE_LEGACY;
		capabilities.nullable = true;
		capabilities.ordered = false;

		return capabilities;
	}

	@Override
	public String getDefaultSchema() {
		return "MySQLDataAccess";
	}

	@Override
	protected String[] loadCatalogAndSchema() throws Exception {
		return queryCatalogAndSchema();
	}

	@Override
	public CatalogInfo[] getCatalogs() throws Exception {
		ensureConnected();
		logMessage("Invoking getCatalogs()", 5);
		return readCatalogs(new ResultSetReader(jdbcConnection.getMetaData().getCatalogs()));
	}

	@Override
	public SchemaInfo[] getSchemas(String catalogName) throws Exception {
		ensureConnected();
		logMessage(StringUtils3.format("Invoking getSchemas({0})", new String[] { catalogName }), 5);
		return readCDataSchemas(catalogName);
	}

	@Override
	public ColumnInfo[] getColumns(String catalog, String schema, String table, String column) throws Exception {
		ensureConnected();
		logMessage(StringUtils3.format("Invoking getColumns({0}, {1}, {2})", new String[] { catalog, schema, table }), 2);
		try {
			StringBuilder whereSql = new StringBuilder();
			QueryParameterCollection paramsList = new QueryParameterCollection();
			if (catalog != null) {
				whereSql.append(" WHERE ").append(" CatalogName = ?");
				paramsList.add(new QueryParameter("catalog", catalog));
			}
			if (schema != null) {
				if (whereSql.length() == 0) {
					whereSql.append(" WHERE ");
				} else {
					whereSql.append(" AND ");
				}
				whereSql.append(" SchemaName = ?");
				paramsList.add(new QueryParameter("schema", schema));
			}
			if (table != null) {
				// The table filter is shortened to maxNameLength, the same limit used when table
				// names are truncated for writes and merges.
				table = shortenName(table, maxNameLength);
				if (whereSql.length() == 0) {
					whereSql.append(" WHERE ");
				} else {
					whereSql.append(" AND ");
				}
				whereSql.append(" TableName = ?");
				paramsList.add(new QueryParameter("table", table));
			}
			whereSql.insert(0, "SELECT * FROM sys_tablecolumns");
			ResultSetReader resultSetReader = null;
			try {
				NameTriple[] foreignColumns = null;
				// Foreign-key targets are looked up only when operation flag bit 2 is set and a
				// table name is given. They are fetched before the column query so buildColumnInfo
				// can attach them row by row.
				if ((getOperationFlags() & 2) > 0 && !StringUtils3.isEmpty(table)) {
					foreignColumns = getForeignColumnMappings(catalog, schema, table);
				}
				resultSetReader = executeSimpleQuery(whereSql.toString(), paramsList);
				return buildColumnInfo(resultSetReader, foreignColumns);
			} finally {
				// The reader is closed even when buildColumnInfo throws partway through.
				if (resultSetReader != null) {
					resultSetReader.close();
				}
			}
		} catch (Exception e) {
			// Every failure in the lookup, including SQL errors, is rethrown as a
			// ConnectorException that carries only the described message.
			throw new ConnectorException("MySQLDataContext", ExceptionText.describe(e));
		}
	}

	@Override
	public PrimaryKeyInfo[] getPrimaryKeys(String catalog, String schema, String table) throws Exception {
		ensureConnected();
		logMessage(StringUtils3.format("Invoking getPrimaryKeys({0}, {1}, {2})", new String[] { catalog, schema, table }), 5);
		return readCDataPrimaryKeys(catalog, schema, table);
	}

	@Override
	public ForeignKeyInfo[] getForeignKeys(String catalog, String schema, String table, int type) throws Exception {
		ensureConnected();
		logMessage(StringUtils3.format("Invoking getForeignKeys({0}, {1}, {2}, {3})", new String[] { catalog, schema, table, type + "" }), 5);
		return readCDataForeignKeys(catalog, schema, table, type);
	}

	@Override
	public BatchResult writeResultSet(IResultSet input, SqlTable table, WriteOptions settings) throws Exception {
		WriteOptions settings1 = settings.copy();
		table = truncateTableForLength(table, maxNameLength);
		return super.writeResultSet(input, table, settings1);
	}

	@Override
	public void mergeTables(SqlTable dstTable, SqlTable tempTable, WriteOptions settings) throws Exception {
		if (!isServerVersionSupported()) {
			throw new MergeNotSupportedException(ErrorFactory4.formatMessage("The merge operation is not supported in {0} data base.", new Object[] { getDataAccessName() }));
		}
		String tempCatalog = normalizeIdentifier(tempTable.getCatalog());
		String tempSchema = normalizeIdentifier(tempTable.getSchema());
		String tempName = normalizeIdentifier(tempTable.getName());
		SqlTable dstTable2 = SqlTable.createBuilder(tempCatalog, tempSchema, tempName).build();
		ColumnInfo[] columnList = getColumns(dstTable2.getCatalog(), dstTable2.getSchema(), dstTable2.getName(), null);
		List<String> allColumns = new ArrayList<String>();
		List<Integer> keyColumnList = new ArrayList<Integer>();
		int colIndex = 0;
		// colIndex is the column's position in columnList. Example: columns [id, name, age] with
		// only id a key give keyColumnList [0].
		for (int len = columnList.length; colIndex < len; colIndex++) {
			ColumnInfo colInfo = columnList[colIndex];
			allColumns.add(colInfo.getColumnName());
			if (ColumnUtils.isKeyColumn(colInfo, settings)) {
				keyColumnList.add(colIndex);
			}
		}
		int[] keyColumns = new int[keyColumnList.size()];
		for (int i = 0; i < keyColumns.length; i++) {
			keyColumns[i] = keyColumnList.get(i);
		}
		// Both names are truncated before quoting, so they match tables created under the same
		// length limit.
		String sourceTableName = buildTableName(truncateTableForLength(tempTable, maxNameLength));
		String dstTableName = buildTableName(truncateTableForLength(dstTable, maxNameLength));
		String query = buildMergeQuery(sourceTableName, dstTableName, allColumns, keyColumns);
		SqlParser parser = new SqlParser(query, null, StatementType.UNKNOWN);
		runQuery(new SQLQuery(parser, 1), null, 0);
	}

	/**
	 * Builds the insert column list and the update assignment list in a single pass. Commas are
	 * added from the second column on, because updaterBuilder is non-empty only after the first
	 * column. Example with columns a and b, target T and source S: "INSERT INTO T(a,b) SELECT a,b
	 * FROM S AS B ON DUPLICATE KEY UPDATE a=B.a,b=B.b", where each name is passed through
	 * quoteName. Rows whose unique or primary key already exists in the target are overwritten
	 * with B's values.
	 */
	protected String buildMergeQuery(String targetTableName, String tempTableName, List<String> colInfo, int[] columnPositions) throws Exception {
		StringBuilder colierBuilder = new StringBuilder();
		StringBuilder updaterBuilder = new StringBuilder();
		for (int i = 0; i < colInfo.size(); i++) {
			String colName = colInfo.get(i);
			if (updaterBuilder.length() > 0) {
				colierBuilder.append(",");
				updaterBuilder.append(",");
			}
			colierBuilder.append(quoteName(colName));

			updaterBuilder.append(quoteName(colName)).append("=").append("B.").append(quoteName(colName));
		}

		return "INSERT INTO " + targetTableName + "(" + colierBuilder + ") SELECT " + colierBuilder.toString() + " FROM " + tempTableName + " AS B ON DUPLICATE KEY UPDATE " + updaterBuilder.toString();
	}

	@Override
	public void mergeTablesWithColumns(SqlTable dstTable, SqlTable tempTable, ColumnInfo[] keyColumns, ColumnInfo[] nonKeyColumns, WriteOptions settings) throws Exception {
		String sourceTableName = buildTableName(truncateTableForLength(dstTable, maxNameLength));
		String targetTableName = buildTableName(truncateTableForLength(tempTable, maxNameLength));
		StringBuilder valuesBuilder = new StringBuilder();
		StringBuilder updaterBuilder = new StringBuilder();
		for (int i = 0; i < keyColumns.length; i++) {
			String colName = keyColumns[i].getColumnName();
			if (updaterBuilder.length() > 0) {
				valuesBuilder.append(",");
				updaterBuilder.append(",");
			}
			valuesBuilder.append(quoteName(colName));
			updaterBuilder.append(quoteName(colName)).append("=").append("B.").append(quoteName(colName));
		}
		String query = "INSERT INTO " + targetTableName + "(" + valuesBuilder + ") SELECT " + valuesBuilder.toString() + " FROM " + sourceTableName + " AS B ON DUPLICATE KEY UPDATE " + updaterBuilder.toString();
		SqlParser parser = new SqlParser(query, null, StatementType.UNKNOWN);
		runQuery(new SQLQuery(parser, 1), null, 0);
	}

	@Override
	public void mergeInsertedRows(SqlTable dstTable, SqlTable tempTable, WriteOptions settings) throws Exception {
		String tempCatalog = normalizeIdentifier(tempTable.getCatalog());
		String tempSchema = normalizeIdentifier(tempTable.getSchema());
		String tempName = normalizeIdentifier(tempTable.getName());
		SqlTable tempSqlTable = SqlTable.createBuilder(tempCatalog, tempSchema, tempName).build();

		String dstName = normalizeIdentifier(dstTable.getName());
		String dstCatalog = normalizeIdentifier(dstTable.getCatalog());
		String dstSchema = normalizeIdentifier(dstTable.getSchema());
		SqlTable dstSqlTable = SqlTable.createBuilder(dstCatalog, dstSchema, dstName).build();

		String[] keyColumns = settings.columnNames;

		String targetTableName = buildTableName(truncateTableForLength(tempSqlTable, maxNameLength));
		String sourceTableName = buildTableName(truncateTableForLength(dstSqlTable, maxNameLength));
		String query;
		if (settings.compressed && settings.ignoreCase) {
			query = buildSyncAllQuery(tempSqlTable, dstSqlTable, keyColumns);
		} else {
			query = buildSyncQuery(targetTableName, sourceTableName, keyColumns, !settings.hasQueryFlag(4));
		}

		SqlParser parser = new SqlParser(query, null, StatementType.UNKNOWN);
		runQuery(new SQLQuery(parser, 1), null, 0);
	}

	/**
	 * Closes the current versions of changed rows: each target row whose key columns equal those
	 * of a TEMP row and whose active flag is true is marked inactive, and its end column is set to
	 * TEMP's start value. Key names are appended without quoting. Example: keys [id, region] give
	 * "WHERE TARGET.id = TEMP.id AND TARGET.region = TEMP.region AND" followed by the active-flag
	 * check. The optional second statement, INSERT ... SELECT *, copies columns by position, so
	 * both tables need the same column order.
	 */
	protected String buildSyncQuery(String targetTableName, String sourceTableName, String[] keyColumns, boolean insertRow) throws Exception {
		StringBuilder builder = new StringBuilder();
		builder.append("UPDATE ").append(targetTableName).append(" AS TARGET, ").append(sourceTableName);
		builder.append(" AS TEMP SET TARGET._cdatasync_active = false, TARGET._cdatasync_end = TEMP._cdatasync_start WHERE ");
		for (int idPos = 0; idPos < keyColumns.length; idPos++) {
			if (idPos != 0) {
				builder.append(" AND ");
			}
			builder.append("TARGET.").append(keyColumns[idPos]).append(" = TEMP.").append(keyColumns[idPos]);
		}
		builder.append(" AND TARGET._cdatasync_active = true;");
		if (insertRow) {
			builder.append("INSERT INTO ").append(targetTableName);
			builder.append(" SELECT * FROM ").append(sourceTableName);
		}
		return builder.toString();
	}

	/**
	 * Same two-step close-and-insert as buildSyncQuery, but every identifier goes through
	 * quoteName. The INSERT names each column of targetTable on both sides, so the temp table's
	 * column order need not match. Column names come from getColumns on targetTable, and that
	 * table is both the UPDATE target and the INSERT destination.
	 */
	protected String buildSyncAllQuery(SqlTable targetTable, SqlTable targetTempTable, String[] keyColumns) throws Exception {
		ColumnInfo[] columnList = getColumns(targetTable.getCatalog(), targetTable.getSchema(), targetTable.getName(), null);
		String sourceTableName = buildTableName(truncateTableForLength(targetTable, maxNameLength));
		String targetTempTableName = buildTableName(truncateTableForLength(targetTempTable, maxNameLength));
		StringBuilder builder = new StringBuilder();
		builder.append("UPDATE " + sourceTableName + " AS TARGET, " + targetTempTableName + " AS TEMP SET TARGET." + quoteName("_cdatasync_active") + " = false, TARGET." + quoteName("_cdatasync_end")
				+ " = TEMP." + quoteName("_cdatasync_start") + " WHERE ");
		for (int idPos = 0; idPos < keyColumns.length; idPos++) {
			if (idPos != 0) {
				builder.append(" AND ");
			}
			builder.append("TARGET.").append(quoteName(keyColumns[idPos])).append(" = TEMP.").append(quoteName(keyColumns[idPos]));
		}
		builder.append(" AND ").append("TARGET.").append(quoteName("_cdatasync_active")).append(" = true;");
		builder.append("INSERT INTO " + sourceTableName + " (");
		for (int j = 0; j < columnList.length; j++) {
			builder.append(quoteName(columnList[j].getColumnName()));
			// A ")" closes the list only after the last column, and ", " goes between earlier
			// ones. Example: [a, b] gives "(a, b)".
			if (j != columnList.length - 1) {
				builder.append(", ");
			} else {
				builder.append(")");
			}
		}
		builder.append(" SELECT ");
		for (int i = 0; i < columnList.length; i++) {
			builder.append(quoteName(columnList[i].getColumnName()));
			if (i != columnList.length - 1) {
				builder.append(", ");
			}
		}
		builder.append(" FROM " + targetTempTableName);
		return builder.toString();
	}

	@Override
	public String getTempKeyword(boolean local) throws Exception {
		return local ? "TEMPORARY" : "";
	}

	@Override
	public String buildUpdateFromSql(SqlTable tableHeader, String activeColumn, String selectSql, ArrayList<String> keyArray) throws Exception {
		String table = buildTableName(tableHeader);
		StringBuilder builder = new StringBuilder();
		builder.append("UPDATE ").append(table);
		builder.append(" INNER JOIN (").append(selectSql).append(") DR ON ");

		for (int i = 0; i < keyArray.size(); i++) {
			String columnName = keyArray.get(i);
			if (i > 0) {
				builder.append(" AND ");
			}
			builder.append(table).append(".").append(columnName).append(" = ");
			builder.append("DR.").append(columnName);
		}
		builder.append(" SET ").append(table).append(".").append(activeColumn).append(" = ").append(convertValue(true, Types.BOOLEAN, 0));
		return builder.toString();
	}

	@Override
	public SqlTable createTempTableFrom(SqlTable sourceTable, SqlTable targetTable, boolean isTemporary, WriteOptions settings) throws Exception {
		targetTable = truncateTableForLength(targetTable, maxNameLength);
		String targetCatalog = normalizeIdentifier(targetTable.getCatalog());
		String targetSchema = normalizeIdentifier(targetTable.getSchema());
		String targetName = normalizeIdentifier(targetTable.getName());

		SqlTable sqlTargetTable = SqlTable.createBuilder(targetCatalog, targetSchema, targetName).build();
		String tempTable = buildTableName(sqlTargetTable);
		if (isTemporary) {
			SqlParser parser = new SqlParser("DROP TABLE IF EXISTS " + tempTable, null, StatementType.UNKNOWN);
			runQuery(new SQLQuery(parser, 1), null, 0);
		}
		String createSql = "CREATE TABLE " + tempTable + " LIKE " + buildTableName(sourceTable);
		SqlParser parser = new SqlParser(createSql, null, StatementType.CREATE);
		runQuery(new SQLQuery(parser, 1), new QueryParameterCollection(0), 0);

		return sqlTargetTable;
	}

	@Override
	public void lockTables(List<SqlTable> list, int lockType) throws Exception {
		if (list == null || list.size() == 0) {
			return;
		}
		String mode = null;
		StringBuilder builder = null;
		if ((lockType & 1) != 0) {
			mode = "READ";
		} else if ((lockType & 2) != 0) {
			mode = "WRITE";
		} else {
			throw new ConnectorException("MySQLDataAccess", "The lockType is not supported.");
		}
		for (int i = 0; i < list.size(); i++) {
			if (builder == null) {
				builder = new StringBuilder();
				builder.append("LOCK TABLES ");
			}
			builder.append(rebuildOptions.quoteIdentifierWithDot(list.get(i).getFullName())).append(" ").append(mode);
			if (i != list.size() - 1) {
				builder.append(",");
			}
		}
		if (builder != null) {
			runQueryFull(new SQLQuery(SqlParser.Parse(builder.toString()), 1), null, 0, defaultTimeout, true);
		}
	}

	@Override
	public void unlockTables() throws Exception {
		SqlParser parser = new SqlParser("UNLOCK TABLES", null, StatementType.UNKNOWN);
		runQueryFull(new SQLQuery(parser, 1), null, 0, defaultTimeout, true);
	}

	@Override
	protected void openConnection(boolean startTransaction) throws Exception {
		String tableNameMaxLengthValue = getConnectionProperty("tablenamemaxsize");
		maxNameLength = StringUtils3.parseIntOrDefault(tableNameMaxLengthValue, maxNameLength2);
		if (maxNameLength > maxNameLength2 || maxNameLength == -1) {
			maxNameLength = maxNameLength2;
		}
		super.openConnection(startTransaction);
	}

	@Override
	public String getDataAccessName() {
		return serverType;
	}

	@Override
	protected DriverLoader createDriver(String connectionClassName, String connectionClassJarPath, HashMap<String, String> parameters) throws Exception {
		if (driver != null) {
			return driver;
		}
		return DriverLoader.load(connectionClassName);
	}

	@Override
	public IntRange getServerVersion() throws Exception {
		if (serverVersion == null) {
			serverVersion = getBatchManager();
		}
		return serverVersion;
	}

	/**
	 * Runs SELECT VERSION() and reads only the first row. The string is split on '.', and the
	 * first two parts become major and minor. Example: "8.0.34-log" gives parts "8", "0" and
	 * "34-log", so IntRange(8, 0). Any exception, including a version string that splits into
	 * fewer than two parts, is logged at level 2 and null is returned. The reader is closed before
	 * the statement, and errors from either close are ignored.
	 */
	private IntRange getBatchManager() throws ConnectorException {
		IntRange retVal = null;
		IDataStatement stmt = null;
		IResultSet reader = null;
		try {
			try {
				SQLQuery query = new SQLQuery(SqlParser.Parse("SELECT VERSION();"), 1);
				stmt = createStatement(query);

				reader = executeQuery(stmt, (QueryParameterCollection) null, 0);
				while (reader.next()) {
					String versionString = (String) reader.getValue(0);
					log2(5, "Current server version: {0}", new Object[] { versionString });
					String[] verParts = StringUtils3.split(versionString, '.');
					retVal = new IntRange(StringUtils3.parseInt(verParts[0]), StringUtils3.parseInt(verParts[1]));
					break;
				}
			} catch (Exception ex) {
				log2(2, "Getting MySQL version is failed. error: {0}", new Object[] { StringUtils3.formatException(ex) });
			}
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e) {
				}
			}
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception e) {
				}
			}
		}
		return retVal;
	}

	@Override
	public BinlogSource createTransferContext(boolean isSimpleMode, boolean isQueryMode, boolean isPreviewMode) {
		if (syncHelper == null) {
			if (isSimpleMode) {
				syncHelper = new MysqlCdcSourceExtended(this, dataConnection, isQueryMode, isPreviewMode);
			} else {
				syncHelper = new MysqlCdcSource(this, dataConnection);
			}
		}
		return syncHelper;
	}

	@Override
	protected DataAccessHelper createQueryModifier() {
		return new IdentifierLengthRewriter(this, maxNameLength, false, true);
	}

	@Override
	protected String readTableCatalog(ResultSetReader pkReader) throws Exception {
		return pkReader.getString("TABLE_CATALOG");
	}

	@Override
	protected String buildConnectionString(HashMap<String, String> attrs) throws Exception {
		StringBuffer builder = new StringBuffer();
		String serverValue = attrs.get("server");
		if (serverValue != null && serverValue.length() > 0) {
			builder.append("jdbc:mysql://").append(serverValue).append(":");
		} else {
			throw new ConnectorException("MySQL", "You must provide a server to connect.");
		}

		String portValue = attrs.get("port");
		if (portValue != null && portValue.length() > 0) {
			builder.append(portValue).append("/");
		} else {
			throw new ConnectorException("MySQL", "To connect please provide a value for port.");
		}

		String databaseValue = attrs.get("database");
		if (databaseValue != null && databaseValue.length() > 0) {
			builder.append(databaseValue);
		}
		// the query part starts here even without a database
		builder.append("?");

		String userValue = attrs.get("user");
		if (userValue != null && userValue.length() > 0) {
			builder.append("user=").append(StringUtils3.urlEncode(userValue)).append("&");
		}

		String pwdValue = attrs.get("password");
		if (pwdValue != null && pwdValue.length() > 0) {
			builder.append("password=").append(StringUtils3.urlEncode(pwdValue));
		}

		return builder.toString();
	}

	@Override
	protected String getIdentityValueSql(String columnName, String catalogName, String SchemaName, String tableName) throws Exception {
		return StringUtils3.format("SELECT LAST_INSERT_ID() AS `{0}`", new String[] { columnName });
	}

	@Override
	public Object convertValue(Object value, int bindingType, int precision) throws Exception {
		if (value instanceof DateTimeValue) {
			DateTimeValue date = (DateTimeValue) value;
			if (bindingType == Types.DATE && date.getKind() == 1) {
				return new Date(date.getMillis());
			}
		}
		return super.convertValue(value, bindingType, precision);
	}

	@Override
	protected int mapJdbcType(int jdbcType) {
		if (jdbcType == Types.BLOB) {
			return Types.BLOB;
		}

		if (jdbcType == Types.BIT) {
			return Types.BIGINT;
		}

		return super.mapJdbcType(jdbcType);
	}

	@Override
	protected boolean isLocalDateTimeType(String typeName) {
		if (supportsNativeDataType)
			return StringUtils3.equalsIgnoreCase(typeName, "DATETIME");
		return true;
	}

	@Override
	protected Object readResultValue(ResultSet rs, int pos, int jdbcType) throws Exception {
		if (jdbcType == Types.LONGVARBINARY) {
			return rs.getBinaryStream(pos + 1);
		}

		if (jdbcType == Types.LONGVARCHAR) {
			return rs.getString(pos + 1);
		}

		if (jdbcType == Types.TIMESTAMP) {
			Timestamp timestamp = rs.getTimestamp(pos + 1);
			if (!storeGmtDateTime) {
				return timestamp;
			} else {
				if (timestamp != null) {
					return fromUtcTimestamp(timestamp);
				} else {
					return null;
				}
			}
		}

		return super.readResultValue(rs, pos, jdbcType);
	}

	@Override
	protected Vector createDataTypeList() {
		Vector<TypeInfo2> result = new Vector<TypeInfo2>();

		// VARCHAR takes a length of up to 255. The LONGTEXT entry that follows covers the same
		// VARCHAR code with no length parameter and the maximum precision.
		TypeInfo2 info = new TypeInfo2();
		info.typeName = "VARCHAR";
		info.dataType = Types.VARCHAR;
		info.maxPrecision = 255;
		info.createFormat = "VARCHAR({0})";
		info.createParams = "length";
		info.providerType = "VARCHAR";
		info.supportsMax = false;

		info.useMaxSize = true;
		info.defaultPrecision = null;
		info.defaultScale = null;

		result.add(info);

		info = new TypeInfo2();
		info.typeName = "LONGTEXT";
		info.dataType = Types.VARCHAR;
		info.maxPrecision = Integer.MAX_VALUE;
		info.createFormat = "LONGTEXT";
		info.createParams = null;
		info.providerType = "VARCHAR";
		info.supportsMax = true;
		info.useMaxSize = true;
		info.defaultPrecision = null;
		info.defaultScale = null;
		result.add(info);

		info = new TypeInfo2();
		info.typeName = "CHAR";
		info.dataType = Types.CHAR;
		info.maxPrecision = 255;
		info.createFormat = "CHAR({0})";
		info.createParams = "length";
		info.providerType = "CHAR";
		info.supportsMax = false;
		info.useMaxSize = true;
		info.defaultPrecision = null;
		info.defaultScale = null;
		result.add(info);

		// This LONGTEXT entry serves CHAR data that needs more than the 255 allowed by the CHAR
		// entry above, with VARCHAR as its base type.
		info = new TypeInfo2();
		info.typeName = "LONGTEXT";
		info.baseDataType = Types.VARCHAR;
		info.dataType = Types.CHAR;
		info.maxPrecision = Integer.MAX_VALUE;
		info.createFormat = "LONGTEXT";
		info.createParams = null;
		info.providerType = "CHAR";
		info.supportsMax = true;
		info.useMaxSize = true;
		info.defaultPrecision = null;
		info.defaultScale = null;
		result.add(info);

		info = new TypeInfo2();
		info.typeName = "JSON";
		info.baseDataType = 65538;
		info.dataType = 65538;
		info.maxPrecision = Integer.MAX_VALUE;
		info.createFormat = "JSON";
		info.createParams = null;
		info.providerType = "JSON";
		info.supportsMax = true;
		info.useMaxSize = true;
		info.defaultPrecision = null;
		info.defaultScale = null;
		result.add(info);

		// BOOLEAN values are created as BIT. This matches reading a BIT column of display size 1
		// back as BOOLEAN.
		info = new TypeInfo2();
		info.typeName = "BIT";
		info.dataType = Types.BOOLEAN;
		info.maxPrecision = 5;
		info.createFormat = "BIT";
		info.createParams = null;
		info.providerType = "BIT";
		info.supportsMax = true;
		info.useMaxSize = true;
		info.defaultPrecision = null;
		info.defaultScale = null;
		result.add(info);

		info = new TypeInfo2();
		info.typeName = "BINARY";
		info.dataType = Types.BINARY;
		info.baseDataType = Types.BINARY;
		info.maxPrecision = 255;
		info.createFormat = "BINARY({0})";
		info.createParams = "length";
		info.providerType = "BINARY";
		info.supportsMax = false;
		info.useMaxSize = true;
		info.defaultPrecision = null;
		info.defaultScale = null;
		result.add(info);

		info = new TypeInfo2();
		info.typeName = "LONGBLOB";
		info.dataType = Types.BINARY;
		info.baseDataType = Types.VARBINARY;
		info.maxPrecision = Integer.MAX_VALUE;
		info.createFormat = "LONGBLOB";
		info.createParams = null;
		info.providerType = "VARBINARY";
		info.supportsMax = false;
		info.useMaxSize = true;
		info.defaultPrecision = null;
		info.defaultScale = null;
		result.add(info);

		info = new TypeInfo2();
		info.typeName = "LONGBLOB";
		info.dataType = Types.VARBINARY;
		info.maxPrecision = Integer.MAX_VALUE;
		info.createFormat = "LONGBLOB";
		info.createParams = null;
		info.providerType = "VARBINARY";
		info.supportsMax = true;
		info.useMaxSize = true;
		info.defaultPrecision = null;
		info.defaultScale = null;
		result.add(info);

		info = new TypeInfo2();
		info.typeName = "BIGINT";
		info.dataType = Types.BIGINT;
		info.maxPrecision = 19;
		info.createFormat = "BIGINT";
		info.createParams = null;
		info.providerType = "BIGINT";
		info.supportsMax = true;
		info.useMaxSize = true;
		info.defaultPrecision = null;
		info.defaultScale = null;
		result.add(info);

		info = new TypeInfo2();
		info.typeName = "INT";
		info.dataType = Types.INTEGER;
		info.maxPrecision = 10;
		info.createFormat = "INT";
		info.createParams = null;
		info.providerType = "INTEGER";
		info.supportsMax = true;
		info.useMaxSize = true;
		info.defaultPrecision = null;
		info.defaultScale = null;
		result.add(info);

		info = new TypeInfo2();
		info.typeName = "SMALLINT";
		info.dataType = Types.SMALLINT;
		info.maxPrecision = 5;
		info.createFormat = "SMALLINT";
		info.createParams = null;
		info.providerType = "SMALLINT";
		info.supportsMax = true;
		info.useMaxSize = true;
		info.defaultPrecision = null;
		info.defaultScale = null;
		result.add(info);

		info = new TypeInfo2();
		info.typeName = "FLOAT";
		info.dataType = Types.FLOAT;
		info.maxPrecision = 24;
		info.createFormat = "FLOAT";
		info.createParams = null;
		info.providerType = "FLOAT";
		info.supportsMax = true;
		info.useMaxSize = true;
		info.defaultPrecision = null;
		info.defaultScale = null;
		result.add(info);

		info = new TypeInfo2();
		info.typeName = "DOUBLE";
		info.dataType = Types.DOUBLE;
		info.maxPrecision = 53;
		info.createFormat = "DOUBLE";
		info.createParams = null;
		info.providerType = "DOUBLE";
		info.supportsMax = true;
		info.useMaxSize = true;
		info.defaultPrecision = null;
		info.defaultScale = null;
		result.add(info);

		// DECIMAL is one of the few entries with useMaxSize false. It takes precision and scale,
		// up to 65 digits, with defaults of 30 and 0.
		info = new TypeInfo2();
		info.typeName = "DECIMAL";
		info.dataType = Types.DECIMAL;
		info.maxPrecision = 65;
		info.createFormat = "DECIMAL({0}, {1})";
		info.createParams = "precision, scale";
		info.providerType = "DECIMAL";
		info.supportsMax = true;
		info.useMaxSize = false;
		info.defaultPrecision = "30";
		info.defaultScale = "0";
		info.precision = "65";
		info.scale = "1";
		result.add(info);

		info = new TypeInfo2();
		info.typeName = "DATE";
		info.dataType = Types.DATE;
		info.maxPrecision = 3;
		info.createFormat = "DATE";
		info.createParams = null;
		info.providerType = "DATE";
		info.supportsMax = true;
		info.useMaxSize = true;
		info.defaultPrecision = null;
		info.defaultScale = null;
		result.add(info);

		info = new TypeInfo2();
		info.typeName = "TIME";
		info.dataType = Types.TIME;
		info.maxPrecision = 5;
		info.createFormat = "TIME";
		info.createParams = null;
		info.providerType = "TIME";
		info.supportsMax = true;
		info.useMaxSize = true;
		info.defaultPrecision = null;
		info.defaultScale = null;
		result.add(info);

		// DATETIME takes a fractional-second precision of up to 6 through createParams.
		info = new TypeInfo2();
		info.typeName = "DATETIME";
		info.dataType = Types.TIMESTAMP;
		info.maxPrecision = 6;
		info.createFormat = "DATETIME({0})";
		info.createParams = "precision";
		info.providerType = "TIMESTAMP";
		info.supportsMax = false;
		info.useMaxSize = false;
		info.defaultPrecision = null;
		info.defaultScale = null;
		info.aliases = new String[] { "DATETIME" };
		result.add(info);

		info = new TypeInfo2();
		info.typeName = "TINYINT";
		info.dataType = Types.TINYINT;
		info.maxPrecision = 3;
		info.createFormat = "TINYINT";
		info.createParams = null;
		info.providerType = "TINYINT";
		info.supportsMax = true;
		info.useMaxSize = true;
		info.defaultPrecision = null;
		info.defaultScale = null;
		result.add(info);

		// The unsigned integer entries each keep their signed counterpart as baseDataType and use
		// the same precision, so they can be matched back to the signed JDBC code.
		info = new TypeInfo2();
		info.typeName = "UNSIGNED TINYINT";
		info.dataType = 994;
		info.baseDataType = Types.TINYINT;
		info.maxPrecision = 3;
		info.createFormat = "UNSIGNED TINYINT";
		info.createParams = null;
		info.providerType = "UNSIGNED TINYINT";
		info.supportsMax = true;
		info.useMaxSize = true;
		info.defaultPrecision = null;
		info.defaultScale = null;
		result.add(info);

		info = new TypeInfo2();
		info.typeName = "UNSIGNED SMALLINT";
		info.dataType = 1005;
		info.baseDataType = Types.SMALLINT;
		info.maxPrecision = 5;
		info.createFormat = "UNSIGNED SMALLINT";
		info.createParams = null;
		info.providerType = "UNSIGNED SMALLINT";
		info.supportsMax = true;
		info.useMaxSize = true;
		info.defaultPrecision = null;
		info.defaultScale = null;
		result.add(info);

		info = new TypeInfo2();
		info.typeName = "UNSIGNED INT";
		info.dataType = 1004;
		info.baseDataType = Types.INTEGER;
		info.maxPrecision = 10;
		info.createFormat = "UNSIGNED INT";
		info.createParams = null;
		info.providerType = "UNSIGNED INTEGER";
		info.supportsMax = true;
		info.useMaxSize = true;
		info.defaultPrecision = null;
		info.defaultScale = null;
		result.add(info);

		info = new TypeInfo2();
		info.typeName = "UNSIGNED BIGINT";
		info.dataType = 995;
		info.baseDataType = Types.BIGINT;
		info.maxPrecision = 19;
		info.createFormat = "UNSIGNED BIGINT";
		info.createParams = null;
		info.providerType = "UNSIGNED BIGINT";
		info.supportsMax = true;
		info.useMaxSize = true;
		info.defaultPrecision = null;
		info.defaultScale = null;
		result.add(info);

		// UUID values are stored as VARCHAR(36). readResultMetaInfo assigns the same code, 66647,
		// to columns named UUID or uniqueidentifier.
		info = new TypeInfo2();
		info.typeName = "VARCHAR(36)";
		info.dataType = 66647;
		info.maxPrecision = 36;
		info.createFormat = "VARCHAR({0})";
		info.createParams = null;
		info.providerType = "UUID";
		info.supportsMax = false;
		info.useMaxSize = false;
		info.defaultPrecision = null;
		info.defaultScale = null;
		result.add(info);

		// TIMESTAMP with fractional precision up to 6, registered under providerType TIMESTAMP_TZ
		// and based on the standard TIMESTAMP code.
		info = new TypeInfo2();
		info.typeName = "TIMESTAMP";
		info.dataType = 132184;
		info.baseDataType = Types.TIMESTAMP;
		info.maxPrecision = 6;
		info.createFormat = "TIMESTAMP({0})";
		info.createParams = "precision";
		info.providerType = "TIMESTAMP_TZ";
		info.supportsMax = false;
		info.useMaxSize = false;
		info.defaultPrecision = null;
		info.defaultScale = null;
		result.add(info);

		return result;
	}

	@Override
	protected Hashtable parseConnectionProperties(String connectionString) throws Exception {
		return parseConnectionString(connectionString);
	}

	@Override
	protected List<MetaInfo> readResultMetaInfo(ResultSet rs, SqlStatement statement) throws Exception {
		ResultSetMetaData meta = rs.getMetaData();
		int colCount = rs.getMetaData().getColumnCount();
		List<MetaInfo> result = new ArrayList<MetaInfo>();
		for (int i = 0; i < colCount; ++i) {
			int index = i + 1;
			String catalog = null;
			try {
				catalog = meta.getCatalogName(index);
			} catch (Throwable error) {
				// do nothing
			}
			String resSchema = meta.getSchemaName(index);
			String table = null;
			String tableAlias = null;
			// Table name and alias are taken from the parsed statement only when its column count
			// equals the result's, so positions line up one to one. Otherwise the metadata table
			// name is used, with "" for null, and the alias is set to the same name.
			if (statement != null && statement.getColumns() != null && statement.getColumns().size() == colCount) {
				SqlTable columnTable = getColumnTable(statement, i);
				if (columnTable != null) {
					table = columnTable.getName();
					tableAlias = columnTable.getAlias();
				}
			}

			if (table == null) {
				table = meta.getTableName(index) == null ? "" : meta.getTableName(index);
				tableAlias = table;
			}
			String colName = meta.getColumnLabel(index);
			boolean isHidden = false;
			boolean isKey = false;

			int jdbcType;
			// -7 is Types.BIT. A display size of 1 is read as BOOLEAN and any other size as
			// VARBINARY, mirroring buildColumnInfo.
			if (meta.getColumnType(index) == -7) {
				if (meta.getColumnDisplaySize(index) == 1) {
					jdbcType = Types.BOOLEAN;
				} else {
					jdbcType = Types.VARBINARY;
				}
			} else {
				jdbcType = mapJdbcType(meta.getColumnType(index));
			}
			String typeName = meta.getColumnTypeName(index);
			if (StringUtils3.equalsIgnoreCase("uniqueidentifier", meta.getColumnTypeName(index)) || StringUtils3.equalsIgnoreCase("UUID", meta.getColumnTypeName(index))) {
				typeName = "UUID";
				jdbcType = 66647;
			}
			List<String> attributes = new ArrayList<String>();
			if (jdbcType == Types.TIMESTAMP && isLocalDateTimeType(typeName)) {
				attributes.add("IsLocalDateTime");
				attributes.add("true");

			}
			attributes.add("SystemDataType");
			attributes.add(typeName);
			attributes.add("RealDbExtendDataType");
			attributes.add(passThroughType(meta.getColumnTypeName(index), jdbcType) + "");
			attributes.add("IsUnsigned");
			attributes.add(StringUtils3.boolToString(!meta.isSigned(index)));
			// isNullable is tested against 0 (columnNoNulls), so columns whose nullability the
			// driver reports as unknown are treated as nullable.
			result.add(new MetaInfo(i, catalog, resSchema, table, tableAlias, colName, colName, jdbcType, 0, meta.getColumnDisplaySize(index), meta.getPrecision(index), meta.getScale(index), isHidden,
					isKey, false, meta.isNullable(index) != 0, meta.isReadOnly(index), false, meta.isAutoIncrement(index), null, null, attributes));
		}
		return result;
	}

	@Override
	protected int passThroughType(String typeName, int jdbcType) {
		if (StringUtils3.equalsIgnoreCase("JSON", typeName)) {
			return 65538;
		}
		return super.passThroughType(typeName, jdbcType);
	}

	/**
	 * Turns sys_tablecolumns rows into ColumnInfo objects. getInt is passed fallbacks of 2000 for
	 * Length and -99 for DataType. BIT gets the same BOOLEAN or VARBINARY split as
	 * readResultMetaInfo. IsNullable is parsed from text with false as its fallback, and
	 * IsUnsigned is true when the type name contains UNSIGNED.
	 */
	private ColumnInfo[] buildColumnInfo(ResultSetReader reader, NameTriple[] foreignColumns) throws Exception {
		List<ColumnInfo> resultList = new ArrayList<ColumnInfo>();
		RebuildOptions quote = RebuildOptions.SQLite;
		while (reader.next()) {
			String catalogName = reader.getString("CatalogName");
			String schemaName = reader.getString("SchemaName");
			String tableName = reader.getString("TableName");
			String columnName = reader.getString("ColumnName");
			String desiredCharset = reader.getString("StoredCharset");
			int columnSize = reader.getInt("Length", 2000);
			int type = reader.getInt("DataType", -99);
			int jdbcType;
			if (type == Types.BIT) {
				if (columnSize == 1) {
					jdbcType = Types.BOOLEAN;
				} else {
					jdbcType = Types.VARBINARY;
				}
			} else {
				jdbcType = mapJdbcType(type);
			}

			String md5 = null;
			// Takes the first mapping whose local column name matches ignoring case. It builds a
			// quoted three-part reference, catalog (or schema when useSchemaNames is set), then
			// table, then column, using SQLite quoting rules. The result is held in md5 and passed
			// to ColumnInfo right after the description.
			if (foreignColumns != null) {
				for (NameTriple trible : foreignColumns) {
					if (StringUtils3.equalsIgnoreCase(trible.first, columnName)) {
						StringBuilder sb = new StringBuilder();
						if (!useSchemaNames) {
							sb.append(quote.quoteIdentifierWithDot(trible.second));
						} else {
							sb.append(quote.quoteIdentifierWithDot(trible.third));
						}
						sb.append(".").append(quote.quoteIdentifierWithDot(trible.fourth));
						sb.append(".").append(quote.quoteIdentifierWithDot(trible.fifth));
						md5 = sb.toString();
						break;
					}
				}
			}

			List<String> attributes = new ArrayList<String>();
			String sourceTypeName = reader.getString("DataTypeName");
			if (jdbcType == Types.TIMESTAMP && isLocalDateTimeType(sourceTypeName)) {
				attributes.add("IsLocalDateTime");
				attributes.add("true");
			}
			// StoredCharset is added only when the row has a non-empty value, so the other
			// attributes always follow the optional ones in the same order.
			if (!StringUtils3.isEmpty(desiredCharset)) {
				attributes.add("StoredCharset");
				attributes.add(desiredCharset);
			}
			attributes.add("SystemDataType");
			attributes.add(sourceTypeName);
			attributes.add("RealDbExtendDataType");
			attributes.add(passThroughType(sourceTypeName, jdbcType) + "");
			attributes.add("IsUnsigned");
			attributes.add(StringUtils3.boolToString(StringUtils3.containsFlag(sourceTypeName, "UNSIGNED", true)));

			ColumnInfo column = new ColumnInfo(reader.getInt("Ordinal"), catalogName, schemaName, tableName, columnName,
					jdbcType, 0, columnSize, reader.getInt("NumericPrecision"), reader.getInt("NumericScale"), reader.getBoolean("IsGeneratedColumn"), true, reader.getBoolean("IsHidden"), StringUtils3
							.parseBoolean(reader.getString("IsNullable"), false), reader.getBoolean("IsReadOnly"), reader.getBoolean("IsKey"), reader.getBoolean("IsAutoIncrement"),
					reader.getString("Description"), md5, attributes);
			resultList.add(column);
			logMessage(StringUtils3.format("ColumnInfo Catalog:{0}, Schema:{1}, Name:{2}, TypeName:{3}, TypeCode:{4}, Size:{5}, Precision:{6}, Scale:{7}, IsKey:{8}",
					new String[] { column.getCatalogName(), column.getSchemaName(), column.getColumnName(), column.getDataTypeName(), column.getDataType() + "", column.getColumnSize() + "",
							column.getPrecision() + "", column.getScale() + "", column.getIsKey() + "" }), 2);
		}
		logMessage("Success buildColumnInfo. Count:" + resultList.size(), 5);
		return resultList.toArray(new ColumnInfo[resultList.size()]);
	}

	/**
	 * Reads the foreign-key columns of one table into five-part entries. The filter is either
	 * CatalogName or SchemaName, depending on useSchemaNames, plus TableName, each added only when
	 * non-null. Only the referenced catalog or schema matching that choice is read, and the other
	 * slot is null. The reader is closed in finally.
	 */
	private NameTriple[] getForeignColumnMappings(String catalogName, String schemaName, String tableName) throws Exception {
		StringBuilder whereSql = new StringBuilder();
		QueryParameterCollection paramsList = new QueryParameterCollection();
		if (!useSchemaNames) {
			if (catalogName != null) {
				whereSql.append(" WHERE CatalogName = ?");
				paramsList.add(new QueryParameter("catalog", catalogName));
			}
		} else {
			if (schemaName != null) {
				whereSql.append(" WHERE SchemaName = ?");
				paramsList.add(new QueryParameter("schema", schemaName));
			}
		}
		if (tableName != null) {
			if (whereSql.length() == 0) {
				whereSql.append(" WHERE");
			} else {
				whereSql.append(" AND");
			}
			whereSql.append(" TableName = ?");
			paramsList.add(new QueryParameter("table", tableName));
		}
		whereSql.insert(0, "SELECT * FROM SYS_FOREIGNKEYS");
		ResultSetReader resultSetReader = null;
		try {
			resultSetReader = executeSimpleQuery(whereSql.toString(), paramsList);
			ArrayList<NameTriple> resultList = new ArrayList<NameTriple>();
			while (resultSetReader.next()) {
				String columnName = resultSetReader.getString("ColumnName");
				String referencedCatalogName = !useSchemaNames ? resultSetReader.getString("ReferencedCatalogName") : null;
				String referencedSchemaName = useSchemaNames ? resultSetReader.getString("ReferencedSchemaName") : null;
				String referencedTableName = resultSetReader.getString("ReferencedTableName");
				String referencedColumnName = resultSetReader.getString("ReferencedColumnName");
				resultList.add(new NameTriple(columnName, referencedCatalogName, referencedSchemaName, referencedTableName, referencedColumnName));
			}
			logMessage("Success getForeignColumns. Count:" + resultList.size(), 5);
			return resultList.toArray(new NameTriple[0]);
		} finally {
			if (resultSetReader != null) {
				resultSetReader.close();
			}
		}
	}

	/**
	 * True for any non-empty class name containing "mysql" in any case. Null or empty names give
	 * false.
	 */
	public static boolean isMySqlDriver(String connectionClassName) {
		return !StringUtils3.isEmpty(connectionClassName)
				&& (StringUtils3.containsIgnoreCase(connectionClassName, "mysql") || StringUtils3.containsIgnoreCase(connectionClassName, MySqlDataContext.driverClassName));
	}

	/**
	 * Statement rewriter that truncates table references to the configured length, replaces
	 * INDEXOF with INSTR(...) - 1, and adjusts column definitions for CREATE statements. Each
	 * override hands its result to the base DataAccessHelper, except for the INDEXOF rewrites.
	 */
	class IdentifierLengthRewriter extends DataAccessHelper {
		private int maxNameLength3 = -1;

		public IdentifierLengthRewriter(JdbcDataAccess converter, int maxNameLength3, boolean removeCatalog, boolean removeSchema) {
			super(converter, removeCatalog, removeSchema);
			this.maxNameLength3 = maxNameLength3;
		}

		@Override
		protected SqlColumn modifyColumn(SqlColumn srcColumn) throws Exception {
			if (srcColumn instanceof SqlGeneralColumn && srcColumn.getTable() != null) {
				SqlTable newTable = truncateTableForLength(srcColumn.getTable(), maxNameLength3);
				if (newTable != srcColumn.getTable()) {
					if (srcColumn instanceof SqlWildcardColumn) {
						srcColumn = new SqlWildcardColumn(newTable);
					} else if (srcColumn.hasAlias()) {
						srcColumn = new SqlGeneralColumn(newTable, srcColumn.getColumnName(), srcColumn.getAlias(), srcColumn.getValueExpr());
					} else {
						srcColumn = new SqlGeneralColumn(newTable, srcColumn.getColumnName(), srcColumn.getValueExpr());
					}
				}
			} else if (srcColumn instanceof SqlFormulaColumn) {
				SqlFormulaColumn formula = (SqlFormulaColumn) srcColumn;
				if (StringUtils3.equalsIgnoreCase(formula.getColumnName(), "INDEXOF")) {
					SqlFormulaColumn instr = new SqlFormulaColumn("INSTR", formula.getAlias(), formula.getParameters(),
							formula.hasAlias(), formula.getOverClause());
					return new SqlOperationColumn(new SqlOperationExpression(SqlOperationType.MINUS, instr, new SqlValueExpression(SqlValueType.NUMBER, "1")));
				}
			}
			return super.modifyColumn(srcColumn);
		}

		@Override
		protected SqlTable modifyTable(SqlTable srcTable) throws Exception {
			SqlTable newTable = truncateTableForLength(srcTable, maxNameLength3);
			if (newTable != srcTable) {
				return super.modifyTable(newTable);
			}
			return super.modifyTable(srcTable);
		}

		@Override
		protected SqlExpression modifyExpression(SqlExpression srcExp) throws Exception {
			// 因为IndexOf函数不是从1开始计数，所以这里修正个函数,IndexOf(srcColumn fromString ) -1
			if (srcExp instanceof SqlFormulaColumn) {
				SqlFormulaColumn formula = (SqlFormulaColumn) srcExp;
				if (StringUtils3.equalsIgnoreCase(formula.getColumnName(), "INDEXOF")) {
					SqlFormulaColumn instr = new SqlFormulaColumn("INSTR", formula.getAlias(), formula.getParameters(), formula.hasAlias(), formula.getOverClause());
					return new SqlOperationExpression(SqlOperationType.MINUS, instr, new SqlValueExpression(SqlValueType.NUMBER, "1"));
				}
			}
			return super.modifyExpression(srcExp);
		}

		@Override
		protected SqlColumnDefinition modifyColumnDefinition(SqlColumnDefinition srcDef) throws Exception {
			if (StringUtils3.isEmpty(srcDef.DataType)) {
				return super.modifyColumnDefinition(srcDef);
			}
			int jdbcType = JdbcDataAccess.mapTypeNameToCode(srcDef.DataType);
			boolean isUnsigned = JdbcDataAccess.isUnsignedType(jdbcType);

			if (JdbcDataAccess.isTemporalType(jdbcType)) {
				String[] converted = super.convertDataType(srcDef.DataType, srcDef.ColumnSize, null, srcDef.ColumnSize, isUnsigned);
				srcDef.DataType = converted[0];
				srcDef.ColumnSize = converted[2];
				srcDef.Scale = "";
			} else {
				String[] temp;
				if (jdbcType == Types.VARCHAR && srcDef.IsKey) {
					temp = convertDataType(srcDef.DataType, srcDef.ColumnSize, srcDef.ColumnSize, srcDef.Scale, isUnsigned);
				} else {
					temp = super.convertDataType(srcDef.DataType, srcDef.ColumnSize, srcDef.ColumnSize, srcDef.Scale, isUnsigned);
				}
				srcDef.DataType = temp[0];
				srcDef.ColumnSize = temp[1];
				srcDef.Scale = temp[2];
			}
			return srcDef;
		}

		@Override
		protected String[] convertDataType(String typeName, String columnSize, String length, String scale, boolean isUnsigned) throws Exception {
			int columnSize2 = StringUtils3.parseIntOrDefault(columnSize, -1);
			int length2 = StringUtils3.parseIntOrDefault(length, -1);
			int scale2 = StringUtils3.parseIntOrDefault(scale, -1);
			// 255 is passed as the size so key VARCHAR columns receive that default before
			// buildTypeArgs applies the given values. Unparsable values become -1.
			TypeInfo2 rules = dataAccess.findDataType(typeName, 255, length2, scale2, isUnsigned);
			return JdbcDataAccess.buildTypeArgs(rules, columnSize2, length2, scale2);
		}
	}
}
