/*
 * Answers SHOW-style metadata statements, either by building result sets in memory or by running
 * queries against a provider. setParser must be called first. build then casts the parsed
 * statement to ShowStatement, switches on its show type and dispatches to one private builder,
 * passing along the statement's criteria, modifier, table or procedure names. Builders either fill
 * Vectors of InMemoryDataItem rows from CharsetInfo, provider listings, cached names or settings,
 * or issue a query through source and wrap its live result set. Every builder returns a
 * ResultSetWrapper4 that carries a schema name, column descriptors from MysqlMetadataSchema and
 * the rows.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.ComparisonType;
import cdata.sql.IResultSet;
import cdata.sql.SqlCollection;
import cdata.sql.SqlCondition;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlExpression;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlLogicalOperator;
import cdata.sql.SqlParser;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlValue;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;
import cdata.sql.StatementType;
import cdata.sql.TableInfo;

import java.util.Vector;

final class InformationSchemaQuery extends ResultSetBuilder {
    /**
     * Supplies the cached database names read by selectDatabases and the named settings groups
     * read by selectVariables.
     */
    private final ProviderSettings context;
    /**
     * Provider used for the query-backed results (procedures, routines, DB_DEFINITIONS); column
     * and table listings come from the dataProvider field instead.
     */
    private final DataProviderBase source;
    /**
     * Passed to MysqlMetadataSchema wherever column descriptors are derived for schemata or for
     * query results.
     */
    private final int version;
    /**
     * Assigned by setParser. build reads the statement from it and quotes its original text in the
     * unsupported-statement error.
     */
    private SqlParser parser;

    public InformationSchemaQuery(ProviderSettings context, DataProviderBase source, int version) {
        this.context = context;
        this.source = source;
        this.version = version;
    }

    /**
     * Gathers the charset name of every CharsetInfo entry and lets SqlUtil.filterNames copy the
     * names the criteria accept into matched. Each match is then looked up again and becomes one
     * row.
     */
    private ResultSetWrapper4 selectCharacterSets(SqlConditionNode node) throws ConnectorException {
        ColumnDescriptor5[] columns = MysqlMetadataSchema.CHARACTER_SETS_COLUMNS;
        String[] names = new String[CharsetInfo.ENTRIES.length];
        for (int i = 0; i < CharsetInfo.ENTRIES.length; i++) {
            names[i] = CharsetInfo.ENTRIES[i].getCharsetName();
        }
        Vector matched = new Vector<>();
        SqlUtil.filterNames(names, node, matched);
        Vector rows = new Vector<>();
        for (int i = 0; i < matched.size(); i++) {
            CharsetInfo charset = CharsetInfo.forCharset((String) matched.get(i));
            // A matched name that does not resolve back to a CharsetInfo is skipped instead of
            // producing an empty row.
            if (charset != null) {
                ResultRow row = new InMemoryDataItem();
                row.setAttribute("CHARSET", charset.getCharsetName());
                row.setAttribute("DESCRIPTION", charset.getDescription());
                // Concatenating with "" turns the values into strings; a null collation name
                // becomes the text "null".
                row.setAttribute("DEFAULT_COLLATION", "" + charset.getCollationName());
                row.setAttribute("MAXLEN", "" + charset.getMaxBytesPerChar());
                rows.add(row);
            }
        }
        return new ResultSetWrapper4("INFORMATION_SCHEMA", columns, rows);
    }

    /**
     * Mirrors selectCharacterSets but keys on collation names, so the filter and the lookup both
     * work on collations.
     */
    private ResultSetWrapper4 selectCollations(SqlConditionNode node) throws ConnectorException {
        ColumnDescriptor5[] columns = MysqlMetadataSchema.COLLATIONS_COLUMNS;
        String[] names = new String[CharsetInfo.ENTRIES.length];
        for (int i = 0; i < CharsetInfo.ENTRIES.length; i++) {
            names[i] = CharsetInfo.ENTRIES[i].getCollationName();
        }
        Vector matched = new Vector<>();
        SqlUtil.filterNames(names, node, matched);
        Vector rows = new Vector<>();
        for (int i = 0; i < matched.size(); i++) {
            CharsetInfo charset = CharsetInfo.forCollation((String) matched.get(i));
            if (charset != null) {
                ResultRow row = new InMemoryDataItem();
                row.setAttribute("COLLATION", charset.getCollationName());
                row.setAttribute("CHARSET", charset.getCharsetName());
                row.setAttribute("ID", "" + charset.getId());
                // Boolean flags are rendered as the words Yes and No, not true and false.
                row.setAttribute("DEFAULT", charset.isDefault() ? "Yes" : "No");
                row.setAttribute("COMPILED", charset.isCompiled() ? "Yes" : "No");
                row.setAttribute("SORTLEN", "" + charset.getSortLength());
                rows.add(row);
            }
        }
        return new ResultSetWrapper4("INFORMATION_SCHEMA", columns, rows);
    }

    /**
     * Lists the columns of tableName from dataProvider. The FULL modifier, compared without regard
     * to case, selects the wider column layout; a null modifier counts as not FULL.
     */
    private ResultSetWrapper4 selectColumns(String schema, String modifier, String tableName, SqlConditionNode node) throws Exception {
        ColumnDescriptor5[] columns = MysqlMetadataSchema.getColumnsTableColumns(modifier == null ? false : modifier.equalsIgnoreCase("FULL"));
        ColumnInfo[] columnInfos = dataProvider.getColumns(null, null, tableName);
        Vector rows = new Vector<>();
        String filterName = null;
        // Only a single SqlCriteria acts as a filter: its right side is evaluated to a pattern for
        // likeMatch. A null node or any other node kind lists every column.
        if (node != null && (node instanceof SqlCriteria)) {
            filterName = ((SqlCriteria) node).getRight().evaluate().getValueAsString("");
        }
        for (ColumnInfo info : columnInfos) {
            if (filterName == null || SqlUtil.likeMatch(filterName, info.getColumnName())) {
                InMemoryDataItem row = new InMemoryDataItem();
                row.setAttribute("FIELD", info.getColumnName());
                row.setAttribute("TYPE", DataTypeMapper.getDataTypeName(info.getDataType(), new int[2]));
                row.setAttribute("NULL", info.getIsNullable() ? "YES" : "NO");
                // Key columns show PRI; all other columns show an empty string.
                row.setAttribute("KEY", info.getIsKey() ? "PRI" : "");
                // DEFAULT is set to null for every row.
                row.setAttribute("DEFAULT", null);
                String extra = "";
                // EXTRA is either empty or auto_increment.
                if (info.getIsAutoIncrement()) {
                    extra = extra + "auto_increment";
                }
                row.setAttribute("EXTRA", extra);
                // Every column reports the same fixed privilege list.
                row.setAttribute("PRIVILEGES", "select,insert,update,references");
                row.setAttribute("COMMENT", "");
                rows.add(row);
            }
        }
        return new ResultSetWrapper4(schema, columns, rows);
    }

    /**
     * Returns a single row that pairs the table name with a CREATE TABLE text rebuilt from the
     * columns dataProvider reports, using name as the first lookup argument.
     */
    private ResultSetWrapper4 showCreateTable(SqlTable table) throws Exception {
        ColumnDescriptor5[] columns = MysqlMetadataSchema.CREATE_TABLE_COLUMNS;
        ColumnInfo[] columnInfos = dataProvider.getColumns(name, null, table.getName());
        StringBuilder columnDefs = new StringBuilder();
        StringBuilder keyNames = new StringBuilder();
        String newline = "\n";
        String indent = "  ";
        for (ColumnInfo info : columnInfos) {
            String columnName = info.getColumnName();
            int dataType = info.getDataType();
            int columnSize = info.getColumnSize();
            boolean isKey = info.getIsKey();
            // Key columns wider than 255 are clamped before the type text is built; for example, a
            // key column of size 4000 is typed as size 255.
            if (isKey && columnSize > 255) {
                columnSize = 255;
            }
            String typeText = DataTypeMapper.getColumnType(dataType, columnSize, info.getPrecision(), info.getScale());
            // Only non-nullable columns get NOT NULL; nullable ones add nothing.
            String nullClause = info.getIsNullable() ? "" : "NOT NULL";
            String extra = "";
            // A comma goes before every definition except the first, so the list has no trailing
            // comma.
            if (columnDefs.length() > 0) {
                columnDefs.append(",");
            }
            // Each definition starts on a new line, indented two spaces, with the column name in
            // backticks.
            columnDefs.append(newline).append(indent).append("`").append(columnName).append("`");
            columnDefs.append(" ").append(typeText);
            if (nullClause != null && !nullClause.equals("")) {
                columnDefs.append(" ").append(nullClause);
            }
            if (extra != null && !extra.equals("")) {
                columnDefs.append(" ").append(extra);
            }
            if (isKey) {
                // Key names are joined with ", "; for example, keys id and code give `id`, `code`.
                if (keyNames.length() > 0) {
                    keyNames.append(", ");
                }
                keyNames.append("`").append(columnName).append("`");
            }
        }
        // The PRIMARY KEY clause is added only when at least one column is a key, and it lists the
        // keys in provider order.
        if (keyNames.length() > 0) {
            columnDefs.append(", ").append(newline).append(indent).append("PRIMARY KEY(").append(keyNames.toString()).append(")");
        }
        ResultRow row = new InMemoryDataItem();
        row.setAttribute(columns[0].getName(), table.getName());
        // The table's full name is quoted with backticks on both sides, and DEFAULT CHARSET=utf8
        // is appended every time.
        row.setAttribute(columns[1].getName(), "CREATE TABLE " + table.getFullName('`', '`') + " (" + columnDefs + ")  DEFAULT CHARSET=utf8");
        Vector rows = new Vector<>();
        rows.add(row);
        return new ResultSetWrapper4(name, columns, rows);
    }

    /**
     * Emits one Database row for each item name in the context cache; version is passed on to
     * choose the schemata column layout.
     */
    private ResultSetWrapper4 selectDatabases() throws Exception {
        ColumnDescriptor5[] columns = MysqlMetadataSchema.getSchemataColumns("Database", "Database", "Database", version);
        Vector rows = new Vector<>();
        for (String database : context.cache.getItemNames()) {
            ResultRow row = new InMemoryDataItem();
            row.setAttribute("Database", database);
            rows.add(row);
        }
        return new ResultSetWrapper4("INFORMATION_SCHEMA", columns, rows);
    }

    private ResultSetWrapper4 selectDbDefinitions() throws Exception {
        SqlParser parser = SqlParser.Parse("SELECT * FROM INFORMATION_SCHEMA.DB_DEFINITIONS");
        // The result set stays open on success, because the returned wrapper reads rows from it.
        IResultSet resultSet = source.executeQuery(parser, null, 0);
        try {
            ColumnDescriptor5[] columns = MysqlMetadataSchema.getResultSetColumns(resultSet, version);
            return new ResultSetWrapper4("INFORMATION_SCHEMA", columns, resultSet);
        } catch (Exception ex) {
            if (resultSet != null) {
                try {
                    resultSet.close();
                } catch (Exception e) {
                }
            }
            throw ex;
        }
    }

    /**
     * Builds a SELECT over INFORMATION_SCHEMA.ROUTINES that aliases six columns to the headings a
     * procedure listing shows, such as Procedure and Create Procedure.
     */
    private ResultSetWrapper4 selectProcedures(String schema, String routineName) throws Exception {
        SqlSelectStatement statement = new SqlSelectStatement(null);
        SqlCollection collection = new SqlCollection<>();
        collection.add(new SqlGeneralColumn("SPECIFIC_NAME", "Procedure"));
        collection.add(new SqlGeneralColumn("SQL_MODE", "sql_mode"));
        collection.add(new SqlGeneralColumn("ROUTINE_DEFINITION", "Create Procedure"));
        collection.add(new SqlGeneralColumn("CHARACTER_SET_CLIENT", "character_set_client"));
        collection.add(new SqlGeneralColumn("COLLATION_CONNECTION", "collation_connection"));
        collection.add(new SqlGeneralColumn("DATABASE_COLLATION", "Database Collation"));
        statement.setColumns(collection);
        statement.setTable(SqlTable.createBuilder(null, "INFORMATION_SCHEMA", "ROUTINES").build());
        // The schema filter uses the given schema, or the inherited name when the schema is null.
        SqlConditionNode node = new SqlCriteria(new SqlGeneralColumn("ROUTINE_SCHEMA"), ComparisonType.EQUAL, new SqlValueExpression(SqlValueType.STRING, schema != null ? schema : name));
        // When a routine name is given, it is ANDed with the schema filter; otherwise every
        // routine in the schema is returned.
        if (routineName != null) {
            node = new SqlCondition(node, SqlLogicalOperator.And, new SqlCriteria(new SqlGeneralColumn("ROUTINE_NAME"), ComparisonType.EQUAL, new SqlValueExpression(SqlValueType.STRING, routineName)));
        }
        statement.setCriteria(node);
        // The live result set is handed to the wrapper without being closed here.
        IResultSet resultSet = source.executeQuery(new SqlParser(statement), null, 0);
        ColumnDescriptor5[] columns = MysqlMetadataSchema.getResultSetColumns(resultSet, version);
        return new ResultSetWrapper4(name, columns, resultSet);
    }

    /**
     * Emits one STATISTICS row per key column. All rows share key name PRIMARY and are marked
     * unique, so non-key columns produce no rows.
     */
    private ResultSetWrapper4 selectPrimaryKeys(String schema, String tableName) throws Exception {
        ColumnDescriptor5[] columns = MysqlMetadataSchema.STATISTICS_COLUMNS;
        ColumnInfo[] columnInfos = dataProvider.getColumns(null, null, tableName);
        int sequence = 0;
        Vector rows = new Vector<>();
        for (ColumnInfo info : columnInfos) {
            if (info.getIsKey()) {
                ResultRow row = new InMemoryDataItem();
                row.setAttribute("TABLE", info.getTableName());
                row.setAttribute("NON_UNIQUE", "0");
                row.setAttribute("KEY_NAME", "PRIMARY");
                // The pre-increment numbers the keys from 1 in provider column order; for example,
                // key columns a and b get 1 and 2.
                row.setAttribute("SEQ_IN_INDEX", ++sequence + "");
                row.setAttribute("COLUMN_NAME", info.getColumnName());
                row.setAttribute("NULL", "");
                row.setAttribute("INDEX_TYPE", "BTREE");
                row.setAttribute("COMMENT", "");
                row.setAttribute("INDEX_COMMENT", "");
                rows.add(row);
            }
        }
        return new ResultSetWrapper4(schema, columns, rows);
    }

    /**
     * Selects each ROUTINES_COLUMNS entry by its source name, aliased to its label, from ROUTINES.
     */
    private ResultSetWrapper4 selectRoutines(String schema, SqlConditionNode node) throws ConnectorException {
        ColumnDescriptor5[] columns = MysqlMetadataSchema.ROUTINES_COLUMNS;
        SqlSelectStatement statement = new SqlSelectStatement(null);
        SqlCollection collection = new SqlCollection();
        for (int i = 0; i < MysqlMetadataSchema.ROUTINES_COLUMNS.length; i++) {
            collection.add(new SqlGeneralColumn(MysqlMetadataSchema.ROUTINES_COLUMNS[i].getSourceName(), MysqlMetadataSchema.ROUTINES_COLUMNS[i].getLabel()));
        }
        statement.setColumns(collection);
        statement.setTable(SqlTable.createBuilder("ROUTINES").build());
        // Given criteria are rewritten so that Db columns become ROUTINE_SCHEMA, and the schema
        // argument is not added. With no criteria, the schema alone is the filter.
        if (node != null) {
            statement.addCondition((SqlConditionNode) ExpressionRewriter.rewriteExpression(node, null, new RoutineSchemaRewriter()));
        } else {
            statement.addCondition(new SqlCriteria(new SqlGeneralColumn("ROUTINE_SCHEMA"), ComparisonType.EQUAL, new SqlValueExpression(new SqlValue(SqlValueType.STRING, schema))));
        }
        try {
            return new ResultSetWrapper4(schema, columns, source.executeQuery(new SqlParser(null, statement, StatementType.SELECT), null, 0));
        } catch (Exception ex) {
            // Any failure in running the query is wrapped in a ConnectorException carrying a
            // message derived from the cause.
            throw new ConnectorException(null, StringUtils3.errorMessage(ex), ex);
        }
    }

    // Maps criteria on the "Db" column to ROUTINE_SCHEMA.
    class RoutineSchemaRewriter implements SqlExpressionOperations {
        @Override
        public boolean matches(SqlExpression expression, SqlExpression parent) {
            if (expression instanceof SqlCriteria) {
                if (!(((SqlCriteria) expression).getLeft() instanceof SqlGeneralColumn) && !(((SqlCriteria) expression).getRight() instanceof SqlGeneralColumn)) {
                    return false;
                }
                return true;
            }
            return false;
        }

        @Override
        public SqlExpression combine(SqlExpression expression, SqlExpression parent) {
            SqlCriteria criteria = (SqlCriteria) expression;
            SqlExpression left = criteria.getLeft();
            SqlExpression right = criteria.getRight();
            if (left instanceof SqlGeneralColumn && StringUtils3.equalsIgnoreCase("Db", criteria.getResolvedLeftName())) {
                left = new SqlGeneralColumn("ROUTINE_SCHEMA");
            }
            if (right instanceof SqlGeneralColumn && StringUtils3.equalsIgnoreCase("Db", criteria.getResolvedLeftName())) {
                right = new SqlGeneralColumn("ROUTINE_SCHEMA");
            }
            // If no side was replaced, the original node is returned unchanged. Otherwise a new
            // criteria is built with the same operator.
            if (left == criteria.getLeft() && right == criteria.getRight()) {
                return expression;
            }
            return new SqlCriteria(left, criteria.getOperator(), right);
        }
    }

    /**
     * Returns no rows under the session-variables column layout, whatever the criteria.
     */
    private ResultSetWrapper4 selectEmptyEvents(SqlConditionNode node) throws ConnectorException {
        ColumnDescriptor5[] columns = MysqlMetadataSchema.SESSION_VARIABLES_COLUMNS;
        Vector rows = new Vector<>();
        return new ResultSetWrapper4("INFORMATION_SCHEMA", columns, rows);
    }

    /**
     * Returns one fixed row that reports the native password authentication plugin as ACTIVE,
     * filling PLUGINS_COLUMNS positions 0 to 3 in order.
     */
    private ResultSetWrapper4 selectPlugins() throws ConnectorException {
        Vector rows = new Vector<>();
        ResultRow row = RowBufferFactory.create();
        row.setAttribute(MysqlMetadataSchema.PLUGINS_COLUMNS[0].getName(), "mysql_native_password");
        row.setAttribute(MysqlMetadataSchema.PLUGINS_COLUMNS[1].getName(), "ACTIVE");
        row.setAttribute(MysqlMetadataSchema.PLUGINS_COLUMNS[2].getName(), "AUTHENTICATION");
        row.setAttribute(MysqlMetadataSchema.PLUGINS_COLUMNS[3].getName(), "GPL");
        rows.add(row);
        return new ResultSetWrapper4("INFORMATION_SCHEMA", MysqlMetadataSchema.PLUGINS_COLUMNS, rows);
    }

    /**
     * Produces the same single plugin row and the same columns as selectPlugins.
     */
    private ResultSetWrapper4 selectPluginInfo() throws ConnectorException {
        Vector rows = new Vector<>();
        ResultRow row = RowBufferFactory.create();
        row.setAttribute(MysqlMetadataSchema.PLUGINS_COLUMNS[0].getName(), "mysql_native_password");
        row.setAttribute(MysqlMetadataSchema.PLUGINS_COLUMNS[1].getName(), "ACTIVE");
        row.setAttribute(MysqlMetadataSchema.PLUGINS_COLUMNS[2].getName(), "AUTHENTICATION");
        row.setAttribute(MysqlMetadataSchema.PLUGINS_COLUMNS[3].getName(), "GPL");
        rows.add(row);
        return new ResultSetWrapper4("INFORMATION_SCHEMA", MysqlMetadataSchema.PLUGINS_COLUMNS, rows);
    }

    /**
     * Returns no rows under the procedure-routines column layout, with the inherited name as the
     * schema.
     */
    private ResultSetWrapper4 selectEmptyTriggers(SqlConditionNode node) throws ConnectorException {
        ColumnDescriptor5[] columns = MysqlMetadataSchema.PROCEDURE_ROUTINES_COLUMNS;
        Vector rows = new Vector<>();
        return new ResultSetWrapper4(name, columns, rows);
    }

    /**
     * Lists tables and then views as NAME/ENGINE/COMMENT rows with engine InnoDB and an empty
     * comment. It keeps only the rows whose NAME passes the criteria.
     */
    private ResultSetWrapper4 selectTables(String schema, String modifier, SqlConditionNode node) throws Exception {
        ColumnDescriptor5[] columns = MysqlMetadataSchema.TABLES_COLUMNS;
        Vector rows = new Vector<>();
        // This local shadows the source field, so these listings come from dataProvider.
        DataProviderBase source = dataProvider;
        TableInfo[] tableInfos = source.getTables(null, null, null);
        TableInfo[] viewInfos = source.getViews(null, null, null);
        // A null listing is skipped, so a provider that returns no views still yields its tables.
        if (tableInfos != null) {
            for (TableInfo info : tableInfos) {
                ResultRow row = new InMemoryDataItem();
                row.setAttribute("NAME", info.getTableName());
                row.setAttribute("ENGINE", "InnoDB");
                row.setAttribute("COMMENT", "");
                if (SqlUtil.matchesRecord(node, row, "NAME")) {
                    rows.add(row);
                }
            }
        }
        if (viewInfos != null) {
            for (TableInfo info : viewInfos) {
                ResultRow row = new InMemoryDataItem();
                row.setAttribute("NAME", info.getTableName());
                row.setAttribute("ENGINE", "InnoDB");
                row.setAttribute("COMMENT", "");
                if (SqlUtil.matchesRecord(node, row, "NAME")) {
                    rows.add(row);
                }
            }
        }
        return new ResultSetWrapper4("INFORMATION_SCHEMA", columns, rows);
    }

    /**
     * The heading is Tables_in_ followed by the schema; for example, schema sales gives
     * Tables_in_sales. A FULL modifier, in any case, switches the column layout.
     */
    private ResultSetWrapper4 selectTableNames(String schema, String modifier, SqlConditionNode node) throws Exception {
        String tableHeader = "Tables_in_" + schema;
        ColumnDescriptor5[] columns = MysqlMetadataSchema.getTableNamesColumns(modifier == null ? false : modifier.equalsIgnoreCase("FULL"), "TableName", tableHeader, tableHeader);
        // listTables returns rows for both tables and views; only rows whose TableName passes the
        // criteria are kept.
        Vector rows = listTables(schema, dataProvider);
        Vector filtered = new Vector<>();
        for (ResultRow row : (Vector<ResultRow>) rows) {
            if (SqlUtil.matchesRecord(node, row, "TableName")) {
                filtered.add(row);
            }
        }
        return new ResultSetWrapper4("INFORMATION_SCHEMA", columns, filtered);
    }

    /**
     * Returns no rows under the STATISTICS column layout, with the inherited name as the schema.
     */
    private ResultSetWrapper4 selectEmptyRows(String schemaName, SqlConditionNode node) throws ConnectorException {
        ColumnDescriptor5[] columns = MysqlMetadataSchema.STATISTICS_COLUMNS;
        Vector rows = new Vector<>();
        return new ResultSetWrapper4(name, columns, rows);
    }

    /**
     * The statement's modifier names the settings group to read. Its key names are filtered by the
     * criteria, and each match becomes a VARIABLE_NAME/VALUE row.
     */
    private ResultSetWrapper4 selectVariables(String settingsName, SqlConditionNode node) throws ConnectorException {
        ColumnDescriptor5[] columns = MysqlMetadataSchema.VARIABLES_COLUMNS;
        ConfigKeys configKeys = context.getSettings(settingsName);
        String[] keys = configKeys.getNames();
        Vector matches = new Vector<>();
        SqlUtil.filterNames(keys, node, matches);
        Vector result = new Vector<>();
        for (int i = 0; i < matches.size(); i++) {
            String variable = (String) matches.get(i);
            String value = configKeys.getValue(variable);
            // Matched keys whose value is null are dropped, so they produce no row.
            if (value != null) {
                ResultRow row = new InMemoryDataItem();
                row.setAttribute("VARIABLE_NAME", variable);
                row.setAttribute("VALUE", value);
                result.add(row);
            }
        }
        return new ResultSetWrapper4("INFORMATION_SCHEMA", columns, result);
    }

    /**
     * Returns no rows under the error column layout, with an empty schema name.
     */
    private ResultSetWrapper4 selectEmptyStatus() throws ConnectorException {
        ColumnDescriptor5[] columns = MysqlMetadataSchema.ERROR_COLUMNS;
        Vector rows = new Vector<>();
        return new ResultSetWrapper4("", columns, rows);
    }

    /**
     * Builds SchemaName/TableName/TABLE_TYPE rows from dataProvider-style listings, tables first
     * as BASE TABLE and then views as VIEW. Null listings are skipped.
     */
    private Vector<ResultRow> listTables(String schema, DataProviderBase source) throws Exception {
        Vector rows = new Vector<>();
        TableInfo[] tableInfos = source.getTables(null, null, null);
        TableInfo[] viewInfos = source.getViews(null, null, null);
        if (tableInfos != null) {
            for (TableInfo info : tableInfos) {
                ResultRow row = new InMemoryDataItem();
                row.setAttribute("SchemaName", info.getSchemaName());
                row.setAttribute("TableName", info.getTableName());
                row.setAttribute("TABLE_TYPE", "BASE TABLE");
                rows.add(row);
            }
        }
        if (viewInfos != null) {
            for (TableInfo info : viewInfos) {
                ResultRow row = new InMemoryDataItem();
                row.setAttribute("SchemaName", info.getSchemaName());
                row.setAttribute("TableName", info.getTableName());
                row.setAttribute("TABLE_TYPE", "VIEW");
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * Must be called before build, which reads the statement from this parser.
     */
    public void setParser(SqlParser parser) {
        this.parser = parser;
    }

    @Override
    public AbstractBulkBase build() throws Exception {
        ShowStatement statement = (ShowStatement) parser.getStatement();
        switch (statement.getShowType()) {
            case 2:
                return selectCharacterSets(statement.getCriteria());
            case 3:
                return selectCollations(statement.getCriteria());
            case 4:
                // Column, primary-key, table and routine listings all use the inherited name as
                // their schema.
                return selectColumns(name, statement.getModifier(), statement.getTableName(), statement.getCriteria());
            case 7:
                return selectProcedures(statement.getProcedureSchema(), statement.getProcedureName());
            case 8:
                return showCreateTable(statement.getTable());
            case 10:
                return selectDatabases();
            case 12:
                return selectPluginInfo();
            case 15:
                return selectEmptyTriggers(statement.getCriteria());
            case 17:
                return selectPrimaryKeys(name, statement.getTableName());
            case 25:
                return selectRoutines(name, statement.getCriteria());
            case 31:
                return selectEmptyEvents(statement.getCriteria());
            case 32:
                return selectTables(name, statement.getModifier(), statement.getCriteria());
            case 33:
                return selectTableNames(name, statement.getModifier(), statement.getCriteria());
            case 34:
                // The statement's table name is passed as the schema name here.
                return selectEmptyRows(statement.getTableName(), statement.getCriteria());
            case 35:
                // The modifier is used as the name of the settings group.
                return selectVariables(statement.getModifier(), statement.getCriteria());
            case 36:
                return selectEmptyStatus();
            case 38:
                return selectPlugins();
            case 39:
                return selectDbDefinitions();
            default:
                throw ErrorFactory4.createException("Connection", "The SQL statement '{0}' is not supported.", new Object[]{parser.getOriginal()});
        }
    }
}
