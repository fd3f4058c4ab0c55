package JalraTor;

import java.util.TimerTask;

/**
 * Runs on the connection's cleanup timer and drops the cached connections that have expired.
 */
final class CacheExpiryTask extends TimerTask {
	private final BaseConnection connection;

	CacheExpiryTask(BaseConnection connection) {
		this.connection = connection;
	}

	@Override
	public void run() {
		connection.expireCache();
	}
}
