/*
 * Wraps another data connection and forwards most calls to it, adding failover across several
 * servers. When both the Server and Port values are comma-separated lists of more than one entry,
 * cluster mode turns on and currentIndex picks the pair that getConnectionProperty reports.
 * handleFailover looks at an execution error, or at a disconnect recorded earlier by the onComment
 * parse event, to decide whether to call switchServer. switchServer moves currentIndex through the
 * other servers and tests each one with the given data access. The lists are read from the wrapped
 * connection at construction and can be replaced later through setConnectionProperty.
 */
package JalraTor;

import cdata.sql.CatalogInfo;
import cdata.sql.ColumnInfo;
import cdata.sql.DbOptions;
import cdata.sql.FormulaEvaluationContext;
import cdata.sql.IDataAccess;
import cdata.sql.IDataConnection;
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

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.TimeZone;

public class ClusterConnection implements ExtendedDataConnection, ParseEventHandler {
	/**
	 * Receives all delegated calls, but while cluster mode is on its own Server and Port values
	 * are bypassed by getConnectionProperty.
	 */
	private ExtendedDataConnection inner;
	/**
	 * Kept locally and replaced by setDatabase; in the shown code it is not forwarded to inner.
	 */
	private String       dialect = "Q-Id";
	/**
	 * Index into both servers and ports at once, so entry i of the Server list pairs with entry i
	 * of the Port list.
	 */
	private int currentIndex = 0;
	/**
	 * Set once both lists have entries; no shown method sets it back to false.
	 */
	private boolean clusterEnabled = false;
	private ArrayList<String> ports;
	private ArrayList<String> servers;
	/**
	 * Set by onComment and cleared only after switchServer succeeds, so a later failure without a
	 * qualifying cause can still trigger failover.
	 */
	private Exception disconnectError;

	public ClusterConnection(ExtendedDataConnection dataConnection) {
		inner = dataConnection;
		initServerLists(dataConnection);
	}

	public ExtendedDataConnection getInner() {
		return inner;
	}
	
	/**
	 * Returns false at once outside cluster mode; otherwise the result is whether switchServer
	 * found a server that passed its test.
	 */
	public boolean handleFailover(Exception executionError, IDataAccess dal) {
		if(!clusterEnabled)
			return false;
		
		Throwable t = executionError;
		// Walks the cause chain looking for a failure that counts for failover. The "connection
		// refused" test reads the message of t.
		while(t != null && 
				!(t instanceof DriverException2) && 
				!(t instanceof DriverException2) &&
				!(t instanceof EdiRuntimeException && t.getMessage() != null && t.getMessage().toLowerCase().contains("connection refused")))
			t = t.getCause();
			
		// A qualifying cause is passed on as the original top-level error, not as the cause. With
		// no such cause, only a pending DriverException2 disconnect error triggers a switch.
		if(t != null)
			return switchServer(executionError, dal);
		else if(disconnectError != null && disconnectError instanceof DriverException2)
			return switchServer(disconnectError, dal);
		else
			return false;
	}
	
	@Override
	public String getCatalogName() {
		return inner.getCatalogName();
	}

	@Override
	public String getSchemaName() {
		return inner.getSchemaName();
	}

	/**
	 * Null unless the wrapped connection is a ManagedSession.
	 */
	public String getActiveServer() {
		if(inner instanceof ManagedSession)
			return ((ManagedSession)inner).getServerName();
		return null;
	}
	@Override
	public List<String> listConnectionPropertyNames() {
		return inner.listConnectionPropertyNames();
	}

	@Override
	public IDataAccess getDataAccess() {
		return inner.getDataAccess();
	}

	@Override
	public IDataAccess getSecondaryDataAccess() {
		return inner.getSecondaryDataAccess();
	}

	@Override
	public CacheManager getSettings() {
		return inner.getSettings();
	}

	@Override
	public CacheConnection getSessionCache(boolean includeSystemTypes) throws Exception {
		return inner.getSessionCache(includeSystemTypes);
	}

	@Override
	public Request getStatementFactory() {
		return inner.getStatementFactory();
	}

	/**
	 * In cluster mode the keys Server and Port, matched case-insensitively, are answered from the
	 * lists at currentIndex, so callers see the newly chosen pair after a switch. Every other key
	 * goes to inner.
	 */
	@Override
	public String getConnectionProperty(String key) {
		if(clusterEnabled && StringUtils3.equalsIgnoreCase(key, "Server"))
			return servers.get(currentIndex);
		else if(clusterEnabled && StringUtils3.equalsIgnoreCase(key, "Port"))
			return ports.get(currentIndex);

		return inner.getConnectionProperty(key);
	}

	@Override
	public Object getOptionValue(DbOptions option) {
		return inner.getOptionValue(option);
	}

	@Override
	public boolean getBooleanProperty(String name, boolean defaultValue) {
		return inner.getBooleanProperty(name, defaultValue);
	}

	@Override
	public int getIntProperty(String name, int defaultValue) {
		return inner.getIntProperty(name, defaultValue);
	}

	@Override
	public String getStringOption(DbOptions option, String defaultValue) {
		return inner.getStringOption(option, defaultValue);
	}

	@Override
	public boolean getBooleanOption(DbOptions option, boolean defaultValue) {
		return inner.getBooleanOption(option, defaultValue);
	}

	@Override
	public int getIntOption(DbOptions option, int defaultValue) {
		return inner.getIntOption(option, defaultValue);
	}

	@Override
	public String getDialect() {
		return this.dialect;
	}

	@Override
	public void setDatabase(String name) {
		dialect = name;
	}

	/**
	 * Does nothing here; the call is not forwarded to inner.
	 */
	@Override
	public void reset() throws Exception {
	}

	@Override
	public boolean isSupported(String feature) {
		return inner.isSupported(feature);
	}

	@Override
	public String getServerName() {
		return inner.getServerName();
	}

	@Override
	public String[] getStringArrayOption(DbOptions option, String[] defaultValue) {
		return inner.getStringArrayOption(option, defaultValue);
	}

	@Override
	public SourceDataTimeFormats getDateFormats() {
		return inner.getDateFormats();
	}

	@Override
	public DataTypeConverter getClientConverter() {
		return inner.getClientConverter();
	}

	@Override
	public DataTypeConverter getServerConverter() {
		return inner.getServerConverter();
	}

	@Override
	public DataTypeConverter getDefaultConverter() {
		return inner.getDefaultConverter();
	}

	/**
	 * A value holding more than one entry replaces the stored list and is not forwarded, and
	 * currentIndex is not reset. A single value goes to inner and leaves any stored list in place.
	 * Example: setting Server "a,b" and then Port "1,2" turns cluster mode on during the second
	 * call.
	 */
	@Override
	public void setConnectionProperty(String key, String value) throws Exception {
		if(StringUtils3.equalsIgnoreCase(key, "Server")) {
			String[] servers = StringUtils3.split(value, true, ",");			
			if(servers.length > 1) {
				this.servers = new ArrayList<String>();
				for(int i = 0; i < servers.length; i++)
					this.servers.add(servers[i]);
				
				// Cluster mode turns on only once both lists have entries.
				if(!clusterEnabled && this.servers.size() > 0 && this.ports != null && this.ports.size() > 0)
					clusterEnabled = true;
				return;
			}
		} else if (StringUtils3.equalsIgnoreCase(key, "Port")) {
			String[] ports = StringUtils3.split(value, true, ",");			
			if(ports.length > 1) {
				this.ports = new ArrayList<String>();
				for(int i = 0; i < ports.length; i++)
					this.ports.add(ports[i]);
				if(!clusterEnabled && this.ports.size() > 0 && this.servers != null && this.servers.size() > 0)
					clusterEnabled = true;
				return;
			}
		} 
		inner.setConnectionProperty(key, value);
		
	}

	@Override
	public void runScript(String s, String s1, String s2) throws Exception {}

	@Override
	public Hashtable<String, CachedColumns> describeStatement(SqlStatement sql) throws Exception {
		return inner.describeStatement(sql);
	}

	@Override
	public CachedConnectionOptions getCachedOptions() {
		return inner.getCachedOptions();
	}

	/**
	 * Returns 0 whatever timeout inner has.
	 */
	@Override
	public int getTimeout() {
		return 0;
	}
	
	@Override
	public ConnectionContext getConnectionContext() {
		return inner.getConnectionContext();
	}

	/**
	 * Does nothing and never throws; it does not check inner.
	 */
	@Override
	public void checkConnection() throws ConnectorException {

	}

	/**
	 * Returns null rather than delegating.
	 */
	@Override
	public UpdateCache getProperties() {
		return null;
	}

	@Override
	public CatalogInfo[] getCatalogs() throws Exception {
		return inner.getCatalogs();
	}

	@Override
	public SchemaInfo[] getSchemas(String catalogName) throws Exception {
		return inner.getSchemas(catalogName);
	}

	@Override
	public TableInfo[] getTables(String catalogName, String schemaName, String tableName) throws Exception {
		return inner.getTables(catalogName, schemaName, tableName);
	}

	@Override
	public TableInfo[] getViews(String catalogName, String schemaName, String tableName) throws Exception {
		return inner.getViews(catalogName, schemaName, tableName);
	}

	@Override
	public ColumnInfo[] getColumns(String catalogName, String schemaName, String tableOrViewName) throws Exception {
		return inner.getColumns(catalogName, schemaName, tableOrViewName);
	}

	@Override
	public SpInfo[] getProcedures(String catalogName, String schemaName, String procedureName) throws Exception {
		return inner.getProcedures(catalogName, schemaName, procedureName);
	}

	@Override
	public SpParameterInfo[] getProcedureParameters(String catalogName, String schemaName, String procedureName)
			throws Exception {
		return inner.getProcedureParameters(catalogName, schemaName, procedureName);
	}

	@Override
	public Object getDbOption(DbOptions option) {
		return inner.getDbOption(option);
	}

	@Override
	public FormulaEvaluationContext getEvaluationContext() {
		return inner.getEvaluationContext();
	}

	@Override
	public NormalizationOption getNormalizationOption() {
		return inner.getNormalizationOption();
	}

	@Override
	public IFormulaBuilder getFormulaBuilder() {
		return inner.getFormulaBuilder();
	}

	@Override
	public void registerFunction(IFunction function) {
		inner.registerFunction(function);
	}

	@Override
	public IFunctionResolver getFunctionResolver(SqlStatement customStatement) {
		return inner.getFunctionResolver(customStatement);
	}
	
	@Override
	public List<String> listTables(String table) {
		return inner.listTables(table);
	}
	
	@Override
	public ILogger getLogger() {	
		return inner.getLogger();
	}

	@Override
	public IQueryEvaluation getQueryEvaluation() throws Exception {
		return inner.getQueryEvaluation();
	}

	@Override
	public TimeZone getTimeZone() {
		return inner.getTimeZone();
	}
	
	@Override
	public Object getByClass(Class class1) {
		return inner.getByClass(class1);
	}
	
	@Override
	public void log(int level, ILogModule module, String format, Object... args) {
		inner.log(level, module, format, args);
	}
	
	@Override
	public void onTag(int startPosition, String tagName) {
	}

	@Override
	public void onAttribute(String attrName, int startIndex, String attrValue) {
	}

	@Override
	public void onText(String text) {
	}

	@Override
	public void onComment(int startPosition, String comment) {
		// Any comment event, whatever its text, records a disconnect error. handleFailover uses
		// this error when the execution error has no qualifying cause.
		disconnectError = new DriverException2("ClusterConnection", "Connection disconnected.");
	}

	@Override
	public void onBinary(byte[] base64Data, boolean encoded) {
	}

	@Override
	public void onProcessingInstruction(int startPosition, String instruction) {
	}

	@Override
	public void endDocument() {
	}

	@Override
	public void onDeclaration(byte[] encoding, String versionStr, String repValue, String compValue, boolean[] standalone) {
	}
	
	// Tries the remaining servers in turn, starting after the current one, until one answers.
	private boolean switchServer(Exception ex, IDataAccess dal) {
		// Stays false if every other server fails its test.
		boolean connected = false;
		int startingIndex = currentIndex;
		int retryIndex = startingIndex + 1;
		// Example: with 3 servers and currentIndex 1, the loop tries index 2 and then 0. It stops
		// when retryIndex reaches 4, because 4 % 3 equals 1, so the starting server is never
		// retested. With a single server the loop body never runs.
		while(retryIndex % servers.size() != startingIndex % servers.size()) {
			// currentIndex moves before the test, so getConnectionProperty already reports the
			// candidate pair while testConnection runs. If every candidate fails, currentIndex is
			// left at the last one tried.
			currentIndex = retryIndex % servers.size();
			retryIndex++;

			try {
				dal.testConnection();	
			} catch (Exception e) {
				// bad connection
				continue;
			}
			connected = true;
			String server = servers.get(currentIndex);
			String port = ports.get(currentIndex);
			// Logs at level 2 the chosen server and port and the message of the error that caused
			// the switch; this is skipped when inner has no logger.
			if(inner.getLogger() != null)
				inner.getLogger().log(2, LogCategory.GENERAL.withCode("Cluster"), "Switch to Server [{0}:{1}], caused by [{2}]", server, port, StringUtils3.getErrorMessage(ex));
			break;
		}
		
		// A pending disconnect error is cleared only on success, so a failed switch keeps it for
		// the next handleFailover call.
		if(connected)
			disconnectError = null;
		return connected;
	}
	
	/**
	 * Reads the lower-case server and port keys from the parent; a value without a comma leaves
	 * its list null. Example: server "h1,h2" with port "5000,5001" gives two pairs, selects index
	 * 0 and turns cluster mode on.
	 */
	private void initServerLists(IDataConnection parent) {
		// Both lists are still null when this runs from the constructor, so this early return is
		// not taken there.
		if(servers != null && ports != null) 
			return;

		String inputServer = parent.getConnectionProperty("server");			
		String inputPort = parent.getConnectionProperty("port");
		if (!StringUtils3.isNullOrEmpty(inputServer)) {
			String[] servers = StringUtils3.split(inputServer, true, ",");			
			if(servers.length > 1) {
				if(this.servers == null) {
					this.servers = new ArrayList<String>();
				}

				for(int i = 0; i < servers.length; i++)
					this.servers.add(servers[i]);
			}
		}
		if (!StringUtils3.isNullOrEmpty(inputPort)) {
			String[] ports = StringUtils3.split(inputPort, true, ",");			
			if(ports.length > 1) {
				if(this.ports == null) {
					this.ports = new ArrayList<String>();
				}
				for(int i = 0; i < ports.length; i++)
					this.ports.add(ports[i]);
			}
		}
		
		// Cluster mode needs both lists, so a server list given with a single port leaves it off.
		if(ports != null && ports.size() > 0 && servers != null && servers.size() > 0) {
			currentIndex = 0;
			clusterEnabled = true;
		}
	}	
}
