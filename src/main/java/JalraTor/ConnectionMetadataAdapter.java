/*
 * Lets DataProviderBase callers browse metadata and run SQL through a ConnectionContext.
 * Connection lifecycle and most catalog calls pass straight through, while table and view lookups
 * first build lookup flags. Preparing a statement creates it through the connection's statement
 * factory and runs it once in execution mode 2 to capture result metadata. It then collects the
 * statement's parameters into a ParsedStatement, which executePrepared later runs with the
 * caller's values.
 */
package JalraTor;

import cdata.sql.CatalogInfo;
import cdata.sql.ColumnInfo;
import cdata.sql.DbOptions;
import cdata.sql.IBatchOperationMgr;
import cdata.sql.IResultSet;
import cdata.sql.ITableTypeExtension;
import cdata.sql.InfoUtilities;
import cdata.sql.MetaInfo;
import cdata.sql.QueryParameter;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SchemaInfo;
import cdata.sql.SpInfo;
import cdata.sql.SpParameterInfo;
import cdata.sql.SqlParser;
import cdata.sql.SqlValueExpression;
import cdata.sql.StatementType;
import cdata.sql.TableInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapts a ConnectionContext connection to the DataProviderBase interface, mostly by
 * delegating each call.
 */
class ConnectionMetadataAdapter extends DataProviderBase {

    private ConnectionContext connection;

    public ConnectionMetadataAdapter(ConnectionContext connection, String providerName, String providerMajorVersion)
    {
        super(providerName, providerMajorVersion);
        this.connection = connection;
    }

    @Override
    public void connect() throws Exception
    {
        this.connection.connect();
    }

    @Override
    public void disconnect() throws Exception
    {
        this.connection.disconnect();
    }

    @Override
    public void reset() throws Exception
    {
        this.connection.reset();
    }

    @Override
    public CatalogInfo[] getCatalogs() throws Exception
    {
        return this.connection.getCatalogs();
    }

    @Override
    public SchemaInfo[] getSchemas(String catalog) throws Exception
    {
        return this.connection.getSchemas(catalog);
    }

    @Override
    public TableInfo[] getTables(String catalog, String schema, String tableName) throws Exception
    {
        // useCache follows the ExpandCatalogSchemas option and defaults to true when unset; the
        // lookup is forward-only. getViews repeats this and differs only in asking for view types.
        ConnectionFlags2 connectionFlags = new ConnectionFlags2();
        connectionFlags.useCache = this.connection.getBooleanOption(DbOptions.ExpandCatalogSchemas, true);
        connectionFlags.forwardOnly = true;

        ITableTypeExtension tableTypeExtension = this.connection.getTableTypeExtension();

        return this.connection.findTables(catalog, schema, tableName, tableTypeExtension.getTableTypes(), connectionFlags);
    }

    @Override
    public TableInfo[] getViews(String catalog, String schema, String tableName) throws Exception
    {
        ConnectionFlags2 connectionFlags = new ConnectionFlags2();
        connectionFlags.useCache = this.connection.getBooleanOption(DbOptions.ExpandCatalogSchemas, true);
        connectionFlags.forwardOnly = true;

        ITableTypeExtension tableTypeExtension = this.connection.getTableTypeExtension();

        return this.connection.findTables(catalog, schema, tableName, tableTypeExtension.getViewTypes(), connectionFlags);
    }

    @Override
    public ColumnInfo[] getColumns(String catalog, String schema, String tableName) throws Exception
    {
        return this.connection.getColumns(catalog, schema, tableName);
    }

    @Override
    public SpParameterInfo[] getProcedureParameters(String catalog, String schema, String procName) throws Exception
    {
        return this.connection.getProcedureParameters(catalog, schema, procName);
    }

    @Override
    public SpInfo[] getProcedures(String catalog, String schema) throws Exception
    {
        return this.connection.getProcedures(catalog, schema, null);
    }

    @Override
    public ParsedStatement prepareStatement(SqlParser oldStmt) throws Exception
    {
        BaseStatement2 sqlStmt = this.connection.getStatementFactory().createStatement(this.connection, oldStmt);

        // The flag passed on is true only for SELECT statements.
        ParsedStatement  stmt = new ParsedStatement(oldStmt.getStatementType() == StatementType.SELECT);
        stmt.setStatement(sqlStmt);
        // getMetaInfos executes the statement once in mode 2 and then resets it to mode 0, so the
        // stored statement is in mode 0 when executePrepared later runs it.
        stmt.setMetaInfos(getMetaInfos(sqlStmt));
        stmt.setParameters(getQueryParameters(sqlStmt));
        return stmt;
    }

    @Override
    public IResultSet executePrepared(ParsedStatement prepStmt, QueryParameterCollection parameters) throws Exception
    {
        // The cast holds because prepareStatement stores a BaseStatement2; a ParsedStatement
        // holding another type fails here with ClassCastException.
        BaseStatement2 prepStmtObj = (BaseStatement2)prepStmt.getStatement();

        return prepStmtObj.execute(parameters);
    }

    @Override
    public IResultSet executeQuery(SqlParser sqlStmtText, QueryParameterCollection parameters, int maxRows) throws Exception
    {
        // Builds through a new SqlStatementFactory rather than the connection's own factory used
        // by prepareStatement; each call creates and executes a fresh statement.
        BaseStatement2 sqlStmt = new SqlStatementFactory().createStatement(this.connection, sqlStmtText);
        return sqlStmt.execute(parameters);
    }

    @Override
    public int executeUpdate(SqlParser sqlStmtText, QueryParameterCollection parameters) throws Exception
    {
        BaseStatement2 sqlStmt = new SqlStatementFactory().createStatement(this.connection, sqlStmtText);
        IResultSet rs = sqlStmt.execute(parameters);

        // The finally closes the result set even when reading the affected-row count throws, so
        // only the count leaves this method.
        try
        {
            return rs.getRowsAffected();
        }
        finally
        {
            rs.close();
        }
    }

    @Override
    public IResultSet executeQueryText(String sqlStmtText, QueryParameterCollection parameters) throws Exception
    {
        BaseStatement2 sqlStmt = this.connection.getStatementFactory().createStatement(this.connection, 4, sqlStmtText);

        // Unnamed parameters get names by position from the connection's parameter metadata for
        // this text, while named ones are kept as given. The metadata is fetched at most once, on
        // the first unnamed parameter; e.g. for [named, unnamed] it is fetched at i = 1 and the
        // second parameter takes getParameterName2(1). Null or empty collections skip the lookup.
        if (null != parameters && 0 < parameters.size()) {

            ProcedureParameters procParms = null;

            for (int i=0; i<parameters.size() ; i++) {
                QueryParameter parameter = parameters.get(i);

                if (null == parameter.getName()) {

                    if (null == procParms) {
                        // get parameters metadata
                        procParms =  this.connection.getParameterMetadata(null, null, sqlStmtText);
                    }

                    parameter.setName(procParms.getParameterName2(i));
                }
            }
        }

        return sqlStmt.execute(parameters);
    }

    @Override
    public SqlParser transformQuery(SqlParser stmtIn,
                                    QueryParameterCollection parameters) throws Exception {
        // Returns the statement unchanged and ignores parameters.
        return stmtIn;
    }

    @Override
    public IBatchOperationMgr getBatchManager() throws Exception
    {
        // batch operations are not supported
        return null;
    }

    //-----------------------------------------------------------------
    // Utils
    //-----------------------------------------------------------------

    private static MetaInfo[] getMetaInfos(BaseStatement2 stmt) throws Exception {
        // Runs the statement in execution mode 2 only to read its result metadata. The finally
        // resets mode 0 and closes the result set even when execution or conversion fails, so the
        // statement is not left in mode 2.
        IResultSet rs = null;

        try {
            stmt.setExecutionMode(2);
            rs = stmt.executeQuery3();
            return InfoUtilities.convertToMetaInfos(rs.getMetadata());
        }
        finally {
            stmt.setExecutionMode(0);

            if (null != rs) {
                rs.close();
            }
        }
    }

    /**
     * Returns an empty array when the parser holds no statement. Otherwise it yields one
     * QueryParameter per parameter expression, in list order, named from the expression and with a
     * null value; non-parameter expressions are skipped.
     */
    private static QueryParameter[] getQueryParameters(BaseStatement2 stmt) throws Exception {
        if(stmt.getParser().getStatement() == null) {
            return new QueryParameter[0];
        }

        List<QueryParameter> parsedParms = new ArrayList<>();

        for (SqlValueExpression parm : stmt.getParser().getStatement().getParameterList()) {
            if (parm.isParameter()) {
                parsedParms.add(new QueryParameter(parm.getParameterName(), null));
            }
        }

        return parsedParms.toArray(new QueryParameter[0]);
    }

}
