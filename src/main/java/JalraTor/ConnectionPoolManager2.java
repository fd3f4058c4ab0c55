/*
 * Keeps one process-wide manager that maps pool keys to HttpConnectionGroup objects, each created
 * on first use under poolLock. acquire takes a connection from the group for its key or, with
 * pooling off, builds a standalone PooledConnection2 with no pool key and a fresh id. release and
 * discard route a connection back to the group named by its own pool key, or close it when it has
 * none. closeIdlePools asks every group to evict expired connections, and a PoolTimer is started
 * once when the class loads.
 */
package JalraTor;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicInteger;

public class ConnectionPoolManager2 {
    private static final int MIN_WAIT_MS = 2000;
    private static final int MAX_WAIT_MS = 3000;
    /**
     * Passed to every new group along with MAX_WAIT_MS; 180000 ms is three minutes.
     */
    private static long IDLE_TIMEOUT_MS = 180000L;
    private static ConnectionPoolManager2 instance = null;
    private static Object INSTANCE_LOCK = new Object();
    private final Object poolLock = new Object();
    private static PoolTimer poolTimer;
    /**
     * Shared by all instances and never reset, so ids keep rising across resetInstance; the first
     * id handed out is 1.
     */
    private static AtomicInteger idSequence = new AtomicInteger(0);
    private Hashtable<String, HttpConnectionGroup> pools = new Hashtable<>();

    public static ConnectionPoolManager2 getInstance() {
        if (instance == null) {
            synchronized(INSTANCE_LOCK) {
                if (instance == null) {
                    instance = new ConnectionPoolManager2();
                }
            }
        }

        return instance;
    }

    /**
     * The next getInstance builds a fresh manager with no groups; groups held by the old one are
     * not closed here.
     */
    public static void resetInstance() {
        synchronized(INSTANCE_LOCK) {
            instance = null;
        }

    }

    private ConnectionPoolManager2() {
    }

    // Credentials only enter the key as hash codes.
    public static String buildPoolKey(String url, String accountId, String password, String certPassword, boolean ensureSsl) throws MalformedURLException {
        StringBuffer joinBuffer = new StringBuffer();
        joinBuffer.append("U>");
        URL u = new URL(url);
        joinBuffer.append(u.getProtocol()).append("://").append(u.getHost()).append(":").append(u.getPort());
        if (accountId != null && accountId.length() > 0) {
            joinBuffer.append("&A>").append(accountId);
        }

        if (password != null && password.length() > 0) {
            joinBuffer.append("&C>").append("" + password.hashCode());
        }

        if (certPassword != null && certPassword.length() > 0) {
            joinBuffer.append("&CS>").append(certPassword.hashCode());
        }

        if (ensureSsl) {
            joinBuffer.append("&ISSL>");
        }

        return joinBuffer.toString();
    }

    public static int nextId() {
        return idSequence.incrementAndGet();
    }

    public PooledConnection2 acquire(String connectionPoolKey, boolean enableConnectionPooling) throws Exception {
        Object conn = null;
        if (enableConnectionPooling) {
            HttpConnectionGroup pool = this.getOrCreatePool(connectionPoolKey);
            conn = pool.acquire();
        } else {
            conn = new PooledConnection2(null, nextId());
        }

        // A group may hand back null, which is returned without markActive.
        if (conn != null) {
            ((PooledConnection2)conn).markActive();
        }

        return (PooledConnection2)conn;
    }

    /**
     * Connections with no key, such as those acquire builds with pooling off, are closed instead
     * of pooled.
     */
    public void release(PooledConnection2 conn) {
        String connectionPoolKey = conn.getPoolKey();
        if (connectionPoolKey != null && connectionPoolKey.length() != 0) {
            HttpConnectionGroup pool = this.getOrCreatePool(connectionPoolKey);
            pool.release(conn);
        } else {
            conn.close();
        }

    }

    public void discard(PooledConnection2 conn) {
        String connectionPoolKey = conn.getPoolKey();
        if (connectionPoolKey != null && connectionPoolKey.length() != 0) {
            HttpConnectionGroup pool = this.getOrCreatePool(connectionPoolKey);
            pool.discard(conn);
        } else {
            conn.close();
        }

    }

    /**
     * Querying an unknown key creates and registers an empty group for it.
     */
    public Hashtable<String, String> getPoolStats(String connectionPoolKey) throws ConnectorException {
        Hashtable result = new Hashtable();
        HttpConnectionGroup pool = this.getOrCreatePool(connectionPoolKey);
        result.put("idlecount", StringUtils3.valueOf(pool.getAvailableCount()));
        result.put("totalcount", StringUtils3.valueOf(pool.getTotalCount()));
        return result;
    }

    /**
     * The check and the put share one lock, so concurrent callers with the same key get the same
     * group.
     */
    private HttpConnectionGroup getOrCreatePool(String connectionPoolKey) {
        HttpConnectionGroup group;
        synchronized(this.poolLock) {
            if (!this.pools.containsKey(connectionPoolKey)) {
                HttpConnectionGroup pool = new HttpConnectionGroup(connectionPoolKey, IDLE_TIMEOUT_MS, MAX_WAIT_MS);
                this.pools.put(connectionPoolKey, pool);
                group = pool;
            } else {
                group = this.pools.get(connectionPoolKey);
            }
        }

        return group;
    }

    /**
     * Eviction runs while poolLock is held, so getOrCreatePool callers wait until every group has
     * been checked.
     */
    public void closeIdlePools() {
        synchronized(this.poolLock) {
            if (this.pools.size() == 0) {
                return;
            }

            for (HttpConnectionGroup pool : this.pools.values()) {
                pool.evictExpired();
            }

        }
    }

    static {
        // Periodic timer for pool maintenance.
        poolTimer = new PoolTimer();
        poolTimer.start(2000L, 2000L);
    }
}
