/*
 * Wraps a pooled ConnectionContext to read schema metadata (tables, columns, views, stored
 * procedure parameters, a row preview) and to create views, run statements and reset the schema
 * cache. connect must run first: it checks the license once from the connection string, gets the
 * pool manager, then opens and connects the context, storing any failure in lastError instead of
 * throwing, which openConnection then rethrows. The metadata queries run against sys_tables and
 * sys_tablecolumns through prepareQuery or createFilteredStatement, copy each row into an array,
 * and close the result set and then the statement in finally, ignoring close errors.
 */
package JalraTor;

import cdata.sql.DbOptions;
import cdata.sql.Dialect;
import cdata.sql.IResultSet;
import cdata.sql.QueryParameter;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SpInfo;
import cdata.sql.SpParameterInfo;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlCollection;
import cdata.sql.SqlCreateViewStatement;
import cdata.sql.SqlParser;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;
import cdata.sql.SqlWildcardColumn;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

public class MetadataConnection {
    private ConnectionPoolManager factory;
    private ConnectionContext connection;
    /**
     * Passed to the pool when opening a connection; release is what calls its send.
     */
    private UrlSender listener = new UrlSender();
    /**
     * Cleared at the start of each connect and set to whatever that attempt threw, so it only
     * reflects the latest attempt.
     */
    private Exception lastError;
    /**
     * Set only when checkLicense returns without throwing, so later connect calls on this instance
     * skip the check.
     */
    private boolean licenseChecked;

    private boolean debug = false;

    public ConnectionContext getConnection() {
        return this.connection;
    }

    /**
     * Never throws: a failed license check, pool lookup, open or connect leaves lastError set and
     * this.connection as it was or as returned by the pool.
     */
    public void connect(final String connStr) {
        this.lastError = null;
        try {
            if (!this.licenseChecked) {
                this.checkLicense(connStr);
            }
            // The pool manager is fetched lazily and kept, so later reconnects reuse the same
            // instance.
            if(factory == null)
            	factory = ConnectionPoolManager.getInstance();
            this.connection = (ConnectionContext)this.factory.openConnection("JDBC", connStr, null, null, this.listener);
            // The pool may hand back a context that is already open; connect is called only when
            // it is not.
            if (this.connection != null && !this.connection.isOpen()) {
                this.connection.connect();
            }
        }
        catch (Exception ex) {
            this.lastError = ex;
        }
    }

    /**
     * Turns the error captured by connect back into an exception, then validates the connection
     * that was opened.
     */
    public void openConnection(final String connStr) throws Exception {
        this.connect(connStr);
        if (this.lastError != null) {
            throw this.lastError;
        }
        this.connection.validate();
    }

    /**
     * Disconnect errors are swallowed, and the connection field keeps its reference afterwards.
     */
    public void disconnect() {
        if (this.connection != null) {
            try {
                this.connection.disconnect();
            }
            catch (Exception ex) {}
        }
    }

    /**
     * Flushes the listener; any error from send is discarded.
     */
    public void release() {
        if (this.listener != null) {
            try {
                this.listener.send();
            }
            catch (Exception ex) {}
        }
    }

    public Exception getLastError() {
        return this.lastError;
    }

    /**
     * Returns rows of catalog, schema, table and table type; an empty list when there is no
     * connection.
     */
    public List<String[]> getTables() throws Exception {
        final List<String[]> list = new ArrayList<String[]>();
        BaseStatement2 stmt = null;
        IResultSet rs = null;
        try {
            if (this.connection != null) {
                stmt = prepareQuery(this.connection, "select CatalogName, SchemaName, TableName, TableType from sys_tables");
                rs = stmt.executeQuery3();
                while (rs.next()) {
                    final String schemaName = (String)rs.getValue(1);
                    // Rows in the UserViews schema (any case) are left out, since getViews lists
                    // them; a null schema name is kept.
                    if (schemaName == null || !StringUtils3.equalsIgnoreCase(schemaName, "UserViews")) {
                        list.add(new String[] { (String)rs.getValue(0), schemaName, (String)rs.getValue(2), (String)rs.getValue(3) });
                    }
                }
            }
        }
        finally {
            if (rs != null) {
                try {
                    rs.close();
                }
                catch (Exception ex) {}
            }
            if (stmt != null) {
                try {
                    stmt.close();
                }
                catch (Exception ex2) {}
            }
        }
        return list;
    }

    public List<String[]> getColumns(final String catalog, final String schema, final String table) throws Exception {
        final List<String[]> list = new ArrayList<String[]>();
        BaseStatement2 stmt = null;
        IResultSet rs = null;
        try {
            final String query = "SELECT ColumnName, DataTypeName, Length, IsKey, IsReadOnly, Description FROM sys_tablecolumns";
            final String[] columnFilters = { "CatalogName", "SchemaName", "TableName" };
            final String[] valueFilters = { catalog, schema, table };
            stmt = createFilteredStatement(this.connection, query, columnFilters, valueFilters);
            rs = stmt.execute(stmt.getParameters2());
            // Columns with no name get numbered placeholders in result order: UnknowColumn_0, then
            // UnknowColumn_1.
            int unknownColumnIndex = 0;
            while (rs.next()) {
                String cName = (String)rs.getValue(0);
                if (StringUtils3.isNullOrEmpty(cName)) {
                    cName = "UnknowColumn_" + unknownColumnIndex++;
                }
                String type = (String)rs.getValue(1);
                if (StringUtils3.isNullOrEmpty(type)) {
                    type = "string";
                }
                // Length must be an Integer when present; 255 becomes "255" and null becomes "".
                String len = (rs.getValue(2) == null) ? "" : ((Integer)rs.getValue(2)).intValue() + "";
                if (StringUtils3.isNullOrEmpty(len)) {
                    len = "";
                }
                // IsKey and IsReadOnly are unboxed directly, so these columns must come back
                // non-null or a NullPointerException is thrown.
                final boolean isPK = (Boolean)rs.getValue(3);
                final boolean isLocked = (Boolean)rs.getValue(4);
                String description = (String)rs.getValue(5);
                if (StringUtils3.isNullOrEmpty(description)) {
                    description = "";
                }
                // Row layout: name, type (defaulting to "string"), length, key flag, read-only
                // flag, description, all as strings such as "true".
                list.add(new String[] { cName, type, len, isPK + "", isLocked + "", description });
            }
        }
        finally {
            if (rs != null) {
                try {
                    rs.close();
                }
                catch (Exception ex) {}
            }
            if (stmt != null) {
                try {
                    stmt.close();
                }
                catch (Exception ex2) {}
            }
        }
        return list;
    }

    /**
     * Builds SELECT * for the given table with a limit of 100 through the connection's dialect, so
     * LIMIT or TOP syntax follows that dialect.
     */
    public List<Object[]> previewTable(final String catalog, final String schema, final String table) throws Exception {
        final List<Object[]> list = new ArrayList<Object[]>();
        BaseStatement2 stmt = null;
        IResultSet rs = null;
        try {
            if (this.connection != null) {
                final SqlBuilder builder = SqlBuilder.createBuilder(this.connection.getDialect());
                final SqlCollection columns = new SqlCollection();
                columns.add(new SqlWildcardColumn());
                builder.setStatement(new SqlSelectStatement(null));
                builder.setColumns(columns);
                builder.setTable(SqlTable.createBuilder(catalog, schema, table).build());
                builder.setLimitOrTop(new SqlValueExpression(SqlValueType.NUMBER, "100"), null);
                stmt = prepareQuery(this.connection, builder.build());
                rs = stmt.execute(new QueryParameterCollection());
                // The column count comes from the result metadata, and each row is copied as
                // strings with null values turned into "".
                final int colCount = rs.getMetadata().length;
                while (rs.next()) {
                    final String[] o = new String[colCount];
                    for (int i = 0; i < colCount; ++i) {
                        if (rs.getValue(i) == null) {
                            o[i] = "";
                        }
                        else {
                            o[i] = rs.getValue(i).toString();
                        }
                    }
                    list.add(o);
                }
            }
        }
        finally {
            if (rs != null) {
                try {
                    rs.close();
                }
                catch (Exception ex) {}
            }
            if (stmt != null) {
                try {
                    stmt.close();
                }
                catch (Exception ex2) {}
            }
        }
        return list;
    }

    /**
     * The caller owns the returned result set; the statement created here is neither closed nor
     * tracked by this method.
     */
    public IResultSet executeQuery(final String query) throws Exception {
        final BaseStatement2 stmt = this.connection.getStatementFactory().createStatement(this.connection, 1, query);
        final IResultSet rs = stmt.execute(new QueryParameterCollection());
        return rs;
    }

    /**
     * Lists views in the UserViews schema as catalog, schema and name; TableType and Description
     * are selected but not copied into the rows.
     */
    public List<String[]> getViews() throws Exception {
        final List<String[]> list = new ArrayList<String[]>();
        BaseStatement2 stmt = null;
        IResultSet rs = null;
        try {
            if (this.connection != null) {
                final String query = String.format("SELECT CatalogName ,SchemaName ,TableName ,TableType, Description FROM sys_tables WHERE TableType = 'VIEW' AND SchemaName = '%s'", "UserViews");
                stmt = prepareQuery(this.connection, query);
                rs = stmt.execute(stmt.getParameters2());
                while (rs.next()) {
                    list.add(new String[] { (String)rs.getValue(0), (String)rs.getValue(1), (String)rs.getValue(2) });
                }
            }
        }
        finally {
            if (rs != null) {
                try {
                    rs.close();
                }
                catch (Exception ex) {}
            }
            if (stmt != null) {
                try {
                    stmt.close();
                }
                catch (Exception ex2) {}
            }
        }
        return list;
    }

    /**
     * Parses the query, takes its select part and wraps it in a local CREATE VIEW named viewName;
     * parse and execution errors propagate after cleanup.
     */
    public void createView(final String viewName, final String query) throws Exception {
        BaseStatement2 stmt = null;
        IResultSet rs = null;
        try {
            if (this.connection != null) {
                // The same dialect object drives both the CREATE VIEW statement and the builder
                // that renders it to SQL text.
                final Dialect dialect = this.connection.getParserContext();
                final SqlCreateViewStatement createViewStatement = new SqlCreateViewStatement(dialect);
                createViewStatement.setLocalView(true);
                createViewStatement.setTable(SqlTable.createBuilder(viewName).build());
                final SqlQueryStatement selectStatement = SqlParser.Parse(query).getSelect();
                createViewStatement.setViewQry(selectStatement);
                final SqlBuilder builder = SqlBuilder.createBuilder(dialect);
                builder.setStatement(createViewStatement);
                final String createViewQuery = builder.build();
                stmt = prepareQuery(this.connection, createViewQuery);
                rs = stmt.execute((QueryParameterCollection)null);
            }
        }
        finally {
            if (rs != null) {
                try {
                    rs.close();
                }
                catch (Exception ex) {}
            }
            if (stmt != null) {
                try {
                    stmt.close();
                }
                catch (Exception ex2) {}
            }
        }
    }

    /**
     * For each name in the CreateSchemaProcedures option, looks the procedure up in the
     * connection's current catalog and schema and returns one array of parameter maps per
     * procedure. Names that resolve to zero or several procedures, or that have no parameters, are
     * skipped. Any exception stops the loop, is logged at level 3, and the procedures collected so
     * far are returned.
     */
    public List<HashMap<String, Object>[]> getProcedureInfo() {
        final List<HashMap<String, Object>[]> procedureMetaData = new ArrayList<HashMap<String, Object>[]>();
        try {
            if (this.connection == null) {
                return procedureMetaData;
            }
            for (final String procedureNameStr : this.connection.getOptionValues(DbOptions.CreateSchemaProcedures)) {
                // The name is normalized with StringUtils.normalizeIdentifier for both the
                // procedure and the parameter lookups, so the two lookups match the same
                // identifier.
                final SpInfo[] procedures = this.connection.getProcedures(this.connection.getCatalogName(), this.connection.getSchemaName(), StringUtils.normalizeIdentifier(procedureNameStr));
                if (procedures == null || procedures.length != 1) {
                    continue;
                }
                final SpParameterInfo[] params = this.connection.getProcedureParameters(this.connection.getCatalogName(), this.connection.getSchemaName(), StringUtils.normalizeIdentifier(procedureNameStr));
                if (params == null || params.length <= 0) {
                    continue;
                }
                final ArrayList<HashMap<String, Object>> parameters = new ArrayList<HashMap<String, Object>>();
                for (final SpParameterInfo parameter : params) {
                    final HashMap<String, Object> parameterInfo = new HashMap<String, Object>();
                    parameterInfo.put("CatalogName", parameter.getCatalogName());
                    parameterInfo.put("SchemaName", parameter.getSchemaName());
                    parameterInfo.put("ProcedureName", parameter.getProcedureName());
                    parameterInfo.put("ColumnName", parameter.getParameterName());
                    parameterInfo.put("Default", parameter.getExtraInfo("default"));
                    parameterInfo.put("Values", parameter.getExtraInfo("values"));
                    parameterInfo.put("IsRequired", parameter.getIsRequired());
                    parameterInfo.put("Description", parameter.getDescription());
                    parameterInfo.put("DataTypeName", parameter.getDataTypeName());
                    // StreamOutput extra info is parsed as a boolean, with false when it is
                    // missing or cannot be read.
                    parameterInfo.put("SupportsStreams", StringUtils3.toBoolean(parameter.getExtraInfo("StreamOutput"), false));
                    parameterInfo.put("Direction", parameter.getParamType());
                    // The procedure's own description is repeated in every parameter map, because
                    // procedures holds exactly one entry here.
                    parameterInfo.put("ProcedureDescription", procedures[0].getDescription());
                    parameters.add(parameterInfo);
                }
                // Each procedure becomes one array of maps, in parameter order.
                procedureMetaData.add(parameters.toArray(new HashMap[0]));
            }
        }
        catch (Exception ex) {
            // Logging goes through getConnection, the same context that was queried.
            if(getConnection().getLogger() != null)
            	getConnection().getLogger().log(3, LogCategory.GENERAL, StringUtils3.formatException(ex));
        }
        return procedureMetaData;
    }

    /**
     * True as soon as any configured name resolves to at least one procedure; unlike
     * getProcedureInfo, several matches or no parameters still count.
     */
    public boolean hasProcedures() {
        try {
            if (this.connection == null) {
                return false;
            }
            for (final String procedureNameStr : this.connection.getOptionValues(DbOptions.CreateSchemaProcedures)) {
                final SpInfo[] procedures = this.connection.getProcedures(this.connection.getCatalogName(), this.connection.getSchemaName(), StringUtils.normalizeIdentifier(procedureNameStr));
                if (procedures != null) {
                    if (procedures.length > 0) {
                        return true;
                    }
                    continue;
                }
            }
            return false;
        }
        catch (Exception ex) {
            if(getConnection().getLogger() != null)
            	getConnection().getLogger().log(3, LogCategory.GENERAL, StringUtils3.formatException(ex));
        }
        return false;
    }

    /**
     * Returns false when the RealDB property is true. Otherwise it reads the Location connection
     * property, or DefaultLocation when there is no connection, and returns true only for a
     * non-empty value.
     */
    public boolean hasLocation() {
        try {
            if (StringUtils3.toBoolean(JdbcTypeNames.getProperty("RealDB"), false)) {
                return false;
            }
            String location = "";
            if (this.connection != null) {
                location = this.connection.getConnectionProperty("Location");
            }
            else {
                location = JdbcTypeNames.getProperty("DefaultLocation");
            }
            return !StringUtils3.isNullOrEmpty(location);
        }
        catch (Exception ex) {
            if(getConnection().getLogger() != null)
            	getConnection().getLogger().log(3, LogCategory.GENERAL, StringUtils3.formatException(ex));
        }
        return false;
    }

    /**
     * Binds params to a statement of kind 4 and executes it. It returns true even when there is no
     * connection and nothing runs; errors are rethrown after the result set and statement are
     * closed.
     */
    public boolean executeStatement(final String stmtStr, final QueryParameterCollection params) throws Exception {
        BaseStatement2 stmt = null;
        IResultSet rs = null;
        try {
            if (this.connection != null) {
                stmt = this.connection.getStatementFactory().createStatement(this.connection, 4, stmtStr);
                stmt.setParameters(params);
                rs = stmt.executeQuery3();
            }
            return true;
        }
        catch (Exception ex) {
            throw ex;
        }
        finally {
            if (rs != null) {
                try {
                    rs.close();
                }
                catch (Exception ex2) {}
            }
            if (stmt != null) {
                try {
                    stmt.close();
                }
                catch (Exception ex3) {}
            }
        }
    }

    /**
     * Runs RESET SCHEMA CACHE through a dedicated handler on this connection; any failure,
     * including a null connection, turns into false.
     */
    public boolean resetSchemaCache() {
        IResultSet rs = null;
        ResetStatementHandler resetHandler = null;
        try {
            resetHandler = new ResetStatementHandler();
            resetHandler.setConnection(this.connection);
            resetHandler.setParser(SqlParser.Parse("RESET SCHEMA CACHE"));
            resetHandler.setResultSetType(1);
            rs = resetHandler.execute(new QueryParameterCollection());
            return true;
        }
        catch (Exception e) {
            return false;
        }
        finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            }
            catch (Exception ex) {}
            try {
                if (resetHandler != null) {
                    resetHandler.close();
                }
            }
            catch (Exception ex2) {}
        }
    }

    /**
     * With no filters, the query text is used unchanged and the parameter collection is empty.
     */
    private static BaseStatement2 prepareQuery(final ConnectionContext connection, final String query) throws Exception {
        return createFilteredStatement(connection, query, new String[0], new String[0]);
    }

    /**
     * filterColumns must be at least as long as filterValues. Parameter names are the array
     * indexes, so skipped values leave gaps, for example "1" and "2" with no "0".
     */
    private static BaseStatement2 createFilteredStatement(final ConnectionContext connection, final String query, final String[] filterColumns, final String[] filterValues) throws Exception {
        // Each non-empty value adds a "column like @i" condition bound as a parameter.
        final StringBuilder where = new StringBuilder();
        final QueryParameterCollection params = new QueryParameterCollection();
        for (int i = 0; i < filterValues.length; ++i) {
            if (!StringUtils3.isNullOrEmpty(filterValues[i])) {
                if (where.length() > 0) {
                    where.append(" AND ");
                }
                else {
                    where.append(" WHERE ");
                }
                where.append(" " + filterColumns[i] + " like @" + i);
                params.add(new QueryParameter("" + i, filterValues[i]));
            }
        }
        final String query2 = query + where.toString();
        // Kind 1 matches the statements built by executeQuery.
        final BaseStatement2 stmt = new SqlStatementFactory().createStatement(connection, 1, query2);
        stmt.setParameters(params);
        return stmt;
    }

    /**
     * Looks for a key under OEMKey, falling back to PLI. When no key is found or the OEM check
     * fails, it checks the rtk runtime key, passing whether an OEM key was present. Any exception
     * from the checks leaves licenseChecked false.
     */
    private void checkLicense(final String connStr) throws Exception {
        final Hashtable cfg = parseConfig(connStr);
        String oemKey = (String)cfg.get("OEMKey");
        if (StringUtils3.isNullOrEmpty(oemKey)) {
            oemKey = (String)cfg.get("PLI");
        }
        final boolean hasOemKey = !StringUtils3.isNullOrEmpty(oemKey);
        boolean valid = false;
        if (hasOemKey && LicenseManager.checkOEMStack(oemKey)) {
            valid = true;
        }
        if (!valid) {
            final int[] result = new int[1];
            final String runtimeKey = (String)cfg.get("rtk");
            LicenseManager.checkRuntimeKey(15, this.getClass(), runtimeKey, hasOemKey, result);
        }
        this.licenseChecked = true;
    }

    /**
     * Keys are compared case-sensitively by the Hashtable. If a property appears directly and also
     * inside a later "other" value, the direct one is kept; if "other" comes first, the nested
     * value wins.
     */
    private static Hashtable parseConfig(final String connStr) throws Exception {
        // Properties nested in "other" are merged in; the first occurrence of a key wins.
        final Hashtable props = new Hashtable();
        final ConnectionStringTokenizer tokenizer = new ConnectionStringTokenizer(connStr);
        ConnectionStringToken token;
        while ((token = tokenizer.next()) != null) {
            // An "other" token with an empty value falls through and is stored as an ordinary
            // property named "other".
            if (StringUtils3.equalsIgnoreCase("other", token.name) && !StringUtils3.isNullOrEmpty(token.value)) {
                final Hashtable subProps = CriteriaUtil.parse(token.value);
                final Enumeration keys = subProps.keys();
                while (keys.hasMoreElements()) {
                    final String k = (String)keys.nextElement();
                    if (!props.containsKey(k)) {
                        props.put(k, subProps.get(k));
                    }
                }
            }
            else {
                // Tokens without a name are dropped, and null values are stored as "".
                if (token.name == null) {
                    continue;
                }
                if (props.containsKey(token.name)) {
                    continue;
                }
                props.put(token.name, (token.value == null) ? "" : token.value);
            }
        }
        return props;
    }
}
