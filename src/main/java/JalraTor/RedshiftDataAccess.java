/*
 * Adapts the generic JDBC data access layer to Redshift. openConnection caches the database name
 * as the only catalog the class reports, and it sets the rebuild options and the
 * bytes-per-character divisor that later calls read. Metadata lookups force catalog, schema and
 * table names to upper or lower case according to those rebuild options, then hand off to readers
 * or the superclass. The write path builds temp tables, then folds their rows into targets either
 * with one MERGE statement or with an UPDATE that closes active _cdatasync rows followed by an
 * INSERT. Type mapping, value conversion and UTF-8 byte-length truncation round it out.
 */
package JalraTor;

import cdata.sql.CatalogInfo;
import cdata.sql.ColumnInfo;
import cdata.sql.ForeignKeyInfo;
import cdata.sql.IDataConnection;
import cdata.sql.IResultSet;
import cdata.sql.IndexInfo;
import cdata.sql.PrimaryKeyInfo;
import cdata.sql.QueryParameterCollection;
import cdata.sql.RebuildOptions;
import cdata.sql.SQLQuery;
import cdata.sql.SchemaInfo;
import cdata.sql.SpInfo;
import cdata.sql.SpParameterInfo;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlInsertStatement;
import cdata.sql.SqlParser;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;
import cdata.sql.StatementType;
import cdata.sql.TableInfo;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Most overrides either fold identifier case before delegating, or swap in Redshift-specific SQL
 * text; the per-connection state lives in catalog, bytesPerChar and the inherited rebuildOptions.
 */
public class RedshiftDataAccess extends JdbcDataAccess {

    /**
     * createDriver loads this class whatever its arguments, and isRedshiftUrl accepts URLs that
     * contain this name.
     */
    public final static String DRIVER_CLASS_NAME = "cdata.jdbc.redshift.RedshiftDriver";
    public final static String CONNECTION_CLASS_NAME = "cdata.jdbc.redshift.RedshiftConnection";
    /**
     * Database name read from the JDBC connection when a new connection opens; getCatalogs,
     * getSchemas and the three read*Cat overrides all report it, so every row carries this one
     * catalog. It stays null until openConnection has set it.
     */
    private String catalog;
    /**
     * Divisor, read from the bytespercharacter property with a default of 1, that
     * readProcedureParameterInfo applies to char and varchar parameter lengths.
     */
    private int bytesPerChar = 1;

    public RedshiftDataAccess(IDataConnection dataConnection) {
        super(dataConnection);
    }

    @Override
    public ParseSettings getSchemaModel() {
        // The adjusted model is stored in the shared capabilities field as well as returned, so
        // later reads of that field see these flags.
        capabilities = super.getSchemaModel();
        capabilities.distinct = true;
        capabilities.groupByColumns = new String[]{"database", "server"};
        capabilities.caseSensitive = true;
        capabilities.nullable = true;
        capabilities.ordered = true;
        capabilities.ignoreCase = true;
        capabilities.explicitJoin = true;
        return capabilities;
    }

    @Override
    public String getDefaultSchema() {
        // Returns a fixed string, independent of the connection and its properties.
        return "RedShiftDataAccess";
    }

    @Override
    public CatalogInfo[] getCatalogs() throws Exception {
        ensureConnected();
        logMessage("Invoking getCatalogs()", 5);
        // Exactly one catalog entry is returned, built from the cached name, with no server query.
        logMessage("Single Catalog:"+this.catalog, 5);
        return new CatalogInfo[]{new CatalogInfo(this.catalog,null)};
    }

    @Override
    public SchemaInfo[] getSchemas(String schema) throws Exception {
        ensureConnected();
        // Only the uppercase flag decides the case: when it is false the name is lowercased, even
        // if the lowercase flag is also false.
        String formatted = this.rebuildOptions.getStoresUpperCaseIdentifiers() ? StringUtils3.toUpper(schema) : StringUtils3.toLower(schema);
        logMessage(StringUtils3.format("Invoking getSchemas({0})", formatted), 5);
        // Lists every namespace, with the cached catalog injected as a literal TABLE_CATALOG
        // column; filtering by the folded schema name is left to readSchemas.
        String query = "select '" + this.catalog + "' as TABLE_CATALOG," +" nspname as TABLE_SCHEM from pg_namespace";
        ResultSetReader reader2 = executeSimpleQuery(query, null);
        return readSchemas(reader2, formatted);
    }

    @Override
    protected TableInfo[] getTablesInternal(String catalog, String schemaPattern, String tableNamePattern, boolean cdataTable) throws Exception {
        // Same rule as the other metadata methods here: with identifiers stored in upper case all
        // three names are uppercased, otherwise lowercased, so a request for "MyTable" searches
        // "mytable" under the default options.
        if (rebuildOptions.getStoresUpperCaseIdentifiers()) {
            catalog = StringUtils3.toUpper(catalog);
            schemaPattern = StringUtils3.toUpper(schemaPattern);
            tableNamePattern = StringUtils3.toUpper(tableNamePattern);
        } else {
            catalog = StringUtils3.toLower(catalog);
            schemaPattern = StringUtils3.toLower(schemaPattern);
            tableNamePattern = StringUtils3.toLower(tableNamePattern);
        }

        return super.getTablesInternal(catalog, schemaPattern, tableNamePattern, cdataTable);
    }

    @Override
    public SpInfo[] getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws Exception {
        ensureConnected();
        // Unlike getProcedureParameters, the procedure name pattern keeps the caller's case here.
        if(rebuildOptions.getStoresUpperCaseIdentifiers()) {
            catalog = StringUtils3.toUpper(catalog);
            schemaPattern = StringUtils3.toUpper(schemaPattern);
        } else {
            catalog = StringUtils3.toLower(catalog);
            schemaPattern = StringUtils3.toLower(schemaPattern);
        }
        logMessage(StringUtils3.format("Invoking getProcedures({0}, {1})", catalog, schemaPattern), 5);
        // The driver gets a null catalog and a null name pattern, so it returns procedures from
        // every matching schema; the catalog and the name pattern reach only readProcedures.
        ResultSetReader reader = new ResultSetReader(jdbcConnection.getMetaData().getProcedures(null, schemaPattern, null));
        return readProcedures(reader, catalog, schemaPattern, procedureNamePattern);
    }

    @Override
    public SpParameterInfo[] getProcedureParameters(String catalog, String schemaPattern, String procedureNamePattern) throws Exception {
        ensureConnected();
        if(rebuildOptions.getStoresUpperCaseIdentifiers()) {
            catalog = StringUtils3.toUpper(catalog);
            schemaPattern = StringUtils3.toUpper(schemaPattern);
            procedureNamePattern = StringUtils3.toUpper(procedureNamePattern);
        }
        else {
            catalog = StringUtils3.toLower(catalog);
            schemaPattern = StringUtils3.toLower(schemaPattern);
            procedureNamePattern = StringUtils3.toLower(procedureNamePattern);
        }
        logMessage(StringUtils3.format("Invoking getProcedureParameters({0}, {1}, {2})", catalog, schemaPattern, procedureNamePattern), 5);
        // Here the name pattern does reach the driver, while the catalog and the column pattern
        // are passed as null.
        ResultSetReader reader = new ResultSetReader(jdbcConnection.getMetaData().getProcedureColumns(null, schemaPattern, procedureNamePattern, null));
        return readProcedureParameters(reader, catalog, schemaPattern, procedureNamePattern);
    }

    @Override
    public SpInfo[] getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws Exception {
        // Functions are never listed: both function lookups return empty arrays without connecting
        // or querying.
        return new SpInfo[0];
    }

    @Override
    public SpParameterInfo[] getFunctionParameters(String catalog, String schemaPattern, String procedureNamePattern) throws Exception {
        return new SpParameterInfo[0];
    }

    @Override
    public ColumnInfo[] getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws Exception {
        ensureConnected();
        if(rebuildOptions.getStoresUpperCaseIdentifiers()) {
            catalog = StringUtils3.toUpper(catalog);
            schemaPattern = StringUtils3.toUpper(schemaPattern);
            tableNamePattern = StringUtils3.toUpper(tableNamePattern);
        }
        else {
            catalog = StringUtils3.toLower(catalog);
            schemaPattern = StringUtils3.toLower(schemaPattern);
            tableNamePattern = StringUtils3.toLower(tableNamePattern);
        }
        logMessage(StringUtils3.format("Invoking getColumns({0}, {1}, {2})", catalog, schemaPattern, tableNamePattern), 2);
        // The column lookup receives the case-folded names, so mergeTables and buildUpsertQuery,
        // which call this method, get the same folding.
        return readCDataColumns(catalog, schemaPattern, tableNamePattern);
    }

    @Override
    public IndexInfo[] getIndexes(String catalog, String schema, String table) throws Exception {
        // Same case folding, then the superclass performs the index lookup with the folded names.
        if(rebuildOptions.getStoresUpperCaseIdentifiers()) {
            catalog = StringUtils3.toUpper(catalog);
            schema = StringUtils3.toUpper(schema);
            table = StringUtils3.toUpper(table);
        }
        else {
            catalog = StringUtils3.toLower(catalog);
            schema = StringUtils3.toLower(schema);
            table = StringUtils3.toLower(table);
        }
        return super.getIndexes(catalog, schema, table);
    }

    @Override
    public PrimaryKeyInfo[] getPrimaryKeys(String catalog, String schema, String table) throws Exception {
        ensureConnected();
        if(rebuildOptions.getStoresUpperCaseIdentifiers()) {
            catalog = StringUtils3.toUpper(catalog);
            schema = StringUtils3.toUpper(schema);
            table = StringUtils3.toUpper(table);
        }
        else {
            catalog = StringUtils3.toLower(catalog);
            schema = StringUtils3.toLower(schema);
            table = StringUtils3.toLower(table);
        }
        logMessage(StringUtils3.format("Invoking getPrimaryKeys({0}, {1}, {2})", catalog, schema, table), 5);
        return readCDataPrimaryKeys(catalog, schema, table);
    }

    @Override
    public ForeignKeyInfo[] getForeignKeys(String catalog, String schema, String table, int type) throws Exception {
        ensureConnected();
        if (rebuildOptions.getStoresUpperCaseIdentifiers()) {
            catalog = StringUtils3.toUpper(catalog);
            schema = StringUtils3.toUpper(schema);
            table = StringUtils3.toUpper(table);
        } else {
            catalog = StringUtils3.toLower(catalog);
            schema = StringUtils3.toLower(schema);
            table = StringUtils3.toLower(table);
        }
        // type + "" turns the int into a string for the format call.
        logMessage(StringUtils3.format("Invoking getForeignKeys({0}, {1}, {2}, {3})", catalog, schema, table, type + ""), 5);
        return readCDataForeignKeys(catalog, schema, table, type);
    }

    @Override
    public SqlTable truncateTableName(SqlTable table, boolean usePaging) {
        SqlTable result = super.truncateTableName(table, usePaging);

        // With paging on, catalog and schema are dropped and only the bare name and any alias
        // remain; for example db.public.orders AS o becomes orders AS o.
        if (usePaging) {
            if (result.hasAlias())
                result = SqlTable.createBuilder(null, null, result.getName()).setAlias(result.getAlias()).build();
            else
                result = SqlTable.createBuilder(null, null, result.getName()).setAlias(null).build();
        }

        return result;
    }

    @Override
    public String getDataAccessName() {
        return "Redshift";
    }

    @Override
    protected DriverLoader createDriver(String driverPath, String connectionString, HashMap<String, String> connectionProps) throws Exception {
        // The driver path, connection string and properties are ignored; the driver is always
        // loaded by its fixed class name.
        return DriverLoader.load(DRIVER_CLASS_NAME);
    }

    @Override
    public String modifyStatement(SqlStatement statement) throws Exception {
        // Only inserts are rebuilt here. The query modifier, when set, runs over a parser that
        // wraps the statement, and then a builder with the Redshift dialect and the current
        // rebuild options renders that same statement object. Every other statement type goes to
        // the superclass.
        if (statement instanceof SqlInsertStatement) {
            SqlParser parser = new SqlParser(statement);
            if (queryModifier != null) {
                queryModifier.modify(parser);
            }
            SqlBuilder builder = SqlBuilder.createBuilder(new RedshiftDialect());
            builder.setBuildOptions(rebuildOptions);
            return builder.build(statement);
        }
        return super.modifyStatement(statement);
    }

    @Override
    protected void openConnection(boolean newConnection) throws Exception {
        super.openConnection(newConnection);
        // The catalog is read only when the superclass reports a fresh connection; a reused
        // connection keeps the value cached earlier. An empty database name aborts the open with
        // an exception.
        if (connectionNew) {
            this.catalog = jdbcConnection.getCatalog();
            if (StringUtils3.isEmpty(this.catalog)) {
                throw createException("The database name is empty.");
            }
        }
        // Rebuild options and bytesPerChar are recomputed on every call, whether the connection is
        // new or not.
        rebuildOptions = createRebuildOptions();
        bytesPerChar = StringUtils3.parseIntOrDefault(getConnectionProperty("bytespercharacter"), 1);
    }

    @Override
    public void createTempTable(SqlTable tempTable, String sourceTable, String tmpTableDDL, boolean useSelect) throws Exception {
        String tableName = tempTable.getName();
        // With useSelect false the keyword is empty, so the statement creates an ordinary table,
        // e.g. CREATE  TABLE t1 AS (SELECT ...).
        String temp = useSelect ? getTempKeyword(true) : "";
        String create = "CREATE " + temp + " TABLE " + tableName + " AS (" + sourceTable + ")";
        try {
            // Any failure is rethrown as a ConnectorException that names the table and keeps the
            // original exception as its cause.
            runQuery(new SQLQuery(new SqlParser(create, null, StatementType.UNKNOWN), 1), null, 0);
        } catch (Exception err) {
            throw new ConnectorException("[CDC Destination]", "Failed to create the temp table, table: '" + tableName + "', error: " + StringUtils3.exceptionMessage(err), err);
        }
    }

    @Override
    public BatchResult writeResultSet(IResultSet rs, SqlTable tmpTableName, WriteOptions options) throws Exception {
        // The flags are changed on a copy, so the options the caller passed keep their bits.
        WriteOptions options2 = options.copy();
        // When query flag 1 is set, delimiter bits 0x20 and 0x10 are cleared before the superclass
        // writes, with a warning for each bit that was set; the warnings name the column type and
        // size alterations those bits turn on. For example, a delimiterChar of 0x31 becomes 0x01.
        if (options2.hasQueryFlag(1)) {
            if (options2.hasDelimiterFlag(32)) {
                options2.delimiterChar &= ~0x20;
                this.logWithModule(2, LogCategory.warnings.withConnId(getConnectionId()), "The column data type alteration is disabled.", new Object[0]);
            }
            if (options2.hasDelimiterFlag(16)) {
                options2.delimiterChar &= ~0x10;
                this.logWithModule(2, LogCategory.warnings.withConnId(getConnectionId()), "The column size alteration is disabled.", new Object[0]);
            }
        }
        return super.writeResultSet(rs, tmpTableName, options2);
    }

    @Override
    public void mergeTables(SqlTable tmpTableName, SqlTable targetTable, WriteOptions options) throws Exception {

        // The target is rebuilt from its normalized catalog, schema and name, and the new builder
        // sets no alias.
        targetTable = SqlTable.createBuilder(normalizeIdentifier(targetTable.getCatalog()), normalizeIdentifier(targetTable.getSchema()), normalizeIdentifier(targetTable.getName())).build();
        String temp = buildTableName(tmpTableName);
        String table = buildTableName(targetTable);

        String alias1 = "S";
        String target = "";
        String column;

        // The target side of the ON clause is qualified with the target's bare name, quoted and
        // case-folded by the same rule as the columns; the temp table is aliased S.
        target = targetTable.getName();
        if (rebuildOptions.getStoresUpperCaseIdentifiers())
            column = rebuildOptions.quoteIdentifierWithDot(StringUtils3.toUpper(target));
        else
            column = rebuildOptions.quoteIdentifierWithDot(StringUtils3.toLower(target));

        String alias2 = column;
        StringBuilder cond = new StringBuilder();
        StringBuilder update = new StringBuilder();
        StringBuilder col1 = new StringBuilder();
        StringBuilder col2 = new StringBuilder();

        // Both column lists come through getColumns, so their lookups use case-folded names.
        ColumnInfo[] tmpColumns = this.getColumns(tmpTableName.getCatalog(), tmpTableName.getSchema(), tmpTableName.getName(), (String) null);
        ColumnInfo[] columns = this.getColumns(targetTable.getCatalog(), targetTable.getSchema(), targetTable.getName(), (String) null);

        //Build merge query with correct case
        for (ColumnInfo column2 : columns) {
            // Only target columns that also exist in the temp table take part, with usePaging
            // passed to the name match. Key columns, as judged by ColumnUtils.isKeyColumn, form
            // the ON condition and the other columns form the UPDATE SET list, while every shared
            // column goes into both INSERT lists.
            if (ColumnUtils.indexOfColumn(tmpColumns, column2.getColumnName(), options.usePaging) != -1) {
                String name;

                name = column2.getColumnName();
                if (rebuildOptions.getStoresUpperCaseIdentifiers())
                    name = rebuildOptions.quoteIdentifierWithDot(StringUtils3.toUpper(name));
                else
                    name = rebuildOptions.quoteIdentifierWithDot(StringUtils3.toLower(name));

                String name2 = name;
                if (col1.length() > 0)
                    col1.append(",");
                if (col2.length() > 0)
                    col2.append(",");
                col1.append(name2);
                col2.append(alias1).append(".").append(name2);
                if (ColumnUtils.isKeyColumn(column2, options)) {
                    if (cond.length() > 0)
                        cond.append(" AND ");
                    cond.append(alias2).append(".").append(name2);
                    cond.append("=");
                    cond.append(alias1).append(".").append(name2);
                } else {
                    if (update.length() > 0)
                        update.append(", ");
                    update.append(name2).append("=").append(alias1).append(".").append(name2);
                }
            }
        }

        // Example, with key id and column name shared by both tables (quoting omitted): MERGE INTO
        // tgt USING tmp AS S ON tgt.id=S.id WHEN MATCHED THEN UPDATE SET name=S.name WHEN NOT
        // MATCHED THEN INSERT (id,name) VALUES (S.id,S.name); the WHEN MATCHED clause is left out
        // when every shared column is a key.
        String merge = "MERGE INTO " + table + " USING " + temp + " AS " + alias1 + " ON " + cond + (update.length() > 0 ? " WHEN MATCHED THEN UPDATE SET " + update : "") + " WHEN NOT MATCHED THEN INSERT (" + col1 + ") VALUES (" + col2 + ");";
        runQuery(new SQLQuery(new SqlParser(merge, null, StatementType.UNKNOWN), 1), null, 0);

    }

    @Override
    public void mergeInsertedRows(SqlTable tmpTableName, SqlTable targetTable, WriteOptions options) throws Exception {
        // Both tables are normalized, then cut to maxNameLength before their names are built, so
        // the SQL uses the same shortened names under which the tables were created.
        targetTable = SqlTable.createBuilder(normalizeIdentifier(targetTable.getCatalog()), normalizeIdentifier(targetTable.getSchema()), normalizeIdentifier(targetTable.getName())).build();
        tmpTableName = SqlTable.createBuilder(normalizeIdentifier(tmpTableName.getCatalog()), normalizeIdentifier(tmpTableName.getSchema()), normalizeIdentifier(tmpTableName.getName())).build();
        // options.columnNames serves as the key column list for either query builder.
        String[] columns = options.columnNames;
        String targetTableName = this.buildTableName(truncateTableForLength(targetTable, maxNameLength));
        String tempTableName = this.buildTableName(truncateTableForLength(tmpTableName, maxNameLength));
        String identityColumn = "";

        String updateQuery = "";
        // compressed together with ignoreCase picks the upsert, which inserts only the newest temp
        // row per key. Otherwise the sync update is used, and it inserts every temp row unless
        // query flag 4 is set.
        if (options.compressed && options.ignoreCase) {
            updateQuery = buildUpsertQuery(targetTable, tmpTableName, columns);
        } else {
            updateQuery = buildSyncUpdate(targetTableName, tempTableName, columns, !(options.hasQueryFlag(4)));
        }
        // Both builders return statements joined by semicolons, and they are sent as a single
        // query text.
        runQuery(new SQLQuery(new SqlParser(updateQuery, null, StatementType.UNKNOWN), 1), null, 0);
    }

    /**
     * Closes the active version of each target row whose keys match a temp row: _cdatasync_active
     * drops to 0 and _cdatasync_end takes the temp row's _cdatasync_start. Key names are appended
     * exactly as given, without quoting.
     */
    protected String buildSyncUpdate(String cdata_targetTableName, String tempTableName, String[] pKeys, boolean insertMissing) throws Exception {
        StringBuilder qs = new StringBuilder();
        qs.append("UPDATE ").append(cdata_targetTableName).append(" SET _cdatasync_active = 0, _cdatasync_end = ").append(tempTableName).append("._cdatasync_start FROM ").append(tempTableName).append(" WHERE ");
        for (int i = 0; i < pKeys.length; i++) {
            if (i != 0) {
                qs.append(" AND ");
            }
            // For keys id and region the condition reads tgt.id = tmp.id AND tgt.region =
            // tmp.region, and the line after it appends AND tgt._cdatasync_active = 1; so rows
            // already closed are left alone.
            qs.append(cdata_targetTableName).append(".").append(pKeys[i]).append(" = ").append(tempTableName).append(".").append(pKeys[i]);
        }
        qs.append(" AND ").append(cdata_targetTableName).append("._cdatasync_active = 1;");

        if (insertMissing) {
            // SELECT * relies on the temp table having the same columns, in the same order, as the
            // target.
            qs.append("INSERT INTO ").append(cdata_targetTableName).append(" SELECT * FROM ").append(tempTableName);
        }

        return qs.toString();
    }

    /**
     * Runs the same close-out UPDATE as buildSyncUpdate but with quoted names, then an INSERT that
     * copies, for each key, only the temp row with the greatest _cdatasync_start.
     */
    protected String buildUpsertQuery(SqlTable targetTable, SqlTable tmpTableName, String[] pKeys) throws Exception {
        // Columns are fetched with the untruncated target name, before the truncation below.
        ColumnInfo[] columns = this.getColumns(targetTable.getCatalog(), targetTable.getSchema(), targetTable.getName(), (String) null);

        targetTable = truncateTableForLength(targetTable, maxNameLength);
        String targetTableName = this.buildTableName(targetTable);
        tmpTableName = truncateTableForLength(tmpTableName, maxNameLength);
        String tempTableName = this.buildTableName(tmpTableName);
        StringBuilder qs = new StringBuilder();

        qs.append("UPDATE ").append(targetTableName).append(" SET ");
        qs.append(this.quoteName("_cdatasync_active")).append(" = 0, ").append(this.quoteName("_cdatasync_end")).append(" = ").append(tempTableName).append(".").append(this.quoteName("_cdatasync_start")).append(" FROM ").append(tempTableName).append(" WHERE ");
        for (int i = 0; i < pKeys.length; i++) {
            if (i != 0) {
                qs.append(" AND ");
            }
            qs.append(targetTableName).append(".").append(this.quoteName(pKeys[i])).append(" = ").append(tempTableName).append(".").append(this.quoteName(pKeys[i]));
        }
        qs.append(" AND ").append(targetTableName).append(".").append(this.quoteName("_cdatasync_active")).append(" = 1;");
        // The INSERT column list comes from the target, so every target column must exist in the
        // temp table under the same name.
        qs.append("INSERT INTO ").append(targetTableName).append(" (");
        for (int i = 0; i < columns.length; i++) {
            qs.append(this.quoteName(columns[i].getColumnName()));
            if (i != columns.length - 1) {
                qs.append(", ");
            } else {
                qs.append(")");
            }
        }
        qs.append(" SELECT ");
        for (int i = 0; i < columns.length; i++) {
            qs.append("\"A\".");
            qs.append(this.quoteName(columns[i].getColumnName()));
            if (i != columns.length - 1) {
                qs.append(", ");
            }
        }
        qs.append(" FROM ").append(tempTableName).append(" AS \"A\" ");
        // Subquery B holds, per key, the largest _cdatasync_start as T; joining A to B on the keys
        // and on start = T keeps only the latest row. For example, temp rows for id 5 with starts
        // 10 and 20 insert only the start-20 row, while two rows tied at 20 would both be
        // inserted.
        qs.append("INNER JOIN (SELECT ");
        for (int i = 0; i < pKeys.length; i++) {
            if (i != 0) {
                qs.append(", ");
            }
            qs.append(this.quoteName(pKeys[i]));
        }
        qs.append(", max(").append(this.quoteName("_cdatasync_start")).append(") AS \"T\" FROM ").append(tempTableName).append(" GROUP BY ");
        for (int i = 0; i < pKeys.length; i++) {
            if (i != 0) {
                qs.append(", ");
            }
            qs.append(this.quoteName(pKeys[i]));
        }
        qs.append(") AS \"B\" ");
        qs.append("ON ");
        for (int i = 0; i < pKeys.length; i++) {
            if (i != 0) {
                qs.append(" AND ");
            }
            qs.append("\"A\".").append(this.quoteName(pKeys[i])).append(" = \"B\".").append(this.quoteName(pKeys[i]));
        }
        qs.append(" AND \"A\".").append(this.quoteName("_cdatasync_start")).append(" = \"B\".\"T\"");
        return qs.toString();
    }

    @Override
    public SqlTable createTempTableFrom(SqlTable tbl, SqlTable originalTmpTbl, boolean useSelect, WriteOptions options) throws Exception {
        // the temp table is built from the table name only, without catalog or schema
        SqlTable tmpTable = SqlTable.createBuilder(normalizeIdentifier(originalTmpTbl.getName())).build();

        String tmpName = buildTableName(tmpTable);
        String srcName = this.buildTableName(tbl);

        // With useSelect, a leftover table of the same name is dropped first; a failed drop is
        // only logged, and the create still runs.
        if (useSelect) {
            String dropTempTable = StringUtils3.format("DROP TABLE IF EXISTS {0};\n", tmpName);
            try {
                SqlParser parser = new SqlParser(dropTempTable, null, StatementType.UNKNOWN);
                runQuery(new SQLQuery(parser, 1), null, 0);
            } catch (Exception e) {
                log2(2, "Unable to drop the temp table[{0}], error: {1}", new Object[]{tmpName, StringUtils3.exceptionMessage(e)});
            }
        }
        try {
            // WHERE 1=0 copies the source's column layout with no rows, giving an empty temp table
            // shaped like the source.
            String createTemp = StringUtils3.format("CREATE LOCAL TEMP TABLE {0} AS SELECT * FROM {1} WHERE 1=0", tmpName, srcName);

            SQLQuery query = new SQLQuery(new SqlParser(createTemp, null, StatementType.UNKNOWN), 1);
            runQuery(query, null, 0);

            return tmpTable;
        } catch (Exception e) {
            // The error is reported under the data access name as its source, with the table's
            // full name and the original message.
            throw ErrorFactory4.formatError(getDataAccessName(), "Failed to create the temp table '{0}'. Error message: [{1}].", tmpTable == null ? "" : tmpTable.getFullName(), StringUtils3.exceptionMessage(e));
        }
    }

    @Override
    protected String[] queryCatalogAndSchema() throws Exception {
        // Works in two passes: sys_options says which connection property names hold the catalog
        // and the schema (by default catalog and schema), then sys_connection_properties is
        // scanned for those names. The result is a two-element array of catalog and schema.
        Connection conn = getJdbcConnection();
        String catalogPropName = "catalog";
        String schemaPropName = "schema";

        // get sys_options info
        String query = "select * from sys_options";
        java.sql.Statement stmt = null;
        ResultSet rs = null;
        try {
            stmt = conn.createStatement();
            rs = stmt.executeQuery(query);
            while (rs.next()) {
                // Row names are compared ignoring case, and a row without a value keeps the
                // default property name.
                if (StringUtils3.equalsIgnoreCase(rs.getString("Name"), "CatalogProperty"))
                    catalogPropName = StringUtils3.valueOrDefault(rs.getString("Value"), catalogPropName);
                if (StringUtils3.equalsIgnoreCase(rs.getString("Name"), "SchemaProperty"))
                    schemaPropName = StringUtils3.valueOrDefault(rs.getString("Value"), schemaPropName);
            }
        } catch (Exception e) {
            logMessage("Failed to get the sys_options info, error message: " + StringUtils3.exceptionMessage(e), 3);
            // A failure in the first pass is logged and rethrown, so the second query never runs.
            throw e;
        } finally {
            // Errors while closing are only logged, so they neither replace the result nor hide an
            // exception already thrown.
            try {
                if (rs != null)
                    rs.close();
                if (stmt != null)
                    stmt.close();
            } catch (Exception e) {
                logMessage("Failed to close the result set after getting the sys_options info, error message: " + StringUtils3.exceptionMessage(e), 3);
            }
        }

        // get real catalog/schema
        query = "select * from sys_connection_properties";
        try {
            // stmt and rs are reused; the first pass's finally block has already closed them
            // before these assignments.
            stmt = conn.createStatement();
            rs = stmt.executeQuery(query);
            String realCatalog = null;
            String realSchema = null;
            while (rs.next()) {
                // The catalog stays null if no row matches, and the schema falls back to public
                // when its row has no value but stays null when no row matches. Because of the
                // else-if, a row matching both property names sets only the catalog.
                if (StringUtils3.equalsIgnoreCase(rs.getString("Name"), catalogPropName))
                    realCatalog = StringUtils3.valueOrDefault(rs.getString("Value"), null);
                else if (StringUtils3.equalsIgnoreCase(rs.getString("Name"), schemaPropName))
                    realSchema = StringUtils3.valueOrDefault(rs.getString("Value"), "public");
            }

            return new String[]{realCatalog, realSchema};
        } catch (Exception e) {
            logMessage("Failed to get the sys_connection_properties info, error message: " + StringUtils3.exceptionMessage(e), 3);
            throw e;
        } finally {
            try {
                if (rs != null)
                    rs.close();
                if (stmt != null)
                    stmt.close();
            } catch (Exception e) {
                logMessage("Failed to close the result set after getting the sys_connection_properties info, error message: " + StringUtils3.exceptionMessage(e), 3);
            }
        }
    }

    @Override
    protected DataAccessHelper createQueryModifier() {
        // A new helper bound to this instance is built on each call.
        return new DataAccessHelper(this, true, true);
    }

    @Override
    protected String readTableCatalog(ResultSetReader reader) throws Exception {
        // Each of the three catalog readers ignores the reader and returns the cached catalog, so
        // every table and procedure row reports the same catalog.
        return this.catalog;
    }

    @Override
    protected String readTableCat(ResultSetReader reader) throws Exception {
        return this.catalog;
    }

    @Override
    protected String readProcedureCat(ResultSetReader reader) throws Exception {
        return this.catalog;
    }

    @Override
    protected String buildCallSql(String procedure, QueryParameterCollection params) {
        String normalized = StringUtils3.normalize(procedure.trim());
        // Text that already starts with ? or call after trimming and normalizing is returned as
        // originally passed, not in its normalized form.
        if (normalized.startsWith("?") || normalized.startsWith("call"))
            return procedure;

        String query = "";
        if (params != null) {
            // Example: procedure myproc with three parameters, one of them direction 3, gives
            // SELECT myproc(?,?); with null params, or with none left after skipping, it gives
            // SELECT myproc with no parentheses.
            for (int i = 0; i < params.size(); i++) {
                // A direction-3 parameter is the return value, which the SELECT yields as its
                // result, so it gets no marker in the argument list.
                if (params.get(i).getDirection() != 3) {
                    query += "?,";
                }
            }
            // The substring drops the trailing comma before the marker list is wrapped in
            // parentheses.
            if (!StringUtils3.isEmpty(query))
                query = "(" + query.substring(0, query.length() - 1) + ")";
        }
        return "SELECT " + procedure + query;
    }

    /**
     * commandTimeout is never applied to statements that run through this class.
     */
    @Override
    public void setStatementTimeout(Statement stmt, int commandTimeout) throws Exception {
        // no-op
    }

    /**
     * Overridden to alter generated connection string to use postgresql driver
     */
    @Override
    protected String buildConnectionString(HashMap<String, String> connectionProps) throws Exception {
        StringBuffer connectionString = new StringBuffer();

        String prop, server = connectionProps.get("host");
        if (server != null && server.length() > 0) {
            connectionString.append("jdbc:postgresql://").append(server).append(":");
            prop = "port";
            String port = connectionProps.get(prop);
            if (port == null || port.length() == 0) {
                throw new ConnectorException("PostgreSQL", "To connect please provide a value for " + prop + ".");
            }
            connectionString.append(port).append("/");

            prop = "database";
            String database = connectionProps.get(prop);
            if (database != null && database.length() > 0) {
                connectionString.append(database).append("?");
            }

            prop = "userid";
            String userid = connectionProps.get(prop);
            if (userid != null && userid.length() > 0) {
                connectionString.append("user=").append(userid).append("&");
            }

            prop = "password";
            String password = connectionProps.get(prop);
            if (password != null && password.length() > 0) {
                connectionString.append("password=").append(password);
            }
        } else {
            throw new ConnectorException("PostgreSQL", "You must provide a server to connect.");
        }
        return connectionString.toString();
    }

    @Override
    protected SpParameterInfo readProcedureParameterInfo(ResultSetReader reader, String catalog, String schemaPattern, String procedureNamePattern) throws Exception {
        String procedureName = reader.getString("PROCEDURE_NAME");
        // The schema falls back to the requested pattern when the row has no PROCEDURE_SCHEM.
        String procedureSchem = reader.getString("PROCEDURE_SCHEM", schemaPattern);
        String columnName = reader.getString("COLUMN_NAME");
        // A missing DATA_TYPE defaults to -99 before mapping, and a missing LENGTH defaults to
        // 2000.
        int type = mapJdbcType(reader.getInt("DATA_TYPE", -99));
        int size = reader.getInt("LENGTH", 2000);
        int paramType = reader.getInt("COLUMN_TYPE", 0);
        // Codes 12 and 1 are the varchar and char codes in createDataTypeList. Their byte length
        // is divided by bytesPerChar using integer division, so 400 with 4 bytes per character
        // gives 100, and 10 gives 2.
        if (type == 12 || type == 1) {
            size = size / bytesPerChar;
        }
        int scale = reader.getInt("SCALE");
        int nullable = reader.getInt("NULLABLE");
        // IS_NULLABLE decides when it parses as a boolean; otherwise a NULLABLE value of 1 means
        // nullable.
        boolean isNullable = StringUtils3.parseBooleanOrDefault(reader.getString("IS_NULLABLE"), nullable == 1);
        String remarks = reader.getString("REMARKS");
        // The parameter's full name is bracketed, e.g. catalog dev, schema public, procedure p and
        // column x give [dev].[public].[p].[@x].
        return new SpParameterInfo(reader.getInt("ORDINAL_POSITION"),
                StringUtils3.format("[{0}].[{1}].[{2}].[@{3}]", catalog, procedureSchem, procedureName, columnName), catalog, procedureSchem, procedureName, columnName,
                paramType, type, size, JdbcTypes.getSizeAdjusted(type, size), scale, isNullable, false, getTypeNameLower(type), remarks, null);
    }

    private String getIdentityColumn(String tablename) throws Exception {

        String query = StringUtils3.format("SELECT column_name, column_default FROM information_schema.columns WHERE table_name = '{0}'", tablename);

        ResultSetReader reader = null;
        try {
            reader = executeSimpleQuery(query, null);
            if (!reader.next()) {
                return null;
            }
            return reader.getString("column_name");
        } catch (Exception e) {
            throw new ConnectorException("GetIdentityColumn", ExceptionText.describe(e));
        } finally {
            if (reader != null)
                reader.close();
        }
    }

    @Override
    public Object convertValue(Object value, int fromType, int toType) throws Exception {
        // Code 16 pairs with boolean in the type list. A non-Boolean value yields value.equals(1),
        // which is true only for an Integer equal to 1; a Long 1 or the string "1" gives false.
        if (value != null && fromType==16 && !(value instanceof Boolean)) {
            return value.equals(1);
        }
        // The value is passed on in its string form, matching the varchar(36) entry for this code
        // in the type list.
        if (value != null && fromType==66647) //UUID
            return value.toString();
        return super.convertValue(value, fromType, toType);
    }

    @Override
    protected Object readResultValue(ResultSet rs, int index, int fromType) throws Exception {
        switch (fromType) {
            // Code 93, timestamp in the type list, is read through getTimestampValue using
            // storeGmtDateTime; all other codes go to the superclass.
            case 93:
                return getTimestampValue(rs, index, storeGmtDateTime);
            default:
                return super.readResultValue(rs, index, fromType);
        }
    }

    @Override
    protected String getIdentityValueSql(String identityCol, String catalog, String schema, String targetTableName) throws Exception {
        // For column id and table orders the result is SELECT MAX(id) AS id FROM followed by the
        // built name of catalog.schema.orders.
        return StringUtils3.format("SELECT MAX({0}) AS {1} FROM {2}", identityCol, identityCol, buildTableName(SqlTable.createBuilder(catalog, schema, targetTableName).build()));
    }

    @Override
    protected AlterHelper createTransferHandler() {
        return (CacheTableWriter) super.createTransferHandler();
    }

    @Override
    public RebuildOptions createRebuildOptions() throws Exception {
        // Starts from the driver's options and overrides both case flags from connection
        // properties: lowercase defaults to true and uppercase to false. Only the uppercase flag
        // drives the case folding in this class.
        RebuildOptions rebuildOptions = this.driver.createRebuildOptions();
        rebuildOptions.setStoresLowercaseIdentifiers(StringUtils3.parseBooleanOrDefault(getConnectionProperty("storeslowercaseidentifiers"), true));
        rebuildOptions.setStoresUpperCaseIdentifiers(StringUtils3.parseBooleanOrDefault(getConnectionProperty("storesuppercaseidentifiers"), false));
        return rebuildOptions;
    }


    @Override
    public String truncateString(String data, int length, boolean[] truncated) {
        // The limit counts UTF-8 bytes, not characters, and truncated[0] reports whether any bytes
        // were dropped. Example: "aé" encodes as 61 C3 A9; length 2 cuts after C3, which is a lead
        // byte, the char would end at 3 rather than 2, so only "a" is kept, whereas length 3 keeps
        // "aé".
        byte[] dataBytes = data.getBytes(StandardCharsets.UTF_8);
        int len = Integer.min(length, dataBytes.length);
        int end = len;
        truncated[0] = len < dataBytes.length;

        // If the last kept byte belongs to a multi-byte UTF-8 character,
        // step back to the lead byte of that character.
        if (end > 0 && (dataBytes[end - 1] & 0b10000000) != 0) {
            // skip continuation bytes (10xxxxxx)
            while ((dataBytes[end - 1] & 0b01000000) == 0) {
                end--;
            }
            // After the loop, end-1 is the lead byte, and this step makes end its index, so by
            // default the whole partial character is dropped.
            end--;

            // length of the character from its lead byte:
            // 0b1110xxxx -> 3-byte chunk
            // 0b11110xxx -> 4-byte chunk
            int mask = 2; // 2-byte chunk
            if ((dataBytes[end] & 0b11110000) == 0b11100000)
                mask = 3; // 3-byte chunk
            else if ((dataBytes[end] & 0b11111000) == 0b11110000)
                mask = 4; // 4-byte chunk

            // Keep the character when it ends exactly at the cut
            if (end + mask == len)
                end = len;
        }

        return new String(dataBytes, 0, end, StandardCharsets.UTF_8);
    }

    @Override
    protected Vector createDataTypeList() {
        // Each entry maps a type code to a Redshift type name, a DDL format ({0} for length or
        // precision, {1} for scale), a maximum precision and a priority. Several codes share a
        // created type; codes 6 and 8, for example, both create float, and only code 6 takes a
        // precision.
        Vector list = new Vector();

        {
            TypeInfo2 typeInfo = new TypeInfo2();
            typeInfo.typeName = "varchar";
            typeInfo.dataType = 12;
            typeInfo.maxPrecision = 65535;
            typeInfo.createFormat = "varchar({0})";
            typeInfo.createParams = "length";
            typeInfo.providerType = "VARCHAR";
            typeInfo.supportsMax = false;
            typeInfo.useMaxSize = true;
            typeInfo.defaultPrecision = null;
            typeInfo.defaultScale = null;
            typeInfo.priority = 1;
            list.add(typeInfo);
        }
        {
            TypeInfo2 typeInfo = new TypeInfo2();
            typeInfo.typeName = "char";
            typeInfo.dataType = 1;
            typeInfo.maxPrecision = 4096;
            typeInfo.createFormat = "char({0})";
            typeInfo.createParams = "length";
            typeInfo.providerType = "CHAR";
            typeInfo.supportsMax = false;
            typeInfo.useMaxSize = true;
            typeInfo.defaultPrecision = null;
            typeInfo.defaultScale = null;
            typeInfo.priority = 2;
            list.add(typeInfo);
        }
        {
            // A second entry for code 1 creates varchar rather than char, with baseDataType 12, a
            // 65535 maximum and priority 1 against the char entry's 2.
            TypeInfo2 typeInfo = new TypeInfo2();
            typeInfo.typeName = "varchar";
            typeInfo.baseDataType = 12;
            typeInfo.dataType = 1;
            typeInfo.maxPrecision = 65535;
            typeInfo.createFormat = "varchar({0})";
            typeInfo.createParams = "length";
            typeInfo.providerType = "CHAR";
            typeInfo.supportsMax = false;
            typeInfo.useMaxSize = true;
            typeInfo.defaultPrecision = null;
            typeInfo.defaultScale = null;
            typeInfo.priority = 1;
            list.add(typeInfo);
        }
        {
            TypeInfo2 typeInfo = new TypeInfo2();
            typeInfo.typeName = "boolean";
            typeInfo.dataType = 16;
            typeInfo.maxPrecision = 5;
            typeInfo.createFormat = "boolean";
            typeInfo.createParams = null;
            typeInfo.providerType = "BIT";
            typeInfo.supportsMax = true;
            typeInfo.useMaxSize = true;
            typeInfo.defaultPrecision = null;
            typeInfo.defaultScale = null;
            typeInfo.priority = 2;
            list.add(typeInfo);
        }
        {
            TypeInfo2 typeInfo = new TypeInfo2();
            // Codes -2 and -3 both create VARBYTE with a length, allowing up to Integer.MAX_VALUE.
            typeInfo.typeName = "VARBYTE";
            typeInfo.dataType = -2;
            typeInfo.maxPrecision = Integer.MAX_VALUE;
            typeInfo.createFormat = "VARBYTE({0})";
            typeInfo.createParams = "length";
            typeInfo.providerType = "BINARY";
            typeInfo.supportsMax = false;
            typeInfo.useMaxSize = true;
            typeInfo.defaultPrecision = null;
            typeInfo.defaultScale = null;
            typeInfo.priority = 2;
            list.add(typeInfo);
        }
        {
            TypeInfo2 typeInfo = new TypeInfo2();
            typeInfo.typeName = "VARBYTE";
            typeInfo.dataType = -3;
            typeInfo.maxPrecision = Integer.MAX_VALUE;
            typeInfo.createFormat = "VARBYTE({0})";
            typeInfo.createParams = "length";
            typeInfo.providerType = "VARBINARY";
            typeInfo.supportsMax = false;
            typeInfo.useMaxSize = true;
            typeInfo.defaultPrecision = null;
            typeInfo.defaultScale = null;
            typeInfo.priority = 2;
            list.add(typeInfo);
        }
        {
            TypeInfo2 typeInfo = new TypeInfo2();
            typeInfo.typeName = "bigint";
            typeInfo.dataType = -5;
            typeInfo.maxPrecision = 19;
            typeInfo.createFormat = "bigint";
            typeInfo.createParams = null;
            typeInfo.providerType = "BIGINT";
            typeInfo.supportsMax = true;
            typeInfo.useMaxSize = true;
            typeInfo.defaultPrecision = null;
            typeInfo.defaultScale = null;
            typeInfo.priority = 2;
            list.add(typeInfo);
        }
        {
            TypeInfo2 typeInfo = new TypeInfo2();
            typeInfo.typeName = "integer";
            typeInfo.dataType = 4;
            typeInfo.maxPrecision = 10;
            typeInfo.createFormat = "integer";
            typeInfo.createParams = null;
            typeInfo.providerType = "INTEGER";
            typeInfo.supportsMax = true;
            typeInfo.useMaxSize = true;
            typeInfo.defaultPrecision = null;
            typeInfo.defaultScale = null;
            typeInfo.priority = 2;
            list.add(typeInfo);
        }
        {
            TypeInfo2 typeInfo = new TypeInfo2();
            typeInfo.typeName = "smallint";
            typeInfo.dataType = 5;
            typeInfo.maxPrecision = 5;
            typeInfo.createFormat = "smallint";
            typeInfo.createParams = null;
            typeInfo.providerType = "SMALLINT";
            typeInfo.supportsMax = true;
            typeInfo.useMaxSize = true;
            typeInfo.defaultPrecision = null;
            typeInfo.defaultScale = null;
            typeInfo.priority = 2;
            list.add(typeInfo);
        }
        {
            TypeInfo2 typeInfo = new TypeInfo2();
            typeInfo.typeName = "float";
            typeInfo.dataType = 6;
            typeInfo.maxPrecision = 24;
            typeInfo.createFormat = "float({0})";
            typeInfo.createParams = "precision";
            typeInfo.providerType = "FLOAT";
            typeInfo.supportsMax = true;
            typeInfo.useMaxSize = true;
            typeInfo.defaultPrecision = null;
            typeInfo.defaultScale = null;
            typeInfo.priority = 2;
            list.add(typeInfo);
        }
        {
            TypeInfo2 typeInfo = new TypeInfo2();
            typeInfo.typeName = "float";
            typeInfo.dataType = 8;
            typeInfo.maxPrecision = 53;
            typeInfo.createFormat = "float";
            typeInfo.createParams = null;
            typeInfo.providerType = "DOUBLE";
            typeInfo.supportsMax = true;
            typeInfo.useMaxSize = true;
            typeInfo.defaultPrecision = null;
            typeInfo.defaultScale = null;
            typeInfo.priority = 2;
            list.add(typeInfo);
        }
        {
            TypeInfo2 typeInfo = new TypeInfo2();
            // The only entry with default precision and scale, 37 and 0, for its two-placeholder
            // format; it and the UUID entry are the two with useMaxSize false.
            typeInfo.typeName = "decimal";
            typeInfo.dataType = 3;
            typeInfo.maxPrecision = 38;
            typeInfo.createFormat = "decimal({0}, {1})";
            typeInfo.createParams = "precision, scale";
            typeInfo.providerType = "DECIMAL";
            typeInfo.supportsMax = true;
            typeInfo.useMaxSize = false;
            typeInfo.defaultPrecision = "37";
            typeInfo.defaultScale = "0";
            typeInfo.priority = 2;
            list.add(typeInfo);
        }
        {
            TypeInfo2 typeInfo = new TypeInfo2();
            typeInfo.typeName = "date";
            typeInfo.dataType = 91;
            typeInfo.maxPrecision = 3;
            typeInfo.createFormat = "date";
            typeInfo.createParams = null;
            typeInfo.providerType = "DATE";
            typeInfo.supportsMax = true;
            typeInfo.useMaxSize = true;
            typeInfo.defaultPrecision = null;
            typeInfo.defaultScale = null;
            typeInfo.priority = 2;
            list.add(typeInfo);
        }
        {
            TypeInfo2 typeInfo = new TypeInfo2();
            typeInfo.typeName = "time";
            typeInfo.dataType = 92;
            typeInfo.maxPrecision = 6;
            typeInfo.createFormat = "time";
            typeInfo.createParams = null;
            typeInfo.providerType = "TIME";
            typeInfo.supportsMax = true;
            typeInfo.useMaxSize = true;
            typeInfo.defaultPrecision = null;
            typeInfo.defaultScale = null;
            typeInfo.priority = 2;
            list.add(typeInfo);
        }
        {
            TypeInfo2 typeInfo = new TypeInfo2();
            typeInfo.typeName = "timestamp";
            typeInfo.dataType = 93;
            typeInfo.maxPrecision = 8;
            typeInfo.createFormat = "timestamp";
            typeInfo.createParams = null;
            typeInfo.providerType = "TIMESTAMP";
            typeInfo.supportsMax = true;
            typeInfo.useMaxSize = true;
            typeInfo.defaultPrecision = null;
            typeInfo.defaultScale = null;
            typeInfo.priority = 2;
            list.add(typeInfo);
        }
        {
            TypeInfo2 typeInfo = new TypeInfo2();
            // The type name already carries the length and createParams is null, so no named
            // parameter fills the format; 36 is the length of a UUID's standard text form.
            typeInfo.typeName = "varchar(36)";
            typeInfo.dataType = 66647;
            typeInfo.maxPrecision = 36;
            typeInfo.createFormat = "varchar({0})";
            typeInfo.createParams = null;
            typeInfo.providerType = "UUID"; // This is converted to an actual string
            typeInfo.supportsMax = false;
            typeInfo.useMaxSize = false;
            typeInfo.defaultPrecision = null;
            typeInfo.defaultScale = null;
            typeInfo.priority = 2;
            list.add(typeInfo);
        }
        {
            TypeInfo2 typeInfo = new TypeInfo2();
            // This entry's base type is 93, the timestamp code, and it creates timestamptz with
            // the same maximum precision of 8.
            typeInfo.typeName = "timestamptz";
            typeInfo.dataType = 132184;
            typeInfo.baseDataType = 93;
            typeInfo.maxPrecision = 8;
            typeInfo.createFormat = "timestamptz";
            typeInfo.createParams = null;
            typeInfo.providerType = "TIMESTAMP_TZ";
            typeInfo.supportsMax = true;
            typeInfo.useMaxSize = true;
            typeInfo.defaultPrecision = null;
            typeInfo.defaultScale = null;
            typeInfo.priority = 2;
            list.add(typeInfo);
        }

        return list;
    }

    @Override
    protected boolean isLocalDateTimeType(String sqlType) {
        // When native types are supported, only TIMESTAMP in any case counts as a local date-time
        // type; otherwise every type does.
        if (supportsNativeDataType)
            return StringUtils3.equalsIgnoreCase(sqlType, "TIMESTAMP");
        else
            return true;
    }

    @Override
    protected int mapJdbcType(int sourceType) {
        // Code 7 is reported as 8, which the type list creates as float with precision 53.
        if (sourceType == 7)
            return 8;
        else
            return super.mapJdbcType(sourceType);
    }

    @Override
    protected Hashtable parseConnectionProperties(String connectionString) throws Exception {
        // Parsing is left entirely to parseConnectionString, with no Redshift-specific handling.
        return parseConnectionString(connectionString);
    }

    public static boolean isRedshiftUrl(String url) {
        // A null or empty URL returns false; otherwise a case-insensitive match on redshift or on
        // the driver class name decides.
        return !StringUtils3.isEmpty(url)
                && (StringUtils3.containsIgnoreCase(url, "redshift") || StringUtils3.containsIgnoreCase(url, DRIVER_CLASS_NAME));
    }

}
