/*
 * Executes INSERT statements, and UPSERT statements in the multi-row paths, for the connection.
 * prepare() rewrites and validates the statement and picks one of four execution modes, and
 * executeQuery3() dispatches to that mode. Single-row and INSERT ... SELECT statements go straight
 * to the data access layer. A multi-row VALUES list is either queued one parameterized statement
 * per row on a batch manager, staged into a table in the bulk rows manager and copied with one
 * INSERT ... SELECT, or run as one parameterized request per row. wrapResultSet records the
 * outcome in the connection's last-result tracker and optionally the last result table, and
 * returns a result that carries only an affected row count.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.DbOptions;
import cdata.sql.IBatchOperationMgr;
import cdata.sql.IDataAccess;
import cdata.sql.IDataMetadata;
import cdata.sql.IResultSet;
import cdata.sql.NormalizationOption;
import cdata.sql.QueryParameter;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SQLQuery;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlExpression;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlInsertStatement;
import cdata.sql.SqlParser;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlUtilities;
import cdata.sql.SqlValue;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;
import cdata.sql.SqlXsertStatement;
import cdata.sql.StatementType;
import cdata.sql.TableInfo;

import java.io.InputStream;
import java.sql.Types;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Holds per-statement insert state: the chosen mode, cached target column metadata and options
 * read in updateTable().
 */
class InsertExecutor extends BaseStatement2 {

  /**
   * Values stored in executionMode2. chooseMode picks BULK, MULTIPLE or BATCH_MANAGER only for
   * multi-row VALUES lists, but the option named by insertOptimization can force any of them.
   */
  public static final int MODE_NONE = 0;
  public static final int MODE_BULK = 1;
  public static final int MODE_MULTIPLE = 2;
  public static final int MODE_BATCH_MANAGER = 3;

  /**
   * Set by prepare() through determineMode(). It stays MODE_NONE on meta-only connections because
   * prepare skips its whole block there.
   */
  protected int executionMode2 = MODE_NONE;
  /**
   * Option key that determineMode reads for a mode override. As a protected field, subclasses can
   * replace the key.
   */
  protected DbOptions insertOptimization = (DbOptions.InsertOptimizationBehavior);
  /**
   * Column metadata of the target table, fetched once by getColumnMetadata and reused by
   * validation, column filtering and default-column filling. Nothing in this class clears it.
   */
  protected ColumnInfo[] cachedColumns;

  /**
   * When true, each row's parameter collection is cleared right after it is queued on the batch
   * manager. It is set from OptimizationEtc.
   */
  protected boolean preBuildBatch = false;
  /**
   * Caches the null handling flags for getNullValueType. 0 means not yet resolved, so a resolved
   * value of 0 is looked up again on every call.
   */
  protected int batchSize = 0;

  /**
   * When true, a failing metadata lookup in the multi-row paths falls back to column infos built
   * from the column value expressions.
   */
  protected boolean supportInsertWithoutCreateTable = false;

  /**
   * Result set taken from the tracker when bit 0x20 of executionMode is set. It is kept open until
   * close().
   */
  private IResultSet pendingResultSet;

  @Override
  public void updateTable() {
    // Re-reads the insert-specific options each time the base class refreshes its table state.
    super.updateTable();
    supportInsertWithoutCreateTable = connection.getBooleanOption(
        DbOptions.SupportInsertWithoutCreateTable, false);

    // OptimizationEtc.PreBuildBatchParameters
    if (StringUtils3.equals(connection.getStringArrayOption(DbOptions.OptimizationEtc, (String[]) null),
        "PreBuildBatchParameters")) {
      // Only ever turned on here. A later updateTable call does not reset it to false.
      preBuildBatch = true;
    }
  }

  @Override
  public void close() throws Exception {
    // A filtered INSERT ... SELECT may leave its source table in the bulk rows manager, so it is
    // dropped here as well. The existence check avoids dropping a table that executeQuery2 already
    // removed.
    if (isInsertFromSelect() && filterEnabled) {
      UpdateCache bm = connection.getBulkRowsManager();
      SqlTable tt = getInsertTable();
      if (tt != null && bm.tableExists(tt))
        bm.dropTable(tt);
    }
    // Close failures are swallowed so that super.close() still runs.
    if (pendingResultSet != null) {
      try {
        pendingResultSet.close();
      } catch (Exception ex) {
      }
      pendingResultSet = null;
    }
    super.close();
  }

  public int getMode() {
    return executionMode2;
  }

  @Override
  protected IResultSet executeQuery3() throws Exception {
    // Any value other than NONE, BULK and BATCH_MANAGER, MODE_MULTIPLE included, falls through to
    // executeMultipleRows.
    if (executionMode2 == MODE_NONE) {
      return executeQuery2();
    } else if (executionMode2 == MODE_BULK) {
      return executeBulk();
    } else if (executionMode2 == MODE_BATCH_MANAGER) {
      return executeWithBatchManager();
    } else {
      return executeMultipleRows();
    }
  }

  /**
   * Runs the statement as a single request. If execution fails, the error may be written to the
   * last result table before it is rethrown. After a successful run, the memory cache block on the
   * target table is lifted.
   */
  protected IResultSet executeQuery2() throws Exception {
    IDataAccess access = getDataAccess();

    IResultSet rs = null;

    try {
      // An earlier statement is reused only when both it and preparedResult exist. Otherwise the
      // table is looked up again before a new statement is built.
      if (statement != null && preparedResult != null) {
        rs = access.executeQuery(statement, this.parameters, executionMode);
      } else {
        table = getTable2();
        statement = createStatement3(access,
            new SQLQuery(parser, resultSetType, null, getStatementId()));
        rs = access.executeQuery(statement, this.parameters, executionMode);
      }
    } catch (Exception ex) {
      // record the failure in the last result table
      if (connection.getBooleanOption("UpdateLastResultInfo", false)
          && !isInsertFromSelect()) {
        UpdateCache bm = connection.getBulkRowsManager();
        resetResultsTable();
        int cnt = bm.getColumns().size();
        Vector vals = new Vector();
        vals.add("false");
        vals.add(null);
        vals.add(StringUtils3.describeException(ex));
        vals.add(null);
        vals.add("0");
        while (vals.size() < cnt) {
          vals.add(null);
        }
        bm.replaceRows(UpdateCache.lastResultTable, vals);
      }
      // The original error is rethrown after recording, so the caller still sees the failure.
      throw ex;
    } finally {
      // Runs on success and on failure, so the filtered source table of an INSERT ... SELECT does
      // not outlive the statement.
      if (filterEnabled && isInsertFromSelect()) {
        UpdateCache bm = connection.getBulkRowsManager();
        SqlTable tt = getInsertTable();
        if (tt != null && bm.tableExists(tt))
          bm.dropTable(tt);
      }
    }

    // invalidate blocked resources
    try {
      // Reached only after a successful execute. If it throws, the result set is closed first so
      // the error does not leave it open.
      invalidateCache();
    } catch (Exception ex) {
      if (rs != null)
        try {
          rs.close();
        } catch (Exception ex2) {
        }
      throw ex;
    }

    return rs;
  }

  @Override
  protected void trackQueryStart() throws Exception {
    // For an INSERT ... SELECT with normalization on, the last result table is recreated before
    // the base class records the start.
    if (normalizeEnabled && isInsertFromSelect()) {
      resetResultsTable();
    }
    super.trackQueryStart();
  }

  @Override
  protected void beforeExecute() throws Exception {
    // Qualifier checks are skipped on meta-only connections, as in prepare().
    if (!connection.isMetaOnly()) {
      verifyQualifiers();
    }
  }

  @Override
  protected void prepare() throws Exception {
    // Nothing here runs on a meta-only connection, so executionMode2 keeps its previous value
    // there.
    if (!connection.isMetaOnly()) {
      // check identifiers
      verifyQualifiers();

      // normalization
      if (applyRewrites())
        table = getTable2();

      // check whether the target table allows the operation
      if (!connection.getSettings().isLocal() && passThroughEnabled) {
        checkTableUpdatable();
      }

      // pre-validation
      String[] validCols = connection.getStringArrayOption(DbOptions.ValidateInsertColumns, (String[]) null);
      // Runs only for non-local settings, and only when ValidateInsertColumns names at least one
      // check, such as ReadOnly, Nullable or NotExists.
      if (!connection.getSettings().isLocal() && validCols != null && validCols.length > 0) {
        validateColumnConstraints(parser.getInsert(), getColumnMetadata(getMetadata()), validCols);
      }

      // Type checks need literal values, so they run only when a parameter collection exists and
      // is empty. A null collection also skips them.
      if (!connection.getSettings().isLocal()
          && connection.getBooleanOption(DbOptions.ValidateColumnType, false)
          && parameters != null && parameters.size() == 0) {
        validateValueTypes(parser.getInsert(), getColumnMetadata(getMetadata()));
      }

      if (isInsertFromSelect()) {
        // check:'column count doesn't match value count'
        SqlInsertStatement insert = parser.getInsert();
        // An empty column list skips this check. For example, INSERT INTO t (a, b) SELECT x FROM s
        // fails, with 2 columns against 1.
        if (insert.getColumns().size() > 0
            && insert.getColumns().size() != insert.getSelect().getColumns().size())
          throw ErrorFactory4.create("Core", "Column count does not match value count.", new Object[0]);
      }

      // Determine best execution mode
      executionMode2 = determineMode();
    }
  }

  @Override
  protected void verifyPassthrough() throws Exception {
    super.verifyPassthrough();

    // check: passthrough for prohibited queries
    if (checkPassthrough) {
      // When checkPassthrough is set and the connection lacks capability 2, any INSERT is
      // rejected.
      if (!connection.hasCapability(2) && parser.getInsert() != null)
        throw createOperationException("InsertStatement", "INSERT");
    }

    if (!connection.isMetaOnly()) {
      // INSERT ... SELECT is accepted only in bulk insert mode, meaning General batch operation
      // mode or a BULK_INSERT statement kind.
      if (isInsertFromSelect() && !isBulkInsertMode())
        throw ErrorFactory4.create("",
            ErrorFactory4.message("Batch operations are not supported."), new Object[0]);
    }
  }

  @Override
  protected IResultSet wrapResultSet(IResultSet rs) throws Exception {
    rs = super.wrapResultSet(rs);

    // update tracker
    OperationResult tracker = connection.getLastResult();
    // The tracker is updated first because the rows and counts read below come from it.
    tracker.recordExecution(table, parser, rs);

    // save result info
    if (connection.getBooleanOption("UpdateLastResultInfo", false)
        && !isInsertFromSelect()) {
      resetResultsTable();
      UpdateCache bm = connection.getBulkRowsManager();

      List rows = tracker.getRows();
      for (int i = 0; i < rows.size(); i++) {
        ResultRow row = (ResultRow) rows.get(i);

        Vector vals = new Vector();
        vals.add("true");
        vals.add(null);
        vals.add(null);
        vals.add(null);
        // Every row gets the tracker's total affected count, as text, in its fifth value.
        vals.add("" + tracker.getAffectedCount());

        // append additional parameter values
        List cols2 = bm.getColumns();
        // Index 5 skips the five fixed values added above. Each further table column takes the
        // tracker row attribute of the same name, keeping vals aligned with the table columns.
        for (int j = 5; j < cols2.size(); j++) {
          ColumnInfo col2 = (ColumnInfo) cols2.get(j);
          vals.add(row.getAttribute(col2.getColumnName()));
        }

        bm.replaceRows(UpdateCache.lastResultTable, vals);
      }
    }

    // Read before the result set may be closed below.
    int affected = rs.getRowsAffected();
    // With bit 0x20 of executionMode set, the tracker's result set is kept for close(). Otherwise
    // rs is closed here.
    if ((executionMode & 0x20) > 0) {
      pendingResultSet = tracker.getResultSet();
    } else {
      rs.close();
    }

    // build new result with rows-affected
    return new ResultSetBuilder2(connection, null).limitRows(affected).getResultSet();
  }

  @Override
  public boolean applyRewrites() throws Exception {
    // bit-as-boolean normalization
    if (!connection.isMetaOnly()) {
      // Bit values are normalized first. Column metadata is handed to the modifier only when
      // AllowNormalizeBitAsBool is on, and the parser is replaced only if the modifier reports a
      // change.
      ValueNormalizingModifier ins = new ValueNormalizingModifier(connection);
      if (connection.getBooleanOption("AllowNormalizeBitAsBool", false)) {
        ins.setColumnInfos(getColumnMetadata(getMetadata()));
      }
      if (ins.modify(parser)) {
        replaceParser(parser);
      }
    }

    // rewrite is accumulated with |=, so any step that changed the statement makes the method
    // return true.
    boolean rewrite = expandAsteriskColumns();

    // normalization options
    String[] normConfig = isEnabledByDefault()
        ? (String[]) provider.getOptionValue(DbOptions.NormalizationOptions)
        : NormalizationOption.DEFAULT_NORMALIZATIONS;
    // When isEnabledByDefault() is true, the provider's NormalizationOptions are used; otherwise
    // the default set is.
    NormalizationOption norm = NormalizationOption.buildNormalizationOption(normConfig);

    // do local normalization
    normalizeQueryWith(parser, norm);
    rewrite |= norm.normalizeResolveObjectNames();

    // format identifiers/expressions
    rewrite |= super.applyRewrites();

    // append default columns
    if (parser.getStatementType() == StatementType.INSERT) {
      SqlInsertStatement ins = parser.getInsert();

      // Only a non-local INSERT ... VALUES without a column list gets a column list filled in from
      // table metadata.
      if (!connection.getSettings().isLocal() && ins.getColumns().size() == 0
          && ins.getSelect() == null) {
        rewrite |= fillDefaultColumns(ins);
      }
    }

    return rewrite;
  }

  protected boolean isInsertFromSelect() {
    // True only when an INSERT statement exists and has a SELECT source. It is false without a
    // parser.
    return parser != null && parser.getInsert() != null
        && parser.getInsert().getSelect() != null;
  }

  protected SqlTable getInsertTable() {
    if (parser != null && parser.getInsert() != null
        && parser.getInsert().getSelect() != null) {
      // Returns the table the SELECT reads from, not the insert target. This is the table dropped
      // after a filtered execution.
      return parser.getInsert().getSelect().getTable();
    }
    return null;
  }

  /**
   * Whether the general batch operation mode is configured or the statement is a
   * BULK_INSERT.
   */
  protected boolean isBulkInsertMode() {
    // The option is compared case-insensitively; the statement kind is compared exactly.
    return StringUtils3.equalsIgnoreCase("General",
        connection.getStringOption(DbOptions.BatchOperationMode, null))
        || StringUtils3.equals(connection.getStatementKind(parser.getStatement()),
            "BULK_INSERT");
  }

  /**
   * Builds a statement that copies the staged rows into the target with the same column list on
   * both sides, e.g. INSERT INTO t (a, b) SELECT a, b FROM the temp table named by
   * SqlUtilities.buildTempTable(t).
   */
  protected String buildInsertSelectSql(SqlCollection<SqlColumn> newcollist, ColumnInfo[] icis)
      throws Exception {
    SqlBuilder ib = SqlBuilder.createBuilder();
    String szCollist = ib.buildColumns(newcollist);
    StringBuilder sb = new StringBuilder();
    sb.append("INSERT INTO ").append(ib.buildTable(table));
    sb.append(" (").append(szCollist).append(") ");
    sb.append("SELECT ");
    sb.append(szCollist);
    sb.append(" FROM " + ib.buildTable(SqlUtilities.buildTempTable(table)));
    return sb.toString();
  }

  /**
   * Determine best mode that should be used for multiple VALUES and multiple
   * requests
   */
  protected int determineMode() throws Exception {
    int res = MODE_NONE;

    // INSERT ... SELECT is always executed as a single statement
    if (isInsertFromSelect()) {
      // Returned before the option is read, so no override applies to INSERT ... SELECT.
      return MODE_NONE;
    }

    // The default from chooseMode is overridden by the option, compared case-insensitively. For
    // example, 'bulk' yields MODE_BULK for any other INSERT, even a single row, while a blank or
    // unknown value keeps the default.
    res = chooseMode(getMetadata(), parser.getStatement());
    String insertMode = connection.getStringOption(insertOptimization, null);
    if (!StringUtils3.isBlank(insertMode)) {
      if (StringUtils3.equalsIgnoreCase(insertMode, "NONE"))
        res = MODE_NONE;
      else if (StringUtils3.equalsIgnoreCase(insertMode, "BULK"))
        res = MODE_BULK;
      else if (StringUtils3.equalsIgnoreCase(insertMode, "MULTIPLE"))
        res = MODE_MULTIPLE;
      else if (StringUtils3.equalsIgnoreCase(insertMode, "BATCH_MANAGER"))
        res = MODE_BATCH_MANAGER;
    }

    return res;
  }

  /** Default mode derived from the statement and the batch operation mode */
  protected int chooseMode(IDataMetadata meta, SqlStatement stmt) throws Exception {
    // Statements that are not a SqlInsertStatement get MODE_NONE here and can reach another mode
    // only through the option override.
    if (stmt instanceof SqlInsertStatement) {
      SqlInsertStatement ins = (SqlInsertStatement) stmt;
      // Zero or one VALUES row means a normal insert. With two rows, General batch mode gives
      // MODE_BATCH_MANAGER, a BULK_INSERT kind alone gives MODE_BULK, and anything else gives
      // MODE_MULTIPLE. General is tested first because isBulkInsertMode is also true for it.
      if (ins.getValues().size() <= 1)
        // normal insert
        return MODE_NONE;
      // multiple-insert
      if (StringUtils3.equalsIgnoreCase("General", connection.getStringOption(DbOptions.BatchOperationMode, null)))
        return MODE_BATCH_MANAGER;
      // bulk mode
      else if (isBulkInsertMode())
        return MODE_BULK;
      else
        return MODE_MULTIPLE;
    }
    return MODE_NONE;
  }

  /**
   * This function checks, whether data-manipulation allowed for this object.
   */
  protected void checkTableUpdatable() throws Exception {
    // There is nothing to check without a resolved target table.
    if (table == null)
      return;

    // check for views
    if (!connection.isOptionEnabled(DbOptions.AllowUpdateView)) {
      // Any matching view blocks the statement unless AllowUpdateView is enabled.
      TableInfo[] vi = getTableInfos(getMetadata(), "VIEW");
      if (vi != null && vi.length > 0) {
        throw ErrorFactory4.create("Statement", "Views cannot be inserted, updated or deleted.",
            new Object[0]);
      }
    }

    // check for tables
    TableInfo[] ti = getTableInfos(getMetadata(), "TABLE");
    // The per-operation flag is read only when exactly one table matches. A missing flag means
    // allowed, while IsInsertable set to 'false' throws for an INSERT.
    if (ti != null && ti.length == 1) {
      String sq = null;
      String sm = null;
      if (parser.getStatementType() == StatementType.INSERT) {
        sq = "IsInsertable";
        sm = "INSERT";
      } else if (parser.getStatementType() == StatementType.UPDATE) {
        sq = "IsUpdateable";
        sm = "UPDATE";
      } else if (parser.getStatementType() == StatementType.DELETE) {
        sq = "IsDeletable";
        sm = "DELETE";
      } else if (parser.getStatementType() == StatementType.UPSERT) {
        sq = "IsUpsertable";
        sm = "UPSERT";
      }
      String sr = sq != null ? ti[0].getExtraInfo(sq) : null;
      if (sq != null && !StringUtils3.parseBooleanOrDefault(sr, true)) {
        throw ErrorFactory4.create("ExecutionException",
            "Unable to perform '{0}' operation on '{1}' table.",
            new Object[] { sm, table.getName() });
      }
    }
  }

  /** Lazily resolves the null handling value used for bulk rows */
  protected int getNullValueType() {
    if (batchSize == 0) {
      // Resolved once and reused for every NULL cell of every staged bulk row.
      batchSize = ValueHelper.getNullHandlingFlags(connection, 1);
    }
    return batchSize;
  }

  @Override
  protected ColumnInfo[] getColumnMetadata(IDataMetadata meta) throws Exception {
    // meta is used only on the first call; later calls return the cached array whatever is passed.
    // table must be non-null on that first call.
    if (cachedColumns == null)
      cachedColumns = meta.getColumnMetadata(table.getCatalog(), table.getSchema(),
          table.getName());
    return cachedColumns;
  }

  protected IResultSet executeParsedQuery(SqlParser subparser, QueryParameterCollection params)
      throws Exception {
    SqlStatement sqlstmt = subparser.getStatement();
    {
      // build and normalize the query
      String query = SqlBuilder.createBuilder().build(sqlstmt);
      subparser = SqlParser.Parse(query);
      normalizeQuery(subparser);
    }

    // bind parameter values
    if (params != null && params.size() > 0) {
      // Values are bound into the new parser only when parameters exist. The same collection is
      // also passed to executeQuery below.
      bindParameterValues(subparser, params, provider.getDateFormats());
    }

    IDataAccess access = getDataAccess();

    SQLQuery sqlQuery = new SQLQuery(subparser, getResultSetType(), null, null);
    // This overwrites the statement field, so after a multi-row run it holds the last row's
    // statement.
    statement = createStatement3(access, sqlQuery);
    return access.executeQuery(statement, params, getExecutionMode());
  }

  /** Recreates the last result table */
  protected void resetResultsTable() throws Exception {
    UpdateCache bh = connection.getBulkRowsManager();
    // Dropping before creating means the table starts empty with the current column layout.
    if (bh.tableExists(UpdateCache.lastResultTable))
      bh.dropTable(UpdateCache.lastResultTable);
    bh.createResultsTable();
  }

  /**
   * Execute query and count affected rows by reading the 'Success' column from
   * results table.
   */
  protected IResultSet executeAndCountRows(SqlParser subparser, QueryParameterCollection params)
      throws Exception {
    int affected = 0;

    // prepare results table
    resetResultsTable();
    // The count comes from the rows this execution writes into the last result table, not from the
    // execution's own result.
    executeParsedQuery(subparser, params);

    // read success indicator from results table
    AbstractCursor rows = connection.getBulkRowsManager()
        .openCursor(UpdateCache.lastResultTable);
    int sucol = rows.findColumn("Success");
    int rvcol = rows.findColumn("AffectedRows");
    int recol = rows.findColumn("ErrorMessage");
    int rscol = rows.findColumn("ErrorStatusCode");
    // Each successful row adds its AffectedRows value, with 1 used through parseIntOrDefault when
    // the value cannot be read and 1 used when it is negative; for example, 5 and -1 give 6. The
    // first failed row throws with ErrorStatusCode as the error type, or BatchException, and later
    // rows are not read.
    while (rows.next()) {
      int affected2 = StringUtils3.parseIntOrDefault(rows.getValueAt(rvcol), 1);
      if (StringUtils3.parseBooleanOrDefault(rows.getValueAt(sucol), false)) {
        affected += affected2 >= 0 ? affected2 : 1;
      } else {
        String rstype = StringUtils3.valueOrDefault(rows.getValueAt(rscol), "BatchException");
        String remsg = rows.getValueAt(recol);
        if (StringUtils3.isBlank(remsg)) {
          throw ErrorFactory4.create(rstype, "An unknown exception occurred.", new Object[0]);
        } else {
          throw ErrorFactory4.create(rstype, remsg, new Object[0]);
        }
      }
    }

    // create new result
    return new ResultSetBuilder2(connection, null).limitRows(affected).getResultSet();
  }

  protected TableInfo[] getTableInfos(IDataMetadata meta, String tableType) throws Exception {
    if (table == null)
      return null;

    String tcat = null;
    String tsch = null;
    // A blank catalog or schema on the table falls back to the provider's value. An empty provider
    // value is passed on as null.
    if (!StringUtils3.isBlank(table.getCatalog())) {
      tcat = table.getCatalog();
    } else {
      tcat = provider.getCatalogName();
      if (tcat != null && tcat.length() == 0)
        tcat = null;
    }
    if (!StringUtils3.isBlank(table.getSchema())) {
      tsch = table.getSchema();
    } else {
      tsch = provider.getSchemaName();
      if (tsch != null && tsch.length() == 0)
        tsch = null;
    }
    // Any type other than TABLE, compared case-insensitively, looks up views instead.
    if (StringUtils3.equalsIgnoreCase(tableType, "TABLE"))
      return meta.getTableMetadata(tcat, tsch, table.getName());
    else
      return meta.getViewMetadata(tcat, tsch, table.getName());
  }

  /**
   * Executes one parameterized statement per row through the batch operation
   * manager.
   */
  private IResultSet executeWithBatchManager() throws Exception {
    IBatchOperationMgr man = connection.createBatchManager(parser.getStatement());

    // Handles INSERT or UPSERT. The keyword of the built statement comes from the parser's
    // statement type.
    SqlXsertStatement sqlins = (parser.getStatementType() == StatementType.INSERT) ? parser.getInsert()
        : parser.getUpsert();

    SqlCollection<SqlColumn> insertcols = sqlins.getColumns();

    ColumnInfo[] dc = null;
    // If metadata fails and SupportInsertWithoutCreateTable is on, column infos are built from the
    // column values. If that also fails, the original metadata error is thrown.
    try {
      dc = getColumnMetadata(getMetadata());
    } catch (Exception ex) {
      if (!supportInsertWithoutCreateTable)
        throw ex;

      // the target table is unknown: derive the column infos from the inserted
      // values
      try {
        dc = buildColumnInfos(sqlins.getColumns());
      } catch (Exception ex2) {
        throw ex;
      }
    }

    // build column datatypes
    ColumnInfo[] icis = filterColumns(insertcols, dc);

    SqlCollection<SqlExpression[]> newvallist = sqlins.getValues();

    // build final statement
    StringBuilder sb = new StringBuilder();
    {
      SqlBuilder ib = SqlBuilder.createBuilder();
      // Builds one template, e.g. INSERT INTO t (a, b) VALUES (@p0, @p1), parsed once and shared
      // by every queued row.
      sb.append(CriteriaUtil.getStatementTypeName(this.parser.getStatementType()))
          .append(" INTO ").append(table.getFullName()).append(" (")
          .append(ib.buildColumns(insertcols)).append(") VALUES (");
      for (int cvx = 0; cvx < insertcols.size(); cvx++) {
        if (cvx != 0)
          sb.append(", ");
        sb.append("@p" + cvx);
      }
      sb.append(")");
    }
    SqlParser subparser = SqlParser.Parse(sb.toString());

    // loop through all insert orders
    int savedCnt = 0;
    for (int orderindex = 0, ocount = newvallist.size(); orderindex < ocount; orderindex++) {
      QueryParameterCollection params = new QueryParameterCollection(ocount);
      {

        // Each value of the row is evaluated and typed by the column info at the same position.
        SqlExpression[] l = newvallist.get(orderindex);
        for (int cvx = 0; cvx < l.length; cvx++) {
          Object val = l[cvx].evaluate().getOriginalValue();
          params.add(new QueryParameter("@p" + cvx, icis[cvx].getDataType(), val));
        }
      }

      // add row to batch
      man.addBatch(null, subparser, params);

      // release the row once it is queued
      newvallist.set(orderindex, null);

      // With PreBuildBatchParameters on, the collection is emptied after addBatch, so the manager
      // must already have taken what it needs from it.
      if (preBuildBatch)
        params.clear();
    }
    newvallist.clear();

    // execute all orders
    try {
      // Per-row errors are checked in order and the first one is thrown. Otherwise counts are
      // summed, e.g. [1, 1, 2] gives 4, and a null result gives 0.
      int[] result = man.executeBatch();
      if (result != null) {
        for (int i = 0; i < result.length; i++) {
          Exception ex = man.getBatchError(i);
          if (ex != null)
            throw ex;
          savedCnt += result[i];
        }
      }
    } finally {
      // The batch is cleared on success and on failure.
      man.clearBatch();
    }

    // build new result with rows-affected
    return new ResultSetBuilder2(connection, null).limitRows(savedCnt).getResultSet();
  }

  /** The bulk write initiates a single SQL statement */
  private IResultSet executeBulk() throws Exception {
    // copy the rows into a temp table and insert them with one INSERT ... SELECT
    SqlXsertStatement insstmt = (parser.getStatementType() == StatementType.INSERT) ? parser.getInsert()
        : parser.getUpsert();
    // The staging table is created in the bulk rows manager under the target table. The copy
    // statement reads it through SqlUtilities.buildTempTable(table).
    SqlTable bulkTable = table;
    SqlCollection collist = insstmt.getColumns();

    // create bulk orders
    UpdateCache bm = connection.getBulkRowsManager();
    DataTypeConverter vc = connection.getValueConverter();

    ColumnInfo[] dc = null;
    try {
      dc = getColumnMetadata(getMetadata());
    } catch (Exception ex) {
      if (!supportInsertWithoutCreateTable)
        throw ex;

      // the target table is unknown: derive the column infos from the inserted
      // values
      try {
        dc = buildColumnInfos(insstmt.getColumns());
      } catch (Exception ex2) {
        throw ex;
      }
    }

    try {
      // The staging table gets one column per insert column that filterColumns matched.
      bm.createTable(bulkTable, filterColumns(insstmt.getColumns(), dc));

      SqlCollection valueorders = insstmt.getValues();
      for (int i = 0; i < valueorders.size(); i++) {
        SqlExpression[] orderx = (SqlExpression[]) valueorders.get(i);

        Vector ordr = new Vector();
        // Each cell must be a literal. NULL goes through the null handling flags, an InputStream
        // is stored as it is, and anything else is converted to a string by the value converter.
        for (int x = 0; x < orderx.length; x++) {
          // only literal values are supported
          if (!(orderx[x] instanceof SqlValueExpression))
            throw ErrorFactory4.create("Core", "Invalid value for the insert column '{0}'",
                new Object[] { ((SqlColumn) collist.get(x)).getColumnName() });

          // convert value
          SqlValue v2 = orderx[x].evaluate();
          if (SqlValueType.NULL == v2.getValueType()) {
            ordr.add(ValueHelper.applyNullHandling(null, getNullValueType()));
          } else if (v2.getOriginalValue() instanceof InputStream) {
            ordr.add(v2.getOriginalValue());
          } else {
            ordr.add(vc.convertToString(v2.getOriginalValue()));
          }
        }
        // Stores one staged row for each VALUES row.
        bm.replaceRows(bulkTable, ordr);
      }

      // INSERT INTO [table] (collist) SELECT collist FROM [tempTable]
      String insertSQL = buildInsertSelectSql(collist, null);

      // execute query
      return executeAndCountRows(SqlParser.Parse(insertSQL), null);
    } finally {
      // The staging table is dropped and the manager reinitialized whether staging or execution
      // succeeded or failed.
      bm.dropTable(bulkTable);

      bm.initialize();
    }
  }

  /**
   * Executes one parameterized statement for each row.
   */
  private IResultSet executeMultipleRows() throws Exception {
    SqlXsertStatement sqlins = (parser.getStatementType() == StatementType.INSERT) ? parser.getInsert()
        : parser.getUpsert();

    SqlCollection<SqlColumn> insertcols = sqlins.getColumns();

    ColumnInfo[] cinfos = null;
    try {
      // Unlike the other paths, a failure inside filterColumns also triggers the fallback, because
      // the call sits inside the try.
      cinfos = filterColumns(insertcols, getColumnMetadata(getMetadata()));
    } catch (Exception ex) {
      if (!supportInsertWithoutCreateTable)
        throw ex;

      // the target table is unknown: derive the column infos from the inserted
      // values
      try {
        cinfos = buildColumnInfos(insertcols);
      } catch (Exception ex2) {
        throw ex;
      }
    }

    // loop through all insert orders
    SqlCollection<SqlExpression[]> newvallist = sqlins.getValues();

    // build final statement
    StringBuilder sb = new StringBuilder();
    {
      SqlBuilder ib = SqlBuilder.createBuilder();
      // Same template form as the batch manager path, e.g. INSERT INTO t (a, b) VALUES (@p0, @p1).
      sb.append(CriteriaUtil.getStatementTypeName(this.parser.getStatementType()))
          .append(" INTO ").append(table.getFullName()).append(" (")
          .append(ib.buildColumns(insertcols)).append(") VALUES (");
      for (int cvx = 0; cvx < insertcols.size(); cvx++) {
        if (cvx != 0)
          sb.append(", ");
        sb.append("@p" + cvx);
      }
      sb.append(")");
    }
    int savedRows = 0;
    // Each row parses the template again and runs as its own request, with its affected count
    // added to the total, e.g. three rows of 1 give 3. A failing row throws, leaving earlier rows
    // executed and later rows not run.
    for (int orderindex = 0; orderindex < newvallist.size(); orderindex++) {
      // build parameter list
      SqlExpression[] l = newvallist.get(orderindex);
      QueryParameterCollection params = new QueryParameterCollection();
      for (int cvx = 0; cvx < l.length; cvx++) {
        Object val = l[cvx].evaluate().getOriginalValue();
        params.add(new QueryParameter("@p" + cvx, cinfos[cvx].getDataType(), val));
      }

      // execute row as parameterized query
      IResultSet rs3 = null;
      try {
        rs3 = executeParsedQuery(SqlParser.Parse(sb.toString()), params);
        savedRows += rs3.getRowsAffected();
      } finally {
        // Closed even when reading the affected count throws.
        if (rs3 != null)
          rs3.close();
      }
    }

    // build new result
    return new ResultSetBuilder2(connection, null).limitRows(savedRows).getResultSet();
  }

  private ColumnInfo[] filterColumns(SqlCollection<SqlColumn> collist, ColumnInfo[] dc) {
    // Without FlexibleSchema, each insert column collects every metadata column whose name matches
    // case-insensitively, in insert order, and an unmatched name adds nothing. With
    // FlexibleSchema, an untyped ColumnInfo is built from each column's name and alias, dc is not
    // read, and may be null.
    boolean flexible = connection.getBooleanOption(DbOptions.FlexibleSchema, false);

    CachedColumns ci = new CachedColumns();
    for (SqlColumn tcol : collist) {
      if (!flexible) {
        for (ColumnInfo d : dc) {
          if (StringUtils3.equalsIgnoreCase(tcol.getColumnName(), d.getColumnName()))
            ci.add(d);
        }
      } else {
        ci.add(new ColumnInfo(tcol.getColumnName(), tcol.getAlias()));
      }
    }
    return ci.toArray();
  }

  /**
   * Types each column from its evaluated value expression. The constructor gets the table name
   * twice, the column name twice, and the resolver's default size for that type.
   */
  private ColumnInfo[] buildColumnInfos(SqlCollection<SqlColumn> insertcols) throws Exception {
    CachedColumns ci = new CachedColumns();
    DataTypeResolver dtr = connection.getDataTypeResolver();
    for (int i = 0; i < insertcols.size(); i++) {
      SqlColumn col = insertcols.get(i);
      SqlValue v = col.getValueExpr().evaluate();
      String tn = col.getTableName();
      String cn = col.getColumnName();
      ci.add(new ColumnInfo(tn, tn, cn, cn, v.getDataType(), dtr.getDefaultColumnSize(v.getDataType())));
    }
    return ci.toArray();
  }

  // invalidate blocked resources of the target table
  private void invalidateCache() throws ConnectorException {
    // Any failure, including a null table, is logged at level 4 under the cache category and
    // swallowed, so the insert that already ran is not failed by it.
    try {
      TimedBlocklist cache = connection.getCacheManager().getMemoryCache(false);
      if (cache != null)
        cache.unblock(StringUtils3.normalizeKey(table.getName()));
    } catch (Exception ex) {
      connection.log(4, LogCategory.CACHE,
          MessageFormatter.format("Cache failed: {0}", new Object[] { StringUtils3.describeException(ex) }));
    }
  }

  private String getRowStatus(ResultRow row) throws Exception {
    String res = "";

    String success = row.getAttribute("Success");
    String msg = row.getAttribute("ErrorMessage");
    String status = row.getAttribute("ErrorStatusCode");

    // An empty result means success. A row fails when Success is 'false' in any case or an error
    // message is present; it reports 'FAILED' without a status code, or 'code:message' with one,
    // e.g. 'E1:bad value'.
    if (StringUtils3.equalsIgnoreCase("false", success) || !StringUtils3.isBlank(msg)) {
      if (StringUtils3.isBlank(status))
        res = "FAILED";
      else
        res = status + ":" + msg;
    }

    return res;
  }

  // Expand SELECT * FROM TABLENAME to SELECT CHILDCOL1, ...
  private boolean expandAsteriskColumns() throws Exception {
    boolean rewrite = false;
    SqlStatement stmt = parser.getStatement();

    // INSERT
    if (stmt instanceof SqlInsertStatement
        && ((SqlInsertStatement) stmt).getSelect() != null && ((SqlInsertStatement) stmt)
            .getSelect().isAsteriskQuery()) {
      // The SELECT is run through the wildcard resolver. The statement is replaced, and a rewrite
      // reported, only when the result no longer uses an asterisk.
      SqlParser p2 = SqlWildcardResolver
          .applyMetaQueryFilter(new SqlParser(((SqlInsertStatement) stmt).getSelect()), this);
      rewrite = !p2.getSelect().isAsteriskQuery();
      if (rewrite) {
        ((SqlInsertStatement) parser.getStatement()).setSelect(p2.getSelect());
      }
    }

    return rewrite;
  }

  /**
   * Each insert column is matched case-insensitively against every column info. Only the checks
   * named in validCols run, and NotExists fails when no info matched the column.
   */
  private static void validateColumnConstraints(SqlInsertStatement insert, ColumnInfo[] cis,
      String[] validCols)
      throws Exception {
    if (insert == null || cis == null)
      return;

    boolean checkReadOnly = StringUtils3.indexOf(validCols, "ReadOnly") > -1;
    boolean checkNullable = StringUtils3.indexOf(validCols, "Nullable") > -1;
    boolean checkNotExists = StringUtils3.indexOf(validCols, "NotExists") > -1;
    String colName = null;
    SqlExpression valueExpr = null;
    boolean found = false;

    Iterator iterator = insert.getColumns().iterator();
    while (iterator.hasNext()) {
      SqlColumn col = (SqlColumn) iterator.next();
      colName = col.getColumnName();

      found = false;
      for (int i = 0; i < cis.length; i++) {
        ColumnInfo ci = cis[i];
        if (StringUtils3.equalsIgnoreCase(col.getColumnName(), ci.getColumnName())) {
          found = true;

          if (checkReadOnly && ci.getIsReadonly()) {
            throw ErrorFactory4.create("ReadOnlyException",
                "Column [{0}] could not be inserted. This column is read-only.",
                new Object[] { colName });
          }

          if (checkNullable && !ci.getIsNullable()) {

            valueExpr = col.getValueExpr();
            // This is an identity comparison, so only a value that evaluates to the shared null
            // instance counts as NULL.
            if (valueExpr.evaluate() == SqlValue.getNullValueInstance()) {
              throw ErrorFactory4.create("NullableException",
                  "Column [{0}] could not be inserted. This column can`t be null.",
                  new Object[] { colName });
            }
          }
        }
      }
      if (checkNotExists && !found) {
        throw ErrorFactory4.create("NotExistsException",
            "Column [{0}] could not be inserted. This column doesn't exist.",
            new Object[] { colName });
      }
    }
  }

  protected static void validateValueTypes(SqlStatement parsedSql, ColumnInfo[] columnInfos)
      throws Exception {
    // With no statement or no column infos there is nothing to validate.
    if (parsedSql == null || columnInfos == null)
      return;

    // only the first matching column info of each column is checked
    nextColumn:
    for (SqlColumn sqlColumn : parsedSql.getColumns()) {
      for (ColumnInfo info : columnInfos) {

        if (StringUtils3.equalsIgnoreCase(sqlColumn.getColumnName(), info.getColumnName())) {

          SqlExpression expression = sqlColumn.getValueExpr();
          SqlValue value = expression.evaluate();
          SqlValueType type = value.getValueType();
          int columnRule = info.getDataType();

          switch (type) {

          case STRING:
            // A string fits character columns, JAVA_OBJECT or type code 66647. A string literal
            // also fits date and time columns, but a parameter does not.
            if (Types.VARCHAR != columnRule
                && Types.CHAR != columnRule
                && 66647 != columnRule
                && Types.JAVA_OBJECT != columnRule
                && (SqlParser.isParameter(expression)
                    || Types.TIME != columnRule && Types.DATE != columnRule
                        && Types.TIMESTAMP != columnRule)) {
              throw ErrorFactory4.create("",
                  "Can not insert or update the illegal value '{0}' to the column '{1}({2})'.",
                  new Object[] { value.getValueAsString(null), info.getColumnName(),
                      TypeNames.getTypeName(columnRule) });
            }
            continue nextColumn;

          case BOOLEAN:
            if (Types.BOOLEAN != columnRule && Types.JAVA_OBJECT != columnRule) {
              throw ErrorFactory4.create("",
                  "Can not insert or update the illegal value '{0}' to the column '{1}({2})'.",
                  new Object[] { value.getValueAsString(null), info.getColumnName(),
                      TypeNames.getTypeName(columnRule) });
            }
            continue nextColumn;

          case NUMBER:
            // A number needs an integral or decimal column type, and JAVA_OBJECT is rejected.
            if (!TypeNames.isIntegralType(columnRule) && !TypeNames.isDecimalType(columnRule)
                || Types.JAVA_OBJECT == columnRule) {
              throw ErrorFactory4.create("",
                  "Can not insert or update the illegal value '{0}' to the column '{1}({2})'.",
                  new Object[] { value.getValueAsString(null), info.getColumnName(),
                      TypeNames.getTypeName(columnRule) });
            }
            continue nextColumn;

          case DATETIME:
            if (Types.TIME != columnRule && Types.DATE != columnRule
                && Types.TIMESTAMP != columnRule && Types.JAVA_OBJECT != columnRule) {
              throw ErrorFactory4.create("",
                  "Can not insert or update the illegal value '{0}' to the column '{1}({2})'.",
                  new Object[] { value.getValueAsString(null), info.getColumnName(),
                      TypeNames.getTypeName(columnRule) });
            }
            continue nextColumn;

          case BINARY:
            if (Types.BINARY != columnRule
                && Types.VARBINARY != columnRule
                && Types.LONGVARBINARY != columnRule
                && Types.BLOB != columnRule
                && Types.JAVA_OBJECT != columnRule) {
              throw ErrorFactory4.create("",
                  "Can not insert or update the illegal value '{0}' to the column '{1}({2})'.",
                  new Object[] { value.getValueAsString(null), info.getColumnName(),
                      TypeNames.getTypeName(columnRule) });
            }
            continue nextColumn;
          // Other value types, NULL among them, are not checked.
          default:
            continue nextColumn;
          }
        }
      }
    }
  }

  private boolean fillDefaultColumns(SqlInsertStatement ins) throws Exception {
    SqlCollection<SqlColumn> cols2 = new SqlCollection();
    boolean hasSimpleValues = true;

    // single or multiple rows
    SqlCollection<SqlExpression[]> vals = ins.getValues();
    // With several rows, every row must have as many values as the first. The new columns then
    // carry no values, and the rows stay in the VALUES list.
    if (vals.size() > 1) {
      int clen = vals.get(0).length;
      for (int i = 0; i < vals.size(); i++) {
        SqlExpression[] foo = vals.get(i);
        if (foo.length != clen)
          throw ErrorFactory4.create("",
              ErrorFactory4.message(
                  "The number of columns for each row in a table value constructor must be the same."),
              new Object[0]);
      }
      hasSimpleValues = false;
    }

    // Insertable columns, meaning neither auto-increment nor read-only, are taken in table order.
    // For a single row, each column is paired with the next value; for several rows oi does not
    // advance, so every insertable column is taken.
    if (vals.get(0).length > 0) {
      ColumnInfo[] cis = getColumnMetadata(getMetadata());
      SqlExpression[] orderx = vals.get(0);
      int oi = 0;
      int i;
      for (i = 0; i < cis.length && oi < orderx.length; i++) {
        ColumnInfo ci = cis[i];
        if (isInsertable(ci)) {
          String cn = ci.getColumnName();
          if (hasSimpleValues)
            cols2.add(new SqlGeneralColumn(cn, orderx[oi++]));
          else
            cols2.add(new SqlGeneralColumn(cn));
        }
      }
      // Skips non-insertable columns after the last one used, so they are not counted as left
      // over.
      while (i < cis.length && !isInsertable(cis[i]))
        i++;

      // Fails when values outnumber the insertable columns, when fewer values are supplied than
      // insertable columns, or when an insertable table column remains after the values ran
      // out.
      if (orderx.length != cols2.size() || i != cis.length)
        throw ErrorFactory4.create("",
            ErrorFactory4.message(
                "Column name or number of supplied values does not match table definition."),
            new Object[0]);

      // Replaces the empty column list. For a single row, each column now also carries its value.
      ins.setColumns(cols2);

      return true;
    }
    // A first row with no values leaves the statement unchanged.
    return false;
  }

  private static boolean isInsertable(ColumnInfo ci) {
    return !ci.getIsAutoIncrement() && !ci.getIsReadonly();
  }

}
