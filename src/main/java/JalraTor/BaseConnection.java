package JalraTor;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Base class for database connections, creates the underlying session connection and manages it.
 */
public abstract class BaseConnection {

  // option names handled locally by setOption
  public static String verbosityKey = "Verbosity", logFileKey = "LogFile", logFormatKey = "LogFormat", rtkKey = "RTK";

	/**
	 * The name of the product, used by the factory to determine which remoting connection to use
	 */
	protected String product = "";
	
  /**
   * The current protocol set by the user
   */
	protected String protocol = "";
	
	/**
	 * Internal flag used by the database to determine if nested client-side logging is happening
	 */
	protected boolean debugEnabled = false;
	
	/**
	 * The RTK to pass to the driver when supported
	 */
	protected String rtk;

	/**
	 *  The XYZ connection object created by the factory
	 */
	private SessionHandler connection = null;
	
	/**
	 *  The XYZ connection listener attached to the {@link #connection}
	 */
	private SessionListener connectionListener = new SessionListener(this);
	
	/**
	 * The number of minutes to keep the cached connections alive
	 */
	private int expiryMinutes;
	
  /**
   * The client-side logging level as entered by the user to determine the output of the client-level logger
   */
	private int logLevel;
	
  /**
   * The path to the client-side log file
   */
	private String logFile;
	
	/**
	 * The format of the client-side log file
	 */
	private int logFormat;
	
	/**
	 * The client-side internal logger object
	 */
	private TraceLogger2 logger;
	
  /**
   * The timer used to schedule the cleanup tasks of the cached connections
   */
	private RemotingTimer cleanupTimer;
	
  /**
   * The hashtable of the connections, the value is the last used time of the given connection
   */
	private Hashtable<String, Date> lastUsedTimes = new Hashtable<String, Date>();
	
	
	/**
	 * Default constructor
	 */
	protected BaseConnection() {
		// A value of -1 means no expiry, so setCacheExpiry must be called with a positive value
		// before the cleanup timer runs.
		expiryMinutes = -1;
		// Verbosity, log file and format are only read by initLogger, so changing them through
		// setOption has no effect until initLogger is called again.
		logLevel = 1;
		logFile = null;
		logFormat = 0;
		rtk = null;
	}
	
	/**
	 * Sets the product on the driver
	 * @param product The product
	 */
	public void setProduct(String product) {
		this.product = product;
	}

	/**
	 * Sets the protocol on this instance
	 * @param protocol The protocol
	 * @throws ConnectorException
	 */
	public void setProtocol(String protocol) throws ConnectorException {
		this.protocol = protocol;
	}
	
	/**
	 * Gets the product name used to construct the remoting factories
	 * @return
	 */
	public abstract String getProductName();

	/**
	 * Connect to the database using the last known constructed connection
	 * @throws Exception
	 */
	public void open() throws Exception {
		// calls the {@link #doConnect()} method for the implementer to specialize
		doConnect();
		
		// sets the logger on the connection for low level debugging
		connection.setLogger(logger);
		
		// open the session
		if(connection != null)
			connection.openSession();
	}

	/**
	 * Closes the connection and disposes the cleanup timer
	 * @throws Exception
	 */
	public void close() throws Exception {
		
		// stop and null out the connection
		try {
			// The connection is nulled in the finally block even if stop throws, so a failed stop
			// still leaves this instance disconnected and the timer cleanup below still runs.
			if(connection != null)
				connection.stop();
		}
		finally {
			connection = null;
		}
		
		//
		// dispose the cleanup timer
		//
		try {
			// The timer is stopped after the connection and is always nulled, so a later
			// setCacheExpiry starts a fresh timer.
			if(cleanupTimer != null)
				cleanupTimer.stop();
		}
		finally {
			cleanupTimer = null;
		}
	}
	
	/**
	 * Release underlying connections for the given key from the pool
	 * @throws Exception
	 */
	public void releasePooled(String key) throws Exception {
	  ConnectionPoolManager manager = ConnectionPoolManager.getInstance();
		// The context is acquired from the shared pool manager under the driver class and key, and
		// the finally block below must release it on every path.
		ConnectionContext c = (ConnectionContext) manager.acquire(getDriverClass(), key);
		
    // Invalidate runs before purge; a ConnectorException from either skips the rest of the try
    // block.
    try {
      c.invalidate();
      c.purge();
    }
		catch(ConnectorException e) {
      // error code 600 is ignored
      if(StringUtils3.isEqual("600", e.getCode()))
        return;
      else
        throw e;
    }
		finally {
      // always release, ignoring any errors
		  try {
		    // Errors from release are swallowed so they never replace the exception thrown from
		    // the try block or the catch block.
		    c.release();
		  }
		  catch(Exception e2) {
		    
		  }
		}
	}
	
	/**
	 * Called by the connection delegate to set the properties of the connection, this is used
	 * by the XYZ connection to make the necessary connections
	 * @param key The property key
	 * @param value The value of the property
	 * @throws Exception
	 */
	public void setConnectionProperty(String key, String value) throws Exception {
		if(connection != null)
			connection.setProperty(key, value);
	}

	/**
	 * Called by the connection delegate to log the product that is issuing the sql command
	 * @param product A string that specifies the product, ex: Crystal Reports
	 * @param version The version of the product
	 * @throws Exception
	 */
	public void logWithProduct(String product, String version) throws Exception {
		if(connection != null)
			connection.authenticate(product, version, this.product);
	}
	
	/**
	 * Called by the connection delegate to log the message on the request 
	 * @param key The key to log with, ex: sql
	 * @param value The value to log with, ex: select * from mytable
	 * @throws Exception
	 */
	public void logMessage(String key, String value) throws Exception {
		if(connection != null)
			connection.setHostPort(key, value, 255);
	}
	
  /**
   * Grants every privilege to the named principal of the remoting server.
   * @param message The name of the principal
   * @throws Exception
   */
  public void logToAll(String message) throws Exception {
    // only the MySQL remoting server holds principals
    if(connection instanceof MySqlRemotingServer) {
      // Every privilege is granted in turn, and connections of any other type are skipped
      // silently.
      for(MySqlPrivilege sqlConn : PrivilegeRegistry.privileges)
        ((MySqlRemotingServer)connection).setItemValue(null, message, sqlConn);
    }
  }
	
	/**
	 * Log an entry to the protocol
	 * @param level
	 * @param protocol
	 * @param originalRequest
	 * @param message
	 * @throws Exception
	 */
	public void logEntry(int level, String protocol, String originalRequest, String message) throws Exception {
		if(this.connection != null) {
			this.connection.logMessage(level, protocol, originalRequest, message);
		}
	}

	/**
	 * Sets the read-only flag on the connection
	 * @param flag
	 * @throws Exception
	 */
	public void setFlag(boolean flag) throws Exception {
		if(connection != null)
			connection.setReadOnly(flag);
	}
	
	/**
	 * Sets the timeout on the connection
	 * @param timeout
	 * @throws Exception
	 */
	public void setCommandTimeout(int timeout) throws Exception {
		if(connection != null)
			connection.setTimeout(timeout);
	}
	
	/**
	 * Sets the timeout on a statement 
	 * @param seconds
	 * @throws Exception
	 */
	public void setTimeoutSeconds(int seconds) throws Exception {
		// The seconds value is scaled by 1000 before being passed as the row limit, for example 30
		// seconds becomes 30000, while the query timeout is always 1000.
		final int MAGIC_1000 = 1000; 
		if(connection != null) {
			connection.setMaxRows(seconds * MAGIC_1000);
			connection.setQueryTimeout(MAGIC_1000);
			connection.setEnabled(true);
		}
	}
	
	/**
	 * Sets the number of records in the buffer for each batch
	 * @param count
	 * @throws Exception
	 */
	public void setBufferSize(int count) throws Exception {
		if(connection != null)
			connection.setMaxConnections(count);
	}
	
	/**
	 * Sets the number of threads on the driver end
	 * @param threads The number of threads
	 * @throws Exception
	 */
	public void setMaxThreads(int threads) throws Exception {
		if(connection != null)
			connection.setOption("MaxThreads", Integer.valueOf(threads));
	}
	
	/**
	 * Sets the options based on the option name and the option value
	 * Options include Verbosity, LogFile, LogFormat, RTK and options for the underlying
	 * remoting connections
	 * @param option The name of option
	 * @param value The value of the option
	 * @throws Exception 
	 */
	public void setOption(String option, Object value) throws Exception {
		// Option names are matched ignoring case, so "verbosity" and "VERBOSITY" both set the log
		// level; unmatched names go to the session as given and are dropped when there is no
		// session.
		if(option.equalsIgnoreCase(verbosityKey))
			this.logLevel = (Integer)value;
		else if(option.equalsIgnoreCase(logFileKey))
			this.logFile = (String)value;
		else if(option.equalsIgnoreCase(logFormatKey))
			this.logFormat = (Integer)value;
		else if(option.equalsIgnoreCase(rtkKey))
			this.rtk = (String) value;
		else if(connection != null)
			connection.setOption(option, value);
	}
	
	/**
	 * Sets the cache expiry of the driver
	 */
	public void setCacheExpiry(int minutes) {
		// The new expiry is stored before the timer restarts, so a running cleanup task reads the
		// new value on its next pass.
		expiryMinutes = minutes;
		
		// stop the timer and restart it if an expiry is set
		if(cleanupTimer != null) {
			cleanupTimer.stop();
			cleanupTimer = null;
			// Clearing the times on restart means entries tracked before the change are forgotten
			// rather than expired.
			lastUsedTimes.clear();
		}
		
		// Zero or a negative value leaves caching untimed, with no cleanup timer.
		if(minutes > 0) {
			cleanupTimer = new RemotingTimer();
			// The task runs at once and then every 5000 ms, so an entry can outlive its expiry by
			// up to about five seconds.
			cleanupTimer.schedule(new CacheExpiryTask(this), 0L, 5000L);
		}
	}
	
	/**
	 * Initialize the client-side logger with the given settings
	 */
	public void initLogger() {
		// A null or empty log file path turns client logging off.
		if(!StringUtils3.isNullOrEmpty(logFile))
			logger = new FileTraceLogger(logFile, logLevel, logFormat);
		else
			logger = new TraceLogger2() {
				public void log(int level, String message, String detail, Object... args) {
				}

				public void logBytes(int level, String message, String detail, byte[] data, int offset, int length) {
				}
			};
	}
	
	public void logError(String message) {
		if(logger != null)
			logger.log(2, "", message);
		
		System.out.println(message);
	}

	public void logErrorFormatted(String tag, int severity, String format, String[] params) {
		// format the message with the params
		String message;
		// When params is null or empty the format string is used as is, so placeholders in it stay
		// unexpanded.
		if(params == null || params.length <= 0)
			message = format;
		else
			message = StringUtils3.format(format, params);

    if(logger != null)
      logger.log(2, tag, message);
     
    System.out.println(message);
  }

	public void logInfo(String message) {
		if(logger != null)
			logger.log(0, "", message);
		
		System.out.println(message);
	}

  public void logInfoFormatted(String tag, int severity, String format, String[] params) {
    // format the message with the params
    String message;
    if(params == null || params.length <= 0)
      message = format;
    else
      message = StringUtils3.format(format, params);

    if(logger != null)
      logger.log(0, tag, message);
     
    System.out.println(message);
  }
	
	/**
   * Converts a byte array to a hex string
   * @param bytes The values in the byte array, may be null for a "N/A" string
   * @return The hex string
   */
  public static String toHexString(byte[] bytes) {
    StringBuilder result = new StringBuilder();
    if(bytes == null)
      result.append(" (N/A)");
    else {
      StringBuilder sb = new StringBuilder();
      
      // loop through the values and append the hex string and a comma
      for(int i = 0; i < bytes.length; i++) {
        byte value = bytes[i];
        if (i > 0)
          sb.append(", ");
        
        // The %x conversion of a Byte is unsigned, so -1 prints as 0xff rather than a negative
        // number.
        sb.append(String.format("0x%x", Byte.valueOf(value)));
      }
      
      result.append(" ").append(sb.toString());
    }
    
    return result.toString();
  }	
	
	/**
	 * Check if there are any expired connections in the cache and drops them if so
	 */
	void expireCache() {
		// The keys are copied under the lock so that evict can run without holding it, while
		// markCache may change the table meanwhile.
		String[] keys;
		
		// lock when reading the entries
		synchronized(lastUsedTimes) {
			keys = new String[lastUsedTimes.size()];
			Enumeration<String> enm = lastUsedTimes.keys();
			
			int idx = 0;
			while(enm.hasMoreElements())
				keys[idx++] = enm.nextElement();
		}
		
		// loop through the collection of connections
		for(int i = 0; i < keys.length; i++) {
			try {
				String key = keys[i];
				
				// determine if this entry is still present and has expired
				boolean cleanup = false;
				synchronized(lastUsedTimes) {
					// An entry may have been removed by markCache since the snapshot, so its
					// presence is checked again.
					if(lastUsedTimes.containsKey(key)) {
						Date lastUsed = lastUsedTimes.get(key);
						Date now = new Date();
						
						// get the total time in minutes
						long minutes = (now.getTime() - lastUsed.getTime()) / 1000 / 60;
						
						if(minutes > expiryMinutes)
							cleanup = true;
					}
				}

				if(cleanup) {
					try {
						evict(key);
					}
					finally {
						// attempt to remove
						try {
							// The entry is removed even when evict throws, so a failing key is not
							// retried on every tick.
							synchronized(lastUsedTimes) {
								if(lastUsedTimes.containsKey(key))
									lastUsedTimes.remove(key);
							}
						}
						catch(Exception e) {
							
						}
					}
				}
			}
			catch(Exception e) {
				
			}
		}
	}	
	
	/**
	 * Marks a connection cache for the given key
	 * @param key The key of the cached connection
	 * @param mark The mark, if this flag is true, the cache entry is removed
	 */
	public void markCache(String key, boolean mark) {
		// Passing true removes the entry; passing false refreshes its time only while the session
		// still reports the key as allowed, and otherwise drops it.
		synchronized(lastUsedTimes) {
			if(mark) {
				if(lastUsedTimes.containsKey(key))
					lastUsedTimes.remove(key);
			}
			else {
				if(!isKeyCached(key)) {
					if(lastUsedTimes.containsKey(key))
						lastUsedTimes.remove(key);
				}
				else
					lastUsedTimes.put(key, new Date());
			}
		}
	}
	
	/**
	 * Sets the raw option on the connection, directing it to the underlying remoting connection correctly
	 * @param name The name of the option
	 * @param value The value of the option
	 * @throws Exception
	 */
	protected void setRawOption(String name, String value) throws Exception {
		if(connection != null)
			connection.setAttribute(name, value);
	}

	/**
	 * A method to be implemented by the subclasses to connect
	 * @throws Exception
	 */
  protected abstract void doConnect() throws Exception;
  
  /**
   * Gets the name of the driver class in a driver supported form
   * @return The name of the driver
   */
  protected abstract String getDriverClass();

  /**
   * Creates the connection factory
   * @return The connection factory
   */
  protected abstract SessionFactory createFactory();
  
	/**
	 * Initializes the XYZ protocol for the client connection settings
	 * @throws ConnectorException
	 */
	public void initProtocol() throws ConnectorException {
		// The previous session is stopped before the factory builds a replacement, so only one
		// session is live at a time.
		if(connection != null)
			connection.stop();
		
    final SessionFactory factory = createFactory();
    // The session is created with the current product and protocol, so setProduct and setProtocol
    // must be called before this.
    connection = factory.createProtocol(product, protocol, connectionListener);
      
    // if there isn't one, throw the exception
    if(connection == null)
      throw ErrorMessages3.formatException("", ErrorMessages3.format("The {0} protocol is not supported in this version of {1}.", new Object[] { protocol, product }), new Object[0]);
		
		// set the listener back
		connection.setListener(connectionListener);
	}
	
	/**
	 * Checks if the given key was cached
	 * @param cacheKey
	 * @return
	 */
  private boolean isKeyCached(String cacheKey) {
    if(connection != null)
      return connection.isAllowedSession(cacheKey);

    return false;
  }
  
	/**
	 * Evict the given key from the connection, this is invoked by the cleanup timer
	 * once the entry has expired.
	 * @param cacheKey
	 * @throws Exception
	 */
  private void evict(String cacheKey) throws Exception {
    if(connection != null)
      connection.removeProperty(cacheKey);
  }

  /**
   * Receives the events of the remoting session: it keeps the last-used time of each client
   * connection for the cache expiry, and writes fields and messages to the client-side log.
   */
  class SessionListener implements RemotingEventListener {
    SessionListener(BaseConnection owner) {
    }

    private void logField(String name, Object value) {
      if (logger != null)
        logger.log(2, name, String.valueOf(value));
    }

    public void addIntField(String name, int value, String desc) {
      logField(name, value);
    }

    public void addLongField(String name, int value, String desc) {
      logField(name, value);
    }

    public void addShortField(String name, int value, String desc) {
      logField(name, value);
    }

    public void addBlobField(String name, byte[] value, String desc, String tag, String directory, boolean[] parseStatus) {
      if (logger != null && value != null)
        logger.logBytes(2, name, desc, value, 0, value.length);
    }

    public void addBooleanField(String name, int value, boolean[] parseStatus) {
      logField(name, value != 0);
    }

    public void writeBytes(String name, byte[] value, int index, int offset) {
      if (logger != null && value != null)
        logger.logBytes(2, name, "", value, index, offset);
    }

    public void writeBytesAt(String name, byte[] value, int index, int offset) {
      writeBytes(name, value, index, offset);
    }

    public void addNamedField(String name, int size, String desc, String radix) {
      logField(name, desc);
    }

    public void setValue(Object value, String name) {
      logField(name, value);
    }

    public void onConnectionFlags(String id, int flag, boolean[] params) {
      markCache(id, false);
    }

    public void onConnectionOpened(String id, int error, String data) {
      markCache(id, false);
      if (logger != null)
        logger.log(1, id, "Connection opened: " + data);
    }

    public void onConnectionClosed(String id, int result, String code) {
      markCache(id, true);
      if (logger != null)
        logger.log(1, id, "Connection closed: " + result + " " + code);
    }

    public void onConnectionError(String id, int error, String code) {
      logErrorFormatted(id, 0, "Connection error {0}: {1}", new String[] { String.valueOf(error), code });
    }

    public void onData(String connectionName, byte[] data, int offset, int length) {
      markCache(connectionName, false);
    }

    public void onMessage(String connectionName, String text) {
      if (logger != null)
        logger.log(1, connectionName, text);
    }

    public void onMessage(String connectionId) {
      markCache(connectionId, false);
    }

    public void onStatement(String connectionId, String database, Object statement) {
      markCache(connectionId, false);
      if (logger != null)
        logger.log(2, connectionId, (database == null ? "" : database + ": ")
            + (statement instanceof StatementClassifier ? ((StatementClassifier) statement).getText() : statement));
    }
  }
}
