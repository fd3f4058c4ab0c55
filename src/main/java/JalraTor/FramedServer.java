/*
 * Socket server that frames traffic with configurable start-block, end-block, end-of-line, ACK and
 * NAK bytes, and creates an MllpConnection for each accepted socket. processConfig sets these
 * bytes and keeps each one alongside the text it was set from. reset restores the same defaults as
 * the field initializers. checkTimeouts adds a receive deadline check for each connection on top
 * of the base server's own. Events and log messages go to a ValueBinder listener taken from the
 * constructor's marker.
 */
package JalraTor;

import java.net.Socket;

public class FramedServer extends SocketServer {
	/**
	 * setVersion accepts only 1 or 2; isVersion2 reports the second.
	 */
	private int version = 2;
	/**
	 * Each byte default matches its text field below, which processConfig returns when the
	 * property is queried.
	 */
	private byte startBlockChar = 11;
	private byte endBlockChar = 28;
	private byte eolChar = 13;
	private byte ackChar = 6;
	private byte nakChar = 21;
	/**
	 * log discards messages whose level is above this, so 1 passes info-level messages only.
	 */
	private int logLevel = 1;
	/**
	 * Zero or less turns off the deadline scan in checkTimeouts.
	 */
	private int receiveTimeout = 0;
	private String startBlockText = "0x0B";
	private String endBlockText = "0x1C";
	private String eolText = "0x0D";
	private String ackText = "0x06";
	private String nakText = "0x15";
	private ValueBinder listener = null;

	public FramedServer(Object marker, Object options) {
		super(marker, options);
		// Any other marker leaves listener null, which makes every fire and on method a no-op.
		if ((marker instanceof ValueBinder)) {
			this.listener = ((ValueBinder) marker);
		}
	}

	public int getVersion() {
		return this.version;
	}

	public void setVersion(int var) {
		// Anything but 1 or 2 fails with error 202 before the field changes.
		if (!(var == 1) && (!(var == 2)))
			throw new ProtocolException(
					202,
					"Invalid value for Version; must be 1 (Version 1) or 2 (Version 2).");
		this.version = var;
	}

	public boolean isVersion2() {
		return this.version == 2;
	}

	public int getReceiveTimeout() {
		return this.receiveTimeout;
	}

	public byte getStartBlockChar() {
		return this.startBlockChar;
	}

	public byte getEndBlockChar() {
		return this.endBlockChar;
	}

	public byte getEolChar() {
		return this.eolChar;
	}

	public byte getAckChar() {
		return this.ackChar;
	}

	public byte getNakChar() {
		return this.nakChar;
	}

	@Override
	protected String processConfig(PropertyReader propertyList) {
		// Properties handled here return an empty string unless they are queried. Other names go
		// to the superclass, whose result is returned.
		String result = "";
		if (propertyList.matches("StartBlockChar"))
			if (propertyList.isQuery()) {
				result = this.startBlockText;
			} else {
				// Masking keeps the low eight bits, so 28 stores 28 while 300 stores 44; the raw
				// text is kept as given for later queries.
				this.startBlockChar = ((byte) (propertyList.getInt() & 0xFF));
				this.startBlockText = propertyList.getString();
			}
		else if (propertyList.matches("EndBlockChar"))
			if (propertyList.isQuery()) {
				result = this.endBlockText;
			} else {
				this.endBlockChar = ((byte) (propertyList.getInt() & 0xFF));
				this.endBlockText = propertyList.getString();
			}
		else if (propertyList.matches("EOLChar"))
			if (propertyList.isQuery()) {
				result = this.eolText;
			} else {
				this.eolChar = ((byte) (propertyList.getInt() & 0xFF));
				this.eolText = propertyList.getString();
			}
		else if (propertyList.matches("ACKChar"))
			if (propertyList.isQuery()) {
				result = this.ackText;
			} else {
				this.ackChar = ((byte) (propertyList.getInt() & 0xFF));
				this.ackText = propertyList.getString();
			}
		else if (propertyList.matches("NAKChar"))
			if (propertyList.isQuery()) {
				result = this.nakText;
			} else {
				this.nakChar = ((byte) (propertyList.getInt() & 0xFF));
				this.nakText = propertyList.getString();
			}
		else if (propertyList.matches("ReceiveTimeout")) {
			if (propertyList.isQuery()) {
				// Numeric settings are queried as decimal strings, e.g. "0" for the default
				// timeout.
				result = this.receiveTimeout + "";
			} else {
				this.receiveTimeout = propertyList.getInt();
			}
		} else if (propertyList.matches("LogLevel")) {
			if (propertyList.isQuery()) {
				result = this.logLevel + "";
			} else
				this.logLevel = propertyList.getInt();
		}
		else {
			result = super.processConfig(propertyList);
		}
		return result;
	}

	@Override
	public void reset() {
		// The base reset runs first, then these fields return to their initializer values; keep
		// both lists in step when changing a default.
		super.reset();

		this.version = 2;

		this.startBlockChar = 11;
		this.endBlockChar = 28;
		this.eolChar = 13;
		this.ackChar = 6;
		this.nakChar = 21;
		this.receiveTimeout = 0;

		this.startBlockText = "0x0B";
		this.endBlockText = "0x1C";
		this.eolText = "0x0D";
		this.ackText = "0x06";
		this.nakText = "0x15";

		this.logLevel = 1;
	}

	public void disconnect(String connectionId) {
		MllpConnection c = (MllpConnection) getConnection(connectionId);
		// An unknown id fails with error 126; a known one is handed to its connection's send().
		if (c == null)
			throw new ProtocolException(126, "Invalid connection Id.");
		c.send();
	}

	@Override
	protected DataSink createConnection(Socket s, String originalID) {
		// Every connection shares the server's syncObject and keeps the original id passed in.
		return new MllpConnection(this, s, this.syncObject, originalID);
	}

	@Override
	void checkTimeouts(int currentTime) throws ProtocolException {
		super.checkTimeouts(currentTime);
		// Only a positive timeout triggers the scan. Each connection with a positive deadline that
		// the clock has passed gets error 671 and is reset; as the error text says, its partial
		// block is ignored.
		if (getReceiveTimeout() > 0) {
			EnumerationIterator workingList = MapUtil.keys(getConnections());
			while (workingList.hasNext()) {
				String connectionId = (String) workingList.next();
				MllpConnection connection = (MllpConnection) MapUtil.get(getConnections(), connectionId);
				if ((connection.getDeadline() > 0L)
						&& (System.currentTimeMillis() > connection.getDeadline())) {
					fireError(
							connection.getConnectionId(),
							671,
							"Receive Timeout. Client failed to send full data block; data received as part of the current incoming transfer may be invalid and will be ignored.");
					connection.reset();
				}
			}
		}
	}

	@Override
	protected void onConnected(String connectionId, int channelId, String remoteHost) {
		// Connect and disconnect are each logged at info level before the listener is told.
		logInfo(connectionId, "Remote host connected.");
		if (this.listener != null)
			this.listener.setIndexedString(connectionId, channelId, remoteHost);
	}

	@Override
	protected void onBlock(String connectionId, int channelId, boolean[] protocolParameters) {
		if (this.listener != null)
			this.listener.setIndexedBooleans(connectionId, channelId, protocolParameters);
	}

	@Override
	protected void onDisconnected(String connectionId, int channelId, String remoteHost) {
		logInfo(connectionId, "Remote host disconnected.");
		if (this.listener != null)
			this.listener.appendIndexedString(connectionId, channelId, remoteHost);
	}

	public void fireConnected(String connectionId) {
		if (this.listener != null)
			this.listener.deleteKey(connectionId);
	}

	public void fireDisconnected(String connectionId) {
		if (this.listener != null)
			this.listener.clearKey(connectionId);
	}

	public void fireData(String connectionId, long channelWidth, byte[] queueDepth) {
		if (this.listener != null)
			this.listener.setBinary(connectionId, channelWidth, queueDepth);
	}

	public void fireMessage(String connectionId, int channelId, String messageKey, String messageText) {
		if (this.listener != null)
			this.listener.setIndexedPair(connectionId, channelId, messageKey, messageText);
	}

	@Override
	public void fireError(String connectionId, int channelId, String remoteHost) {
		if (this.listener != null)
			this.listener.replaceIndexedString(connectionId, channelId, remoteHost);
	}

	public void fireFlag(String connectionId, boolean enabled) {
		if (this.listener != null)
			this.listener.setBoolean(connectionId, enabled);
	}

	public void fireFlags(String connectionId, boolean[] protocolParameters) {
		if (this.listener != null)
			this.listener.setBooleanArray(connectionId, protocolParameters);
	}

	public void logInfo(String connectionId, String message) {
		log(connectionId, 1, message, "INFO");
	}

	public void logVerbose(String connectionId, String message) {
		log(connectionId, 2, message, "VERBOSE");
	}

	public void log(String connectionId, int logLevel, String message, String category) {
		// With the default logLevel 1, logInfo messages pass and logVerbose ones (level 2) are
		// dropped. Passed messages reach fireMessage with the level as channel id and the category
		// as message text.
		if (logLevel > this.logLevel) {
			return;
		}
		fireMessage(connectionId, logLevel, message, category);
	}
}
