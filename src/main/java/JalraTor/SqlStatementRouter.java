/*
 * Runs SQL text received by a session. The text is split into statements, and each is checked for
 * parse failure, target database and user privilege, then dispatched by type to a data provider or
 * to session state, with the outcome wrapped as a command result. handle builds one result per
 * statement and bundles them in a CompositeTask, flagging each but the last as followed by more.
 * Queries and procedure calls go to providers resolved through the server's database catalog,
 * writes go through executeUpdate, and SET, USE and variable reads use the session settings.
 * Create, drop and clause statements are only reported to the server listener, and every
 * statement's elapsed time and success go to the value writer when one is set.
 */
package JalraTor;

import cdata.sql.IResultSet;
import cdata.sql.QueryParameter;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SqlCallSPStatement;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlConstantColumn;
import cdata.sql.SqlDeleteStatement;
import cdata.sql.SqlInsertStatement;
import cdata.sql.SqlParser;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlResetStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlUpdateStatement;
import cdata.sql.SqlValueExpression;

final class SqlStatementRouter extends CommandHandlerBase
{
    /**
     * One zero-count update result shared by every statement that only needs to report success,
     * including SET and the listener-only statements that fall through to the end of
     * executeParsed.
     */
    private final UpdateResult okResult = new UpdateResult(0);

    public SqlStatementRouter(ConnectionContext3 sessionSettings, TraceLogger2 log)
    {
        super(sessionSettings, log);
    }

    @Override
    public CommandResult handle(Request2 command) throws Exception
    {
        // Splits the text into one parser per statement using the dialect's grammar; a statement
        // that failed to parse is handled later in executeParsed through its stored exception.
        SqlParser[] statements = SqlParser.ParseAll(command.getSql(), MySqlDialect2.getInstance());
        
        // Results are built one per statement, in order, before the composite is returned; an
        // exception from any statement stops the loop and no composite is returned.
        CommandResult[] tasks = new CommandResult[statements.length];
        
        for (int i = 0; i < statements.length; i++)
        {
            // The flag is true for every statement but the last, e.g. three statements give true,
            // true, false; each result writer receives it as isComposite.
            tasks[i] = executeParsed(statements[i], i + 1 < statements.length);
        }
        
        return new CompositeTask(tasks);
    }

    /**
     * Runs one statement and returns the result that writes its answer. success and activeDb are
     * declared outside the try so the finally block can record timing for every outcome: a normal
     * return, an early error result or a thrown exception.
     */
    private CommandResult executeParsed(SqlParser parser, boolean isComposite) throws Exception
    {
        long startTick = System.currentTimeMillis();
        boolean success = true;
        // Stays empty until the target database is resolved, so a failure before that point is
        // recorded with an empty database name.
        String database = "";
        ServerDatabase activeDb = null;
        
        try
        {
            // Classification supplies the privilege type, the text used in logs and, through
            // getStatement, the statement that the dispatch below tests.
            StatementClassifier statement = StatementClassifier.classify(parser.getOriginal(), parser.getStatement());
            
            // For these three create statements the text is regenerated from the parsed tree by
            // the dialect, so logging and listeners see that rendering instead of the original
            // text.
            if (parser.getStatement() instanceof CreateUserStatement || 
                parser.getStatement() instanceof CreateDatabaseStatement || 
                parser.getStatement() instanceof CreateDbStatement)
            {
                statement = StatementClassifier.classify(
                    MySqlDialect2.getInstance().build(parser.getStatement()), parser.getStatement());
            }
            
            // Line breaks are turned into spaces so each statement logs on one line.
            String eventContent = normalizeLineBreaks(statement.getText());
            logger.log(2, context.getConnectionId()
                    , Request2.commandName(3) + ": " + eventContent);
            
            // A parse failure is logged, and the parser is still passed to a provider's
            // transformQuery: the current database's, or else the one registered as
            // __Default4Logging, or none if neither exists. The statement then ends with an
            // unsupported-query error carrying the exception's stack trace.
            if (parser.getFailedParseException() != null)
            {
                logger.log(0, context.getConnectionId()
                        , ExceptionText.textOf(parser.getFailedParseException()));
                
                if (context.getSession().currentDatabase != null)
                {
                    getProvider(context.getSession().currentDatabase.getName()).transformQuery(parser, null);
                }
                else if (context.getServer().getDatabase("__Default4Logging") != null)
                {
                    getProvider("__Default4Logging").transformQuery(parser, null);
                }
                
                success = false;
                String errMsg = StringUtils3.stackTraceOf(parser.getFailedParseException());
                return new ErrorResult(context, SqlErrorCode.UNSUPPORTED_QUERY.withMessage(errMsg));
            }
            
            // The target database comes from the session combined with the classified statement; a
            // name the server does not know ends here as an error result rather than an exception.
            database = new CatalogResolver(context.getSession()).withClassifier(statement).resolve();
            activeDb = context.getServer().getDatabase(database);
            
            if (null == activeDb)
            {
                String errMessage = ErrorFactory4.format("Unknown database '{0}'.", database);
                logger.log(0, context.getConnectionId(), errMessage);
                success = false;
                return new ErrorResult(context, SqlErrorCode.FEATURE_NOT_SUPPORTED.withMessage(errMessage));
            }
            
            // The privilege check uses the resolved database and the statement's type before any
            // rewriting or execution; a failure returns an access-denied result naming the user,
            // host and statement text.
            PrivilegeChecker privilegeChecker = PrivilegeChecker.create(
                context.getServer().catalog, activeDb);
            
            if (!privilegeChecker.hasPrivilege(
                        context.getSession().currentUser.getUser(), 
                        statement.getType()))
            {
                String message = ErrorMessages3.format("Access denied for user '{0}'@'{1}'. {2}"
                        , context.getSession().currentUser.getUser()
                        , context.getSession().currentUser.getHost()
                        , ErrorMessages3.format(
                                "The user {0} does not have the permission for {1}"
                                , context.getSession().currentUser.getUser()
                                , statement.getText()));
                logger.log(0, context.getConnectionId(), message);
                success = false;
                return new ErrorResult(context, SqlErrorCode.ACCESS_DENIED.withMessage(message));
            }
            
            // The column rewrite runs only when classification produced a statement; its return
            // value is unused, so it works through the parser, which the branches below then hand
            // to providers.
            if (statement.getStatement() != null)
            {
                new ColumnRewriter2(context.getConnectionId()).modify(parser);
            }
            
            SqlStatement sqlStatement = statement.getStatement();
            
            // Each handled type returns its own result; SET, the listener-only statements, reset
            // and any type not listed reach the shared success result at the end.
            if (sqlStatement instanceof SqlQueryStatement)
            {
                ResultSetWrapper4 selectResult = buildQueryResult(parser, activeDb);
                return new ResultSetWriter(logger, context, selectResult, isComposite);
            }
            
            if (sqlStatement instanceof SqlInsertStatement)
            {
                // Insert, update and delete all run through executeUpdate and report the
                // provider's affected-row count.
                int count = executeUpdate(parser, database);
                return new ChunkWriteTask(context, new UpdateResult(count), isComposite);
            }
            
            if (sqlStatement instanceof SqlUpdateStatement)
            {
                int count = executeUpdate(parser, database);
                return new ChunkWriteTask(context, new UpdateResult(count), isComposite);
            }
            
            if (sqlStatement instanceof SqlDeleteStatement)
            {
                int affectedCount = executeUpdate(parser, database);
                return new ChunkWriteTask(context, new UpdateResult(affectedCount), isComposite);
            }
            
            // Macro statements are acknowledged without running anything.
            if (sqlStatement instanceof MacroStatement)
            {
                return new ChunkWriteTask(context, okResult, isComposite);
            }
            
            // Procedure calls stream their rows like a query, using the resolved database's
            // provider.
            if (sqlStatement instanceof SqlCallSPStatement)
            {
                CommandResult result = new ResultSetWriter(logger
                    , context
                    , buildProcedureResult(parser, database)
                    , isComposite);
                return result;
            }
            
            // Table descriptions are built with the resolved database's provider; setSql receives
            // the database name here.
            if (sqlStatement instanceof TableStatement)
            {
                DescribeResultBuilder rs = new DescribeResultBuilder();
                rs.setSql(database);
                rs.setTableName(sqlStatement.getTableName());
                rs.setDataProvider(getProvider(database));
                return new ResultSetWriter(logger, context, (ResultSetWrapper4) rs.build(), isComposite);
            }
            
            if (sqlStatement instanceof ShowStatement)
            {
                // Only SHOW DATABASES notifies the listener, and only when a listener is set.
                if (context.getServer().listener != null)
                {
                    if (((ShowStatement) sqlStatement).getShowType() == ShowStatement.DATABASES)
                    {
                        context.getServer().listener.onMessage(context.getConnectionId());
                    }
                }
                
                // The information-schema query receives INFORMATION_SCHEMA's provider, the
                // resolved database's provider and the parser, and whatever it builds is sent as
                // the answer.
                InformationSchemaQuery iQuery = new InformationSchemaQuery(
                        context.getSettings(), getProvider("INFORMATION_SCHEMA"), context.getCharsetId());
                iQuery.setName(database);
                iQuery.setDataProvider(getProvider(database));
                iQuery.setParser(parser);
                return new ResultSetWriter(logger, context, (ResultSetWrapper4)iQuery.build(), isComposite);
            }
            
            // SET changes session settings and then falls through to the shared success result.
            if (sqlStatement instanceof SetStatement)
            {
                applySetStatement((SetStatement)sqlStatement);
            }
            else if (sqlStatement instanceof VariableStatement)
            {
                VariableStatement vStatement = (VariableStatement)sqlStatement;
                // A variable read returns one row taken from the named scope's settings.
                ResultSetWrapper4 rs = buildScopedVariableResult(vStatement.getScope(), vStatement.getVariableName());
                return new ResultSetWriter(logger, context, rs, isComposite);
            }
            else if (sqlStatement instanceof TokenizedStatement)
            {
                // A tokenized statement returns the fixed help columns with no rows.
                ResultSetWrapper4 rs = buildEmptyResult((TokenizedStatement)sqlStatement);
                return new ResultSetWriter(logger, context, rs, isComposite);
            }
            else if (sqlStatement instanceof UseStatement)
            {
                // USE switches the session only to a database that exists. The name NULL, in any
                // case, is accepted without changing the current database, and any other unknown
                // name gives error 1049 with state 42000; both accepted cases reply with the
                // database-changed message.
                String newDatabase = ((UseStatement)sqlStatement).getCatalogName();
                
                if (context.databaseExists(newDatabase))
                {
                    context.getSession().currentDatabase = context
                        .getServer().getDatabase(newDatabase);
                }
                else if (!StringUtils3.equalsIgnoreCase(newDatabase, "NULL"))
                {
                    String errMessage = ErrorFactory4.format("Unknown database '{0}'.", newDatabase);
                    logger.log(0, context.getConnectionId(), errMessage);
                    return new ErrorResult(context, new SqlErrorCode(1049, "42000", errMessage));
                }
                
                return new ChunkWriteTask(context, new UpdateResult(0, 0, 0, ErrorFactory4.format("Database Changed.")), isComposite);
            }
            else if (sqlStatement instanceof CreateDatabaseStatement)
            {
                // Create-database and the create, clause and drop statements below run nothing
                // here: the listener receives the connection id, the current database name or
                // null, and the classified statement, followed by onMessage. Create-user is the
                // one branch that skips onMessage.
                if (context.getServer().listener != null)
                {
                    context.getServer().listener.onStatement(
                        context.getConnectionId()
                        , context.getSession().currentDatabase != null ? context.getSession().currentDatabase.getDatabaseName() : null
                        , statement);
                    context.getServer().listener.onMessage(context.getConnectionId());
                }
            }
            else if (sqlStatement instanceof CreateUserStatement)
            {
                if (context.getServer().listener != null)
                {
                    context.getServer().listener.onStatement(
                        context.getConnectionId()
                        , context.getSession().currentDatabase != null ? context.getSession().currentDatabase.getDatabaseName() : null
                        , statement);
                }
            }
            else if (sqlStatement instanceof ToClause)
            {
                if (context.getServer().listener != null)
                {
                    context.getServer().listener.onStatement(
                        context.getConnectionId()
                        , context.getSession().currentDatabase != null ? context.getSession().currentDatabase.getDatabaseName() : null
                        , statement);
                    context.getServer().listener.onMessage(context.getConnectionId());
                }
            }
            else if (sqlStatement instanceof FromClause)
            {
                if (context.getServer().listener != null)
                {
                    context.getServer().listener.onStatement(
                        context.getConnectionId()
                        , context.getSession().currentDatabase != null ? context.getSession().currentDatabase.getDatabaseName() : null
                        , statement);
                    context.getServer().listener.onMessage(context.getConnectionId());
                }
            }
            else if (sqlStatement instanceof CreateDbStatement)
            {
                if (context.getServer().listener != null)
                {
                    context.getServer().listener.onStatement(
                        context.getConnectionId()
                        , context.getSession().currentDatabase != null ? context.getSession().currentDatabase.getDatabaseName() : null
                        , statement);
                    context.getServer().listener.onMessage(context.getConnectionId());
                }
            }
            else if (sqlStatement instanceof DropStatement)
            {
                if (context.getServer().listener != null)
                {
                    context.getServer().listener.onStatement(
                        context.getConnectionId()
                        , context.getSession().currentDatabase != null ? context.getSession().currentDatabase.getDatabaseName() : null
                        , statement);
                    context.getServer().listener.onMessage(context.getConnectionId());
                }
            }
            else if (sqlStatement instanceof SqlResetStatement)
            {
                // Reset runs through the provider like a write; its count is discarded.
                executeUpdate(parser, database);
            }
            return new ChunkWriteTask(context, okResult, isComposite);
        }
        catch (Exception ex)
        {
            // Marks the statement failed for the timing record and rethrows the same exception.
            success = false;
            throw ex;
        }
        finally
        {
            // The record uses the database name as resolved so far and the active database's own
            // name, or an empty string when none was found; nothing is written without a value
            // writer.
            long elapsedMillis = System.currentTimeMillis() - startTick;
            ValueWriter3 writer = context.getValueWriter();
            
            if (writer != null)
            {
                writer.writeNumeric("MySQL"
                    , database
                    , (activeDb != null) ? activeDb.getName() : ""
                    , context.getSession().currentUser.getUser()
                    , elapsedMillis
                    , success);
            }
        }
    }

    /**
     * Replaces CRLF first so the pair becomes a single space rather than two, then lone LF and CR,
     * e.g. "a\r\nb\nc" becomes "a b c".
     */
    public static String normalizeLineBreaks(String input)
    {
        return StringUtils3.replace(
            StringUtils3.replace(
                StringUtils3.replace(input, "\r\n", " "), "\n", " "), "\r", " ");
    }

    /**
     * Calls a stored procedure by name through the resolved database's provider and wraps its rows
     * with column metadata derived using the session's charset id.
     */
    private ResultSetWrapper4 buildProcedureResult(SqlParser parser, String database) throws Exception
    {
        DataProviderBase provider = getProvider(database);
        int fetchSize = context.getCharsetId();
        SqlCallSPStatement spn = parser.getCallable();
        SqlCollection<SqlValueExpression> paramList = spn.getParameterList();
        QueryParameterCollection params = new QueryParameterCollection();
        
        for (int i = 0; i < paramList.size(); i++)
        {
            SqlValueExpression exp = paramList.get(i);
            // Every parameter gets type code 12; the third argument is 0 when the expression has
            // no parameter name, 1 when it is named but has no value, and 2 when both are present.
            params.add(new QueryParameter(
                exp.getParameterName(), 12
                , (exp.getParameterName() == null ? 0 : (exp.getParameterValue() == null ? 1 : 2))
                , exp.getParameterValue()));
        }
        
        IResultSet set = provider.executeQueryText(spn.getSPName(), params);
        ColumnDescriptor5[] spColumns = MysqlMetadataSchema.getResultSetColumns(set, fetchSize);
        return new ResultSetWrapper4(database, spColumns, set);
    }

    /**
     * Answers a SELECT, checked in this order: a system-function column other than a lone identity
     * column is answered locally; a single constant parameter column is read as a GLOBAL variable;
     * otherwise the translated query runs on a provider. That provider is the current database's
     * for a lone identity column, INFORMATION_SCHEMA's for a query without a table, or else the
     * one chosen from the referenced schema names.
     */
    private ResultSetWrapper4 buildQueryResult(SqlParser parser, ServerDatabase db) throws Exception
    {
        String systemFunction = SystemFunctions.findSystemFunctionColumn(parser.getStatement());
        
        // A lone SCOPE_IDENTITY or LAST_INSERT_ID column is kept out of this local path so that it
        // reaches a provider below.
        if (systemFunction != null && 
                !isSingleSessionColumn(parser.getStatement().getColumns()))
        {
            return buildFunctionResult(systemFunction);
        }

        if (isConstantColumn(parser.getStatement().getColumns()))
        {
            return buildScopedVariableResult("GLOBAL", 
                    ((SqlValueExpression) parser.getStatement().getColumns().get(0).getExpr()).getParameterName());
        }
        
        QueryParameterCollection params = null;
        
        // Without a table, each parameter in the statement is bound to the GLOBAL setting of the
        // same name; the outer size check means params exists before the loop adds to it.
        if (parser.getStatement().getTable() == null 
            && parser.getStatement().getParameterList().size() > 0)
        {
            SqlCollection<SqlValueExpression> values = parser.getStatement().getParameterList();
            ConfigKeys settings = context.getSettings().getSettings("GLOBAL");
            
            if (values.size() > 0)
            {
                params = new QueryParameterCollection();
            }
            
            for (SqlValueExpression v : values)
            {
                String name = v.getParameterName();
                params.add(new QueryParameter(name, settings.getValue(name)));
            }
        }
        
        DataProviderBase provider = null;

        // If the session has no current database, provider stays null here and is chosen from the
        // referenced schema names below.
        if (isSingleSessionColumn(parser.getStatement().getColumns()))
        {
            if (parser.getStatement().getColumns().get(0).getColumnName().equalsIgnoreCase(SystemFunctions.LAST_INSERT_ID_FUNCTION))
            {
                // LAST_INSERT_ID is replaced by a freshly parsed SELECT SCOPE_IDENTITY(), so the
                // provider only receives the latter form.
                parser = SqlParser.Parse("SELECT SCOPE_IDENTITY()");
            }
            
            if (context.getSession().currentDatabase != null)
            {
                provider = getProvider(context.getSession().currentDatabase.getName());
            }
        }
        else if (parser.getStatement().getTable() == null)
        {
            provider = getProvider("INFORMATION_SCHEMA");
        }
        
        int count = context.getCharsetId();
        ReferencedSchemaNames names = new ReferencedSchemaNames(parser);
        
        // verifyAccess runs only when the provider comes from the schema names, in addition to the
        // privilege check already made in executeParsed.
        if (provider == null)
        {
            provider = providerFor(names.getSchemaNames());
            verifyAccess(parser, names.getSchemaNames());
        }
        
        // The provider first translates the parsed query, then executes the translation with the
        // same parameters.
        SqlParser translated = provider.transformQuery(parser, params);
        IResultSet set = provider.executeQuery(translated, params, 0);
        
        try
        {
            ColumnDescriptor5[] descColumns = MysqlMetadataSchema.getResultSetColumns(set, count);
        
            // A query over more than one schema uses the flag form of the wrapper instead of the
            // active database's name.
            if (names.getSchemaNames().length > 1)
            {
                return new ResultSetWrapper4(true, descColumns, set);
            }
            
            return new ResultSetWrapper4(db.getDatabaseName(), descColumns, set);
        }
        catch (Exception ex)
        {
            // If describing the columns fails, the open result set is closed, close errors are
            // ignored, and the first exception is rethrown.
            if (set != null)
            {
                try
                {
                    set.close();
                }
                catch (Exception e)
                {
                }
            }
            
            throw ex;
        }
    }

    /**
     * Builds a one-row answer for a system function from session and server state, keyed by the
     * function text. CONNECTION_ID gets the fixed single-value columns and every other function a
     * varchar column built from its name. A function that matches none of the value branches
     * returns those columns with no row.
     */
    private ResultSetWrapper4 buildFunctionResult(String val) throws ConnectorException
    {
        if (val == null)
        {
            throw new ConnectorException("Connection", ErrorFactory4.format("The function name cannot be null."));
        }
        
        ColumnDescriptor5[] columns;
        
        if (StringUtils3.matchesFunction(SystemFunctions.CONNECTION_ID_FUNCTION, val))
        {
            columns = MysqlMetadataSchema.SINGLE_VALUE_COLUMNS;
        }
        else
        {
            columns = MysqlMetadataSchema.getVarcharColumns(val);
        }
        
        String value = null;
        
        if (val.equalsIgnoreCase(SystemFunctions.CONNECTION_ID_FUNCTION))
        {
            value = context.getConnectionId();
        }
        else if (val.equalsIgnoreCase(SystemFunctions.CURRENT_USER_FUNCTION))
        {
            // With no current user the value is an empty string, whereas DATABASE below returns
            // the text NULL when no database is current.
            value = context.getSession().currentUser == null 
                    ? "" : context.getSession().currentUser.getUser();
        }
        else if (val.equalsIgnoreCase(SystemFunctions.DATABASE_FUNCTION))
        {
            value = context.getSession().currentDatabase == null 
                    ? "NULL" : context.getSession().currentDatabase.getDatabaseName();
        }
        else if (val.equalsIgnoreCase(SystemFunctions.VERSION_FUNCTION))
        {
            value = context.getSettings().globalSettings.getValue(ConfigKeys.VERSION);
        }
        else if (val.equalsIgnoreCase(SystemFunctions.SCOPE_IDENTITY_FUNCTION) 
                || val.equalsIgnoreCase(SystemFunctions.LAST_INSERT_ID_FUNCTION))
        {
            // Both identity functions read the last_insert_id counter kept on the server object,
            // not in the session.
            value = StringUtils3.asString(context.getServer().counters.get("last_insert_id"));
        }
        else if (val.equalsIgnoreCase(SystemFunctions.USER_FUNCTION))
        {
            value = context.getSession().currentUser.getUser() 
                    + "@" + context.getSession().currentUser.getHost();
        }
        
        if (value != null)
        {
            ResultRow row = new InMemoryDataItem();
            row.setAttribute(val, value);
            return new ResultSetWrapper4("", columns, row);
        }
        
        return new ResultSetWrapper4("", columns);
    }

    /**
     * Reads one variable from the given scope's settings and returns it as a single row whose
     * column metadata comes from getSqlModeColumns for that name and the session's charset id.
     */
    private ResultSetWrapper4 buildScopedVariableResult(String scope, String name) throws ConnectorException
    {
        ConfigKeys settings = context.getSettings().getSettings(scope);
        String value = settings.getValue(name);
        ColumnDescriptor5[] columns = MysqlMetadataSchema.getSqlModeColumns(name, context.getCharsetId());
        ResultRow row = new InMemoryDataItem();
        row.setAttribute(name, value);
        return new ResultSetWrapper4("", columns, row);
    }

    /**
     * The statement is not inspected; every call returns the same help columns and no row.
     */
    private ResultSetWrapper4 buildEmptyResult(TokenizedStatement statement) throws ConnectorException
    {
        return new ResultSetWrapper4("", MysqlMetadataSchema.HELP_COLUMNS);
    }

    /**
     * The provider mounted for a database of the server's catalog.
     */
    private DataProviderBase getProvider(String database) throws Exception
    {
        ServerDatabase item = context.getServer().getDatabase(database);
        // A database that is missing and one without a mounted provider raise the same
        // unknown-database error.
        if (item == null || item.getProvider() == null)
        {
            throw new ConnectorException("Connection", ErrorFactory4.format("Unknown database '{0}'.", database));
        }
        return item.getProvider();
    }

    /**
     * One referenced database is served by its own provider; a statement over several goes to
     * INFORMATION_SCHEMA's, which knows every mounted provider, and one naming none to the
     * current database's.
     */
    private DataProviderBase providerFor(String[] databases) throws Exception
    {
        // With no names and no current database, INFORMATION_SCHEMA's provider is used; e.g. {"a"}
        // picks database a's provider and {"a","b"} picks INFORMATION_SCHEMA's.
        if (databases == null || databases.length == 0)
        {
            return getProvider(context.getSession().currentDatabase != null
                ? context.getSession().currentDatabase.getName() : "INFORMATION_SCHEMA");
        }
        return getProvider(databases.length == 1 ? databases[0] : "INFORMATION_SCHEMA");
    }

    /**
     * Runs a write against the resolved database: providerFor with one name returns that
     * database's provider, verifyAccess checks the privilege there, and the provider's
     * affected-row count is returned.
     */
    private int executeUpdate(SqlParser parser, String database) throws Exception
    {
        if (parser.getStatement() == null)
        {
            throw new ConnectorException("Connection", ErrorFactory4.format("The SQL text cannot be null."));
        }
        
        DataProviderBase provider = providerFor(new String[] {database});
        verifyAccess(parser, new String[] {database});
        return provider.executeUpdate(parser, null);
    }

    /**
     * The current user must hold the statement's privilege on every schema it names.
     */
    private void verifyAccess(SqlParser parser, String[] schemaNames) throws Exception
    {
        // The privilege type is classified again from the parser's original text and statement.
        StatementType2 type = StatementClassifier.classify(parser.getOriginal(), parser.getStatement()).getType();
        String user = context.getSession().currentUser.getUser();
        // Checking stops at the first schema that is unknown or lacks the privilege; an empty
        // array passes without any check.
        for (String schemaName : schemaNames)
        {
            ServerDatabase db = context.getServer().getDatabase(schemaName);
            if (db == null)
            {
                throw new ConnectorException("Connection", ErrorFactory4.format("Unknown database '{0}'.", schemaName));
            }
            if (!PrivilegeChecker.create(context.getServer().catalog, db).hasPrivilege(user, type))
            {
                throw new ConnectorException("Connection", ErrorMessages3.format(
                        "The user {0} does not have the permission for {1}", user, parser.getOriginal()));
            }
        }
    }

    /**
     * Applies each assignment in order; only String values are applied and others are skipped. An
     * error on one assignment leaves the earlier ones applied.
     */
    private void applySetStatement(SetStatement setStatement) throws ConnectorException
    {
        for (int i = 0; i < setStatement.getCount(); i++)
        {
            String scope = setStatement.getVariableScope(i);
            String variable = setStatement.getVariableName(i);
            
            if (setStatement.getVariableValue(i) instanceof String)
            {
                String value = (String)setStatement.getVariableValue(i);
                ConfigKeys settings = context.getSettings().getSettings(scope);
                
                // Scope @ stores the value under the variable name without checking that such a
                // setting exists.
                if (scope != null && scope.equals("@"))
                {
                    settings.set(variable, value);
                }
                else if (variable.equalsIgnoreCase("NAMES"))
                {
                    // NAMES is split on '.': "utf8" or "utf8.x" sets charset, connection charset
                    // and result charset all to utf8, while a value with more than two parts sets
                    // all three to an empty string.
                    String[] charsets = StringUtils3.split(value, '.');
                    String cs = "";
                    String co = "";
                    
                    if (charsets.length == 1)
                    {
                        cs = charsets[0];
                    }
                    else if (charsets.length == 2)
                    {
                        cs = charsets[0];
                        co = charsets[1];
                    }
                    
                    settings.set(ConfigKeys.CHARSET, cs);
                    settings.set(ConfigKeys.CHARSET_CONNECTION, cs);
                    settings.set(ConfigKeys.CHARSET_RESULTS, cs);
                }
                else if (variable.equalsIgnoreCase("CHARACTER SET"))
                {
                    // CHARACTER SET sets the charset and connection charset to the value but
                    // always sets the result charset to utf8.
                    String cs = value;
                    settings.set(ConfigKeys.CHARSET, cs);
                    settings.set(ConfigKeys.CHARSET_CONNECTION, cs);
                    settings.set(ConfigKeys.CHARSET_RESULTS, "utf8");
                }
                else if (!variable.equalsIgnoreCase("TRANSACTION"))
                {
                    // TRANSACTION is skipped by the branch above; any other variable must already
                    // exist in the scope's settings.
                    if (!settings.contains(variable))
                    {
                        throw new ConnectorException("Connection"
                            , ErrorFactory4.format("The variable '{0}' cannot be set.", variable));
                    }
                    
                    // Setting the connection charset to NULL, in any case, is skipped and leaves
                    // the current value.
                    if (!variable.equalsIgnoreCase(ConfigKeys.CHARSET_CONNECTION) 
                            || !value.equalsIgnoreCase("NULL"))
                    {
                        settings.set(variable, value);
                    }
                }
            }
        }
    }

    /**
     * True only for exactly one column whose name equals, ignoring case, SCOPE_IDENTITY or
     * LAST_INSERT_ID; a column without a name gives false.
     */
    private static boolean isSingleSessionColumn(SqlCollection<SqlColumn> e)
    {
        if (e.size() == 1)
        {
            String name = e.get(0).getColumnName();
            
            if (null != name)
            {
                if (name.equalsIgnoreCase(SystemFunctions.SCOPE_IDENTITY_FUNCTION) 
                        || name.equalsIgnoreCase(SystemFunctions.LAST_INSERT_ID_FUNCTION))
                {
                    return true;
                }
            }
        }
        
        return false;
    }

    /**
     * True only for exactly one column that is a constant column with a parameter expression;
     * buildQueryResult then reads that parameter's name as a GLOBAL variable.
     */
    private static boolean isConstantColumn(SqlCollection<SqlColumn> c)
    {
        if (c.size() == 1)
        {
            return c.get(0) instanceof SqlConstantColumn 
                && SqlParser.isParameter(c.get(0).getExpr());
        }
        
        return false;
    }
}
