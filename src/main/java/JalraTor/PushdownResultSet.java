/*
 * Opens one side of a join as a result set by pushing a composed query to a data access or back
 * through the query engine, then serves rows and pages to the JoinTableResult base through the
 * overridden hooks. openResult picks the path: pivots resolve their column names first,
 * sub-queries and built joins run as statements through openStatementResult, and everything else
 * goes through openTableResult. openTableResult can answer early with a dummy, values, variable or
 * metadata-only result, or split the work into sliced or vertically sliced queries. The positioned
 * flag gates reading: seekFirst and a page advance set it, and running out of rows clears it.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.DbOptions;
import cdata.sql.IDataAccess;
import cdata.sql.INextPageWatcher;
import cdata.sql.IPageResult;
import cdata.sql.IResultSet;
import cdata.sql.InfoUtilities;
import cdata.sql.JoinType;
import cdata.sql.MetaInfo;
import cdata.sql.PIVOTType;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlParser;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlSelectUnionStatement;
import cdata.sql.SqlSubQueryColumn;
import cdata.sql.SqlSubQueryExpression;
import cdata.sql.SqlTable;
import cdata.sql.SqlUtilities;
import cdata.sql.SqlWildcardColumn;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class PushdownResultSet extends JoinTableResult<IResultSet> {
   private IDataAccess dataAccess;
   private QueryContext connection;
   /**
    * True only after seekFirst or a successful page advance. While it is false, readRow returns
    * null without touching the result.
    */
   private boolean positioned = false;
   /**
    * Set for LEFT_SEMI joins. It is passed into every buildJoin call and makes a direct push use
    * the connection's own data access instead of the injected one.
    */
   private boolean semiJoin;
   private boolean useRsbTime;

   PushdownResultSet(IDataAccess access, QueryContext connection, SqlTable table, JoinType mode, CancellationFlag cancelContext, boolean nullOnEmpty, ExecutionContext context) {
      super(table, mode, cancelContext, nullOnEmpty, context);
      this.dataAccess = access;
      this.connection = connection;
      this.semiJoin = mode == JoinType.LEFT_SEMI;
      // Read once here, so every DoubleValue built in readRow uses the same setting; an absent
      // option counts as false.
      this.useRsbTime = connection.getConnection().getBooleanOption(DbOptions.UseRSBTime, false);
   }

   protected ColumnInfo[] fetchMetadata(IResultSet result, ResultHandler handler) throws Exception {
      return result.getMetadata();
   }

   protected void closeResult(IResultSet result) throws Exception {
      if (result != null) {
         result.close();
      }

   }

   protected IResultSet openResult(ResultHandler composer, SqlTable table, ColumnInfo[] values, ValueList context, int behavior) throws Exception {
      TraceListener logger = Logging.tracerFor(composer.getFilter().getQueryRequest());
      String q = "Composing individual query to push";
      boolean nested = false;
      SqlQueryStatement select = null;
      if (table.getPivot() != null) {
         // For a pivot or unpivot, the first parser of the built join supplies the source select,
         // and addTableWithArgs rebuilds it with the resolved column names. A null result keeps
         // the default label and falls back to opening the table itself.
         SqlQueryStatement src = composer.buildJoin(this.semiJoin, false, table).getParsers()[0].getSelect();
         select = composer.addTableWithArgs(src, table, this.resolveColumnNames(src.getColumns(), table, composer, values, context));
         if (select != null) {
            q = "*** Construct and execute internal " + (table.getPivot().getType() == PIVOTType.PIVOT ? "pivot" : "unpivot") + " query ***\n\t" + select;
         }
      } else {
         if (table.getNestedJoin() != null) {
            String name = table.getName();
            // A nested join whose name starts with this fixed prefix is only flagged, and its
            // select stays null, so it is opened through openTableResult. Any other nested join is
            // built into a select statement here.
            if (!StringUtils3.isNullOrEmpty(name) && name.startsWith("mj1234567890")) {
               nested = true;
            } else {
               select = composer.buildJoin(this.semiJoin, false, table).getParsers()[0].getSelect();
            }

            q = nested ? "*** Pushing join ***" : "*** Executing nested join ***";
         } else if (table.isFunctionValueTable()) {
            q = "*** Executing TVF-query ***";
         } else {
            select = table.getQuery();
            if (select != null) {
               if (select instanceof CteQueryStatement) {
                  boolean rec = ((CteQueryStatement)select).isRecursive();
                  String name = ((CteQueryStatement)select).getName();
                  q = "*** Executing " + (rec ? "recursive " : "union ") + "CTE query of name '" + name + "' ***\n\t" + select;
               } else {
                  q = "*** Executing sub-query ***\n\t" + select;
               }

               // Unless the request is already schema-only, the sub-query is prepared first. If
               // the parent then turns out to be schema-only, behavior becomes 2 so that only
               // metadata is fetched.
               if (behavior != 2) {
                  composer.prepareSubQuery(table);
                  if (composer.isSchemaOnly(table)) {
                     behavior = 2;
                     q = "*** Executing sub-query (schema-only parent query detected) ***\n\t" + select;
                  }
               }
            }
         }
      }

      IResultSet result = null;
      Exception error = null;

      // The finally block reports the outcome to the tracer on every path. On success error stays
      // null, on failure result stays null, and the exception is rethrown unchanged.
      try {
         if (select == null) {
            logger.traceMessage(q);
         } else {
            logger.traceSqlStatement(select, q);
         }

         // Only select, union and composite statements run as statements. Any other statement
         // kind, or a null select, falls back to opening the table.
         result = select != null && (select instanceof SqlSelectStatement || select instanceof SqlSelectUnionStatement || select instanceof CompositeQueryStatement) ? this.openStatementResult(select, context, behavior, composer) : this.openTableResult(table, composer, behavior);
         return result;
      } catch (Exception e) {
         error = e;
         throw e;
      } finally {
         logger.endOperation(error, result);
      }
   }

   /**
    * Returns the column names a pivot needs, or null when none are needed. PIVOT always asks for
    * them; UNPIVOT asks only when the source lists a wildcard or a column named '*'. Names compare
    * case-insensitively, so 'Id' and 'ID' together raise an ambiguous-column error against the
    * pivot alias.
    */
   private String[] resolveColumnNames(SqlCollection<SqlColumn> columns, SqlTable table, ResultHandler composer, ColumnInfo[] values, ValueList evalContext) throws Exception {
      boolean isFullySpecified = table.getPivot().getType() == PIVOTType.PIVOT;
      if (!isFullySpecified) {
         for (SqlColumn column : columns) {
            if (column instanceof SqlWildcardColumn || StringUtils3.equalsIgnoreCase(column.getColumnName(), "*")) {
               isFullySpecified = true;
               break;
            }
         }
      }

      ColumnInfo[] names = null;
      if (isFullySpecified) {
         if (StringUtils2.isFlatTable(table)) {
            // For a flat table, the connection's column catalog answers directly.
            names = this.connection.getConnection().getColumns(table.getCatalog(), table.getSchema(), table.getName());
         } else {
            // Otherwise a copy of the table with its pivot removed is opened schema-only. Removing
            // the pivot keeps openResult from re-entering the pivot branch and calling back here.
            names = this.openResult(composer, SqlTable.createBuilder(table.getCatalog(), table.getSchema(), table.getName()).setAlias(table.getAlias()).setJoin(table.getJoin()).setNestedJoin(table.getNestedJoin()).setQuery(table.getQuery()).setTableValueFunction(table.getTableValueFunction()).setCrossApply(table.getCrossApply()).setPivot(null).build(), values, evalContext, 2).getMetadata();
         }
      }

      if (names == null) {
         return null;
      } else {
         String[] columnNames = new String[names.length];
         HashSet<String> columnNameSet = new HashSet();

         for(int i = 0; i < names.length; ++i) {
            ColumnInfo info = names[i];
            // An alias, when present, names the column instead of its source name.
            String name = StringUtils3.isNullOrEmpty(info.getColumnAlias()) ? info.getColumnName() : info.getColumnAlias();
            String lower = name.toLowerCase();
            if (columnNameSet.contains(lower)) {
               QueryResolver.throwAmbiguousColumn(name, SqlTable.createBuilder(table.getPivot().getAlias()).build());
            }

            columnNameSet.add(lower);
            columnNames[i] = name;
         }

         return columnNames;
      }
   }

   /**
    * Answers a schema-only request from the catalog without running any query. This only happens
    * for a flat table with no table-valued function whose first select lists nothing but general
    * columns; in every other case it returns null and the caller runs the query. The select list
    * comes from queries[0] even when the query is sliced.
    */
   private IResultSet tryMetadataOnly(ExtendedDataConnection context, SqlTable table, SqlParser[] queries, TraceListener logger) throws Exception {
      if (!StringUtils2.isFlatTable(table)) {
         return null;
      } else if (table.getTableValueFunction() != null) {
         return null;
      } else {
         SqlCollection<SqlColumn> columnsSQL = queries[0].getSelect().getColumns();

         for(SqlColumn f : columnsSQL) {
            if (!(f instanceof SqlGeneralColumn)) {
               return null;
            }
         }

         logger.traceMessageLevel(queries.length > 1 ? "Sliced pushed query replaced with metadata request" : "Pushed query replaced with metadata request:\n\t" + queries[0].getSelect(), TraceLevel.WARNING);
         ColumnInfo[] columns = context.getColumns(table.getCatalog(), table.getSchema(), table.getName());
         return this.createMetaResult(table.getAlias(), columnsSQL, InfoUtilities.convertToMetaInfos(columns));
      }
   }

   private IResultSet openTableResult(SqlTable table, ResultHandler composer, int behavior) throws Exception {
      // Tries cheaper answers in a fixed order before pushing anything. A dummy table is still
      // pushed if any column bound to its alias is marked required; otherwise it yields an empty
      // result.
      if (DummyResultSet.isDummyTable(table)) {
         boolean push = false;

         for(ColumnRef column : composer.findColumns(table.getAlias())) {
            if (column.isRequired()) {
               push = true;
               break;
            }
         }

         if (!push) {
            return DummyResultSet.createEmpty();
         }
      }

      if (ValuesResultSet.isValuesTable(table)) {
         return ValuesResultSet.create(table.getTableValueFunction());
      } else {
         QueryRequest cmd = composer.getFilter().getQueryRequest();
         // The instanceof test also rules out a null request. A variable stored on the request
         // under the table's name is returned as the result itself.
         if (cmd instanceof QueryRequest) {
            Variable rsb = cmd.getColumn(table.getName());
            if (rsb != null) {
               return rsb;
            }
         }

         ExtendedDataConnection jdc = this.connection.getConnection();
         ParserSource q = composer.buildJoin(this.semiJoin, false, table);
         // The dependencies of the built join are registered with the base before any of the paths
         // below can return.
         this.registerDependencies(q.getDependencies());
         SqlParser[] queries = q.getParsers();
         TraceListener logger = Logging.tracerFor(composer.getFilter().getQueryRequest());
         // When the composer expects an empty result, the push is forced to schema-only, which
         // then lets tryMetadataOnly skip the query altogether.
         if (composer.isSchemaOnly(table)) {
            behavior = 2;
            logger.traceMessageLevel("Pushed query assigned with CCmdBehavior.SCHEMA_ONLY because the empty resultset is expected:\n\t" + queries[0].getSelect(), TraceLevel.WARNING);
         }

         if (behavior == 2) {
            IResultSet result = this.tryMetadataOnly(jdc, table, queries, logger);
            if (result != null) {
               return result;
            }
         }

         // Re-entry sends the pushed query back through the query engine instead of straight to a
         // data access. It is chosen when the composer must evaluate the table, when the built
         // join requires it, or when the execution tip is a sliceable vertical plan.
         boolean reentryPoint = composer.requiresEvaluation(table) || q.requiresReentry();
         if (!reentryPoint) {
            Object statement = composer.getFilter().getExpressionContext().getExecutionTip(table);
            reentryPoint = statement instanceof VerticalSlicePlan && ((VerticalSlicePlan)statement).isSliceable();
         }

         // A single parser with no pending sub-queries on this alias runs as one partition.
         // Several parsers, or pending sub-queries, go to SlicedResultSet.
         if (queries.length <= 1 && !composer.getFilter().hasPendingSubQueries(table.getAlias())) {
            return this.openSinglePartitionResult(table, behavior, composer, queries, jdc, logger, reentryPoint);
         }

         IResultSet sliced = new SlicedResultSet(composer, queries, table, this.semiJoin, this.dataAccess, this.connection, behavior, reentryPoint);
         // A sliced result without metadata is replaced by a metadata-only result, built from the
         // catalog columns and matched to the first parser's select list.
         if (sliced.getMetadata() == null) {
            ColumnInfo[] columns = jdc.getColumns(table.getCatalog(), table.getSchema(), table.getName());
            return this.createMetaResult(table.getAlias(), queries[0].getSelect().getColumns(), InfoUtilities.convertToMetaInfos(columns));
         }

         return sliced;
      }
   }

   private IResultSet createMetaResult(String name, SqlCollection<SqlColumn> columns, ColumnInfo[] metadata) {
      return new MetadataResultSet(name, columns, metadata);
   }

   /**
    * Wraps the combined slice statement in a new request derived from the current one and lets the
    * expression context build and run it with the given behavior.
    */
   private IResultSet openVerticalSlices(CompositeQueryStatement union, int behavior, ResultHandler composer, boolean reentryPoint) throws Exception {
      QueryRequest request = this.connection.createResultQuery(composer.getFilter().getQueryRequest(), new SqlParser(union), null, null);
      return composer.getFilter().getExpressionContext().createResultSet(request, behavior, this.connection, this.connection.getConnection());
   }

   /**
    * Runs one pushed query. Outside schema-only mode, a sliceable vertical plan is tried first,
    * and a null result from it falls back to the plain push. The plain push either re-enters the
    * engine or calls a data access directly.
    */
   private IResultSet openSinglePartitionResult(SqlTable table, int behavior, ResultHandler composer, SqlParser[] queries, ExtendedDataConnection jdc, TraceListener logger, boolean reentryPoint) throws Exception {
      if (behavior != 2) {
         Object statement = composer.getFilter().getExpressionContext().getExecutionTip(table);
         if (statement instanceof VerticalSlicePlan && ((VerticalSlicePlan)statement).isSliceable()) {
            CompositeQueryStatement union = new CompoundStatement(((VerticalSlicePlan)statement).getSlices());
            union.addStatement(queries[0].getSelect());
            // Copies the filter condition stored for this table onto the pushed select's table, so
            // the combined statement filters the same way.
            composer.getFilter().getQueryRequest().setCondition(queries[0].getSelect().getTable(), composer.getFilter().getQueryRequest().getCondition(table));
            logger.traceMessageLevel("Slicing the pushed query vertically: " + queries[0].getSelect(), TraceLevel.INFO);
            IResultSet result = this.openVerticalSlices(union, behavior, composer, reentryPoint);
            if (result != null) {
               return result;
            }

            logger.traceMessageLevel("Slicing the pushed query vertically did not succeed: " + queries[0].getSelect(), TraceLevel.WARNING);
         }
      }

      QueryRequest request = this.connection.createResultQuery(composer.getFilter().getQueryRequest(), queries[0], composer.getFilter().getParameters(), null);
      SqlQueryStatement select = queries[0].getSelect();
      // When the parser holds no parsed select, the trace shows its original text instead.
      String text = select == null ? queries[0].getOriginal() : select.toString();
      logger.traceMessageLevel("Composed query to push " + (reentryPoint ? "(re-entering ExecModel for evaluation) " : "") + (behavior == 2 ? "(schema only) " : "") + ": \n" + text, TraceLevel.INFO);
      this.connection.releaseStatement(request);
      if (reentryPoint) {
         return this.connection.executeQuery(request, request.getQueryParameters(), behavior);
      } else {
         IDataAccess access = this.semiJoin ? this.connection.getDataAccess() : this.dataAccess;
         logger.traceParameters(request);
         // Native-query tables always run with passthrough switched on. If passthrough is off in
         // both the QueryPassthrough property and the request, a passthrough table runs on a
         // dedicated PassthroughDataAccess2. Any other function must then be listed in
         // ServerSideFunctions or an exception is thrown. With passthrough on, the function is
         // pushed without the list check.
         if (table.isFunctionValueTable()) {
            boolean passthroughQuotas = jdc.getBooleanProperty("QueryPassthrough", false) || request.getQueryPassThrough();
            if (QueryResolver.isNativeQueryTable(table)) {
               request.setQueryPassThrough(true);
            } else if (!passthroughQuotas) {
               if (PassthroughDataAccess2.isPassthroughTable(table)) {
                  return new PassthroughDataAccess2(jdc, jdc.getDataAccess()).executeQuery(request, request.getQueryParameters(), behavior);
               }

               String[] functions = jdc.getStringArrayOption(DbOptions.ServerSideFunctions, (String[])null);
               boolean found = false;

               // The match ignores case and stops at the first hit. For example, the option value
               // GetRows admits a table named getrows, while an absent option admits no function.
               for(int i = 0; functions != null && i < functions.length && !found; ++i) {
                  String name = functions[i];
                  if (StringUtils3.equalsIgnoreCase(table.getName(), name)) {
                     found = true;
                  }
               }

               if (!found) {
                  throw new Exception("Table value function [" + table.getName() + "] is not supported");
               }
            }
         }

         return access.executeQuery(request, request.getQueryParameters(), behavior);
      }
   }

   protected boolean isUseRsbTime() {
      return this.useRsbTime;
   }

   /**
    * Runs a statement as its own request. In RSB pushdown mode the statement's plan, if one
    * exists, becomes the request context, and the result is fetched with auto on. An aliased
    * statement in mode none whose columns are pushable goes straight to the injected data access
    * with behavior 0 instead of the requested one. Other aliased statements fetch with auto on
    * unless they are in full mode.
    */
   protected IResultSet openStatementResult(SqlQueryStatement statement, ValueList rsb, int behavior, ResultHandler composer) throws Exception {
      QueryRequest request = this.connection.createResultQuery(composer.getFilter().getQueryRequest(), new SqlParser(statement), null, null);
      boolean auto = false;
      if (this.isRsbPushdown()) {
         // Without row values, the plan is bound to the current filter; with them, it is bound to
         // those values.
         StatementPlan mock = rsb == null ? this.getPlanFor(statement, composer) : this.getPlanFor(statement, composer, rsb);
         if (mock != null) {
            request.setContext(mock);
         }

         auto = true;
      } else if (statement instanceof AliasedSelectStatement) {
         if (((AliasedSelectStatement)statement).isModeNone() && this.isPushable(statement)) {
            TraceListener logger = Logging.tracerFor(request);
            logger.traceMessageLevel("Part of the mocked query pushed directly to provider: " + statement, TraceLevel.INFO);
            logger.traceParameters(request);
            return this.dataAccess.executeQuery(request, request.getQueryParameters(), 0);
         }

         auto = !((AliasedSelectStatement)statement).isModeFull();
      }

      return this.connection.fetchResultSet(request, behavior, auto);
   }

   /**
    * A statement cannot be pushed when a sub-query column reads from a dummy table, or when a
    * formula column carries an OVER clause. Any other column list can be pushed.
    */
   private boolean isPushable(SqlQueryStatement statement) {
      for(SqlColumn column : statement.getColumns()) {
         if (column instanceof SqlSubQueryColumn) {
            SqlQueryStatement subQuery = ((SqlSubQueryExpression)column.getExpr()).getQuery();
            if (subQuery.getTable() != null && SqlUtilities.isDummyTable(subQuery.getTable().getName())) {
               return false;
            }
         }

         if (column instanceof SqlFormulaColumn && ((SqlFormulaColumn)column).getOverClause() != null) {
            return false;
         }
      }

      return true;
   }

   private StatementPlan getPlanFor(SqlQueryStatement source, ResultHandler composer) throws Exception {
      StatementPlan target = composer.getPlan(source);
      if (target != null) {
         target.bindQuery(composer.getFilter());
      }

      return target;
   }

   private StatementPlan getPlanFor(SqlQueryStatement source, ResultHandler composer, ValueList context) throws Exception {
      StatementPlan target = composer.getPlan(source);
      if (target != null) {
         target.bindCommand(context);
      }

      return target;
   }

   /**
    * Rewinds to before the first row and marks the cursor readable, so the next readRow returns
    * the first row.
    */
   protected void seekFirst(IResultSet result) throws Exception {
      result.absolute(CursorPosition.BEFORE_FIRST);
      this.positioned = true;
   }

   /**
    * Appends one DoubleValue per metadata column to e and returns e. When the result is null, not
    * positioned or exhausted, it clears positioned and returns null, and it keeps returning null
    * until seekFirst or a page advance.
    */
   protected ValueList readRow(IResultSet result, ValueList e) throws Exception {
      if (result != null && this.positioned && result.next()) {
         ColumnInfo[] columns = result.getMetadata();

         for(int i = 0; i < columns.length; ++i) {
            DoubleValue value = new DoubleValue(result.getValue(i), columns[i].getDataType(), this.useRsbTime);
            e.addItem(value);
         }

         return e;
      } else {
         this.positioned = false;
         return null;
      }
   }

   /**
    * The cast means results passed here must implement IPageResult. The in-page index is reset to
    * -1, and only if that succeeds is the page's row count returned; -1 means there is no page.
    */
   protected int getPageRowCount(IResultSet result) throws Exception {
      if (((IPageResult)result).setIndexWithinPage(-1)) {
         return ((IPageResult)result).getRowsInPage();
      } else {
         return -1;
      }
   }

   /**
    * Moves to the next page and resets its index. Only when both steps succeed is positioned set
    * again, which lets readRow read the new page.
    */
   protected int nextPageRowCount(IResultSet result) throws Exception {
      if (((IPageResult)result).nextPage() && ((IPageResult)result).setIndexWithinPage(-1)) {
         this.positioned = true;
         return ((IPageResult)result).getRowsInPage();
      } else {
         return -1;
      }
   }

   protected void watchNextPage(IResultSet result, INextPageWatcher watcher) {
      result.addNextPageWatcher(watcher);
   }

   /**
    * These overrides are the hooks the JoinTableResult base calls, and each one forwards to the
    * matching helper above.
    */
   @Override
   protected void setResultWatcher(IResultSet res, INextPageWatcher watcher) {
      this.watchNextPage(res, watcher);
   }

   @Override
   protected int fetchNextPageRowCount(IResultSet res) throws Exception {
      return this.nextPageRowCount(res);
   }

   @Override
   protected int fetchPageRowCount(IResultSet res) throws Exception {
      return this.getPageRowCount(res);
   }

   @Override
   protected void rewindResult(IResultSet res) throws Exception {
      this.seekFirst(res);
   }

   @Override
   protected void releaseResult(IResultSet res) throws Exception {
      this.closeResult(res);
   }

   @Override
   protected ColumnInfo[] buildColumns(IResultSet res, ResultHandler handler) throws Exception {
      return this.fetchMetadata(res, handler);
   }

   /**
    * A result with no rows that only carries column metadata: cursor moves fail, values are null,
    * no rows are affected, and close and page watchers do nothing.
    */
   class MetadataResultSet implements IResultSet {
      private ColumnInfo[] metadata;

      /**
       * Matches each selected column against the catalog, skipping columns flagged IsPseudoColumn.
       * A named column takes the first same-named catalog column, ignoring case, under the
       * select's alias. A wildcard adds every remaining column under its own name. Ordinals count
       * up across the whole list.
       */
      public MetadataResultSet(String name, SqlCollection<SqlColumn> selection, ColumnInfo[] metadata) {
         this.metadata = metadata;
         // A null catalog becomes an empty array, so getColumnCount returns 0.
         if (metadata == null) {
            this.metadata = new ColumnInfo[0];
         } else {
            List<ColumnInfo> infos = new ArrayList();
            int ordinal = 0;

            for(int lim = 0; lim < selection.size(); ++lim) {
               SqlColumn column = selection.get(lim);

               for(ColumnInfo column2 : metadata) {
                  if (!StringUtils3.equalsIgnoreCase(column2.getExtraInfo("IsPseudoColumn"), "true")) {
                     if (StringUtils3.equalsIgnoreCase(column2.getColumnName(), column.getColumnName())) {
                        infos.add(MetaInfo.createFrom(ordinal++, column2.getTableName(), name, column2.getColumnName(), column.getAlias(), column2));
                        break;
                     }

                     if (column instanceof SqlWildcardColumn || StringUtils3.equalsIgnoreCase("*", column.getColumnName())) {
                        infos.add(MetaInfo.createFrom(ordinal++, column2.getTableName(), name, column2.getColumnName(), column2.getColumnName(), column2));
                     }
                  }
               }
            }

            // The matched list replaces the catalog only when it is shorter. For example,
            // selecting Name over Id, Name, Price keeps just Name. Selecting Name and * over Id,
            // Name gives three entries, so the two-column catalog is kept as given.
            if (infos.size() < this.metadata.length) {
               this.metadata = infos.toArray(new ColumnInfo[infos.size()]);
            }

         }
      }

      @Override
      public boolean previous() throws Exception {
         return false;
      }

      @Override
      public boolean next() throws Exception {
         return false;
      }

      @Override
      public boolean absolute(int rowIndex) throws Exception {
         return false;
      }

      @Override
      public void close() throws Exception {
      }

      @Override
      public ColumnInfo[] getMetadata() throws Exception {
         return this.metadata;
      }

      @Override
      public Object getValue(int column) throws Exception {
         return null;
      }

      @Override
      public Object getValue(int column, int sqlType) throws Exception {
         return null;
      }

      @Override
      public int getColumnCount() {
         return this.metadata.length;
      }

      @Override
      public int getRowsAffected() throws Exception {
         return 0;
      }

      @Override
      public void addNextPageWatcher(INextPageWatcher watcher) {
      }
   }
}
