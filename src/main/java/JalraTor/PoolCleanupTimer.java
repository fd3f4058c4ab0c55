package JalraTor;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs ConnectionPoolManager's maintenance on a daemon thread: every period it evicts the idle
 * connections of each pool and tops the pools up to their minimum size.
 */
final class PoolCleanupTimer extends Timer {
	PoolCleanupTimer() {
		super("ConnectionPoolCleanup", true);
	}

	void start(long delay, long period) {
		schedule(new TimerTask() {
			@Override
			public void run() {
				ConnectionPoolManager.releaseIfIdle();
			}
		}, delay, period);
	}
}
