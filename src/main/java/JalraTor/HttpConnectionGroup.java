/*
 * Keeps a bounded pool of reusable connections for one server key. acquire creates a new
 * connection while under maxSize and none is idle; otherwise it waits for an idle one and replaces
 * it if it has closed. release resets a connection, gives it a fresh expiry and queues it, and
 * evictExpired sweeps the queue, closing stale connections. The idle list, availableCount and the
 * semaphore move together: each queued connection adds one to the count and one permit, and each
 * one taken removes both. totalCount counts connections created and not yet closed.
 */
package JalraTor;

import java.util.LinkedList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

class HttpConnectionGroup {
	private AtomicInteger availableCount;
	private AtomicInteger totalCount;
	private final LinkedList<PooledConnection2> idleConnections = new LinkedList<>();
	private String poolName;
	private long timeout;
	private int maxSize;
	private int waitMillis;
	private Semaphore semaphore;

	public HttpConnectionGroup(String poolName, long timeout, int maxSize) {
		this.poolName = poolName;
		this.timeout = timeout;
		this.maxSize = maxSize;
		this.availableCount = new AtomicInteger(0);
		this.totalCount = new AtomicInteger(0);
		// The semaphore starts with no permits and is fair, so waiting callers get idle
		// connections in arrival order, and a permit exists only after a connection has been
		// queued.
		this.semaphore = new Semaphore(0, true);
		this.waitMillis = 1000;
	}

	public String getName() {
		return this.poolName;
	}

	/**
	 * May return null: when maxSize connections exist and none is released within waitMillis (1000
	 * ms), no connection is created.
	 */
	public PooledConnection2 acquire() throws ConnectorException {
		PooledConnection2 connection = null;
		if (this.availableCount.get() == 0 && this.totalCount.get() < this.maxSize) {
			connection = this.createConnection();
		}

		if (connection == null) {
			connection = this.pollIdle(this.waitMillis);
		}

		// An idle connection found closed is dropped, which frees its slot in totalCount for the
		// creation below.
		if (connection != null && !connection.isOpen()) {
			this.closeConnection(connection);
			connection = null;
		}

		if (connection == null && this.totalCount.get() < this.maxSize) {
			connection = this.createConnection();
		}

		return connection;
	}

	public void release(PooledConnection2 connection) {
		this.returnConnection(connection, true);
	}

	public void discard(PooledConnection2 connection) {
		this.closeConnection(connection);
	}

	public void evictExpired() {
		// The count is read once, so one sweep makes at most that many polls, each waiting 1 ms;
		// connections that are kept go back to the tail of the list.
		int count = this.availableCount.get();

		for (int i = 0; i < count; ++i) {
			if (this.availableCount.get() > 0) {
				try {
					PooledConnection2 connection = this.pollIdle(1);
					if (connection != null) {
						if (connection.isOpen() && connection.getExpiresAt() >= System.currentTimeMillis()) {
							// Still valid connections go back with their current expiry, not renewed.
							this.returnConnection(connection, false);
						} else {
							this.closeConnection(connection);
						}
					}
				} catch (Exception e) {
				}
			}
		}

	}

	public int getAvailableCount() {
		return this.availableCount.get();
	}

	public int getTotalCount() {
		return this.totalCount.get();
	}

	private void returnConnection(PooledConnection2 connection, boolean renew) {
		String url = connection.getUrl();
		String authorization = connection.getAuthorization();
		String cookie = connection.getCookie();
		// A released connection expires timeout milliseconds from now; a non-renewed one keeps its expiry.
		long expiresAt = renew ? System.currentTimeMillis() + this.timeout : connection.getExpiresAt();
		if (!connection.isOpen()) {
			this.closeConnection(connection);
		} else {
			// url, authorization and cookie were read before this reset and are put back on the
			// connection when it is queued.
			connection.reset();

			connection.setExpiresAt(expiresAt);
			boolean sameGroup = true;

			try {
				String poolKey = ConnectionPoolManager2.buildPoolKey(url, null, null, null, false);
				// A connection whose URL now maps to another server than the pool's is closed
				// instead of pooled here; the pool's name adds its other parts after an '&'.
				if (!StringUtils3.sameText(this.poolName, poolKey) && !this.poolName.regionMatches(true, 0, poolKey + "&", 0, poolKey.length() + 1)) {
					sameGroup = false;
				}
			} catch (Exception e) {
				sameGroup = false;
			}

			if (!sameGroup) {
				this.closeConnection(connection);
			} else {
				// List, count and permit change under the same lock that pollIdle removes under,
				// so a caller holding a permit always finds an entry.
				synchronized (this.idleConnections) {
					connection.setAuthorization(authorization);
					connection.setCookie(cookie);
					connection.setUrl(url);
					this.idleConnections.addLast(connection);
					this.availableCount.incrementAndGet();

					try {
						this.semaphore.release();
					} catch (Exception e) {
						throw new RuntimeException(
								"[HttpUrlGroup] Failed to release semaphore, error: " + StringUtils3.errorMessage(e), e);
					}
				}

			}
		}
	}

	// A non-positive wait keeps polling until a connection becomes available
	private PooledConnection2 pollIdle(int waitMillis) {
		boolean acquired = false;
		PooledConnection2 connection = null;
		long deadline = waitMillis + System.currentTimeMillis();

		// With a positive wait, one tryAcquire covers the whole wait; an interrupt is swallowed
		// and the loop retries until the deadline.
		while (waitMillis <= 0 || waitMillis > 0 && deadline > System.currentTimeMillis()) {
			try {
				if (waitMillis <= 0) {
					acquired = this.semaphore.tryAcquire(20L, TimeUnit.MILLISECONDS);
				} else {
					acquired = this.semaphore.tryAcquire(waitMillis, TimeUnit.MILLISECONDS);
				}

				if (acquired) {
					break;
				}
			} catch (InterruptedException e) {
			}
		}

		if (acquired) {
			synchronized (this.idleConnections) {
				this.availableCount.decrementAndGet();
				connection = this.idleConnections.removeFirst();
			}
		}

		return connection;
	}

	private void closeConnection(PooledConnection2 connection) {
		// Each close frees one slot against maxSize, whatever state the connection was in.
		this.totalCount.decrementAndGet();
		connection.close();
	}

	private void expire(PooledConnection2 connection) {
		connection.markExpired();
	}

	private PooledConnection2 createConnection() {
		// The slot is counted before the connection exists.
		this.totalCount.incrementAndGet();
		return new PooledConnection2(this.getName(), ConnectionPoolManager2.nextId());
	}
}
