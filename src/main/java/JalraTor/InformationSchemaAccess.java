/*
 * Answers read-only queries against information_schema-style tables without touching a real data
 * source. executeQuery reads the parsed SELECT, picks a handler from the FROM table name, and gets
 * that table's column layout from the metadata source. It then returns the handler's result set
 * and logs the outcome with elapsed time. Schema catalog calls return empty arrays, except
 * getColumns, which forwards to the metadata source. Transaction, connection-lifecycle and
 * auto-commit methods do nothing. setMetadataSource must be called before getColumns or any
 * built-in table query, because those calls dereference the metadata source without a null check.
 */
package JalraTor;

import cdata.sql.CatalogInfo;
import cdata.sql.ColumnInfo;
import cdata.sql.ForeignKeyInfo;
import cdata.sql.IDataAccess;
import cdata.sql.IDataConnection;
import cdata.sql.IDataStatement;
import cdata.sql.IQueryEvaluation;
import cdata.sql.IQueryEvaluationResult;
import cdata.sql.IResultSet;
import cdata.sql.IndexInfo;
import cdata.sql.InfoUtilities;
import cdata.sql.MetaInfo;
import cdata.sql.PreparedResult;
import cdata.sql.PrimaryKeyInfo;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SQLQuery;
import cdata.sql.SchemaInfo;
import cdata.sql.SpInfo;
import cdata.sql.SpParameterInfo;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlParser;
import cdata.sql.TableInfo;

import java.util.Hashtable;

/**
 * Implements an access to the information schema.
 */
class InformationSchemaAccess implements IDataAccess, IQueryEvaluation {
    /**
     * The information_schema definitions.
     */
    private final Hashtable<String, ColumnMetaDataBase> customTables;

    /**
     * The connection information store.
     */
    private final NamedItemStore connectionInfo;
    /**
     * Handed to most built-in table handlers so they can build their result sets. The User and db
     * handlers receive connectionInfo instead, and the layout-only handlers receive neither.
     */
    private final CatalogList metaFactory;

    /**
     * The underlying connection.
     */
    private IDataConnection connection;

    /**
     * The id of the connection.
     */
    private final String connectionId;

    /**
     * The trace generator.
     */
    private final TraceLogger2 logger;

    /**
     * Stays null until setMetadataSource is called. Every built-in table branch in executeQuery
     * and getColumns dereferences it, so it must be set first.
     */
    private ScriptDataAccess metadataSource;

    /**
     * Creates a new instance.
     * @param conn the underlying conection
     * @param connectionInfo the connection information store.
     * @param metaFactory The MetaFactory used to create result sets.
     * @param informationSchemaDefinitions the information_schema definitions.
     * @param connectionId the id of the connection
     * @param logger The trace generator
     */
    public InformationSchemaAccess(IDataConnection conn,
        NamedItemStore connectionInfo,
        CatalogList metaFactory,
        Hashtable<String, ColumnMetaDataBase> informationSchemaDefinitions,
        String connectionId, TraceLogger2 logger) {
        // Each argument is stored by reference. The definitions hashtable is not copied, so later
        // changes to it are seen by executeQuery.
        this.connection = conn;
        this.connectionInfo = connectionInfo;
        this.metaFactory = metaFactory;
        this.customTables = informationSchemaDefinitions;
        this.connectionId = connectionId;
        this.logger = logger;
    }

    /**
     * Sets the metadata source that will be used to generate
     * column information
     *
     * @param source the metadata source
     */
    public void setMetadataSource(ScriptDataAccess source) {
        // Can be replaced at any time. The new source applies to the next getColumns or
        // executeQuery call.
        this.metadataSource = source;
    }

    @Override
    public IQueryEvaluationResult canExecute(IDataStatement statement)
        throws Exception {
        // A new checker is created on every call and bound to the current connection, so no state
        // is carried from one check to the next.
        SchemaFilterRewriter checker = new SchemaFilterRewriter();
        checker.setConnection(connection);

        return checker.canExecute(statement);
    }

    @Override
    public IQueryEvaluationResult canExecuteCUD(SQLQuery query)
        throws Exception {
        // Same pattern as canExecute, but for insert, update and delete queries, delegating to the
        // checker's CUD evaluation.
        SchemaFilterRewriter checker = new SchemaFilterRewriter();
        checker.setConnection(connection);

        return checker.canExecuteCUD(query);
    }

    @Override
    public IDataConnection getConnection() {
        return connection;
    }

    @Override
    public void setConnection(IDataConnection value) {
        // The replacement connection is used by later createStatement calls and checkers. It is
        // also the object cast to ConnectionContext for table-less queries.
        connection = value;
    }

    @Override
    public boolean getAutoCommit() throws Exception {
        // Always reports false, and setAutoCommit ignores its argument. The transaction methods
        // below are empty, because this access only reads.
        return false;
    }

    @Override
    public void setAutoCommit(boolean value) throws Exception {
        // nothing to do
    }

    @Override
    public void beginTransaction() throws Exception {
        // nothing to do here
    }

    @Override
    public void commitTransaction() throws Exception {
        // nothing to do here
    }

    @Override
    public void rollbackTransaction() throws Exception {
        // nothing to do here
    }

    /** {@inheritDoc} */
    @Override
    public int getIsolationLevel() throws Exception {
        // Always reports isolation level 0; setIsolationLevel does not change it.
        return 0;
    }

    /** {@inheritDoc} */
    @Override
    public void setIsolationLevel(int isoLevel)
        throws Exception {
        // this command won't have any effect
    }

    @Override
    public void reset() throws Exception {
    }

    @Override
    public CatalogInfo[] getCatalogs() throws Exception {
        // Catalog enumeration returns an empty array. The same holds for schemas, tables, keys,
        // indexes, procedures and functions; getColumns alone forwards.
        return new CatalogInfo[0];
    }

    @Override
    public SchemaInfo[] getSchemas(String catalog)
        throws Exception {
        return new SchemaInfo[0];
    }

    @Override
    public TableInfo[] getTables(String catalog, String schemaPattern,
        String tableNamePattern, String[] types)
        throws Exception {
        return new TableInfo[0];
    }

    public TableInfo[] listTables(String catalog, String schemaPattern,
        String tableNamePattern)
        throws Exception {
        return new TableInfo[0];
    }

    @Override
    public ColumnInfo[] getColumns(String catalog, String schemaPattern,
        String tableNamePattern, String columnNamePattern)
        throws Exception {
        // Arguments are passed through unchanged, so pattern handling is entirely up to the
        // metadata source.
        return metadataSource.getColumns(catalog, schemaPattern, tableNamePattern,
            columnNamePattern);
    }

    @Override
    public PrimaryKeyInfo[] getPrimaryKeys(String catalog, String schema,
        String table) throws Exception {
        return new PrimaryKeyInfo[0];
    }

    @Override
    public ForeignKeyInfo[] getForeignKeys(String catalog, String schema,
        String table, int flags)
        throws Exception {
        return new ForeignKeyInfo[0];
    }

    @Override
    public IndexInfo[] getIndexes(String catalog, String schema, String table)
        throws Exception {
        return new IndexInfo[0];
    }

    @Override
    public SpInfo[] getProcedures(String catalog, String schemaPattern,
        String procedureNamePattern)
        throws Exception {
        return new SpInfo[0];
    }

    @Override
    public SpParameterInfo[] getProcedureParameters(String catalog,
        String schemaPattern,
        String procedureNamePattern)
        throws Exception {
        return new SpParameterInfo[0];
    }

    @Override
    public SpInfo[] getFunctions(String catalog, String schemaPattern,
        String categoryPattern)
        throws Exception {
        return new SpInfo[0];
    }

    @Override
    public SpParameterInfo[] getFunctionParameters(String catalog,
        String schemaPattern,
        String categoryPattern)
        throws Exception {
        return new SpParameterInfo[0];
    }

    @Override
    public IDataStatement createStatement(SQLQuery query) throws Exception {
        // The statement holds the current connection and the query. executeQuery later reads the
        // query back from it.
        return new DataStatement(connection, query);
    }

    @Override
    public PreparedResult prepareQuery(IDataStatement stmt)
        throws Exception {
        // Always returns null, so callers get no prepared result from this access.
        return null;
    }

    @Override
    public IResultSet executeQuery(IDataStatement stmt,
        QueryParameterCollection parameters, int maxRows)
        throws Exception {
        // maxRows is not used anywhere in this method. Row limits come only from the handlers or
        // the table-less row limit.
        SQLQuery queryObj = stmt.getQuery();
        SqlParser parser = queryObj.getQuery();

        // A missing parser, or a statement that is not a SELECT, gives a result set with zero
        // columns instead of an error.
        if ((null == parser) || (null == parser.getSelect())) {
            return new EmptyMetaTable(new MetaInfo[0]).getResultSet();
        }

        // A SELECT with no FROM table, for example SELECT 1, is evaluated directly. The cast needs
        // the connection to be a ConnectionContext.
        if (null == parser.getSelect().getTable()) {
            // a query without a table is evaluated directly
            UnsupportedInformationSchemaResult unsupportedResult =
                new UnsupportedInformationSchemaResult();
            unsupportedResult.setConnection(
                (ConnectionContext) connection);
            unsupportedResult.setParser(parser);
            // A table-less select produces at most one row.
            unsupportedResult.setRowLimit(1);

            unsupportedResult.prepare();
            return unsupportedResult.execute(parameters);
        }

        String originalQuery = null;

        // originalQuery is used only in the log messages below. The parser's original text is
        // preferred, and otherwise the statement is rebuilt as MySQL SQL.
        if (queryObj.getQuery().getOriginal() != null) {
            originalQuery = queryObj.getQuery().getOriginal();
        } else {
            SqlBuilder builder = SqlBuilder.createBuilder("MySQL");
            originalQuery = builder.build(queryObj.getQuery().getStatement());
        }

        AbstractStatementHandler statementHandler = null;
        // Start time for the elapsed milliseconds written to the success log line.
        long start = System.currentTimeMillis();

        String tableName;
        String database;
        String schema;

        tableName = parser.getSelect().getTableName();

        // The visitor scans the SELECT for filter values. Its getSchema result becomes database,
        // which is passed as the table alias; its getTable result becomes schema, which is passed
        // as the schema name.
        MetadataFilterVisitor visitor =
            new MetadataFilterVisitor(tableName);
        parser.getSelect().accept(visitor);
        database = visitor.getSchema();
        schema = visitor.getTable();

        // determine the table to iterate over...
        if (StringUtils3.equalsIgnoreCase("SCHEMATA", tableName)) {
            // Table names are matched case-insensitively, so "schemata" selects this branch. Each
            // branch fetches the layout of INFORMATION_SCHEMA.<name> from the metadata source and
            // converts it to MetaInfo. Handlers given a parser are executed right away, before
            // getResultSet is called.
            statementHandler = new SchemaRowsResultSet(metaFactory,
                    InfoUtilities.convertToMetaInfos(metadataSource.getColumns(
                            null, "INFORMATION_SCHEMA", "SCHEMATA", null)));

            statementHandler.setParser(parser);
            statementHandler.execute();
        } else if (StringUtils3.equalsIgnoreCase("TABLES", tableName)) {
            // TABLES receives the database filter as its alias, which SCHEMATA does not get.
            statementHandler = new TablesTable(metaFactory,
                    InfoUtilities.convertToMetaInfos(metadataSource.getColumns(
                            null, "INFORMATION_SCHEMA", "TABLES", null)));

            statementHandler.setTableAlias(database);
            statementHandler.setParser(parser);
            statementHandler.execute();
        } else if (StringUtils3.equalsIgnoreCase("VIEWS", tableName)) {
            statementHandler = new ViewsMetadataResultSet(metaFactory,
                    InfoUtilities.convertToMetaInfos(metadataSource.getColumns(
                            null, "INFORMATION_SCHEMA", "VIEWS", null)));

            statementHandler.setParser(parser);
            statementHandler.setTableAlias(database);
            statementHandler.execute();
        } else if (StringUtils3.equalsIgnoreCase("COLUMNS", tableName)) {
            // COLUMNS receives both filters: database as the alias and schema as the schema name.
            statementHandler = new InformationSchemaColumns(metaFactory,
                    InfoUtilities.convertToMetaInfos(metadataSource.getColumns(
                            null, "INFORMATION_SCHEMA", "COLUMNS", null)));

            statementHandler.setParser(parser);
            statementHandler.setTableAlias(database);
            statementHandler.setSchemaName(schema);
            statementHandler.execute();
        } else if (StringUtils3.equalsIgnoreCase("TRIGGERS", tableName)) {
            // TRIGGERS gets only a column layout. It has no parser and is never executed here.
            statementHandler = new EmptyMetaTable(InfoUtilities.convertToMetaInfos(
                        metadataSource.getColumns(null,
                            "INFORMATION_SCHEMA", "TRIGGERS", null)));
        } else if (StringUtils3.equalsIgnoreCase("STATISTICS", tableName)) {
            // STATISTICS receives both filters, set before the parser, then runs right away.
            statementHandler = new ColumnMetaResultSet(metaFactory,
                    InfoUtilities.convertToMetaInfos(metadataSource.getColumns(
                            null, "INFORMATION_SCHEMA", "STATISTICS", null)));

            statementHandler.setTableAlias(database);
            statementHandler.setSchemaName(schema);
            statementHandler.setParser(parser);
            statementHandler.execute();
        } else if (StringUtils3.equalsIgnoreCase("ROUTINES", tableName)) {
            // ROUTINES receives only the database filter, not the schema name.
            statementHandler = new ProcedureMetaTable(metaFactory,
                    InfoUtilities.convertToMetaInfos(metadataSource.getColumns(
                            null, "INFORMATION_SCHEMA", "ROUTINES", null)));

            statementHandler.setParser(parser);
            statementHandler.setTableAlias(database);
            statementHandler.execute();
        } else if (StringUtils3.equalsIgnoreCase("PARAMETERS", tableName)) {
            // PARAMETERS receives both filters, like COLUMNS.
            statementHandler = new ParametersTable(metaFactory,
                    InfoUtilities.convertToMetaInfos(metadataSource.getColumns(
                            null, "INFORMATION_SCHEMA", "PARAMETERS", null)));

            statementHandler.setParser(parser);
            statementHandler.setTableAlias(database);
            statementHandler.setSchemaName(schema);
            statementHandler.execute();
        } else if (StringUtils3.equalsIgnoreCase("REFERENTIAL_CONSTRAINTS", tableName)) {
            // REFERENTIAL_CONSTRAINTS is built from its layout only, like TRIGGERS.
            statementHandler = new EmptyMetaTable(InfoUtilities.convertToMetaInfos(
                        metadataSource.getColumns(null,
                            "INFORMATION_SCHEMA", "REFERENTIAL_CONSTRAINTS", null)));
        } else if (StringUtils3.equalsIgnoreCase("KEY_COLUMN_USAGE", tableName)) {
            // KEY_COLUMN_USAGE receives parser, alias and schema name, then runs right away.
            statementHandler = new KeyColumnUsageTable(metaFactory,
                    InfoUtilities.convertToMetaInfos(metadataSource.getColumns(
                            null, "INFORMATION_SCHEMA", "KEY_COLUMN_USAGE",
                            null)));

            statementHandler.setParser(parser);
            statementHandler.setTableAlias(database);
            statementHandler.setSchemaName(schema);
            statementHandler.execute();
        } else if (StringUtils3.equalsIgnoreCase("TABLE_CONSTRAINTS", tableName)) {
            // TABLE_CONSTRAINTS receives both filters before its parser, then runs right away.
            statementHandler = new TableConstraintsTable(metaFactory,
                    InfoUtilities.convertToMetaInfos(metadataSource.getColumns(
                            null, "INFORMATION_SCHEMA", "TABLE_CONSTRAINTS",
                            null)));

            statementHandler.setTableAlias(database);
            statementHandler.setSchemaName(schema);
            statementHandler.setParser(parser);
            statementHandler.execute();
        } else if (StringUtils3.equalsIgnoreCase("User", tableName)) {
            // users
            statementHandler = new UserTable(connectionInfo,
                    InfoUtilities.convertToMetaInfos(metadataSource.getColumns(
                            null, "INFORMATION_SCHEMA", "User", null)));
        } else if (StringUtils3.equalsIgnoreCase("db", tableName)) {
            // database privileges
            statementHandler = new PrivilegesResultSet(connectionInfo,
                    InfoUtilities.convertToMetaInfos(metadataSource.getColumns(
                            null, "INFORMATION_SCHEMA", "db", null)));

            // The db privileges handler is built from connectionInfo instead of metaFactory. It
            // gets the parser but no filters.
            statementHandler.setParser(parser);
            statementHandler.execute();
        } else if (StringUtils3.equalsIgnoreCase("tables_priv", tableName)) {
            // table privileges
            statementHandler = new EmptyMetaTable(InfoUtilities.convertToMetaInfos(
                        metadataSource.getColumns(null,
                            "INFORMATION_SCHEMA", "tables_priv", null)));
        } else if (StringUtils3.equalsIgnoreCase("columns_priv", tableName)) {
            // columns_priv and procs_priv, like tables_priv, are layout-only handlers.
            statementHandler = new EmptyMetaTable(InfoUtilities.convertToMetaInfos(
                        metadataSource.getColumns(null,
                            "INFORMATION_SCHEMA", "columns_priv", null)));
        } else if (StringUtils3.equalsIgnoreCase("procs_priv", tableName)) {
            statementHandler = new EmptyMetaTable(InfoUtilities.convertToMetaInfos(
                        metadataSource.getColumns(null,
                            "INFORMATION_SCHEMA", "procs_priv", null)));
        } else if (StringUtils3.equalsIgnoreCase("proc", tableName)) {
            // proc receives the parser and the database filter, mirroring ROUTINES.
            statementHandler = new ProcedureTable(metaFactory,
                    InfoUtilities.convertToMetaInfos(metadataSource.getColumns(
                            null, "INFORMATION_SCHEMA", "proc", null)));

            statementHandler.setParser(parser);
            statementHandler.setTableAlias(database);
            statementHandler.execute();
        } else if (StringUtils3.equalsIgnoreCase("CHARACTER_SETS", tableName)) {
            // CHARACTER_SETS and COLLATIONS are built from the layout alone, with no parser and no
            // execute call.
            statementHandler = new CharacterSetsTable(InfoUtilities.convertToMetaInfos(
                        metadataSource.getColumns(null,
                            "INFORMATION_SCHEMA", "CHARACTER_SETS", null)));
        } else if (StringUtils3.equalsIgnoreCase("COLLATIONS", tableName)) {
            statementHandler = new CollationResultSet(InfoUtilities.convertToMetaInfos(
                        metadataSource.getColumns(null,
                            "INFORMATION_SCHEMA", "COLLATIONS", null)));
        } else if (customTables.containsKey(StringUtils3.toLookupKey(tableName))) {
            // The custom definitions are checked only after every built-in name fails to match, so
            // an entry named like a built-in table, for example "tables", is never used. The same
            // shared instance is returned for every query.
            statementHandler = customTables.get(StringUtils3.toLookupKey(tableName));
        }

        // A table name matching neither a built-in nor a custom entry ends in an exception quoting
        // the query. It uses the original text, or rebuilds the statement with the MySQL builder
        // when that text is null or empty.
        if (null == statementHandler) {
            String queryText = parser.getOriginal();

            if (StringUtils3.isNullOrEmpty(queryText)) {
                queryText = new MySQLSqlBuilder().build(parser.getStatement());
            }

            throw ErrorFactory4.createException("INFORMATION_SCHEMA",
                "The SQL statement \'{0}\' is not supported.",
                new Object[] { queryText });
        }

        // Both setters run on every handler, including the shared custom instances, so those
        // instances keep the values from the latest query.
        statementHandler.setRowHandler(logger);
        statementHandler.setQueryText(this.connectionId);

        try {
            // On success a level-2 entry records the query, the rows affected and the elapsed
            // milliseconds, for example "... 3 affected results (12 ms)". Nothing is logged when
            // logger is null.
            IResultSet result = statementHandler.getResultSet();

            if (logger != null) {
                logger.log(
                    2, this.connectionId,
                    ErrorMessages3.format(
                        "The {0} was successful: {1} affected results ({2} ms).",
                        new Object[] {
                            "system query [" +
                            SqlStatementRouter.normalizeLineBreaks(originalQuery) +
                            "]", Integer.valueOf(result.getRowsAffected()),
                            Long.valueOf(System.currentTimeMillis() - start)
                        }));
            }

            return result;
        } catch (Exception ex) {
            // Failures are logged at level 0 with the error name and message. The same exception
            // is then rethrown unchanged.
            if (logger != null) {
                logger.log(
                    0, this.connectionId,
                    ErrorMessages3.format("The {0} failed. Error: {1}.",
                        new Object[] {
                            "system query [" +
                            SqlStatementRouter.normalizeLineBreaks(originalQuery) +
                            "]",
                            StringUtils3.getErrorName(ex) + " - " +
                            StringUtils3.getErrorMessage(ex)
                        }));
            }
            throw ex;
        }
    }

    /**
     * Connection testing, connecting and disconnecting do nothing here.
     */
    @Override
    public void testConnection() throws Exception {
    }

    @Override
    public void connect() throws Exception {
    }

    @Override
    public void disconnect() throws Exception {
    }

    @Override
    public IDataAccess getNext() throws Exception {
        // Always returns null.
        return null;
    }

    /**
     * Cancelling has no effect; the method body is empty.
     */
    @Override
    public void cancelQuery(IDataStatement stmt) throws Exception {
    }
}
