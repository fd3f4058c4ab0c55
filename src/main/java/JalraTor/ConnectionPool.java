/*
 * Keeps a bounded set of ManagedSession objects for one data source, handing them out from an idle
 * queue or creating new ones up to settings.maxSize. A fair semaphore holds one permit per queued
 * idle session: releaseConnection and returnToIdle append to idleConnections and release a permit,
 * while acquireIdle waits for a permit and then takes the head of the queue. totalCount and
 * allConnections track every open session; createConnection, replaceConnection and
 * destroyConnection keep them in step. close only sets a flag, after which borrowed or returned
 * sessions are destroyed rather than pooled.
 */
package JalraTor;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ConnectionPool {
	
	// Private data members
	
	private static ThreadLocal<Random> threadRandom = new ThreadLocal<Random>();
	private String providerName;
	private String connectionUrl;
	private String dataSource;
	private Hashtable properties;
	private PoolSettings settings;
	/**
	 * Starts with no permits; one is released for each session appended to idleConnections, so a
	 * thread that acquires a permit can take the head of the queue.
	 */
	private Semaphore permits;
	/**
	 * Guards the idle-count and size check in getConnection together with the creation that check
	 * triggers.
	 */
	private Object lock;
	private AtomicInteger idleCount;
	private AtomicInteger totalCount;
	private Vector<ManagedSession> allConnections; // All connections opened
	private LinkedList<ManagedSession> idleConnections; // Idle connections returned to the pool
	private boolean closed;
	private StringResolver factory;
	
	// Constructors
	
	public ConnectionPool(String providerName, String dataSource, String connectionUrl, Hashtable properties, PoolSettings settings, StringResolver factory) throws Exception {
		this(providerName, dataSource, connectionUrl, properties, settings, factory, null);
	}
	
	public ConnectionPool(String providerName, String dataSource, String connectionUrl, Hashtable properties, PoolSettings settings,  StringResolver factory, ItemListener listener) throws Exception {
		
		// The caller's table is copied key by key, so later changes to it do not reach the pool;
		// every key must be a String or the cast in the loop throws ClassCastException.
		this.properties = new Hashtable();
		lock = new Object();
		allConnections = new Vector<ManagedSession>();
		idleConnections = new LinkedList<ManagedSession>();
		
		this.settings = settings;
		this.factory = factory;
		
		// A null or empty provider name becomes "Data Provider", the name later passed to
		// ManagedSession or to the factory.
		if (StringUtils3.isNullOrEmpty(providerName))
			this.providerName = "Data Provider";
		else
			this.providerName = providerName;
		this.connectionUrl = connectionUrl;
		this.dataSource = dataSource;
		
		// Set up the properties
		
		Enumeration enumeration = properties.keys();
		
		while (enumeration.hasMoreElements()) {
			String k = (String)enumeration.nextElement();
			this.properties.put(k, properties.get(k));
		}
		
		// Initialize all the counts
		
		this.idleCount = new AtomicInteger(0);
		this.totalCount = new AtomicInteger(0);
		// Fairness hands permits out in request order, so threads that have waited longest are
		// served first.
		this.permits = new Semaphore(0, true);
		this.closed = false;
		
		// Opens minSize sessions through releaseConnection, so it must run after the counters and
		// semaphore exist; when settings.pooled is false, those sessions are destroyed again
		// instead of being queued.
		fillPool(listener);
		
	}
	
	// Public methods
	
	public ManagedSession getConnection() throws Exception {
		return getConnection(null);
	}
	
	/**
	 * Creates a new session only when nothing is idle and the pool is below maxSize; otherwise it
	 * waits up to settings.waitTimeout ms for a returned one. The borrowed session is then
	 * checked, replaced if needed, set to state 1 and given a deadline of now plus sessionTimeout.
	 */
	public ManagedSession getConnection(ItemListener listener) throws Exception {
		
		if (closed) return null; 
		
		ManagedSession connection = null;
		
		// Get the connection
		
		synchronized (lock) {
			// createConnection checks maxSize again under allConnections and may still return
			// null, in which case the code falls through to waiting for an idle session.
			if (idleCount.get() == 0 && totalCount.get() < settings.maxSize) {
				connection = createConnection(listener);
			}
		}
		if (connection == null) {
			connection = acquireIdle(settings.waitTimeout);
		}
		
		if (closed) {
			if (connection != null) {
				destroyConnection(connection);
			}
			return null; // Was closed while we were waiting
		}

		// If enabled, ensure that the connection is still live; replace it if it is not.
		
		if (connection != null) {
			boolean checkedPass = true;
			if (settings.checkOnBorrow && connection != null) {
				try {
					connection.validate();
				} catch (Exception e) {
					checkedPass = false;
				}
			}
			// A session is replaced when its state is 2, when isExecuted is true, or when validate
			// threw under checkOnBorrow; replaceConnection throws if the new session cannot be
			// opened.
			if (connection.getState() == 2 || connection.isExecuted() || !checkedPass) {
				connection = replaceConnection(connection, listener);
			}
		}
		
		// At this point null means acquireIdle gave up after waitTimeout without getting a permit.
		if (connection == null) {
			throw new ConnectorException("CDataPooledConnection", "Timeout exceeded when opening pooled connection.");
		} else {
			connection.setState(1);
			// The value stored through setBytesRead is an absolute expiry time in milliseconds,
			// which evictIdle compares with the clock.
			connection.setBytesRead(System.currentTimeMillis() + settings.sessionTimeout);
			return connection;
		}

	}
		
	public void releaseConnection(ManagedSession connection) throws Exception {
		
		// Check if the pool has been closed
		if (closed) {
			destroyConnection(connection); // Don't return to the pool
			return;
		}
		
		// A closed pool, unpooled settings, state 2 or an expired idle timeout all destroy the
		// session; only the remaining case puts it back in the queue.
		if (settings.pooled) {
		
			// An abandoned connection is closed instead of being returned to the pool
			if (connection.getState() == 2) {
				destroyConnection(connection);
				return;
			}
		
			// If the connection has exceeded the idle timeout, remove it and continue
			if (settings.idleTimeout > 0 && isExpired(connection, settings.idleTimeout)) {
				destroyConnection(connection);
				return;
			}
	
			// Refreshing the deadline before queuing gives a returned session a full
			// sessionTimeout before evictIdle may drop it.
			connection.setBytesRead(System.currentTimeMillis() + settings.sessionTimeout);
			connection.setState(0);
			// Reset any state obtained from previous connections
			connection.reset();
			
			// The list and idleCount change together under the queue's monitor, the same monitor
			// acquireIdle uses when it removes a session.
			synchronized (idleConnections) {
				idleConnections.addLast(connection);
				idleCount.incrementAndGet();
			}
			
			// Release the lock, letting one waiting thread go if any are
			try {
				permits.release();
			} catch (Exception e) {
				throw new RuntimeException("[ConnectionPool] Failed to release semaphore, error: " + StringUtils3.getErrorMessage(e), e);
			}
		} else {
			// Not pooled, just close
			destroyConnection(connection);
		}
	}
	
	public boolean isClosed() {
		return closed;
	}
	
	public boolean isCheckOnBorrow() {
		return settings.checkOnBorrow;
	}
	
	/**
	 * Idle sessions stay queued after this; clearPool is what closes them.
	 */
	public void close() {
		// Close the pool, this will cause destroyConnection to happen on all the connections returned from here on
		closed = true;
	}
	
	/**
	 * Close errors are ignored so that one failing session does not stop the rest; afterwards the
	 * count is zeroed and the permits are drained to match the empty queue.
	 */
	public void clearPool() throws Exception {
		synchronized (idleConnections) {
			for (ManagedSession connection : idleConnections) {
				try {
					destroyConnection(connection);
				} catch (Exception e) {
				}
			}
			idleConnections.clear();
			idleCount.set(0);
			permits.drainPermits();
		}
	}
	
	/**
	 * Examines at most as many sessions as were idle on entry, taking each with a 1 ms wait. It
	 * destroys those whose deadline has passed and requeues the rest at the tail. Returns 0 when
	 * sessionTimeout is not positive, when the pool is unpooled or when nothing is idle; otherwise
	 * it returns the idle count afterwards. Example: 3 idle sessions, all past their deadline,
	 * take 3 iterations and return 0.
	 */
	public int evictIdle() {
		
		if (settings.sessionTimeout <= 0) return 0;
		
		int ic = idleCount.get();
		
		if (settings == null || !settings.pooled || ic == 0) return 0;
		
		for (int i = 0; i < ic; i++) {

			if (idleCount.get() <= 0) continue;
			
			try {
				ManagedSession connection = acquireIdle(1);
				if (connection == null) continue;
			
				if (connection.getBytesRead() < System.currentTimeMillis()) {
					destroyConnection(connection);
				} else {
					returnToIdle(connection);
				}
			} catch (Exception e) {
			}
		}
		
		return idleCount.get();
	}
	
	private static boolean isExpired(ManagedSession connection, int timeout) {
		// The jitter adds from 0 up to just under 20% of the timeout: for 1000 it lies in
		// 1000..1199 ms. A timeout below 5 gives a bound of 0, which Random.nextInt rejects with
		// IllegalArgumentException.
		int jit = timeout + getRandom().nextInt((int)(timeout * 0.2));
		return (connection.getCreatedAt() + jit < System.currentTimeMillis());
	}
	
	private static Random getRandom() {
		if (threadRandom.get() == null) {
			threadRandom.set(new Random());
		}
		return threadRandom.get();
	}
	
	private void returnToIdle(ManagedSession connection) {
		synchronized (idleConnections) {
			idleConnections.addLast(connection);
			idleCount.incrementAndGet();
		}
		permits.release();
	}
	
	/**
	 * With a positive timeout it waits until the deadline passes. With zero or less it polls every
	 * 20 ms until a permit arrives or the pool closes. Interrupts are swallowed and the loop tries
	 * again.
	 */
	private ManagedSession acquireIdle(int timeout) throws ConnectorException {
		
		boolean permitAcquired = false;
		ManagedSession connection = null;
		long targetTime = timeout + System.currentTimeMillis();
		
		while (!closed && (timeout <= 0 || targetTime > System.currentTimeMillis())) {
			try {
				if (timeout <= 0) {
					permitAcquired = permits.tryAcquire(20, TimeUnit.MILLISECONDS);
				} else {
					permitAcquired = permits.tryAcquire(timeout, TimeUnit.MILLISECONDS);
				}
				
				if (permitAcquired) {
					break;
				}
			} catch (InterruptedException e) {
				// Continue
			}
		}
		
		// If the pool has closed, null is returned even when a permit was taken, and the queue is
		// left as it is.
		if (closed) return null;
		
		if (permitAcquired) {
			synchronized (idleConnections) {
				idleCount.decrementAndGet();
				connection = idleConnections.removeFirst();
			}
		}
		
		return connection;
		
	}
	
	private ManagedSession newConnection() throws Exception {
		return createConnection(null);
	}
	
	/**
	 * The size check, the count increment and the registration happen together under
	 * allConnections, so concurrent creators cannot go past maxSize. The count rises before the
	 * session opens; if any later step fails, destroyConnection undoes it and the exception is
	 * rethrown.
	 */
	private ManagedSession createConnection(ItemListener listener) throws Exception {
		
		boolean isFirst = false;
		ManagedSession connection = null;

		synchronized (allConnections) {
			if (totalCount.get() < settings.maxSize) {
				// The session that takes the count from 0 to 1 is marked first, and only that one
				// applies the raw properties.
				if (totalCount.incrementAndGet() == 1) {
					isFirst = true;
				}
			} else {
				return null; // Cannot create more connections
			}
			
			if (factory == null) {
				connection = new ManagedSession(providerName);
			} else {
				connection = factory.resolve(providerName);
			}
			
			allConnections.add(connection);
			
		}
		
		try {
			
			connection.setPoolKey(dataSource);
			connection.setBytesRead(System.currentTimeMillis() + settings.sessionTimeout);
			connection.setHandler(this);
			connection.setConnectionString(connectionUrl);
			connection.setListener(listener);
			// The key is looked up in lowercase, so this option is read only when it was stored
			// under a lowercase key; false is the fallback.
			if (StringUtils3.parseBoolean((String)properties.get("DriverConfigOnly".toLowerCase()), false)) {
				connection.setDriverConfigOnly(true);
			}

			// The first connection applies the properties; later ones reuse the result
			if (isFirst) {
				applyProperties(connection);
				// The pool's properties are replaced by the first session's copy, which later
				// sessions and replaceConnection receive through setProperties.
				properties = connection.copyProperties();
			} else {
				connection.setProperties(properties);
			}
			
			connection.open();
			
		} catch(Exception e) {
			
			destroyConnection(connection);
			throw e;
			
		}
		
		return connection;
		
	}
	
	/**
	 * Close errors are ignored, but the session is still unregistered and totalCount is
	 * decremented, so it must be called exactly once for each counted session.
	 */
	private void destroyConnection(ManagedSession connection) {
		// Close the connection and remove the references
		try {
			connection.closeSession();
		} catch (Exception e) {
			
		}
		
		// Remove the connection from the connection vector
		synchronized (allConnections) {
			allConnections.remove(connection);
			totalCount.decrementAndGet();
		}
	}
	
	private ManagedSession reconnect(ManagedSession connection) throws ConnectorException {
		return replaceConnection(connection, null);
	}
	
	/**
	 * Builds a fresh session from the pool's settings, keeping the old session's DriverConfigOnly
	 * flag and taking the caller's listener. The old session is destroyed and the new one is
	 * counted in one block under allConnections, so totalCount ends up unchanged.
	 */
	private ManagedSession replaceConnection(ManagedSession connection, ItemListener listener) throws ConnectorException {
		
		ManagedSession newConnection = null;
		
		// Reopen a new connection
		if (factory == null) {
			newConnection = new ManagedSession(providerName);
		} else {
			newConnection = factory.resolve(providerName);
		}
		newConnection.setPoolKey(dataSource);
		newConnection.setBytesRead(System.currentTimeMillis() + settings.sessionTimeout);
		newConnection.setHandler(this);
		newConnection.setConnectionString(connectionUrl);
		newConnection.setProperties(properties);
		newConnection.setDriverConfigOnly(connection.isDriverConfigOnly());
		newConnection.setListener(listener);
		// The new session is opened before the old one is destroyed. If open throws, both
		// sessions are closed, the old one is uncounted and the exception reaches the caller.
		try {
			newConnection.open();
		} catch (Exception e) {
			try {
				newConnection.closeSession();
			} catch (Exception ce) {
			}
			destroyConnection(connection);
			throw e;
		}
		
		// Switch out connections
		synchronized (allConnections) {
			destroyConnection(connection);
			allConnections.add(newConnection);
			totalCount.incrementAndGet();
		}
		
		return newConnection;
		
	}
	
	/**
	 * Runs from the constructor, so a failed create aborts construction; a null result, meaning
	 * the pool is full, is skipped.
	 */
	private void fillPool(ItemListener listener) throws Exception {
		
		for (int i = 0; i < settings.minSize; i++) {
			
			ManagedSession connection = null;
			
			if (listener == null) {
				connection = createConnection(null);
			} else {
				connection = createConnection(listener);
			}
			
			if (connection != null) {
				// Return the new connection
				releaseConnection(connection);
			}
			
		}
		
	}
	
	private void applyProperties(ManagedSession connection) throws ConnectorException {
		
		Enumeration enumeration = properties.keys();
		while (enumeration.hasMoreElements()) {
			String key = (String)enumeration.nextElement();
			connection.setProperty(key, properties.get(key));
		}
		
	}
	
	/**
	 * Opens enough sessions to reach minSize and queues them. Failures are swallowed, so the
	 * return value is the planned count rather than the number that opened: with minSize 5 and 2
	 * counted, it returns 3 even if every open failed.
	 */
	public int ensureMinSize() {
		
		if (settings.minSize <= 0) return 0;
		if (totalCount.get() >= settings.minSize) return 0;
		
		int cnt = settings.minSize - totalCount.get();
		
		for (int i=0; i < cnt; i++) {
			try {
				ManagedSession connection = newConnection();
				if (connection != null) {
					releaseConnection(connection);
				}
			} catch (Exception e) {
				// continue
			}
		}
		
		return cnt;
		
	}
	
}
