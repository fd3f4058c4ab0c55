/*
 * Wraps another IDataAccess layer and forwards nearly every call to it, answering with empty
 * arrays, null, true or 0 when there is no next layer. executeQuery is where it adds its own work.
 * Some queries go straight through, and unions are reshaped from the next layer's metadata.
 * Selects are rewritten by rewriteQuery, have their parameters bound, and are run by the next
 * layer. The result is then shaped by ResultSetBuilder2 against the original statement.
 */
package JalraTor;

import cdata.sql.CatalogInfo;
import cdata.sql.ColumnInfo;
import cdata.sql.DbOptions;
import cdata.sql.ForeignKeyInfo;
import cdata.sql.IDataAccess;
import cdata.sql.IDataConnection;
import cdata.sql.IDataStatement;
import cdata.sql.IFunctionResolver;
import cdata.sql.IResultSet;
import cdata.sql.IndexInfo;
import cdata.sql.NormalizationOptionBuilder;
import cdata.sql.NormalizationOptions;
import cdata.sql.PreparedResult;
import cdata.sql.PrimaryKeyInfo;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SQLQuery;
import cdata.sql.SchemaInfo;
import cdata.sql.SpInfo;
import cdata.sql.SpParameterInfo;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlColumnMeta;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlParser;
import cdata.sql.SqlPassThroughStatement;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlSelectUnionStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlSubQueryColumn;
import cdata.sql.SqlTable;
import cdata.sql.TableInfo;

public class PassthroughDataAccess implements IDataAccess
{
    /**
     * May be null, so every forwarding method checks it first.
     */
    protected IDataAccess next;
    /**
     * The constructor casts the given connection, so it must be an ExtendedDataConnection.
     */
    protected ExtendedDataConnection connection;
    private boolean passthroughQuery;
    
    public PassthroughDataAccess(final IDataConnection dataConnection, final IDataAccess next) {
        super();
        this.connection = (ExtendedDataConnection)dataConnection;
        this.next = next;
        // Read once here, so later changes to the QueryPassthrough property do not affect this
        // instance.
        this.passthroughQuery = this.connection.getBooleanProperty("QueryPassthrough", false);
    }
    
    @Override
    public boolean getAutoCommit() throws Exception {
        if (this.next != null) {
            return this.next.getAutoCommit();
        }
        return true;
    }
    
    @Override
    public void setAutoCommit(final boolean autoCommit) throws Exception {
        if (this.next != null) {
            this.next.setAutoCommit(autoCommit);
        }
    }
    
    @Override
    public void beginTransaction() throws Exception {
        if (this.next != null) {
            this.next.beginTransaction();
        }
    }
    
    @Override
    public void commitTransaction() throws Exception {
        if (this.next != null) {
            this.next.commitTransaction();
        }
    }
    
    @Override
    public void rollbackTransaction() throws Exception {
        if (this.next != null) {
            this.next.rollbackTransaction();
        }
    }
    
    @Override
    public int getIsolationLevel() throws Exception {
        if (this.next != null) {
            return this.next.getIsolationLevel();
        }
        return 0;
    }
    
    @Override
    public void setIsolationLevel(final int isolationLevel) throws Exception {
        if (this.next != null) {
            this.next.setIsolationLevel(isolationLevel);
        }
    }
    
    /**
     * Unlike the other lifecycle calls, reset does nothing and is not forwarded.
     */
    @Override
    public void reset() throws Exception {
    }
    
    @Override
    public CatalogInfo[] getCatalogs() throws Exception {
        if (this.next != null) {
            return this.next.getCatalogs();
        }
        return new CatalogInfo[0];
    }
    
    @Override
    public SchemaInfo[] getSchemas(final String catalogName) throws Exception {
        if (this.next != null) {
            return this.next.getSchemas(catalogName);
        }
        return new SchemaInfo[0];
    }
    
    @Override
    public TableInfo[] getTables(final String catalogName, final String schemaName, final String tableName, final String[] types) throws Exception {
        if (this.next != null) {
            return this.next.getTables(catalogName, schemaName, tableName, types);
        }
        return new TableInfo[0];
    }
    
    @Override
    public ColumnInfo[] getColumns(final String catalogName, final String schemaName, final String tableName, final String columnName) throws Exception {
        if (this.next != null) {
            return this.next.getColumns(catalogName, schemaName, tableName, columnName);
        }
        return new ColumnInfo[0];
    }
    
    /**
     * Without a next layer this returns null rather than an empty array, as do getForeignKeys,
     * createStatement and prepareQuery.
     */
    @Override
    public PrimaryKeyInfo[] getPrimaryKeys(final String catalogName, final String schemaName, final String tableName) throws Exception {
        if (this.next != null) {
            return this.next.getPrimaryKeys(catalogName, schemaName, tableName);
        }
        return null;
    }
    
    @Override
    public ForeignKeyInfo[] getForeignKeys(final String catalogName, final String schemaName, final String tableName, final int foreignKeyType) throws Exception {
        if (this.next != null) {
            return this.next.getForeignKeys(catalogName, schemaName, tableName, foreignKeyType);
        }
        return null;
    }
    
    @Override
    public IndexInfo[] getIndexes(final String catalogName, final String schemaName, final String tableName) throws Exception {
        if (this.next != null) {
            return this.next.getIndexes(catalogName, schemaName, tableName);
        }
        return new IndexInfo[0];
    }
    
    @Override
    public SpInfo[] getProcedures(final String catalogName, final String schemaName, final String procedureName) throws Exception {
        if (this.next != null) {
            return this.next.getProcedures(catalogName, schemaName, procedureName);
        }
        return new SpInfo[0];
    }
    
    @Override
    public SpInfo[] getFunctions(final String catalogName, final String schemaName, final String functionName) throws Exception {
        if (this.next != null) {
            return this.next.getFunctions(catalogName, schemaName, functionName);
        }
        return new SpInfo[0];
    }
    
    @Override
    public SpParameterInfo[] getFunctionParameters(final String catalogName, final String schemaName, final String functionName) throws Exception {
        if (this.next != null) {
            return this.next.getFunctionParameters(catalogName, schemaName, functionName);
        }
        return new SpParameterInfo[0];
    }
    
    @Override
    public SpParameterInfo[] getProcedureParameters(final String catalogName, final String schemaName, final String procedureName) throws Exception {
        if (this.next != null) {
            return this.next.getProcedureParameters(catalogName, schemaName, procedureName);
        }
        return new SpParameterInfo[0];
    }
    
    @Override
    public IDataStatement createStatement(final SQLQuery sqlQuery) throws Exception {
        if (this.next != null) {
            return this.next.createStatement(sqlQuery);
        }
        return null;
    }
    
    @Override
    public PreparedResult prepareQuery(final IDataStatement dataStmt) throws Exception {
        if (this.next != null) {
            return this.next.prepareQuery(dataStmt);
        }
        return null;
    }
    
    /**
     * Takes one of three paths: straight pass-through, union handling, or rewrite, execute and
     * reshape. With QueryPassthrough false, a select with a subquery column is rewritten and run
     * by the next layer. Its subquery column is then replaced by a plain column named by its alias
     * before the result is reshaped.
     */
    @Override
    public IResultSet executeQuery(final IDataStatement dataStmt, final QueryParameterCollection querySet, final int queryKind) throws Exception {
        final SQLQuery query = dataStmt.getQuery();
        // Pass-through needs command type 1, a next layer, and any one of the connection setting,
        // the statement's own flag or a pass-through statement; the result is then returned
        // untouched.
        if (query.getCommandType() == 1 && (this.passthroughQuery || dataStmt.getQueryPassThrough() || query.getQuery().getStatement() instanceof SqlPassThroughStatement) && this.next != null) {
            return this.next.executeQuery(dataStmt, querySet, queryKind);
        }
        final SqlParser query2 = query.getQuery();
        // Unions skip rewriting and parameter binding here.
        if (query2.getSelect() instanceof SqlSelectUnionStatement) {
            return this.executeUnion(dataStmt, querySet, queryKind);
        }
        // Statements without a select keep the original parser and are sent on unchanged.
        SqlParser rewriteQuery = query2;
        if (query2.getSelect() != null) {
            rewriteQuery = rewriteQuery(query2);
            // Parameters are bound into the rewritten parser, using the connection's date formats,
            // unless the query kind says to skip binding.
            if (!QueryKind.skipsParameterBinding(queryKind)) {
                CriteriaUtil.applyParameters(rewriteQuery, querySet, this.connection.getDateFormats());
            }
            // The statement must carry the rewritten query before the next layer runs it.
            dataStmt.getQuery().setQuery(rewriteQuery);
        }
        IResultSet executeQuery = null;
        if (this.next != null) {
            executeQuery = this.next.executeQuery(dataStmt, querySet, queryKind);
        }
        try {
            final SqlStatement statement = query2.getStatement();
            SqlTable table = null;
            if (statement != null) {
                table = statement.getTable();
            }
            if (table == null) {
                table = SqlTable.createBuilder("").build();
            }
            // Non-select statements return the next layer's result as is, which is null when there
            // is no next layer.
            if (query2.getSelect() == null) {
                return executeQuery;
            }
            SqlParser sqlParser = null;
            // Wildcard expansion starts from the original parser and the next layer's result, and
            // the expanded version is used only when it differs.
            if ((rewriteQuery.getSelect() != null && rewriteQuery.getSelect().isAsteriskQuery()) || (query2.getSelect() != null && query2.getSelect().isAsteriskQuery())) {
                final SqlParser resolved = SqlWildcardResolver.expandWildcards(query2, executeQuery);
                if (!resolved.equals(query2)) {
                    sqlParser = resolved;
                }
            }
            // Reshaping uses the original or expanded statement, not the rewritten one, so the
            // output columns follow what the caller wrote.
            final SqlParser sqlParser2 = (sqlParser != null) ? sqlParser : query2;
            if (sqlParser2.getStatement() instanceof SqlQueryStatement) {
                final SqlCollection columns = sqlParser2.getStatement().getColumns();
                // Subquery columns are replaced in place by plain columns that keep only their
                // alias.
                for (int i = 0; i < columns.size(); ++i) {
                    final SqlColumn sqlColumn = (SqlColumn)columns.get(i);
                    if (sqlColumn instanceof SqlSubQueryColumn) {
                        columns.set(i, new SqlGeneralColumn(sqlColumn.getAlias()));
                    }
                }
            }
            // Passes the connection's SourceResolvesAliases option, default false, as the
            // builder's flag, where executeUnion always passes true.
            return new ResultSetBuilder2(this.connection, executeQuery).applyStatement(new SqlFormulaBuilder(), sqlParser2.getStatement(), this.connection.getBooleanOption(DbOptions.SourceResolvesAliases, false)).getResultSet();
        }
        catch (Exception ex) {
            // On any failure the next layer's result set is closed, errors from close are ignored,
            // and the original exception is rethrown.
            if (executeQuery != null) {
                try {
                    executeQuery.close();
                }
                catch (Exception ex2) {}
            }
            throw ex;
        }
    }
    
    @Override
    public void testConnection() throws Exception {
        if (this.next != null) {
            this.next.testConnection();
        }
    }
    
    @Override
    public void connect() throws Exception {
        if (this.next != null) {
            this.next.connect();
        }
    }
    
    @Override
    public void disconnect() throws Exception {
        if (this.next != null) {
            this.next.disconnect();
        }
    }
    
    @Override
    public IDataAccess getNext() throws Exception {
        return this.next;
    }
    
    @Override
    public void cancelQuery(final IDataStatement dataStatement) throws Exception {
        if (this.next != null) {
            this.next.cancelQuery(dataStatement);
        }
    }
    
    /**
     * Returns the input object itself when none of the three modifiers changed anything, and
     * otherwise a normalized clone. Order matters: select columns first, then alias resolution,
     * then function rewriting. Any failure is rethrown as a ConnectorException with context
     * "FuncAliasContext". Expects getSelect() to be non-null.
     */
    public SqlParser rewriteQuery(final SqlParser sqlParser) throws Exception {
        // The modifiers work on a clone, so the caller's parser is untouched whenever the original
        // is returned.
        final SqlParser sqlParser2 = (SqlParser)sqlParser.clone();
        // The connection picks the function resolver for this particular statement.
        final IFunctionResolver functionResolver = this.connection.getFunctionResolver(sqlParser2.getStatement());
        final UnnamedColumnAliaser selectColumnModifier = new UnnamedColumnAliaser();
        final ColumnAliasResolver columnAliasResolver = new ColumnAliasResolver(sqlParser2, this.connection.getBooleanOption(DbOptions.SourceResolvesAliases, false));
        final ColumnModifier columnModifier = new ColumnModifier(functionResolver, sqlParser2);
        try {
            // The three calls are separate statements, so every modifier runs even when an earlier
            // one changed nothing.
            final boolean modify = selectColumnModifier.modify(sqlParser2);
            final boolean modify1 = columnAliasResolver.modify(sqlParser2);
            final boolean modify2 = columnModifier.modify(sqlParser2);
            if (!modify && !modify1 && !modify2) {
                return sqlParser;
            }
            final NormalizationOptionBuilder normalizationOptionBuilder = new NormalizationOptionBuilder();
            normalizationOptionBuilder.config(NormalizationOptions.FixUniqueAlias, true);
            sqlParser2.normalize(normalizationOptionBuilder.build(), null);
            return sqlParser2;
        }
        catch (Exception ex) {
            throw new ConnectorException("FuncAliasContext", StringUtils3.getMessage(ex), ex);
        }
    }
    
    /**
     * Runs the whole union through the next layer, then describes its result as one SELECT with a
     * column per metadata entry. A column is qualified by catalog, schema and table alias when a
     * table alias exists, and each carries its metadata. A next layer is required, because its
     * result supplies that metadata.
     */
    private IResultSet executeUnion(final IDataStatement dataStatement, final QueryParameterCollection querySet, final int n) throws Exception {
        IResultSet executeQuery = null;
        final SqlParser query = dataStatement.getQuery().getQuery();
        if (this.next != null) {
            executeQuery = this.next.executeQuery(dataStatement, querySet, n);
        }
        final SqlCollection list = new SqlCollection();
        for (final ColumnInfo columnInfo : executeQuery.getMetadata()) {
            final SqlGeneralColumn sqlGeneralColumn = (StringUtils3.isNullOrEmpty(columnInfo.getTableAlias()) ? new SqlGeneralColumn(columnInfo.getColumnName(), columnInfo.getColumnAlias()) : new SqlGeneralColumn(SqlTable.createBuilder(columnInfo.getCatalogName(), columnInfo.getSchemaName(), columnInfo.getTableAlias()).build(), columnInfo.getColumnName(), columnInfo.getColumnAlias()));
            sqlGeneralColumn.setMetadata(new SqlColumnMeta(columnInfo));
            list.add(sqlGeneralColumn);
        }
        final SqlSelectStatement sqlSelectStatement = new SqlSelectStatement(null);
        sqlSelectStatement.setColumns(list);
        final SqlTable table = query.getStatement().getTable();
        SqlTable table2 = null;
        // A union with no table gets a placeholder table named DUMMY; otherwise the table is
        // cloned so the new statement does not share the original's object.
        if (table == null) {
            table2 = SqlTable.createBuilder("DUMMY").build();
        }
        else {
            table2 = (SqlTable)table.clone();
        }
        sqlSelectStatement.setTable(table2);
        return new ResultSetBuilder2(this.connection, executeQuery).applyStatement(new SqlFormulaBuilder(), sqlSelectStatement, true).getResultSet();
    }
}
