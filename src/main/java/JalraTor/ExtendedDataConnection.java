/*
 * Declares what a data connection offers beyond IDataConnection: data access, cached settings and
 * sessions, typed property and option readers, type converters, formula and query evaluation,
 * logging, scripting and metadata lookups. It holds no state or logic, so implementers supply
 * every member. Two inherited methods are re-declared with @Override.
 */
package JalraTor;

import cdata.sql.DbOptions;
import cdata.sql.FormulaEvaluationContext;
import cdata.sql.IDataAccess;
import cdata.sql.IDataConnection;
import cdata.sql.IFormulaBuilder;
import cdata.sql.IFunctionResolver;
import cdata.sql.ILogModule;
import cdata.sql.IQueryEvaluation;
import cdata.sql.NormalizationOption;
import cdata.sql.SourceDataTimeFormats;
import cdata.sql.SqlStatement;

import java.util.Hashtable;
import java.util.List;
import java.util.TimeZone;

public interface ExtendedDataConnection extends IDataConnection {

	IDataAccess getSecondaryDataAccess();
	IDataAccess getDataAccess();

	CacheManager getSettings();
	
	public CacheConnection getSessionCache(boolean convertData) throws Exception;
	
	public Request getStatementFactory();
	
	@Override
	public String getConnectionProperty(String symbol);
	
	/**
	 * Property readers look up a value by string name and take a fallback value of the matching
	 * type.
	 */
	public boolean getBooleanProperty(String propName, boolean defaultVal);
	
	public int getIntProperty(String propName, int defaultVal);

	/**
	 * Options are keyed by DbOptions and read either as a raw Object or in one of four typed
	 * forms, each with a fallback value.
	 */
	public Object getOptionValue(DbOptions optionsNumber);
	public String getStringOption(DbOptions optionsNumber, String defaultValue);
	public String[] getStringArrayOption(DbOptions optionsNumber, String[] defaultValue);
	public boolean getBooleanOption(DbOptions optionsNumber, boolean defaultValue);
	public int getIntOption(DbOptions optionsNumber, int defaultValue);
	
	public boolean isSupported(String featureName);
	
	public String getServerName();

	public SourceDataTimeFormats getDateFormats();

	public NormalizationOption getNormalizationOption();

	public IFormulaBuilder getFormulaBuilder();
	
	public DataTypeConverter getClientConverter();
	public DataTypeConverter getServerConverter();
	public DataTypeConverter getDefaultConverter();
	
	@Override
	public IFunctionResolver getFunctionResolver(SqlStatement sql);
	/**
	 * Of the getters, only getSessionCache and getQueryEvaluation declare checked exceptions.
	 * checkConnection reports failure through ConnectorException.
	 */
	public IQueryEvaluation getQueryEvaluation() throws Exception;
	
	public TimeZone getTimeZone();
	
	public FormulaEvaluationContext getEvaluationContext();
	
	public void log(int logSeverity, ILogModule provider, String message, Object... objects);
	public void reset() throws Exception;

	public void runScript(String property, String description, String legacyServerType) throws Exception;

	public Object getByClass(Class typeToGet);
	
	public String getDialect();

	/**
	 * Column descriptions come back in a Hashtable keyed by string, so neither keys nor values can
	 * be null.
	 */
	public Hashtable<String, CachedColumns> describeStatement(SqlStatement sql) throws Exception;

	public void setDatabase(String catalog);
	
	public CachedConnectionOptions getCachedOptions();
	
	public int getTimeout();

	public ConnectionContext getConnectionContext();

	public void checkConnection() throws ConnectorException;

	public UpdateCache getProperties();

	public List<String> listTables(String catalog);
	
}
