/*
 * Wraps an IDataAccess source as a QueryContext that decides, for each statement, whether to pass
 * it straight to the source, plan and run it locally, or split it into smaller queries.
 * executeQuery is the entry point: it tags outside statements with the current thread name,
 * honours pass-through, sends SELECTs that cannot be delegated through executeEvaluated with one
 * rewrite-and-retry, decomposes UPDATEs the source can only partly handle, and pushes everything
 * else down. Evaluation ranks from the source or the connection choose between these paths.
 * ExpressionContext planners and the DirectResultSet, UnionResultSet and PushdownResultSet types
 * do the local work. A static table of trace listeners keyed by thread name is filled by
 * beginTracing and emptied by endTracing, and each instance shares one CancellationFlag with the
 * result sets it creates.
 */
package JalraTor;

import cdata.sql.CatalogInfo;
import cdata.sql.ColumnInfo;
import cdata.sql.ComparisonType;
import cdata.sql.DbOptions;
import cdata.sql.ForeignKeyInfo;
import cdata.sql.IDataAccess;
import cdata.sql.IDataConnection;
import cdata.sql.IDataStatement;
import cdata.sql.ILogger;
import cdata.sql.IPageResult;
import cdata.sql.IQueryEvaluation;
import cdata.sql.IQueryEvaluationResult;
import cdata.sql.IResultSet;
import cdata.sql.IndexInfo;
import cdata.sql.JoinType;
import cdata.sql.PreparedResult;
import cdata.sql.PrimaryKeyInfo;
import cdata.sql.QueryParameter;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SQLQuery;
import cdata.sql.SchemaInfo;
import cdata.sql.SpInfo;
import cdata.sql.SpParameterInfo;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlConditionInSelect;
import cdata.sql.SqlConstantColumn;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlExpression;
import cdata.sql.SqlExpressionList;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlModifier;
import cdata.sql.SqlParser;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlSelectUnionStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlSubQueryExpression;
import cdata.sql.SqlTable;
import cdata.sql.SqlUpdateStatement;
import cdata.sql.SqlValue;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;
import cdata.sql.SqlWildcardColumn;
import cdata.sql.StatementType;
import cdata.sql.TableInfo;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class Logging implements QueryContext {
  /**
   * Key in a statement's state store under which executeQuery records the thread name of the outer
   * query; tracerFor reads it back to find the listener registered for that thread.
   */
  public static final String TRACER_ID_KEY = "TracerIdStatementStateStoreKey";

  /**
   * Wrapped source that most calls forward to. It is null only when the protected one-argument
   * constructor is used, and the public constructors assert that it is neither null nor this
   * instance.
   */
  private IDataAccess dataAccess;

  /**
   * Cast from the IDataConnection passed in. It stays null in the IDataAccess-only constructor,
   * where initPageSize and registerFunctions return at once.
   */
  private ExtendedDataConnection connection;

  /**
   * True when the wrapped source is itself a QueryContext; canDelegate combines it with the
   * statement type to decide whether joins and SELECTs are handed to that source.
   */
  private boolean fIsExecModel;

  /**
   * Static helper with a private constructor, so it is never instantiated.
   */
  static class SelectCheck {
    private SelectCheck() {
    }

    /**
     * True only when the parsed statement type compares equal to SELECT; fetchResultSet and
     * executeQuery use it to pick their branch.
     */
    public static boolean isSelect(SQLQuery query) throws Exception {
      return query.getQuery().getStatementType().compareTo(StatementType.SELECT) == 0;
    }
  }

  /**
   * One flag per instance. createSelectNode passes it to every union and pushdown result set,
   * executeEvaluated resets it before planning, and cancelQuery sets it when native cancel is not
   * used.
   */
  private CancellationFlag executionState = new CancellationFlag();

  /**
   * Limit settings handed to every ExpressionContext and returned by getSessionContext;
   * initPageSize writes its maximum buffer size.
   */
  private LimitSettings evalMode;

  /**
   * Counter shared by all instances; only used to number them for trace messages.
   */
  private static int instanceCount;

  /**
   * Takes the counter before incrementing it, so the first instance gets 0, the second 1, and so
   * on.
   */
  private int instanceId = Logging.instanceCount++;

  // Query Tracing Facility
  public static boolean tracingEnabled = false;

  /**
   * Read only when a tracer is built in beginTracing, so changing it later affects only tracers
   * begun afterwards.
   */
  public static int traceLevel = 0;

  /**
   * Listeners keyed by thread name. Two threads with the same name share one entry, and
   * beginTracing on a thread replaces its earlier listener.
   */
  private static Hashtable<String, TraceListener> tracers = new Hashtable<>();

  public static boolean debugMode = false;

  public static boolean strictMode = false;

  /**
   * Same as enableTracing(false): trace output is kept without a file logger.
   */
  public static void enableTracing() throws Exception {
    Logging.enableTracing(false);
  }

  /**
   * Starts tracing for the current thread with no plugin key.
   */
  public static void enableTracing(boolean intoFile) {
    beginTracing(intoFile, null);
  }

  /**
   * Builds one listener from a QueryTracer and, only when intoFile is true, a TraceLogger, both at
   * the current traceLevel, then registers it under the current thread name.
   */
  public static void beginTracing(boolean intoFile, String log4netPluginKey) {
    TraceListener tracer = new TraceEntry(
			new QueryTracer(Logging.traceLevel, log4netPluginKey),
			intoFile ? new TraceLogger(Logging.traceLevel) : null);
    Logging.tracers.put(Logging.currentThreadName(), tracer);
  }

  /**
   * Ends tracing for the current thread only. It returns null when this thread never began
   * tracing. Otherwise it takes the listener's description, always closes the listener's output,
   * drops the entry and returns the text wrapped as a result.
   */
  public static TraceResult endTracing() throws Exception {
    String threadName = Logging.currentThreadName();
    if (Logging.tracers.containsKey(threadName)) {
      TraceListener tracer = Logging.tracers.get(threadName);
      String result = null;
      try {
        result = tracer.describe();
      } finally {
        // Runs even when describe throws, so the listener's output is closed on both paths.
        tracer.closeOutput();
      }
      Logging.tracers.remove(threadName);
      return new StringTraceResult(result);
    }
    return null;
  }

  /**
   * The thread name is the only link between a statement and its listener: beginTracing stores
   * listeners under it and executeQuery tags statements with it.
   */
  public static String currentThreadName() {
    return Thread.currentThread().getName();
  }

  /**
   * Builds a context without a connection. initPageSize then returns immediately and no functions
   * are registered, so getConnection returns null for this instance.
   */
  public Logging(IDataAccess dataAccess) {
    this.dataAccess = dataAccess;
    Assertions.assertTrueWithMessage(dataAccess != null, "You should pass data source instance to ExecModel c-tor");
    // Passing this instance as its own source would make every forwarding call such as connect or
    // getTables call itself without end.
    Assertions.assertTrueWithMessage(dataAccess != this, "When class is inherited, you cannot use 'this' instance as argument value in c-tor. You should override ExecModel methods instead.");
    // When the wrapped source is itself a QueryContext, non-UNION joins and SELECTs are
    // delegated to it instead of being planned here.
    fIsExecModel = this.dataAccess instanceof QueryContext;
    this.evalMode = LimitSettings.DEFAULT;
    initPageSize();
  }

  /**
   * Same as the three-argument constructor with the default limit settings.
   */
  public Logging(IDataConnection connection, IDataAccess dataAccess) {
    this(connection, dataAccess, LimitSettings.DEFAULT);
  }

  /**
   * Full constructor. evalMode is assigned before initPageSize because initPageSize writes the
   * buffer size into it.
   */
  public Logging(IDataConnection connection, IDataAccess dataAccess, LimitSettings evalMode) {
    this.connection = (ExtendedDataConnection) connection;
    this.dataAccess = dataAccess;
    Assertions.assertTrueWithMessage(dataAccess != null, "You should pass data source instance to ExecModel c-tor");
    Assertions.assertTrueWithMessage(dataAccess != this, "When class is inherited, you cannot use 'this' instance as argument value in c-tor. You should override ExecModel methods instead.");
    fIsExecModel = this.dataAccess instanceof QueryContext;
    registerFunctions();
    this.evalMode = evalMode;
    initPageSize();
  }

  /**
   * For subclasses that serve data themselves. With no source, each transaction and metadata hook
   * must be overridden, as their assertion messages say, and neither functions nor page size are
   * set up here.
   */
  protected Logging(IDataConnection connection) {
    this.connection = (ExtendedDataConnection) connection;
    this.dataAccess = null;
    this.evalMode = LimitSettings.DEFAULT;
  }

  /**
   *
   * Returns underlying data connection object.
   * @return underlying data connection
   *
   */
  @Override
  public ExtendedDataConnection getConnection() {
    return connection;
  }

  /**
   * Asks for an evaluation rank. The wrapped source is used as evaluator when it implements
   * IQueryEvaluation, otherwise the connection's evaluator is used. UPDATE statements go to
   * canExecuteCUD with the SQLQuery, all others to canExecute with the statement, and the time
   * taken is traced at INFO level.
   */
  @Override
  public IQueryEvaluationResult evaluate(IDataStatement statement) throws Exception {
    IQueryEvaluation queryEvaluation = dataAccess instanceof IQueryEvaluation ?
        (IQueryEvaluation) dataAccess :
        getConnection().getQueryEvaluation();
    long ts = System.currentTimeMillis();
    IQueryEvaluationResult rank = statement.getQuery().getQuery().getUpdate() != null ?
        queryEvaluation.canExecuteCUD(statement.getQuery()) :
        queryEvaluation.canExecute(statement);
    long elapsed = System.currentTimeMillis() - ts;
    tracerFor(statement).traceMessageLevel(
        String.format("Query has been evaluated in %d msec", elapsed),
        TraceLevel.INFO);
    return rank;
  }

  /**
   *
   * Returns session context object for current session.
   * @return session context object
   *
   */
  @Override
  public LimitSettings getSessionContext() {
    return evalMode;
  }

  /**
   *
   * Returns underlying data source object.
   * @return underlying data access object
   *
   */
  @Override
  public IDataAccess getDataAccess() {
    // Returns the connection's data access, not the dataAccess field; the UPDATE paths and
    // fetchResultSet push queries through this one, while executeAndWrap uses the field.
    return getConnection().getDataAccess();
  }

  @Override
  public QueryRequest createResultQuery(IDataStatement baseStatement, SqlParser query, QueryParameterCollection parameterList, StatementPlan nodeWalker) {
    // Wraps a parsed query in a new SQLQuery that keeps the base statement's command type. The
    // result is a QueryRequest, so executeQuery does not treat statements built here as new
    // outside queries.
    return new StatementWrapper(baseStatement, new SQLQuery(query, baseStatement.getQuery().getCommandType()), parameterList, nodeWalker);
  }

  @Override
  public PageCursor createJoinResult(SqlStatement statement, ExecutionContext queryContext, SqlTable joinedTable, JoinType joinType) throws Exception {
    // Delegates to the wrapped QueryContext when canDelegate allows it (never for UNION
    // statements), otherwise builds a local result set through createSelectNode.
    return canDelegate(statement) ? ((QueryContext)dataAccess).createJoinResult(statement, queryContext, joinedTable, joinType) : createSelectNode(statement, queryContext, joinedTable, joinType);
  }

  public boolean isForeignStatement(IDataStatement statement) {
    // Any statement that is not a QueryRequest came from outside this engine and counts as a new
    // query, so it gets tagged and flushes the tracer.
    return !(statement instanceof QueryRequest);
  }

  public String instanceLabel(int id) {
    // For example id 3 gives "instance #3", used in the trace text when executeQuery enters the
    // planning branch.
    return "instance #" + String.valueOf(id);
  }

  @Override
  public void releaseStatement(IDataStatement statement) {
    ExtendedDataConnection dataConnection = getConnection();
    ILogger logger = dataConnection.getLogger();
    if (logger != null) {
      String query = statement.getQuery().getQuery().getOriginal();
      if (query == null) {
        query = statement.getQuery().getQuery().getStatement().toString();
      }
      String userConnectionId = dataConnection.getConnectionProperty("_userconnection");
      String message = MessageFormatter.format("Executing query: [{0}]", new Object[]{query});
      logger.log(3, LogCategory.QUERY.withConnId(userConnectionId).withQryId(
          statement.getUserStatementId()), message);
    }
  }

  // Reads the page size settings of the connection and passes the resulting buffer size to the evaluation mode.
  private void initPageSize() throws RuntimeException {
    if (connection == null) {
      return;
    }
    int maxBufferSize;
    // Any strategy value other than "Fixed" or "ConnectionString", including a missing option that
    // defaults to "Other", takes the SQLEngineCacheSize branch.
    String pageSizeStrategyValue = connection.getStringOption(DbOptions.PageSizeValueSource, "Other");
    int pageSize = -1;
    boolean fStrictCheck = true;
    if (StringUtils2.equalsIgnoreCase(pageSizeStrategyValue, "Fixed")) {
      // Five times the fixed page size; for example FixedPageSize 100 gives 500. If the option is
      // missing the default -1 gives -5, which fails the strict check below and throws.
      maxBufferSize = 5 * connection.getIntOption(DbOptions.FixedPageSize, pageSize);
    } else {
      // Reads PageSize from the connection string. A missing or non-integer value is logged at
      // level 2 and leaves pageSize at -1, so maxBufferSize becomes -5 and the constructor throws;
      // "200" gives 1000.
      if (StringUtils2.equalsIgnoreCase(pageSizeStrategyValue, "ConnectionString")) {
        pageSize = -1;
        String connectionStringValue = connection.getConnectionProperty("PageSize");
        if (connectionStringValue != null) {
          try {
            pageSize = new Integer(connectionStringValue);
          } catch (Exception ex) {
            //We're here if the value is not integer
            ILogger logger = connection.getLogger();
            if (logger != null) {
              QueryEngine.logMessage(2, "Wrong connection property 'PageSize' value: " + connectionStringValue + "[" + ex.getMessage() + "]", logger);
            }
          }
        } else {
          ILogger logger = connection.getLogger();
          if (logger != null) {
            QueryEngine.logMessage(2, "Connection property 'PageSize' is not initialized", logger);
          }
        }
        maxBufferSize = 5 * pageSize;
      } else {
        // Cache-size strategy: strict checking is turned off, so the value is passed on as is,
        // including -1 when the property is missing or not an integer.
        String connectionStringValue = connection.getConnectionProperty("SQLEngineCacheSize");
        int sqlEngineCacheSize = -1;
        fStrictCheck = false;
        if (connectionStringValue != null) {
          try {
            sqlEngineCacheSize = new Integer(connectionStringValue);
          } catch (Exception ex) {
            //We're here if is not integer
            ILogger logger = connection.getLogger();
            if (logger != null) {
              QueryEngine.logMessage(2, "Wrong connection property 'SQLEngineCacheSize' (default value will be used): " + connectionStringValue + "[" + ex.getMessage() + "]", logger);
            }
          }
        }
        maxBufferSize = sqlEngineCacheSize;
      }
    }

    // The RuntimeException can only come from the Fixed and ConnectionString strategies, because
    // the cache-size strategy clears fStrictCheck.
    if (maxBufferSize > 0 || !fStrictCheck) {
      evalMode.setMaxBufferSize(maxBufferSize);
    } else {
      throw new RuntimeException("Page size is either wrong or not assigned.");
    }
  }

  private PageCursor createSelectNode(SqlStatement rightSource, ExecutionContext queryContext, SqlTable joinedTable, JoinType joinType) throws Exception {
    // DISTINCT is applied only when this is not a join (JoinType.NONE) and the statement is a
    // query flagged distinct; joined tables never get a distinct result set here.
    boolean distinct = (joinType == JoinType.NONE) && (rightSource instanceof SqlQueryStatement) && ((SqlQueryStatement) rightSource).isDistinct();
    // A UNION becomes one UnionResultSet over the whole union; anything else becomes a
    // PushdownResultSet over the joined table. Both share executionState, so a non-native cancel
    // reaches them.
    if (rightSource instanceof SqlSelectUnionStatement) {
      SqlSelectUnionStatement unoin = (SqlSelectUnionStatement) rightSource;
      UnionResultSet unionResultSet = new UnionResultSet(
          dataAccess, this,
          unoin,
          joinType,
          executionState,
          distinct,
          queryContext);
      return unionResultSet;
    } else {
      return new PushdownResultSet(
          dataAccess, this,
          joinedTable,
          joinType,
          executionState,
          distinct,
          queryContext);
    }
  }

  /**
   * Returns the no-op listener for a null statement, for a statement never tagged, or when the
   * tagged thread has no registered listener, so callers can trace without null checks.
   */
  public static TraceListener tracerFor(IDataStatement aliasStatement) {
    if (aliasStatement == null) {
      return NoOpListener.getInstance();
    }
    String key = (String) aliasStatement.getStateStore().get(TRACER_ID_KEY);
    return key != null && Logging.tracers.containsKey(key) ?
            Logging.tracers.get(key)
          : NoOpListener.getInstance();
  }

  /**
   * Executes a QueryRequest locally through a DirectResultSet driven by the given planner. The
   * finally block always ends the traced operation with the caught error, or null and the result
   * on success, and the exception is rethrown unchanged.
   */
  private IResultSet executeTraced(QueryRequest aliasStatement, int resultSetType,
        ExpressionContext planner, String baseMessage) throws Exception {
    // Decompose the statement and execute it
    DirectResultSet result = new DirectResultSet(this);
    Exception error = null;
    TraceListener tracer = Logging.tracerFor(aliasStatement);
    try {
      // The null checks guard each step of the chain, so a statement without a query or a SELECT
      // is traced with the plain message.
      tracer.traceStatement(aliasStatement,
          (aliasStatement.getQuery() != null &&
           aliasStatement.getQuery().getQuery() != null &&
           aliasStatement.getQuery().getQuery().getSelect() != null &&
           aliasStatement.getQuery().getQuery().getSelect().isDistinct()) ?
              // mark DISTINCT queries so that they are visible in the trace
              " ++ distinct projection ++ " + baseMessage :
              baseMessage);
      result.execute(aliasStatement, resultSetType, planner);
    } catch (Exception e) {
      error = e;
      throw e;
    } finally {
      tracer.endOperation(error, result);
    }
    return result;
  }

  /**
   * Logs and traces the statement, then runs it on the connection's data access as it is. The
   * traced operation is always closed with the error or the result.
   */
  private IResultSet executeUpdatePushed(IDataStatement aliasStatement, QueryParameterCollection parameters, int resultSetType) 
      throws Exception {
    IResultSet updateResultSet = null;
    Exception error = null;
    TraceListener tracer = Logging.tracerFor(aliasStatement);
    try {
      releaseStatement(aliasStatement);
      tracer.traceStatement(aliasStatement,
          "UPDATE pushed to the top data access.");
      updateResultSet = this.<IDataAccess>getDataAccess().executeQuery(
      	aliasStatement, parameters, resultSetType);
    } catch (Exception e) {
      error = e;
      throw e;
    } finally {
      tracer.endOperation(error, updateResultSet);
    }
    return updateResultSet;
  }

  //Executes an UPDATE statement with sub-queries to be decomposed.
  private IResultSet executeUpdateWithSubqueries(IDataStatement aliasStatement, SqlUpdateStatement update, QueryParameterCollection parameters, int resultSetType) throws Exception {
    SqlTable table = update.getTable();
    SqlCollection fromClause = update.getFromClause();
    SqlCollection columns = update.getColumns();
    // Kept parallel to the SET list: entry i holds the column reference or a constant for SET
    // column i, or a null placeholder where subQueries[i] holds a SELECT still to be run.
    SqlCollection<SqlColumn> resolvedColumns = new SqlCollection<>();
    //Collect sub-queries for processing
    SqlSelectStatement[] subQueries = new SqlSelectStatement[columns.size()];
    for (int i = 0; i < columns.size(); i++) {
      SqlColumn column = (SqlColumn) columns.get(i);
      SqlExpression expr = column.getValueExpr();
      if (expr instanceof SqlColumn) {
        //columns belongs to the UPDATE table; no need to change
        subQueries[i] = null;
        resolvedColumns.add((SqlColumn) column.getValueExpr());
      } else
        if (expr instanceof SqlValueExpression) {
          resolvedColumns.add(new SqlConstantColumn((SqlValueExpression) expr));
        } else
          if (expr instanceof SqlSubQueryExpression) {
            SqlQueryStatement queryStatement = ((SqlSubQueryExpression) expr).getQuery();
            // Only a plain SELECT without INTO may feed a SET value; a UNION or SELECT INTO
            // sub-query throws, as does any other expression kind below.
            if (queryStatement instanceof SqlSelectStatement && ((SqlSelectStatement) queryStatement).getIntoTable() == null) {
              subQueries[i] = (SqlSelectStatement) queryStatement;
              resolvedColumns.add(null);
            } else {
              throw new Exception("Expression cannot be assigned in UPDATE statement");
            }
          } else {
            throw new Exception("Expression cannot be assigned in UPDATE statement");
          }
    }

    //Execute sub-queries in the SET clause and fill the 'resolvedColumns'
    SqlCollection<SqlColumn> updatedColumns = resolveSetSubqueries(resolvedColumns, subQueries, parameters);

    // resolveSetSubqueries fills the same collection it was given, so updatedColumns now holds a
    // column reference or a constant for each SET column. With a FROM clause, the code selects
    // those values plus every column of the target table, using the UPDATE's criteria and
    // parameters, then issues one UPDATE for each fetched row.
    if (fromClause != null && fromClause.size() != 0) {
      //FROM clause present; build SELECT query to fetch the rows to update
      updatedColumns.add(new SqlWildcardColumn(table));
      SqlSelectStatement query = new SqlSelectStatement(update.getDialectProcessor());
      query.setColumns(updatedColumns);
      query.setCriteria(update.getCriteria());
      query.setTables(fromClause);
      query.setParameterList(update.getParameterList());
      SqlParser statement = new SqlParser(query);
      SqlParser.normalize(statement,
          connection,
          connection.getNormalizationOption());
      // The normalized SELECT runs on the connection's data access with result set type 0.
      QueryRequest selectStatement = this.createResultQuery(
      	aliasStatement, statement, parameters, null);
      IResultSet resultSet = this.<IDataAccess>getDataAccess().executeQuery(
      	selectStatement, parameters, 0);

      // Create SQL statement for the modified UPDATE: UPDATE "TestData" SET "field1"=@1, "field2"=@2 WHERE "field3"=xxx

      //Construct SQL UPDATE statement without WHERE clause
      StringBuilder sqlUpdate = new StringBuilder("UPDATE ");
      sqlUpdate.append(SqlBuilder.createBuilder().buildTable(table)).append(" SET ");
      int updatedRows = 0;
      //Create empty parameter list and fill it will named values from the result set
      QueryParameterCollection resolvedParameters = new QueryParameterCollection();
      ColumnInfo[] metadata = resultSet.getMetadata();
      for (int i = 0; i < metadata.length; i++) {
        // Parameter names are 1-based positions as text: metadata column 0 becomes "1", column 1
        // becomes "2".
        String named = Integer.valueOf(i+1).toString();
        resolvedParameters.add(new QueryParameter(
            named,
            metadata[i].getDataType(), null));
        // The first columns.size() result columns are the SET values, so only they appear after
        // SET; their names come from the UPDATE's SET list, not from the result metadata.
        if (i < columns.size()) {
          if (i > 0) {
            sqlUpdate.append(", ");
          }
          sqlUpdate.append("[").append(((SqlColumn) columns.get(i)).getColumnName()).append("]");
          sqlUpdate.append("=@").append(named);
        }
      }
      // For each fetched row the shared parameter objects get that row's values, and the columns
      // after the SET values form the WHERE clause. For example, SET a, b over a table with id and
      // x gives UPDATE t SET [a]=@1, [b]=@2 WHERE [id]=@3 AND [x]=@4.
      while (resultSet.next()) {
        StringBuilder sql = new StringBuilder().append(sqlUpdate).append(" WHERE ");
        for (int i = 0; i < metadata.length; i++) {
          QueryParameter param = resolvedParameters.get(i);
          Object value = resultSet.getValue(i);
          param.setValue(value);
          if (i >= columns.size()) {
            // The first WHERE column, at index columns.size(), gets no AND; every later one is
            // joined with AND.
            if (i > columns.size()) {
              sql.append(" AND ");
            }
            sql.append("[").append(metadata[i].getColumnName()).append("]");
            // A null value becomes IS NULL because "= NULL" never matches in SQL; its parameter
            // still gets the null value but is not referenced.
            if (value == null) {
              sql.append(" IS NULL");
            } else {
              sql.append("=@").append(param.getName());
            }
          }
        }
        IDataStatement updateStatement = createResultQuery(
        	aliasStatement, SqlParser.Parse(sql.toString()), parameters, null);
        // Each per-row UPDATE is parsed from text and pushed down with the row's parameters, and
        // the counts add up: three rows each affecting one row return 3.
        IResultSet result = executeUpdatePushed(
        	updateStatement, resolvedParameters, resultSetType);
        updatedRows += result.getRowsAffected();
      }
      return new AffectedRowsResult(updatedRows);

    } else {
      //No FROM clause
      SqlUpdateStatement newUpdate = (SqlUpdateStatement) update.clone();
      SqlCollection updateColumns = newUpdate.getColumns();
      for (int i = 0; i < columns.size(); i++) {
        SqlColumn column = (SqlColumn) columns.get(i);
        if (columns.get(i) != updatedColumns.get(i)) {
          updateColumns.set(i, new SqlGeneralColumn(column.getTable(), column.getColumnName(), column.getAlias(), updatedColumns.get(i).getExpr()));
        }
      }
      newUpdate.setColumns(updateColumns);
      SqlParser statement = new SqlParser(newUpdate);
      IDataStatement statement1 = createResultQuery(
      	aliasStatement, statement, parameters, null);
      return executeUpdatePushed(statement1, parameters, resultSetType);
    }
  }

  /**
   * Runs each pending SET sub-query and stores its single value as a constant in the same slot of
   * resolvedColumns, which is also returned. A sub-query must select exactly one column and
   * produce exactly one row: no rows, or a second row, throws.
   */
  private SqlCollection<SqlColumn> resolveSetSubqueries(SqlCollection<SqlColumn> resolvedColumns, SqlSelectStatement[] subQueries, QueryParameterCollection parameters) throws Exception {
    for (int i = 0; i < subQueries.length; i++) {
      SqlSelectStatement query = subQueries[i];
      if (query != null) {
        //Contains sub-query; perform processing and replace with constant value
        //Verify that only 1 column seelcted
        if (query.getColumns().size() != 1) {
          throw new Exception("Multiple values cannot be assigned in the SET clause");
        }
        // The sub-query gets a fresh statement from createStatement and runs on the connection's
        // data access with the caller's parameters.
        SQLQuery sqlQuery = new SQLQuery(new SqlParser(query), 1);
        IDataStatement selectStatement = createStatement(
        	sqlQuery);
        IResultSet resultSet = this.<IDataAccess>getDataAccess().executeQuery(
        	selectStatement, parameters, 0);
        resultSet.absolute(-1);
        if (!resultSet.next()) {
          throw new Exception("Result of the SELECT query in the SET clause is empty.");
        } else {
          // The constant keeps the data type reported for the sub-query's first column.
          SqlConstantColumn constantNode = new SqlConstantColumn(
              new SqlValueExpression(new SqlValue(resultSet.getMetadata()[0].getDataType(),
              resultSet.getValue(0),
              null)));
          if (resultSet.next()) {
            throw new Exception("Result of the SELECT query is not scalar value in the SET clause.");
          }
          resolvedColumns.set(i, constantNode);
        }
      }
    }
    return resolvedColumns;
  }

  @Override
  public IResultSet fetchResultSet(QueryRequest aliasStatement, int resultSetType, boolean isRecursiveCall) throws Exception {
    IResultSet resultSet = null;
    TraceListener tracer = Logging.tracerFor(aliasStatement);

    if (isRecursiveCall) {
      // Nesting level greater than 1  -  this is da recursive call
      SQLQuery sqlQuery = aliasStatement.getQuery();

      ExpressionContext planner = new ExpressionContext(sqlQuery.getQuery().getStatement(), this.getConnection(), evalMode, tracer);

      // Evaluation is skipped only for an aliased select whose aliases are not scoped; then the
      // planner is never analyzed and the trace message notes the bypass.
      boolean fEvaluateAliases = true;
      if (sqlQuery.getQuery().getSelect() instanceof AliasedSelectStatement) {
        fEvaluateAliases = ((AliasedSelectStatement) sqlQuery.getQuery().getSelect()).isAliasScoped();
      }
      if (fEvaluateAliases) {
        IQueryEvaluationResult rank = evaluate(aliasStatement);
        planner.analyze(rank, true);
        tracer.traceEvaluationResult(rank, planner.getRank());
      }
      resultSet = executeTraced(
      	aliasStatement, resultSetType, planner,
          "Direct recursion" + (fEvaluateAliases ? "" : " (re-evaluation bypassed)"));

    } else {
      // Nesting level = 1  -  this is not a recursive call

      // push the query to the top data access as it is
      if (!SelectCheck.isSelect(aliasStatement.getQuery())) {
        // Non-SELECT statements cannot be pushed here, so the built SQL text is reported in the
        // exception.
        throw new Exception("Provider doesn't support query: " + SqlBuilder.createBuilder().build(aliasStatement.getQuery().getQuery().getStatement()));
      }
      tracer.traceMessageLevel("Pushing query to the top IDataAccess recursively", TraceLevel.ACTION);
      releaseStatement(aliasStatement);
      IDataAccess ida = this.<IDataAccess>getDataAccess();
      tracer.traceParameters(aliasStatement);
      resultSet = ida.executeQuery(aliasStatement,
      	aliasStatement.getQueryParameters(),
      	resultSetType);
    }
    return resultSet;
  }

  /** 
   * {@inheritDoc}
   */
  @Override
  public void connect() throws Exception {
    // Forwards to the wrapped source held in the field, not to the connection's data access.
    dataAccess.connect();
  }

  /** 
   * {@inheritDoc}
   */
  @Override
  public void disconnect() throws Exception {
    dataAccess.disconnect();
  }

  @Override
  public IDataAccess getNext() throws Exception {
    // Returns the wrapped source itself, which may differ from the connection's data access
    // returned by getDataAccess.
    return dataAccess;
  }

  /**
   * Runs the statement on the wrapped source and, when applyLimit is set, wraps the result so that
   * the SELECT's LIMIT is enforced. The finally block sees the unwrapped result set, because the
   * wrapper is only returned and never stored.
   */
  private IResultSet executeAndWrap(IDataStatement aliasStatement, QueryParameterCollection parameters, int resultSetType, String logMessage, boolean applyLimit) throws Exception {
    IResultSet resultSet = null;
    Exception error = null;
    TraceListener tracer = Logging.tracerFor(aliasStatement);
    try {
      tracer.traceStatement(aliasStatement, logMessage);
      resultSet = dataAccess.executeQuery(aliasStatement, parameters, resultSetType);
      return applyLimit ? applyLimit(aliasStatement, resultSet) : resultSet;
    } catch (Exception e) {
      error = e;
      throw e;
    } finally {
      tracer.endOperation(error, resultSet);
    }
  }

  /**
   * Plans and runs a statement that has a SELECT. Without one, it rethrows the parse failure
   * recorded on the query, or a generic error when there is none.
   */
  private IResultSet executeEvaluated(IDataStatement aliasStatement,
      QueryParameterCollection parameters,
      int resultSetType,
      String baseMessage) throws Exception {
    IResultSet resultSet = null;
    SQLQuery sql = aliasStatement.getQuery();
    SqlQueryStatement sqlSelect = sql.getQuery().getSelect();
    if (sqlSelect != null) {
      //evaluate the query and execute it
      Exception error = null;
      TraceListener tracer = Logging.tracerFor(aliasStatement);
      try {
        tracer.traceSqlStatement(sqlSelect, baseMessage);
        // reset flag for future use
        getExecutionState().reset();
        // Built before evaluation so that both the evaluated path and the unevaluated DISTINCT
        // path hand the same planner to executeTraced.
        ExpressionContext planner = new ExpressionContext(sqlSelect, getConnection(), evalMode, tracer);
        boolean distinct =
        	(aliasStatement instanceof QueryRequest) &&
          ((QueryRequest) aliasStatement).isDistinct();

        QueryRequest sqlAliasStatement;
        // let the source evaluate the query unless evaluation is skipped for this statement
        if (!distinct && dataAccess != null) {
          IQueryEvaluationResult queryRank = this.evaluate(aliasStatement);
          // Complete hands the whole query back to the source with the LIMIT applied. Partial
          // analyzes the rank with false, while None and any other value analyze it with true, and
          // both then plan locally.
          switch (queryRank.getResultInfo()) {
            case Complete:
              // the source can process the whole query; pass it through
              resultSet = executeAndWrap(
                  aliasStatement, parameters, resultSetType,
                  "ExecModel is bypassed because the source is able to process the whole query.",
                  true);
              return resultSet;

            case Partial:
              planner.analyze(queryRank, false);
              break;

            case None:
            default:
              planner.analyze(queryRank, true);
              break;
          }
          tracer.traceEvaluationResult(queryRank, planner.getRank());
          // Local execution needs a QueryRequest, so an outside statement is wrapped through
          // createResultQuery with the caller's parameters.
          sqlAliasStatement = aliasStatement instanceof QueryRequest ?
          		(QueryRequest) aliasStatement : createResultQuery(
          				aliasStatement, aliasStatement.getQuery().getQuery(), parameters, null);
          resultSet = planner.createResultSet(sqlAliasStatement, resultSetType, this, connection);
          // A null result means the planner built no result set of its own, so execution falls
          // through to executeTraced with the same planner.
          if (resultSet != null) {
            return resultSet;
          }
        } else {
          sqlAliasStatement = aliasStatement instanceof QueryRequest ?
              (QueryRequest) aliasStatement
            : createResultQuery(aliasStatement,
                        aliasStatement.getQuery().getQuery(),
                        parameters, null);
        }

        resultSet = executeTraced(
        	sqlAliasStatement, resultSetType, planner, "Decompose and execute evaluated query");
        return resultSet;

      } catch (Exception e) {
        error = e;
        throw e;
      } finally {
        // Each traced statement here is paired with this endOperation. Nested calls such as
        // executeAndWrap and executeTraced close their own operations before this one.
        tracer.endOperation(error, resultSet);
      }
    } else {
      // The statement has no SELECT, so the recorded parse failure is preferred when one exists.
      throw sql.getQuery().failedParseException != null ?
          sql.getQuery().failedParseException
        : new Exception("Wrong query object");
    }
  }

  @Override
  public IResultSet executeQuery(IDataStatement aliasStatement, QueryParameterCollection parameters, int resultSetType) throws Exception {
    boolean fNewQuery = isForeignStatement(aliasStatement);
    // Only statements that are not QueryRequest are tagged, so nested calls made with
    // internally built alias statements keep the thread name of the outer query. tracerFor relies
    // on this key to find the tracer.
    if (fNewQuery) {
      // Tag query statement with thread name so that it can be recognized later
      aliasStatement.getStateStore().put(TRACER_ID_KEY, Logging.currentThreadName());
    }
    TraceListener tracer = Logging.tracerFor(aliasStatement);
    // Only the outer query flushes its listener; nested calls made with QueryRequest statements
    // share it without flushing.
    if (fNewQuery) {
      tracer.flush();
    }
    SQLQuery sqlQuery = aliasStatement.getQuery();
	
	boolean queryPassthrough;
    // Pass-through comes from the connection context when the connection is one, otherwise from
    // the "QueryPassthrough" property, which is false when missing. A pass-through statement goes
    // to the source untouched and without a LIMIT wrapper.
    if (this.connection instanceof ConnectionContext) {
      queryPassthrough = ((ConnectionContext) this.connection).isPassThrough();
    } else {
      queryPassthrough = StringUtils3.toBoolean(this.connection.getConnectionProperty("QueryPassthrough"), false);
    }
    if (queryPassthrough) {
      return executeAndWrap(
      	aliasStatement, parameters, resultSetType, "Pass through statement. Bypassing ExecModel.", false);
    }
    IResultSet resultSet = null;
    Exception error = null;
    // Only SELECTs that cannot be handed to a wrapped QueryContext are planned here. UNION
    // selects are never delegated, so they always take this branch.
    if (SelectCheck.isSelect(sqlQuery) && !canDelegate(sqlQuery.getQuery().getStatement())) {
      try {
        if (fNewQuery) {
          tracer.traceStatementWithFlags(aliasStatement,
              "Entering ExecModel (" + instanceLabel(instanceId) + "). New Query.",
              true, instanceId);
          tracer.traceMessageLevel("ExecModel is going to execute new query", TraceLevel.COMMENTS);
        } else {
          tracer.traceStatementWithFlags(aliasStatement,
              "Entering ExecModel (" + instanceLabel(instanceId) + ").",
              false, instanceId);
        }

        // Allows exactly one rewrite-and-retry: the first ModificationException is remembered and
        // retryTimes drops to 0, and a second one makes the post-decrement test see 0 and throw.
        // Raising the value allows more rewrite attempts on the same statement, each applied on
        // top of the previous rewrite.
        int retryTimes = 1; // one retry: at most TWO attempts
        ModificationException error1 = null;
        do {
          try {
            String message = null;
            SqlModifier modifier = null;
            // Only set after a failed attempt, so the first pass always executes the statement
            // unmodified. The rewrite is chosen from the type of the last ModificationException
            // caught.
            if (error1 != null) {
              // In the loop below we will try to rewrite the root SQL AST
              // to overcome any query analyser issues.
              SqlParser statement = aliasStatement.getQuery().getQuery();
              // The rewrite is chosen by the kind of failure. Any other kind leaves the modifier
              // null, and the check below then throws.
              switch (error1.getType()) {
                case JOIN_INVERSION:
                  // ==== Safe SQL re-writing rule #1 ====
                  // invert the join tables
                  modifier = new JoinInversionModifier(
                      statement.getStatement(),
                      error1,
                      tracer);
                  message = "Re-execution with inverted join";
                  break;
                  
                case JOIN_SUBQUERY_FILTER_EXECUTION:
                  // ==== Safe SQL re-writing rule #2 ====
                  // "<table1.fieldId> IN (SELECT <field1> FROM <table2> WHERE ...)"
                  // is converted into
                  //
                  // <table1.fieldId> IN (value1, value2, ...)
                  InSelectCondition inVals =
                  	(InSelectCondition) error1.getPayload();
                  SqlConditionInSelect select = inVals.getInSelect();
                  SqlCriteria inFilterCriteria = buildInFilterCriteria(
                  	aliasStatement, select, parameters, inVals.getExpression());
                  // Create sub-query node modifier
                  modifier = new SubQueryExpressionModifier(
                	select, inFilterCriteria);
                  message = "Re-execution with sub-query node converted to expression list";
                  break;
              }
              // The modifier edits the statement's parser in place, so the next executeEvaluated
              // call plans the rewritten tree. Exceptions other than ModificationException skip
              // the retry and reach the outer catch.
              boolean modified = modifier != null
                  && modifier.modify(statement);
              if (!modified) {
                throw new Exception("Internal query modification error.");
              }
            }
            // execute the (possibly modified) query
            resultSet = executeEvaluated(
            	aliasStatement, parameters, resultSetType, message != null ?
                message : "Executing input query");
            return resultSet;

          } catch (ModificationException e) {
            error1 = e;
            if (retryTimes-- <= 0) {
              throw new Exception("Internal query modification error.");
            }
          }
        } while (true);

      } catch (Exception e) {
        error = e;
        throw e;
      } finally {
        tracer.endOperation(error, resultSet);
      }
    } else {
      // Non-SELECT statements, and SELECTs delegated to a wrapped QueryContext, need a source to
      // run on.
      if (dataAccess == null) {
        throw new Exception("Provider doesn't support query: " + sqlQuery.getQuery().getOriginal());
      }
      // Only an UPDATE that the evaluator says the source can handle partly is decomposed; all
      // other statements are pushed down unchanged below.
      if (this.needsUpdateDecomposition(aliasStatement)) {
        // joined UPDATE or UPDATE with SELECT queries in SET filter have to be decomposed
        try {
          SqlUpdateStatement update = sqlQuery.getQuery().getUpdate();
          tracer.traceSqlStatement(update,
              "Joined UPDATE or UPDATE with SELECT queries in the SET is being executed.");
          resultSet = executeUpdateWithSubqueries(
          	aliasStatement, update, parameters, resultSetType);
          return resultSet;

        } catch (Exception e) {
          error = e;
          throw e;
        } finally {
          tracer.endOperation(error, resultSet);
        }
      } else {
        // Pushdown here applies no LIMIT wrapper, unlike the Complete case in executeEvaluated.
        return executeAndWrap(
        	aliasStatement, parameters, resultSetType, "Query is not executed by ExecModel; pushing it down.", false);
      }
    }
  }

  /**
   * Wraps the result only for a SELECT whose limit is zero or more. A paged result keeps its
   * paging through PageResultAdapter, and any other result gets a LimitResultSet; a limit of 10
   * gives a wrapper built with 10.
   */
  private IResultSet applyLimit(IDataStatement alias, IResultSet resultSet) {
    SqlParser sqlQuery = alias.getQuery().getQuery();
    SqlQueryStatement sqlSelect = sqlQuery.getSelect();
    if (sqlSelect == null) {
      return resultSet;
    }
    int limit = sqlSelect.getLimit();
    // negative value means limit not set
    if (limit < 0) {
      return resultSet;
    }
    IResultSet limitedResultSet =
    	resultSet instanceof IPageResult ?
      new PageResultAdapter((IPageResult) resultSet, limit) :
      new LimitResultSet(resultSet, limit);
    return limitedResultSet;
  }

  /**
   * False for anything but an UPDATE. For an UPDATE it runs a fresh evaluation: Complete and None
   * push the statement down as it is, while Partial and any other rank send it to
   * executeUpdateWithSubqueries.
   */
  private boolean needsUpdateDecomposition(IDataStatement alias)
      throws Exception {
    SqlParser sqlQuery = alias.getQuery().getQuery();
    SqlStatement sqlUpdate = sqlQuery.getStatement();
    if (!(sqlUpdate instanceof SqlUpdateStatement)) {
      return false;
    }
    IQueryEvaluationResult rank = evaluate(alias);
    switch (rank.getResultInfo()) {
    case Complete:
    case None:
      return false;

    default:
      return true;
    }
  }

  /**
   * UNION statements are never delegated, because createSelectNode builds one UnionResultSet over
   * the whole union locally.
   */
  private boolean canDelegate(SqlStatement statement) {
    return fIsExecModel
        && !(statement instanceof SqlSelectUnionStatement);
  }
  
  /**
   * Registers eighteen function objects on the connection; this is only reached from the
   * three-argument constructor and does nothing without a connection.
   */
  private void registerFunctions() {
    if (connection == null) {
      return;
    }
    connection.registerFunction(new AvgAggregateFunction());
    connection.registerFunction(new StdevAggregateFunction());
    connection.registerFunction(new StdevpAggregateFunction());
    connection.registerFunction(new VarAggregateFunction());
    connection.registerFunction(new VarpAggregateFunction());
    connection.registerFunction(new MedianAggregateFunction());
    connection.registerFunction(new SumAggregateFunction());
    connection.registerFunction(new ExecModelMaxFunction());
    connection.registerFunction(new ExecModelMinFunction());
    connection.registerFunction(new CountAggregate());
    connection.registerFunction(new CountBigAggregateFunction());
    connection.registerFunction(new StringAggregateFunction());
    connection.registerFunction(new RankAggregateFunction());
    connection.registerFunction(new DenseRankAggregateFunction());
    connection.registerFunction(new RowNumberAggregateFunction());
    connection.registerFunction(new NtileAggregateFunction());
    connection.registerFunction(new PercentRankAggregateFunction());
    connection.registerFunction(new ExecModelLagFunction());
  }

  /**
   * Runs the right side of an IN (SELECT ...) through executeEvaluated and turns every
   * first-column value into a string literal using the supplied converter. It returns "left IN
   * (values)"; for example, rows 5 and 7 give two string value nodes "5" and "7", and no rows give
   * an empty list.
   */
  private SqlCriteria buildInFilterCriteria(IDataStatement aliasStatement,
      SqlConditionInSelect select,
      QueryParameterCollection parameters, DataTypeConverter converter)
      throws Exception {
    IDataStatement rightStatement = createResultQuery(
    	aliasStatement, new SqlParser(select.getRightQuery()), parameters, null);
    List<SqlExpression> node = new ArrayList<>();
    IResultSet resultSet = null;
    // Execute sub-query and collect its values
    try {
      resultSet = executeEvaluated(rightStatement,
          parameters, 0,
          "Executing sub-query IN (SELECT ...) filter");
      while (resultSet.next()) {
        Object value = resultSet.getValue(0);
        String strValue= converter.convertToString(value);
        SqlValue valueNode = new SqlValue(SqlValueType.STRING, strValue);
        SqlValueExpression expression = new SqlValueExpression(valueNode);
        node.add(expression);
      }
    } finally {
      // The sub-query result set is closed even when conversion or reading fails.
      if (resultSet != null) {
        resultSet.close();
      }
    }
    // Sub-query result aquired; build
    // left-most expression
    SqlExpressionList expressions = new SqlExpressionList(
    	node.toArray(new SqlExpression[node.size()]));
    // IN (expression list)
    return new SqlCriteria(select.getLeft(),
        								 ComparisonType.IN,
        								 expressions);
  }

  @Override
  public IDataStatement createStatement(SQLQuery query) throws Exception {
    // Prefers a statement made by the wrapped source; when there is no source or it returns null,
    // a plain DataStatement on the connection is used.
    IDataStatement statement = dataAccess == null ? null : dataAccess.createStatement(query);
    if (statement != null) {
      return statement;
    }
    return new DataStatement(getConnection(), query);
  }

  @Override
  public PreparedResult prepareQuery(IDataStatement alias) throws Exception {
    // Preparation is left to the wrapped source; without one the result is null.
    return dataAccess == null ? null : dataAccess.prepareQuery(alias);
  }

  @Override
  public CatalogInfo[] getCatalogs() throws Exception {
    // Catalogs, schemas and connection tests go through public hooks, and the other metadata and
    // transaction calls through protected ones, so a subclass can answer them itself.
    return fetchCatalogs();
  }

  @Override
  public SchemaInfo[] getSchemas(String catalog) throws Exception {
    return fetchSchemas(catalog);
  }

  @Override
  public void testConnection() throws Exception {
    verifyConnection();
  }

  @Override
  public boolean getAutoCommit() throws Exception {
    return getAutoCommitImpl();
  }

  @Override
  public void setAutoCommit(boolean value) throws Exception
  {
    setAutoCommitImpl(value);
  }

  @Override
  public void beginTransaction() throws Exception
  {
    beginTransactionImpl();
  }

  @Override
  public void commitTransaction() throws Exception
  {
    commitTransactionImpl();
  }

  @Override
  public void rollbackTransaction() throws Exception
  {
    rollbackTransactionImpl();
  }

  @Override
  public int getIsolationLevel() throws Exception {
    return getIsolationLevelImpl();
  }

  @Override
  public void setIsolationLevel(int value) throws Exception
  {
    setIsolationLevelImpl(value);
  }
  
  @Override
  public void reset() throws Exception { }

  @Override
  public TableInfo[] getTables(String catalog, String schema, String table, String[] types) throws Exception {
    return fetchTables(catalog, schema, table, types);
  }

  @Override
  public ColumnInfo[] getColumns(String catalog, String schema, String tableName, String columnName) throws Exception {
    // Dummy table names are answered with the metadata of an empty dummy result set, without
    // asking the source.
    if (DummyResultSet.isDummyName(tableName)) {
      return DummyResultSet.createEmpty().getMetadata();
    }
    return fetchColumns(catalog, schema, tableName, columnName);
  }

  @Override
  public PrimaryKeyInfo[] getPrimaryKeys(String catalog, String schema, String table) throws Exception {
    return fetchPrimaryKeys(catalog, schema, table);
  }

  @Override
  public ForeignKeyInfo[] getForeignKeys(String primaryCatalog, String primarySchema, String primaryTable, int primaryRole) throws Exception {
    return fetchForeignKeys(primaryCatalog, primarySchema, primaryTable, primaryRole);
  }

  @Override
  public IndexInfo[] getIndexes(String catalog, String schema, String table) throws Exception {
    return fetchIndexes(catalog, schema, table);
  }

  @Override
  public SpInfo[] getProcedures(String catalog, String schema, String procedure) throws Exception {
    return fetchProcedures(catalog, schema, procedure);
  }

  @Override
  public SpParameterInfo[] getProcedureParameters(String catalog, String schema, String procedure) throws Exception {
    return fetchProcedureParameters(catalog, schema, procedure);
  }

  @Override
  public SpInfo[] getFunctions(String catalog, String schema, String function) throws Exception {
    return fetchFunctions(catalog, schema, function);
  }

  @Override
  public SpParameterInfo[] getFunctionParameters(String catalog, String schema, String function) throws Exception {
    return fetchFunctionParameters(catalog, schema, function);
  }

  @Override
  public void cancelQuery(IDataStatement alias) throws Exception {
    // Cancels natively only when a source exists and the limit settings support it. Otherwise it
    // sets the shared flag seen by the result sets this instance created, which executeEvaluated
    // clears again before the next query.
    boolean fNative = dataAccess != null && evalMode.supportsNativeCancel();
    if (fNative) {
      dataAccess.cancelQuery(alias);
    } else {
      getExecutionState().cancel();
    }
  }
  
  /**
   * Exposed to subclasses so their own result sets can observe or reset the same cancellation
   * flag.
   */
  protected CancellationFlag getExecutionState() {
    return executionState;
  }

  // if self-implemented class is inherited from this, default implementations will be called

  protected boolean getAutoCommitImpl() throws Exception {
    // Each default hook asserts that a source exists, naming the method to override, and then
    // forwards the call unchanged; this matters for subclasses built with the protected
    // constructor.
    Assertions.assertTrueWithMessage(dataAccess != null, "You should override the method: onGetAutoCommit");
    return dataAccess.getAutoCommit();
  }

  protected void setAutoCommitImpl(boolean autoCommit) throws Exception {
    Assertions.assertTrueWithMessage(dataAccess != null, "You should override the method: onSetAutoCommit");
    dataAccess.setAutoCommit(autoCommit);
  }

  protected void beginTransactionImpl() throws Exception {
    Assertions.assertTrueWithMessage(dataAccess != null, "You should override the method: onBeginTransaction");
    dataAccess.beginTransaction();
  }

  protected void commitTransactionImpl() throws Exception {
    Assertions.assertTrueWithMessage(dataAccess != null, "You should override the method: onCommitTransaction");
    dataAccess.commitTransaction();
  }

  protected void rollbackTransactionImpl() throws Exception {
    Assertions.assertTrueWithMessage(dataAccess != null, "You should override the method: onRollbackTransaction");
    dataAccess.rollbackTransaction();
  }

  protected int getIsolationLevelImpl() throws Exception {
    Assertions.assertTrueWithMessage(dataAccess != null, "You should override the method: onGetIsolationLevel");
    return dataAccess.getIsolationLevel();
  }

  protected void setIsolationLevelImpl(int value) throws Exception {
    Assertions.assertTrueWithMessage(dataAccess != null, "You should override the method: onSetIsolationLevel");
    dataAccess.setIsolationLevel(value);
  }

  protected TableInfo[] fetchTables(String catalog, String schema, String table, String[] types) throws Exception {
    // Metadata hooks follow the same pattern: assert a source exists, then pass the filter
    // arguments through to it unchanged.
    Assertions.assertTrueWithMessage(dataAccess != null, "You should override the method: onGetTables");
    return dataAccess.getTables(catalog, schema, table, types);
  }

  protected ColumnInfo[] fetchColumns(String catalog, String schema, String tableName, String columnName) throws Exception {
    Assertions.assertTrueWithMessage(dataAccess != null, "You should override the method: onGetColumns");
    return dataAccess.getColumns(catalog, schema, tableName, columnName);
  }

  protected PrimaryKeyInfo[] fetchPrimaryKeys(String catalog, String schema, String table) throws Exception {
    Assertions.assertTrueWithMessage(dataAccess != null, "You should override the method: getPrimaryKeys");
    return dataAccess.getPrimaryKeys(catalog, schema, table);
  }

  protected ForeignKeyInfo[] fetchForeignKeys(String primaryCatalog, String primarySchema, String primaryTable, int primaryRole) throws Exception {
    Assertions.assertTrueWithMessage(dataAccess != null, "You should override the method: getForeignKeys");
    return dataAccess.getForeignKeys(primaryCatalog, primarySchema, primaryTable, primaryRole);
  }

  protected IndexInfo[] fetchIndexes(String catalog, String schema, String table) throws Exception {
    Assertions.assertTrueWithMessage(dataAccess != null, "You should override the method: onGetIndexes");
    return dataAccess.getIndexes(catalog, schema, table);
  }

  protected SpInfo[] fetchProcedures(String catalog, String schema, String procedure) throws Exception {
    Assertions.assertTrueWithMessage(dataAccess != null, "You should override the method: onGetProcedures");
    return dataAccess.getProcedures(catalog, schema, procedure);
  }

  protected SpParameterInfo[] fetchProcedureParameters(String catalog, String schema, String procedure) throws Exception {
    Assertions.assertTrueWithMessage(dataAccess != null, "You should override the method: onGetProcedureParameters");
    return dataAccess.getProcedureParameters(catalog, schema, procedure);
  }

  protected SpInfo[] fetchFunctions(String catalog, String schema, String function) throws Exception {
    Assertions.assertTrueWithMessage(dataAccess != null, "You should override the method: onGetFunctions");
    return dataAccess.getFunctions(catalog, schema, function);
  }

  protected SpParameterInfo[] fetchFunctionParameters(String catalog, String schema, String function) throws Exception {
    Assertions.assertTrueWithMessage(dataAccess != null, "You should override the method: onGetFunctionParameters");
    return dataAccess.getFunctionParameters(catalog, schema, function);
  }
  public CatalogInfo[] fetchCatalogs() throws Exception {
    // Public hook behind getCatalogs; it forwards to the wrapped source.
    return dataAccess.getCatalogs();
  }

  public SchemaInfo[] fetchSchemas(String catalog) throws Exception {
    return dataAccess.getSchemas(catalog);
  }

  /**
   * Public hook behind testConnection; it asks the wrapped source to test its connection.
   */
  public void verifyConnection() throws Exception {
    dataAccess.testConnection();
  }

}
