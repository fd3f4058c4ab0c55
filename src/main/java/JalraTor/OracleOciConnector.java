/*
 * Connects the program to an Oracle server through a driver loaded by class name, and adapts its
 * SQL and write steps to Oracle. It sets the identifier length limit from the server version and
 * maps JDBC type codes to Oracle column types. It rewrites select statements into ROWNUM paging
 * and merges staged rows from global temporary tables into target tables. Every table write is
 * bracketed: beforeTableWrite records a table's indexes and constraints in pendingIndexes and
 * disables them, and afterTableWrite re-enables them and removes those entries, so the two must be
 * called in pairs with the same table. Temp tables made by createTempTableFrom are listed in
 * tempTableNames, which decides when tables get truncated and when the write bracket is skipped.
 * For change capture, onTable sets useChangeDataCapture, which createTransferContext reads only
 * when it first builds and caches changeSource, so onTable must run first to have any effect.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.ComparisonType;
import cdata.sql.Dialect;
import cdata.sql.IDataConnection;
import cdata.sql.IDataStatement;
import cdata.sql.IResultSet;
import cdata.sql.OracleDialect;
import cdata.sql.QueryParameter;
import cdata.sql.QueryParameterCollection;
import cdata.sql.RebuildOptions;
import cdata.sql.SQLQuery;
import cdata.sql.SpInfo;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlCondition;
import cdata.sql.SqlConstantColumn;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlDropStatement;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlLogicalOperator;
import cdata.sql.SqlOperationColumn;
import cdata.sql.SqlParser;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlSubQueryColumn;
import cdata.sql.SqlTable;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlWildcardColumn;
import cdata.sql.StatementType;
import cdata.sql.TableInfo;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * Oracle-specific connector. State kept across calls: the cached log mode, the identifier limit,
 * the pending index list, the temp table names and the change source.
 */
public class OracleOciConnector extends BaseConnector
{
    /**
     * Class names the connector is tied to; parseKeyProperties looks for DRIVER_CLASS_NAME inside
     * a connection string.
     */
    public static final String CONNECTION_CLASS_NAME = "cdata.jdbc.oracleoci.OracleOciConnection";
    public static final String DRIVER_CLASS_NAME = "cdata.jdbc.oracleoci.OracleOciDriver";
    /**
     * Placeholder written once for each bound argument when buildCallSql builds a call escape.
     */
    public static final String PARAMETER_MARKER = "?";

    /**
     * Parameter direction codes compared with QueryParameter.getDirection(); buildCallSql tests
     * only DIRECTION_RETURN.
     */
    public static final int DIRECTION_IN = 1;
    public static final int DIRECTION_INOUT = 2;
    public static final int DIRECTION_RETURN = 3;
    public static final int DIRECTION_OUT = 4;

    /**
     * Filled by getLogLevel on the first onTable call and reused for every later table.
     */
    protected LogModeInfo logModeInfo;
    /**
     * Identifier length limits chosen by openConnection: 30 for servers older than 12.2, 128 from
     * 12.2 on.
     */
    private static final int DEFAULT_NAME_MAX_SIZE = 30;
    private static final int LONG_NAME_MAX_SIZE = 128;
    private static final int VERSION_12_MAJOR = 12;
    public static final int DEFAULT_BATCH_SIZE = 10;
    /**
     * Stays at the int default of 0 until openConnection runs with checkVersion true. It is passed
     * to truncateTableForLength, shortenName and the query modifier so that table names fit the
     * server's limit.
     */
    private int tableNameMaxSize;

    /**
     * Shared by all tables. Entries are matched by tableName, ignoring case, and hold the
     * truncated table name, not the full one.
     */
    private Vector<PendingIndex> pendingIndexes = new Vector<PendingIndex>();

    /**
     * Created on first use by createTempTableFrom; entries are added here and never removed.
     */
    private List<String> tempTableNames = null;
    /**
     * Built once by createTransferContext; later calls return this same object.
     */
    private BinlogSource changeSource;

    /**
     * True selects the LogMiner query classes and false the versions and flashback ones; onTable
     * may change it.
     */
    private boolean useChangeDataCapture = true;
    /**
     * When true, write brackets for tables listed in tempTableNames are skipped, so their indexes
     * are never disabled.
     */
    private boolean skipTempTableWrites = true;

    public OracleOciConnector(IDataConnection connection) {
        super(connection);
    }

    /**
     * Runs the base open first, then sets operationFlags. The version query and the limit update
     * run only when checkVersion is true.
     */
    @Override
    protected void openConnection(final boolean checkVersion) throws Exception
    {
        super.openConnection(checkVersion);
        this.operationFlags = 1;

        if (checkVersion) {
            IntRange serverParseVersion = getServerVersion();
            int maxLength;

            // Oracle 12.2 and later allow longer identifiers.
            if ((serverParseVersion.low == VERSION_12_MAJOR && serverParseVersion.high >= 2)
                    || serverParseVersion.low > VERSION_12_MAJOR) {
                maxLength = LONG_NAME_MAX_SIZE;
            } else {
                maxLength = DEFAULT_NAME_MAX_SIZE;
            }

            // Clamps the tablenamemaxsize property to the server limit. Examples: on 12.1 a value
            // of 50 becomes 30; on 12.2 a value of 200 becomes 128; -1 becomes the limit; on 12.2
            // a value of 20 stays 20.
            tableNameMaxSize = StringUtils3.toInt(getConnectionProperty("tablenamemaxsize"), maxLength);
            if (tableNameMaxSize > maxLength || tableNameMaxSize == -1) {
                tableNameMaxSize = maxLength;
            }
        }
    }

    /**
     * Returns a fixed schema name no matter what the server holds.
     */
    @Override
    public String getDefaultSchema() {
        return "CDataOracleDataAccess";
    }

    /**
     * Starts from the base settings, keeps them in capabilities, then switches to basic parse mode
     * with explicit joins.
     */
    @Override
    public ParseSettings getSchemaModel() {
        capabilities = super.getSchemaModel();

        capabilities.mode = ParseSettings.MODE_BASIC;
        capabilities.explicitJoin = true;
        return capabilities;
    }

    /**
     * Queries the server only once per connector. getBatchManager never returns null, so after the
     * first call the cached value is always reused.
     */
    @Override
    public IntRange getServerVersion() throws Exception {
        if (serverVersion == null) {
            serverVersion = getBatchManager();
        }
        return serverVersion;
    }

    /**
     * Reads the server version from PRODUCT_COMPONENT_VERSION and keeps only major and minor,
     * which become IntRange.low and IntRange.high. Example: "19.0.0.0.0" splits on '.' into
     * IntRange(19, 0). No row, or any exception while querying or parsing, gives the fallback
     * 12.0, which openConnection maps to the 30-character limit.
     */
    private IntRange getBatchManager() throws ConnectorException {
        IntRange result = null;
        IDataStatement statement = null;
        IResultSet statementResult = null;

        try {
            statement = createStatement(new SQLQuery(SqlParser.Parse("SELECT VERSION FROM PRODUCT_COMPONENT_VERSION WHERE PRODUCT LIKE 'Oracle%'"), 1));
            statementResult = this.executeQuery(statement, null, 0);

            if (statementResult.next()) {
                String version = (String) statementResult.getValue(0);
                log2(5, "Current server version: {0}", new Object[] { version });
                String[] temptArr = StringUtils3.split(version, '.');
                result = new IntRange(StringUtils3.parseInt(temptArr[0]), StringUtils3.parseInt(temptArr[1]));
            }
        }
        catch (final Exception e) {
            // Failures are logged, not thrown, so connecting goes on with the fallback version.
            log2(2, "Getting Oracle version is failed. error: {0}", new Object[] { StringUtils3.errorMessage(e) });
        }
        finally {
            // The result set is closed before its statement, and close errors are swallowed so
            // they cannot hide the version already read.
            if (statementResult != null) {
                try {
                    statementResult.close();
                }
                catch (final Exception e2) {}
            }
            if (statement != null) {
                try {
                    statement.close();
                }
                catch (final Exception e3) {}
            }
        }

        // Fallback when no version row could be read.
        if (result == null) {
            result = new IntRange(VERSION_12_MAJOR, 0);
        }

        return result;
    }

    /**
     * Connects if needed, logs the call, then delegates to readCDataColumns for the given catalog,
     * schema and table.
     */
    @Override
    public ColumnInfo[] getColumns(String catalog, String schema, String table, String column) throws Exception {
        ensureConnected();
        logMessage(StringUtils3.format("Invoking getColumns({0}, {1}, {2})", new String[] { catalog, schema, table }), 2);
        return readCDataColumns(catalog, schema, table);
    }

    /**
     * Loads the driver by its class name, DRIVER_CLASS_NAME.
     */
    @Override
    protected DriverLoader createDriver(String url, String user, HashMap<String, String> userInfo) throws Exception
    {
        return DriverLoader.load(DRIVER_CLASS_NAME);
    }

    /**
     * Builds a new rewriter on each call using the current tableNameMaxSize, so one created before
     * openConnection sets the limit would use 0.
     */
    @Override
    protected DataAccessHelper createQueryModifier()
    {
        return new IndexOfRewriter(this, tableNameMaxSize, false, true);
    }

    /**
     * Builds the ordered list that maps JDBC type codes to Oracle create formats. Several codes
     * share one Oracle type: BOOLEAN, BIGINT, INTEGER, SMALLINT, FLOAT, DOUBLE and DECIMAL all
     * create NUMBER; BINARY and VARBINARY both create BLOB; TIME and TIMESTAMP both create
     * TIMESTAMP. Where createParams is "length", the length fills the {0} in createFormat.
     */
    @Override
    protected Vector createDataTypeList()
    {
        Vector types = new Vector();

        //Standard Oracle.
        TypeInfo2 type = new TypeInfo2();
        type.typeName = "VARCHAR2";	        //Type name.
        type.dataType = Types.VARCHAR;       //SQL data type.
        type.maxPrecision = 4000;              //Maximum precision.
        type.createFormat = "VARCHAR2({0})";//Create format string.
        type.createParams = "length";	    //Creation parameter string.
        type.providerType = "VARCHAR";	    //Simple type name.
        type.supportsMax = false;         //Case-Sensitive.
        type.useMaxSize = true;             //Searchable.
        type.defaultPrecision = null;               //Minimum scale.
        type.defaultScale = null;               //Maximum scale.
        types.add(type);

        type = new TypeInfo2();
        type.typeName = "CLOB";
        type.dataType = Types.VARCHAR;
        type.maxPrecision = Integer.MAX_VALUE;
        type.createFormat = "CLOB";
        type.createParams = null;
        type.providerType = "VARCHAR";
        type.supportsMax = true;
        type.useMaxSize = true;
        type.defaultPrecision = null;
        type.defaultScale = null;
        types.add(type);

        // CHAR is a fixed-length string data type.
        type = new TypeInfo2();
        type.typeName = "CHAR";
        type.dataType = Types.CHAR;
        type.maxPrecision = 255;
        type.createFormat = "CHAR({0})";
        type.createParams = "length";
        type.providerType = "CHAR";
        type.supportsMax = false;
        type.useMaxSize = true;
        type.defaultPrecision = null;
        type.defaultScale = null;
        types.add(type);

        // CHAR of any length, created as VARCHAR2.
        type = new TypeInfo2();
        type.typeName = "VARCHAR2";
        type.baseDataType = Types.VARCHAR;
        type.dataType = Types.CHAR;
        type.maxPrecision = Integer.MAX_VALUE;
        type.createFormat = "VARCHAR2({0})";
        type.createParams = "length";
        type.providerType = "CHAR";
        type.supportsMax = false;
        type.useMaxSize = true;
        type.defaultPrecision = null;
        type.defaultScale = null;
        types.add(type);

        // Booleans are stored as NUMBER with provider type BIT, which is why convertValue turns
        // Boolean values into 1 or 0.
        type = new TypeInfo2();
        type.typeName = "NUMBER";
        type.baseDataType = Types.DECIMAL;
        type.dataType = Types.BOOLEAN;
        type.maxPrecision = 38;
        type.createFormat = "NUMBER";
        type.createParams = null;
        type.providerType = "BIT";
        type.supportsMax = true;
        type.useMaxSize = true;
        type.defaultPrecision = null;
        type.defaultScale = null;
        types.add(type);

        type = new TypeInfo2();
        type.typeName = "BLOB";
        type.dataType = Types.BINARY;
        type.maxPrecision = Integer.MAX_VALUE;
        type.createFormat = "BLOB";
        type.createParams = null;
        type.providerType = "BINARY";
        type.supportsMax = true;
        type.useMaxSize = true;
        type.defaultPrecision = null;
        type.defaultScale = null;
        types.add(type);

        type = new TypeInfo2();
        type.typeName = "BLOB";
        type.dataType = Types.VARBINARY;
        type.maxPrecision = Integer.MAX_VALUE;
        type.createFormat = "BLOB";
        type.createParams = null;
        type.providerType = "VARBINARY";
        type.supportsMax = true;
        type.useMaxSize = true;
        type.defaultPrecision = null;
        type.defaultScale = null;
        types.add(type);

        type = new TypeInfo2();
        type.typeName = "NUMBER";
        type.dataType = Types.BIGINT;
        type.maxPrecision = 38;
        type.createFormat = "NUMBER";
        type.createParams = null;
        type.providerType = "BIGINT";
        type.supportsMax = true;
        type.useMaxSize = true;
        type.defaultPrecision = null;
        type.defaultScale = null;
        types.add(type);

        type = new TypeInfo2();
        type.typeName = "NUMBER";
        type.dataType = Types.INTEGER;
        type.maxPrecision = 38;
        type.createFormat = "NUMBER";
        type.createParams = null;
        type.providerType = "INTEGER";
        type.supportsMax = true;
        type.useMaxSize = true;
        type.defaultPrecision = null;
        type.defaultScale = null;
        types.add(type);

        type = new TypeInfo2();
        type.typeName = "NUMBER";
        type.dataType = Types.SMALLINT;
        type.maxPrecision = 38;
        type.createFormat = "NUMBER";
        type.createParams = null;
        type.providerType = "SMALLINT";
        type.supportsMax = true;
        type.useMaxSize = true;
        type.defaultPrecision = null;
        type.defaultScale = null;
        types.add(type);

        type = new TypeInfo2();
        type.typeName = "NUMBER";
        type.dataType = Types.FLOAT;
        type.maxPrecision = 38;
        type.createFormat = "NUMBER";
        type.createParams = null;
        type.providerType = "FLOAT";
        type.supportsMax = true;
        type.useMaxSize = true;
        type.defaultPrecision = null;
        type.defaultScale = null;
        types.add(type);

        type = new TypeInfo2();
        type.typeName = "NUMBER";
        type.dataType = Types.DOUBLE;
        type.maxPrecision = 38;
        type.createFormat = "NUMBER";
        type.createParams = null;
        type.providerType = "DOUBLE";
        type.supportsMax = true;
        type.useMaxSize = true;
        type.defaultPrecision = null;
        type.defaultScale = null;
        types.add(type);

        type = new TypeInfo2();
        type.typeName = "NUMBER";
        type.dataType = Types.DECIMAL;
        type.maxPrecision = 38;
        type.createFormat = "NUMBER";
        type.createParams = null;
        type.providerType = "DECIMAL";
        type.supportsMax = true;
        type.useMaxSize = true;
        type.defaultPrecision = null;
        type.defaultScale = null;
        types.add(type);

        type = new TypeInfo2();
        type.typeName = "DATE";
        type.dataType = Types.DATE;
        type.maxPrecision = 7;
        type.createFormat = "DATE";
        type.createParams = null;
        type.providerType = "DATE";
        type.supportsMax = true;
        type.useMaxSize = true;
        type.defaultPrecision = null;
        type.defaultScale = null;
        types.add(type);

        // TIME values are created as TIMESTAMP columns.
        type = new TypeInfo2();
        type.typeName = "TIMESTAMP";
        type.dataType = Types.TIME;
        type.maxPrecision = 11;
        type.createFormat = "TIMESTAMP";
        type.createParams = null;
        type.providerType = "TIME";
        type.supportsMax = true;
        type.useMaxSize = true;
        type.defaultPrecision = null;
        type.defaultScale = null;
        types.add(type);

        type = new TypeInfo2();
        type.typeName = "TIMESTAMP";
        type.dataType = Types.TIMESTAMP;
        type.maxPrecision = 11;
        type.createFormat = "TIMESTAMP";
        type.createParams = null;
        type.providerType = "TIMESTAMP";
        type.supportsMax = true;
        type.useMaxSize = true;
        type.defaultPrecision = null;
        type.defaultScale = null;
        types.add(type);

        // The entry whose provider type is UUID uses a fixed VARCHAR2(36) type name. Its code
        // 66647 is the one convertValue sends as a string.
        type = new TypeInfo2();
        type.typeName = "VARCHAR2(36)";
        type.dataType = 66647;
        type.maxPrecision = 36;
        type.createFormat = "VARCHAR2({0})";
        type.createParams = null;
        type.providerType = "UUID";
        type.supportsMax = false;
        type.useMaxSize = false;
        type.defaultPrecision = null;
        type.defaultScale = null;
        types.add(type);

        // Time-zone-aware timestamp entry under its own code, with TIMESTAMP as its base data
        // type.
        type = new TypeInfo2();
        type.typeName = "TIMESTAMP WITH TIME ZONE";
        type.dataType = 132184;
        type.baseDataType = Types.TIMESTAMP;
        type.maxPrecision = 11;
        type.createFormat = "TIMESTAMP WITH TIME ZONE";
        type.createParams = null;
        type.providerType = "TIMESTAMP_TZ";
        type.supportsMax = true;
        type.useMaxSize = true;
        type.defaultPrecision = null;
        type.defaultScale = null;
        types.add(type);

        return types;
    }

    /**
     * Null or empty names are never local date-times. With native types on, only plain TIMESTAMP
     * or DATE, with an optional digit precision, match. For example "TIMESTAMP(6)" and "DATE"
     * match, but "TIMESTAMP(6) WITH TIME ZONE" does not. With native types off, any non-empty name
     * returns true.
     */
    @Override
    protected boolean isLocalDateTimeType(final String nativeType)
    {
        if (StringUtils3.isNullOrEmpty(nativeType)) {
            return false;
        }

        if (supportsNativeDataType) {
            return
                    nativeType.matches("^TIMESTAMP(?:\\(\\d+\\))?$") ||
                            nativeType.matches("^DATE(?:\\(\\d+\\))?$");
        }

        return true;
    }

    /**
     * Before a DROP TABLE reaches the server, the table is truncated if it is listed in
     * tempTableNames. Truncation failures are only logged, so the drop still runs.
     */
    @Override
    public IResultSet executeQuery(IDataStatement pStatement, QueryParameterCollection parameters, int timeout) throws Exception {
        if (pStatement.getQuery().getQuery().getStatementType() == StatementType.DROP) {
            SqlDropStatement dropStatement = pStatement.getQuery().getQuery().getDrop();
            if (dropStatement != null && StringUtils3.areEqual("TABLE", dropStatement.dropTargetType())) {
                this.truncateTempTable(dropStatement.getTable());
            }
        }

        return super.executeQuery(pStatement, parameters, timeout);
    }

    /**
     * Upserts all rows of source into target with one MERGE, matching on the key columns that
     * ColumnUtils.isKeyColumn picks from the target's columns under settings. Servers failing
     * isServerVersionSupported get MergeNotSupportedException before any query runs.
     */
    @Override
    public void mergeTables(SqlTable source, SqlTable target, WriteOptions settings) throws Exception {
        if (!this.isServerVersionSupported()) {
            throw new MergeNotSupportedException(ErrorFactory4.formatMessage("The merge operation is not supported in {0} data base.", new Object[] { getDataAccessName() }));
        }

        // Column order here decides the positions stored in keyIndexes and the order of the
        // generated INSERT column list.
        ColumnInfo[] columns = getColumns(target.getCatalog(), target.getSchema(), target.getName(), null);
        List columnNames = new ArrayList();
        List keyIndexes = new ArrayList();
        int i = 0;
        for (ColumnInfo columnInfo : columns) {
            columnNames.add(columnInfo.getColumnName());
            if (ColumnUtils.isKeyColumn(columnInfo, settings)) {
                keyIndexes.add(i);
            }
            i++;
        }

        // Unboxes the key positions into the int array that buildMergeSql expects.
        int[] indexes = new int[keyIndexes.size()];
        for (int j = 0; j < indexes.length; j++) {
            indexes[j] = (Integer) keyIndexes.get(j);
        }

        // Both names are cut to tableNameMaxSize, so they match the names that createTempTableFrom
        // and beforeTableWrite used.
        String mergeSql = buildMergeSql(buildTableName(truncateTableForLength(target, tableNameMaxSize)),
                buildTableName(truncateTableForLength(source, tableNameMaxSize)), columnNames, indexes);

        // afterTableWrite runs even when the MERGE throws, so disabled indexes are restored. The
        // source truncation below is then skipped, because the exception leaves the method.
        try {
            beforeTableWrite(target, settings);
            runQuery(new SQLQuery(new SqlParser(mergeSql, null, StatementType.UNKNOWN), 1), null, 0);
        } finally {
            afterTableWrite(target, settings);
        }

        // Empties the staged source once the merge has succeeded; this has effect only if source
        // is a recorded temp table.
        truncateTempTable(source);
    }

    /**
     * Undoes beforeTableWrite for one table. The first pass rebuilds every pending non-primary-key
     * index; the second re-enables every pending primary-key constraint. Both passes walk
     * backward, so remove(i) never shifts an entry still to be visited. Nothing happens unless
     * disableOracleIndexesOnInsert is set. Errors are logged, not thrown: entries handled before a
     * failure are removed, and the rest stay pending.
     */
    @Override
    public void afterTableWrite(final SqlTable table, final WriteOptions settings) {
        if (!settings.disableOracleIndexesOnInsert) {
            log2(5, "Ignore PostWrite when DisableOracleIndexesOnInsert is set to false. ", new Object[0]);
            return;
        }
        SqlTable validTable = truncateTableForLength(table, tableNameMaxSize);
        if (this.tempTableNames != null && this.tempTableNames.contains(validTable.getName()) && skipTempTableWrites) {
            log2(5, "Ignore PostWrite when the '{0}' table is the temp table. ", new Object[] { validTable.getName() });
            return;
        }

        try {
            for (int i = this.pendingIndexes.size() - 1; i >= 0; i--) {
                PendingIndex index = this.pendingIndexes.get(i);
                if (StringUtils3.equalsIgnoreCase(index.tableName, validTable.getName())) {
                    // Entries of type P belong to the primary key and are handled by the
                    // constraint pass below, not by index rebuilds.
                    if (StringUtils3.equalsIgnoreCase("P", index.constraintType)) {
                        continue;
                    }

                    log2(5, "Enable the '{0}' index.", new Object[] { index.indexName });
                    runQuery(new SQLQuery(new SqlParser("ALTER INDEX " + index.indexName + " REBUILD", null, StatementType.UNKNOWN),
                            1), null, 0);
                    pendingIndexes.remove(i);
                }
            }

            for (int i = this.pendingIndexes.size() - 1; i >= 0; i--) {
                PendingIndex index = this.pendingIndexes.get(i);
                if (StringUtils3.equalsIgnoreCase(index.tableName, validTable.getName())) {
                    if (!StringUtils3.equalsIgnoreCase("P", index.constraintType)) {
                        continue;
                    }

                    log2(5, "Enable the '{0}' primary key. ", new Object[] { index.constraintName });
                    runQuery(new SQLQuery(new SqlParser("ALTER TABLE " + buildTableName(validTable) + " ENABLE CONSTRAINT " + index.constraintName,
                            null, StatementType.UNKNOWN), 1), null, 0);
                    pendingIndexes.remove(i);
                }
            }

        } catch (Exception e) {
            log2(1, "Invoking postWrite is failed, ERROR: {0}", new Object[] { StringUtils3.errorMessage(e) });
        }
    }

    /**
     * Lists every index on the table, left-joined to USER_CONSTRAINTS so that an index behind a
     * constraint carries the constraint's name and type, and adds one PendingIndex per row. Then
     * every pending entry for this table is disabled: type P through DISABLE CONSTRAINT, and all
     * others by marking the index UNUSABLE. Entries left from an earlier unpaired call are added
     * again and disabled again. Errors are logged, not thrown.
     */
    @Override
    public void beforeTableWrite(final SqlTable table, WriteOptions settings) {
        if (!settings.disableOracleIndexesOnInsert) {
            log2(5, "Ignore preWrite when DisableOracleIndexesOnInsert is set to false. ", new Object[0]);
            return;
        }
        SqlTable validTable = truncateTableForLength(table, tableNameMaxSize);
        if (this.tempTableNames != null && this.tempTableNames.contains(validTable.getName()) && skipTempTableWrites) {
            log2(5, "Ignore PreWrite when the '{0}' table is the temp table. ", new Object[] { validTable.getName() });
            return;
        }

        StringBuilder query = new StringBuilder();

        ResultSetReader reader = null;

        // Single quotes are doubled inside the literals. Example: schema HR and table O'NEIL give
        // " i.TABLE_OWNER='HR' AND  i.TABLE_NAME='O''NEIL'".
        if (!StringUtils3.isNullOrEmpty(validTable.getSchema())) {
            query.append(" i.TABLE_OWNER='").append(validTable.getSchema().replace("'", "''")).append("'");
        }
        if (!StringUtils3.isNullOrEmpty(validTable.getName()) && query.length() > 0) {
            query.append(" AND ");
            query.append(" i.TABLE_NAME='").append(validTable.getName().replace("'", "''")).append("'");
        } else if (!StringUtils3.isNullOrEmpty(validTable.getName()) && query.length() == 0) {
            query.append(" i.TABLE_NAME='").append(validTable.getName().replace("'", "''")).append("'");
        }

        // The SELECT head is put in front only after the filter is known, so the filter goes right
        // after WHERE.
        query.insert(0, "SELECT i.INDEX_NAME, c.CONSTRAINT_TYPE, c.CONSTRAINT_NAME FROM ALL_INDEXES i LEFT JOIN USER_CONSTRAINTS c ON i.INDEX_NAME=c.INDEX_NAME AND i.TABLE_OWNER=c.OWNER WHERE ");
        try {
            try {
                reader = executeSimpleQuery(query.toString(), new QueryParameterCollection());
                while (reader.next()) {
                    PendingIndex index = new PendingIndex();
                    // The truncated name is stored, and afterTableWrite matches against that same
                    // truncated form.
                    index.tableName = validTable.getName();
                    // Columns with no value read as "", so an index with no constraint has an
                    // empty constraintType and counts as a plain index.
                    index.indexName = reader.getString("INDEX_NAME", "");
                    index.constraintName = reader.getString("CONSTRAINT_NAME", "");
                    index.constraintType = reader.getString("CONSTRAINT_TYPE", "");
                    pendingIndexes.add(index);
                }
            } finally {
                // The reader is closed before any ALTER statement runs.
                if (reader != null) {
                    reader.close();
                }
            }

            // Walks forward without removing anything; the entries stay in place until
            // afterTableWrite re-enables them.
            for (int i = 0; i < this.pendingIndexes.size(); i++) {
                PendingIndex index = this.pendingIndexes.get(i);
                if (StringUtils3.equalsIgnoreCase(index.tableName, validTable.getName())) {
                    if (StringUtils3.equalsIgnoreCase("P", index.constraintType)) {
                        log2(5, "Disable the '{0}' primary key. ", new Object[] { index.constraintName });
                        runQuery(new SQLQuery(new SqlParser("ALTER TABLE " + buildTableName(validTable) + " DISABLE CONSTRAINT " + index.constraintName,
                                null, StatementType.UNKNOWN), 1), null, 0);
                    } else {
                        log2(5, "Disable the '{0}' index.", new Object[] { index.indexName });
                        runQuery(new SQLQuery(new SqlParser("ALTER INDEX " + index.indexName + " UNUSABLE",
                                null, StatementType.UNKNOWN), 1), null, 0);
                    }
                }
            }

        } catch (Exception e) {
            log2(1, "Invoking preWrite is failed. ERROR: {0}", new Object[] { StringUtils3.errorMessage(e) });
        }

    }

    /**
     * Creates an empty global temporary table named after toTable, in fromTable's schema, with
     * fromTable's columns. Both table names are normalized, cut to tableNameMaxSize and
     * upper-cased when the options store upper-case identifiers. The schema is normalized and
     * upper-cased but not cut. The column lookup uses the processed source name. Any failure,
     * including a table with no columns, is rethrown as one formatted error naming the temp table.
     */
    @Override
    public SqlTable createTempTableFrom(SqlTable fromTable, SqlTable toTable, boolean persist, WriteOptions settings) throws Exception
    {
        String fromTableName = shortenName(IdentifierQuoter.normalize(fromTable.getName(),
                this.rebuildOptions), this.tableNameMaxSize);

        if (this.rebuildOptions.getStoresUpperCaseIdentifiers()) {
            fromTableName = StringUtils3.toUpperCase(fromTableName);
        }

        String fromSchemaName = IdentifierQuoter.normalize(fromTable.getSchema(), this.rebuildOptions);

        if (this.rebuildOptions.getStoresUpperCaseIdentifiers()) {
            fromSchemaName = StringUtils3.toUpperCase(fromSchemaName);
        }

        String toTableName = shortenName(IdentifierQuoter.normalize(toTable.getName(),
                this.rebuildOptions), this.tableNameMaxSize);

        if (this.rebuildOptions.getStoresUpperCaseIdentifiers()) {
            toTableName = StringUtils3.toUpperCase(toTableName);
        }

        // The catalog is left null, so the temp table is addressed by schema and name only.
        SqlTable tempTable = SqlTable.createBuilder(null, fromSchemaName, toTableName).build();

        // For persisted tables, any earlier table of the same name is truncated and dropped first,
        // so the create does not clash with it.
        if (persist) {
            this.dropTempTable(tempTable);
        }

        try {
            ColumnInfo[] columns = this.getColumns(fromTable.getCatalog(), fromTable.getSchema(), fromTableName, null);
            if (columns != null && columns.length >= 1) {
                ColumnUtils.createTable(this, tempTable, columns, "GLOBAL TEMPORARY", "PRESERVE", settings);

                // Sets the flag that makes the write bracket skip tables listed in tempTableNames.
                this.skipTempTableWrites = true;
            } else {
                throw new Exception("Lack of the column information.");
            }
        } catch (Exception exception) {
            throw ErrorFactory4.formatError(this.getDataAccessName(), "Failed to create the temp table '{0}'. Error message: [{1}].",
                    new Object[] { (tempTable == null) ? "" : tempTable.getFullName(), StringUtils3.errorMessage(exception) });
        }

        if(tempTableNames == null){
            tempTableNames = new ArrayList<String>();
        }
        // Recording the name is what later lets truncateTempTable, executeQuery and the write
        // bracket treat the table as temporary.
        tempTableNames.add(tempTable.getName());
        return tempTable;
    }

    /**
     * Parses the statement, lets a fresh rewriter change it, then renders it with an Oracle
     * dialect under the connector's rebuild options, adding ROWNUM paging where limit or offset is
     * set.
     */
    @Override
    public String modifyStatement(SqlStatement sql) throws Exception
    {
        SqlParser parser = new SqlParser(sql);

        DataAccessHelper modifier = this.createQueryModifier();
        if (modifier != null) {
            modifier.modify(parser);
        }

        OracleDialect dialect = new OracleDialect();
        dialect.setRebuildOptions(this.rebuildOptions);

        return buildPagedSql(parser, this.rebuildOptions, dialect);
    }

    /**
     * The first call fixes the kind of source: with change capture on, LogMinerQuery for change
     * reads and LogMinerSyncQueryBuilder otherwise; with it off, VersionsQuery and
     * FlashbackSyncQueryBuilder. Later calls return the cached source whatever their arguments.
     */
    @Override
    public BinlogSource createTransferContext(boolean getChanges, boolean returnOld, boolean returnDeleted) {
        if (changeSource == null) {
            if (useChangeDataCapture) {
                if (getChanges) {
                    changeSource = new LogMinerQuery(this, returnOld, returnDeleted);
                } else {
                    changeSource = new LogMinerSyncQueryBuilder(this);
                }
            } else {
                if (getChanges) {
                    changeSource = new VersionsQuery(this, returnOld, returnDeleted);
                } else {
                    changeSource = new FlashbackSyncQueryBuilder(this);
                }
            }
        }

        return changeSource;
    }

    /**
     * Picks the change-capture method for a table. LogMiner is chosen when the database is in
     * ARCHIVELOG and has supplemental logging of all columns, or minimal supplemental logging plus
     * an ALL COLUMN LOGGING group on the table. Otherwise flashback is used if the table has an
     * enabled flashback archive. If neither applies, it throws. getLogLevel swallows its errors,
     * so a failed probe leaves every flag false and only flashback can pass.
     */
    @Override
    public void onTable(SqlTable table) throws ConnectorException {
        if (logModeInfo == null) {
            logModeInfo = this.getLogLevel();
        }

        if (logModeInfo.archiveLog && (
                logModeInfo.supplementalAll || (logModeInfo.supplementalMin && isAllColumnLogging(table))
        )) {
            useChangeDataCapture = true;
        } else if (isFlashbackEnabled(table.getName())) {
            useChangeDataCapture = false;
        } else {
            throw new ConnectorException("Replicate", "Please enable the Oracle LogMiner or Oracle Flashback Query when ReplicationType is set to ChangeDataCapture");
        }
    }

    /**
     * Builds a JDBC call escape. Text that already starts with "?" or "call", ignoring case and
     * surrounding spaces, is only wrapped in braces. Otherwise each non-return parameter adds one
     * "?" and a RETURN-direction parameter adds a "? = " prefix. Example: PKG.P with IN, OUT and
     * RETURN parameters gives "{? = CALL PKG.P(?,?)}". With no parameters the result is "{CALL
     * PKG.P()}", and with a null collection it is "{CALL PKG.P}".
     */
    @Override
    protected String buildCallSql(String sql, QueryParameterCollection parameters) {
        String returnVal = null;
        String callSql = StringUtils3.toLowerCase(sql.trim());
        if (callSql.startsWith(PARAMETER_MARKER) || callSql.startsWith("call")) {
            returnVal = sql;
        } else {
            String returnValStr = "";
            String params = "";
            if (parameters != null) {
                for (int i = 0; i < parameters.size(); i++) {
                    QueryParameter param = parameters.get(i);
                    if (param.getDirection() == DIRECTION_RETURN) {
                        returnValStr = PARAMETER_MARKER + " = ";
                    }
                    else {
                        params = params + PARAMETER_MARKER + ",";
                    }
                }

                if (!StringUtils3.isNullOrEmpty(params)) {
                    // Drops the trailing comma left by the loop: "?,?," becomes "(?,?)".
                    params = "(" + params.substring(0, params.length() - 1) + ")";
                } else {
                    params = "()";
                }
            }

            returnVal = returnValStr + "CALL " + sql + params;
        }
        returnVal = "{" + returnVal + "}";

        return returnVal;
    }

    /**
     * Turns each reader row into an SpInfo. An empty schema keeps every row and ignores
     * nameFilter. Otherwise a row is kept only if its schema matches, ignoring case, and
     * nameFilter is empty or matches the procedure name. The reader is always closed and close
     * errors are swallowed. A null reader gives an empty array.
     */
    @Override
    protected SpInfo[] readProcedures(ResultSetReader reader, String catalog, String schema, String nameFilter) throws Exception
    {
        List list = new ArrayList();
        if (reader != null) {
            try {
                while (reader.next()) {
                    String tblCat = readProcedureCat(reader);
                    SpInfo procInfo = readProcedureInfo(reader, tblCat, schema);
                    if (procInfo != null && (StringUtils3.isNullOrEmpty(schema) || (StringUtils3.equalsIgnoreCase(procInfo.getSchemaName(), schema) && (StringUtils3.isNullOrEmpty(nameFilter) || StringUtils3.equalsIgnoreCase(procInfo.getProcedureName(), nameFilter))))) {
                        logMessage(StringUtils3.format("SpInfo Catalog:{0}, Schema:{1}, Name:{2}", new String[] { procInfo.getCatalogName(), procInfo.getSchemaName(), procInfo.getProcedureName() }), 5);
                        list.add(procInfo);
                    }
                }
            }
            finally {
                try {
                    reader.close();
                }
                catch (Exception ex) {}
            }
        }
        logMessage("Success getProcedures. Count:" + list.size(), 5);
        return (SpInfo[]) list.toArray(new SpInfo[list.size()]);
    }

    /**
     * Boolean values bound to BOOLEAN-typed columns become 1 or 0 for the NUMBER column they are
     * created as. Values for the UUID type 66647 are sent as strings; nulls go to the base conversion.
     */
    @Override
    public Object convertValue(Object value, int type, int size) throws Exception
    {
        if (type == Types.BOOLEAN) {
            // Only Boolean instances become 1 or 0; other values bound as BOOLEAN fall through to
            // the base conversion.
            if (value instanceof Boolean) {
                return (boolean) value ? 1 : 0;
            }
        } else if (type == 66647) {
            return value != null ? value.toString() : super.convertValue(value, type, size);
        }

        return super.convertValue(value, type, size);
    }

    /**
     * Runs one PL/SQL block that truncates and then drops the table. The handler re-raises every
     * error except SQLCODE -942, so only that error is ignored and any other failure reaches the
     * caller.
     */
    private void dropTempTable(SqlTable table) throws Exception {
        String newSql = StringUtils3.format("BEGIN\n" +
                "  EXECUTE IMMEDIATE 'TRUNCATE TABLE {0}';" +
                "  EXECUTE IMMEDIATE 'DROP TABLE {0}';\n" +
                "  EXCEPTION\n" +
                "  WHEN OTHERS THEN\n" +
                "  IF SQLCODE != -942 THEN\n" +
                "    RAISE;\n" +
                "  END IF;\n" +
                "END;", new String[] { buildTableName(table) });

        runQuery(new SQLQuery(new SqlParser(newSql, null, StatementType.UNKNOWN), 1), new QueryParameterCollection(), 0);
    }

    /**
     * Empties a table only if its name as given is listed in tempTableNames. The statement uses
     * the truncated built name. Failures are logged, not thrown, so a merge that already succeeded
     * is not reported as failed.
     */
    private void truncateTempTable(SqlTable table) throws Exception
    {
        String name = buildTableName(truncateTableForLength(table, tableNameMaxSize));
        if ((this.tempTableNames != null) && (this.tempTableNames.contains(table.getName()))) {
            try {
                runQuery(new SQLQuery(new SqlParser("TRUNCATE TABLE " + name, null, StatementType.UNKNOWN), 1), null, 0);
            } catch (Exception e) {
                log2(1, "Truncating table is failed, ERROR: {0}", new Object[] { StringUtils3.errorMessage(e) });
            }
        }
    }

    /**
     * Wraps a select that has limit or offset in ROWNUM subqueries; all other statements are built
     * unchanged. Example: limit 10 with offset 20 numbers the inner rows as ROW_NUMBER and keeps
     * "> 20 and ROW_NUMBER <= 30", which is rows 21 to 30. Offset 5 alone keeps "> 5". Limit 10
     * alone uses the shorter form "WHERE ROWNUM <= 10", which adds no extra column.
     */
    private String buildPagedSql(SqlParser parser, RebuildOptions rebuildOptions, Dialect dialect) throws Exception {
        String sql;
        SqlQueryStatement querySt = parser.getSelect();

        SqlBuilder sqlBuilder = SqlBuilder.createBuilder(dialect);
        sqlBuilder.setBuildOptions(rebuildOptions);

        if (querySt != null) {
            // The outer list comes from buildLimitColumns, so the helper ROW_NUMBER column is left
            // out unless the select list is a wildcard.
            String sqlTemplate = "SELECT {0} FROM ( SELECT \"SQL\".*, ROWNUM \"ROW_NUMBER\" FROM ({1}) \"SQL\" ) WHERE \"ROW_NUMBER\" {2}";

            if (querySt.getLimit() > 0 && querySt.getOffset() > 0) {
                String condition = "> " + querySt.getOffset() +
                        " and \"ROW_NUMBER\" <= " + (querySt.getLimit() + querySt.getOffset());
                sql = StringUtils3.format(sqlTemplate, new String[] { buildLimitColumns(querySt.getColumns(), sqlBuilder),
                        sqlBuilder.build(parser.getStatement()), condition });
            } else if (querySt.getLimit() > 0 || querySt.getOffset() > 0) {

                if (querySt.getOffset() > 0) {
                    String condition = "> " + querySt.getOffset();
                    sql = StringUtils3.format(sqlTemplate, new String[] { buildLimitColumns(querySt.getColumns(), sqlBuilder),
                            sqlBuilder.build(parser.getStatement()), condition });
                } else {
                    if (querySt.getLimit() > 0) {
                        sqlTemplate = "SELECT * FROM ( SELECT \"SQL\".* FROM ({0}) \"SQL\" ) WHERE ROWNUM {1}";
                        String condition = "<= " + querySt.getLimit();
                        sql = StringUtils3.format(sqlTemplate, new String[] { sqlBuilder.build(parser.getStatement()), condition });
                    } else {
                        sql = sqlBuilder.build(parser.getStatement());
                    }
                }
            } else {
                sql = sqlBuilder.build(parser.getStatement());
            }
        } else {
            sql = sqlBuilder.build(parser.getStatement());
        }

        return sql;
    }

    /**
     * Builds the MERGE text. Key positions become ON equalities, the other columns become UPDATE
     * assignments, and every column is inserted from B. Example: columns ID and NAME with key
     * position 0 give ON (A.ID=B.ID), UPDATE SET A.NAME=B.NAME, INSERT (ID,NAME) VALUES
     * (B.ID,B.NAME), with each name passed through quoteName.
     */
    private String buildMergeSql(String destTable, String sourceTable, List<String> columnNames, int[] keyColumnIndexes) throws Exception {
        String sql = "";
        StringBuilder keyColumns = new StringBuilder();
        StringBuilder updateColumns = new StringBuilder();
        StringBuilder insertColumns = new StringBuilder();
        StringBuilder insertColumnValues = new StringBuilder();
        boolean found;
        int i, j;

        for (i = 0; i < columnNames.size(); i++) {
            String name = columnNames.get(i);

            if(insertColumns.length() > 0) {
                insertColumns.append(",");
            }
            insertColumns.append(quoteName(name));

            found = false;
            // A linear search over the key positions; the break stops at the first match, so a
            // repeated index adds its equality once.
            for (j = 0; j < keyColumnIndexes.length; j++) {
                if (keyColumnIndexes[j] == i) {
                    found = true;

                    if(keyColumns.length() > 0) {
                        keyColumns.append(" AND ");
                    }
                    keyColumns.append("A.").append(quoteName(name))
                            .append("=B.").append(quoteName(name));
                    break;
                }
            }
            if (!found) {
                if(updateColumns.length() > 0) {
                    updateColumns.append(",");
                }
                updateColumns.append("A.").append(quoteName(name))
                        .append("=B.").append(quoteName(name));
            }

            if(insertColumnValues.length() > 0) {
                insertColumnValues.append(",");
            }
            insertColumnValues.append("B.").append(quoteName(name));
        }

        sql = "MERGE /*+ APPEND */ INTO " + destTable + " A"
                + " USING " + sourceTable + " B"
                + " ON (" + keyColumns.toString() + ")"
                + (updateColumns.length() > 0 ? " WHEN MATCHED THEN UPDATE SET " + updateColumns.toString() : "")
                + " WHEN NOT MATCHED THEN INSERT (" + insertColumns.toString() + ")"
                + " VALUES (" + insertColumnValues.toString() + ")";

        return sql;
    }

    /**
     * Collects the log settings in up to three queries. It reads the log mode, and the
     * supplemental flags only when the mode is ARCHIVELOG. On major version 12 or later it reads
     * the container id and name. Last, it reads the session NLS date and timestamp formats. Any
     * exception is logged and the partly filled result is returned, so the flags not yet set stay
     * false.
     */
    private LogModeInfo getLogLevel() {
        IDataStatement statement = null;
        IResultSet statementResult = null;
        LogModeInfo result = new LogModeInfo();

        try {
            String sql = "SELECT LOG_MODE, SUPPLEMENTAL_LOG_DATA_ALL, SUPPLEMENTAL_LOG_DATA_MIN FROM V$DATABASE";

            statement = createStatement(new SQLQuery(SqlParser.Parse(sql), 1));
            statementResult = this.executeQuery(statement, null, 0);

            if (statementResult.next()) {
                String logMode = (String) statementResult.getValue(0, Types.VARCHAR);
                if (StringUtils3.equalsIgnoreCase(logMode, "ARCHIVELOG")) {
                    result.archiveLog = true;
                    String logAll = (String) statementResult.getValue(1, Types.VARCHAR);
                    if (StringUtils3.equalsIgnoreCase(logAll, "YES")) {
                        result.supplementalAll = true;
                    }
                    String logMin = (String) statementResult.getValue(2, Types.VARCHAR);
                    if (StringUtils3.equalsIgnoreCase(logMin, "YES")) {
                        result.supplementalMin = true;
                    }
                }
            }

            result.version = getServerVersion();
            if (result.version.low >= VERSION_12_MAJOR) {
                String findContainersSql = "SELECT SYS_CONTEXT('USERENV', 'CON_ID') AS container_id,  SYS_CONTEXT('USERENV', 'CON_NAME') AS container_name FROM DUAL;";
                statement = createStatement(new SQLQuery(SqlParser.Parse(findContainersSql), 1));
                statementResult = this.executeQuery(statement, null, 0);

                if (statementResult.next()) {
                    int containerId = StringUtils3.parseInt((String) statementResult.getValue(0));

                    // Container id 0 means not a container database; 1 marks the root container,
                    // and 2 or more a non-root container, whose name is still recorded.
                    if (containerId == 0) {
                        result.isCdb = false;
                    } else {
                        result.isCdb = true;
                        result.containerName = (String) statementResult.getValue(1);

                        if (containerId == 1) {
                            result.isRootContainer = true;
                        } else if (containerId == 2) {
                            result.isRootContainer = false;
                        } else if (containerId > 2) {
                            result.isRootContainer = false;
                        }
                        log2(5, "Currently using multi-tenant Oracle.", new Object[0]);
                    }
                }
            }

            String formatSql = "SELECT VALUE, PARAMETER FROM NLS_SESSION_PARAMETERS WHERE PARAMETER IN ('NLS_TIMESTAMP_FORMAT', 'NLS_TIMESTAMP_TZ_FORMAT', 'NLS_DATE_FORMAT')";
            statement = createStatement(new SQLQuery(SqlParser.Parse(formatSql), 1));
            statementResult = this.executeQuery(statement, null, 0);

            // Rows are matched by the parameter name in column 1; names not listed are ignored.
            while (statementResult.next()) {
                String param = StringUtils3.asString(statementResult.getValue(1));
                String value = StringUtils3.asString(statementResult.getValue(0));

                switch (param) {
                    case "NLS_TIMESTAMP_FORMAT":
                        result.nlsTimestampFormat = value;
                        break;
                    case "NLS_TIMESTAMP_TZ_FORMAT":
                        result.nlsTimestampTzFormat = value;
                        break;
                    case "NLS_DATE_FORMAT":
                        result.nlsDateFormat = value;
                        break;
                    default:
                        break;
                }
            }

        } catch (Exception e) {
            logMessage("Failed to check the database log mode : " + StringUtils3.errorMessage(e), 2);
        } finally {
            if (statementResult != null) {
                try {
                    statementResult.close();
                }
                catch (Exception e) { }
            }
            if (statement != null) {
                try {
                    statement.close();
                }
                catch (Exception e) {
                }
            }
        }

        return result;
    }

    /**
     * Tells whether the table has an ALL COLUMN LOGGING log group. If getTables finds exactly one
     * match, its schema and name replace the given ones, so stored spelling and case are used;
     * with zero or several matches the names are used as given. The two values bind to the "?"
     * markers in order. Errors are logged and give false.
     */
    private boolean isAllColumnLogging(SqlTable table) {
        IDataStatement statement = null;
        IResultSet statementResult = null;
        boolean result = false;

        try {
            String schema = table.getSchema();
            String tableName = table.getName();
            TableInfo[] tables = getTables(table.getCatalog(), schema, tableName, new String[] { "table" });
            if (tables != null && tables.length == 1) {
                schema = tables[0].getSchemaName();
                tableName = tables[0].getTableName();
            }

            String query = "SELECT LOG_GROUP_TYPE FROM DBA_LOG_GROUPS WHERE OWNER = ? AND TABLE_NAME = ?";

            QueryParameterCollection params = new QueryParameterCollection();
            params.add(new QueryParameter("@1", schema));
            params.add(new QueryParameter("@2", tableName));

            statement = createStatement(new SQLQuery(SqlParser.Parse(query), 1));
            statementResult = this.executeQuery(statement, params, 0);

            while (statementResult.next()) {
                String val = (String) statementResult.getValue(0);
                if (StringUtils3.equalsIgnoreCase(val, "ALL COLUMN LOGGING")) {
                    result = true;
                    break;
                }
            }

        } catch (Exception e) {
            logMessage(StringUtils3.errorMessage(e), 2);
        } finally {
            if (statementResult != null) {
                try {
                    statementResult.close();
                }
                catch (Exception e) {
                }
            }
            if (statement != null) {
                try {
                    statement.close();
                }
                catch (Exception e) {
                }
            }
        }

        return result;
    }

    /**
     * Looks the table up in DBA_FLASHBACK_ARCHIVE_TABLES with STATUS ENABLED, binding the name and
     * status as parameters, and compares the first returned name with tableName, ignoring case.
     * Query errors are logged, not thrown.
     */
    private boolean isFlashbackEnabled(String tableName) {
        IResultSet resultSet = null;
        IDataStatement statement = null;
        String tName = "";

        try {
            QueryParameterCollection params = new QueryParameterCollection();
            params.add(new QueryParameter("@p1", Types.VARCHAR, tableName));
            params.add(new QueryParameter("@p2", Types.VARCHAR, "ENABLED"));

            SqlCriteria whereCriteria1 = new SqlCriteria(new SqlGeneralColumn("TABLE_NAME"),
                    ComparisonType.EQUAL, new SqlValueExpression("@p1"));
            SqlCriteria whereCriteria2 = new SqlCriteria(new SqlGeneralColumn("STATUS"),
                    ComparisonType.EQUAL, new SqlValueExpression("@p2"));
            SqlCondition whereCondition = new SqlCondition(whereCriteria1, SqlLogicalOperator.And, whereCriteria2);

            SqlCollection columns = new SqlCollection();
            columns.add(new SqlGeneralColumn("TABLE_NAME", "TABLE_NAME", null));

            SqlSelectStatement query = new SqlSelectStatement(null);
            query.setTable(SqlTable.createBuilder("", "", "DBA_FLASHBACK_ARCHIVE_TABLES").build());
            query.setColumns(columns);
            query.addCondition(whereCondition);

            SqlBuilder builder = SqlBuilder.createBuilder();
            builder.setStatement(query);

            statement = createStatement(new SQLQuery(SqlParser.Parse(builder.build()), 1));
            resultSet = executeQuery(statement, params, 0);

            if (resultSet.next()) {
                tName = (String) resultSet.getValue(0, Types.VARCHAR);
            }

        } catch (Exception e) {
            logMessage(StringUtils3.errorMessage(e), 2);
        } finally {
            if (resultSet != null) {
                try {
                    resultSet.close();
                }
                catch (Exception e) {
                }
            }
            if (statement != null) {
                try {
                    statement.close();
                }
                catch (Exception e) {
                }
            }
        }

        return StringUtils3.equalsIgnoreCase(tName, tableName);
    }

    /**
     * True when the connection string is non-empty and contains the driver class name.
     */
    public static boolean parseKeyProperties(String connectionString) {
        return !StringUtils3.isNullOrEmpty(connectionString) && StringUtils3.contains(connectionString, DRIVER_CLASS_NAME);
    }

    /**
     * Builds the outer select list for the ROW_NUMBER paging wrapper, naming each inner column the
     * way the wrapped subquery exposes it. A wildcard anywhere replaces the whole list with a
     * single "*". Constants are kept as they are. Functions, subqueries and expressions must have
     * an alias, or a ConnectorException is thrown. Other columns use their alias if they have one,
     * else their name. Example: "a AS x, b, COUNT(*) AS c" becomes "x, b, c".
     */
    private String buildLimitColumns(SqlCollection<SqlColumn> sqlColumns, SqlBuilder builder) throws Exception {
        SqlCollection<SqlColumn> newColumns= new SqlCollection<SqlColumn>(sqlColumns.size());

        for (SqlColumn column : sqlColumns) {
            if (column instanceof SqlWildcardColumn) {
                newColumns.clear();
                newColumns.add((SqlColumn) new SqlWildcardColumn());
                break;
            } else if (column instanceof SqlConstantColumn) {
                newColumns.add(column);
            } else if (column instanceof SqlFormulaColumn || column instanceof SqlSubQueryColumn || column instanceof SqlOperationColumn) {
                if(column.hasAlias()) {
                    newColumns.add(new SqlGeneralColumn(column.getAlias()));
                } else {
                    throw new ConnectorException("RealDb", "The function column or sub-query column or expression column requires an alias when the query contains a limit or offset clause");
                }
            } else {
                if(column.hasAlias()) {
                    newColumns.add(new SqlGeneralColumn(column.getAlias()));
                } else {
                    newColumns.add(new SqlGeneralColumn(column.getColumnName()));
                }
            }
        }

        return builder.buildColumns(newColumns);
    }
}
