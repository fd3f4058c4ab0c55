/*
 * Implements a JDBC Connection on top of a native ODBC connection handle, passing every native
 * call to OdbcSql. setDriver must come first, then setUrl passes this connection to the driver's
 * doConnect. initialize sets a connection attribute, connects with the driver-built connection
 * string, builds the metadata object, reads capability bits and the driver's ODBC version, and
 * loads type codes. Statements come from the subclass's factory and are recorded in a map keyed by
 * their native handle, so close and releaseHandles can close them; they are wrapped in a logging
 * proxy when the driver has a logger. Most native calls choose between an ODBC 3 and an older
 * entry point based on the stored version, and send their status through checkError.
 */
package JalraTor;

import cdata.jdbc.jdbcodbc.IntegerRef;
import cdata.jdbc.jdbcodbc.OdbcSql;
import cdata.jdbc.jdbcodbc.PointerRef;
import cdata.jdbc.jdbcodbc.StringRef;

import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * Subclasses supply createClassFactory, which decides the concrete statement, callable-statement
 * and metadata classes this connection hands out.
 */
public abstract class AbstractOdbcConnection implements NativeHandle, LogSink, Connection
{
  protected OdbcDriver3 driver;
  protected Properties driverProperties;
  protected String url;
  /**
   * Native connection handle; 0 means none is held, either not yet set or already freed by
   * releaseHandles.
   */
  protected long handle;
  /**
   * True only from a successful SQLDriverConnect in initialize until releaseHandles disconnects;
   * isClosed and isValid report from this flag alone.
   */
  protected boolean connected = false;
  protected boolean autoCommit = true;
  protected boolean compatible = true;
  protected Charset charset = null;
  protected SQLWarning warnings = null;
  /**
   * metaDataWrapper is the factory's own object, used internally (setAutoCommit); metaData is what
   * getMetaData returns and may be a logging proxy around it.
   */
  protected DatabaseMetaData metaDataWrapper = null;
  protected DatabaseMetaData metaData = null;
  /**
   * SQL type codes from column 2 of getTypeInfo, or null when loading failed or has not run.
   */
  protected List<Integer> typeInfoTypes = null;
  /**
   * Open statements keyed by their native statement handle, holding the unwrapped objects rather
   * than the logging proxies.
   */
  protected Map<Long, Statement> statements = new HashMap<Long, Statement>();
  /**
   * These five flags come from bits 0x1 to 0x10 of info type 81, read in initialize.
   */
  protected boolean supportsCursorFlag = false;
  protected boolean supportsScrollFlag = false;
  protected boolean supportsSqlFlag = false;
  protected boolean supportsSchemaFlag = false;
  protected boolean supportsCatalogFlag = false;
  public ConnectionContext cdataConnection;
  /**
   * Major ODBC version reported by the driver; 0 until initialize assigns it.
   */
  private long odbcVersion;
  
  public AbstractOdbcConnection(ConnectionContext cdataConnection)
  {
    this.cdataConnection = cdataConnection;
  }
  
  /**
   * Releases native handles if the connection was never closed. Because releaseHandles zeroes the
   * handle, this does no native work after an explicit close. Errors are printed, not rethrown.
   */
  protected void finalize() throws Throwable
  {
    try { releaseHandles(); }
    catch (Throwable e) { e.printStackTrace(); }
    finally { super.finalize(); }
  }
  
  public String toString()
  {
    return "Connection: " + this.cdataConnection.getConnectionName();
  }
  
  /**
   * Prefixes the connection name so log lines from several connections can be told apart; needs
   * setDriver to have run.
   */
  public void doLog(int level, String message)
  {
    this.driver.writeLog(level, "[Connection: " + this.cdataConnection.getConnectionName() + "] " + message);
  }
  
  /**
   * Must precede setUrl, initialize and any logging, since they all dereference driver.
   */
  public void setDriver(OdbcDriver3 driver, Properties driverProperties)
  {
    this.driver = driver;
    this.driverProperties = driverProperties;
    
    this.driver.setCDataConnection(this.cdataConnection);
  }
  
  /**
   * The url is stored before doConnect runs, so getUrl returns it even if connecting throws.
   */
  public void setUrl(String url)
    throws SQLException
  {
    this.url = url;
    
    this.driver.doConnect(this, url, this.driverProperties);
  }
  
  public String getUrl()
  {
    return this.url;
  }
  
  /**
   * Every native call in this class uses this handle, so it must be set before initialize.
   */
  void setHandle(long handle)
  {
    this.handle = handle;
  }
  
  /**
   * Allows TYPE_FORWARD_ONLY and TYPE_SCROLL_INSENSITIVE and requires CLOSE_CURSORS_AT_COMMIT;
   * concurrency is not checked. For example, TYPE_SCROLL_SENSITIVE throws, as does
   * HOLD_CURSORS_OVER_COMMIT.
   */
  protected void checkCursorSettings(int resultSetType, int resultSetConcurrency, int resultSetHoldability)
    throws SQLException
  {
    if ((resultSetType != ResultSet.TYPE_FORWARD_ONLY) && (resultSetType != ResultSet.TYPE_SCROLL_INSENSITIVE)) {
      throw SqlExceptions.createErrorException("This driver only supports TYPE_FORWARD_ONLY cursors.");
    }
    if (resultSetHoldability != ResultSet.CLOSE_CURSORS_AT_COMMIT) {
      throw SqlExceptions.createErrorException("This driver only supports closing cursors at commit.");
    }
  }
  
  public abstract StatementFactory2 createClassFactory();
  
  protected void initialize()
    throws SQLException
  {
    // Defaults to true when the property is absent.
    this.compatible = this.cdataConnection.getBooleanProperty("compatible", true);
    try
    {
      // Uses the connection's charSet property when non-empty, otherwise the sun.jnu.encoding
      // system property. An unsupported name leaves charset null, and null is then passed to every
      // string call.
      this.charset = Charset.forName(!StringUtils3.isNullOrEmpty(this.cdataConnection.getConnectionProperty("charSet")) ? this.cdataConnection.getConnectionProperty("charSet") : System.getProperty("sun.jnu.encoding"));
    }
    catch (UnsupportedCharsetException ex)
    {
      this.charset = null;
    }
    // odbcVersion is only assigned further down in this method, so on the first call it is still 0
    // and the second branch is taken.
    if (getODBCVersion() >= 3L) {
      checkError(OdbcSql.SQLSetConnectAttrAsInt(this.handle, 1204, 1L));
    } else {
      checkError(OdbcSql.SQLSetConnectOptionAsInt(this.handle, 1204, 1));
    }
    StringRef outStr = new StringRef();
    String connStr = this.driver.buildConnectionString();
    String displayStr = StringUtils3.toDisplayString(connStr);
    SqlValueConverter.log(this, 1, "Connecting", displayStr);
    // connected is set only after this check returns, so if checkError throws, releaseHandles
    // frees the handle without calling SQLDisconnect.
    checkError(OdbcSql.SQLDriverConnect(this.handle, 0L, connStr, outStr, 1, this.charset));
    this.connected = true;
    SqlValueConverter.log(this, 1, "Connected", displayStr);
    // Metadata is created after connecting because the factory receives this live connection;
    // loadTypeInfo below depends on metaData being set. A logging handler takes precedence over a
    // plain logger.
    this.metaDataWrapper = createClassFactory().createDatabaseMetaData(this);
    if (this.driver.getLoggingHandler() != null) {
      this.metaData = ((DatabaseMetaData)LoggingInvocationHandler.wrap(this.metaDataWrapper, this.driver.getLoggingHandler(), this.driver.isLoggerMeasureTime()));
    } else if (this.driver.getLogger() != null) {
      this.metaData = ((DatabaseMetaData)LoggingInvocationHandler.wrap(this.metaDataWrapper, this.driver.getLogger()));
    } else {
      this.metaData = this.metaDataWrapper;
    }
    // info type 81: bit mask of the driver's data retrieval capabilities
    IntegerRef flags = new IntegerRef();
    // The status of this call is not passed to checkError. Example: a value of 0x0B sets the
    // cursor, scroll and schema flags and clears the sql and catalog flags.
    OdbcSql.SQLGetInfoAsInt(this.handle, (short)81, flags);
    this.supportsCursorFlag = ((flags.getValue() & 0x1) != 0);
    this.supportsScrollFlag = ((flags.getValue() & 0x2) != 0);
    this.supportsSqlFlag = ((flags.getValue() & 0x4) != 0);
    this.supportsSchemaFlag = ((flags.getValue() & 0x8) != 0);
    this.supportsCatalogFlag = ((flags.getValue() & 0x10) != 0);
    
    // outStr still holds the output of SQLDriverConnect, so it is cleared before reuse.
    outStr.clear();
    checkError(OdbcSql.SQLGetInfoAsString(this.handle, (short)77, outStr, this.charset));
    SqlValueConverter.log(this, 1, "Driver ODBC Version", outStr.getValue());
    try
    {
      // Takes the text before the first dot, for example "03.80" gives "03", which parses to 3.
      // Any exception also falls back to 3.
      this.odbcVersion = StringUtils3.parseLong(StringUtils3.split(outStr.getValue(), ".")[0], 3L);
    }
    catch (Exception e)
    {
      this.odbcVersion = 3L;
    }
    try
    {
      // Failing to load type info only logs a warning; the connection stays usable with
      // typeInfoTypes null.
      loadTypeInfo();
    }
    catch (Exception e)
    {
      SqlValueConverter.log(this, 1, "Warning, Unable to GetSQLTypeInfo.", e.getMessage());
      
      this.typeInfoTypes = null;
    }
  }
  
  /**
   * Statements are closed before SQLDisconnect, and the disconnect comes before SQLFreeConnect.
   * Zeroing the handle makes repeated calls, from close and then finalize, do nothing native.
   */
  protected void releaseHandles()
    throws SQLException
  {
    if (this.metaDataWrapper != null) {
      this.metaDataWrapper = null;
    }
    if (this.metaData != null) {
      this.metaData = null;
    }
    if (this.handle != 0L)
    {
      if (this.connected)
      {
        closeStatements();
        OdbcSql.SQLDisconnect(this.handle);
        this.connected = false;
      }
      OdbcSql.SQLFreeConnect(this.handle);
      this.handle = 0L;
    }
  }
  
  /**
   * Returns a new native statement handle on this connection; it is released through
   * freeStatement.
   */
  public long allocateStatement()
    throws SQLException
  {
    PointerRef statement = new PointerRef();
    checkError(OdbcSql.SQLAllocStmt(this.handle, statement));
    return statement.getValue();
  }
  
  /**
   * Keyed by the statement's native handle; registering a second statement with the same handle
   * replaces the first entry.
   */
  protected void registerStatement(OdbcStatement oldStatement)
  {
    this.statements.put(Long.valueOf(oldStatement.getHandle()), oldStatement);
  }
  
  /**
   * Closes and removes the Java statement registered under this handle, if there is one, then
   * frees the native handle with the ODBC 3 call using handle type 3, or with the older
   * SQLFreeStmt.
   */
  protected void freeStatement(long oldStatement)
    throws SQLException
  {
    Statement newStatement = this.statements.get(Long.valueOf(oldStatement));
    if (newStatement != null)
    {
      newStatement.close();
      // The map is keyed by Long handle.
      this.statements.remove(Long.valueOf(oldStatement));
    }
    if (getODBCVersion() >= 3L) {
      checkError(OdbcSql.SQLFreeHandle((short)3, oldStatement));
    } else {
      checkError(OdbcSql.SQLFreeStmt(oldStatement, 1));
    }
  }
  
  private void closeStatements()
    throws SQLException
  {
    // statement.close() removes its entry through freeStatement, so a copy of the map's values is
    // iterated.
    for (Statement statement : new ArrayList<Statement>(this.statements.values())) {
      statement.close();
    }
    this.statements.clear();
  }
  
  /**
   * The raw statement is registered before wrapping, so closeStatements and commit work on the
   * real objects. The caller gets the proxy when logging is configured.
   */
  public Statement createStatement()
    throws SQLException
  {
    OdbcStatement statement = (OdbcStatement)createClassFactory().createStatement(this, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, ResultSet.CLOSE_CURSORS_AT_COMMIT);
    registerStatement(statement);
    if (this.driver.getLoggingHandler() != null) {
      return (Statement)LoggingInvocationHandler.wrap(statement, this.driver.getLoggingHandler(), this.driver.isLoggerMeasureTime());
    }
    if (this.driver.getLogger() != null) {
      return (Statement)LoggingInvocationHandler.wrap(statement, this.driver.getLogger());
    }
    return statement;
  }
  
  public PreparedStatement prepareStatement(String sql)
    throws SQLException
  {
    // Same register-then-wrap order as createStatement, with forward-only, read-only,
    // close-at-commit defaults.
    OdbcPreparedStatement statement = (OdbcPreparedStatement)createClassFactory().createPreparedStatement(sql, this, 2, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, ResultSet.CLOSE_CURSORS_AT_COMMIT);
    registerStatement(statement);
    if (this.driver.getLoggingHandler() != null) {
      return (PreparedStatement)LoggingInvocationHandler.wrap(statement, this.driver.getLoggingHandler(), this.driver.isLoggerMeasureTime());
    }
    if (this.driver.getLogger() != null) {
      return (PreparedStatement)LoggingInvocationHandler.wrap(statement, this.driver.getLogger());
    }
    return statement;
  }
  
  public CallableStatement prepareCall(String sql)
    throws SQLException
  {
    // initializeCall runs before registration, so a statement whose setup throws is never put in
    // the map.
    CallableStatementWrapper statement = (CallableStatementWrapper)createClassFactory().createCallableStatement(sql, this, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, ResultSet.CLOSE_CURSORS_AT_COMMIT);
    statement.initializeCall();
    registerStatement(statement);
    if (this.driver.getLoggingHandler() != null) {
      return (CallableStatement)LoggingInvocationHandler.wrap(statement, this.driver.getLoggingHandler(), this.driver.isLoggerMeasureTime());
    }
    if (this.driver.getLogger() != null) {
      return (CallableStatement)LoggingInvocationHandler.wrap(statement, this.driver.getLogger());
    }
    return statement;
  }
  
  /**
   * Returns the SQL unchanged; no escape translation is done here.
   */
  public String nativeSQL(String sql)
    throws SQLException
  {
    return sql;
  }
  
  /**
   * Returns early when the value is unchanged. When the metadata reports no transaction support,
   * it also returns silently without updating the field, so getAutoCommit keeps reporting the old
   * value. Before initialize, metaDataWrapper is null and the attribute is set anyway.
   */
  public void setAutoCommit(boolean autoCommit)
    throws SQLException
  {
    if (autoCommit == this.autoCommit) {
      return;
    }
    if ((this.metaDataWrapper != null) && (!this.metaDataWrapper.supportsTransactions()))
    {
      return;
    }
    int flag = autoCommit ? 1 : 0;
    if (getODBCVersion() >= 3L) {
      checkError(OdbcSql.SQLSetConnectAttrAsInt(this.handle, 102, flag));
    } else {
      checkError(OdbcSql.SQLSetConnectOptionAsInt(this.handle, 102, flag));
    }
    this.autoCommit = autoCommit;
    SqlValueConverter.log(this, 1, "Auto commit changed to " + autoCommit, new Object[0]);
  }
  
  public boolean getAutoCommit()
    throws SQLException
  {
    return this.autoCommit;
  }
  
  /**
   * Commits at the connection level, with handle type 2 for ODBC 3. Result sets of registered
   * statements with CLOSE_CURSORS_AT_COMMIT holdability are closed only when the metadata reports
   * that cursors stay open across commit.
   */
  public void commit()
    throws SQLException
  {
    if (getODBCVersion() >= 3L) {
      checkError(OdbcSql.SQLEndTran((short)2, this.handle, (short)0));
    } else {
      checkError(OdbcSql.SQLTransact(0L, this.handle, 0));
    }
    if (getMetaData().supportsOpenCursorsAcrossCommit()) {
      for (Statement statement : this.statements.values())
      {
        ResultSet resultSet = statement.getResultSet();
        if ((resultSet != null) && (resultSet.getHoldability() == ResultSet.CLOSE_CURSORS_AT_COMMIT)) {
          resultSet.close();
        }
      }
    }
  }
  
  /**
   * Unlike commit, no registered result sets are closed here.
   */
  public void rollback()
    throws SQLException
  {
    if (getODBCVersion() >= 3L) {
      checkError(OdbcSql.SQLEndTran((short)2, this.handle, (short)1));
    } else {
      checkError(OdbcSql.SQLTransact(0L, this.handle, 1));
    }
  }
  
  public void close()
    throws SQLException
  {
    releaseHandles();
  }
  
  public boolean isClosed()
    throws SQLException
  {
    return !this.connected;
  }
  
  public DatabaseMetaData getMetaData()
    throws SQLException
  {
    return this.metaData;
  }
  
  /**
   * true is sent as 1 and false as 0.
   */
  public void setReadOnly(boolean flag)
    throws SQLException
  {
    if (getODBCVersion() >= 3L) {
      checkError(OdbcSql.SQLSetConnectAttrAsInt(this.handle, 101, flag ? 1L : 0L));
    } else {
      checkError(OdbcSql.SQLSetConnectOptionAsInt(this.handle, 101, flag ? 1 : 0));
    }
  }
  
  /**
   * A version of exactly 3 takes the second branch here. The result is true only when the driver
   * returns exactly 1.
   */
  public boolean isReadOnly()
    throws SQLException
  {
    IntegerRef flag = new IntegerRef();
    if (getODBCVersion() > 3L) {
      checkError(OdbcSql.SQLGetConnectAttrAsInt(this.handle, 101, flag));
    } else {
      checkError(OdbcSql.SQLGetConnectOptionAsInt(this.handle, 101, flag));
    }
    return flag.getValue() == 1;
  }
  
  public void setCatalog(String catalog)
    throws SQLException
  {
    // Always uses the ODBC 3 attribute call regardless of version; the driver's status is passed
    // to checkError.
    checkError(OdbcSql.SQLSetConnectAttrAsStr(this.handle, 109, catalog, getCharset()));
  }
  
  /**
   * Reads back the catalog attribute that setCatalog writes, using the same attribute number, 109.
   */
  public String getCatalog()
    throws SQLException
  {
    StringRef catalog = new StringRef();
    if (getODBCVersion() >= 3L) {
      checkError(OdbcSql.SQLGetConnectAttrAsStr(this.handle, 109, catalog, getCharset()));
    } else {
      checkError(OdbcSql.SQLGetConnectOptionAsStr(this.handle, 109, catalog, getCharset()));
    }
    return catalog.getValue();
  }
  
  /**
   * Isolation requests are ignored, and the getter always reports 0, the value of
   * Connection.TRANSACTION_NONE.
   */
  public void setTransactionIsolation(int level)
    throws SQLException
  {}
  
  public int getTransactionIsolation()
    throws SQLException
  {
    return 0;
  }
  
  public SQLWarning getWarnings()
    throws SQLException
  {
    return this.warnings;
  }
  
  public void clearWarnings()
    throws SQLException
  {
    this.warnings = null;
  }
  
  /**
   * Holdability is fixed to 2, the value of ResultSet.CLOSE_CURSORS_AT_COMMIT.
   */
  public Statement createStatement(int resultSetType, int resultSetConcurrency)
    throws SQLException
  {
    OdbcStatement statement = (OdbcStatement)createClassFactory().createStatement(this, resultSetType, resultSetConcurrency, 2);
    registerStatement(statement);
    if (this.driver.getLoggingHandler() != null) {
      return (Statement)LoggingInvocationHandler.wrap(statement, this.driver.getLoggingHandler(), this.driver.isLoggerMeasureTime());
    }
    if (this.driver.getLogger() != null) {
      return (Statement)LoggingInvocationHandler.wrap(statement, this.driver.getLogger());
    }
    return statement;
  }
  
  public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency)
    throws SQLException
  {
    // Only type and concurrency come from the caller; holdability is fixed to close at commit.
    OdbcPreparedStatement statement = (OdbcPreparedStatement)createClassFactory().createPreparedStatement(sql, this, 2, resultSetType, resultSetConcurrency, ResultSet.CLOSE_CURSORS_AT_COMMIT);
    registerStatement(statement);
    if (this.driver.getLoggingHandler() != null) {
      return (PreparedStatement)LoggingInvocationHandler.wrap(statement, this.driver.getLoggingHandler(), this.driver.isLoggerMeasureTime());
    }
    if (this.driver.getLogger() != null) {
      return (PreparedStatement)LoggingInvocationHandler.wrap(statement, this.driver.getLogger());
    }
    return statement;
  }
  
  public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency)
    throws SQLException
  {
    CallableStatementWrapper statement = (CallableStatementWrapper)createClassFactory().createCallableStatement(sql, this, resultSetType, resultSetConcurrency, 2);
    statement.initializeCall();
    registerStatement(statement);
    if (this.driver.getLoggingHandler() != null) {
      return (CallableStatement)LoggingInvocationHandler.wrap(statement, this.driver.getLoggingHandler(), this.driver.isLoggerMeasureTime());
    }
    if (this.driver.getLogger() != null) {
      return (CallableStatement)LoggingInvocationHandler.wrap(statement, this.driver.getLogger());
    }
    return statement;
  }
  
  public Map<String, Class<?>> getTypeMap()
    throws SQLException
  {
    return null;
  }
  
  public void setTypeMap(Map<String, Class<?>> map)
    throws SQLException
  {}
  
  public void setHoldability(int holdability)
    throws SQLException
  {}
  
  public int getHoldability()
    throws SQLException
  {
    return 0;
  }
  
  public Savepoint setSavepoint()
    throws SQLException
  {
    return null;
  }
  
  public Savepoint setSavepoint(String name)
    throws SQLException
  {
    return null;
  }
  
  public void rollback(Savepoint savepoint)
    throws SQLException
  {
    throw new UnsupportedOperationException();
  }
  
  public void releaseSavepoint(Savepoint savepoint)
    throws SQLException
  {
    throw new UnsupportedOperationException();
  }
  
  public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability)
    throws SQLException
  {
    // All three cursor settings are passed to the factory unchanged.
    OdbcStatement statement = (OdbcStatement)createClassFactory().createStatement(this, resultSetType, resultSetConcurrency, resultSetHoldability);
    registerStatement(statement);
    if (this.driver.getLoggingHandler() != null) {
      return (Statement)LoggingInvocationHandler.wrap(statement, this.driver.getLoggingHandler(), this.driver.isLoggerMeasureTime());
    }
    if (this.driver.getLogger() != null) {
      return (Statement)LoggingInvocationHandler.wrap(statement, this.driver.getLogger());
    }
    return statement;
  }
  
  public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability)
    throws SQLException
  {
    OdbcPreparedStatement statement = (OdbcPreparedStatement)createClassFactory().createPreparedStatement(sql, this, 2, resultSetType, resultSetConcurrency, resultSetHoldability);
    registerStatement(statement);
    if (this.driver.getLoggingHandler() != null) {
      return (PreparedStatement)LoggingInvocationHandler.wrap(statement, this.driver.getLoggingHandler(), this.driver.isLoggerMeasureTime());
    }
    if (this.driver.getLogger() != null) {
      return (PreparedStatement)LoggingInvocationHandler.wrap(statement, this.driver.getLogger());
    }
    return statement;
  }
  
  public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability)
    throws SQLException
  {
    CallableStatementWrapper statement = (CallableStatementWrapper)createClassFactory().createCallableStatement(sql, this, resultSetType, resultSetConcurrency, resultSetHoldability);
    statement.initializeCall();
    registerStatement(statement);
    if (this.driver.getLoggingHandler() != null) {
      return (CallableStatement)LoggingInvocationHandler.wrap(statement, this.driver.getLoggingHandler(), this.driver.isLoggerMeasureTime());
    }
    if (this.driver.getLogger() != null) {
      return (CallableStatement)LoggingInvocationHandler.wrap(statement, this.driver.getLogger());
    }
    return statement;
  }
  
  public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys)
    throws SQLException
  {
    return prepareStatement(sql);
  }
  
  /**
   * Column indexes are ignored in the same way.
   */
  public PreparedStatement prepareStatement(String sql, int[] columnIndexes)
    throws SQLException
  {
    return prepareStatement(sql);
  }
  
  public PreparedStatement prepareStatement(String sql, String[] columnNames)
    throws SQLException
  {
    return prepareStatement(sql);
  }
  
  /**
   * These create methods return null rather than throwing, so callers must check for null.
   */
  public Clob createClob()
    throws SQLException
  {
    return null;
  }
  
  public Blob createBlob()
    throws SQLException
  {
    return null;
  }
  
  public NClob createNClob()
    throws SQLException
  {
    return null;
  }
  
  public SQLXML createSQLXML()
    throws SQLException
  {
    return null;
  }
  
  /**
   * The timeout is ignored, and no call is made to the data source; only the local connected flag
   * is reported.
   */
  public boolean isValid(int timeout)
    throws SQLException
  {
    return this.connected;
  }
  
  public void setClientInfo(String name, String value)
    throws SQLClientInfoException
  {}
  
  public void setClientInfo(Properties properties)
    throws SQLClientInfoException
  {}
  
  public String getClientInfo(String name)
    throws SQLException
  {
    return null;
  }
  
  public Properties getClientInfo()
    throws SQLException
  {
    return null;
  }
  
  public Array createArrayOf(String typeName, Object[] elements)
    throws SQLException
  {
    return null;
  }
  
  public Struct createStruct(String typeName, Object[] attributes)
    throws SQLException
  {
    return null;
  }
  
  public void setSchema(String schema)
    throws SQLException
  {}
  
  public String getSchema()
    throws SQLException
  {
    return null;
  }
  
  public void abort(Executor executor)
    throws SQLException
  {}
  
  public void setNetworkTimeout(Executor executor, int milliseconds)
    throws SQLException
  {}
  
  public int getNetworkTimeout()
    throws SQLException
  {
    return 0;
  }
  
  /**
   * Always returns null and reports wrapping nothing, so unwrap cannot reach the ODBC-specific
   * class.
   */
  public <T> T unwrap(Class<T> iface)
    throws SQLException
  {
    return null;
  }
  
  public boolean isWrapperFor(Class<?> iface)
    throws SQLException
  {
    return false;
  }
  
  /**
   * The first warning becomes the head of the chain; later ones are appended to it through
   * setNextException. clearWarnings resets the chain to null.
   */
  public void addWarning(SQLWarning warning)
  {
    if (this.warnings == null) {
      this.warnings = warning;
    } else {
      this.warnings.setNextException(warning);
    }
  }
  
  /**
   * Delegates the interpretation of the status to OdbcSql.checkSQLError using this connection and
   * the current ODBC version, and logs any negative result at level 0 before returning it.
   */
  public short checkError(short status)
    throws SQLException
  {
    short result = OdbcSql.checkSQLError(status, this, "", getODBCVersion());
    if (result < 0) {
      SqlValueConverter.log(this, 0, "ODBC error: " + result, new Object[0]);
    }
    return result;
  }
  
  /**
   * Same as the one-argument form, but passes the caller's message to checkSQLError instead of an
   * empty string.
   */
  public short checkError(short status, String message)
    throws SQLException
  {
    short result = OdbcSql.checkSQLError(status, this, message, getODBCVersion());
    if (result < 0) {
      SqlValueConverter.log(this, 0, "ODBC error: " + result, new Object[0]);
    }
    return result;
  }
  
  public long getHandle()
  {
    return this.handle;
  }
  
  /**
   * 2 is the same handle type passed to SQLEndTran in commit and rollback.
   */
  public short getHandleType()
  {
    return 2;
  }
  
  public Charset getCharset()
  {
    return this.charset;
  }
  
  public boolean isCompatible()
  {
    return this.compatible;
  }
  
  /**
   * Returns 0 until initialize has parsed the driver's version, so calls made earlier take the
   * pre-ODBC-3 branches.
   */
  public long getODBCVersion()
  {
    return this.odbcVersion;
  }
  
  /**
   * Collects column 2 of each getTypeInfo row. When metaData or the result set is null,
   * typeInfoTypes keeps its previous value. The initial capacity of 30 is only a size hint.
   */
  private void loadTypeInfo()
    throws Exception
  {
    ResultSet rs = null;
    if (this.metaData != null) {
      rs = this.metaData.getTypeInfo();
    }
    if (rs != null)
    {
      int i = 2;
      
      this.typeInfoTypes = new ArrayList<Integer>(30);
      while (rs.next()) {
        this.typeInfoTypes.add(Integer.valueOf(rs.getInt(2)));
      }
    }
  }
}
