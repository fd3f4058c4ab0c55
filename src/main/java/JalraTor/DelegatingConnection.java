/*
 * Wraps another ExtendedDataConnection and forwards every interface call to it unchanged,
 * returning its results and letting its exceptions propagate. Subclasses can replace the protected
 * delegate or override single methods to change one behavior while the rest still pass through.
 * The one member that is not a plain pass-through, logMessage, builds a log call from the
 * delegate's logger. No state is kept apart from the delegate, so the wrapper behaves exactly like
 * whatever connection it holds.
 */
package JalraTor;

import cdata.sql.CatalogInfo;
import cdata.sql.ColumnInfo;
import cdata.sql.DbOptions;
import cdata.sql.FormulaEvaluationContext;
import cdata.sql.IDataAccess;
import cdata.sql.IFormulaBuilder;
import cdata.sql.IFunction;
import cdata.sql.IFunctionResolver;
import cdata.sql.ILogModule;
import cdata.sql.ILogger;
import cdata.sql.IQueryEvaluation;
import cdata.sql.NormalizationOption;
import cdata.sql.SchemaInfo;
import cdata.sql.SourceDataTimeFormats;
import cdata.sql.SpInfo;
import cdata.sql.SpParameterInfo;
import cdata.sql.SqlStatement;
import cdata.sql.TableInfo;

import java.util.Hashtable;
import java.util.List;
import java.util.TimeZone;

/**
 * <p>Provides a "delegating" implementation of a {@link ExtendedDataConnection}.</p>
 */
public class DelegatingConnection implements ExtendedDataConnection {
    /**
     * The connection every call is sent to. Only the constructor sets it here, but because it is
     * protected a subclass may swap it, after which all forwarding goes to the new target.
     */
    protected ExtendedDataConnection delegate;

    /**
     * No null check is made, so a null delegate surfaces as a NullPointerException on the first
     * forwarded call rather than here.
     */
    public DelegatingConnection(ExtendedDataConnection delegate) {
        this.delegate = delegate;
    }

    @Override
    public IDataAccess getDataAccess() {
        return this.delegate.getDataAccess();
    }

    @Override
    public IDataAccess getSecondaryDataAccess() {
        return this.delegate.getSecondaryDataAccess();
    }

    @Override
    public CacheManager getSettings() {
        return this.delegate.getSettings();
    }

    /**
     * Forwards the readOnly flag as given; any exception from building the cache reaches the
     * caller unwrapped.
     */
    @Override
    public CacheConnection getSessionCache(boolean readOnly) throws Exception {
        return this.delegate.getSessionCache(readOnly);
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
    
    /**
     * Property reads and writes both reach the same delegate object; this class keeps no copy of
     * its own.
     */
    @Override
    public String getConnectionProperty(String propertyName) {
        return this.delegate.getConnectionProperty(propertyName);
    }
    
    @Override
    public void setConnectionProperty(String propertyName, String value) throws Exception {
        this.delegate.setConnectionProperty(propertyName, value);
    }

    /**
     * The metadata lookups that follow hand their filter arguments over in the order received and
     * return the delegate's arrays as they are.
     */
    @Override
    public CatalogInfo[] getCatalogs() throws Exception {
        return this.delegate.getCatalogs();
    }

    @Override
    public SchemaInfo[] getSchemas(String catalog) throws Exception {
        return this.delegate.getSchemas(catalog);
    }

    @Override
    public TableInfo[] getTables(String catalog, String schema, String tableName) throws Exception {
        return this.delegate.getTables(catalog, schema, tableName);
    }

    @Override
    public TableInfo[] getViews(String catalog, String schema, String viewName) throws Exception {
        return this.delegate.getViews(catalog, schema, viewName);
    }

    /**
     * The argument order here is table name first, then catalog and schema, unlike getTables and
     * getViews which take catalog first; the forwarded call keeps that order.
     */
    @Override
    public ColumnInfo[] getColumns(String tableName, String catalog, String schema) throws Exception {
        return this.delegate.getColumns(tableName, catalog, schema);
    }

    @Override
    public SpInfo[] getProcedures(String catalog, String schema, String procedureName) throws Exception {
        return this.delegate.getProcedures(catalog, schema, procedureName);
    }

    @Override
    public SpParameterInfo[] getProcedureParameters(String catalog, String schema, String procedureName) throws Exception {
        return this.delegate.getProcedureParameters(catalog, schema, procedureName);
    }

    @Override
    public Object getDbOption(DbOptions option) {
        return this.delegate.getDbOption(option);
    }

    @Override
    public String getDialect() {
        return this.delegate.getDialect();
    }

    @Override
    public void setDatabase(String name) {
        this.delegate.setDatabase(name);
    }

    @Override
    public void registerFunction(IFunction function) {
        this.delegate.registerFunction(function);
    }

    /**
     * The typed property and option getters all forward their default value, so which default
     * applies when a setting is missing is up to the delegate.
     */
    @Override
    public boolean getBooleanProperty(String propertyName, boolean defalutVal) {
        return this.delegate.getBooleanProperty(propertyName, defalutVal);
    }

    @Override
    public int getIntProperty(String propertyName, int defaultVal) {
        return this.delegate.getIntProperty(propertyName, defaultVal);
    }

    @Override
    public Object getOptionValue(DbOptions option) {
        return this.delegate.getOptionValue(option);
    }

    @Override
    public String getStringOption(DbOptions option, String defaultValue) {
        return this.delegate.getStringOption(option, defaultValue);
    }

    @Override
    public String[] getStringArrayOption(DbOptions option, String[] defaultVal) {
        return this.delegate.getStringArrayOption(option, defaultVal);
    }

    @Override
    public boolean getBooleanOption(DbOptions option, boolean defaultValue) {
        return this.delegate.getBooleanOption(option, defaultValue);
    }

    @Override
    public int getIntOption(DbOptions option, int defaultValue) {
        return this.delegate.getIntOption(option, defaultValue);
    }

    @Override
    public boolean isSupported(String optionName) {
        return this.delegate.isSupported(optionName);
    }

    @Override
    public String getServerName() {
        return this.delegate.getServerName();
    }

    @Override
    public SourceDataTimeFormats getDateFormats() {
        return this.delegate.getDateFormats();
    }

    /**
     * Client, server and default converters are three separate delegate calls; the wrapper does
     * not choose among them.
     */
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
    public IFunctionResolver getFunctionResolver(SqlStatement sql) {
        return this.delegate.getFunctionResolver(sql);
    }

    @Override
    public ILogger getLogger() {
        return this.delegate.getLogger();
    }

    /**
     * Declared to throw, so callers of the wrapper must handle whatever the delegate's evaluation
     * setup may raise.
     */
    @Override
    public IQueryEvaluation getQueryEvaluation() throws Exception {
        return this.delegate.getQueryEvaluation();
    }

    @Override
    public TimeZone getTimeZone() {
        return this.delegate.getTimeZone();
    }

    @Override
    public FormulaEvaluationContext getEvaluationContext() {
        return this.delegate.getEvaluationContext();
    }

    @Override
    public NormalizationOption getNormalizationOption() {
        return this.delegate.getNormalizationOption();
    }

    @Override
    public IFormulaBuilder getFormulaBuilder() {
        return this.delegate.getFormulaBuilder();
    }

    @Override
    public Object getByClass(Class serviceClazz) {
        return this.delegate.getByClass(serviceClazz);
    }

    /**
     * The varargs array is passed on as the same array, so the delegate sees exactly the arguments
     * the caller supplied.
     */
    @Override
    public void log(int loglevel, ILogModule module, String msg, Object... args) {
        this.delegate.log(loglevel, module, msg, args);
    }

    /**
     * Reset acts only on the delegate; this wrapper holds nothing else to reset.
     */
    @Override
    public void reset() throws Exception {
        this.delegate.reset();
    }

    @Override
    public void runScript(String cacheKey, String tableName, String columnName) throws Exception {
        this.delegate.runScript(cacheKey, tableName, columnName);
    }

    @Override
    public Hashtable<String, CachedColumns> describeStatement(SqlStatement sql) throws Exception {
        return this.delegate.describeStatement(sql);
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

    /**
     * Any ConnectorException from the delegate's check reaches the caller unchanged.
     */
    @Override
    public void checkConnection() throws ConnectorException {
        this.delegate.checkConnection();
    }

    @Override
    public UpdateCache getProperties() {
        return this.delegate.getProperties();
    }
    
    /**
     * The namespace string is forwarded as given; no filtering is added here.
     */
    @Override
    public List<String> listTables(String namespace) {
        return this.delegate.listTables(namespace);
    }
    
    /**
     * Unlike the forwarding methods, this goes through the delegate's logger directly. It passes
     * the given category as the first argument to log and tags the message with the CONNECTION log
     * category.
     */
    public void logMessage(String message, int category) {
        this.delegate.getLogger().log(category, LogCategory.CONNECTION, message);
    }
}
