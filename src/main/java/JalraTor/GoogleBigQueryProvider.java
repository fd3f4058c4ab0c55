/*
 * Connector for Google BigQuery built on BaseConnector. It recognizes the JDBC driver from a
 * connection value and enables merge and create-from once a connection opens. It also makes every
 * write non-transactional. For merge-style sync, createTempTableFrom builds a staging table from
 * the writable columns of a source table, and mergeInsertedRows then runs a MERGE built by
 * buildMergeSql followed by an INSERT ... SELECT built by buildInsertSql. createDataTypeList
 * returns a fixed type catalogue and adds UUID only when the driver's type metadata lists it.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.IDataConnection;
import cdata.sql.IResultSet;
import cdata.sql.ITransformEvents;
import cdata.sql.SQLQuery;
import cdata.sql.SqlParser;
import cdata.sql.SqlTable;
import cdata.sql.StatementType;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class GoogleBigQueryProvider extends BaseConnector {
    /**
     * Fully qualified class names of the JDBC connection and driver this connector works with.
     */
    public static final String CONNECTION_CLASS = "cdata.jdbc.googlebigquery.GoogleBigQueryConnection";
    public static final String DRIVER_CLASS = "cdata.jdbc.googlebigquery.GoogleBigQueryDriver";

    public GoogleBigQueryProvider(IDataConnection connection) {
        super(connection);
    }

    /**
     * Also used as the source name in the error that createTempTableFrom raises when it cannot
     * build the temp table.
     */
    @Override
    public String getDataAccessName() {
        return "GoogleBigQuery";
    }

    /**
     * Capabilities are set only after the base open returns; if super.openConnection throws,
     * initCapabilities does not run.
     */
    @Override
    protected void openConnection(boolean flag) throws Exception {
        super.openConnection(flag);
        initCapabilities();
    }

    @Override
    public String getDefaultSchema() {
        return "CDATAGoogleBigQueryDataAccess";
    }

    /**
     * Returns false for a blank value before any search; otherwise true when the value contains
     * either the text googlebigquery or the full driver class name, as in a value of
     * cdata.jdbc.googlebigquery.GoogleBigQueryDriver.
     */
    public static boolean parseKeyProperties(String value) {
        if (StringUtils3.isBlank(value)) return false;
        return (StringUtils3.containsText(value, "googlebigquery") ||
                StringUtils3.containsText(value, "cdata.jdbc.googlebigquery.GoogleBigQueryDriver"));
    }

    /**
     * Replaces capabilities with the result of getSchemaModel and then sets the merge and
     * create-from flags on it; every other flag keeps whatever the model reports.
     */
    private void initCapabilities() {
        this.capabilities = getSchemaModel();
        this.capabilities.mergeSupported = true;
        this.capabilities.supportsCreateFrom = true;
    }

    @Override
    public ITransformEvents getTransformEvents() {
        // These five column names are handed to setIgnoredColumns on a new TransformEvents built
        // on each call.
        String[] reservedList = {"_PARTITION", "_TABLE_", "_ROW_TIMESTAMP", "__ROOT__", "_COLIDENTIFIER"};

        TransformEvents transformEvents = new TransformEvents();
        transformEvents.setIgnoredColumns(reservedList);

        return transformEvents;
    }

    @Override
    public BatchResult writeResultSet(IResultSet destination, SqlTable table, WriteOptions options) throws Exception {
        // Changes go to the object returned by copy() rather than to options itself, and
        // transactional is forced off whatever the caller asked for.
        WriteOptions op = options.copy();
        op.transactional = false;
        // Only a lineNumber of exactly 0 is replaced with 2; any other value, including a negative
        // one, passes through unchanged.
        if (op.lineNumber == 0)
            op.lineNumber = 2;
        return super.writeResultSet(destination, table, op);
    }

    @Override
    public SqlTable createTempTableFrom(SqlTable fromTable, SqlTable toTable, boolean drop, WriteOptions options) throws Exception {
        // The temp table takes the normalized catalog, schema and name of toTable; fromTable only
        // supplies the columns further down.
        String tableName = normalizeIdentifier(toTable.getName());
        SqlTable tempTable = SqlTable.createBuilder(
                normalizeIdentifier(toTable.getCatalog()),
                normalizeIdentifier(toTable.getSchema()),
                tableName).build();

        // With drop set, a table of the same full name is dropped first; a failed drop is only
        // logged at level 2, and creation still goes ahead.
        if (drop) {
            String fullname = tempTable.getFullName();
            // The whole full name is quoted as one unit by quoteName before it is put into the
            // statement.
            String query = StringUtils3.format("DROP TABLE IF EXISTS {0}", new Object[]{quoteName(fullname)});

            SqlParser parser = new SqlParser(query, null, StatementType.UNKNOWN);
            try {
                SQLQuery q = new SQLQuery(parser, 1);
                runQuery(q, null, 0);
            } catch (Exception e) {
                log2(2, "Unable to drop the temp table[{0}], error: {1}",
                        new Object[]{fullname, StringUtils3.describe(e)});
            }
        }

        try {
            // Each failure in this block, including these checks, is caught below and rethrown as
            // one error that names the temp table.
            if (fromTable == null || StringUtils3.isBlank(fromTable.getName()))
                throw new Exception("Lack of the original table name or temp table name.");
            if (tempTable == null || StringUtils3.isBlank(tempTable.getName()))
                throw new Exception("Lack of the original table name or temp table name.");
            // Columns are read from fromTable's catalog, schema and name; a null or empty result
            // stops here with an error.
            ColumnInfo[] cols = getColumns(fromTable.getCatalog(), fromTable.getSchema(),
                    fromTable.getName(), null);
            if (cols == null || cols.length < 1)
                throw new Exception("Lack of the column information.");
            List<ColumnInfo> newCols = new ArrayList<>();
            for (int i = 0; i < cols.length; i++) {
                ColumnInfo col = cols[i];
                // Read-only columns are left out and logged at level 5; for example, 5 source
                // columns with 1 read-only give a temp table of 4 columns.
                if (col.getIsReadonly()) {
                    log2(5,
                            "Discard the readOnly column: " + col.getColumnName(), new Object[0]);
                } else {
                    newCols.add(col);
                }
            }
            // If every column was read-only, newCols is empty and createTable receives a
            // zero-length array; its behaviour then depends on ColumnUtils.
            ColumnUtils.createTable(this, tempTable, newCols.<ColumnInfo>toArray(new ColumnInfo[0]), null, null, options);
        } catch (Exception ex) {
            // Only the text from StringUtils3.describe reaches the new error; the caught exception
            // is not passed to ErrorFactory4.create.
            throw ErrorFactory4.create(getDataAccessName(),
                    "Failed to create the temp table '{0}'. Error message: [{1}].", new Object[]{
                            (tempTable == null) ? "" : tempTable.getFullName(), StringUtils3.describe(ex)});
        }
        return tempTable;
    }


    /**
     * The two statements run in order through runQuery; if the MERGE throws, the exception leaves
     * the method and the INSERT is not run.
     */
    @Override
    public void mergeInsertedRows(SqlTable destination, SqlTable tempTable, WriteOptions options) throws Exception {
        // tempTable is passed first, so in buildMergeSql it is the MERGE target (alias D), and
        // destination is the source (alias S).
        String updateQuery = buildMergeSql(tempTable, destination, options.columnNames);
        SQLQuery q = new SQLQuery(new SqlParser(updateQuery, null, StatementType.UNKNOWN), 1);
        runQuery(q, null, 0);

        // tempTable is again passed first, so the INSERT writes into tempTable's name and selects
        // from destination's name.
        String insertQuery = buildInsertSql(tempTable, destination);
        q = new SQLQuery(new SqlParser(insertQuery, null, StatementType.UNKNOWN), 1);
        runQuery(q, null, 0);
    }

    /**
     * Builds an UPDATE-only MERGE. oldT is the target with alias D and newT the source with alias
     * S, matched on equal id columns and D's active flag. With idCols {id, region}, the result
     * reads MERGE INTO old AS D USING new AS S ON (D.id=S.id AND D.region=S.region AND
     * D.[_cdatasync_active] = true) WHEN MATCHED THEN UPDATE SET D._cdatasync_active=false,
     * D._cdatasync_end=S._cdatasync_start, with each column name passed through quoteName.
     */
    private String buildMergeSql(SqlTable oldT, SqlTable newT, String[] idCols) throws Exception {
        // Both table names are first cut to maxNameLength by truncateTableForLength and then built
        // into names.
        String oldName = buildTableName(truncateTableForLength(oldT, this.maxNameLength));
        String oldAliase = "S";
        String newName = buildTableName(truncateTableForLength(newT, this.maxNameLength));
        String newAliase = "D";
        StringBuilder query = new StringBuilder();
        query.append("MERGE INTO ")
                .append(oldName)
                .append(" AS ")
                .append(newAliase)
                .append(" USING ")
                .append(newName)
                .append(" AS ").append(oldAliase);

        // The first id column opens the ON parenthesis, and each later one is joined with AND.
        for (int i = 0; i < idCols.length; i++) {

            if (i == 0) {
                query.append(" ON (");
            } else {
                query.append(" AND ");
            }
            query.append(newAliase).append(".")
                    .append(quoteName(idCols[i]))
                    .append("=").append(oldAliase).append(".")
                    .append(quoteName(idCols[i]));
        }

        // idCols must hold at least one name, because the ON ( is written only inside the loop and
        // this line closes that parenthesis; the active-flag name here is literal text, not passed
        // through quoteName.
        query.append(" AND ").append(newAliase)
                .append(".[_cdatasync_active] = true)")
                .append(" WHEN MATCHED THEN")
                .append(" UPDATE SET ").append(newAliase).append(".")
                .append(quoteName("_cdatasync_active")).append("=false, ")
                .append(newAliase).append(".")
                .append(quoteName("_cdatasync_end"))
                .append("=").append(oldAliase).append(".")
                .append(quoteName("_cdatasync_start"));

        return query.toString();
    }

    /**
     * The column list comes from oldT, and no column list follows the table name, so the selected
     * values fill oldT's columns by position. For example, with columns a and b it reads INSERT
     * INTO old SELECT a, b FROM new. Table names are plain getName values, without catalog or
     * schema. A null column array throws NullPointerException at cols.length.
     */
    private String buildInsertSql(SqlTable oldT, SqlTable newT) throws Exception {
        ColumnInfo[] cols = getColumns(oldT.getCatalog(), oldT.getSchema(), oldT.getName(), null);
        StringBuilder query = new StringBuilder();
        query.append("INSERT INTO ").append(oldT.getName());
        query.append(" SELECT ");
        for (int i = 0; i < cols.length; i++) {
            if (i != 0)
                query.append(", ");
            query.append(quoteName(cols[i].getColumnName()));
        }
        query.append(" FROM ").append(newT.getName());

        return query.toString();
    }

    /**
     * Uses t's catalog and schema and a name of t_temp_delete_ followed by generateTempName's
     * result. Any table of that name is dropped before the new one is created from colSql, so a
     * table left from an earlier run is replaced by one with these columns.
     */
    @Override
    public SqlTable createTempKeyTable(SqlTable t, String colSql, ArrayList<String> idColumns) throws Exception {
        String tableName;
        SqlTable result = null;

        tableName = "t_temp_delete_" + generateTempName(t.getCatalog(), t.getSchema(), t.getName());
        result = SqlTable.createBuilder(t.getCatalog(), t.getSchema(), tableName).build();
        dropTable(result, true);
        createTempTable(result, colSql, null, false);
        return result;
    }


    /**
     * Matches table (alias D) against tempName (alias S) on each id column and sets
     * strSetColumnSql to the connector's rendering of true. For ids [a, b] and set column flag,
     * the result reads MERGE INTO <table> AS D USING tmp AS S ON D.a = S.a AND D.b = S.b WHEN
     * MATCHED THEN UPDATE SET flag = <true literal>. The id column strings and tempName are
     * inserted exactly as given, without quoting.
     */
    @Override
    public String buildUpdateFromSql(SqlTable table, String strSetColumnSql, String tempName, ArrayList<String> idColumnSqlList) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < idColumnSqlList.size(); i++) {
            String col = idColumnSqlList.get(i);
            if (i > 0) {
                sb.append(" AND ");
            }
            sb.append("D.").append(col).append(" = S.").append(col);
        }
        return "MERGE INTO " + buildTableName(table) + " AS D"
                + " USING " + tempName + " AS S"
                + " ON " + sb
                + " WHEN MATCHED THEN"
                + " UPDATE SET " + strSetColumnSql + " = " +
                convertValue(Boolean.valueOf(true), 16, 0);
    }

    /**
     * The fixed list is built before the driver is queried, so it is still returned when type
     * metadata cannot be read. The metadata is used only to decide whether to add UUID. Most
     * dataType values are java.sql.Types codes, such as 12 VARCHAR, 16 BOOLEAN and 93 TIMESTAMP.
     */
    @Override
    protected Vector createDataTypeList() throws SQLException {
        Vector<TypeInfo2> types = new Vector();

        TypeInfo2 t = new TypeInfo2();
        t.typeName = "VARCHAR";
        t.dataType = 12;
        // Length types (VARCHAR, CHAR, BINARY, VARBINARY) take their length through the {0} in
        // createFormat, up to Integer.MAX_VALUE.
        t.maxPrecision = 2147483647;
        t.createFormat = "VARCHAR({0})";
        t.createParams = "length";
        t.providerType = "VARCHAR";
        t.supportsMax = false;
        t.useMaxSize = true;
        t.defaultPrecision = null;
        t.defaultScale = null;
        types.add(t);

        t = new TypeInfo2();
        t.typeName = "CHAR";
        t.dataType = 1;
        t.maxPrecision = 2147483647;
        t.createFormat = "CHAR({0})";
        t.createParams = "length";
        t.providerType = "CHAR";
        t.supportsMax = false;
        t.useMaxSize = true;
        t.defaultPrecision = null;
        t.defaultScale = null;
        types.add(t);

        t = new TypeInfo2();
        t.typeName = "BIT";
        t.dataType = 16;
        t.maxPrecision = 1;
        t.createFormat = "BIT";
        t.createParams = null;
        t.providerType = "BIT";
        t.supportsMax = true;
        t.useMaxSize = true;
        t.defaultPrecision = null;
        t.defaultScale = null;
        types.add(t);

        t = new TypeInfo2();
        t.typeName = "BINARY";
        t.dataType = -2;
        t.maxPrecision = 2147483647;
        t.createFormat = "BINARY({0})";
        t.createParams = "length";
        t.providerType = "BINARY";
        t.supportsMax = false;
        t.useMaxSize = true;
        t.defaultPrecision = null;
        t.defaultScale = null;
        types.add(t);

        t = new TypeInfo2();
        t.typeName = "VARBINARY";
        t.dataType = -3;
        t.maxPrecision = 2147483647;
        t.createFormat = "VARBINARY({0})";
        t.createParams = "length";
        t.providerType = "VARBINARY";
        t.supportsMax = false;
        t.useMaxSize = true;
        t.defaultPrecision = null;
        t.defaultScale = null;
        types.add(t);

        t = new TypeInfo2();
        t.typeName = "BIGINT";
        t.dataType = -5;
        t.maxPrecision = 19;
        t.createFormat = "BIGINT";
        t.createParams = null;
        t.providerType = "BIGINT";
        t.supportsMax = true;
        t.useMaxSize = true;
        t.defaultPrecision = null;
        t.defaultScale = null;
        types.add(t);

        t = new TypeInfo2();
        t.typeName = "INTEGER";
        t.dataType = 4;
        t.maxPrecision = 10;
        t.createFormat = "INTEGER";
        t.createParams = null;
        t.providerType = "INTEGER";
        t.supportsMax = true;
        t.useMaxSize = true;
        t.defaultPrecision = null;
        t.defaultScale = null;
        types.add(t);

        t = new TypeInfo2();
        t.typeName = "SMALLINT";
        t.dataType = 5;
        t.maxPrecision = 5;
        t.createFormat = "SMALLINT";
        t.createParams = null;
        t.providerType = "SMALLINT";
        t.supportsMax = true;
        t.useMaxSize = true;
        t.defaultPrecision = null;
        t.defaultScale = null;
        types.add(t);

        t = new TypeInfo2();
        t.typeName = "FLOAT";
        t.dataType = 6;
        t.maxPrecision = 24;
        t.createFormat = "FLOAT";
        t.createParams = null;
        t.providerType = "FLOAT";
        t.supportsMax = true;
        t.useMaxSize = true;
        t.defaultPrecision = null;
        t.defaultScale = null;
        types.add(t);

        t = new TypeInfo2();
        t.typeName = "DOUBLE";
        t.dataType = 8;
        t.maxPrecision = 53;
        t.createFormat = "DOUBLE";
        t.createParams = null;
        t.providerType = "DOUBLE";
        t.supportsMax = true;
        t.useMaxSize = true;
        t.defaultPrecision = null;
        t.defaultScale = null;
        types.add(t);

        t = new TypeInfo2();
        t.typeName = "DECIMAL";
        t.dataType = 3;
        t.maxPrecision = 38;
        // DECIMAL is the only entry with both precision and scale, defaulting to 38 and 0, and
        // with UUID it is one of only two entries whose useMaxSize is false.
        t.createFormat = "DECIMAL({0},{1})";
        t.createParams = "precision, scale";
        t.providerType = "DECIMAL";
        t.supportsMax = true;
        t.useMaxSize = false;
        t.defaultPrecision = "38";
        t.defaultScale = "0";
        types.add(t);

        t = new TypeInfo2();
        t.typeName = "DATE";
        t.dataType = 91;
        t.maxPrecision = 3;
        t.createFormat = "DATE";
        t.createParams = null;
        t.providerType = "DATE";
        t.supportsMax = true;
        t.useMaxSize = true;
        t.defaultPrecision = null;
        t.defaultScale = null;
        types.add(t);

        t = new TypeInfo2();
        t.typeName = "TIME";
        t.dataType = 92;
        t.maxPrecision = 5;
        t.createFormat = "TIME";
        t.createParams = null;
        t.providerType = "TIME";
        t.supportsMax = true;
        t.useMaxSize = true;
        t.defaultPrecision = null;
        t.defaultScale = null;
        types.add(t);

        // TIMESTAMP is the only entry with a separate baseDataType (93) and maps to the provider
        // type TIMESTAMP_TZ, while DATETIME below uses 93 directly and maps to TIMESTAMP.
        t = new TypeInfo2();
        t.typeName = "TIMESTAMP";
        t.dataType = 132184;
        t.baseDataType = 93;
        t.maxPrecision = 8;
        t.createFormat = "TIMESTAMP";
        t.createParams = null;
        t.providerType = "TIMESTAMP_TZ";
        t.supportsMax = true;
        t.useMaxSize = true;
        t.defaultPrecision = null;
        t.defaultScale = null;
        types.add(t);

        t = new TypeInfo2();
        t.typeName = "DATETIME";
        t.dataType = 93;
        t.maxPrecision = 8;
        t.createFormat = "DATETIME";
        t.createParams = null;
        t.providerType = "TIMESTAMP";
        t.supportsMax = true;
        t.useMaxSize = true;
        t.defaultPrecision = null;
        t.defaultScale = null;
        types.add(t);

        ResultSet r = null;
        // If getMetaData or getTypeInfo throws, the fixed list is returned as it is, without UUID.
        try {
            r = this.jdbcConnection.getMetaData().getTypeInfo();
        } catch (Exception ex) {
            return types;
        }
        List<String> types2 = new ArrayList<>();
        if (r != null) {
            // Type names are upper-cased, so a driver that lists uuid in any letter case still
            // matches the check below.
            while (r.next()) {
                types2.add(r.getString("TYPE_NAME").toUpperCase());
            }
        }
        // UUID is appended last, and only when the driver lists a type of that name.
        if (types2.contains("UUID")) {
            t = new TypeInfo2();
            t.typeName = "UUID";
            t.dataType = 66647;
            t.maxPrecision = 16;
            t.createFormat = "UUID";
            t.createParams = null;
            t.providerType = "UUID";
            t.supportsMax = false;
            t.useMaxSize = false;
            t.defaultPrecision = null;
            t.defaultScale = null;
            types.add(t);
        }
        return types;
    }

    /**
     * With native data types on, only a type named DATETIME counts as a local date-time type; with
     * them off, the method returns true for every type.
     */
    @Override
    protected boolean isLocalDateTimeType(String type) {
        if (this.supportsNativeDataType) {
            return StringUtils3.isEqual(type, "DATETIME");
        }
        return true;
    }
}
