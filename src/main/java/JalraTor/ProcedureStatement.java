/*
 * Runs stored-procedure calls. It resolves the called name into a catalog, schema and name table,
 * lazily loads the procedure's parameter metadata, pairs input parameters by position with the
 * statement's placeholders, renames incoming query parameters to the procedure's own names, and
 * executes through the data access layer. prepare can first rewrite SP or EXEC text into a CALL
 * statement when connection options ask for it, and names listed in RESOURCE_PROCEDURES instead
 * run an .rsb script through ProcedureRunner. The resolved table, routine kind, validation flag
 * and the four parameter lists are cached in fields after their first computation, and
 * loadParameters always runs validateProcedureExists before it reads metadata.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.DbOptions;
import cdata.sql.Dialect;
import cdata.sql.IDataAccess;
import cdata.sql.IResultSet;
import cdata.sql.PreparedParameterInfo;
import cdata.sql.QueryParameter;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SQLQuery;
import cdata.sql.SpParameterInfo;
import cdata.sql.SqlCallSPStatement;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlExecStatement;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlParser;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlTokenizer;
import cdata.sql.SqlValue;
import cdata.sql.SqlValueExpression;
import cdata.sql.StatementType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

class ProcedureStatement extends BaseStatement2 {

  /** Unknown routine kind */
  private static final int KIND_UNKNOWN = -1;
  /** Field 'KIND_RESOURCE' - resource call */
  private static final int KIND_RESOURCE = 0;
  /** Field 'KIND_PROCEDURE' - just a stored procedure */
  private static final int KIND_PROCEDURE = 1;
  /** Field 'RESOURCE_PROCEDURES' - an array of all possible resource procedures */
  private static final String[] RESOURCE_PROCEDURES =
      new String[]{"sys_installtriallicense", "sys_activatelicense"};

  /**
   * Parameters reported by metadata for the procedure after overload filtering. loadParameters
   * fills all four lists together and treats a non-null value here as its already-loaded test; in
   * pass-through mode it is set to an empty list.
   */
  protected ProcedureParameters allParameters;
  /**
   * Entries of allParameters with param type 1, 2 or 4, in metadata order; these are the same
   * types isInputParameter accepts.
   */
  protected ProcedureParameters inputParameters;
  /**
   * Input parameters that were matched to a placeholder in the statement. Entry i pairs with entry
   * i of parameterExpressions, and the find methods below rely on that pairing.
   */
  protected ProcedureParameters boundParameters;
  /**
   * Placeholder expressions from the parsed statement, one per entry of boundParameters; left
   * empty for EXEC statements, statements without a parse tree, and pass-through mode.
   */
  protected List<SqlValueExpression> parameterExpressions;


  /**
   * Cached by getProcedureTable on first use; later calls return it even after prepare replaces
   * the parser.
   */
  private SqlTable procedureTable;
  /**
   * Stays KIND_UNKNOWN until resolveKind runs, then holds KIND_PROCEDURE or KIND_RESOURCE for the
   * rest of the statement's life.
   */
  private int routineKind = KIND_UNKNOWN;
  /**
   * Set in validateProcedureExists's finally block, so existence is checked at most once per
   * statement, whether the check passes, throws or is skipped.
   */
  private boolean validated = false;

  public ProcedureStatement() {

  }


  /**
   * Get all stored procedure's parameters.
   * To get bound stored procedure parameters use getBoundParameters();
   */
  public ProcedureParameters getAllParameters() throws Exception {
    // Any of the four getters triggers loadParameters, which fills all lists in one pass; loading
    // can throw when the procedure is missing or the metadata lookup fails.
    if (allParameters == null) {
      loadParameters();
    }
    return allParameters;
  }

  /**
   * Get stored procedure's input parameters.
   */
  public ProcedureParameters getInputParameters() throws Exception {
    if (inputParameters == null) {
      loadParameters();
    }
    return inputParameters;
  }

  /**
   * Get bound stored procedure parameters.
   */
  public ProcedureParameters getBoundParameters() throws Exception {
    if (boundParameters == null) {
      loadParameters();
    }
    return boundParameters;
  }

  /**
   * Expressions here line up by index with getBoundParameters(); once loaded, the list is empty
   * rather than null.
   */
  public List<SqlValueExpression> getParameterExpressions() throws Exception {
    if (parameterExpressions == null) {
      loadParameters();
    }
    return parameterExpressions;
  }


  /**
   * Binding runs first so query parameters already carry procedure parameter names when the
   * statement executes. Resource procedures go to executeResourceQuery; all others go through the
   * data access layer.
   */
  @Override
  protected IResultSet executeQuery3() throws Exception {

    // bind parameters
    bindParameters2();
    IResultSet ret;
    if (KIND_RESOURCE == resolveKind()) {
      ret = executeResourceQuery();
    } else {
      final IDataAccess dbAccess = getDataAccess();
      // check if the query is already prepared, then we do not need
      // a new Statement

      if ((null == statement) ||
          (null == preparedResult)) {
        // A new statement is built only when none exists or it has no prepared result, so a
        // prepared statement and its query settings are reused across executions.
        statement = createStatement3(dbAccess, new SQLQuery(parser, getResultSetType(), null, null));
        // Only DataStatement instances get this statement as owner; other statement types are used
        // without one.
        if (statement instanceof DataStatement) {
          ((DataStatement) statement).setOwner(ProcedureStatement.this);
        }
      }
      // Settings may be absent on a fresh query, so an empty table is installed first and the puts
      // below cannot hit null.
      Hashtable settings = statement.getQuery().getSettings();
      statement.getQuery().setSettings(settings == null ? new Hashtable() : settings);

      // The provider reads the resolved procedure table and the metadata from these settings under
      // the keys SpName and DataMetadata.
      statement.getQuery().getSettings().put("SpName", getProcedureTable());
      statement.getQuery().getSettings().put("DataMetadata", getMetadata());
      ret = dbAccess.executeQuery(statement, parameters, getExecutionMode());

      // A null result from the data access layer is reported as a missing procedure, named by the
      // original statement text.
      if (ret == null) {
        throw ErrorFactory4.create("ExecuteException", "The \"{0}\" Stored Procedure is not found.", new Object[] { parser.getOriginal() });
      }
    }
    // Runs after execution for procedures listed in CreateSchemaProcedures; a failed reset is only
    // logged at level 3, so the procedure's result is still returned.
    if (shouldResetSchemaCache()) {
      try { resetSchemaCache(); } catch (Exception ignore) {
        connection.log(3, LogCategory.STATEMENT, "Resetting cache in CREATE SCHEMA procedure is failed. Error: " + StringUtils3.getMessage(ignore));
      }
    }
    return ret;
  }

  /**
   * Adds one rule to the base check: when checkPassthrough is set, the connection must report
   * capability 32 or EXECUTE is rejected.
   */
  @Override
  protected void verifyPassthrough() throws Exception {
    super.verifyPassthrough();
    if (checkPassthrough && !connection.hasCapability(32)) {
      throw createOperationException("SpStatement", "EXECUTE");
    }
  }

  /**
   * In pass-through mode the statement is left untouched. Otherwise the order is: optional rewrite
   * to CALL, existence check, then placeholder renaming, because renaming reads the bound
   * parameters that loadParameters derives.
   */
  @Override
  protected void prepare() throws Exception {
    if (isPassThrough()) {
      return;
    }

    // Some connectors need SP or EXEC statements to be rebuilt as CALL statements
    SqlCallSPStatement newCallSpSt = null;
    // SP statements are rebuilt from the incoming query parameters matched by name; EXEC
    // statements are rebuilt from the EXEC argument list, positional or named. Both start from the
    // full parameter list returned by getAllParameters.
    if (connection.getBooleanOption(DbOptions.RebuildSPIntoCall, false) && parser.getStatementType() == StatementType.SP) {
      newCallSpSt = ProcedureStatement.buildCallFromParameters(
          connection.getParserContext(),
          getProcedureTable(),
          getAllParameters(),
          parameters);
    } else if (connection.getBooleanOption(DbOptions.RebuildExecIntoCall, false)  && parser.getStatementType() == StatementType.EXEC) {
      newCallSpSt = ProcedureStatement.buildCallFromExec(
          connection.getParserContext(),
          getProcedureTable(),
          getAllParameters(),
          parser.getExec());
    }

    if (newCallSpSt != null) {
      // The new parser must go in this statement and the cached statement
      parser = new SqlParser(parser.getOriginal(), newCallSpSt, StatementType.CALL);
      // A cached statement from an earlier run still holds the old parser, so it is pointed at the
      // new one.
      if (statement != null) {
        statement.getQuery().setQuery(parser);
      }
    }

    validateProcedureExists();

    // Only CALL statements get their placeholders renamed. Each placeholder found among the bound
    // expressions is replaced by a clone named after the bound parameter at the same index, with a
    // single leading @: parameter id becomes @id, while @id stays @id.
    if (parser.getStatement() instanceof SqlCallSPStatement) {
      ProcedureParameters boundParameters = getBoundParameters();
      List<SqlValueExpression> boundExpressions = getParameterExpressions();
      SqlCollection paramExpressionList = parser.getStatement().getParameterList();
      for (int i = 0; i < paramExpressionList.size(); i++) {
        SqlValueExpression paramExpression = (SqlValueExpression) paramExpressionList.get(i);
        int index = boundExpressions.indexOf(paramExpression);
        if (index > -1) {
          String paramName = boundParameters.getParameterName2(index);
          if (paramName.startsWith("@")) {
            paramExpressionList.set(i, paramExpression.clone(paramName));
          }
          else {
            paramExpressionList.set(i, paramExpression.clone("@" + paramName));
          }
        }
      }
    }
  }

  /**
   * Resource procedures report a buffer size of 0; everything else uses the base size.
   */
  @Override
  public int getBufferSize() {
    if (KIND_RESOURCE == resolveKind()) {
      return 0;
    }
    return super.getBufferSize();
  }

  /**
   * The check runs only when the ValidateStoredProcedure option is on (its default comes from the
   * connection property ValidateStoredProcedureParameters) and never in pass-through mode.
   */
  protected void validateProcedureExists() throws Exception {
    if (validated) {
      return;
    }

    try {
      if (isPassThrough()) {
        return;
      }

      if (connection.getBooleanOption(DbOptions.ValidateStoredProcedure,
          connection.getBooleanProperty("ValidateStoredProcedureParameters", false))) {
        if (allParameters != null && allParameters.size() > 0) {
          // allParameters size > 0 when done in loadParameters
          // - the procedure must have existed
          return;
        }

        boolean procedureExists = false;

        // Existence is tried two ways: first an .rsb script named after the procedure when
        // TypeNames.isOAuthMethod accepts the name, then the connection's procedure lookup.
        SqlTable table = getProcedureTable();

        try {
          // check the rsb if it is an oauth procedure call
          if (TypeNames.isOAuthMethod(table.getName())) {
            ProcedureRunner engine = new ProcedureRunner(connection, null);
            if (engine.resolveObject(table.getName() + "." + "rsb") != null) {
              procedureExists = true;
            }
          }
          if (!procedureExists) {
            ProcedureInfoList procs = new ProcedureInfoList(connection.getProcedures(table.getCatalog(), table.getSchema(), table.getName()));
            // One or more rows from the procedure lookup counts as existing.
            procedureExists = procs != null && procs.size() > 0;
          }

        } catch (Exception ex) {
          // lookup errors count as a missing procedure
        }

        if (!procedureExists) {
          throw ErrorFactory4.create("ExecuteException", "The procedure '{0}' does not exist.", new Object[] { table.getName() });
        }
      }
    } finally {
      // The flag is set even when the check throws, so a later call returns at once without
      // throwing again.
      validated = true;
    }
  }

  /**
   * Resolves and caches the procedure's catalog, schema and name, which validation, metadata
   * loading, resource detection and the CALL rewrite all use.
   */
  protected SqlTable getProcedureTable() {
    if (procedureTable != null) {
      return procedureTable;
    }

    SqlTable result;

    // With a callable parse, the table comes from the parse tree; otherwise the whole original
    // text is parsed as a name.
    if (parser.getCallable() != null) {
      result = parser.getStatement().getTable();
    } else {
      String procedureName = parser.getOriginal();

      try {
        // With UseStoredProcedureIdentifiers the text is read as one identifier instead of being
        // split into catalog, schema and name.
        if (connection.isOptionEnabled(DbOptions.UseStoredProcedureIdentifiers)) {
          result = SqlTable.createBuilder(SqlParser.parseIdentifier(new SqlTokenizer(procedureName))).build();
        } else {
          // Use stored procedure name only as table name; parse it for catalog/schema names
          SqlTable parsed = SqlParser.parseTable(new SqlTokenizer(procedureName), null);
          result = SqlTable.createBuilder(parsed.getCatalog(), parsed.getSchema(), parsed.getName()).build();
        }
      } catch (Exception ex) {
        // If the text cannot be parsed as a name, it is used verbatim as the procedure name, so
        // resolution itself does not throw here.
        result = SqlTable.createBuilder(procedureName).build();
      }
    }

    procedureTable = result;
    return result;
  }

  /**
   * Renames each incoming query parameter to the procedure parameter it targets, then binds values
   * with the connection's date formats. It is skipped in pass-through mode, and a null parameter
   * collection leaves nothing to bind.
   */
  protected void bindParameters2() throws Exception {
    if (isPassThrough()) {
      return;
    }

    SqlStatement stmt = parser.getStatement();

    if (parameters != null) {
      for (int i = 0; i < parameters.size(); i++) {
        QueryParameter p = parameters.get(i);
        // A null slot aborts binding and reports its 0-based position.
        if (p == null) {
          throw ErrorFactory4.create("ExecuteException", "Unable to bind the parameter: {0}.", new Object[] { Integer.valueOf(i) });
        }
        String name = p.getName();

        SpParameterInfo sp = null;
        // Names beginning with ? are matched against bound parameter names using case mode 1;
        // other names are matched against placeholder names in the statement using case mode 0.
        if (name != null && name.startsWith("?")) {
          // Bind by full name of parameter
          sp = findBoundParameter(name, 1);
        } else {
          if (stmt != null) {
            sp = findExpressionParameter(name, 0);
          }
        }

        // Rename the parameter to the procedure's parameter name
        if (sp != null) {
          // A parameter with no match keeps its original name.
          p.setName(sp.getParameterName());
        }
      }

      // Values are bound only when there is a parse tree to bind them into.
      if (parser.getStatement() != null) {
        bindParameterValues(parser, parameters, connection.getDateFormats());
      }
    }
  }

  /**
   * Looks for input/output parameter from all parameters by name.
   *
   * @param name Name of parameter to find
   * @param caseMode Comparison mode for the given name.
   *
   * @return Stored procedure parameter info.
   */
  protected SpParameterInfo findAllParameter(String name, int caseMode) throws Exception {
    // Scans allParameters in metadata order and returns the first name match, or null when none
    // matches.
    SpParameterInfo ret = null;
    // check all input/output parameters
    ProcedureParameters allParameters = getAllParameters();

    for (int i = 0; i < allParameters.size(); i++) {
      SpParameterInfo pi = (SpParameterInfo) allParameters.getAt(i);
      if (StringUtils3.matchName(pi.getParameterName(), 0, name, caseMode)) {
        ret = pi;
        break;
      }
    }
    return ret;
  }

  /**
   * Looks for input/output parameter from expression list by name.
   *
   * @param name Name of parameter to find
   * @param caseMode Comparison mode for the given name.
   *
   * @return Stored procedure parameter info.
   */
  protected SpParameterInfo findExpressionParameter(String name, int caseMode) throws Exception {
    // Matches against placeholder names, then returns the bound parameter at the same index, using
    // the pairing built in loadParameters. A match whose index lies past the end of
    // boundParameters is skipped, and the scan goes on.
    SpParameterInfo ret = null;
    List<SqlValueExpression> parameterExpressions = getParameterExpressions();

    for (int i = 0; i < parameterExpressions.size(); i++) {
      SqlValueExpression expression = parameterExpressions.get(i);
      if (StringUtils3.matchName(expression.getParameterName(), 1, name, caseMode)) {
        ProcedureParameters boundParameters = getBoundParameters();
        if (i < boundParameters.size()) {
          ret = (SpParameterInfo) boundParameters.getAt(i);
          break;
        }
      }
    }

    return ret;
  }


  /**
   * Looks for ordered bound parameter by name.
   *
   * @param name Name of parameter to find
   * @param caseMode Comparison mode for the given name.
   *
   * @return Stored procedure parameter info.
   */
  protected SpParameterInfo findBoundParameter(String name, int caseMode) throws Exception {
    // Scans only bound parameters, so a procedure parameter with no placeholder is never found
    // here; returns the first match or null.
    SpParameterInfo ret = null;

    ProcedureParameters boundParamData = getBoundParameters();

    for (int i = 0; i < boundParamData.size(); i++) {
      SpParameterInfo pi = (SpParameterInfo) boundParamData.getAt(i);
      if (StringUtils3.matchName(pi.getParameterName(), 0, name, caseMode)) {
        ret = pi;
        break;
      }
    }

    return ret;
  }

  /**
   * Looks for ordered bound parameter by index.
   *
   * @param index 0-based Index of parameter to find.
   *
   * @return Stored procedure parameter info.
   */
  protected SpParameterInfo getBoundParameter(int index) throws Exception {
    // An index at or beyond the bound count yields null instead of an error.
    SpParameterInfo ret = null;

    ProcedureParameters boundParamData = getBoundParameters();

    if (index < boundParamData.size()) {
      ret = (SpParameterInfo) boundParamData.getAt(index);
    }

    return ret;
  }

  /**
   * True when the procedure name equals, ignoring case, an entry of the CreateSchemaProcedures
   * option with its .rsb suffix removed; for example, entry CreateSchema.rsb matches procedure
   * createschema. A missing option means no reset.
   */
  private boolean shouldResetSchemaCache() throws Exception {
    String[] spNames = (String[]) provider.getDbOption(DbOptions.CreateSchemaProcedures);
    if (spNames != null) {
      SqlTable procedureTable = getProcedureTable();
      if (procedureTable != null && procedureTable.getName() != null) {
        for (int i = 0; i < spNames.length; i++) {
          if (StringUtils3.equalsIgnoreCase(procedureTable.getName(), stripRsbSuffix(spNames[i]))) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Collects the names of parameters whose type is not 5, keeping list order.
   */
  private List<String> getParameterNames(ProcedureParameters pp) {
    List<SpParameterInfo> pis = pp.getList();
    List<String> parameterNames = new ArrayList<String>();
    for (int i = 0; i < pis.size(); i++) {
      if (pis.get(i).getParamType() != 5) {
        parameterNames.add(pis.get(i).getParameterName());
      }
    }
    return parameterNames;
  }


  /**
   * Computed once: it defaults to KIND_PROCEDURE and switches to KIND_RESOURCE when the procedure
   * name equals an entry of RESOURCE_PROCEDURES, ignoring case.
   */
  private int resolveKind() {
    if (KIND_UNKNOWN == routineKind) {
      // check for  "stored procedure"
      routineKind = KIND_PROCEDURE;
      final SqlTable sqlTable = getProcedureTable();
      if (sqlTable != null) {
        for (String procedure : RESOURCE_PROCEDURES) {
          if (StringUtils3.equalsIgnoreCase(procedure, sqlTable.getName())) {
            routineKind = KIND_RESOURCE;
          }
        }
      }
    }

    return routineKind;
  }

  /**
   * Runs the procedure as the .rsb script named after it, resolved with mode 2, and fails as a
   * missing procedure when no script is found.
   */
  private IResultSet executeResourceQuery() throws Exception {
    SqlTable sqlTable = getProcedureTable();
    ProcedureRunner engine = new ProcedureRunner(connection, null);
    PropertyEntry rsbProcedure = engine.resolveObject(sqlTable.getName() + "." + "rsb", 2);
    if (rsbProcedure == null) {
      throw ErrorFactory4.create("ExecuteException", "The procedure '{0}' does not exist.", new Object[] { sqlTable.getName() });
    }

    // prepare properties
    Hashtable props = new Hashtable();
    // Script inputs are keyed by lower-cased parameter name with string values; of two parameters
    // that differ only in case, the later value is kept.
    if (parameters != null) {
      int pCount = parameters.size();

      for (int i = 0; i < pCount; i++) {
        QueryParameter p = parameters.get(i);
        props.put(p.getName().toLowerCase(), p.getValueAsString());
      }
    }

    ResultCollector2 collector = new ResultCollector2();

    // Builds a call operation from the name and inputs, prepares it with the collector, and runs
    // the resolved script.
    engine.runScript(engine.prepareExecution(ProcedureCall.createCallOperation(sqlTable.getName(), props), collector), rsbProcedure);

    // The caller always gets an empty result set with no columns; the collector's contents are not
    // passed back.
    return new ResultSetBuilder2(connection, null).withData(new ColumnInfo[0], new Vector<Vector>()).getResultSet();
  }

  /**
   * Fetches and loads all and input stored procedure's parameters info.
   */
  protected void loadParameters() throws Exception {
    // parms can be loaded only if stored procedure exists.
    validateProcedureExists();

    if (allParameters != null) {
      return; // already loaded
    }

    // In pass-through mode the bound list comes from the prepared result, numbered from 1, and the
    // other lists are left empty, so no metadata lookup happens.
    if (isPassThrough()) {
      boundParameters = new ProcedureParameters();

      int i = 1;
      for (final PreparedParameterInfo p : getPreparedResult().getParameters()) {
        SpParameterInfo prmInfo = new SpParameterInfo(i++, p.Name, "", "", "", p.Name, p.Mode, p.Type, p.Size, p.Precision, p.Scale, p.IsNullable, false, null, null, null);
        boundParameters.add(prmInfo);
      }

      allParameters = new ProcedureParameters();
      inputParameters = new ProcedureParameters();
      parameterExpressions = new ArrayList<SqlValueExpression>();
      return;
    }

    // retrieve parameters metadata

    try{
      SqlTable table = getProcedureTable();
      String catalog, schema, name;
      catalog = table.getCatalog();
      schema = table.getSchema();
      name = table.getName();

      // Metadata is read for the resolved catalog, schema and name, then narrowed to one overload.
      allParameters = new ProcedureParameters(getMetadata().getProcedureParameterMetadata(catalog, schema, name));

      allParameters = filterOverloads(allParameters);

      inputParameters = new ProcedureParameters();

      if (allParameters != null) {
        // Types 1, 4 and 2 are kept as inputs, the same set isInputParameter accepts.
        SpParameterInfo[] trueParms = allParameters.toArray();
        for (SpParameterInfo p : trueParms) {
          int pType = p.getParamType();
          if (pType == 1 ||
              pType == 4 ||
              pType == 2) {
            inputParameters.add(p);
          }
        }
      }
    }
    catch (Exception ex) {
      // Any failure in this block, including the overload mismatch from filterOverloads, is
      // rethrown as a ConnectorException under StoredProcedureStatement with the cause attached.
      throw new ConnectorException("StoredProcedureStatement", ErrorMessages.getMessage(ex), ex);
    }

    // EXEC statements and statements without a parse tree bind every input parameter and have no
    // placeholder list.
    if (parser == null || parser.getStatement() == null || parser.getStatementType() == StatementType.EXEC) {
      boundParameters = inputParameters; // bind all parameters
      parameterExpressions = new ArrayList<SqlValueExpression>(); // keep the list empty
      return;
    }

    int iParamsCount = inputParameters.size();

    // Pairing is by position: input parameter i looks at argument i of the statement.
    SqlCollection paramExpressionList = parser.getStatement().getParameterList();
    boolean isParameterExists = true;

    boundParameters = new ProcedureParameters();
    parameterExpressions = new ArrayList<SqlValueExpression>(iParamsCount);

    if (isParameterExists) {
      // Scan parameters in all input parms to find bind parameters
      // non-bind parameters will use the default for the SP and should
      // be ignored

      // Matching is done by position.

      for (int i = 0; i < iParamsCount; i++) {
        if (i < paramExpressionList.size()) {
          SqlValueExpression parameterExpression = (SqlValueExpression)paramExpressionList.get(i);
          // Only placeholder arguments are bound. A literal at position i leaves input i out of
          // boundParameters, so the two lists can be shorter than inputParameters.
          if (parameterExpression != null && parameterExpression.isParameter()) {
            SpParameterInfo parameterInfo = (SpParameterInfo) inputParameters.getAt(i);
            boundParameters.add(parameterInfo);
            parameterExpressions.add(parameterExpression);
          }
        } else {
          // Inputs past the last argument must be optional or carry a default. Example: inputs (a,
          // b, c) where c is required with no default, called as CALL p(?, 5): a pairs with the ?,
          // b is a literal and skipped, and c raises the count mismatch.
          SpParameterInfo spi = (SpParameterInfo) inputParameters.getAt(i);
          if (spi.getIsRequired() && spi.getExtraInfo("default") == null) {
            throw ErrorFactory4.create("ExecuteException", "The number of parameters specified does not match the number of required parameters to execute this procedure.", new Object[0]);
          }
        }
      }
    }
  }

  /**
   * Both the AllowQueryPassThroughForSP option and the QueryPassthrough property must be true;
   * each defaults to false.
   */
  private boolean isPassThrough() {
    return connection.getBooleanOption(DbOptions.AllowQueryPassThroughForSP, false) && connection.getBooleanProperty("QueryPassthrough", false);
  }

  /**
   * Metadata rows for overloaded procedures are grouped by specific name, comparing each row with
   * the previous one while ignoring case, so only adjacent rows join a group. Rows of type 0, 5 or
   * 6 are left out of every group.
   */
  private ProcedureParameters filterOverloads(ProcedureParameters allParameters) throws Exception {
    List<SpParameterInfo> pis = allParameters.getList();
    ArrayList<List<SpParameterInfo>> sets = new ArrayList<List<SpParameterInfo>>();
    List<SpParameterInfo> currentSet = null;
    String currentSpecific = null;
    for (int i = 0; i < pis.size(); i++) {
      SpParameterInfo parameterInfo = pis.get(i);
      boolean isReturnColumn = (parameterInfo.getParamType() == 0) ||
      (parameterInfo.getParamType() == 5) ||
      (parameterInfo.getParamType() == 6);
      if (i > 0 && StringUtils3.equalsIgnoreCase(currentSpecific, parameterInfo.getSpecificName())) {
        if (!isReturnColumn) {
          currentSet.add(parameterInfo);
        }
      } else {
        currentSpecific = parameterInfo.getSpecificName();
        currentSet = new ArrayList<SpParameterInfo>(pis.size());
        if (!isReturnColumn) {
          currentSet.add(parameterInfo);
        }
        sets.add(currentSet);
      }
    }
    // With a single group, the list is returned unfiltered, including any rows of type 0, 5 or 6.
    if (sets.size() <= 1) {
      return allParameters;
    }
    SqlCollection paramExpressionList = parser.getStatement().getParameterList();
    // The first group whose size equals the statement's argument count wins. Example: overloads
    // f(a) and f(a, b) called as CALL f(?, ?) select f(a, b); CALL f() would match neither and
    // throw.
    for (int i = 0; i < sets.size(); i++) {
      List<SpParameterInfo> set = sets.get(i);
      if (paramExpressionList.size() == set.size()) {
        return new ProcedureParameters(set.toArray(new SpParameterInfo[set.size()]));
      }
    }
    throw ErrorFactory4.create("StoredProcedureStatement",
        "The number of parameters specified does not match the number of required parameters to execute this procedure.", new Object[0]);
  }

  /**
   * Removes a trailing .rsb so configured script names compare with bare procedure names.
   */
  private static String stripRsbSuffix(String name) {
    if (StringUtils3.endsWith(name, ".rsb", true)) {
      name = name.substring(0, name.length() - ".rsb".length());
    }
    return name;
  }

  /**
   * Rebuilds procedure parameters and a list of QueryParameters into a CALL statement.
   */
  public static SqlCallSPStatement buildCallFromParameters(Dialect dialect, SqlTable procTable, ProcedureParameters pp, QueryParameterCollection qp) throws Exception {

    // Keys are lower-cased query parameter names. Null entries are skipped, and a later name that
    // differs only in case replaces an earlier one.
    HashMap<String, SqlValueExpression> lookup = new HashMap<>();

    for (QueryParameter param : qp) {
      if (param == null) {
        continue;
      }
      String name = param.getName();
      // Each value is a named placeholder expression carrying the query parameter's original name.
      lookup.put(name.toLowerCase(), new SqlValueExpression(name));
    }
    return ProcedureStatement.buildCallFromMap(dialect, procTable, pp, lookup);
  }

  /**
   * EXEC arguments are positional when there are none or the first one has no name. That first
   * argument decides the style for the whole list, and a later argument of the other style throws.
   */
  public static SqlCallSPStatement buildCallFromExec(Dialect dialect, SqlTable procTable, ProcedureParameters pp, SqlExecStatement execSt) throws Exception {
    Boolean isPositional = null;
    SqlCollection<SqlColumn> execCols = execSt.getColumns();
    if (execCols.size() == 0) {
      isPositional = true;
    } else {
      SqlGeneralColumn col1 = (SqlGeneralColumn)execCols.get(0);
      isPositional = StringUtils3.isNullOrEmpty(col1.getColumnName());
    }

    SqlCallSPStatement result = null;
    if (isPositional) {
      result = ProcedureStatement.buildCallPositional(dialect, procTable, pp, execCols);
    } else {
      HashMap<String, SqlValueExpression> lookup = new HashMap<String, SqlValueExpression>();
      for (SqlColumn col : execCols) {
        if (StringUtils3.isNullOrEmpty(col.getColumnName())) {
          throw ErrorFactory4.create("", "Error converting EXEC query to CALL syntax: {0}",
              new Object[] { "Cannot mix named and positional EXEC parameters" });
        } else {
          // Named arguments are lower-cased and lose one leading @, so @OrderId and orderid both
          // key as orderid.
          String name = col.getColumnName().toLowerCase();
          if (name.startsWith("@")) {
            name = name.substring(1);
          }
          SqlValueExpression valExpr = (SqlValueExpression)col.getValueExpr();
          lookup.put(name, valExpr);
        }
      }

      result = ProcedureStatement.buildCallFromMap(dialect, procTable, pp, lookup);
    }

    return result;
  }

  /**
   * Emits one argument per input parameter of the procedure, in metadata order: the expression
   * whose key equals the lower-cased parameter name, or else a NULL literal. Example: inputs (id,
   * name) with only id supplied give CALL p(<id>, NULL); lookup keys that match no input are
   * dropped.
   */
  private static SqlCallSPStatement buildCallFromMap(Dialect dialect, SqlTable procTable, ProcedureParameters pp, HashMap<String, SqlValueExpression> lookup) throws Exception {
    SqlCallSPStatement result = new SqlCallSPStatement(dialect);
    result.setTable(procTable);
    result.setTableName(procTable.getName());

    SqlCollection newParmCol = new SqlCollection();
    for (int i = 0; i < pp.size(); i++) {
      final SpParameterInfo pInfo = pp.getParameter(i);
      if (!isInputParameter(pInfo)) {
        continue;
      }
      String name = pp.getParameterName2(i).toLowerCase();
      if (lookup.containsKey(name)) {
        SqlValueExpression valExpr = lookup.get(name);
        newParmCol.add(valExpr);
      } else {
        newParmCol.add(new SqlValueExpression(SqlValue.getNullValueInstance()));
      }
    }

    result.setParameterList(newParmCol);
    return result;
  }

  private static SqlCallSPStatement buildCallPositional(Dialect dialect, SqlTable procTable, ProcedureParameters pp, SqlCollection<SqlColumn> execCols) throws Exception {
    SqlCallSPStatement result = new SqlCallSPStatement(dialect);
    result.setTable(procTable);
    result.setTableName(procTable.getName());

    // Counts the input parameters so the argument list ends up with exactly that many entries.
    int parmCount = 0;
    for (int i = 0; i < pp.size(); i++) {
      final SpParameterInfo pInfo = pp.getParameter(i);
      if (! isInputParameter(pInfo)) {
        continue;
      }
      parmCount++;
    }
    SqlCollection newParmCol = new SqlCollection();
    // Consumes at most that many EXEC arguments, in order; arguments beyond the count are ignored
    // without their names being checked.
    for (SqlColumn col : execCols) {
      if (parmCount == 0) {
        break;
      }
      parmCount--;
      if (StringUtils3.isNullOrEmpty(col.getColumnName())) {
        newParmCol.add((SqlValueExpression)col.getValueExpr());
      } else {
        throw ErrorFactory4.create("", "Error converting EXEC query to CALL syntax: {0}",
            new Object[] { "Cannot mix named and positional EXEC parameters" });
      }
    }
    // Missing trailing arguments become NULL. Example: three inputs and EXEC p 1, 2 give CALL p(1,
    // 2, NULL).
    while (parmCount > 0) {
      parmCount--;
      newParmCol.add(new SqlValueExpression(SqlValue.getNullValueInstance()));
    }

    result.setParameterList(newParmCol);

    return result;
  }

  /**
   * Parameter types 1, 2 and 4 count as inputs; every other type is left out of rebuilt CALL
   * lists.
   */
  private static boolean isInputParameter(SpParameterInfo pInfo) {
    return ((pInfo.getParamType() == 1)
        || (pInfo.getParamType() == 4)
        || (pInfo.getParamType() == 2));
  }
}
