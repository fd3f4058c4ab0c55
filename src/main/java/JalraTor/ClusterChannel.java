package JalraTor;

/**
 * One server of a cluster as the switch strategies see it. A channel is standby until it becomes
 * the current one (active); a failure suspends it until its retry time, after which it may be
 * reactivated as standby. It also tracks whether its transport is open, whether the transaction
 * settings were applied to it (ready), how long its last open took (its weight) and how many
 * users hold it.
 */
public class ClusterChannel {
    /** How long a failed channel stays suspended. */
    static final long RETRY_DELAY = 30000L;
    /** How many users one channel takes at once. */
    static final long MAX_LOAD = 8L;

    private static final int STANDBY = 0;
    private static final int ACTIVE = 1;
    private static final int SUSPENDED = 2;

    private final TransportChannel transport;
    private int state = STANDBY;
    private boolean open = false;
    private boolean ready = false;
    private long retryTime = 0L;
    private long weight = 0L;
    private long load = 0L;

    public ClusterChannel(TransportChannel transport) {
        this.transport = transport;
    }

    public static long currentTime() {
        return System.currentTimeMillis();
    }

    public TransportChannel getTransportChannel() {
        return transport;
    }

    /**
     * Opens the transport and takes the time it needed as the channel's weight; a failure
     * suspends the channel and is thrown.
     */
    public void open() throws Exception {
        long start = currentTime();
        try {
            transport.open();
        } catch (Exception e) {
            setFailed();
            throw e;
        }
        weight = currentTime() - start;
        open = true;
    }

    /**
     * Closing drops the transaction settings, so the channel must be made ready again.
     */
    public void close() throws Exception {
        open = false;
        ready = false;
        transport.close();
    }

    public void dispose() throws Exception {
        close();
        load = 0L;
    }

    public boolean isOpen() {
        return open;
    }

    public boolean isClosed() {
        return !open;
    }

    public boolean isActive() {
        return state == ACTIVE;
    }

    public boolean isStandby() {
        return state == STANDBY;
    }

    public boolean isSuspended() {
        return state == SUSPENDED;
    }

    public void markActive() {
        state = ACTIVE;
    }

    public long getRetryTime() {
        return retryTime;
    }

    public void reactivate() {
        if (state == SUSPENDED) {
            state = STANDBY;
        }
    }

    /**
     * Suspends the channel for RETRY_DELAY and drops its transaction settings.
     */
    public void setFailed() {
        state = SUSPENDED;
        ready = false;
        retryTime = currentTime() + RETRY_DELAY;
    }

    public boolean isReady() {
        return ready && state != SUSPENDED;
    }

    public void setReady() {
        ready = true;
    }

    /** Open and usable. */
    public boolean isConnected() {
        return open && state != SUSPENDED;
    }

    /** Usable but not open yet. */
    public boolean isIdle() {
        return !open && state != SUSPENDED;
    }

    public long getWeight() {
        return weight;
    }

    /**
     * How many more users the channel takes; negative once it holds more than MAX_LOAD.
     */
    public long getCapacity() {
        return MAX_LOAD - load;
    }

    /**
     * Takes one of the capacity units the caller saw free; a channel with none left is not
     * reserved.
     */
    public void reserve(long capacity) {
        if (capacity > 0L) {
            load++;
        }
    }

    public void release() {
        if (load > 0L) {
            load--;
        }
    }
}
