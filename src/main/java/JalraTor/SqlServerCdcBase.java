package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.IDataStatement;
import cdata.sql.IResultSet;
import cdata.sql.QueryParameter;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SQLQuery;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlParser;
import cdata.sql.SqlPassThroughStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlWildcardColumn;
import cdata.sql.TableInfo;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Base class for MSSQL CDC log streams.
 */
abstract class SqlServerCdcBase
implements BinlogSource {

    protected static final String CHECK_COLUMN_NAME = "_cdatasync_checkcolumn";

    private static final String START_LSN_COLUMN = "start_lsn";
    private static final String END_LSN_COLUMN = "end_lsn";
    private static final String CAPTURE_INSTANCE_COLUMN = "capture_instance";
    private static final String INDEX_COLUMN_LIST = "index_column_list";
    private static final String CAPTURED_COLUMN_LIST = "captured_column_list";
    private static final String COLUMN_NAME_COLUMN = "column_name";
    protected static final String CT_TABLE_SUFFIX = "_CT";

    private static final String HEX_PREFIX = "0x";

    /**
     * Keyed by the quoted qualified name from buildQualifiedName, so the same table spelled with a
     * different catalog or schema gets a separate entry.
     */
    private Hashtable cache = new Hashtable();
    protected JdbcDataAccess connection;

    /**
     * Initializes a CDC log stream over the specified connection.
     * 
     * @param connection
     *            The connection to attach this CDC log stream to.
     */
    public SqlServerCdcBase(JdbcDataAccess connection) {
        this.connection = connection;
    }

    /**
     * Gets CDC info from the server for the specified table, or {@code null} if
     * the server returns no CDC info for the table. The returned info can be
     * provided by the cache if the table is already cached.
     * 
     * @param catalog
     *            The catalog to get CDC info for, or {@code null} if not
     *            applicable.
     * @param schema
     *            The schema to get CDC info for.
     * @param table
     *            The unqualified table name to get the CDC info for.
     * @return The {@code ConnectionInfo} structure if the server returned CDC info;
     *         {@code null} otherwise.
     */
    public ConnectionInfo getCdcInfo(String catalog, String schema, String table)
            throws Exception {

        IResultSet resultSet = null;
        IDataStatement statement = null;
        ConnectionInfo cdcInfo = new ConnectionInfo();
        // The key is built from the caller's names before they are replaced with the server's
        // spelling, so lookups and removals must use the same input names.
        String cacheKey = buildQualifiedName(catalog, schema, table);
        try {
            // A cache hit skips the server round trip; entries are dropped after each CDC query
            // and by release.
            if (!this.cache.containsKey(cacheKey)) {
                // Look up the actual table
                TableInfo[] tables = this.connection.getTables(catalog, schema,
                        table,
                        new String[] { "table" });

                // Use the actual schema and table names
                if (tables != null && tables.length == 1) {
                    schema = tables[0].getSchemaName();
                    table = tables[0].getTableName();
                }

                // Get CDC info
                // Columns: start_lsn (binary), end_lsn (binary),
                // capture_instance (string), column lists (string)
                SqlPassThroughStatement passThroughStatement = new SqlPassThroughStatement(
                        null);
                passThroughStatement
                        .setSqlText("sys.sp_cdc_help_change_data_capture");
                QueryParameterCollection queryParameters = new QueryParameterCollection();
                queryParameters.add(new QueryParameter("@source_schema", schema));
                queryParameters.add(new QueryParameter("@source_name", table));

                SqlBuilder b = SqlBuilder.createBuilder();
                b.setStatement(passThroughStatement);

                // The procedure text is built from a pass-through statement and the schema and
                // table are sent as named parameters, not spliced into the SQL.
                statement = this.connection.createStatement(new SQLQuery(
                        SqlParser.Parse(b.build()), 4));

                resultSet = this.connection.executeQuery(statement,
                        queryParameters, 0);
                CachedColumns columns = new CachedColumns(
                        resultSet.getMetadata());
                int startLsnIndex = columns.indexOf(START_LSN_COLUMN, null);
                int endLsnIndex = columns.indexOf(END_LSN_COLUMN, null);
                int captureInstanceIndex = columns.indexOf(
                        CAPTURE_INSTANCE_COLUMN, null);
                int indexColumnListIndex = columns.indexOf(INDEX_COLUMN_LIST,
                        null);
                int capturedColumnListIndex = columns.indexOf(
                        CAPTURED_COLUMN_LIST, null);
                // Only the first row is read. With no row nothing is cached and the method returns
                // null, so callers must handle null.
                if (resultSet.next()) {
                    cdcInfo.setEnabled(true);
                    if (captureInstanceIndex >= 0
                            && resultSet.getValue(captureInstanceIndex) != null) {
                        cdcInfo.setDatabase((String) resultSet
                                .getValue(captureInstanceIndex));
                    }
                    if (startLsnIndex >= 0
                            && resultSet.getValue(startLsnIndex) != null) {
                        // LSNs are stored as an upper-case hex string with a 0x prefix, for
                        // example bytes 00 2A become "0x002A". comparePosition relies on this
                        // form.
                        cdcInfo.setUser(HEX_PREFIX
                                + StringUtils3.toHexString((byte[]) resultSet
                                        .getValue(startLsnIndex))
                                        .toUpperCase());
                    }
                    if (endLsnIndex >= 0
                            && resultSet.getValue(endLsnIndex) != null) {
                        cdcInfo.setPassword(HEX_PREFIX
                                + StringUtils3.toHexString((byte[]) resultSet
                                        .getValue(endLsnIndex))
                                        .toUpperCase());
                    } else {
                        // Without an end LSN, use the highest LSN currently
                        // in the change table.
                        cdcInfo.setPassword(getMaxEndLsn(
                                cdcInfo.getDatabase(), cdcInfo.getUser()));
                    }
                    if (indexColumnListIndex >= 0
                            && resultSet.getValue(indexColumnListIndex) != null) {
                        cdcInfo.setTags(StringUtils3.split(
                                (String) resultSet.getValue(indexColumnListIndex), ","));
                    }
                    if (capturedColumnListIndex >= 0
                            && resultSet.getValue(capturedColumnListIndex) != null) {
                        cdcInfo.setAliases(StringUtils3.split(
                                (String) resultSet
                                        .getValue(capturedColumnListIndex), ","));
                    }
                    this.cache.put(cacheKey, cdcInfo);
                }
            }
        } catch (Exception ex) {
            // Every failure, including a missing column cast, is wrapped as a connector error, and
            // the original exception is kept as the cause.
            throw new ConnectorException("SQLServerCDC",
                    "Get CDC info failed", ex);
        } finally {
            if (resultSet != null)
                resultSet.close();
            if (statement != null)
                statement.close();
        }
        // Reading back from the cache gives null for tables without CDC info, even though a fresh
        // empty info object was created above.
        return this.cache.get(cacheKey) == null ? null
                : (ConnectionInfo) this.cache.get(cacheKey);
    }

    /**
     * Executes the provided statement as a CDC query.
     * 
     * @param statement
     *            The statement to execute as a CDC query.
     * @param parameters
     *            The query parameters to associate with the statement.
     * @return The result set returned from the server.
     */
    @Override
    public IResultSet executeQuery(IDataStatement statement,
            QueryParameterCollection parameters) throws Exception {

        IResultSet resultSet = null;
        // Statements that are not SELECTs fall through and return null without querying anything.
        if (statement != null && statement.getQuery() != null
                && statement.getQuery().getQuery() != null
                && statement.getQuery().getQuery().getSelect() != null) {
            // Get CDC table name
            SqlTable table = statement.getQuery().getQuery().getSelect()
                    .getTable();
            ConnectionInfo cdcInfo = getCdcInfo(table.getCatalog(), table.getSchema(),
                    table.getName());
            // The isEnabled check also covers info that exists but was not enabled.
            if (cdcInfo == null || cdcInfo.isEnabled() == false) {
                throw new ConnectorException("SQLServerCDC",
                        "The CDC feature is disabled");
            }
            String newSql = null;
            ArrayList<String> columnNames = null;

            // Selection list columns
            SqlCollection cols = statement.getQuery().getQuery().getSelect()
                    .getColumns();

            TableInfo[] tables = this.connection.getTables(table.getCatalog(),
                    table.getSchema(), table.getName(),
                    new String[] { "table" });

            if (tables == null || tables.length != 1) {
                throw new ConnectorException("[SQLServer CDC]",
                        StringUtils3.format("The table {0} does not exist.",
                                table.getName()));
            }

            // Actual schema and table names provided by getTables()
            String actualSchemaName = tables[0].getSchemaName();
            String actualTableName = tables[0].getTableName();

            // Get query table columns
            ColumnInfo[] columnInfos = this.connection.getColumns(null,
                    actualSchemaName, actualTableName,
                    null);

            // A lone * is expanded into the table's real column list, so new columns only produce
            // warnings instead of failing the query.
            boolean isWildcard = cols.size() == 1
                    && cols.get(0) instanceof SqlWildcardColumn;

            if (isWildcard) {
                cols.clear();
                for (ColumnInfo ci : columnInfos) {
                    cols.add(new SqlGeneralColumn(ci.getColumnName()));
                }
            }

            // Get replicated columns based on column selection list
            if (cols.size() > 0) {
                columnNames = new ArrayList<String>(cols.size());
                for (Object obj : cols) {
                    SqlColumn col = (SqlColumn) obj;
                    String columnName = col.getColumnName() == null ? col
                            .getAlias() : col.getColumnName();
                    int matchingCapturedColumnIndex = StringUtils3
                            .indexOf(cdcInfo.getAliases(),
                                    "[" + columnName + "]");
                    if (matchingCapturedColumnIndex == -1) {
                        if (isWildcard) {
                            this.connection
                                    .logMessage(
                                            "SQLServerCDC WARNING: The `"
                                                    + columnName
                                                    + "` column is a new column that does not exist in the SQLServer CDC captured columns.",
                                            5);
                        } else {
                            throw new ConnectorException(
                                    "SQLServerCDC",
                                    "The `"
                                            + columnName
                                            + "` column is a new column that does not exist in the SQLServer CDC captured columns. Please remove it from the selection statement or add DropExisting option to ReplicateOptions.");
                        }
                    } else {
                        // The column name is added, not the alias, so a column matched only
                        // through its alias adds null here.
                        columnNames.add(col.getColumnName());
                    }

                }
            }

            ArrayList<String> primaryKeys = cdcInfo.getTags() == null ? null
                    : new ArrayList<String>(StringUtils3.toList(cdcInfo.getTags()));

            // Take the start position from the check column condition
            SqlConditionNode where = statement.getQuery().getQuery().getSelect()
                    .getCriteria();
            if (where != null) {
                // Assumes the WHERE clause holds a comparison on the check column. The found
                // value, or its bound parameter, overrides the cached start LSN.
                SqlValueExpression rightValue = (SqlValueExpression)ConnectionStringParser.findCriteriaValue(
                        where, CHECK_COLUMN_NAME, false);
                // Get query value
                // This writes into the cached info object, so until the cache entry is removed
                // below, other readers see this start LSN.
                cdcInfo.setUser(ConnectionStringParser.resolveParameter(parameters, rightValue).getValueAsString());
            }

            // Create the new query
            newSql = buildCdcSelect(cdcInfo, columnNames, primaryKeys);

            // Normalize the generated query text before running it
            String normalizedSql = normalizeSql(newSql);
            statement.setQuery(new SQLQuery(SqlParser.Parse(normalizedSql),
                    1));

            resultSet = this.connection
                    .executeQuery(statement, null, 0);
            // Remove from cache after executing query so we get valid position
            // values after running the query
            removeCached(buildQualifiedName(table.getCatalog(),
                    table.getSchema(), table.getName()));
        }
        return resultSet;
    }

    protected abstract String buildCdcSelect(ConnectionInfo cdcInfo,
            ArrayList<String> columns, ArrayList<String> primaryKeys);

    @Override
    public void initialize(ArrayList<Object> options, Object stateCollection)
            throws Exception {
        // Nothing to set up
    }

    @Override
    public String getStartPosition(String catalog, String schema, String table)
            throws Exception {
        ConnectionInfo cdcInfo = getCdcInfo(catalog, schema, table);
        // getCdcInfo can return null for tables without CDC, and this line would then throw.
        return cdcInfo.getUser();
    }

    @Override
    public String getEndPosition(String catalog, String schema, String table)
            throws Exception {
        ConnectionInfo cdcInfo = getCdcInfo(catalog, schema, table);
        return cdcInfo.getPassword();
    }

    @Override
    public String getCheckColumnName(String catalog, String schema, String table)
            throws Exception {
        // MSSQL uses a constant check column name
        return CHECK_COLUMN_NAME;
    }

    @Override
    public void release(String catalog, String schema, String table,
            Object state) throws Exception {
        removeCached(buildQualifiedName(catalog, schema, table));
    }

    @Override
    public boolean supportsIncremental() {
        return false;
    }

    @Override
    public boolean isRestartable() {
        return false;
    }

    @Override
    public boolean isOrdered() {
        return true;
    }

    @Override
    public int comparePosition(String catalog, String schema, String table,
            Object key) throws Exception {
        // A null key means no saved position, which is handled the same way as a position before
        // the start LSN.
        if (key == null) {
            return JdbcDataAccess.SCOPE_2;
        }

        String startLsn = getStartPosition(catalog, schema, table);
        String endLsn = getEndPosition(catalog, schema, table);

        String keyString = (String) key;

        // Every value must carry the 0x prefix, so decimal or raw values are rejected rather than
        // compared wrongly.
        if (!keyString.startsWith(HEX_PREFIX) || !startLsn.startsWith(HEX_PREFIX)
                || !endLsn.startsWith(HEX_PREFIX)) {
            // Value does not start with '0x'... not a Hex string.
            throw new ConnectorException("ReplicationCore",
                    "Unsupported status value. Position: " + key);
        }

        // LSN values are compared as hex strings
        if (startLsn.compareTo(keyString) > 0) {
            // The key is below the retained range; at or past the end LSN the result is SCOPE_3.
            return JdbcDataAccess.SCOPE_2;
        } else if (keyString.compareTo(endLsn) < 0) {
            return JdbcDataAccess.SCOPE_1;
        } else {
            return JdbcDataAccess.SCOPE_3;
        }
    }

    /**
     * Gets all captured columns for the specified CDC capture instance ID.
     * 
     * @param captureInstanceId
     *            The ID of the CDC capture instance to get columns for.
     * @return The list of captured column names.
     */
    public ArrayList<String> getCapturedColumns(String captureInstanceId)
            throws Exception {
        IResultSet resultSet = null;
        IDataStatement statement = null;
        ArrayList<String> captureColumns = new ArrayList<String>();
        try {
            SqlPassThroughStatement passThroughStatement = new SqlPassThroughStatement(
                    null);
            passThroughStatement
                    .setSqlText("sys.sp_cdc_get_captured_columns");
            QueryParameterCollection queryParameters = new QueryParameterCollection();
            queryParameters.add(new QueryParameter("@capture_instance",
                    captureInstanceId));

            SqlBuilder b = SqlBuilder.createBuilder();
            b.setStatement(passThroughStatement);
            statement = this.connection.createStatement(new SQLQuery(
                    SqlParser.Parse(b.build()), 4));

            resultSet = this.connection.executeQuery(statement,
                    queryParameters, 0);
            CachedColumns columns = new CachedColumns(resultSet.getMetadata());
            int columnIndex = columns.indexOf(COLUMN_NAME_COLUMN, null);
            // Rows with a null name, or a result without a column_name column, are skipped, so the
            // list can be empty.
            while (resultSet.next()) {
                if (columnIndex >= 0
                        && resultSet.getValue(columnIndex) != null) {
                    captureColumns.add((String) resultSet.getValue(columnIndex));
                }
            }
        } finally {
            if (resultSet != null) {
                resultSet.close();
            }
            if (statement != null) {
                statement.close();
            }
        }
        return captureColumns;
    }

    /**
     * Removes the cached CDC info stored under the specified qualified table
     * name.
     * 
     * @param tableName
     *            The qualified table name used as the cache key.
     */
    private void removeCached(String tableName) {
        if (this.cache.containsKey(tableName)) {
            this.cache.remove(tableName);
        }
    }

    /**
     * Empty or null catalog and schema parts are left out, for example (null, "dbo", "t") gives
     * quoted dbo.t with no leading dot.
     */
    protected String buildQualifiedName(String catalog, String schema,
                                        String table) {
        StringBuilder qualifiedName = new StringBuilder();

        if (!StringUtils3.isNullOrEmpty(catalog)) {
            qualifiedName.append(this.connection.quoteName(catalog)).append(".");
        }
        if (!StringUtils3.isNullOrEmpty(schema)) {
            qualifiedName.append(this.connection.quoteName(schema)).append(".");
        }
        qualifiedName.append(this.connection.quoteName(table));

        return qualifiedName.toString();
    }

    /**
     * Gets the highest start LSN in the change table of the specified capture
     * instance.
     * 
     * @param tableName
     *            The capture instance whose change table is queried.
     * @param defaultEndLsn
     *            Value to be used if the table does not contain any record.
     * 
     * @return The end LSN as a hex string.
     * @throws Exception
     *             If the query fails.
     */
    private String getMaxEndLsn(String tableName, String defaultEndLsn)
            throws Exception {

        IDataStatement dataStatement = null;
        IResultSet resultSet = null;
        String endLsn = null;

        // The change table lives in the cdc schema and is named after the capture instance plus
        // _CT.
        String fullTableName = buildQualifiedName(null, "cdc",
                tableName + CT_TABLE_SUFFIX);

        try {
            String query = "SELECT max(__$start_lsn) FROM " + fullTableName;

            dataStatement = this.connection.createStatement(new SQLQuery(SqlParser.Parse(query), 1));
            resultSet = this.connection.executeQuery(dataStatement, new QueryParameterCollection(), 0);

            // With no row at all, null is returned, not the default.
            if (resultSet.next()) {
                if (resultSet.getValue(0) != null) {
                    endLsn = HEX_PREFIX
                            + StringUtils3.toHexString((byte[]) resultSet.getValue(0)).toUpperCase();
                } else {
                    endLsn = defaultEndLsn;
                }
            }
        } catch (Exception ex) {
            throw new ConnectorException("SqlServerCDC", "Failed to get the end position", ex);
        } finally {
            if (resultSet != null) {
                resultSet.close();
            }
            if (dataStatement != null) {
                dataStatement.close();
            }
        }

        return endLsn;
    }

    /**
     * Parses the provided query and builds it again.
     * 
     * @param sqlText
     *            The query to be normalized.
     * @return The rebuilt query text.
     * @throws Exception
     *             If parse or build of the query fails.
     */
    private String normalizeSql(String sqlText) throws Exception {
        return SqlBuilder.createBuilder()
                .build(SqlParser.Parse(sqlText).getStatement());
    }
}
