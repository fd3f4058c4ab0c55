/*
 * Holds firewall or proxy connection settings: host, port, type, credentials, an authorization
 * string, auto-detect, scheme, path and enable flags. While the connected flag is set, the setters
 * for authorization, host, password, port, type, user and auto-detect throw ProtocolException 211.
 * Changes must therefore happen before connecting or after setConnected(false). Setting the user
 * or password rebuilds the authorization string from both. equals compares every field except
 * connected and proxyOverride.
 */
package JalraTor;

public class FirewallSettings extends ElementBase {
	/**
	 * Set by the owner through setConnected; guards most setters.
	 */
	private boolean connected = false;
	/**
	 * Either set directly or derived from user and password; a later setUser or setPassword
	 * replaces a directly set value.
	 */
	private String authorization = "";
	private String host = "";
	private String password = "";

	/**
	 * 0 means unset, which lets setType pick a default.
	 */
	private int port = 0;

	private int type = 0;

	private String user = "";

	private boolean autoDetect = false;

	private String firewallScheme = "";

	private String firewallPath = "";

	private boolean firewallEnabled = true;

	private boolean proxyOverride = false;

	public String getAuthorization() {
		return this.authorization;
	}

	public String getHost() {
		return this.host;
	}

	public String getPassword() {
		return this.password;
	}

	public int getPort() {
		return this.port;
	}

	public int getType() {
		return this.type;
	}

	public String getUser() {
		return this.user;
	}

	public boolean isConnected() {
		return this.connected;
	}

	public boolean isAutoDetect() {
		return this.autoDetect;
	}

	public boolean isProxyOverride() {
		return this.proxyOverride;
	}

	public String getFirewallScheme() {
		return this.firewallScheme;
	}

	public String getFirewallPath() {
		return this.firewallPath;
	}

	public void setAuthorization(String value) throws ProtocolException {
		if (this.connected) {
			throw new ProtocolException(
					211,
					"Cannot change Firewall Authorization while connected.");
		}

		// Null becomes the empty string here and in the other guarded string setters, so
		// rebuildAuthorization can call length() on user and password without a null check.
		this.authorization = (value == null ? "" : value);
	}

	public void setHost(String value) {
		if (this.connected) {
			throw new ProtocolException(211,
					"Cannot change Firewall Host while connected.");
		}

		this.host = (value == null ? "" : value);
	}

	public void setPassword(String value) {
		if (this.connected) {
			throw new ProtocolException(
					211,
					"Cannot change Firewall Password while connected.");
		}
		this.password = (value == null ? "" : value);

		rebuildAuthorization();
	}

	public void setPort(int value) {
		if (this.connected) {
			throw new ProtocolException(211,
					"Cannot change Firewall Port while connected.");
		}

		this.port = value;
	}

	/**
	 * For example, with the port still 0, setType(1) sets 80 and setType(2) sets 1080. Once a port
	 * is set, or when the type is 0, the port is left alone.
	 */
	public void setType(int value) {
		if (this.connected) {
			throw new ProtocolException(211,
					"Cannot change Firewall Type while connected.");
		}

		this.type = value;

		// default port: 80 for type 1, otherwise 1080
		if ((this.port == 0) && (value != 0))
			this.port = ((this.type == 1) ? 80 : 1080);
	}

	public void setUser(String value) {
		if (this.connected) {
			throw new ProtocolException(211,
					"Cannot change Firewall User while connected.");
		}
		this.user = (value == null ? "" : value);

		rebuildAuthorization();
	}

	/**
	 * The Android check runs before the connected check, so enabling auto-detect there fails with
	 * 702 even while disconnected. A non-empty TimedSession.androidRelease is what triggers it.
	 */
	public void setAutoDetect(boolean value) {
		if ((value) && (!ByteUtil.isEmpty(TimedSession.androidRelease))) {
			throw new ProtocolException(
					702,
					"Automatic firewall detection functionality is not available in android.");
		}

		if (this.connected) {
			throw new ProtocolException(211,
					"Cannot change Firewall AutoDetect while connected.");
		}

		this.autoDetect = value;
	}

	/**
	 * Scheme and path are not guarded by the connected flag and keep null if passed null.
	 */
	public void setFirewallScheme(String value) {
		this.firewallScheme = value;
	}

	public void setFirewallPath(String value) {
		this.firewallPath = value;
	}

	/**
	 * An empty user and password give an empty authorization. Otherwise "user:password" is encoded
	 * with EncodingCodec; for example, user "u" with no password encodes "u:". An encode failure
	 * is swallowed, and whatever output the codec holds is used.
	 */
	private void rebuildAuthorization() {
		if ((this.user.length() == 0) && (this.password.length() == 0))
			this.authorization = "";
		else {
			EncodingCodec tsThread = new EncodingCodec(null, new Object());

			tsThread.setFormat(1);
			tsThread.setMaxLineLength(65535);
			tsThread.setInput(ByteUtil.stringToBytes(this.user + ":" + this.password));
			try {
				tsThread.encode(2);
			} catch (ProtocolException ignored) {
			}
			this.authorization = ByteUtil.bytesToString(tsThread.getOutput());
		}
	}

	public boolean isFirewallEnabledFlag() {
		return this.firewallEnabled;
	}

	public void setFirewallEnabled(boolean value) {
		this.firewallEnabled = value;
	}

	public void setConnected(boolean value) {
		this.connected = value;
	}

	/**
	 * Two settings with the same values but different connected or proxyOverride state are equal.
	 */
	@Override
	public boolean equals(Object friendlyObj) {
		if (this == friendlyObj) {
			return true;
		}
		if (!(friendlyObj instanceof FirewallSettings)) {
			return false;
		}
		FirewallSettings other = (FirewallSettings) friendlyObj;

		return (this.authorization.equals(other.authorization))
				&& (this.host.equals(other.host))
				&& (this.password.equals(other.password))
				&& (this.user.equals(other.user))
				&& (this.firewallScheme.equals(other.firewallScheme))
				&& (this.firewallPath.equals(other.firewallPath))
				&& (this.autoDetect == other.autoDetect)
				&& (this.port == other.port) && (this.type == other.type)
				&& (this.firewallEnabled == other.firewallEnabled);
	}
}
