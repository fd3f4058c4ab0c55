package JalraTor;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs the pool maintenance of ConnectionPoolManager2 on a daemon thread: every period it evicts
 * the connections whose time in the pool has run out.
 */
class PoolTimer {
    private final Timer timer = new Timer("HttpConnectionPoolTimer", true);

    void start(long delay, long period) {
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    ConnectionPoolManager2.getInstance().closeIdlePools();
                } catch (RuntimeException e) {
                    // A failed run leaves the pools for the next one.
                }
            }
        }, delay, period);
    }
}
