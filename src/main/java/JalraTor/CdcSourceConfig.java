/*
 * Adapts a generic JDBC data-access base class to PostgreSQL. It sets identifier casing and a
 * table-name length limit, answers metadata lookups with one catalog taken from the open
 * connection, and builds PostgreSQL SQL for table locks, temp tables, merges, upserts and
 * history-style sync writes. openConnection has to run before the other members are used, because
 * it sets maxNameLength and catalogName, which the metadata, merge and rewrite code read. Most
 * metadata methods call ensureConnected, lower-case their identifiers when rebuildOptions reports
 * lowercase storage, and pass the work to the base class's read helpers. Each merge method builds
 * one SQL text, which may hold several semicolon-separated statements, and runs it as one query.
 */
package JalraTor;

import cdata.sql.CatalogInfo;
import cdata.sql.ColumnInfo;
import cdata.sql.ForeignKeyInfo;
import cdata.sql.IDataConnection;
import cdata.sql.MetaInfo;
import cdata.sql.PrimaryKeyInfo;
import cdata.sql.QueryParameterCollection;
import cdata.sql.RebuildOptions;
import cdata.sql.SQLQuery;
import cdata.sql.SchemaInfo;
import cdata.sql.SpInfo;
import cdata.sql.SpParameterInfo;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlColumn;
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

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Holds per-connection state: catalogName and useUpsert are set by openConnection, and
 * binlogSource is filled on the first call to createTransferContext and reused after that.
 */
public class CdcSourceConfig extends JdbcDataAccess {
    /**
     * createDriver loads this class and no other, and isPostgresDriver matches names against it.
     */
    public static final String DRIVER_CLASS_NAME = "cdata.jdbc.postgresql.PostgreSQLDriver";
    public static final String CONNECTION_CLASS_NAME = "cdata.jdbc.postgresql.PostgreSQLConnection";
    /**
     * parseConnectionProperties fills this template only on its fallback path, after the standard
     * parse has thrown and a prefix from URL_PREFIXES has been stripped.
     */
    private static final String URL_TEMPLATE = "${Server}:${Port}/${database}";
    private static final String[] URL_PREFIXES = { "jdbc:postgresql:", "jdbc:cdata:postgresql:" };
    /**
     * Upper bound for maxNameLength: openConnection clamps larger configured values, and -1, down
     * to this number.
     */
    private static final int DEFAULT_NAME_LENGTH = 63;

    /**
     * Read from the JDBC connection when a new connection opens. getCatalogs and the
     * readTableCatalog, readTableCat and readProcedureCat overrides return it unchanged.
     */
    private String catalogName;
    /**
     * Chooses between ON CONFLICT upsert SQL and separate update-then-insert SQL in both merge
     * methods. openConnection sets it to false for each new connection.
     */
    private boolean useUpsert;
    /**
     * Created lazily by createTransferContext. After the first call, the arguments of later calls
     * have no effect.
     */
    private BinlogSource binlogSource;

    public CdcSourceConfig(IDataConnection dataConnection) {
        super(dataConnection);
    }

    @Override
    public RebuildOptions createRebuildOptions() throws Exception {
        // Takes the base options and overrides only the two identifier-casing flags from
        // connection properties. Each flag falls back to false when toBoolean cannot supply a
        // value.
        RebuildOptions rebuildOptions = super.createRebuildOptions();
        rebuildOptions.setStoresLowercaseIdentifiers(StringUtils3.toBoolean(getConnectionProperty("storeslowercaseidentifiers"), false));
        rebuildOptions.setStoresUpperCaseIdentifiers(StringUtils3.toBoolean(getConnectionProperty("storesuppercaseidentifiers"), false));
        return rebuildOptions;
    }

    @Override
    public ParseSettings getSchemaModel() {
        // Writes the adjusted settings into the inherited capabilities field as well as returning
        // them, so later reads of the field see the same object.
        capabilities = super.getSchemaModel();
        capabilities.aggregate = true;

        capabilities.groupByColumns = new String[]
        {
            "database", "server"
        };
        capabilities.nullable = true;
        capabilities.ordered = true;
        capabilities.caseSensitive = true;
        capabilities.explicitJoin = true;
        capabilities.ignoreCase = true;
        capabilities.mode = ParseSettings.MODE_BASIC;
        return capabilities;
    }

    @Override
    public String modifyStatement(SqlStatement sqlStatement) throws Exception {
        // Wraps the statement in a parser so the rewriter can change its tables and expressions
        // before the driver turns it back into SQL text.
        SqlParser parser = new SqlParser(sqlStatement);
        // queryModifier is normally the SqlRewriter from createQueryModifier. When it is null, the
        // statement is built without rewriting.
        if (queryModifier != null)
            queryModifier.modify(parser);
        return driver.buildSql(parser);
    }

    @Override
    public String getDisplayName() {
        return "PostgreSQLDataAccess";
    }

    @Override
    public CatalogInfo[] getCatalogs() throws Exception {
        ensureConnected();
        // Log level 5 is used here and in most metadata calls. getColumns logs at level 2.
        logMessage("Invoking getCatalogs()", 5);
        logMessage("Single Catalog:" + catalogName, 5);
        // There is exactly one catalog, the connection's own, and no metadata query is issued for
        // it.
        return new CatalogInfo[]
                { new CatalogInfo(catalogName, null) };
    }

    @Override
    public SchemaInfo[] getSchemas(String schema) throws Exception {
        ensureConnected();
        // Lower-cased so the lookup matches identifiers the server stores in lowercase when the
        // storeslowercaseidentifiers property is set.
        if (rebuildOptions.getStoresLowercaseIdentifiers())
            schema = StringUtils3.toLower(schema);

        logMessage(StringUtils3.format("Invoking getSchemas({0})", new String[]
                { schema }), 5);
        return readCDataSchemas(schema);
    }

    @Override
    public SpInfo[] getProcedures(String catalog, String schema, String proc) throws Exception {
        ensureConnected();
        if (rebuildOptions.getStoresLowercaseIdentifiers())
            catalog = StringUtils3.toLower(catalog);

        if (rebuildOptions.getStoresLowercaseIdentifiers())
            schema = StringUtils3.toLower(schema);

        logMessage(StringUtils3.format("Invoking getProcedures({0}, {1})", new String[]
                { catalog, schema }), 5);
        // The JDBC lookup is narrowed only by schema. The catalog and procedure name go to
        // readProcedures together with the result set.
        return readProcedures(new ResultSetReader(jdbcConnection.getMetaData().getProcedures(null, schema, null)), catalog, schema, proc);
    }

    @Override
    public SpParameterInfo[] getProcedureParameters(String catalog, String schema, String proc) throws Exception {
        ensureConnected();
        if (rebuildOptions.getStoresLowercaseIdentifiers())
            catalog = StringUtils3.toLower(catalog);

        if (rebuildOptions.getStoresLowercaseIdentifiers())
            schema = StringUtils3.toLower(schema);

        if (rebuildOptions.getStoresLowercaseIdentifiers())
            proc = StringUtils3.toLower(proc);

        logMessage(StringUtils3.format("Invoking getProcedureParameters({0}, {1}, {2})", new String[]
                { catalog, schema, proc }), 5);
        // The JDBC call filters by schema and procedure name but passes null for catalog and
        // column pattern, so all parameters of matching procedures come back.
        return readProcedureParameters(new ResultSetReader(jdbcConnection.getMetaData().getProcedureColumns(null, schema, proc, null)), catalog, schema, proc);
    }

    @Override
    public SpInfo[] getFunctions(String catalog, String schema, String func) throws Exception {
        // Functions are not listed. Both function methods return empty arrays without opening a
        // connection.
        return new SpInfo[ 0];
    }

    @Override
    public SpParameterInfo[] getFunctionParameters(String catalog, String schema, String func) throws Exception {
        return new SpParameterInfo[ 0];
    }

    @Override
    public ColumnInfo[] getColumns(String catalog, String schema, String tableName, String colName) throws Exception {
        ensureConnected();
        if (rebuildOptions.getStoresLowercaseIdentifiers())
            catalog = StringUtils3.toLower(catalog);

        if (rebuildOptions.getStoresLowercaseIdentifiers())
            schema = StringUtils3.toLower(schema);

        // The table name is limited to maxNameLength, which openConnection keeps at most
        // DEFAULT_NAME_LENGTH, before lower-casing. The lookup therefore uses the shortened form
        // of a long name.
        tableName = shortenName(tableName, maxNameLength);
        if (rebuildOptions.getStoresLowercaseIdentifiers())
            tableName = StringUtils3.toLower(tableName);

        logMessage(StringUtils3.format("Invoking getColumns({0}, {1}, {2})", new String[]
                { catalog, schema, tableName }), 2);
        // Catalog and schema are only lower-cased, never shortened; the table name is both
        // shortened and lower-cased.
        return readCDataColumns(catalog, schema, tableName);
    }

    @Override
    public PrimaryKeyInfo[] getPrimaryKeys(String catalog, String schema, String tableName) throws Exception {
        ensureConnected();
        if (rebuildOptions.getStoresLowercaseIdentifiers())
            catalog = StringUtils3.toLower(catalog);

        if (rebuildOptions.getStoresLowercaseIdentifiers())
            schema = StringUtils3.toLower(schema);

        tableName = shortenName(tableName, maxNameLength);
        if (rebuildOptions.getStoresLowercaseIdentifiers())
            tableName = StringUtils3.toLower(tableName);

        logMessage(StringUtils3.format("Invoking getPrimaryKeys({0}, {1}, {2})", new String[]
                { catalog, schema, tableName }), 5);
        return readCDataPrimaryKeys(catalog, schema, tableName);
    }

    @Override
    public ForeignKeyInfo[] getForeignKeys(String catalog, String schema, String table, int type) throws Exception {
        ensureConnected();
        if (rebuildOptions.getStoresLowercaseIdentifiers())
            catalog = StringUtils3.toLower(catalog);

        if (rebuildOptions.getStoresLowercaseIdentifiers())
            schema = StringUtils3.toLower(schema);

        table = shortenName(table, maxNameLength);
        if (rebuildOptions.getStoresLowercaseIdentifiers())
            table = StringUtils3.toLower(table);

        logMessage(StringUtils3.format("Invoking getForeignKeys({0}, {1}, {2}, {3})", new String[]
                { catalog, schema, table, type + "" }), 5);
        // The relationship type value is passed to readCDataForeignKeys unchanged; it is only
        // turned into text for the log line.
        return readCDataForeignKeys(catalog, schema, table, type);
    }

    @Override
    public void lockTables(List<SqlTable> tables, int lockType) throws Exception {
        // A null or empty list returns without sending any SQL, so no transaction is opened.
        if (tables == null || tables.size() == 0)
            return;

        StringBuilder sql = null;

        // Builds one statement for all tables. For two tables t1 and t2 with lockType 1 the text
        // is BEGIN WORK;LOCK TABLE t1,t2 IN SHARE MODE NOWAIT, with each name quoted through
        // rebuildOptions. Bit 1 is tested first, so lockType 3 also gives SHARE.
        for (int i = 0; i < tables.size(); i++) {
            if (sql == null) {
                sql = new StringBuilder();
                sql.append("BEGIN WORK;LOCK TABLE ");
            }

            sql.append(rebuildOptions.quoteIdentifierWithDot(tables.get( i).getFullName()));

            if (i == tables.size() - 1) {
                sql.append(" IN ");
                // bit 1 requests a shared lock, bit 2 an exclusive one
                if ((lockType & 1) != 0) {
                    sql.append("SHARE");
                } else if ((lockType & 2) != 0) {
                    sql.append("ACCESS EXCLUSIVE");
                } else {
                    throw new ConnectorException("PostgreSQLDataAccess", "The lockType is not supported.");
                }

                // With NOWAIT, PostgreSQL fails the LOCK at once instead of waiting when a lock
                // cannot be granted.
                sql.append(" MODE NOWAIT");
            } else {
                sql.append(",");
            }
        }

        if (sql != null) {
            SqlParser sqlParser = SqlParser.Parse(sql.toString());
            SQLQuery query = new SQLQuery(sqlParser, 1);
            // The locks last until the transaction opened by BEGIN WORK ends, which is what
            // unlockTables does.
            runQueryFull(query, null, 0, defaultTimeout, true);
        }
    }

    @Override
    public void unlockTables() throws Exception {
        // COMMIT WORK ends the transaction that lockTables began and so releases its table locks.
        // It is sent whether or not any lock was taken.
        SqlParser sqlParser = new SqlParser("COMMIT WORK;", null, StatementType.UNKNOWN);
        SQLQuery query = new SQLQuery(sqlParser, 1);
        runQueryFull(query, null, 0, defaultTimeout, true);
    }

    @Override
    public String buildTableName(SqlTable sqlTable) throws Exception {
        // Uses the driver's dialect together with rebuildOptions, so quoting and casing of the
        // produced name follow the same options as the rest of the generated SQL.
        SqlBuilder sqlBuilder = SqlBuilder.createBuilder(driver.getDialect());
        sqlBuilder.setBuildOptions(rebuildOptions);
        return sqlBuilder.buildTable(sqlTable);
    }

    @Override
    protected boolean isLocalDateTimeType(String typeName) {
        // When native data types are turned off, every type counts as local date-time. Otherwise
        // only an exact "timestamp" (ignoring case) does, so "timestamp with time zone" does not.
        if (!supportsNativeDataType)
            return true;

        return StringUtils3.equalsIgnoreCase(typeName, "timestamp");
    }

    @Override
    public void mergeTables(SqlTable sourceTable, SqlTable targetTable, WriteOptions options) throws Exception {
        // Both names are truncated before any SQL is built, so the generated statements refer to
        // the length-limited tables.
        sourceTable = truncateTableForLength(sourceTable, maxNameLength);
        targetTable = truncateTableForLength(targetTable, maxNameLength);

        String sql;
        // Target metadata stands in for the source columns, and targetColumns stays null. Key
        // columns are therefore chosen by ColumnUtils.isKeyColumn from the WriteOptions.
        ColumnInfo[] columnInfos = getColumns(targetTable.getCatalog(), targetTable.getSchema(), targetTable.getName(), null);
        if (useUpsert) {
            sql = buildUpsertSql(sourceTable, targetTable, columnInfos, null, options);
        } else {
            sql = buildSyncSql(sourceTable, targetTable, columnInfos, null, options);
        }

        // The SQL may hold an UPDATE and an INSERT separated by a semicolon; they are sent as one
        // query.
        SQLQuery query = new SQLQuery(new SqlParser(sql, null, StatementType.UNKNOWN), 1);
        runQuery(query, null, 0);

    }

    @Override
    public void mergeTablesWithColumns(SqlTable sourceTable, SqlTable targetTable, ColumnInfo[] sourceColumns, ColumnInfo[] targetColumns, WriteOptions options) throws Exception {
        sourceTable = truncateTableForLength(sourceTable, maxNameLength);
        targetTable = truncateTableForLength(targetTable, maxNameLength);
        String sql;
        if (this.useUpsert) {
            // When targetColumns is given, a source column counts as a key column if its name is
            // found in targetColumns. targetColumns thus acts as the list of key names for all
            // three SQL builders.
            sql = buildUpsertSql(sourceTable, targetTable, sourceColumns, targetColumns, options);
        } else
            sql = buildSyncSql(sourceTable, targetTable, sourceColumns, targetColumns, options);

        SQLQuery query = new SQLQuery(new SqlParser(sql, null, StatementType.UNKNOWN), 1);

        runQuery(query, null, 0);
    }

    @Override
    public void mergeInsertedRows(SqlTable source, SqlTable target, WriteOptions options) throws Exception {
        // Each identifier part is normalized and the tables are rebuilt from catalog, schema and
        // name only, so any alias on the inputs is dropped.
        String targetTableName = normalizeIdentifier(target.getName());
        SqlTable targetTable = SqlTable.createBuilder( normalizeIdentifier(target.getCatalog()), normalizeIdentifier(target.getSchema()), targetTableName).build( );
        String sourceTableName = normalizeIdentifier(source.getName());
        SqlTable sourceTable = SqlTable.createBuilder( normalizeIdentifier(source.getCatalog()), normalizeIdentifier(source.getSchema()), sourceTableName).build();
        String sql = null;
        // These names are the key columns used to match target rows with source rows.
        String[] columns = options.columnNames;
        // The compressed-and-ignoreCase path inserts only the newest source row per key. The other
        // path can insert all source rows, and skips the insert when query flag 4 is set.
        if (options.compressed && options.ignoreCase) {
            sql = buildSyncUpdateInsert(targetTable, sourceTable, columns);
        } else {
            sql = buildSyncUpdate(targetTable, sourceTable, columns, !options.hasQueryFlag(4));
        }

        SQLQuery query = new SQLQuery(new SqlParser(sql, null, StatementType.UNKNOWN), 1);
        runQuery(query, null, 0);
    }

    /**
     * Closes the history of matched rows: each active target row whose key columns equal a source
     * row gets its active flag set to false and its end column set to that source row's start
     * value. When updateTargetColumn is true, all source rows are then appended.
     */
    protected String buildSyncUpdate(SqlTable targetTable, SqlTable sourceTable, String[] columns, boolean updateTargetColumn) throws Exception {
        String target = buildTableName(truncateTableForLength(targetTable, maxNameLength));
        String source = buildTableName(truncateTableForLength(sourceTable, maxNameLength));

        StringBuilder sql = new StringBuilder();
        sql.append("UPDATE ").append(target);
        sql.append(" SET _cdatasync_active = false, _cdatasync_end = ").append(source).append("._cdatasync_start");
        sql.append(" FROM ").append(source);
        sql.append(" WHERE ");
        for (int i = 0; i < columns.length; i++) {
            if (i != 0) {
                sql.append(" AND ");
            }
            // Key names are appended as given, without quoteName, while the insert column list
            // below is quoted. For keys {id} this gives target.id = source.id.
            sql.append(target).append(".").append(columns[i]).append(" = ").append(source).append(".").append(columns[i]);
        }
        // Only active target rows are closed, so rows closed earlier keep their existing end
        // values.
        sql.append(" AND ").append(target).append("._cdatasync_active = true;");

        if (updateTargetColumn) {
            // The column list comes from the target's metadata and is used both for the insert and
            // for the select from the source, so the source needs columns with the same names.
            ColumnInfo[] columnInfo = getColumns(targetTable.getCatalog(), targetTable.getSchema(), targetTable.getName(), null);
            StringBuilder columnBuilder = new StringBuilder();
            for (int i = 0; i < columnInfo.length; i++) {
                String name = columnInfo[i].getColumnName();
                if (columnBuilder.length() > 0)
                    columnBuilder.append(",");
                columnBuilder.append(quoteName(name));
            }

            // The INSERT follows the UPDATE's semicolon directly, and both run as one query.
            sql.append("INSERT INTO ").append(target).append("(").append(columnBuilder).append(") SELECT ").append(columnBuilder).append(" FROM ").append(source);
        }

        return sql.toString();
    }

    /**
     * Performs the same closing UPDATE as buildSyncUpdate, with every identifier quoted, then
     * inserts only the latest source row per key. Example: if the source holds id 1 with start
     * values 10 and 20, the derived table B yields T = 20 for id 1, and the join keeps only the
     * row whose start is 20. Two rows that share the maximum start value are both inserted.
     */
    protected String buildSyncUpdateInsert(SqlTable targetTable, SqlTable sourceTable, String[] columns) throws Exception {
        ColumnInfo[] columnInfo = getColumns(targetTable.getCatalog(), targetTable.getSchema(), targetTable.getName(), null);
        String tempTarget = buildTableName(truncateTableForLength(targetTable , maxNameLength) );
        String tempSource = buildTableName(truncateTableForLength(sourceTable, maxNameLength));
        StringBuilder sql = new StringBuilder();
        sql.append("UPDATE ").append(tempTarget);
        sql.append(" SET ").append(quoteName("_cdatasync_active")).append(" = false, ").append(quoteName("_cdatasync_end")).append(" = ").append(tempSource).append(".").append(quoteName("_cdatasync_start"));
        sql.append(" FROM ").append(tempSource);
        sql.append(" WHERE ");
        for (int i = 0; i < columns.length; i++) {
            if (i != 0)
                sql.append(" AND ");
            sql.append(tempTarget).append(".").append(quoteName(columns[i])).append(" = ").append(tempSource).append(".").append(quoteName(columns[i]));
        }
        sql.append(" AND ").append(tempTarget).append(".").append(quoteName("_cdatasync_active")).append(" = true;");
        sql.append("INSERT INTO ").append(tempTarget).append(" (");

        int j;
        // Writes the quoted column list; the last name closes the parenthesis instead of adding a
        // comma.
        for (j = 0; j < columnInfo.length; j++) {
            sql.append(quoteName(columnInfo[j].getColumnName()));
            if (j != columnInfo.length - 1)
                sql.append(", ");
            else
                sql.append(")");
        }
        sql.append(" SELECT ");
        for (j = 0; j < columnInfo.length; j++) {
            // Select columns are qualified with alias A, the outer source reference, because the
            // joined derived table B has columns with the same key names.
            sql.append("\"A\".");
            sql.append(quoteName(columnInfo[j].getColumnName()));
            if (j != columnInfo.length - 1)
                sql.append(", ");
        }
        // only the newest row per key (latest _cdatasync_start) is inserted
        sql.append(" FROM ").append(tempSource).append(" AS \"A\" ");
        sql.append("INNER JOIN (SELECT ");
        for (j = 0; j < columns.length; j++) {
            if (j != 0)
                sql.append(", ");
            sql.append(quoteName(columns[j]));
        }
        // Each key group gets its largest start value, exposed as column T of the derived table.
        sql.append(", max(").append(quoteName("_cdatasync_start")).append(") AS \"T\" FROM ").append(tempSource).append(" GROUP BY ");

        for (j = 0; j < columns.length; j++) {
            if (j != 0)
                sql.append(", ");
            sql.append(quoteName(columns[j]));
        }

        sql.append(") AS \"B\" ");
        sql.append("ON ");
        for (j = 0; j < columns.length; j++) {
            if (j != 0)
                sql.append(" AND ");

            sql.append("\"A\".").append(quoteName(columns[j])).append(" = \"B\".").append(quoteName(columns[j]));
        }
        // Joining on start equal to T is what limits the insert to the newest row of each key.
        sql.append(" AND \"A\".").append(quoteName("_cdatasync_start")).append(" = \"B\".\"T\"");
        return sql.toString();
    }

    @Override
    public SqlTable createTempTableFrom(SqlTable sourceTable, SqlTable targetTable, boolean dropFirst, WriteOptions options) throws Exception {
        // Both tables are truncated to maxNameLength first. The temp table is then named only from
        // the target's name, with no catalog or schema.
        targetTable = truncateTableForLength(targetTable, maxNameLength);
        sourceTable = truncateTableForLength(sourceTable, maxNameLength);

        String tempName = targetTable.getName();
        String tempTableName = rebuildOptions.getStoresLowercaseIdentifiers() ? StringUtils3.toLower(tempName) : tempName;
        SqlTable targetSql = SqlTable.createBuilder(tempTableName).build();
        String targetName = buildTableName(targetSql);
        // The fully built name is lower-cased again under the lowercase flag, because
        // buildTableName may have kept the original case.
        targetName = rebuildOptions.getStoresLowercaseIdentifiers() ? StringUtils3.toLower(targetName) : targetName;
        // A failed drop is logged at level 2 and ignored, so creation is still attempted. If the
        // table still exists, that attempt fails and is reported by the catch below.
        if (dropFirst) {
            String sql = StringUtils3.format("DROP TABLE IF EXISTS {0};\n", new String[]
                    { targetName });

            try {
                SQLQuery query = new SQLQuery(new SqlParser(sql, null, StatementType.UNKNOWN), 1);
                runQuery(query, null, 0);
            } catch (Exception e) {
                log2(2, "Unable to drop the temp table[{0}], error: {1}", new Object[]
                        { tempTableName, StringUtils3.getErrorMessage(e) });
            }
        }

        try {
            // Columns come from the source table. No columns, or a null result, raises an error,
            // which the outer catch rethrows with the temp table's name.
            ColumnInfo[] columnInfo = getColumns(sourceTable.getCatalog(), sourceTable.getSchema(), sourceTable.getName(), null);
            if (columnInfo == null || columnInfo.length < 1)
                throw new Exception("Lack of the column information.");

            // With null options, or transactional options, the table is created with the LOCAL
            // TEMP modifier. Non-transactional options pass an empty modifier to
            // ColumnUtils.createTable.
            String localTemp = "LOCAL TEMP";
            if (options != null && !options.transactional)
                localTemp = "";

            ColumnUtils.createTable(this, targetSql, columnInfo, localTemp, null, options);

            return targetSql;
        } catch (Exception e) {
            // Every failure in the block, including ones from getColumns and createTable, is
            // rethrown as one formatted error that carries the table's full name and the original
            // message.
            throw ErrorFactory4.formatError(getDataAccessName(), "Failed to create the temp table '{0}'. Error message: [{1}].", new Object[]
                    { targetSql == null ? "" : targetSql.getFullName(), StringUtils3.getErrorMessage(e) });
        }
    }

    @Override
    public SqlTable truncateTableName(SqlTable sqlTable, boolean temporary) {
        // Base truncation runs first. For temporary tables the result is then rebuilt without
        // catalog and schema.
        sqlTable = super.truncateTableName(sqlTable, temporary);

        // For a temporary table the catalog and schema are dropped, keeping only the name and any alias.
        if (temporary) {
            // The alias is carried over when present, so references through it still resolve after
            // catalog and schema are removed.
            if (sqlTable.hasAlias())
                sqlTable = SqlTable.createBuilder(null, null, sqlTable.getName()).setAlias(sqlTable.getAlias()).build();
            else {
                sqlTable = SqlTable.createBuilder(null, null, sqlTable.getName()).setAlias(null).build();
            }
        }

        return sqlTable;
    }

    @Override
    public String getDataAccessName() {
        return "PostgreSQL";
    }

    @Override
    protected DriverLoader createDriver(String database, String url, HashMap<String, String> connectionProperties) throws Exception {
        // The database, URL and properties are ignored; the same driver class is loaded every
        // time.
        return DriverLoader.load(DRIVER_CLASS_NAME);
    }

    @Override
    public BinlogSource createTransferContext(boolean isLogical, boolean useCheckpoint, boolean useCache) {
        // The first call fixes the kind of source. Logical mode gets PgLogicalDecodingStatement
        // with the checkpoint and cache flags; otherwise PostgresCdcQueryBuilder is used without
        // them. The replication slot and retention days are both read from connection properties.
        if (binlogSource == null) {
            String slotName = dataConnection.getConnectionProperty("logicalreplicationslot");
            String retentionPeriodDays = dataConnection.getConnectionProperty("postgresqlretentionperioddays");
            if (isLogical) {
                binlogSource = new PgLogicalDecodingStatement(this, slotName, retentionPeriodDays, dataConnection, useCheckpoint, useCache);
            } else {
                binlogSource = new PostgresCdcQueryBuilder(this, slotName, retentionPeriodDays, dataConnection);
            }
        }
        return binlogSource;
    }

    @Override
    protected void openConnection(boolean isSource) throws Exception {
        // Examples: a tablenamemaxsize of 100 or -1 becomes 63, and 30 stays 30. Only values above
        // 63 or exactly -1 are clamped; other values are kept as given.
        maxNameLength = StringUtils3.toInt(getConnectionProperty("tablenamemaxsize"), DEFAULT_NAME_LENGTH);
        if (maxNameLength > DEFAULT_NAME_LENGTH || maxNameLength == -1)
            maxNameLength = DEFAULT_NAME_LENGTH;
        // The base class opens the connection first, because jdbcConnection must exist before the
        // catalog can be read.
        super.openConnection(isSource);
        // catalogName and useUpsert are set only for a newly opened connection; a reused
        // connection keeps the values set earlier.
        if (connectionNew) {
            catalogName = jdbcConnection.getCatalog();
            if (StringUtils3.isNullOrEmpty(catalogName)) {
                // A connection without a database name is rejected, because every catalog answer
                // in this class depends on catalogName.
                throw createException("The database name is empty.");
            }

            useUpsert = false;
        }
    }

    @Override
    protected DataAccessHelper createQueryModifier() {
        // The two true arguments fill the changeCat and changeSchema parameters of the
        // DataAccessHelper constructor.
        return new SqlRewriter(this, true, true);
    }

    @Override
    protected String readTableCatalog(ResultSetReader reader) throws Exception {
        // The reader is not consulted; the table catalog is always the connection's catalog.
        return catalogName;
    }

    @Override
    protected String readTableCat(ResultSetReader reader) throws Exception {
        return catalogName;
    }

    @Override
    protected String readProcedureCat(ResultSetReader reader) throws Exception {
        return catalogName;
    }

    @Override
    public void setStatementTimeout(Statement statement, int timeout) throws Exception {
    }

    @Override
    protected String buildConnectionString(HashMap<String, String> properties) throws Exception {
        StringBuffer buf = new StringBuffer();
        String value = properties.get("host");
        if (value != null && value.length() > 0) {
            buf.append("jdbc:postgresql://").append(value).append(":");

            value = properties.get("port");
            if (value != null && value.length() > 0) {
                buf.append(value).append("/");

                value = properties.get("database");
                if (value != null && value.length() > 0) {
                    buf.append(value).append("?");
                }

                value = properties.get("userid");
                if (value != null && value.length() > 0) {
                    buf.append("user=").append(value).append("&");
                }

                value = properties.get("password");
                if (value != null && value.length() > 0) {
                    buf.append("password=").append(value);
                }

                return buf.toString();
            }

            throw new ConnectorException("PostgreSQL", "To connect please provide a value for port.");
        }

        throw new ConnectorException("PostgreSQL", "You must provide a server to connect.");
    }

    @Override
    protected String getIdentityValueSql(String columnName, String catalog, String schema, String tableName) throws Exception {
        // Produces SELECT MAX("col") AS col FROM table. Under the lowercase flag, the built table
        // name and the column name are lower-cased after quoting, so the casing of the quoted
        // column matches stored identifiers.
        String name = buildTableName(SqlTable.createBuilder(catalog, schema, tableName).build());
        String tempName = rebuildOptions.getStoresLowercaseIdentifiers() ? StringUtils3.toLower(name) : name;
        String tempName2 = rebuildOptions.getStoresLowercaseIdentifiers() ? StringUtils3.toLower(columnName) : columnName;
        return StringUtils3.format("SELECT MAX(\"{0}\") AS {1} FROM {2}", new String[]
                { tempName2, tempName2, tempName });
    }

    @Override
    protected CacheTableWriter createTransferHandler() {
        // The base handler is cast to CacheTableWriter; if the base returns another type, the cast
        // throws ClassCastException.
        return (CacheTableWriter) super.createTransferHandler();
    }

    @Override
    public Object convertValue(Object value, int srcSqlType, int desSqlType) throws Exception {
        // A DateTimeValue whose value type is 2 is converted with toTime before the base
        // conversion; other DateTimeValues pass through unchanged.
        if (value instanceof DateTimeValue) {
            DateTimeValue dateTimeValue = (DateTimeValue) value;
            if (dateTimeValue.getValueType() == 2)
                value = toTime(dateTimeValue);
        } else if (value != null && srcSqlType == 16 && !(value instanceof Boolean)) {
            // With source type 16 (java.sql.Types.BOOLEAN) and a non-Boolean value, the result is
            // value.equals(1). An Integer 1 gives true, while a Long 1, a Short 1 or the string
            // "1" gives false. This path returns directly and skips the base conversion.
            return value.equals(1);
        }
        return super.convertValue(value, srcSqlType, desSqlType);
    }

    @Override
    protected Object readResultValue(ResultSet rs, int index, int type) throws Exception {
        // 93 is java.sql.Types.TIMESTAMP. Timestamps are read with getTimestampValue, which
        // receives storeGmtDateTime; every other type goes to the base reader.
        if (type == 93) {
            return getTimestampValue(rs, index, storeGmtDateTime);
        }
        return super.readResultValue(rs, index, type);
    }

    public static boolean isPostgresDriver(String driverClassName) {
        // Any non-empty class name that contains "postgresql" in any letter case matches.
        return (!StringUtils3.isNullOrEmpty(driverClassName) && (StringUtils3.containsIgnoreCase(driverClassName, "postgresql") || StringUtils3.containsIgnoreCase(driverClassName, DRIVER_CLASS_NAME)) );
    }

    @Override
    protected int mapJdbcType(int jdbcType) {
        // BIT is reported as BOOLEAN and REAL as DOUBLE. readResultMetaInfo applies this mapping
        // to every result column.
        if (jdbcType == Types.BIT)
            return Types.BOOLEAN;
        if (jdbcType == Types.REAL) {
            return Types.DOUBLE;
        }
        return super.mapJdbcType(jdbcType);
    }

    @Override
    protected Vector createDataTypeList() {
        // Lists the types used to create columns, in the order written. createFormat placeholders
        // {0} and {1} stand for the values named in createParams. VARCHAR has two entries, varchar
        // and text; CHAR has two, char and text; BINARY and VARBINARY both map to bytea. Entries
        // with the same dataType differ in maxPrecision and supportsMax.
        Vector dataTypeList = new Vector( );
        TypeInfo2 typeInfo = new TypeInfo2();
        typeInfo.typeName = "varchar";
        typeInfo.dataType = Types.VARCHAR;
        // varchar carries an explicit length limit and supportsMax false, while the text entry
        // that follows covers up to Integer.MAX_VALUE with supportsMax true.
        typeInfo.maxPrecision = 10485760;
        typeInfo.createFormat = "varchar({0})";
        typeInfo.createParams = "length";
        typeInfo.providerType = "VARCHAR";
        typeInfo.supportsMax = false;
        typeInfo.useMaxSize = true;
        typeInfo.defaultPrecision = null;
        typeInfo.defaultScale = null;
        dataTypeList.add(typeInfo);

        typeInfo = new TypeInfo2();
        typeInfo.typeName = "text";
        typeInfo.dataType = Types.VARCHAR;
        typeInfo.maxPrecision = Integer.MAX_VALUE;
        typeInfo.createFormat = "text";
        typeInfo.createParams = null;
        typeInfo.providerType = "VARCHAR";
        typeInfo.supportsMax = true;
        typeInfo.useMaxSize = true;
        typeInfo.defaultPrecision = null;
        typeInfo.defaultScale = null;
        dataTypeList.add(typeInfo);

        typeInfo = new TypeInfo2();
        typeInfo.typeName = "char";
        // 1 is java.sql.Types.CHAR.
        typeInfo.dataType = 1;
        typeInfo.maxPrecision = 10485760;
        typeInfo.createFormat = "char({0})";
        typeInfo.createParams = "length";
        typeInfo.providerType = "CHAR";
        typeInfo.supportsMax = false;
        typeInfo.useMaxSize = true;
        typeInfo.defaultPrecision = null;
        typeInfo.defaultScale = null;
        dataTypeList.add(typeInfo);

        typeInfo = new TypeInfo2();
        typeInfo.typeName = "text";
        // The CHAR-typed text entry records VARCHAR as its base data type.
        typeInfo.baseDataType = Types.VARCHAR;
        typeInfo.dataType = 1;
        typeInfo.maxPrecision = Integer.MAX_VALUE;
        typeInfo.createFormat = "text";
        typeInfo.createParams = null;
        typeInfo.providerType = "CHAR";
        typeInfo.supportsMax = true;
        typeInfo.useMaxSize = true;
        typeInfo.defaultPrecision = null;
        typeInfo.defaultScale = null;
        dataTypeList.add(typeInfo);

        typeInfo = new TypeInfo2();
        typeInfo.typeName = "XML";
        // passThroughType returns the same code for "XML", so result columns and the created type
        // line up.
        typeInfo.baseDataType = 65537;
        typeInfo.dataType = 65537;
        typeInfo.maxPrecision = Integer.MAX_VALUE;
        typeInfo.createFormat = "XML";
        typeInfo.createParams = null;
        typeInfo.providerType = "XML";
        typeInfo.supportsMax = true;
        typeInfo.useMaxSize = true;
        typeInfo.defaultPrecision = null;
        typeInfo.defaultScale = null;
        dataTypeList.add(typeInfo);

        typeInfo = new TypeInfo2();
        typeInfo.typeName = "JSON";
        // passThroughType returns this code for both JSON and JSONB, so both kinds of source
        // column map to this JSON entry.
        typeInfo.baseDataType = 65538;
        typeInfo.dataType = 65538;
        typeInfo.maxPrecision = Integer.MAX_VALUE;
        typeInfo.createFormat = "JSON";
        typeInfo.createParams = null;
        typeInfo.providerType = "JSON";
        typeInfo.supportsMax = true;
        typeInfo.useMaxSize = true;
        typeInfo.defaultPrecision = null;
        typeInfo.defaultScale = null;
        dataTypeList.add(typeInfo);

        typeInfo = new TypeInfo2();
        typeInfo.typeName = "boolean";
        // 16 is java.sql.Types.BOOLEAN, the type that mapJdbcType produces from BIT.
        typeInfo.dataType = 16;
        typeInfo.maxPrecision = 5;
        typeInfo.createFormat = "boolean";
        typeInfo.createParams = null;
        typeInfo.providerType = "BIT";
        typeInfo.supportsMax = true;
        typeInfo.useMaxSize = true;
        typeInfo.defaultPrecision = null;
        typeInfo.defaultScale = null;
        dataTypeList.add(typeInfo);

        typeInfo = new TypeInfo2();
        typeInfo.typeName = "bytea";
        typeInfo.dataType = Types.BINARY;
        typeInfo.maxPrecision = Integer.MAX_VALUE;
        typeInfo.createFormat = "bytea";
        typeInfo.createParams = null;
        typeInfo.providerType = "BINARY";
        typeInfo.supportsMax = true;
        typeInfo.useMaxSize = true;
        typeInfo.defaultPrecision = null;
        typeInfo.defaultScale = null;
        dataTypeList.add(typeInfo);

        typeInfo = new TypeInfo2();
        typeInfo.typeName = "bytea";
        typeInfo.dataType = Types.VARBINARY;
        typeInfo.maxPrecision = Integer.MAX_VALUE;
        typeInfo.createFormat = "bytea";
        typeInfo.createParams = null;
        typeInfo.providerType = "VARBINARY";
        typeInfo.supportsMax = true;
        typeInfo.useMaxSize = true;
        typeInfo.defaultPrecision = null;
        typeInfo.defaultScale = null;
        dataTypeList.add(typeInfo);

        typeInfo = new TypeInfo2();
        typeInfo.typeName = "bigint";
        typeInfo.dataType = Types.BIGINT;
        typeInfo.maxPrecision = 19;
        typeInfo.createFormat = "bigint";
        typeInfo.createParams = null;
        typeInfo.providerType = "BIGINT";
        typeInfo.supportsMax = true;
        typeInfo.useMaxSize = true;
        typeInfo.defaultPrecision = null;
        typeInfo.defaultScale = null;
        dataTypeList.add(typeInfo);

        typeInfo = new TypeInfo2();
        typeInfo.typeName = "integer";
        typeInfo.dataType = Types.INTEGER;
        typeInfo.maxPrecision = 10;
        typeInfo.createFormat = "integer";
        typeInfo.createParams = null;
        typeInfo.providerType = "INTEGER";
        typeInfo.supportsMax = true;
        typeInfo.useMaxSize = true;
        typeInfo.defaultPrecision = null;
        typeInfo.defaultScale = null;
        dataTypeList.add(typeInfo);

        typeInfo = new TypeInfo2();
        typeInfo.typeName = "smallint";
        typeInfo.dataType = Types.SMALLINT;
        typeInfo.maxPrecision = 5;
        typeInfo.createFormat = "smallint";
        typeInfo.createParams = null;
        typeInfo.providerType = "SMALLINT";
        typeInfo.supportsMax = true;
        typeInfo.useMaxSize = true;
        typeInfo.defaultPrecision = null;
        typeInfo.defaultScale = null;
        dataTypeList.add(typeInfo);

        typeInfo = new TypeInfo2();
        typeInfo.typeName = "float";
        typeInfo.dataType = Types.FLOAT;
        typeInfo.maxPrecision = 24;
        typeInfo.createFormat = "float({0})";
        typeInfo.createParams = "precision";
        typeInfo.providerType = "FLOAT";
        typeInfo.supportsMax = true;
        typeInfo.useMaxSize = true;
        typeInfo.defaultPrecision = null;
        typeInfo.defaultScale = null;
        dataTypeList.add(typeInfo);

        typeInfo = new TypeInfo2();
        typeInfo.typeName = "float8";
        // 8 is java.sql.Types.DOUBLE, the type that mapJdbcType produces from REAL.
        typeInfo.dataType = 8;
        typeInfo.maxPrecision = 53;
        typeInfo.createFormat = "float8";
        typeInfo.createParams = null;
        typeInfo.providerType = "DOUBLE";
        typeInfo.supportsMax = true;
        typeInfo.useMaxSize = true;
        typeInfo.defaultPrecision = null;
        typeInfo.defaultScale = null;
        dataTypeList.add(typeInfo);

        typeInfo = new TypeInfo2();
        typeInfo.typeName = "decimal";
        typeInfo.dataType = Types.DECIMAL;
        typeInfo.maxPrecision = 38;
        typeInfo.createFormat = "decimal({0}, {1})";
        typeInfo.createParams = "precision, scale";
        typeInfo.providerType = "DECIMAL";
        typeInfo.supportsMax = true;
        // decimal does not use the maximum size. It falls back to precision 38 and scale 0, giving
        // decimal(38, 0) when neither is supplied.
        typeInfo.useMaxSize = false;
        typeInfo.defaultPrecision = "38";
        typeInfo.defaultScale = "0";
        dataTypeList.add(typeInfo);

        typeInfo = new TypeInfo2();
        typeInfo.typeName = "date";
        typeInfo.dataType = Types.DATE;
        typeInfo.maxPrecision = 3;
        typeInfo.createFormat = "date";
        typeInfo.createParams = null;
        typeInfo.providerType = "DATE";
        typeInfo.supportsMax = true;
        typeInfo.useMaxSize = true;
        typeInfo.defaultPrecision = null;
        typeInfo.defaultScale = null;
        dataTypeList.add(typeInfo);

        typeInfo = new TypeInfo2();
        typeInfo.typeName = "time";
        typeInfo.dataType = Types.TIME;
        typeInfo.maxPrecision = 5;
        typeInfo.createFormat = "time";
        typeInfo.createParams = null;
        typeInfo.providerType = "TIME";
        typeInfo.supportsMax = true;
        typeInfo.useMaxSize = true;
        typeInfo.defaultPrecision = null;
        typeInfo.defaultScale = null;
        dataTypeList.add(typeInfo);

        typeInfo = new TypeInfo2();
        typeInfo.typeName = "timestamp";
        typeInfo.dataType = Types.TIMESTAMP;
        typeInfo.maxPrecision = 8;
        typeInfo.createFormat = "timestamp";
        typeInfo.createParams = null;
        typeInfo.providerType = "TIMESTAMP";
        typeInfo.supportsMax = true;
        typeInfo.useMaxSize = true;
        typeInfo.defaultPrecision = null;
        typeInfo.defaultScale = null;
        dataTypeList.add(typeInfo);

        typeInfo = new TypeInfo2();
        typeInfo.typeName = "uuid";
        // readResultMetaInfo assigns this same code to uuid and uniqueidentifier result columns.
        typeInfo.dataType = 66647;
        typeInfo.maxPrecision = 32;
        typeInfo.createFormat = "uuid";
        typeInfo.createParams = null;
        typeInfo.providerType = "UUID";
        typeInfo.supportsMax = false;
        typeInfo.useMaxSize = false;
        typeInfo.defaultPrecision = null;
        typeInfo.defaultScale = null;
        dataTypeList.add(typeInfo);

        typeInfo = new TypeInfo2();
        typeInfo.typeName = "timestamp with time zone";
        // Declared with its own type code and TIMESTAMP as the base type, separate from the plain
        // timestamp entry.
        typeInfo.dataType = 132184;
        typeInfo.baseDataType = Types.TIMESTAMP;
        typeInfo.maxPrecision = 8;
        typeInfo.createFormat = "timestamp with time zone";
        typeInfo.createParams = null;
        typeInfo.providerType = "TIMESTAMP_TZ";
        typeInfo.supportsMax = true;
        typeInfo.useMaxSize = true;
        typeInfo.defaultPrecision = null;
        typeInfo.defaultScale = null;
        dataTypeList.add(typeInfo);

        return dataTypeList;
    }

    @Override
    protected void setStatementParameter(PreparedStatement statement, int parameterIndex, String parameterName, int sqlType, Object value, int paramIO) throws Exception {
        super.setStatementParameter(statement, parameterIndex, parameterName, sqlType, value, paramIO);
    }

    @Override
    protected Hashtable parseConnectionProperties(String connectionString) throws Exception {
        // The standard connection-string parse is tried first. On any exception, that error is
        // discarded and the string is parsed as a URL: known prefixes are removed, the template is
        // filled, and CriteriaUtil parses the result.
        try {
            return parseConnectionString(connectionString);
        } catch (Exception e) {
            connectionString = stripPrefix(connectionString, URL_PREFIXES);
            connectionString = StringUtils3.fillTemplate(connectionString, URL_TEMPLATE);
            return CriteriaUtil.parse(connectionString);
        }
    }

    @Override
    protected String buildCallSql(String sql, QueryParameterCollection params) {
        // Only the trimmed, normalized copy is tested; the wrapping below uses the original sql
        // text.
        String normalized = StringUtils3.normalize(sql.trim());

        // wrap a plain procedure name into a JDBC escape call
        if (!normalized.startsWith("?") && !normalized.startsWith("call")) {
            String prefix = "";
            String parameters = "";
            if (params != null) {
                for (int i = 0; i < params.size(); i++) {
                    // A parameter with direction 3 adds only the "? = " prefix and no placeholder.
                    // Every other parameter adds one "?". Example: p with two such others and one
                    // direction-3 parameter becomes {? = CALL p(?,?)}.
                    if (params.get(i).getDirection() == 3) {
                        prefix = "? = ";
                    } else {
                        parameters = parameters + "?,";
                    }
                }

                // When there are no placeholder parameters, or params is null, no parentheses are
                // added, giving {CALL p}.
                if (!StringUtils3.isNullOrEmpty(parameters)) {
                    parameters = "(" + parameters.substring(0, parameters.length() - 1) + ")";
                }
            }

            sql = prefix + "CALL " + sql + parameters;
        }

        // Text that already starts with "?" or "call" is only wrapped in braces.
        return "{" + sql + "}";
    }

    @Override
    protected List<MetaInfo> readResultMetaInfo(ResultSet rs, SqlStatement statement) throws Exception {
        ResultSetMetaData rsmd = rs.getMetaData();
        // JDBC column indexes start at 1, so each loop position i reads column i + 1.
        int columnCount = rs.getMetaData().getColumnCount();
        List<MetaInfo> result = new ArrayList( );
        for (int i = 0; i < columnCount; i++) {
            int columnIndex = i + 1;
            String catalog = null;

            try {
                // Any Throwable from getCatalogName is swallowed and the catalog stays null, so a
                // failure there does not stop the metadata read.
                catalog = rsmd.getCatalogName(columnIndex);
            } catch (Throwable throwable) {
            }

            String schema = rsmd.getSchemaName(columnIndex);
            String tableName = null;
            String tableAlias = null;

            // Table name and alias come from the parsed statement only when it has exactly as many
            // columns as the result set, so position i refers to the same column in both.
            if (statement != null && statement.getColumns() != null && statement.getColumns().size() == columnCount) {

                SqlTable sqlTable = getColumnTable(statement, i);
                if (sqlTable != null) {
                    tableName = sqlTable.getName();
                    tableAlias = sqlTable.getAlias();
                }
            }

            // The fallback uses the result set's table name, or "" when that is null, and uses the
            // same value as the alias.
            if (tableName == null) {
                tableName = rsmd.getTableName(columnIndex) == null ? "" : rsmd.getTableName(columnIndex);
                tableAlias = tableName;
            }

            // The column label serves as both column name and alias in the MetaInfo.
            String columnName = rsmd.getColumnLabel(columnIndex);

            boolean isPK = false;
            int sqlTypeId = mapJdbcType(rsmd.getColumnType(columnIndex));
            String dataType = rsmd.getColumnTypeName(columnIndex);
            // uuid and uniqueidentifier columns are forced to "UUID" with type 66647, overriding
            // the mapJdbcType result.
            if (StringUtils3.equalsIgnoreCase("uniqueidentifier", rsmd.getColumnTypeName(columnIndex)) || StringUtils3.equalsIgnoreCase("UUID", rsmd.getColumnTypeName(columnIndex))) {
                dataType = "UUID";
                sqlTypeId = 66647;
            }

            // attrs is a flat list of alternating keys and values: SystemDataType, then optionally
            // IsLocalDateTime, then RealDbExtendDataType.
            List<String> attrs = new ArrayList<>();
            attrs.add("SystemDataType");
            attrs.add(dataType);
            if (sqlTypeId == Types.TIMESTAMP && isLocalDateTimeType(dataType)) {
                attrs.add("IsLocalDateTime");
                attrs.add("true");
            }

            attrs.add("RealDbExtendDataType");
            // The original column type name is used here rather than the adjusted dataType,
            // together with the possibly overridden sqlTypeId.
            attrs.add(passThroughType(rsmd.getColumnTypeName(columnIndex), sqlTypeId) + "");
            // isPK is always false here. A column counts as nullable unless isNullable returns 0
            // (columnNoNulls), so an unknown nullability (2) is treated as nullable.
            MetaInfo metaInfo = new MetaInfo(i, catalog, schema, tableName, tableAlias, columnName, columnName, sqlTypeId, 0, rsmd.getColumnDisplaySize(columnIndex), rsmd.getPrecision(columnIndex), rsmd.getScale(columnIndex), false, false, false, (rsmd.isNullable(columnIndex) != 0), rsmd.isReadOnly(columnIndex), isPK, rsmd.isAutoIncrement(columnIndex), null, null, attrs);

            result.add(metaInfo);
        }
        return result;
    }

    @Override
    protected int passThroughType(String originalType, int jdbcType) {
        // XML maps to 65537, and both JSON and JSONB map to 65538, matching createDataTypeList.
        // All other types use the base mapping.
        if (StringUtils3.equalsIgnoreCase("XML", originalType))
            return 65537;
        if (StringUtils3.equalsIgnoreCase("JSON", originalType))
            return 65538;
        if (StringUtils3.equalsIgnoreCase("JSONB", originalType)) {
            return 65538;
        }
        return super.passThroughType(originalType, jdbcType);
    }

    private String buildUpsertSql(SqlTable sourceTable, SqlTable targetTable, ColumnInfo[] sourceColumns, ColumnInfo[] targetColumns, WriteOptions options) throws Exception {

        // Every source column goes into the insert and update lists; keyIndex records only the
        // positions of key columns.
        List<String> columnNames = new ArrayList<>();
        List<Integer> keyIndex = new ArrayList<>();
        int len = sourceColumns.length;
        for (int i = 0; i < len; i++) {
            ColumnInfo columnInfo = sourceColumns[i];
            columnNames.add(columnInfo.getColumnName());

            boolean isKeyColumn;
            if (targetColumns != null) {
                isKeyColumn = (ColumnUtils.indexOfColumn(targetColumns, columnInfo.getColumnName(), options.usePaging) != -1);
            } else {
                isKeyColumn = ColumnUtils.isKeyColumn(columnInfo, options);
            }

            if (isKeyColumn)
                keyIndex.add(Integer.valueOf(i));
        }

        int[] index = new int[keyIndex.size()];
        for (int i = 0; i < index.length; i++) {
            index[i] = keyIndex.get(i).intValue();
        }

        // The target becomes the INSERT table and the source the SELECT table.
        return buildUpsertStatement(buildTableName(targetTable), buildTableName(sourceTable), columnNames, index);
    }

    private String buildSyncSql(SqlTable sourceTable, SqlTable targetTable, ColumnInfo[] sourceColumns, ColumnInfo[] targetColumns, WriteOptions options) throws Exception {
        // The UPDATE runs first and refreshes rows whose keys already exist. The INSERT then adds
        // only source rows that have no matching key in the target. The UPDATE text ends with a
        // semicolon, so the two can be concatenated.
        String sqlUpdate = buildUpdateSql(sourceColumns, targetColumns, sourceTable, targetTable, options);
        String sqlInsert = buildInsertSql(sourceColumns, targetColumns, sourceTable, targetTable, options);
        return sqlUpdate + sqlInsert;
    }

    private String buildUpdateSql(ColumnInfo[] sourceColumns, ColumnInfo[] targetColumns, SqlTable sourceTable, SqlTable targetTable, WriteOptions options) throws Exception {
        StringBuilder sb = new StringBuilder();
        StringBuilder subSb = new StringBuilder();
        // Example with key id and column name: UPDATE t AS A SET id=B.id,name=B.name FROM s AS B
        // WHERE A.id=B.id, with each name passed through quoteName. Every source column is
        // assigned, key columns included.
        sb.append("UPDATE ").append(buildTableName(targetTable)).append(" AS A");
        sb.append(" SET ");
        int count = sourceColumns.length;
        for (int j = 0; j < count; j++) {
            ColumnInfo columnInfo = sourceColumns[j];
            String columnName = columnInfo.getColumnName();
            if (j != 0)
                sb.append(",");
            sb.append(quoteName(columnName)).append("=").append("B.").append(quoteName(columnName));
            boolean isKeyColumn;
            if (targetColumns != null) {
                isKeyColumn = (ColumnUtils.indexOfColumn(targetColumns, columnInfo.getColumnName(), options.usePaging) != -1);
            } else {
                isKeyColumn = ColumnUtils.isKeyColumn(columnInfo, options);
            }

            if (isKeyColumn) {
                if (subSb.length() > 0)
                    subSb.append(" AND ");
                subSb.append("A.").append(quoteName(columnName)).append("=");
                subSb.append("B.").append(quoteName(columnName));
            }
        }

        sb.append(" FROM ").append(buildTableName(sourceTable)).append(" AS B");
        sb.append(" WHERE ").append(subSb.toString()).append(";");
        return sb.toString();
    }

    private String buildInsertSql(ColumnInfo[] sourceColumns, ColumnInfo[] targetColumns, SqlTable sourceTable, SqlTable targetTable, WriteOptions options) throws Exception {
        StringBuilder insertSb = new StringBuilder();
        StringBuilder selectSb = new StringBuilder();
        StringBuilder innerSelectSb = new StringBuilder();
        StringBuilder subSb = new StringBuilder();
        StringBuilder whereSb = new StringBuilder();
        // Example with key id and column name: INSERT INTO t (id,name) SELECT T.id,T.name FROM
        // (SELECT S.id,S.name FROM s AS S LEFT JOIN t AS D ON S.id = D.id WHERE D.id IS NULL ) AS
        // T.
        insertSb.append("INSERT INTO ").append(buildTableName(targetTable));
        insertSb.append(" (");
        selectSb.append("SELECT ");
        innerSelectSb.append("SELECT ");
        int count = sourceColumns.length;
        for (int j = 0; j < count; j++) {
            ColumnInfo columnInfo = sourceColumns[j];
            String columnName = columnInfo.getColumnName();
            if (j != 0) {
                insertSb.append(",");
                selectSb.append(",");
                innerSelectSb.append(",");
            }
            insertSb.append(quoteName(columnName));
            selectSb.append("T." + quoteName(columnName));
            innerSelectSb.append("S." + quoteName(columnName));
            boolean isKeyColumn;
            if (targetColumns != null) {
                isKeyColumn = (ColumnUtils.indexOfColumn(targetColumns, columnInfo.getColumnName(), options.usePaging) != -1);
            } else {
                isKeyColumn = ColumnUtils.isKeyColumn(columnInfo, options);
            }

            if (isKeyColumn) {
                // Only the first key column is tested for NULL. When the left join finds no match,
                // every D column is null, so one test identifies unmatched rows.
                if (whereSb.length() == 0)
                    whereSb.append(" WHERE ").append("D.").append(quoteName(columnName)).append(" IS NULL ");
                if (subSb.length() == 0) {
                    subSb.append(" ON ");
                    subSb.append("S.").append(quoteName(columnName)).append(" = ").append("D.").append(quoteName(columnName));
                } else
                    subSb.append(" AND ").append("S.").append(quoteName(columnName)).append(" = ").append("D.").append(quoteName(columnName));
            }
        }
        // rows of the source without a matching key in the target
        innerSelectSb.append( " FROM ").append( buildTableName(sourceTable) ).append( " AS S" );

        innerSelectSb.append( " LEFT JOIN ").append( buildTableName(targetTable) ).append( " AS D" );
        innerSelectSb.append(subSb.toString())
                .append(whereSb.toString());
        selectSb.append( " FROM (").append( innerSelectSb.toString() ).append( ") AS T" );
        insertSb.append( ") ").append( selectSb.toString() );
        return insertSb.toString();
    }

    private String buildUpsertStatement(String tableName, String tempTableName, List<String> columnNames, int[] keyColumn) throws Exception {
        StringBuilder keyBuilder = new StringBuilder();
        StringBuilder updateBuilder = new StringBuilder();
        StringBuilder insertBuilder = new StringBuilder();
        // Key names are collected by their positions in columnNames, in the order keyIndex listed
        // them.
        for (int i = 0; i < keyColumn.length; i++) {
            if (keyBuilder.length() > 0) {
                keyBuilder.append(",");
            }
            keyBuilder.append(quoteName(columnNames.get(keyColumn[i])));
        }
        for (int i = 0; i < columnNames.size(); i++) {
            String columnName = columnNames.get(i);
            if (updateBuilder.length() > 0) {
                updateBuilder.append(",");
                insertBuilder.append(",");
            }
            // In PostgreSQL, excluded refers to the row that failed to insert. Every column, keys
            // included, is overwritten from the source row.
            updateBuilder.append(quoteName(columnName)).append("=").append("excluded.").append(quoteName(columnName));
            insertBuilder.append(quoteName(columnName));
        }
        // Example with columns id and name and key id: INSERT INTO t(id,name) SELECT id,name FROM
        // s ON CONFLICT (id) DO UPDATE SET id=excluded.id,name=excluded.name. PostgreSQL requires
        // a unique index or constraint on the conflict columns.
        return ("INSERT INTO " + tableName + "(" + insertBuilder + ")" + " SELECT " + insertBuilder + " FROM " + tempTableName + " ON CONFLICT (" + keyBuilder + ") " + "DO UPDATE " + "SET " + updateBuilder.toString());
    }

    /**
     * Rewrites a parsed query before SQL is built. It turns INDEXOF into STRPOS minus one, and
     * limits table names to the outer instance's maxNameLength, both in table references and in
     * column qualifiers.
     */
    class SqlRewriter extends DataAccessHelper {

        public SqlRewriter(JdbcDataAccess dac, boolean changeCat, boolean changeSchema) {
            super(dac, changeCat, changeSchema);
        }

        @Override
        protected SqlExpression modifyExpression(SqlExpression expr) throws Exception {

            if (expr instanceof SqlFormulaColumn) {
                SqlFormulaColumn formulaColumn = (SqlFormulaColumn) expr;
                // INDEXOF is zero-based, STRPOS is one-based
                if (StringUtils3.equalsIgnoreCase(formulaColumn.getColumnName(), "INDEXOF")) {
                    // Name, alias, parameters and over clause are carried into the STRPOS call.
                    // Example: a match at the first character gives STRPOS 1, so the result is 0.
                    // A missing substring gives STRPOS 0, so the result is -1.
                    formulaColumn = new SqlFormulaColumn("STRPOS", formulaColumn.getAlias(), formulaColumn.getParameters(), formulaColumn.hasAlias(), formulaColumn.getOverClause());

                    SqlValueExpression right = new SqlValueExpression(SqlValueType.NUMBER, "1");
                    return new SqlOperationExpression(SqlOperationType.MINUS, (SqlExpression) formulaColumn, (SqlExpression) right);
                }

            }
            // Any other expression, including a non-INDEXOF formula, is left to the base rewriter.
            return super.modifyExpression(expr);
        }

        @Override
        protected SqlColumn modifyColumn(SqlColumn col) throws Exception {
            if (col instanceof SqlFormulaColumn) {
                SqlFormulaColumn formulaColumn = (SqlFormulaColumn) col;
                if (StringUtils3.equalsIgnoreCase(formulaColumn.getColumnName(), "INDEXOF")) {
                    formulaColumn = new SqlFormulaColumn("STRPOS", formulaColumn.getAlias(), formulaColumn.getParameters(), formulaColumn.hasAlias(), formulaColumn.getOverClause());

                    SqlValueExpression right = new SqlValueExpression(SqlValueType.NUMBER, "1");
                    SqlOperationExpression operation = new SqlOperationExpression(SqlOperationType.MINUS, (SqlExpression) formulaColumn, (SqlExpression) right);
                    // In a select list, the subtraction has to be wrapped as a column, so it is
                    // returned inside SqlOperationColumn.
                    return new SqlOperationColumn(operation);
                }

            } else if (col instanceof SqlGeneralColumn && col.getTable() != null) {
                // Only columns with a table qualifier are examined. The table is limited to
                // maxNameLength.
                SqlTable truncatedTable = JdbcDataAccess.truncateTableForLength(col.getTable(), maxNameLength);

                // A different instance is taken as a truncated table. The column is then rebuilt
                // with its name, alias and value expression kept; a wildcard column reaching this
                // branch is rebuilt with the table alone.
                if (truncatedTable != col.getTable()) {
                    if (col instanceof SqlWildcardColumn) {
                        col = new SqlWildcardColumn(truncatedTable);
                    } else if (col.hasAlias()) {
                        col = new SqlGeneralColumn(truncatedTable, col.getColumnName(), col.getAlias(), col.getValueExpr());
                    } else {
                        col = new SqlGeneralColumn(truncatedTable, col.getColumnName(), col.getValueExpr());
                    }
                }
            }

            return super.modifyColumn(col);
        }

        @Override
        protected SqlTable modifyTable(SqlTable table) throws Exception {

            // The outer instance's maxNameLength is named explicitly. The truncated table, when
            // different, goes to the base rewriter in place of the original.
            SqlTable truncatedTable = JdbcDataAccess.truncateTableForLength(table, CdcSourceConfig.this.maxNameLength);
            if (truncatedTable != table)
                return super.modifyTable(truncatedTable);
            return super.modifyTable(table);
        }
    }
}
