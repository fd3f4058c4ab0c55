/*
 * Adapts BaseConnector to one database dialect. It adjusts the schema model, rewrites rename
 * targets, supplies a fixed type list, reads column metadata from sys_tablecolumns, and runs
 * temp-table and merge SQL. Column metadata flows from getColumns through buildProcedureCollection
 * into readColumns, which tags each column using the overridden passThroughType and
 * isLocalDateTimeType. On the write path, createTempTable or createTempTableFrom builds a temp
 * table that mergeInsertedRows folds into the destination. Merging first marks matching active
 * destination rows inactive and, unless query flag 4 is set, then inserts the new rows.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.IDataConnection;
import cdata.sql.QueryParameter;
import cdata.sql.QueryParameterCollection;
import cdata.sql.ReNameTableAction;
import cdata.sql.SQLQuery;
import cdata.sql.SqlAlterOptions;
import cdata.sql.SqlAlterTableStatement;
import cdata.sql.SqlParser;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;
import cdata.sql.StatementType;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * This class integrates with Snowflake by modifying type information and providing access to
 * Snowflake table and column metadata.
 */
public class SnowflakeDataAccess extends BaseConnector {
    public SnowflakeDataAccess(IDataConnection connection) {
        super(connection);
    }

    @Override
    public ParseSettings getSchemaModel() {
        // The base model is fetched first and then overridden, so these two flags win over
        // whatever the base class set, and the result is cached in capabilities.
        this.capabilities = super.getSchemaModel();
        this.capabilities.useNativeDialect = true;
        this.capabilities.supportsTempTables = true;
        return this.capabilities;
    }

    @Override
    public String modifyStatement(SqlStatement statement) throws Exception {
        // Anything other than ALTER TABLE goes straight to the base class unchanged.
        if (!(statement instanceof SqlAlterTableStatement)) {
            return super.modifyStatement(statement);
        }
        SqlAlterTableStatement alterTable = (SqlAlterTableStatement)statement;
        // Only rename actions are rewritten; any other ALTER TABLE action reaches the base class
        // as parsed.
        if (alterTable.getAlterTableAction().getAlterOption() == SqlAlterOptions.RENAME_TABLE) {
            SqlTable origTable = alterTable.getTable();
            SqlTable newTable = ((ReNameTableAction)alterTable.getAlterTableAction()).getNameToTable();
            // If the new name has neither catalog nor schema, take them from the original table.
            if (StringUtils3.isBlank(newTable.getCatalog()) && StringUtils3.isBlank(newTable.getSchema())) {
                String newName = newTable.getName();
                // Example: renaming db.sales.old to a plain new gives the target db.sales.new, so
                // the new name carries the original table's catalog and schema.
                SqlTable correctTable = SqlTable.createBuilder(origTable.getCatalog(), origTable.getSchema(), newName).build();
                alterTable.setAlterTableAction(new ReNameTableAction(correctTable));
            }
        }
        // Passes on the statement whose action may have been replaced in place above.
        return super.modifyStatement(alterTable);
    }

    @Override
    public String getDefaultSchema() {
        // Returns the same fixed name for every connection; nothing is read from the server.
        return "CDATASnowflakeDataAccess";
    }
    @Override
    protected Vector createDataTypeList() throws SQLException {
        // Builds the fixed entries in a set order, then appends UUID only when the driver's type
        // metadata lists it; callers receive a raw Vector of TypeInfo2.
        Vector typeList = new Vector();

        TypeInfo2 ti = new TypeInfo2();
        ti.typeName = "VARCHAR";
        ti.dataType = Types.VARCHAR;
        ti.maxPrecision = Integer.MAX_VALUE;
        // The {0} placeholder stands for the single parameter named in createParams, the length;
        // with useMaxSize true, maxPrecision is Integer.MAX_VALUE.
        ti.createFormat = "VARCHAR({0})";
        ti.createParams = "length";
        ti.providerType = "VARCHAR";
        ti.supportsMax = false;
        ti.useMaxSize = true;
        ti.defaultPrecision = null;
        ti.defaultScale = null;
        typeList.add(ti);

        ti = new TypeInfo2();
        ti.typeName = "CHAR";
        ti.dataType = Types.CHAR;
        ti.maxPrecision = Integer.MAX_VALUE;
        ti.createFormat = "CHAR({0})";
        ti.createParams = "length";
        ti.providerType = "CHAR";
        ti.supportsMax = false;
        ti.useMaxSize = true;
        ti.defaultPrecision = null;
        ti.defaultScale = null;
        typeList.add(ti);

        ti = new TypeInfo2();
        ti.typeName = "VARIANT";
        // VARIANT sets baseDataType and dataType to the same custom code, which is the value
        // passThroughType returns for VARIANT columns, so column metadata and this entry line up.
        ti.baseDataType = 65536;
        ti.dataType = 65536;
        ti.maxPrecision = Integer.MAX_VALUE;
        ti.createFormat = "VARIANT";
        ti.createParams = "length";
        ti.providerType = "VARIANT";
        ti.supportsMax = true;
        ti.useMaxSize = true;
        ti.defaultPrecision = null;
        ti.defaultScale = null;
        // the flag is set on the VARCHAR entry added first
        ((TypeInfo2) typeList.get(0)).flags |= 2;
        typeList.add(ti);

        // Boolean
        ti = new TypeInfo2();
        ti.typeName = "BIT";
        ti.dataType = Types.BOOLEAN;
        // BIT has maxPrecision 1 and no createParams, so its create format takes no arguments.
        ti.maxPrecision = 1;
        ti.createFormat = "BIT";
        ti.createParams = null;
        ti.providerType = "BIT";
        ti.supportsMax = true;
        ti.useMaxSize = true;
        ti.defaultPrecision = null;
        ti.defaultScale = null;
        typeList.add(ti);


        // Binary
        ti = new TypeInfo2();
        ti.typeName = "BINARY";
        ti.dataType = Types.BINARY;
        // 1024*1024*8 is 8,388,608, the same cap used for VARBINARY below.
        ti.maxPrecision = 1024*1024*8;
        ti.createFormat = "BINARY({0})";
        ti.createParams = "length";
        ti.providerType = "BINARY";
        ti.supportsMax = false;
        ti.useMaxSize = true;
        ti.defaultPrecision = null;
        ti.defaultScale = null;
        typeList.add(ti);

        // Varbinary
        ti = new TypeInfo2();
        ti.typeName = "VARBINARY";
        ti.dataType = Types.VARBINARY;
        ti.maxPrecision = 1024*1024*8;
        ti.createFormat = "VARBINARY({0})";
        ti.createParams = "length";
        ti.providerType = "VARBINARY";
        ti.supportsMax = false;
        ti.useMaxSize = true;
        ti.defaultPrecision = null;
        ti.defaultScale = null;
        typeList.add(ti);

        // Bigint
        ti = new TypeInfo2();
        ti.typeName = "BIGINT";
        ti.dataType = Types.BIGINT;
        // Integer maxima are the digit counts of each range: 19 for BIGINT, 10 for INTEGER and 5
        // for SMALLINT.
        ti.maxPrecision = 19;
        ti.createFormat = "BIGINT";
        ti.createParams = null;
        ti.providerType = "BIGINT";
        ti.supportsMax = true;
        ti.useMaxSize = true;
        ti.defaultPrecision = null;
        ti.defaultScale = null;
        typeList.add(ti);


        // Int
        ti = new TypeInfo2();
        ti.typeName = "INTEGER";
        ti.dataType = Types.INTEGER;
        ti.maxPrecision = 10;
        ti.createFormat = "INTEGER";
        ti.createParams = null;
        ti.providerType = "INTEGER";
        ti.supportsMax = true;
        ti.useMaxSize = true;
        ti.defaultPrecision = null;
        ti.defaultScale = null;
        typeList.add(ti);

        ti = new TypeInfo2();
        ti.typeName = "SMALLINT";
        ti.dataType = Types.SMALLINT;
        ti.maxPrecision = 5;
        ti.createFormat = "SMALLINT";
        ti.createParams = null;
        ti.providerType = "SMALLINT";
        ti.supportsMax = true;
        ti.useMaxSize = true;
        ti.defaultPrecision = null;
        ti.defaultScale = null;
        typeList.add(ti);

        ti = new TypeInfo2();
        ti.typeName = "FLOAT";
        ti.dataType = Types.FLOAT;
        ti.maxPrecision = 24;
        ti.createFormat = "FLOAT";
        ti.createParams = null;
        ti.providerType = "FLOAT";
        ti.supportsMax = true;
        ti.useMaxSize = true;
        ti.defaultPrecision = null;
        ti.defaultScale = null;
        typeList.add(ti);

        ti = new TypeInfo2();
        ti.typeName = "DOUBLE";
        ti.dataType = Types.DOUBLE;
        ti.maxPrecision = 53;
        ti.createFormat = "DOUBLE";
        ti.createParams = null;
        ti.providerType = "DOUBLE";
        ti.supportsMax = true;
        ti.useMaxSize = true;
        ti.defaultPrecision = null;
        ti.defaultScale = null;
        typeList.add(ti);

        ti = new TypeInfo2();
        ti.typeName = "DECIMAL";
        ti.dataType = Types.DECIMAL;
        ti.maxPrecision = 38;
        // DECIMAL is the only entry with two create parameters and with defaults, 38 and 0, the
        // default precision matching maxPrecision 38; useMaxSize is false here.
        ti.createFormat = "DECIMAL({0},{1})";
        ti.createParams = "precision, scale";
        ti.providerType = "DECIMAL";
        ti.supportsMax = true;
        ti.useMaxSize = false;
        ti.defaultPrecision = "38";
        ti.defaultScale = "0";
        typeList.add(ti);

        ti = new TypeInfo2();
        ti.typeName = "DATE";
        ti.dataType = Types.DATE;
        ti.maxPrecision = 3;
        ti.createFormat = "DATE";
        ti.createParams = null;
        ti.providerType = "DATE";
        ti.supportsMax = true;
        ti.useMaxSize = true;
        ti.defaultPrecision = null;
        ti.defaultScale = null;
        typeList.add(ti);

        ti = new TypeInfo2();
        ti.typeName = "TIME";
        ti.dataType = Types.TIME;
        ti.maxPrecision = 5;
        ti.createFormat = "TIME";
        ti.createParams = null;
        ti.providerType = "TIME";
        ti.supportsMax = true;
        ti.useMaxSize = true;
        ti.defaultPrecision = null;
        ti.defaultScale = null;
        typeList.add(ti);

        ti = new TypeInfo2();
        ti.typeName = "TIMESTAMP_LTZ";
        // dataType is a custom code while baseDataType keeps Types.TIMESTAMP, unlike TIMESTAMP_NTZ
        // below, which uses Types.TIMESTAMP directly.
        ti.dataType = 132184;
        ti.baseDataType = Types.TIMESTAMP;
        ti.maxPrecision = 8;
        ti.createFormat = "TIMESTAMP_LTZ";
        ti.createParams = null;
        ti.providerType = "TIMESTAMP_TZ";
        ti.supportsMax = true;
        ti.useMaxSize = true;
        ti.defaultPrecision = null;
        ti.defaultScale = null;
        typeList.add(ti);

        ti = new TypeInfo2();
        ti.typeName = "TIMESTAMP_NTZ";
        ti.dataType = Types.TIMESTAMP;
        ti.maxPrecision = 8;
        ti.createFormat = "TIMESTAMP_NTZ";
        ti.createParams = null;
        ti.providerType = "TIMESTAMP";
        ti.supportsMax = true;
        ti.useMaxSize = true;
        ti.defaultPrecision = null;
        ti.defaultScale = null;
        typeList.add(ti);

        ResultSet rs = null;
        // If the driver's type metadata can't be read, the fixed list is returned as it stands,
        // without the UUID check.
        try {
            rs = this.jdbcConnection.getMetaData().getTypeInfo();
        } catch (Exception e) {
            return typeList;
        }

        List<String> dataTypeNames = new ArrayList<String>();
        if (rs != null) {
            while (rs.next()) {
                // Names are uppercased, so the UUID test below matches whatever case the driver
                // reports.
                dataTypeNames.add(rs.getString("TYPE_NAME").toUpperCase());
            }
        }

        if (dataTypeNames.contains("UUID")) {
            ti = new TypeInfo2();
            ti.typeName = "UUID";
            ti.dataType = 66647;
            ti.maxPrecision = 16;
            ti.createFormat = "UUID";
            ti.createParams = null;
            ti.providerType = "UUID";
            ti.supportsMax = false;
            ti.useMaxSize = false;
            ti.defaultPrecision = null;
            ti.defaultScale = null;
            typeList.add(ti);
        }
        return typeList;
    }

    @Override
    public ColumnInfo[] getColumns(String catalog, String schema, String tableOrView, String likePattern) throws Exception {
        // Connects and logs the three names, then filters sys_tablecolumns by each argument that
        // is not null.
        ensureConnected();
        logMessage(StringUtils3.format("Invoking getColumns({0}, {1}, {2})", new String[] { catalog, schema, tableOrView }), 2);
        StringBuilder builder = new StringBuilder();
        QueryParameterCollection parameters = new QueryParameterCollection();

        // Each non-null argument adds one ? condition and one parameter in the same order, so
        // placeholders and parameters line up; a null argument drops its filter rather than
        // matching null.
        if (catalog != null) {
            if (builder.length() == 0) {
                builder.append(" WHERE ");
            }
            builder.append(" CatalogName = ?");
            parameters.add(new QueryParameter("catalog", catalog));
        }
        if (schema != null) {
            if (builder.length() == 0) {
                builder.append(" WHERE ");
            } else {
                builder.append(" AND ");
            }
            builder.append(" SchemaName = ?");
            parameters.add(new QueryParameter("schema", schema));
        }
        if (tableOrView != null) {
            if (builder.length() == 0) {
                builder.append(" WHERE ");
            } else {
                builder.append(" AND ");
            }
            builder.append(" TableName = ?");
            parameters.add(new QueryParameter("table", tableOrView));
        }
        // Example: catalog null, schema S and table T give SELECT * FROM sys_tablecolumns WHERE
        // SchemaName = ? AND  TableName = ? with parameters S then T; with all three null, every
        // row is queried.
        return buildProcedureCollection("SELECT * FROM sys_tablecolumns" + builder.toString(), parameters);
    }

    private ColumnInfo[] buildProcedureCollection(String query, QueryParameterCollection parameters) throws Exception {
        ResultSetReader reader = null;
        try {
            // The reader is closed in the finally block whether reading succeeds or throws, and
            // the logged count is that of the array returned.
            reader = executeSimpleQuery(query, parameters);
            ColumnInfo[] columns = readColumns(reader);
            logMessage("Success getColumns. columnCount:" + columns.length, 5);
            return columns;
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
    }

    private ColumnInfo[] readColumns(ResultSetReader reader) throws Exception {
        List<ColumnInfo> columnInfos = new ArrayList<ColumnInfo>();
        if (columnInfos != null) {
            // Builds one ColumnInfo per result row, in the order the reader returns them; each
            // getter is passed a default argument, for example -99 for DataType, -1 for Ordinal
            // and true for IsNullable.
            while (reader.next()) {
                String catalogName = reader.getString("CatalogName", "");
                String schemaName = reader.getString("SchemaName", "");
                String tableName = reader.getString("TableName", "");
                String columnName = reader.getString("ColumnName", "");
                int dataType = reader.getInt("DataType", -99);
                int dataTypeSize = reader.getInt("Length", 0);
                int scale = reader.getInt("NumericScale", 0);
                boolean isNullable = reader.getBoolean("IsNullable", true);
                String columnDesc = reader.getString("Description", "");
                int ordinal = reader.getInt("Ordinal", -1);
                boolean isAutoIncr = reader.getBoolean("IsAutoIncrement", false);
                boolean isGenerateColumn = reader.getBoolean("IsGeneratedColumn", false);
                boolean isReadOnly = reader.getBoolean("IsReadOnly", false);
                boolean isKey = reader.getBoolean("IsKey", false);
                int numericPrecision = reader.getInt("NumericPrecision", 0);
                boolean isHidden = reader.getBoolean("IsHidden", false);
                String internalType = reader.getString("InternalType", "");
                // extendedData is a flat list of alternating keys and values: SystemDataType with
                // the raw internal type, then RealDbExtendDataType with the code from
                // passThroughType; for example, internal type variant gives 65536.
                List<String> extendedData = new ArrayList<String>();
                extendedData.add("SystemDataType");
                extendedData.add(internalType);
                extendedData.add("RealDbExtendDataType");
                extendedData.add(String.valueOf(passThroughType(internalType, dataType)));
                // IsLocalDateTime is added only for TIMESTAMP columns that isLocalDateTimeType
                // accepts, so the list holds either four or six entries.
                if (dataType == Types.TIMESTAMP && isLocalDateTimeType(internalType)) {
                    extendedData.add("IsLocalDateTime");
                    extendedData.add("true");
                }
                ColumnInfo columnInfo = new ColumnInfo(ordinal, catalogName, schemaName, tableName, columnName, dataType, 0,
                                                       dataTypeSize, numericPrecision, scale, isGenerateColumn, true, isHidden, isNullable, isReadOnly, isKey, isAutoIncr, columnDesc,
                                                       null, extendedData);
                logMessage(StringUtils3.format("ColumnInfo Catalog:{0}, Schema:{1}, Name:{2}, TypeName:{3}, TypeCode:{4}, Size:{5}, Precision:{6}, Scale:{7}, IsKey:{8}", new String[] { columnInfo.getCatalogName(),
                                                                                                                                                                                            columnInfo.getSchemaName(), columnInfo.getColumnName(), columnInfo.getDataTypeName(), columnInfo.getDataType() + "",
                                                                                                                                                                                            columnInfo.getColumnSize() + "", columnInfo.getPrecision() + "", columnInfo.getScale() + "", columnInfo.getIsKey() + "" }), 2);
                columnInfos.add(columnInfo);
            }
        }
        return columnInfos.toArray(new ColumnInfo[columnInfos.size()]);
    }

    @Override
    public String getTempKeyword(boolean createTemporary) throws Exception {
        // The createTemporary argument is ignored; the keyword depends only on the server
        // version's low part, giving LOCAL TEMP from 21 up and TEMP below.
        return (getServerVersion().low >= 21) ? "LOCAL TEMP" : "TEMP";
    }

    /**
     * Creates a temp table
     */
    @Override
    public void createTempTable(SqlTable sourceTable, String query, String primaryKeys, boolean createTemp)
        throws Exception {
        // Each name part is normalized before the table is rebuilt, then the full name is quoted
        // with double quotes on both sides for the SQL.
        String name = normalizeIdentifier(sourceTable.getName());
        String catalog = normalizeIdentifier(sourceTable.getCatalog());
        String schema = normalizeIdentifier(sourceTable.getSchema());
        SqlTable normalizedSourceTable = SqlTable.createBuilder(catalog, schema, name).build();
        String fullSourceTableName = normalizedSourceTable.getFullName('"', '"');

        String tempStatement = createTemp ? getTempKeyword(true) : "";
        // Example: source x, query SELECT 1 AS id and createTemp true give CREATE LOCAL TEMP TABLE
        // "x" AS (SELECT 1 AS id) on a version from 21 up; with createTemp false the keyword is
        // empty and a plain table is created.
        String createQuery = "CREATE " + tempStatement + " TABLE " + fullSourceTableName + " AS (" + query + ")";
        try {
            runQuery(new SQLQuery(new SqlParser(createQuery, null, StatementType.UNKNOWN), 1), null, 0);
        } catch (Exception e) {
            throw new ConnectorException("[CDC Destination]", "Failed to create the temp table, table: '" + fullSourceTableName + "', error: " + StringUtils3.getErrorMessage(e), e);
        }

        // primaryKeys is inserted verbatim, so it must already be a comma-separated column list in
        // SQL form; if this step fails, the table created above is not dropped.
        String alterQuery = "ALTER TABLE " + fullSourceTableName + " ADD PRIMARY KEY(" + primaryKeys + ")";
        try {
            runQuery(new SQLQuery(new SqlParser(alterQuery, null, StatementType.UNKNOWN), 1), null, 0);
        } catch (Exception e) {
            throw new ConnectorException("[CDC Destination]", "Failed to add primary key for the temp table, table: '" + fullSourceTableName + "', error: " + StringUtils3.getErrorMessage(e), e);
        }
    }

    @Override
    public SqlTable createTempTableFrom(SqlTable sourceTable, SqlTable tempTable, boolean needDrop, WriteOptions connectionSettings)
        throws Exception {
        // Only the temp table's name parts are normalized; sourceTable goes into the LIKE clause
        // as given.
        String name = normalizeIdentifier(tempTable.getName());
        String catalog = normalizeIdentifier(tempTable.getCatalog());
        String schema = normalizeIdentifier(tempTable.getSchema());
        SqlTable normalizedTempTable = SqlTable.createBuilder(catalog, schema, name).build();
        String tempTableName = buildTableName(normalizedTempTable);
        // With needDrop set, any existing temp table is dropped first; a drop failure is only
        // logged at level 2, and creation still goes ahead.
        if (needDrop) {
            String dropQuery = StringUtils3.format("DROP TABLE IF EXISTS {0}", quoteName(tempTableName));
            SqlParser parser = new SqlParser(dropQuery, null, StatementType.UNKNOWN);
            try {
                runQuery(new SQLQuery(parser, 1), null, 0);
            } catch (Exception e) {
                log2(2, "Unable to drop the temp table[{0}], error: {1}", new Object[] {tempTableName, StringUtils3.getErrorMessage(e)});
            }
        }

        try {
            if (sourceTable != null && !StringUtils3.isBlank(sourceTable.getName()) && normalizedTempTable != null && !StringUtils3.isBlank(normalizedTempTable.getName())) {
                // Below version 21 the keyword argument is null rather than TEMP, unlike
                // getTempKeyword.
                String tempStatement = (getServerVersion().low >= 21) ? "LOCAL TEMP" : null;
                String createTableLikeQuery = StringUtils3.format("CREATE {0} TABLE {1} LIKE {2}", new String[] {tempStatement, buildTableName(normalizedTempTable), buildTableName(sourceTable)});
                // The statement is wrapped as NATIVEEXECUTE "..." with every inner double quote
                // escaped as backslash-quote, so LIKE "s" becomes LIKE \"s\" inside the outer
                // quotes.
                createTableLikeQuery = "NATIVEEXECUTE \"" + createTableLikeQuery.replace("\"", "\\\"") + "\"";
                SqlParser parser = new SqlParser(createTableLikeQuery, null, StatementType.UNKNOWN);
                // Runs through runQueryFull with defaultTimeout and a true final flag, unlike the
                // other statements in this class, which use runQuery.
                runQueryFull(new SQLQuery(parser, 1), null, 0, defaultTimeout, true);
            } else {
                throw new Exception("Lack of the original table name or temp table name.");
            }
            // Returns the normalized copy, not the tempTable passed in, so later statements see
            // the normalized names.
            return normalizedTempTable;
        } catch (Exception e) {
            Object[] messageArgs = new Object[2];
            if (normalizedTempTable == null) {
                messageArgs[0] = "";
            } else {
                messageArgs[0] = normalizedTempTable.getFullName();
            }

            messageArgs[1] = StringUtils3.getErrorMessage(e);
            // Every failure, including the missing-name case above, is rethrown through
            // ErrorFactory4.formatError with the temp table name and message.
            throw ErrorFactory4.formatError(getDataAccessName(), "Failed to create the temp table '{0}'. Error message: [{1}].", messageArgs);
        }
    }

    /**
     * Merges the temp table to the destination table.
     */
    @Override
    public void mergeInsertedRows(SqlTable sourceTable, SqlTable destinationTable, WriteOptions connectionSettings)
        throws Exception {
        // Both tables are rebuilt from normalized name parts. The truncated, built names feed
        // buildMergeSql, while the column-aware path gets the untruncated tables and truncates
        // them itself.
        String name = normalizeIdentifier(destinationTable.getName());
        String catalog = normalizeIdentifier(destinationTable.getCatalog());
        String schema = normalizeIdentifier(destinationTable.getSchema());
        SqlTable normalizedDestTable = SqlTable.createBuilder(catalog, schema, name).build();

        String name2 = normalizeIdentifier(sourceTable.getName());
        String catalog2 = normalizeIdentifier(sourceTable.getCatalog());
        String schema2 = normalizeIdentifier(sourceTable.getSchema());
        SqlTable normalizedTempTable = SqlTable.createBuilder(catalog2, schema2, name2).build();

        // columnNames from the settings serve as the key columns that match source rows to
        // destination rows.
        String[] primaryKeys = connectionSettings.columnNames;
        String destinationTableName = buildTableName(truncateTableName(normalizedDestTable, false));
        String sourceTableName = buildTableName(truncateTableName(normalizedTempTable, false));

        String mergeQuery = "";
        // With compressed and ignoreCase both set, the column-aware statements are used: first the
        // UPDATE that closes matched active rows, then the INSERT of only the latest source row
        // per key.
        if (connectionSettings.compressed && connectionSettings.ignoreCase) {
            mergeQuery = buildMergeStatement(normalizedDestTable, normalizedTempTable, primaryKeys, false);
            SQLQuery sqlQuery = new SQLQuery(new SqlParser(mergeQuery, null, StatementType.UNKNOWN), 1);
            runQuery(sqlQuery, null, 0);
            mergeQuery = buildMergeStatement(normalizedDestTable, normalizedTempTable, primaryKeys, true);
            sqlQuery = new SQLQuery(new SqlParser(mergeQuery, null, StatementType.UNKNOWN), 1);
            runQuery(sqlQuery, null, 0);
            return;
        }

        // Query flag 4 runs only the UPDATE, so matched rows are closed and no source rows are
        // inserted.
        if (connectionSettings.hasQueryFlag(4)) {
            mergeQuery = buildMergeSql(destinationTableName, sourceTableName, primaryKeys, false);
            SQLQuery sqlQuery = new SQLQuery(new SqlParser(mergeQuery, null, StatementType.UNKNOWN), 1);
            runQuery(sqlQuery, null, 0);
        } else {
            // The UPDATE runs before the INSERT, so only rows present before this merge can be
            // marked inactive.
            mergeQuery = buildMergeSql(destinationTableName, sourceTableName, primaryKeys, false);
            SQLQuery sqlQuery = new SQLQuery(new SqlParser(mergeQuery, null, StatementType.UNKNOWN), 1);
            runQuery(sqlQuery, null, 0);

            mergeQuery = buildMergeSql(destinationTableName, sourceTableName, primaryKeys, true);
            sqlQuery = new SQLQuery(new SqlParser(mergeQuery, null, StatementType.UNKNOWN), 1);
            runQuery(sqlQuery, null, 0);
        }
    }

    @Override
    protected boolean isLocalDateTimeType(String internalTypeName) {
        // With native data types on, only timestamp_ntz (in any case) counts as a local date-time;
        // with them off, every name does, so readColumns tags every TIMESTAMP column.
        if (this.supportsNativeDataType) {
            return StringUtils3.equalsIgnoreCase(internalTypeName, "timestamp_ntz");
        }
        return true;
    }

    @Override
    protected int passThroughType(String internalTypeName, int type) {
        // VARIANT in any case maps to the same custom code the VARIANT type entry uses; all other
        // names take the base class mapping.
        if (StringUtils3.equalsIgnoreCase("VARIANT", internalTypeName)) {
            return 65536;
        }
        return super.passThroughType(internalTypeName, type);
    }

    protected String buildMergeSql(String destinationTable, String sourceTable, String[] primaryKeys, boolean updateInactive) throws Exception {
        // SELECT * copies columns by position, so the source table must hold the destination's
        // columns in the same order.
        if (updateInactive) {
            return "INSERT INTO " + destinationTable + " SELECT * FROM " + sourceTable;
        }
        // Example with keys id and region: the UPDATE sets the destination's active column to 0
        // and its end column to the source's start value WHERE d.id = s.id AND d.region = s.region
        // AND the destination row is active, ending in a semicolon; unlike buildMergeStatement,
        // key names are not passed through quoteName.
        StringBuilder sqlBuilder = new StringBuilder();

        sqlBuilder.append("UPDATE ").append(destinationTable);
        sqlBuilder.append(" SET _cdatasync_active = 0, _cdatasync_end = ").append(sourceTable).append("._cdatasync_start");
        sqlBuilder.append(" FROM ").append(sourceTable).append(" WHERE ");
        for (int i = 0; i < primaryKeys.length; i++) {
            if (i != 0) {
                sqlBuilder.append(" AND ");
            }
            sqlBuilder.append(destinationTable).append(".").append(primaryKeys[i]).append(" = ").append(sourceTable).append(".").append(primaryKeys[i]);
        }
        sqlBuilder.append(" AND ").append(destinationTable).append("._cdatasync_active = 1;");

        return sqlBuilder.toString();
    }

    protected String buildMergeStatement(SqlTable destinationTable, SqlTable sourceTable, String[] primaryKeyNames, boolean updateInactiveRowsOnly)
        throws Exception {
        // Destination columns come from getColumns, so the INSERT names them explicitly and one
        // metadata query runs per call.
        ColumnInfo[] columns = getColumns(destinationTable.getCatalog(), destinationTable.getSchema(), destinationTable.getName(), null);
        String destTableFullName = buildTableName(truncateTableName(destinationTable, false));
        String sourceTableFullName = buildTableName(truncateTableName(sourceTable, false));
        StringBuilder builder = new StringBuilder();
        if (updateInactiveRowsOnly) {
            // Builds INSERT INTO dest (cols) SELECT [A].cols FROM source AS [A], joined to a
            // per-key subquery [B] that holds each key's maximum start value as [T].
            builder.append("INSERT INTO " + destTableFullName + " (");
            for (int i = 0; i < columns.length; i++) {
                builder.append(quoteName(columns[i].getColumnName()));
                if (i != columns.length - 1) {
                    builder.append(", ");
                }
                else {
                    builder.append(")");
                }
            }
            builder.append(" SELECT ");
            for (int i = 0; i < columns.length; i++) {
                builder.append("[A].");
                builder.append(quoteName(columns[i].getColumnName()));
                if (i != columns.length - 1) {
                    builder.append(", ");
                }
            }
            builder.append(" FROM ").append(sourceTableFullName).append(" AS [A] ");
            // The join keeps only source rows whose start equals their key's maximum. For example,
            // rows for id 1 with start 5 and start 9 insert only the start-9 row, and rows tied on
            // the maximum are all inserted.
            builder.append("INNER JOIN (SELECT ");
            for (int i = 0; i < primaryKeyNames.length; i++) {
                if (i != 0) {
                    builder.append(", ");
                }
                builder.append(quoteName(primaryKeyNames[i]));
            }
            builder.append(", max(").append(quoteName("_cdatasync_start")).append(") AS [T] FROM ").append(sourceTableFullName).append(" GROUP BY ");
            for (int i = 0; i < primaryKeyNames.length; i++) {
                if (i != 0) {
                    builder.append(", ");
                }
                builder.append(quoteName(primaryKeyNames[i]));
            }
            builder.append(") AS [B] ");
            builder.append("ON ");
            for (int i = 0; i < primaryKeyNames.length; i++) {
                if (i != 0) {
                    builder.append(" AND ");
                }
                builder.append("[A].").append(quoteName(primaryKeyNames[i])).append(" = ").append("[B].").append(quoteName(primaryKeyNames[i]));
            }
            builder.append(" AND [A].").append(quoteName("_cdatasync_start")).append(" = [B].[T]");
        }
        else {
            // Closes each active destination row whose quoted keys equal a source row's keys,
            // setting active to 0 and end to that source row's start value.
            builder.append("UPDATE ").append(destTableFullName).append(" SET ").append(quoteName("_cdatasync_active")).append(" = 0, ");
            builder.append(quoteName("_cdatasync_end")).append(" = ").append(sourceTableFullName).append(".").append(quoteName("_cdatasync_start"));
            builder.append(" FROM ").append(sourceTableFullName).append(" WHERE ");
            for (int j = 0; j < primaryKeyNames.length; j++) {
                if (j != 0) {
                    builder.append(" AND ");
                }
                builder.append(destTableFullName).append(".").append(quoteName(primaryKeyNames[j])).append(" = ").append(sourceTableFullName).append(".").append(quoteName(primaryKeyNames[j]));
            }
            builder.append(" AND ").append(destTableFullName).append(".").append(quoteName("_cdatasync_active")).append(" = 1;");
        }
        return builder.toString();
    }
}
