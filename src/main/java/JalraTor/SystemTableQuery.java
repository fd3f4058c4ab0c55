/*
 * Runs queries over system metadata tables on top of DualTableQuery, using one of two data-access
 * modes chosen by preferWrapped. One mode uses a connected PassthroughDataAccess with logging, the
 * other a plain ConnectionWrapper over the connection. Every statement and data access shares one
 * lazily built QueryContextWrapper. That wrapper forwards most calls to the connection context,
 * but reports QueryPassthrough as false, disables source-resolved functions and registers two
 * helper functions. prepareStatement checks capabilities before prepare rewrites the parser; a
 * simple SELECT * switches the query to plain mode. executeQuery3 then runs a fresh statement
 * through the data access cached for the current mode.
 */
package JalraTor;

import cdata.sql.CatalogInfo;
import cdata.sql.ColumnInfo;
import cdata.sql.DbOptions;
import cdata.sql.FormulaEvaluationContext;
import cdata.sql.FunctionEvaluationContext;
import cdata.sql.IDataAccess;
import cdata.sql.IDataStatement;
import cdata.sql.IFormulaBuilder;
import cdata.sql.IFunction;
import cdata.sql.IFunctionResolver;
import cdata.sql.ILogModule;
import cdata.sql.ILogger;
import cdata.sql.IQueryEvaluation;
import cdata.sql.IResultSet;
import cdata.sql.NormalizationOption;
import cdata.sql.SQLQuery;
import cdata.sql.SchemaInfo;
import cdata.sql.SourceDataTimeFormats;
import cdata.sql.SpInfo;
import cdata.sql.SpParameterInfo;
import cdata.sql.SqlCollection;
import cdata.sql.SqlJoin;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlUtilities;
import cdata.sql.SqlWildcardColumn;
import cdata.sql.TableInfo;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.TimeZone;

class SystemTableQuery extends DualTableQuery {
   /**
    * Data access for each mode, created on first use by getDataAccess3 and then reused; both can
    * exist if prepare switched modes after one was built.
    */
   private IDataAccess plainDataAccess;
   private IDataAccess connectedDataAccess;
   /**
    * Chooses the mode; prepare sets it to false for a simple wildcard query, which sends later
    * getDataAccess3 calls to the plain ConnectionWrapper.
    */
   private boolean preferWrapped;
   /**
    * Built on first use by getContext and shared by every DataStatement and data access this query
    * creates.
    */
   private QueryContextWrapper context;

   public SystemTableQuery(boolean preferWrapped) {
      this.preferWrapped = preferWrapped;
   }

   public SystemTableQuery() {
      // The default constructor starts in the wrapped, connected mode.
      this(true);
   }

   @Override
   public IDataStatement prepareStatement() throws Exception {
      // The preparing flag is cleared in the finally block, so it is reset even when a check or
      // rewrite throws.
      this.preparing = true;

      IDataStatement result;
      try {
         // The capability check runs before any rewriting, so a rejected connection-properties
         // query is refused before prepare changes the parser.
         this.verifyPassthrough();
         this.beforePrepare();
         this.prepare();
         // Built after prepare so the stored statement reflects the rewritten parser; the method
         // itself returns null and leaves the statement in this.statement.
         this.statement = new DataStatement(this.getContext(), new SQLQuery(this.parser, 1));
         result = null;
      } finally {
         this.preparing = false;
      }

      return result;
   }

   @Override
   public boolean isEnabledByDefault() {
      return false;
   }

   @Override
   protected void prepare() throws Exception {
      if (this.preferWrapped) {
         // The table is captured before the meta-query filter replaces the parser.
         this.sqlTable = this.getTable2();
         // A query with criteria, joins, ordering, grouping, a limit or explicit columns is
         // filtered, has its expressions evaluated and is normalized. A bare SELECT * is only
         // filtered and then runs in plain mode.
         if (!isSimpleWildcardQuery(this.parser.getSelect())) {
            this.replaceParser(SqlWildcardResolver.applyMetaQueryFilter(this.parser, this));
            this.evaluateExpressions();
            this.normalizeQuery(this.parser);
         } else {
            this.replaceParser(SqlWildcardResolver.applyMetaQueryFilter(this.parser, this));
            this.preferWrapped = false;
         }
      } else {
         // When the source exposes only one of catalogs and schemas, the other level's column is
         // removed. With catalogs but no schemas, SchemaName is dropped; with schemas but no
         // catalogs, CatalogName is dropped. When both or neither are supported, nothing is
         // removed.
         if (this.connection.getBooleanOption(DbOptions.SupportsOnlyCatalogOrSchema, false)) {
            boolean supportsCatalogs = this.connection.getBooleanOption(DbOptions.SupportsMultipleCatalogs, false);
            boolean supportsSchemas = this.connection.getBooleanOption(DbOptions.SupportsMultipleSchemas, false);
            String[] excluded = null;
            if (supportsCatalogs && !supportsSchemas) {
               excluded = new String[]{"SchemaName"};
            } else if (!supportsCatalogs && supportsSchemas) {
               excluded = new String[]{"CatalogName"};
            }

            if (excluded != null && excluded.length > 0) {
               (new ColumnExclusionModifier(excluded)).modify(this.parser);
            }
         }

         // The base preparation runs only in plain mode; the wrapped branch does its own
         // rewriting.
         super.prepare();
      }

   }

   @Override
   protected void verifyPassthrough() throws Exception {
      super.verifyPassthrough();
      SqlCollection<SqlTable> tables = SqlUtilities.getSourceTables(this.parser.getStatement());
      // Used as a flag: it becomes 1 once any source table is sys_connection_properties or
      // sys_connection_props, matched ignoring case, and stays 1 for the rest of the loop.
      int checkCaps = 0;

      for (SqlTable table : tables) {
         checkCaps = !StringUtils3.equalsIgnoreCase("sys_connection_properties", table.getName()) && !StringUtils3.equalsIgnoreCase("sys_connection_props", table.getName()) ? checkCaps : 1;
      }

      // Throws only when all three hold: passthrough checking is on, the connection lacks
      // capability 256 and a connection-properties table is queried.
      if (this.checkPassthrough && !this.connection.hasCapability(256) && checkCaps != 0) {
         throw ErrorFactory4.create("MetadataQueryStatement", "The provider does not allow the \"{0}\" operation.", new Object[]{"SELECT SYS_CONNECTIONPROPS"});
      }
   }

   @Override
   public int getBufferSize() {
      // For a SELECT the size depends on the table name, ignoring case. sys_sqlinfo,
      // sys_information and sys_connection_hierarchy give 0, the two connection-properties tables
      // give 1, sys_options gives 4 and any other table gives 6. Any other statement kind uses the
      // base size.
      return this.parser.getStatement() instanceof SqlSelectStatement ? ((!StringUtils3.equalsIgnoreCase("sys_sqlinfo", this.parser.getSelect().getTableName()) && !StringUtils3.equalsIgnoreCase("sys_information", this.parser.getSelect().getTableName()) && !StringUtils3.equalsIgnoreCase("sys_connection_hierarchy", this.parser.getSelect().getTableName())) ? (!StringUtils3.equalsIgnoreCase("sys_connection_properties", this.parser.getSelect().getTableName()) && !StringUtils3.equalsIgnoreCase("sys_connection_props", this.parser.getSelect().getTableName()) ? (StringUtils3.equalsIgnoreCase("sys_options", this.parser.getSelect().getTableName()) ? 4 : 6) : 1) : 0) : super.getBufferSize();
   }

   @Override
   protected Hashtable<String, CachedColumns> getTableColumns(String catalog, String schema, String table, ArrayList<SqlJoin> aliasedTables) throws Exception {
      // Columns come from the data access of the current mode, and aliasedTables is not used. The
      // map holds one entry keyed by the lower-cased table name, so Tables is stored under tables.
      // A null or empty table name still fetches columns but returns an empty map.
      ColumnInfo[] columns = this.getDataAccess3().getColumns(catalog, schema, table, (String)null);
      Hashtable columnMap = new Hashtable();
      if (!StringUtils3.isNullOrEmpty(table)) {
         columnMap.put(table.toLowerCase(), new CachedColumns(columns));
      }

      return columnMap;
   }

   @Override
   protected IResultSet executeQuery3() throws Exception {
      // A new SQLQuery and DataStatement are built on each execution, replacing the statement left
      // by prepareStatement.
      SQLQuery query = new SQLQuery(this.parser, this.resultSetType, (String)null, (String)null);
      this.statement = new DataStatement(this.getContext(), query);
      return this.getDataAccess3().executeQuery(this.statement, this.parameters, this.executionMode);
   }

   private IDataAccess getDataAccess3() {
      if (this.preferWrapped) {
         if (this.connectedDataAccess == null) {
            // Creating the data access also installs it in the shared context, so the context and
            // this query use the same instance.
            this.connectedDataAccess = this.createDataAccess(true);
         }

         return this.connectedDataAccess;
      } else {
         if (this.plainDataAccess == null) {
            this.plainDataAccess = this.createDataAccess(false);
         }

         return this.plainDataAccess;
      }
   }

   private IDataAccess createDataAccess(boolean connected) {
      QueryContextWrapper context = this.getContext();
      IDataAccess result;
      // In connected mode any exception from connect is discarded, so the passthrough instance is
      // returned and installed even if connecting failed.
      if (connected) {
         Logging logger = new Logging(context, new ConnectionWrapper(this.connection));
         result = new PassthroughDataAccess(context, logger);

         try {
            result.connect();
         } catch (Exception ignored) {
         }
      } else {
         result = new ConnectionWrapper(this.connection);
      }

      // After this call the context's getDataAccess returns this instance instead of the
      // delegate's.
      context.setDataAccess(result);
      return result;
   }

   private QueryContextWrapper getContext() {
      if (this.context == null) {
         this.context = new QueryContextWrapper(this.connection);
      }

      return this.context;
   }

   private static boolean isSimpleWildcardQuery(SqlQueryStatement select) {
      // True only for an unfiltered single-table SELECT *: no criteria, no join, no or empty ORDER
      // BY and GROUP BY, a table that resolves to itself, no limit and exactly one column that is
      // a wildcard. Adding a WHERE clause or a second column makes it false.
      return select.getCriteria() == null && !select.isJoinQuery() && (select.getOrderBy() == null || select.getOrderBy().size() == 0) && (select.getGroupBy() == null || select.getGroupBy().size() == 0) && select.getTable() != null && select.getTable().resolve() == select.getTable() && select.getLimitExpr() == null && select.getColumns().size() == 1 && select.getColumns().get(0) instanceof SqlWildcardColumn;
   }

   /**
    * Connection context given to this query's statements; it forwards to the wrapped
    * ConnectionContext except where a method states otherwise.
    */
   class QueryContextWrapper implements ExtendedDataConnection {
      private ConnectionContext delegate;
      private SqlFunctionResolver functionResolver;
      private IDataAccess dataAccess;
      private FormulaEvaluationContext formulaContext;
      /**
       * getDialect returns the value most recently passed to setDatabase, starting from this
       * initial string.
       */
      private String dialect = "Q-Id";

      public QueryContextWrapper(ConnectionContext delegate) {
         this.delegate = delegate;
         // The resolver is chained to the delegate's parent resolver and initialized before the
         // two helper functions are added. Registration exceptions are discarded, so the wrapper
         // is still built if they fail.
         this.functionResolver = new SqlFunctionResolver(this, this.delegate.getParentFunctionResolver());
         this.functionResolver.init();

         try {
            this.functionResolver.register(SystemTableQuery.this.new DataTypeNameFunction());
            this.functionResolver.register(SystemTableQuery.this.new GetScaleFunction());
         } catch (Exception ignored) {
         }

      }

      @Override
      public IDataAccess getDataAccess() {
         // Prefers the data access set by createDataAccess and falls back to the delegate's.
         return this.dataAccess != null ? this.dataAccess : this.delegate.getDataAccess();
      }

      @Override
      public IDataAccess getSecondaryDataAccess() {
         return this.delegate.getSecondaryDataAccess();
      }

      @Override
      public CacheManager getSettings() {
         return this.delegate.getSettings();
      }

      @Override
      public CacheConnection getSessionCache(boolean checkTableExists) throws Exception {
         return this.delegate.getSessionCache(checkTableExists);
      }

      @Override
      public Request getStatementFactory() {
         return this.delegate.getStatementFactory();
      }

      @Override
      public String getCatalogName() {
         return this.delegate.getCatalogName();
      }

      @Override
      public String getSchemaName() {
         return this.delegate.getSchemaName();
      }

      @Override
      public List<String> listConnectionPropertyNames() {
         return this.delegate.listConnectionPropertyNames();
      }

      @Override
      public String getConnectionProperty(String property) {
         // QueryPassthrough, matched ignoring case, is always reported as false whatever the
         // connection is set to; other names go to the delegate.
         return StringUtils3.equalsIgnoreCase("QueryPassthrough", property) ? "false" : this.delegate.getConnectionProperty(property);
      }

      @Override
      public boolean getBooleanProperty(String property, boolean defaultValue) {
         try {
            // Goes through getConnectionProperty, so the QueryPassthrough override applies; a
            // ConnectorException from parsing yields the default.
            return StringUtils3.parseBoolean(this.getConnectionProperty(property), defaultValue);
         } catch (ConnectorException ex) {
            return defaultValue;
         }
      }

      @Override
      public int getIntProperty(String property, int defaultValue) {
         // Unlike getBooleanProperty, this reads the delegate directly and bypasses the
         // QueryPassthrough override.
         return this.delegate.getIntProperty(property, defaultValue);
      }

      @Override
      public Object getOptionValue(DbOptions option) {
         return this.getDbOption(option);
      }

      @Override
      public String getStringOption(DbOptions option, String defaultValue) {
         // Each typed option getter reads through getDbOption, so the SourceResolvesFunctions
         // override applies. A value of the wrong type yields the default. Here a String array
         // such as a and b is joined with commas.
         Object result = this.getDbOption(option);
         if (result instanceof String) {
            return (String)result;
         } else {
            return result instanceof String[] ? StringUtils3.join(",", (String[])result, true) : defaultValue;
         }
      }

      @Override
      public String[] getStringArrayOption(DbOptions option, String[] defaultValue) {
         Object result = this.getDbOption(option);
         return result instanceof String[] ? (String[])result : defaultValue;
      }

      @Override
      public boolean getBooleanOption(DbOptions option, boolean defaultValue) {
         Object result = this.getDbOption(option);
         return result instanceof Boolean ? (Boolean)result : defaultValue;
      }

      @Override
      public int getIntOption(DbOptions option, int defaultValue) {
         Object result = this.getDbOption(option);
         return result instanceof Integer ? (Integer)result : defaultValue;
      }

      @Override
      public String getDialect() {
         return this.dialect;
      }

      @Override
      public void setDatabase(String value) {
         this.dialect = value;
      }

      @Override
      public boolean isSupported(String capability) {
         return this.delegate.isSupported(capability);
      }

      @Override
      public String getServerName() {
         return this.delegate.getServerName();
      }

      @Override
      public SourceDataTimeFormats getDateFormats() {
         // No date formats are supplied; callers receive null.
         return null;
      }

      @Override
      public DataTypeConverter getClientConverter() {
         return this.delegate.getClientConverter();
      }

      @Override
      public DataTypeConverter getServerConverter() {
         return this.delegate.getServerConverter();
      }

      @Override
      public DataTypeConverter getDefaultConverter() {
         return this.delegate.getDefaultConverter();
      }

      @Override
      public void setConnectionProperty(String key, String value) throws Exception {
         this.delegate.setConnectionProperty(key, value);
      }

      @Override
      public CatalogInfo[] getCatalogs() throws Exception {
         return this.delegate.getCatalogs();
      }

      @Override
      public SchemaInfo[] getSchemas(String catalog) throws Exception {
         return this.delegate.getSchemas(catalog);
      }

      @Override
      public TableInfo[] getTables(String catalog, String schema, String table) throws Exception {
         return this.delegate.getTables(catalog, schema, table);
      }

      @Override
      public TableInfo[] getViews(String catalog, String schema, String table) throws Exception {
         return this.delegate.getViews(catalog, schema, table);
      }

      @Override
      public ColumnInfo[] getColumns(String catalog, String schema, String table) throws Exception {
         return this.delegate.getColumns(catalog, schema, table);
      }

      @Override
      public SpInfo[] getProcedures(String catalog, String schema, String spName) throws Exception {
         return this.delegate.getProcedures(catalog, schema, spName);
      }

      @Override
      public SpParameterInfo[] getProcedureParameters(String catalog, String schema, String spName) throws Exception {
         return this.delegate.getProcedureParameters(catalog, schema, spName);
      }

      @Override
      public Object getDbOption(DbOptions option) {
         // SourceResolvesFunctions is always Disable here, so function calls are resolved by this
         // wrapper's resolver rather than by the source.
         return option == DbOptions.SourceResolvesFunctions ? "Disable" : this.delegate.getDbOption(option);
      }

      @Override
      public FormulaEvaluationContext getEvaluationContext() {
         // Built once and cached. The evaluation context gets the same Disable setting so formulas
         // evaluated through it agree with getDbOption.
         if (this.formulaContext != null) {
            return this.formulaContext;
         } else {
            SqlEvalContext result = new SqlEvalContext(this, null, null);
            result.setOption(DbOptions.SourceResolvesFunctions, "Disable");
            this.formulaContext = result;
            return this.formulaContext;
         }
      }

      @Override
      public NormalizationOption getNormalizationOption() {
         // A new option object with the default normalizations is built on each call.
         return NormalizationOption.buildNormalizationOption(NormalizationOption.DEFAULT_NORMALIZATIONS);
      }

      @Override
      public IFormulaBuilder getFormulaBuilder() {
         return this.delegate.getFormulaBuilder();
      }

      @Override
      public void registerFunction(IFunction function) {
         // Goes to the delegate, not to the resolver built in the constructor.
         this.delegate.registerFunction(function);
      }

      @Override
      public IFunctionResolver getFunctionResolver(SqlStatement forStatement) {
         // Without a statement the shared resolver is returned; with one, a resolver scoped to
         // that statement is returned.
         if (forStatement == null) {
            return this.functionResolver;
         } else {
            return this.functionResolver.forStatement(forStatement);
         }
      }

      @Override
      public IQueryEvaluation getQueryEvaluation() throws Exception {
         return this.delegate.getQueryEvaluation();
      }

      @Override
      public TimeZone getTimeZone() {
         return this.delegate.getTimeZone();
      }

      @Override
      public ILogger getLogger() {
         return this.delegate.getLogger();
      }

      @Override
      public Object getByClass(Class type) {
         return this.delegate.getByClass(type);
      }

      @Override
      public void log(int ev, ILogModule module, String details, Object... args) {
         this.delegate.log(ev, module, details, args);
      }

      @Override
      public void reset() throws Exception {
         this.delegate.reset();
      }

      @Override
      public void runScript(String catalog, String schema, String table) throws Exception {
         this.delegate.runScript(catalog, schema, table);
      }

      @Override
      public Hashtable<String, CachedColumns> describeStatement(SqlStatement select) throws Exception {
         return this.delegate.describeStatement(select);
      }

      @Override
      public CachedConnectionOptions getCachedOptions() {
         return this.delegate.getCachedOptions();
      }

      @Override
      public int getTimeout() {
         return this.delegate.getTimeout();
      }

      @Override
      public ConnectionContext getConnectionContext() {
         return this.delegate.getConnectionContext();
      }

      @Override
      public void checkConnection() throws ConnectorException {
         this.delegate.checkConnection();
      }

      @Override
      public UpdateCache getProperties() {
         return this.delegate.getProperties();
      }

      @Override
      public List<String> listTables(String catalog) {
         return this.delegate.listTables(catalog);
      }

      /**
       * Called by createDataAccess; a non-null value overrides the delegate's data access in
       * getDataAccess.
       */
      void setDataAccess(IDataAccess dataAccess) {
         this.dataAccess = dataAccess;
      }
   }

   /**
    * Helper function that maps a java.sql.Types code to a type name. A null argument, or a code
    * with no case, gives varchar. For example Types.DOUBLE gives real and Types.INTEGER gives int.
    */
   public class DataTypeNameFunction extends BaseFunction {
      public DataTypeNameFunction() {
         super("_EF_DATA_TYPE_", Types.VARCHAR, 1, 1);
      }

      @Override
      public Object evaluate(FunctionEvaluationContext connection, Object[] args) throws Exception {
         this.checkArgCount(args);
         if (this.isNullValue(args[0])) {
            return "varchar";
         } else {
            // The argument is converted to an int with Types.VARCHAR as the fallback, which then
            // maps to varchar.
            switch (sharedUtils.getValueAsInt(args[0], Types.VARCHAR)) {
               case Types.TINYINT:
                  return "tinyint";
               case Types.BIGINT:
                  return "bigint";
               case Types.BINARY:
                  return "binary";
               case Types.DECIMAL:
                  return "decimal";
               case Types.INTEGER:
                  return "int";
               case Types.SMALLINT:
                  return "smallint";
               case Types.FLOAT:
                  return "float";
               case Types.DOUBLE:
                  return "real";
               case Types.VARCHAR:
                  return "varchar";
               case Types.BOOLEAN:
                  return "bool";
               case Types.DATE:
                  return "date";
               case Types.TIME:
                  return "time";
               case Types.TIMESTAMP:
                  return "datetime";
               case 66647:
                  return "uuid";
               default:
                  return "varchar";
            }
         }
      }
   }

   /**
    * Helper function that returns 0 for a null argument and otherwise converts the argument to an
    * int and passes it to JdbcTypes.getDefaultDecimalDigits.
    */
   public class GetScaleFunction extends BaseFunction {
      public GetScaleFunction() {
         super("_EF_GET_SCALE_", Types.INTEGER, 1, 1);
      }

      @Override
      public Object evaluate(FunctionEvaluationContext connection, Object[] args) throws Exception {
         this.checkArgCount(args);
         if (this.isNullValue(args[0])) {
            return 0;
         } else {
            int scale = sharedUtils.getValueAsInt(args[0], 0);
            return JdbcTypes.getDefaultDecimalDigits(scale);
         }
      }
   }
}
