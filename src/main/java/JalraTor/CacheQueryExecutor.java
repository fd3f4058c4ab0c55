/*
 * Runs a parsed query against a data access and, for SELECT statements, rewrites the query before
 * sending it and rebuilds the returned rows. The select path resolves wildcards from column lists
 * cached per source table, normalizes, swaps special JSON and XML function columns for their
 * column arguments, then shortens aliases and qualifies schemas on a copy sent to the source. The
 * normalized statement, not the sent copy, shapes the final result through ColumnMetaResolver and
 * ResultSetBuilder2. An access set with setDataAccess wins; otherwise prepare opens one this
 * object owns, and close disconnects only that one.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.IDataAccess;
import cdata.sql.IFunctionResolver;
import cdata.sql.IResultSet;
import cdata.sql.NormalizationOption;
import cdata.sql.SQLQuery;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlParser;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlUtilities;
import cdata.sql.StatementType;

import java.util.Hashtable;

/**
 * Execute a CACHE QUERY statement, materializing results locally when possible.
 *
 * <p>For queries without a source SELECT, executes directly.
 * For SELECT queries, caches the results in local storage.</p>
 */
public class CacheQueryExecutor extends BaseStatement2 {

    protected static final IFunctionResolver functionResolver = new ServerSideFunctionResolver();

    /**
     * A formula column with one of these names, matched without case, is replaced by its column
     * arguments.
     */
    public static final String[] SPECIAL_FUNCTIONS = { "JSON_EXTRACT", "JSON_AVG", "JSON_COUNT", "JSON_MAX",
            "JSON_MIN", "JSON_SUM", "XML_EXTRACT", "EXPR" };

    private CacheConfig cacheConfig;
    /**
     * Opened by prepare only when no external access exists; disconnected and cleared by close.
     */
    private IDataAccess ownAccess;
    private IDataAccess externalAccess;
    private SqlParser normalizedParser;
    /**
     * Built once by getTableCache and reused afterwards.
     */
    private Hashtable<String, CachedColumns> columnsByTable;
    /**
     * When false, no source column metadata is read and the resolver gets null.
     */
    private boolean useSchemaInfo = true;

    // -- Public API --

    /**
     * Sets an external data access to use for source queries.
     */
    public void setDataAccess(IDataAccess access) {
        // Must be set before prepare, or prepare opens its own access.
        this.externalAccess = access;
    }

    /**
     * Disables schema metadata usage during column resolution.
     */
    public void disableSchemaInfo() {
        this.useSchemaInfo = false;
    }

    /** {@inheritDoc} */
    @Override
    public void close() throws Exception {
        if (ownAccess != null) {
            ownAccess.disconnect();
        }
        ownAccess = null;
        super.close();
    }

    // -- Template methods --

    /**
     * Returns column information for all source tables referenced by the query.
     */
    @Override
    protected Hashtable<String, CachedColumns> getTableCache() throws Exception {
        // Keys are lowercased bare table names, so two sources with the same name share one entry,
        // the later replacing the earlier. Missing catalog or schema fall back to the connection's
        // defaults, and tables without columns are left out.
        if (columnsByTable == null) {
            Hashtable cache = new Hashtable();

            for (SqlTable t : SqlUtilities.getSourceTables(parser.getStatement())) {
                String catalog = t.getCatalog();
                String schema = t.getSchema();
                String objectName = t.getName();

                if (catalog == null) {
                    catalog = connection.getCatalogName();
                }
                if (schema == null) {
                    schema = connection.getSchemaName();
                }

                // Needs a data access, so prepare must have run unless setDataAccess was called.
                ColumnInfo[] columns = getDataAccess2().getColumns(catalog, schema, objectName, null);

                if (columns == null || columns.length <= 0) {
                    continue;
                }

                cache.put(t.getName().toLowerCase(), new CachedColumns(columns));
            }

            columnsByTable = cache;
        }

        return columnsByTable;
    }

    /**
     * Throws if connection lacks CACHE QUERY capability or query is invalid.
     */
    @Override
    protected void verifyPassthrough() throws Exception {
        super.verifyPassthrough();

        if (checkPassthrough && !connection.hasCapability(128)) {
            throw createOperationException("CacheQueryStatement", "CACHE QUERY");
        }

        if (parser == null) {
            throw ErrorFactory4.create("ExecutionException", "Invalid query [{0}].", new Object[] { "<NULL>" });
        }

        // A SELECT whose statement failed to parse is reported with the original text.
        if (parser.getStatementType() == StatementType.SELECT && parser.getStatement() == null) {
            throw ErrorFactory4.create("ExecutionException", "Invalid query [{0}].",
                    new Object[] { parser.getOriginal() });
        }
    }

    /**
     * Initializes cache configuration and creates a data access connection.
     */
    @Override
    protected void prepare() throws Exception {
        // Settings are re-read on every prepare, while the owned access is opened only once.
        cacheConfig = connection.getCacheConfig();

        if (externalAccess == null && ownAccess == null) {
            ownAccess = connection.getDataAccess(true);
            ownAccess.connect();
        }
    }

    /**
     * Executes the cache query, routing to raw or cached execution based on statement type.
     */
    @Override
    protected IResultSet executeQuery3() throws Exception {
        // Only a SqlSelectStatement takes the rewrite path; anything else goes to the source
        // unchanged.
        if (parser.getSelect() instanceof SqlSelectStatement)
            return this.executeCachedQuery();
        else
            return this.executeRawQuery();
    }

    /**
     * Stores the result set in the local cache after wrapping.
     */
    @Override
    protected IResultSet wrapResultSet(IResultSet resultSet) throws Exception {
        resultSet = super.wrapResultSet(resultSet);
        connection.getLastResult().recordExecution(this.getTable2(), parser, resultSet);
        return resultSet;
    }

    // -- Private helpers --

    private IResultSet executeRawQuery() throws Exception {
        // The parser, result set type, parameters and execution mode pass through without
        // rewriting.
        statement = this.getDataAccess2().createStatement(new SQLQuery(parser, resultSetType, null, null));

        return this.getDataAccess2().executeQuery(statement, parameters, executionMode);
    }

    private IResultSet executeCachedQuery() throws Exception {
        getTableCache();

        // Without columns for any source table, wildcards cannot be resolved.
        if (columnsByTable == null || columnsByTable.size() == 0)
            throw ErrorFactory4.create("ExecutionException", "Unable to get schema.", new Object[0]);

        this.normalizedParser = SqlWildcardResolver.resolveNestedQueries(parser, columnsByTable, null);
        SqlParser.normalize(normalizedParser, this.connection,
                NormalizationOption.buildNormalizationOption(new String[] { "FormulaAlias" }));

        // The local parser shadows the field: from here it is the expanded copy, while the field
        // keeps the original.
        SqlParser parser = expandFormulaColumns(normalizedParser);
        // Alias limits and schema qualification touch only the query sent; column resolution uses
        // the expanded and normalized statements.
        SqlParser queryParser = applySchemaFilter(
                applyLimit((SqlParser) parser.clone(), this.cacheConfig.maxAliasLength,
                        this.cacheConfig.keepAliasVowels),
                connection.getSchemaName());

        statement = getDataAccess2().createStatement(new SQLQuery(queryParser, 1, null, null));

        IResultSet resultSet = getDataAccess2().executeQuery(statement, this.parameters, executionMode);
        ColumnInfo[] sourceColumns = null;

        if (useSchemaInfo) {
            // A failed metadata read leaves sourceColumns null, as if schema info were disabled.
            try {
                ColumnMetaInfoReader reader = new ColumnMetaInfoReader(connection, normalizedParser.getStatement());
                sourceColumns = reader.getColumnMetaInfos().toArray(new ColumnInfo[0]);
            } catch (Exception ignored) {
            }
        }

        FunctionFormulaBuilder exprColumnBuilder = new FunctionFormulaBuilder();

        ColumnMetaResolver columnResolver = new ColumnMetaResolver(
                normalizedParser.getStatement().getColumns(),
                parser.getStatement().getColumns(),
                sourceColumns,
                resultSet.getMetadata());

        ResultSetBuilder2 builder = new ResultSetBuilder2(connection, resultSet);
        return builder.applyStatementOrdered(exprColumnBuilder, columnResolver, normalizedParser.getStatement(), true)
                .getResultSet();
    }

    /**
     * Null when neither setDataAccess nor prepare supplied an access.
     */
    private IDataAccess getDataAccess2() {
        return externalAccess == null ? ownAccess : externalAccess;
    }

    /**
     * A JSON_EXTRACT column with column argument doc contributes doc and drops its non-column
     * arguments; other formula columns and plain columns stay as they are.
     */
    private static SqlParser expandFormulaColumns(SqlParser parser) throws Exception {
        SqlCollection columns = new SqlCollection();

        for (SqlColumn column : parser.getStatement().getColumns()) {
            if (column instanceof SqlFormulaColumn) {
                SqlFormulaColumn formulaColumn = (SqlFormulaColumn) column;
                String name = formulaColumn.getColumnName();
                SqlCollection params = formulaColumn.getParameters();
                boolean addSelf = true;

                for (int i = 0; i < SPECIAL_FUNCTIONS.length; i++) {
                    if (!StringUtils3.equalsIgnoreCase(SPECIAL_FUNCTIONS[i], name))
                        continue;

                    for (SqlExpression e : (SqlCollection<SqlExpression>) params) {
                        if (e instanceof SqlColumn) {
                            columns.add((SqlColumn) e);
                        }
                    }

                    // A matching name always suppresses the formula column, even when it has no
                    // column arguments and so contributes nothing.
                    addSelf = false;
                }

                if (addSelf) {
                    columns.add(column);
                }
            } else {
                columns.add(column);
            }
        }

        parser = (SqlParser) parser.clone();
        parser.getStatement().setColumns(columns);
        return parser;
    }

    /**
     * Skipped only when maxLength is zero or less and removeVowels is true: 0 with true returns
     * the parser unchanged, while 30 with true gives maximum length 30 and vowel removal off,
     * since the generator gets the negated flag.
     */
    private static SqlParser applyLimit(SqlParser parser, int maxLength, boolean removeVowels) throws Exception {
        boolean enabled = !(maxLength <= 0 && removeVowels);

        if (enabled) {
            parser = (SqlParser) parser.clone();

            AliasGenerator gen = new AliasGenerator();
            gen.setMaxLength(maxLength);
            gen.setRemoveVowels(!removeVowels);
            gen.modify(parser);
        }

        return parser;
    }

    private static SqlParser applySchemaFilter(SqlParser parser, String defaultSchema) throws Exception {
        // Runs only with a non-blank default schema; no default catalog is applied.
        if (!StringUtils3.isBlank(defaultSchema)) {
            parser = (SqlParser) parser.clone();

            SchemaFilterModifier modifier = new SchemaFilterModifier();
            modifier.setQualifyFlags(7);
            modifier.setDefaultCatalog(null);
            modifier.setDefaultSchema(defaultSchema);
            modifier.modify(parser);
        }

        return parser;
    }
}
