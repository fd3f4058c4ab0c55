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
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.TimeZone;

/**
 * Casts on the raw Hashtable are unchecked, and non-String keys or values would fail with
 * ClassCastException when listed or read.
 */
@SuppressWarnings("unchecked")
public class PropertyTableConnection implements ExtendedDataConnection {

	/**
	 * The constructor stores the caller's table itself, so the caller and this object see each
	 * other's changes; lookups lowercase the name, so mixed-case keys put in by the caller are
	 * never found.
	 */
	private Hashtable connectionProperties = new Hashtable();

	private IDataConnection connection;

	/**
	 * Each converter stays null until its getter first builds it, then the same instance is
	 * returned on every later call.
	 */
	private DataTypeConverter clientDateTimeSettings  = null;
	private DataTypeConverter serverDateTimeSettings  = null;
	private DataTypeConverter defaultDateTimeSettings  = null;

	/**
	 * Default dialect until setDatabase replaces it.
	 */
	private String dialect = "Q-Id";

	public PropertyTableConnection(Hashtable connectionProperties, IDataConnection connection) {
		this.connectionProperties = connectionProperties;
		this.connection = connection;
	}

	@Override
	public String getCatalogName() {
		return null;
	}

	@Override
	public String getSchemaName() {
		return null;
	}

	@Override
	public List<String> listConnectionPropertyNames() {
		// Keys are listed as stored in the table, which means lowercased when they were added
		// through setConnectionProperty.
		List list = new ArrayList();
		Enumeration e = connectionProperties.keys();
		while(e.hasMoreElements()) {
			list.add((String) e.nextElement());
		}
		return list;
	}

	@Override
	public IDataAccess getDataAccess() {
		throw new RuntimeException("Not implemented");
	}

	@Override
	public IDataAccess getSecondaryDataAccess() {
		throw new RuntimeException("Not implemented");
	}

	@Override
	public CacheManager getSettings() {
		throw new RuntimeException("Not implemented");
	}

	@Override
	public CacheConnection getSessionCache(boolean readOnlyHint) throws Exception {
		throw new RuntimeException("Not implemented");
	}

	@Override
	public Request getStatementFactory() {
		throw new RuntimeException("Not implemented");
	}

	@Override
	public String getConnectionProperty(String name) {
		// For example a lookup of "UseGMTForDates" reads the key "usegmtfordates"; a missing name
		// gives null.
		return (String) connectionProperties.get(name.toLowerCase());
	}

	@Override
	public void setConnectionProperty(String propertyName, String value) throws Exception {
		// First write wins: after setting "Timeout" to "30", setting "timeout" to "60" keeps "30".
		// A null value would make Hashtable.put throw.
		if(!connectionProperties.containsKey(propertyName.toLowerCase())) {
			connectionProperties.put(propertyName.toLowerCase(), value);
		}
	}

	@Override
	public CatalogInfo[] getCatalogs() throws Exception {
		// Catalog and metadata members throw a checked Exception, while the other unsupported
		// members throw RuntimeException.
		throw new Exception("Not implemented");
	}

	@Override
	public SchemaInfo[] getSchemas(String catalog) throws Exception {
		throw new Exception("Not implemented");
	}

	@Override
	public TableInfo[] getTables(String catalogName, String schemaName, String pattern) throws Exception {
		throw new Exception("Not implemented");
	}

	@Override
	public TableInfo[] getViews(String catalogName, String schemaName, String pattern) throws Exception {
		throw new Exception("Not implemented");
	}

	@Override
	public ColumnInfo[] getColumns(String catalogName, String schemaName, String tablePattern) throws Exception {
		throw new Exception("Not implemented");
	}

	@Override
	public SpInfo[] getProcedures(String catalogName, String schemaName, String procedureName) throws Exception {
		throw new Exception("Not implemented");
	}

	@Override
	public SpParameterInfo[] getProcedureParameters(String catalogName, String schemaName, String procedureName) throws Exception {
		throw new Exception("Not implemented");
	}

	@Override
	public Object getDbOption(DbOptions opts) {
		// Reports no value for every option.
		return null;
	}
	
	@Override
	public String getDialect() {
		return dialect ;
	}

	@Override
	public void setDatabase(String sqlDialect) {
		// Despite the name, only replaces the dialect string returned by getDialect.
		this.dialect = sqlDialect ;
	}

	/**
	 * Registered functions are ignored and not stored.
	 */
	@Override
	public void registerFunction(IFunction function) {

	}

	@Override
	public IFunctionResolver getFunctionResolver(SqlStatement sql) {
		// No resolver is available, so callers receive null.
		return null;
	}

	@Override
	public IQueryEvaluation getQueryEvaluation() throws Exception {
		throw new RuntimeException("Not implemented");
	}

	@Override
	public TimeZone getTimeZone() {
		throw new RuntimeException("Not implemented");
	}

	@Override
	public FormulaEvaluationContext getEvaluationContext() {
		throw new RuntimeException("Not implemented");
	}

	@Override
	public NormalizationOption getNormalizationOption() {
		throw new RuntimeException("Not implemented");
	}

	@Override
	public IFormulaBuilder getFormulaBuilder() {
		throw new RuntimeException("Not implemented");
	}

	@Override
	public Object getByClass(Class clazz) {
		throw new RuntimeException("Not implemented");
	}

	public void logEntry(String message, int getaLong, String s, String enumOperationId) {
		throw new RuntimeException("Not implemented");
	}

	@Override
	public void log(int value, ILogModule logModule, String message, Object... args) {
		throw new RuntimeException("Not implemented");
	}

	@Override
	public void reset() throws Exception {
		throw new RuntimeException("Not implemented");
	}

	@Override
	public void runScript(String s, String s2, String scriptText) throws Exception {
		throw new RuntimeException("Not implemented");
	}

	@Override
	public Hashtable<String, CachedColumns> describeStatement(SqlStatement sql) throws Exception {
		throw new RuntimeException("Not implemented");
	}

	@Override
	public CachedConnectionOptions getCachedOptions() {
		throw new RuntimeException("Not implemented");
	}

	@Override
	public int getTimeout() {
		throw new RuntimeException("Not implemented");
	}

	@Override
	public ConnectionContext getConnectionContext() {
		throw new RuntimeException("Not implemented");
	}

	@Override
	public void checkConnection() throws ConnectorException {
		throw new RuntimeException("Not implemented");
	}

	@Override
	public UpdateCache getProperties() {
		throw new RuntimeException("Not implemented");
	}

	@Override
	public List<String> listTables(String catalog) {
		throw new RuntimeException("Not implemented");
	}

	@Override
	public ILogger getLogger() {
		// Falls back to a NullLogger when no wrapped connection was given.
		if(connection == null) {
			return NullLogger.getInstance();
		}
		return connection.getLogger();
	}

	@Override
	public DataTypeConverter getClientConverter() {
		if(clientDateTimeSettings == null) {
			clientDateTimeSettings=DataTypeConverter.defaultInstance.copy();
			clientDateTimeSettings.setUseGmtForDates(this.getBooleanProperty("UseGMTForDates", false));
			// Both the reports-GMT flag and the convert-to-GMT flag are read from
			// "convertdatetimetogmt" here, unlike the server converter, which reads "ReportsGMTTime".
			clientDateTimeSettings.setReportsGmtTime(this.getBooleanProperty("convertdatetimetogmt", false));
			clientDateTimeSettings.setConvertDatetimeToGmt(this.getBooleanProperty("convertdatetimetogmt", false));
			try {
				// A failure while parsing the locale is ignored, leaving the locale as copied from
				// the default instance.
				clientDateTimeSettings.setLocale(DataTypeConverter.parseLocale("Current"));
			}catch(Exception e) {}
			String dateTime=this.getConnectionProperty("DateTimeStringFormat");
			// Null or empty format properties fall back to the built-in patterns.
			if(StringUtils3.isNullOrEmpty(dateTime)) {dateTime="yyyy-MM-dd'T'HH:mm:ss.fffzzz";}
			clientDateTimeSettings.setDateTimeStringFormat(dateTime);
			String dateStr=this.getConnectionProperty("DateStringFormat");
			if(StringUtils3.isNullOrEmpty(dateStr)) {dateStr= "yyyy-MM-dd";}
			clientDateTimeSettings.setDateStringFormat(dateStr);
			String timeStr=this.getConnectionProperty("TimeStringFormat");
			if(StringUtils3.isNullOrEmpty(timeStr)) {timeStr="HH:mm:ss.fff";}
			clientDateTimeSettings.setTimeStringFormat(timeStr);
			// The client converter gets no extra date formats, unlike the server converter, which
			// takes PreferredDateFormats.
			clientDateTimeSettings.setDateFormats(new String[0]);
			clientDateTimeSettings.setOrigin(DataTypeConverter.ConversionOrigin.Client);	
			// The boolean is boxed with Boolean.valueOf before being passed to the setter.
			clientDateTimeSettings.setBooleanAsBit(Boolean.valueOf(this.getBooleanProperty("BooleanAsBit", false)));
		}
		return clientDateTimeSettings;
	}

	@Override
	public DataTypeConverter getServerConverter() {
		// Lazily built and cached like the client converter; this one holds the source-side (server
		// origin) settings.
		if(serverDateTimeSettings == null) {
			serverDateTimeSettings=DataTypeConverter.defaultInstance.copy();
			serverDateTimeSettings.setUseGmtForDates(this.getBooleanProperty("UseGMTForDates", false));
			serverDateTimeSettings.setConvertDatetimeToGmt(this.getBooleanProperty("convertdatetimetogmt", false));
			// Unlike the client converter, this flag defaults to true and has its own property.
			serverDateTimeSettings.setReportsGmtTime(this.getBooleanProperty("ReportsGMTTime", true));
			// Always a one-element array; its element is null when PreferredDateFormats is not
			// set.
			serverDateTimeSettings.setDateFormats(new String[] {this.getConnectionProperty("PreferredDateFormats") });		//Presi da proprieta' di connessione
			if(!StringUtils3.isNullOrEmpty(this.getConnectionProperty("SourceDatetimeStringFormat"))) {
				serverDateTimeSettings.setDateTimeStringFormat(this.getConnectionProperty("SourceDatetimeStringFormat"));
			}else {
				serverDateTimeSettings.setDateTimeStringFormat("yyyy-MM-dd'T'HH:mm:ss.fffzzz");
			}
			// The date format is fixed here, with no property to override it.
			serverDateTimeSettings.setDateStringFormat("yyyy-MM-dd");
			serverDateTimeSettings.setReplaceInvalidDatesWithNull(this.getBooleanProperty("replaceinvaliddateswithnull", false));		
			// Invalid values become null if either property is true, for example
			// ReplaceInvalidTypesWithNull alone.
			serverDateTimeSettings.setReplaceInvalidValuesWithNull(this.getBooleanProperty("ReplaceInvalidValuesWithNull", false) || this.getBooleanProperty("ReplaceInvalidTypesWithNull", false));
			serverDateTimeSettings.setOrigin(DataTypeConverter.ConversionOrigin.Server);
			// Defaults to 3 when the property is missing or cannot be parsed.
			serverDateTimeSettings.setTimestampScale(getIntProperty("defaulttimestampscale", 3));
			// A missing EmptyDateValue is passed through as null.
			serverDateTimeSettings.setEmptyDateValue(StringUtils3.valueOrDefault(this.getConnectionProperty("EmptyDateValue"), null));
		}
		return serverDateTimeSettings;
	}

	@Override
	public DataTypeConverter getDefaultConverter() {
		// A plain copy of the default instance, with no connection properties applied.
		if(defaultDateTimeSettings == null) {defaultDateTimeSettings=DataTypeConverter.defaultInstance.copy();}
		return defaultDateTimeSettings;
	}

	
	@Override
	public boolean getBooleanProperty(String key, boolean nullValue) {
		try {
			return StringUtils3.toBoolean(getConnectionProperty(key), nullValue);
		}catch(Exception e) {return nullValue;}
	}

	@Override
	public int getIntProperty(String key, int nullValue) {
		try {
			// Same fallback as getBooleanProperty, so a non-numeric value yields nullValue.
			return StringUtils3.toInt(this.getConnectionProperty(key), nullValue);
		}catch(Exception e) {return nullValue;}
	}

	
	@Override
	public Object getOptionValue(DbOptions source) {
		throw new RuntimeException("Not implemented");
	}

	@Override
	public String getStringOption(DbOptions source, String defaultValue) {
		throw new RuntimeException("Not implemented");
	}

	@Override
	public String[] getStringArrayOption(DbOptions source, String[] defaultValue) {
		throw new RuntimeException("Not implemented");
	}

	@Override
	public boolean getBooleanOption(DbOptions source, boolean defaultValue) {
		// Returns the caller's default whatever option is asked for.
		return defaultValue;
	}

	@Override
	public int getIntOption(DbOptions source, int defaultValue) {
		throw new RuntimeException("Not implemented");
	}
	
	@Override
	public boolean isSupported(String propertyName) {
		throw new RuntimeException("Not implemented");
	}

	@Override
	public String getServerName() {
		throw new RuntimeException("Not implemented");
	}

	
	@Override
	public SourceDataTimeFormats getDateFormats() {
		throw new RuntimeException("Not implemented");
	}
	
}
