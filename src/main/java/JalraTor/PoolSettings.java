package JalraTor;

/**
 * The pooling options of a connection string, times in milliseconds: how many connections a pool
 * opens up front and holds at most, how long one may sit idle or live at all (0: no limit), how
 * long a borrower waits, and whether a pooled connection is tested before it is handed out.
 */
final class PoolSettings {
	final int minSize;
	final int maxSize;
	final int idleTimeout;
	final int sessionTimeout;
	final int waitTimeout;
	final boolean pooled;
	final boolean checkOnBorrow;

	PoolSettings(int minSize, int maxSize, int idleTimeout, int sessionTimeout, int waitTimeout, boolean pooled,
			boolean checkOnBorrow) {
		this.minSize = minSize;
		this.maxSize = maxSize;
		this.idleTimeout = idleTimeout;
		this.sessionTimeout = sessionTimeout;
		this.waitTimeout = waitTimeout;
		this.pooled = pooled;
		this.checkOnBorrow = checkOnBorrow;
	}
}
