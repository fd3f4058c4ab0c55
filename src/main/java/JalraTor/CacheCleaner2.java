package JalraTor;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Handler that cleans up the cache periodically.
 */
class CacheCleaner2 {

	/**
	 * The cleanup runs every 15 seconds; the first run happens immediately when started.
	 */
	private static final int CLEANUP_PERIOD_MS = 15 * 1000;
	
	private Timer timer = null;
	private QueryCache cache;

	public CacheCleaner2(QueryCache cache) {
		this.cache = cache;
	}

	/**
	 * Initiates the cache cleanup.
	 */
	public void start() {
		// Calling start() again while the timer is running does nothing.
		if(timer != null) {
			return;
		}
		// The timer is a daemon thread, so it does not keep the JVM alive.
		timer = new Timer("CacheManager", true);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				cleanup();
			}
		}, 0, CLEANUP_PERIOD_MS);
	}

	/**
	 * Cleans up the cache periodically.
	 */
	private void cleanup() {
		for (String key : cache.getKeys()) {
			Timeout entry = cache.getEntry(key);
			if (entry.isExpired()) {
				// put with only a key is called for each expired entry.
				cache.put(key);
			}
		}
	}

	/**
	 * Ends the cache cleanup.
	 */
	public void stop() {
		if(timer != null) {
			timer.cancel();
		}
		timer = null;
	}
}
