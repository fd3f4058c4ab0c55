package JalraTor;

/**
 * A connection that is open but has not logged in yet; the server closes it once it has been
 * idle longer than the idle timeout.
 */
class PendingSession {
	private final String connectionId;
	private final ServerConnectionBase host;
	private volatile ConnectionState state = ConnectionState.Idle;
	private volatile long lastActivity;

	public PendingSession(String connectionId, ServerConnectionBase host) {
		this.connectionId = connectionId;
		this.host = host;
	}

	public ConnectionState getState() {
		return state;
	}

	public void setState(ConnectionState state) {
		this.state = state;
	}

	public long getLastActivity() {
		return lastActivity;
	}

	public void setLastActivity(long time) {
		this.lastActivity = time;
	}

	public void close() {
		host.closeSession(connectionId);
	}
}
