/*
 * Connects JDBC calls to a native ODBC driver. The constructor loads the native library and
 * allocates an ODBC environment handle, which finalize releases. doConnect chooses where log
 * messages go, allocates a connection handle and hands it to the connection. getPropertyInfo
 * builds a connection string from the ConnectionContext, runs SQLBrowseConnect and turns the
 * attributes it returns into DriverPropertyInfo entries. setCDataConnection must be called before
 * buildConnectionString or getPropertyInfo, since both read that context.
 */
package JalraTor;

import cdata.jdbc.jdbcodbc.OdbcSql;
import cdata.jdbc.jdbcodbc.PointerRef;
import cdata.jdbc.jdbcodbc.StringRef;
import cdata.jdbc.jdbcodbc.TypeConversionException;
import cdata.sql.ILogger;

import java.nio.charset.Charset;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

public class OdbcDriver3 implements NativeHandle, LogSink {

	private static final String LOGGER_CLASS_KEY = "cdata.odbcjdbc.logger.class";
	private static final String LOGGER_MEASURE_TIME_KEY = "cdata.odbcjdbc.logger.measure_time";
	
	protected long environmentHandle;
	protected StatusReporter loggingHandler;
	protected String logFile;
	protected ILogger logger;
	protected boolean loggerMeasureTime;
	
	static final int LOG_LEVEL_INFO = 1;
	static final int LOG_LEVEL_ERROR = 0;
	
	public OdbcDriver3() throws SQLException {
		// The OS is checked before any native code is loaded, so on Mac the library is never
		// touched.
		if (StringUtils3.getOsName().equals("Mac"))
			throw SqlExceptions.createErrorException("The Mac version is not supported");
		
		try
		{
			NativeLibraryLoader.loadNativeLibrary();
		}
		catch(Throwable e)
		{
			throw SqlExceptions.createErrorException(e.getMessage());
		}		
		PointerRef envHandleRef = new PointerRef();
		// The handle value is read only after the allocation status has gone through checkError.
		checkError(OdbcSql.SQLAllocEnv(envHandleRef), "Unable to allocate ODBC environment handle");
		this.environmentHandle = envHandleRef.getValue();

		// Requests UTF-16 as the application's Unicode type for strings exchanged with the driver.
		OdbcSql.SQLSetEnvAttr(this.environmentHandle, OdbcSql.SQL_ATTR_APP_UNICODE_TYPE, OdbcSql.SQL_DD_CP_UTF16, 0);
		//SQL_ATTR_ODBC_VERSION (200) set to SQL_OV_ODBC3 (3)
		OdbcSql.SQLSetEnvAttr(this.environmentHandle, 200, 3L, 0);
	}

	public static String convertJDBCUrlToConnectionString(String jdbcURL) throws Exception
	{
		// The URL is returned unchanged; no translation to a connection string takes place.
		return jdbcURL;
	}
	
	public StatusReporter getLoggingHandler() {
		return loggingHandler;
	}

	public void setLoggingHandler(StatusReporter loggingHandler) {
		this.loggingHandler = loggingHandler;
	}

	public ILogger getLogger() {
		return logger;
	}

	public boolean isLoggerMeasureTime() {
		return loggerMeasureTime;
	}

	public void setLoggerMeasureTime(boolean loggerMeasureTime) {
		this.loggerMeasureTime = loggerMeasureTime;
	}

	private ConnectionContext cdataConnection;
	
	public void setCDataConnection(ConnectionContext connection)
	{
		cdataConnection = connection;
	}
	
	@Override
	public void doLog(int level, String message) {
		// For example, handle 42 and "Connected" produce "[Driver: 42] Connected", which tells
		// apart messages from different environments.
		String formattedMes = "[Driver: " + environmentHandle + "] " + message; 
		
		writeLog(level, formattedMes); //level should be LOG_LEVEL_INFO (1) or LOG_LEVEL_ERROR (0)
	
	}
	
	void writeLog(int level, String formattedMes) //level should be LOG_LEVEL_INFO (1) or LOG_LEVEL_ERROR (0)
	{
			// A logging handler set through doConnect's logger-class property takes precedence.
			// When neither the handler nor logger is set, the message is dropped.
			if ( loggingHandler != null )
			{
				loggingHandler.report(level, formattedMes);
			}
			else
			{
				if ( logger != null )
					logger.log(level, LogCategory.DRIVER, formattedMes);
			}							
	}

	static String extractDsnValue(String str)
	{
		// For example, "a:b:KEY=v=w" yields "KEY=v=w" because only the first '=' splits. "KEY=v"
		// has no ':' in its key and yields "".
		String[] splitted = str.split("=", 2);
		String[] keySplitted = splitted[0].split(":");

		return (keySplitted.length >= 2 && splitted.length > 1)
				? keySplitted[keySplitted.length - 1] + "=" + splitted[1]
				: "";
	}

	/**
	 * Splits a connection string on ';' and allows {…} or "…" quoting. For example, with trim set,
	 * "DSN=x; PWD={a;b};foo" gives (DSN,x), (PWD,a;b) and (DSN,foo). Without trim, the PWD value
	 * keeps its braces as "{a;b}". A token with no value becomes the value of a DSN key, and
	 * upperCaseKeys applies only to keys that have a value.
	 */
	static ArrayList<DriverPropertyInfo> parseConnectionString(String connectionStringText, boolean trim, boolean upperCaseKeys)
	{
		ArrayList<DriverPropertyInfo> res = new ArrayList<>();

		int curPos = 0;
		int paramStart, paramEnd;
		char quoteType = 0;
		while (curPos < connectionStringText.length())
		{
			paramStart = -1;
			paramEnd = -1;

			//Skip separators and the closing quote of the previous value
			while (curPos < connectionStringText.length()) {
				char ch = connectionStringText.charAt(curPos);
				if (ch != ' ' && ch != ';' && ch != quoteType)
					break;
				++curPos;
			}
			paramStart = curPos;
			if (paramStart < 0 || paramStart >= connectionStringText.length())
				break; //no more params

			//Find param's key end
			while (curPos < connectionStringText.length()) {
				char ch = connectionStringText.charAt(curPos);
				if (ch == '=' || ch == ';')
					break;
				++curPos;
			}
			String keyStr = connectionStringText.substring(paramStart, curPos);

			//find param's value start (skipping spaces)
			quoteType = 0;
			while (curPos < connectionStringText.length()) {
				char ch = connectionStringText.charAt(curPos);
				if (ch == ' ' || ch == '=')
					++curPos;
				else
				{
					if (ch == '\"')
					{
						++curPos;
						quoteType = '\"';
					}
					else if (ch == '{')
					{
						++curPos;
						quoteType = '}';
					}
					break;
				}
			}
			paramStart = curPos;
			// When not trimming, the start moves back one so the opening quote stays in the value,
			// which pairs with keeping the closing quote below.
			if (quoteType != 0 && !trim) paramStart--;

			//Find param's value end
			while (curPos < connectionStringText.length()) {
				char ch = connectionStringText.charAt(curPos);
				if (quoteType != 0)
				{
					if (ch == quoteType)
					{
						if (trim) {
							break;
						} else {
							++curPos; //add quote to result
							break;
						}
					}
					++curPos;
				}
				else
				{
					if (ch == ';')
						break;
					else ++curPos;
				}
			}
			paramEnd = curPos;

			String val = connectionStringText.substring(paramStart, paramEnd);
			String key = keyStr;
			// A bare token such as "foo" is treated as a data source name.
			if (val.isEmpty()) {
				val = keyStr;
				key = "DSN";
			}
			else if(upperCaseKeys){
				key = key.toUpperCase();
			}
			res.add(new DriverPropertyInfo(key, val));
		}

		return res;
	}

	private static DriverPropertyInfo findProperty(ArrayList<DriverPropertyInfo> arr, String name)
	{
		for (DriverPropertyInfo el : arr) {
			if (StringUtils3.equalsIgnoreCase(el.name, name))
				return el;
		}
		return null;
	}

	private ArrayList<DriverPropertyInfo> getConnectionProperties(){
		ArrayList<DriverPropertyInfo> res = new ArrayList<>();
		for(String propName : cdataConnection.listConnectionPropertyNames()){
			res.add(new DriverPropertyInfo(propName, cdataConnection.getConnectionProperty(propName)));
		}
		return res;
	}

	protected String buildConnectionString()
	{
		StringBuilder sb = new StringBuilder();

		List<String> propertyNames = cdataConnection.listConnectionPropertyNames();
		//Add or override connection-string parameters
		//Default connection-string parameters
		if(cdataConnection.getConnectionProperty("dsn") == null){
			// With no explicit dsn, databasename is used as the DSN. The same fallback maps
			// password to PWD and user to UID. Each alias is then removed from the name list so
			// the loop below does not append it a second time.
			appendProperty(sb, "DSN", cdataConnection.getConnectionProperty("databasename"), false);
			propertyNames.remove("databasename");
		}
		if(cdataConnection.getConnectionProperty("pwd") == null){
			appendProperty(sb, "PWD", cdataConnection.getConnectionProperty("password"), false);
			propertyNames.remove("password");
		}
		if(cdataConnection.getConnectionProperty("uid") == null){
			appendProperty(sb, "UID", cdataConnection.getConnectionProperty("user"), false);
			propertyNames.remove("user");
		}

		// appendProperty skips null values, so at most one DSN entry comes from these two steps.
		appendProperty(sb, "DSN", cdataConnection.getConnectionProperty("dsn"), false);
		propertyNames.remove("dsn");

		appendProperty(sb, "DRIVER", cdataConnection.getConnectionProperty("driver"), false);
		propertyNames.remove("driver");

		//Remove not user-defined connection properties
		propertyNames.remove("logfile");
		propertyNames.remove("verbosity");
		propertyNames.remove("maxlogfilesize");
		propertyNames.remove("rtk");

		//Rest of connection-string parameters
		for(String propertyName : propertyNames){
			appendProperty(sb, propertyName, cdataConnection.getConnectionProperty(propertyName),false);
		}

		return sb.toString();
	}

	/**
	 * Null or empty values add nothing. addBooleans wraps a value in braces unless it already
	 * starts with '{', but every call in this class passes false.
	 */
	private static void appendProperty(StringBuilder sb, String key, String value, boolean addBooleans){
		if (!StringUtils3.isNullOrEmpty(value)) {
			sb.append(key);
			sb.append('=');
			if(addBooleans && value.indexOf('{') != 0) sb.append('{');
			sb.append(value);
			if(addBooleans && value.indexOf('{') != 0)  sb.append('}');
			sb.append(';');
		}
	}

	public boolean doConnect(AbstractOdbcConnection connection, String url, Properties properties ) throws SQLException {
		// A logger class named in the properties is created by reflection and must implement
		// StatusReporter. Otherwise the connection's logger is used only when a logfile is
		// configured.
		String loggerClassName = properties.getProperty(LOGGER_CLASS_KEY);
		String loggerMeasureTimeStr = properties.getProperty(LOGGER_MEASURE_TIME_KEY);
		
		logFile = connection.cdataConnection.getConnectionProperty("logfile");
		
		if (loggerClassName != null)
		{
			try {
				Class<?> loggerClass = Class.forName(loggerClassName);
				StatusReporter reporter = (StatusReporter) loggerClass.newInstance();
				setLoggingHandler(reporter);
				
				loggerMeasureTime = Boolean.parseBoolean(loggerMeasureTimeStr);
			} catch (ClassNotFoundException e) {
				throw new SQLException(e);
			} catch (InstantiationException e) {
				throw new SQLException(e);
			} catch (IllegalAccessException e) {
				throw new SQLException(e);
			} 
		}
		else
		{
			if ( logFile != null )
				logger = connection.cdataConnection.getLogger();
		}

		SqlValueConverter.log(this, LOG_LEVEL_INFO, "Creating connection", StringUtils3.toDisplayString(url), properties);
		
		//Allocate connection from ODBC driver
		PointerRef connHandleRef = new PointerRef();
		// If any step after allocation fails, the connection's handle is set back to 0 and the
		// native handle is freed before the error is rethrown as SQLException.
		checkError(OdbcSql.SQLAllocConnect(this.environmentHandle, connHandleRef));
		try {
			connection.setHandle(connHandleRef.getValue());
			connection.initialize();
			SqlValueConverter.log(this, LOG_LEVEL_INFO, "Created connection successfully.");
			return true;
		}
		catch(Throwable e){
			SqlValueConverter.log(this, LOG_LEVEL_ERROR, e.toString());
			connection.setHandle(0);			
			OdbcSql.SQLFreeConnect(connHandleRef.getValue());
			throw new SQLException(e);
		}
	}
	
	
	@Override
	protected void finalize() throws Throwable {
		try {
			// Zeroing the handle after SQLFreeEnv keeps a second pass from freeing it again.
			if (this.environmentHandle != 0) {
				OdbcSql.SQLFreeEnv(this.environmentHandle);
				this.environmentHandle = 0;
			}
		}
		finally {
			super.finalize();
		}
	}
	
	public boolean acceptsURL(String url) throws SQLException {
		// For example, "jdbc:jdbcodbc:DSN=x" is accepted, while "jdbc:jdbcodbc" has only two parts
		// and is rejected.
		String[] splitted = url.split(":");
		return (
				splitted.length > 2 && 
				"jdbc".equalsIgnoreCase(splitted[0]) &&
				"jdbcodbc".equalsIgnoreCase(splitted[1])
		);
		
	}
	
	static DriverPropertyInfo createPropertyInfo(String infoText, String value, ArrayList<DriverPropertyInfo> connectionPropertyInfo)
	{
		// Browse keys take the form "*NAME:Description". For example, "*UID:User Name" gives name
		// UID, description "User Name" and required false, since a leading '*' marks the attribute
		// optional. A value of "?" leaves the current setting in place. A value in the form {a,b}
		// becomes the list of choices, and the current setting is dropped if it is not among them.
		// Any other value replaces the setting.
		String[] splitted = infoText.replaceFirst("\\*", "").split(":", 2);
		if (splitted.length > 0) {
			DriverPropertyInfo info = new DriverPropertyInfo(splitted[0], null);
			if (splitted.length > 1)
				info.description = splitted[1];
			info.required = !infoText.startsWith("*");

			DriverPropertyInfo connectionPI = findProperty(connectionPropertyInfo, info.name);
			if (connectionPI != null) {
				info.value = connectionPI.value;
			}
			if (!value.equals("?")) {
				if (value.startsWith("{") && value.endsWith("}")) {
					info.choices = value.substring(1, value.length() - 1).split(",");
					if (!Arrays.asList(info.choices).contains(info.value))
						info.value = null;
				}
				else {
					info.value = value;
				}
			}
			return info;
		}
		return null;
	}
	
	/* use ODBC's SQLBrowseConnect()*/
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
		PointerRef connHandle = new PointerRef();
		checkError(OdbcSql.SQLAllocConnect(this.environmentHandle, connHandle));
		try {
			StringRef outConnStr = new StringRef();
			// The browse request is built from the ConnectionContext, so the url and info
			// arguments do not affect it.
			checkError(OdbcSql.SQLBrowseConnect(connHandle.getValue(), buildConnectionString(), outConnStr, getCharset()));
			try {
				ArrayList<DriverPropertyInfo> infoArr = new ArrayList<DriverPropertyInfo>();
				ArrayList<DriverPropertyInfo> connectionPropertyInfo = getConnectionProperties();
				// Parsing with trim off keeps the braces, so createPropertyInfo can recognise
				// "{a,b}" choice lists.
				for (DriverPropertyInfo pInfo : parseConnectionString(outConnStr.getValue(), false, false)) {
					DriverPropertyInfo propInfo = createPropertyInfo(pInfo.name, pInfo.value, connectionPropertyInfo);
					if(propInfo != null)
						infoArr.add(propInfo);
				}
				return infoArr.toArray(new DriverPropertyInfo[infoArr.size()]);
			} finally {
				// The nested finally blocks disconnect before freeing the handle, and the handle
				// is freed even when the browse call throws.
				OdbcSql.SQLDisconnect(connHandle.getValue());
			}
		} finally {
			OdbcSql.SQLFreeConnect(connHandle.getValue());
		}
	}
	
	public int getMajorVersion() {
		return 1;
	}
	
	public int getMinorVersion() {
		return 0;
	}
	
	public boolean jdbcCompliant()  {
		return true;
	}
	
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
	
	@Override
	public short checkError(short status) throws SQLException {
		short result =  OdbcSql.checkSQLError(status, this, "", 3L);
		// Negative status results are also logged as errors, with the numeric code in the message.
		if ( result < 0 )
			SqlValueConverter.log(this, LOG_LEVEL_ERROR, "ODBC error: " + result);
		return result;
	}
	@Override
	public short checkError(short status, String messageHeader) throws SQLException {
		short result =  OdbcSql.checkSQLError(status, this, messageHeader, 3L);
		if ( result < 0 )
			SqlValueConverter.log(this, LOG_LEVEL_ERROR, "ODBC error: " + result);
		return result;
	}
	@Override
	public long getHandle() {
		return environmentHandle;
	}

	@Override
	public short getHandleType() {
		return 1;
	}

	@Override
	public Charset getCharset() {
		return null;
	}

	@Override
	public void addWarning(SQLWarning warning) {
	}
	
	public void applyFilter(HashSet rows, String sql) throws TypeConversionException {
		
	}


}
