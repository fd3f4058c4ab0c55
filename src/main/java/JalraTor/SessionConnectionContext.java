package JalraTor;

import java.nio.charset.Charset;

/**
 * The context of one authenticated client session of the MySQL remoting server.
 */
final class SessionConnectionContext implements ConnectionContext3 {
	private final ConnectionPair session;
	private final ProviderSettings settings;
	private final String connectionId;
	private final ServerConnectionBase host;
	private final RawWriter writer;
	private final ValueWriter3 valueWriter;
	private NamedItemStore catalog;
	private int sequence;
	private volatile ConnectionState state = ConnectionState.Idle;
	private volatile long lastActivity = System.currentTimeMillis();

	public SessionConnectionContext(ConnectionPair session, ProviderSettings settings, String connectionId,
			ServerConnectionBase host, RawWriter writer, ValueWriter3 valueWriter) {
		this.session = session;
		this.settings = settings;
		this.connectionId = connectionId;
		this.host = host;
		this.writer = writer;
		this.valueWriter = valueWriter;
	}

	@Override
	public String getConnectionId() {
		return connectionId;
	}

	@Override
	public ConnectionPair getSession() {
		return session;
	}

	@Override
	public ProviderSettings getSettings() {
		return settings;
	}

	@Override
	public ServerConnectionBase getServer() {
		return host;
	}

	@Override
	public RawWriter getWriter() {
		return writer;
	}

	@Override
	public ValueWriter3 getValueWriter() {
		return valueWriter;
	}

	@Override
	public synchronized void setSequence(byte sequence) {
		this.sequence = sequence & 0xFF;
	}

	/**
	 * Sequence ids are one byte: after 255 they wrap to 0.
	 */
	@Override
	public synchronized int nextSequenceId() {
		sequence = (sequence + 1) & 0xFF;
		return sequence;
	}

	@Override
	public Charset getCharset() {
		CharsetInfo info = charsetInfo();
		return info != null ? info.getCharset() : CharsetInfo.DEFAULT_CHARSET;
	}

	@Override
	public int getCharsetId() {
		CharsetInfo info = charsetInfo();
		if (info == null) {
			info = CharsetInfo.find(CharsetInfo.DEFAULT_CHARSET.name());
		}
		return info != null ? info.getId() : 0;
	}

	/**
	 * The client character set of the session's settings, else the server's.
	 */
	private CharsetInfo charsetInfo() {
		if (settings == null || settings.localSettings == null) {
			return null;
		}
		String name = settings.localSettings.getValue(ConfigKeys.CHARSET);
		if (StringUtils3.isNullOrEmpty(name)) {
			name = settings.localSettings.getValue(ConfigKeys.DEFAULT_CHARSET);
		}
		return StringUtils3.isNullOrEmpty(name) ? null : CharsetInfo.find(name);
	}

	@Override
	public boolean isConnected() {
		return host.isAllowedSession(connectionId);
	}

	@Override
	public void setState(ConnectionState state) {
		this.state = state;
	}

	@Override
	public ConnectionState getState() {
		return state;
	}

	@Override
	public void setLastActivity(long time) {
		this.lastActivity = time;
	}

	@Override
	public long getLastActivity() {
		return lastActivity;
	}

	@Override
	public String getUser() {
		return session.currentUser != null ? session.currentUser.getUser() : "";
	}

	@Override
	public String getDetails() {
		return session.currentDatabase != null ? session.currentDatabase.getName() : "";
	}

	@Override
	public void close() {
		host.closeSession(connectionId);
	}

	@Override
	public void setCatalog(NamedItemStore catalog) {
		this.catalog = catalog;
	}

	@Override
	public boolean databaseExists(String name) {
		return catalog != null && name != null && catalog.getItem(name) != null;
	}
}
