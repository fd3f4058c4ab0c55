package JalraTor;

import cdata.sql.IConnectionPool;
import cdata.sql.IDataConnection;
import cdata.sql.ILogger;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Provides a way to get pooled database connections.
 * 
 * 
 */
public class ConnectionPoolManager implements IConnectionPool
{
	/**
	 * Connection options to set - use connection pooling, pool min size, pool max size, lifetime of the connection, idle timeout, wait timeout.
	 */
	public static final String              USE_POOLING           = "useconnectionpooling"; // boolean, default false
	public static final String              POOL_MAX_SIZE         = "poolmaxsize"; // integer, default 100
	public static final String              POOL_MIN_SIZE         = "poolminsize"; // integer, default 1
	public static final String              POOL_WAIT_TIME        = "poolwaittime";// integer, default 60
	public static final String              CONNECTION_LIFETIME   = "connectionlifetime"; // integer, default 0
	public static final String              POOL_IDLE_TIMEOUT     = "poolidletimeout"; // integer, default 60
	public static final String              TEST_POOLED_CONNECTION= "testpooledconnection"; // boolean, default false
	
	private static final int WAIT_TIMEOUT_MS = 3000;
	private static ConnectionPoolManager deltaDemandInitializer = new ConnectionPoolManager();
	private StringResolver factory = null;
	
	private static Object lock = new Object();

	private static PoolCleanupTimer cleanupTimer = null;
	/**
	 * The map is replaced with a copy on insert. Unsynchronized readers therefore see either the
	 * old map or the new one, never a map in the middle of a change.
	 */
	private static Hashtable<String, ConnectionPool> pools  = new Hashtable<String, ConnectionPool>();
	
	public static ConnectionPoolManager getInstance()
	{
		return deltaDemandInitializer;
	}

	
	
	
	
	/**
	 * Sets the factory for ManagedSession instances. Without a factory, sessions are built
	 * directly from providerClass.
	 */
	public static ConnectionPoolManager initialize(StringResolver factory )
	{
		synchronized(lock ) 
		{
			deltaDemandInitializer.factory = factory;
		}
		return deltaDemandInitializer;
	}

	
	
	
	
	

  public ConnectionPool getPool(String connID ) 
	{
    ConnectionPool emcommUtilities = null;
    if( connID != null  && pools.containsKey( connID ) ) 
		{
      emcommUtilities = pools.get( connID );
    }
    return emcommUtilities;
  }
	
  
  
  
  
  
  
	/**
	 * Acquire a connection to the specified data source.
	 * @param providerClass Provider to use for data source.
	 * @param connectionString Full connection string for the data source that may include any or all of connection properties.
	 * @return A database connection to the given data source.
	 * @exception Exception Thrown if the connection could not 
	 * be made.
	 */
	@Override
	public IDataConnection acquire(String providerClass,
			String connectionString	) throws Exception
	{
		return acquire(providerClass, connectionString, null);
	}

	
	
	
	
	
	/**
	 * Acquire a connection to the specified data source.
	 * @param providerClass Provider to use for data source.
	 * @param connectionString Full connection string for the data source that may include any or all of connection properties.
	 * @param adhocProperties Optional Hashtable with any additional properties overriding or not part of the base connection string. Optional can be null.
	 * @return A database connection to the given data source.
	 * @exception Exception Thrown if the connection could not 
	 * be made.
	 */
	@Override
	public IDataConnection acquire(String providerClass,
			String connectionString, Hashtable adhocProperties)	throws Exception
	{
		return acquireConnection(providerClass, connectionString,adhocProperties,null );
	}

	
	
	
	
	/**
	 * Acquire a connection to the specified data source.
	 * @param providerClass Provider to use for data source.
	 * @param connectionString Full connection string for the data source that may include any or all of connection properties.
	 * @param adhocProperties Optional Hashtable with any additional properties overriding or not part of the base connection string. Optional can be null.
	 * @param itemEvent Optional attributes set on a connection that is not pooled. Can be null.
	 * @return A database connection to the given data source.
	 * @exception Exception Thrown if the connection could not 
	 * be made or if one of the connection properties was incorrect.
	 */
	public IDataConnection acquireConnection(String providerClass,
			String connectionString, Hashtable adhocProperties, Hashtable itemEvent) throws Exception
							{
								return openConnection(providerClass, connectionString, adhocProperties, itemEvent, null);
							}

	public IDataConnection openConnection(String providerClass, String connectionString, 
		Hashtable adhocProperties, Hashtable itemEvent, ItemListener listener) throws Exception {
		
		String poolKey = buildPoolKey(connectionString, adhocProperties);
		
		ConnectionPool pd = null;
		
		// This is double-checked: the unlocked read is fast, and the check is repeated under lock
		// so that two threads cannot create the same pool.
		if(pools.containsKey(poolKey)) {
			pd = pools.get(poolKey);
		}
		else {
			synchronized(lock) {
				if(pools.containsKey(poolKey)) {
					pd = pools.get(poolKey);
				}
				else {
					Hashtable ht = parseConnectionString(connectionString);
					ht = mergeProperties(ht, adhocProperties);
					PoolSettings cd = parsePoolConfig(ht);
					// When pooling is disabled, no pool is registered and pd stays null, so a
					// direct connection is opened below.
					if(cd.pooled) {
						pd = new ConnectionPool(providerClass, poolKey, connectionString, ht, cd, factory, listener);
						Hashtable pt = new Hashtable();
						
						for (Enumeration e = pools.keys(); e.hasMoreElements();) {
							String key = (String)e.nextElement(); 
							pt.put(key, pools.get(key));
						}
						pt.put(poolKey, pd);
						
						// The new map is published only after it is fully populated.
						pools = pt;
					}
				}
			}
		}
		
		ILogger b = null;
		if (adhocProperties != null && adhocProperties.containsKey("_logsinkevent")) {
			Object o = adhocProperties.get("_logsinkevent");
			if (o != null && o instanceof ILogger)
				b = (ILogger) o;
		}
		
		// In the non-pooled path every property is applied to a new session, which is then opened
		// and returned.
		if(pd == null) {
			Hashtable ht = parseConnectionString(connectionString);
			ht = mergeProperties(ht, adhocProperties);

			ManagedSession c = null;
			if (factory == null)
				c = new ManagedSession(providerClass);
			else
				c = factory.resolve(providerClass);
			if (b != null)
				c.setLogger(b);

			c.setConnectionString(connectionString);
			c.setPoolKey(poolKey);

			// Connection string keys are matched in lower case, which is why the key is
			// lowercased.
			if (StringUtils3.toBoolean((String) ht.get("DriverConfigOnly".toLowerCase()), false))
				c.setDriverConfigOnly(true);

			
			for (Enumeration e = ht.keys(); e.hasMoreElements();) {
				String key = (String)e.nextElement();
				c.setProperty(key, ht.get(key));
			}
			c.setAttributes(itemEvent);
			c.setListener(listener);
			c.open();
			
			return c;
		}

		// instantiate the timer on new connection and clear on last.
		initCleanupTimer();
		
		
		ManagedSession c = null;
		if(!pd.isClosed()) {
			c = pd.getConnection(listener);
		}
		
		
		// The pool was closed between the lookup and this point, for example by clearPool. The
		// call retries, and the retry creates a new pool or a direct connection. itemEvent is
		// dropped on the retry.
		if(c==null && pd.isClosed()) {
			return openConnection(providerClass, connectionString, adhocProperties, null, listener);
		}
		
		if (b != null && c != null)
			c.setLogger(b);
		
		return c;
	}
	


	/**
	 * Method releaseConn.
	 * @param connection IDataConnection
	 */
	@Override
	public void releaseConn(IDataConnection connection) throws Exception
	{
		// A null connection is ignored. A connection with no pool is closed unless its state is
		// already 2.
		ManagedSession pc = (ManagedSession)connection;
		
		if(pc == null) {
			return;
		}
		
		ConnectionPool pd = pc.getHandler();
		if(pd != null) {
			// instantiate the timer on new connection and clear on last.
			initCleanupTimer();
			pd.releaseConnection(pc); 
		}
		else {
			if(pc.getState() != 2) { // if not already closed.
				pc.closeSession();
			}
		}
	}






	/**
	 * Method clearAll.
	 */
	@Override
	public void clearAll() throws Exception
	{
		// Locks on lock, so a copy-on-write replacement made under lock is blocked by this.
		synchronized(lock) {
			for (Enumeration e = pools.keys(); e.hasMoreElements();) {
				String key = (String)e.nextElement();
				clearPool(key);
			}
		}
	}
	
	
	
	
	/**
	 * Method clearPool.
	 * @param poolKey String
	 */
	@Override
	public void clearPool(String poolKey)  throws Exception
	{
		if(poolKey == null) return;
			synchronized(lock) {
			if(pools.containsKey(poolKey)) {
				ConnectionPool pd = pools.get(poolKey);
				// The pool is closed before it is removed, so concurrent acquire calls that still
				// hold it take the retry path.
				pd.close();
				pools.remove(poolKey);
				pd.clearPool();
			}
		}
	}

	
	
	
	
	
	
	/**
	 * Method clearFactory.
	 */
	public void clearFactory() 
	{
		factory = null;
	}



	/**
	 * Runs on the timer. When eviction and top-up both report 0 across all pools, the timer is
	 * stopped; initCleanupTimer starts it again on next use.
	 */
	public static void releaseIfIdle() {
		synchronized(pools) {
			int refs = 0;
			if(pools.size() != 0) {
				for (Object pool1 : pools.values()) {
					ConnectionPool pool = (ConnectionPool) pool1;
					int closed = pool.evictIdle();
					int existing = pool.ensureMinSize();
					refs += closed+existing;
				}
			}
			if(refs == 0 ) {
				cleanupTimer.cancel();
				cleanupTimer = null;
			}
		}
	}


	private static String buildPoolKey(String constring, Hashtable adhocProps) throws Exception {
	
		String adhocHash = null;
        
		// Without ad hoc properties, the key is just the connection string.
		if (adhocProps == null || adhocProps.size() == 0) {
			return constring;
		}
		
		try {
			Hasher128 hasher = new Hasher128();
			
			for (Enumeration e = adhocProps.keys() ; e.hasMoreElements();) {
				String nextElement = (String)e.nextElement();
				Object value = adhocProps.get(nextElement);
				// Only non-empty String values whose keys do not start with "_" affect the key.
				// Enumeration order follows the Hashtable, so the same entries must hash the same
				// way to share a pool.
				if (value == null || "".equals(value) || nextElement.startsWith("_") ||
					!(value instanceof String)) {
					continue;
				}
					  
				hasher.update(nextElement);
				hasher.update((String)value);
			}
	        
			adhocHash = hasher.digest();
		} catch (Exception ex) {
			throw ex;
		}
		
		return constring + adhocHash;
	}	
	
	

	

	/**
	 * Seconds are converted to milliseconds. The default idle timeout of 60 gives 60000 ms. A
	 * large value overflows int: 2147484 seconds already wraps around.
	 */
	static PoolSettings parsePoolConfig(Hashtable props) throws Exception {
		
		if (!StringUtils3.toBoolean((String) props.get(USE_POOLING), false))
			return new PoolSettings(1,1,0,0,0, false, false);

		int minSize = StringUtils3.toInt((String) props.get(POOL_MIN_SIZE), 1);
		int maxSize = StringUtils3.toInt((String) props.get(POOL_MAX_SIZE), 100);

		int lifetime = StringUtils3.toInt((String) props.get(CONNECTION_LIFETIME), 0) * 1000;  // to millisec.
		int idleTimeout = StringUtils3.toInt((String) props.get(POOL_IDLE_TIMEOUT), 60) * 1000; // to millisec.
		int waitTimeout = StringUtils3.toInt((String) props.get(POOL_WAIT_TIME), 60) * 1000; // to millisec.
		boolean test = StringUtils3.toBoolean((String) props.get(TEST_POOLED_CONNECTION), false);
		
		// minSize is capped at maxSize. For example, min 10 with max 5 gives min 5.
		if ( minSize> maxSize ) {
			minSize = maxSize;
		}

		return new PoolSettings(minSize, maxSize, idleTimeout, lifetime, waitTimeout, true, test);
	}
	
	
	
	/**
	 * Ad hoc properties win over values from the connection string and add keys the string does
	 * not have.
	 */
	private Hashtable mergeProperties(Hashtable cs, Hashtable adminProps)
	{
		if(adminProps == null) return cs;
	
    Hashtable merged = new Hashtable(cs);
    for(Enumeration e = adminProps.keys(); e.hasMoreElements();)
		{
      String k = (String)e.nextElement();
      merged.put(k,adminProps.get(k));
    }
	  return merged;
		
  }
	
	
	
	private static Hashtable parseConnectionString(String lcConnectionString)
	    throws Exception
	{
		Hashtable hashtable = new Hashtable();
		Hashtable hashtable2 = ConnectionStringParser.parse(lcConnectionString, true);
		for (Enumeration enumer = hashtable2.keys(); enumer.hasMoreElements();)
		{
			String s = (String)enumer.nextElement();
			Object obj = hashtable2.get(s);
			// All whitespace is removed from the keys, so "pool max size" matches poolmaxsize.
			String s1 = StringUtils3.replaceAll(s, "\\s+", "");
			hashtable.put(s1, obj);
		}
	
		return hashtable;
  }
	
  
	private void initCleanupTimer( ) 
	{
		synchronized(pools) {
			if ( cleanupTimer == null ) {
			cleanupTimer =new PoolCleanupTimer();
				cleanupTimer.start(WAIT_TIMEOUT_MS, WAIT_TIMEOUT_MS );
			}
		}
	}
	
	


}
