package JalraTor;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelDirectTCPIP;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.HostKey;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Proxy;
import com.jcraft.jsch.ProxyHTTP;
import com.jcraft.jsch.ProxySOCKS4;
import com.jcraft.jsch.ProxySOCKS5;
import com.jcraft.jsch.UIKeyboardInteractive;
import com.jcraft.jsch.UserInfo;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The SSH session behind SshClient: it keeps the connection settings, and connects, authenticates
 * and carries channel data through the JSch transport (com.github.mwiede:jsch).
 */
public class ChannelManager implements SshSession {

	/**
	 * Raised by SshClient while it applies its defaults.
	 */
	public boolean initializing = false;

	private final ProtocolEventHandler handler;
	private Object context;
	private final Hashtable options = new Hashtable();
	private final Hashtable channels = new Hashtable();
	private final Hashtable byId = new Hashtable();
	private final Map<SshChannel2, Channel> transports = new LinkedHashMap<SshChannel2, Channel>();
	private final Map<SshChannel2, OutputStream> outputs = new LinkedHashMap<SshChannel2, OutputStream>();
	private final Map<String, Object> settings = new LinkedHashMap<String, Object>();

	private boolean enabled = false;
	private boolean logging = false;
	private int readTimeout = 0;
	private int authMethod = 2;
	private String username = "";
	private String password = "";
	private String host = "";
	private int port = 22;
	private int connectTimeout = 60;
	private String compression = "";
	private String encryption = "";
	private String language = "";
	private String keyExchange = "";
	private String macAlgorithms = "";
	private String hostKeyAlgorithms = "";
	private String clientVersion = null;
	private String remoteBanner = "";
	private int tunnelCount = 0;
	private FirewallSettings firewall = new FirewallSettings();
	private KeyInfo privateKey = new KeyInfo(null);
	private KeyInfo certificate = new KeyInfo(null);
	private com.jcraft.jsch.Session transport = null;
	private SshChannel2 lastChannel = null;
	private final Map<SshChannel2, Object[]> ptyRequests = new LinkedHashMap<SshChannel2, Object[]>();
	private boolean captureStdout = false;
	private boolean captureStderr = false;
	private boolean operationActive = false;

	/**
	 * Commands run one at a time under this lock.
	 */
	protected final Object syncLock = new Object();

	/**
	 * Seconds a command waits for its process to exit; 0 returns as soon as it is started.
	 */
	protected int operationTimeout = 0;

	/**
	 * Threads waiting on a channel event wait on this lock; it is signalled when one arrives.
	 */
	protected final Object channelWaiters = new Object();

	/**
	 * The first failure raised while reading a channel, kept until the next command.
	 */
	protected volatile Exception trackedException = null;

	public ChannelManager(Object parent, Object properties) {
		this.handler = (parent instanceof ProtocolEventHandler) ? (ProtocolEventHandler) parent : null;
		this.context = properties;
	}

	public Object getContext() {
		return context;
	}

	public void setTarget(Object target) {
		this.context = target;
	}

	public void setCaptureStdout(boolean captureStdout) {
		this.captureStdout = captureStdout;
	}

	public void setCaptureStderr(boolean captureStderr) {
		this.captureStderr = captureStderr;
	}

	public void setConnected(boolean connected) {
		if (connected)
			connect();
		else
			close();
	}

	public Hashtable getOptions() {
		return options;
	}

	public Hashtable getChannels() {
		return channels;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setLogging(boolean logging) {
		this.logging = logging;
	}

	public int getReadTimeout() {
		return readTimeout;
	}

	public void setReadTimeout(int readTimeout) {
		if (readTimeout < 0)
			throw new ProtocolException(201, "Value out of range.");
		this.readTimeout = readTimeout;
	}

	public int getAuthMethod() {
		return authMethod;
	}

	public void setAuthMethod(int authMethod) {
		checkNotConnected("AuthMethod");
		this.authMethod = authMethod;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		checkNotConnected("User");
		this.username = (username == null) ? "" : username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = (password == null) ? "" : password;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		checkNotConnected("Port");
		if (port < 0 || port > 65535)
			throw new ProtocolException(201, "Value out of range.");
		this.port = port;
	}

	public int getConnectTimeout() {
		return connectTimeout;
	}

	public void setConnectTimeout(int connectTimeout) {
		if (connectTimeout < 0)
			throw new ProtocolException(201, "Value out of range.");
		this.connectTimeout = connectTimeout;
	}

	/**
	 * The host to connect to, and the user and password to sign in with.
	 */
	public void setCredentials(String host, String username, String password) {
		checkNotConnected("Host");
		this.host = (host == null) ? "" : host;
		setUsername(username);
		setPassword(password);
	}

	public FirewallSettings getFirewallSettings() {
		return firewall;
	}

	public void setFirewallSettings(FirewallSettings firewall) {
		checkNotConnected("Firewall");
		this.firewall = (firewall == null) ? new FirewallSettings() : firewall;
	}

	public String getRemoteBanner() {
		return remoteBanner;
	}

	public void setRemoteBanner(String remoteBanner) {
		this.remoteBanner = (remoteBanner == null) ? "" : remoteBanner;
	}

	public void setKey(Certificate2 key) {
		this.privateKey = new KeyInfo(key);
	}

	public KeyInfo getPrivateKey() {
		return privateKey;
	}

	public void setHostKey(Certificate2 hostKey) {
		this.certificate = new KeyInfo(hostKey);
	}

	public KeyInfo getCertificate() {
		return certificate;
	}

	public String getCompression() {
		return compression;
	}

	public void setCompression(String value) {
		checkNotConnected("Compression");
		compression = (value == null) ? "" : value;
	}

	public String getEncryption() {
		return encryption;
	}

	public void setEncryption(String value) {
		checkNotConnected("Encryption");
		encryption = (value == null) ? "" : value;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String value) {
		language = (value == null) ? "" : value;
	}

	public String getKeyExchange() {
		return keyExchange;
	}

	public void setKeyExchange(String value) {
		checkNotConnected("KeyExchange");
		keyExchange = (value == null) ? "" : value;
	}

	public String getMacAlgorithms() {
		return macAlgorithms;
	}

	public void setMacAlgorithms(String value) {
		checkNotConnected("MacAlgorithms");
		macAlgorithms = (value == null) ? "" : value;
	}

	public String getHostKeyAlgorithms() {
		return hostKeyAlgorithms;
	}

	public void setHostKeyAlgorithms(String value) {
		checkNotConnected("HostKeyAlgorithms");
		hostKeyAlgorithms = (value == null) ? "" : value;
	}

	public void setCompressionLevel(String algorithm, int level) {
		if (level < 0 || level > 9)
			throw new ProtocolException(201, "Value out of range.");
		settings.put("compression_level", Integer.toString(level));
		if (algorithm != null && algorithm.length() > 0)
			setCompression(algorithm);
	}

	public void setClientVersion(String clientVersion) {
		checkNotConnected("ClientVersion");
		this.clientVersion = clientVersion;
	}

	public String getSetting(String name) {
		if (name == null)
			throw new ProtocolException(201, "Setting name can't be null.");
		if (name.equalsIgnoreCase("ServerVersion"))
			return transport == null ? "" : transport.getServerVersion();
		if (name.equalsIgnoreCase("ClientVersion"))
			return transport == null ? (clientVersion == null ? "" : clientVersion) : transport.getClientVersion();
		if (name.equalsIgnoreCase("ServerFingerprint")) {
			HostKey key = (transport == null) ? null : transport.getHostKey();
			return key == null ? "" : key.getFingerPrint(new JSch());
		}
		Object value = settings.get(name);
		if (value instanceof byte[])
			return new String((byte[]) value, StandardCharsets.UTF_8);
		return value == null ? "" : value.toString();
	}

	public String getSettingText(String name) {
		return getSetting(name);
	}

	public void setSettingText(String name, String value) {
		settings.put(name, value);
		if (transport != null)
			transport.setConfig(name, value);
	}

	public void setSettingInt(String name, int value) {
		setSettingText(name, Integer.toString(value));
	}

	public byte[] getSettingBytes(String name) {
		Object value = settings.get(name);
		if (value instanceof byte[])
			return (byte[]) value;
		return getSetting(name).getBytes(StandardCharsets.UTF_8);
	}

	public void setSettingBytes(String name, byte[] value) {
		settings.put(name, value);
	}

	public void setRawSetting(String name, byte[] value) {
		settings.put(name, value == null ? null : new String(value, StandardCharsets.ISO_8859_1));
	}

	public void setIndexedSetting(String name, int index, byte[] value) {
		settings.put(name + "[" + index + "]", value);
	}

	public String encodeToText(byte[] data) {
		return data == null ? "" : Base64.getEncoder().encodeToString(data);
	}

	public String encodeWithCharset(byte[] data, String charset) {
		return data == null ? "" : new String(data, Charset.forName(charset));
	}

	public byte[] decodeWithCharset(byte[] data, String charset) {
		return transformBytes(data, charset, "UTF-8");
	}

	public byte[] transformBytes(byte[] data, String fromCharset, String toCharset) {
		if (data == null)
			return new byte[0];
		return new String(data, Charset.forName(fromCharset)).getBytes(Charset.forName(toCharset));
	}

	public boolean isConnected() {
		return transport != null && transport.isConnected();
	}

	public boolean isFlowControlSupported() {
		return !"no".equalsIgnoreCase(getSetting("FlowControl"));
	}

	public int getSendMode() {
		String mode = getSetting("SendMode");
		return mode.length() == 0 ? 0 : Integer.parseInt(mode);
	}

	/**
	 * Opens the transport and authenticates with the configured method.
	 */
	public void connect() {
		if (isConnected())
			return;
		if (host.length() == 0)
			throw new ProtocolException(211, "No host specified.");
		try {
			JSch jsch = new JSch();
			if (authMethod == 3)
				addIdentity(jsch);
			transport = jsch.getSession(username, host, port);
			transport.setPassword(password);
			transport.setUserInfo(new Prompter());
			transport.setConfig("StrictHostKeyChecking", "no");
			transport.setConfig("PreferredAuthentications", authMethodName());
			applyList("cipher.s2c", encryption);
			applyList("cipher.c2s", encryption);
			applyList("kex", keyExchange);
			applyList("mac.s2c", macAlgorithms);
			applyList("mac.c2s", macAlgorithms);
			applyList("server_host_key", hostKeyAlgorithms);
			String zip = compression.replace("zlib", "zlib@openssh.com,zlib");
			transport.setConfig("compression.s2c", zip.length() == 0 ? "none" : zip);
			transport.setConfig("compression.c2s", zip.length() == 0 ? "none" : zip);
			for (Map.Entry<String, Object> e : settings.entrySet()) {
				if (e.getValue() instanceof String)
					transport.setConfig(e.getKey(), (String) e.getValue());
			}
			if (clientVersion != null && clientVersion.length() > 0)
				transport.setClientVersion(clientVersion);
			Proxy proxy = createProxy();
			if (proxy != null)
				transport.setProxy(proxy);
			transport.setTimeout(readTimeout * 1000);
			transport.connect(connectTimeout * 1000);
			firewall.setConnected(true);
			verifyHostKey();
			raiseStatus(0, "Connected to " + host + ":" + port + " (" + transport.getServerVersion() + ")");
		} catch (JSchException e) {
			transport = null;
			throw new ProtocolException(e, 273, "SSH connection failed: " + e.getMessage());
		}
	}

	/**
	 * JSch signs in while it connects, so this connects when not yet connected.
	 */
	public void authenticate() {
		connect();
	}

	/**
	 * Starts a "session" channel; the server opens it with its first request.
	 */
	public void openChannel() {
		addChannel(new SshChannel2(this, "session", "session"), null);
	}

	/**
	 * Opens a channel of the given type and returns it.
	 */
	public SshChannel2 openChannel(String type) {
		SshChannel2 channel = new SshChannel2(this, type, type);
		addChannel(channel, null);
		return channel;
	}

	/**
	 * Opens a direct-tcpip channel from origHost:origPort to remoteHost:remotePort and returns the
	 * name it is kept under in getOptions().
	 */
	public String openTunnel(String origHost, int origPort, String remoteHost, int remotePort) {
		SshChannel tunnel = new SshChannel(this, "tunnel" + (++tunnelCount), "direct-tcpip");
		tunnel.setHost(remoteHost);
		tunnel.setPort(remotePort);
		tunnel.setLabel(origHost + ":" + origPort);
		addChannel(tunnel, new Object[] { origHost, Integer.valueOf(origPort) });
		options.put(tunnel.getChannelName(), tunnel);
		return tunnel.getChannelName();
	}

	/**
	 * Forwards bindAddress:listenPort to host:targetPort, through the server when remote is set.
	 */
	public void addPortForward(String bindAddress, String host, int listenPort, int targetPort, boolean remote, String label) {
		requireConnected();
		try {
			if (remote) {
				transport.setPortForwardingR(bindAddress, listenPort, host, targetPort);
			} else {
				transport.setPortForwardingL(bindAddress, listenPort, host, targetPort);
			}
			raiseStatus(0, "Port forward " + (label == null ? "" : label) + " " + bindAddress + ":" + listenPort + " -> " + host + ":" + targetPort);
		} catch (JSchException e) {
			throw new ProtocolException(e, 274, "Port forward failed: " + e.getMessage());
		}
	}

	/**
	 * A "session" channel is opened on the server by its first request (see sendChannelRequest);
	 * any other type is opened at once.
	 */
	public void addChannel(SshChannel2 channel, Object[] args) {
		requireConnected();
		if ("session".equals(channel.getChannelType())) {
			lastChannel = channel;
			return;
		}
		openTransport(channel, channel.getChannelType(), args, null);
	}

	/**
	 * Asks for a pseudo-terminal on a session channel; it is applied when the channel is opened.
	 */
	public void requestPty(SshChannel2 channel, String type, int width, int height, boolean usePixel, byte[] modes) {
		synchronized (ptyRequests) {
			ptyRequests.put(channel, new Object[] { type, Integer.valueOf(width), Integer.valueOf(height), Boolean.valueOf(usePixel), modes });
		}
	}

	/**
	 * Opens a session channel with its request: "exec" runs the command given as argument,
	 * "shell" starts a shell, "subsystem" starts the named subsystem.
	 */
	public void sendChannelRequest(SshChannel2 channel, String request, String argument) {
		requireConnected();
		if ("exec".equals(request)) {
			openTransport(channel, "exec", null, argument);
		} else if ("shell".equals(request)) {
			openTransport(channel, "shell", null, null);
		} else if ("subsystem".equals(request)) {
			openTransport(channel, "subsystem", null, argument);
		} else {
			throw new ProtocolException(278, "Unsupported channel request " + request + ".");
		}
	}

	private void openTransport(SshChannel2 channel, String type, Object[] args, String argument) {
		try {
			Channel c = transport.openChannel(type);
			if (c instanceof ChannelExec)
				((ChannelExec) c).setCommand(argument);
			else if (c instanceof com.jcraft.jsch.ChannelSubsystem)
				((com.jcraft.jsch.ChannelSubsystem) c).setSubsystem(argument);
			Object[] pty;
			synchronized (ptyRequests) {
				pty = ptyRequests.remove(channel);
			}
			if (pty != null) {
				boolean usePixel = ((Boolean) pty[3]).booleanValue();
				int w = ((Integer) pty[1]).intValue();
				int h = ((Integer) pty[2]).intValue();
				if (c instanceof ChannelExec) {
					ChannelExec exec = (ChannelExec) c;
					exec.setPty(true);
					exec.setPtyType((String) pty[0], usePixel ? 0 : w, usePixel ? 0 : h, usePixel ? w : 0, usePixel ? h : 0);
					if (pty[4] != null)
						exec.setTerminalMode((byte[]) pty[4]);
				} else if (c instanceof ChannelShell) {
					ChannelShell shell = (ChannelShell) c;
					shell.setPty(true);
					shell.setPtyType((String) pty[0], usePixel ? 0 : w, usePixel ? 0 : h, usePixel ? w : 0, usePixel ? h : 0);
					if (pty[4] != null)
						shell.setTerminalMode((byte[]) pty[4]);
				}
			}
			if (c instanceof ChannelDirectTCPIP) {
				SshChannel tunnel = (SshChannel) channel;
				ChannelDirectTCPIP direct = (ChannelDirectTCPIP) c;
				direct.setHost(tunnel.getHost());
				direct.setPort(tunnel.getPort());
				if (args != null && args.length >= 2) {
					direct.setOrgIPAddress((String) args[0]);
					direct.setOrgPort(((Integer) args[1]).intValue());
				}
			}
			InputStream in = c.getInputStream();
			InputStream err = c.getExtInputStream();
			c.connect(connectTimeout * 1000);
			channel.setChannelInfo(c.getId(), Integer.MAX_VALUE, 32768);
			synchronized (transports) {
				transports.put(channel, c);
				outputs.put(channel, c.getOutputStream());
			}
			MapUtil.put(byId, "" + c.getId(), channel);
			lastChannel = channel;
			startReader(channel, in, err, c);
		} catch (JSchException | IOException e) {
			throw new ProtocolException(e, 275, "Cannot open channel: " + e.getMessage());
		}
	}

	public void detachChannel(SshChannel2 channel) {
		Channel c;
		synchronized (transports) {
			c = transports.remove(channel);
			outputs.remove(channel);
		}
		synchronized (ptyRequests) {
			ptyRequests.remove(channel);
		}
		byId.remove("" + channel.getChannelId());
		options.remove(channel.getChannelName());
		if (c != null)
			c.disconnect();
	}

	/**
	 * Data from the server reaches the channel's own handler, else the event handler.
	 */
	public void onChannelPacket(SshChannel2 channel, PacketBuffer3 packet) {
		byte[] data = packet.readRemaining();
		PacketBuffer3 message = new PacketBuffer3();
		message.writeInt(data.length);
		message.writeBytes(data);
		message.flip();
		onChannelData(channel, message);
	}

	/**
	 * The buffer holds the data as an SSH string: its length, then its bytes.
	 */
	protected void onChannelData(SshChannel2 channel, PacketBuffer3 buffer) {
		if (channel instanceof Session) {
			((Session) channel).onRead(buffer);
		} else if (handler != null) {
			handler.putBytes(channel.getChannelName(), buffer.readBytes());
		}
	}

	/**
	 * The buffer holds the data type code (1 for stderr), then the data as an SSH string.
	 */
	protected void onChannelExtendedData(SshChannel2 channel, PacketBuffer3 buffer) {
		if (channel instanceof Session) {
			((Session) channel).onWrite(buffer);
		} else {
			int type = buffer.readInt();
			if (type == 1 && handler != null)
				handler.putBytesWithKey(channel.getChannelName(), "stderr", buffer.readBytes());
			else if (type != 1)
				reportError(304, "Unexpected channel extended data type: " + type + ".");
		}
	}

	protected void onChannelRequest(SshChannel2 channel, String requestName, PacketBuffer3 buffer, boolean[] wantReply) {
		if (channel instanceof Session) {
			((Session) channel).onNamedEvent(requestName, buffer, wantReply);
		} else {
			wantReply[0] = !(ignoreKeepAlive() && requestName.equals("keepalive@openssh.com"));
		}
	}

	protected void onEof(SshChannel2 channel) {
		raiseStatus(0, "EOF received on channel " + channel.getChannelName());
		MapUtil.wakeAll(channelWaiters);
	}

	/**
	 * Sends raw data on the channel opened last.
	 */
	public void writeRaw(byte[] data) {
		if (lastChannel == null)
			throw new ProtocolException(276, "No channel is open.");
		lastChannel.sendData(data, 0, data.length);
	}

	public void closeChannel() throws ProtocolException {
		if (lastChannel != null) {
			detachChannel(lastChannel);
			lastChannel = null;
		}
	}

	/**
	 * Waits briefly for a channel event; the channel readers deliver events as they arrive.
	 */
	protected void doEvents() {
		MapUtil.waitOn(channelWaiters, 100);
	}

	protected void releaseOperation() {
		operationActive = false;
		MapUtil.wakeAll(channelWaiters);
	}

	protected void completeOperation() {
		releaseOperation();
		onStatus(0, "Operation complete.");
	}

	protected void raiseError(ProtocolException error) {
		reportError(error.getCode(), error.getMessage());
		throw error;
	}

	public void logInfo(String message) {
		if (captureStdout)
			onStdout(0, message);
		else
			raiseStatus(0, message);
	}

	public void onStdout(int code, String message) {
		if (handler != null)
			handler.setStatusMessage(code, message);
	}

	public void onStderr(int code, String message) {
		if (handler != null)
			handler.setErrorMessage(code, message);
	}

	public void onStatus(int code, String message) {
		raiseStatus(code, message);
	}

	public void closeChannels() {
		SshChannel2[] open;
		synchronized (transports) {
			open = transports.keySet().toArray(new SshChannel2[0]);
		}
		for (SshChannel2 channel : open)
			detachChannel(channel);
		lastChannel = null;
	}

	public void disconnect() {
		close();
	}

	protected void clearExecState() {
		trackedException = null;
	}

	protected boolean ignoreKeepAlive() {
		return "true".equalsIgnoreCase(getSetting("IgnoreKeepAlive"));
	}

	public String getCharset() {
		String charset = getSetting("Charset");
		return charset.length() == 0 ? "UTF-8" : charset;
	}

	protected void reportError(int code, String message) {
		if (captureStderr)
			onStderr(code, message);
		else if (handler != null)
			handler.setErrorMessage(code, message);
	}

	/**
	 * A setting read or written by name: a getter returns its value, a setter stores it.
	 */
	protected String handleProperty(PropertyReader propReader) {
		if (propReader.isProperty("OperationTimeout")) {
			if (propReader.isGetter())
				return "" + operationTimeout;
			operationTimeout = propReader.getIntValue();
			return "";
		}
		if (propReader.isGetter())
			return getSetting(propReader.getName());
		setSettingText(propReader.getName(), propReader.getValue());
		return "";
	}

	/**
	 * Carries a channel control message (96 EOF, 97 CLOSE) to the channel it names.
	 */
	public void sendPacket(PacketBuffer3 packet) {
		packet.rewind();
		int type = packet.readByte() & 0xFF;
		int id = packet.readInt();
		SshChannel2 channel = (SshChannel2) byId.get("" + id);
		if (channel == null)
			throw new ProtocolException(276, "No channel with id " + id + ".");
		if (type == 96) {
			try {
				outputOf(channel).close();
			} catch (IOException e) {
				throw new ProtocolException(e, 277, "Cannot send EOF: " + e.getMessage());
			}
		} else if (type == 97) {
			detachChannel(channel);
		} else {
			throw new ProtocolException(278, "Unsupported channel message " + type + ".");
		}
	}

	public void sendImmediate(SshChannel2 channel, byte[] data, int index, int length) {
		try {
			OutputStream out = outputOf(channel);
			out.write(data, index, length);
			out.flush();
			channel.setSentCount(channel.getSentCount() + length);
		} catch (IOException e) {
			throw new ProtocolException(e, 277, "Cannot send channel data: " + e.getMessage());
		}
	}

	/**
	 * Sends in pieces no larger than the channel's packet size allows.
	 */
	public void sendWindowed(SshChannel2 channel, byte[] data, int index, int length) {
		while (length > 0) {
			int n = channel.computeReadLength(length, 32768);
			if (n <= 0)
				throw new ProtocolException(279, "The remote window of channel " + channel.getChannelName() + " is closed.");
			sendImmediate(channel, data, index, n);
			index += n;
			length -= n;
		}
	}

	public void flush() {
		synchronized (transports) {
			for (OutputStream out : outputs.values()) {
				try {
					out.flush();
				} catch (IOException e) {
					throw new ProtocolException(e, 277, "Cannot flush channel: " + e.getMessage());
				}
			}
		}
	}

	public void close() {
		closeChannels();
		if (transport != null) {
			transport.disconnect();
			transport = null;
			raiseStatus(0, "Disconnected from " + host + ".");
		}
		firewall.setConnected(false);
	}

	public void reset() {
		close();
		settings.clear();
		options.clear();
		channels.clear();
		byId.clear();
		remoteBanner = "";
		privateKey = new KeyInfo(null);
		certificate = new KeyInfo(null);
	}

	public void dispose() {
		close();
	}

	private void checkNotConnected(String name) {
		if (!initializing && isConnected())
			throw new ProtocolException(211, "Cannot change " + name + " while connected.");
	}

	private void requireConnected() {
		if (!isConnected())
			throw new ProtocolException(212, "Not connected.");
	}

	private OutputStream outputOf(SshChannel2 channel) {
		synchronized (transports) {
			OutputStream out = outputs.get(channel);
			if (out == null)
				throw new ProtocolException(276, "Channel " + channel.getChannelName() + " is not open.");
			return out;
		}
	}

	private void raiseStatus(int code, String message) {
		if (handler != null && logging)
			handler.setStatusMessage(code, message);
	}

	private String authMethodName() {
		switch (authMethod) {
			case 0: return "none";
			case 3: return "publickey";
			case 4: return "keyboard-interactive";
			case 5: return "gssapi-with-mic";
			default: return "password,keyboard-interactive";
		}
	}

	/**
	 * Keeps, in the given order, the algorithms of a comma-separated list that JSch knows.
	 */
	private void applyList(String key, String list) {
		StringBuilder kept = new StringBuilder();
		for (String name : list.split(",")) {
			name = name.trim();
			if (name.length() > 0 && JSch.getConfig(name) != null) {
				if (kept.length() > 0)
					kept.append(',');
				kept.append(name);
			}
		}
		if (kept.length() > 0)
			transport.setConfig(key, kept.toString());
	}

	private void addIdentity(JSch jsch) throws JSchException {
		byte[] key = privateKey.getBytes();
		if (key == null || key.length == 0)
			throw new ProtocolException(280, "No private key set for public key authentication.");
		String pass = privateKey.getPassword();
		jsch.addIdentity("key", key, null, pass == null || pass.length() == 0 ? null : pass.getBytes(StandardCharsets.UTF_8));
	}

	private Proxy createProxy() {
		FirewallSettings fw = firewall;
		if (!fw.isFirewallEnabledFlag() || fw.getType() == 0 || fw.getHost().length() == 0)
			return null;
		switch (fw.getType()) {
			case 1: {
				ProxyHTTP p = new ProxyHTTP(fw.getHost(), fw.getPort());
				if (fw.getUser().length() > 0)
					p.setUserPasswd(fw.getUser(), fw.getPassword());
				return p;
			}
			case 2:
			case 10: {
				ProxySOCKS4 p = new ProxySOCKS4(fw.getHost(), fw.getPort());
				if (fw.getUser().length() > 0)
					p.setUserPasswd(fw.getUser(), fw.getPassword());
				return p;
			}
			case 3: {
				ProxySOCKS5 p = new ProxySOCKS5(fw.getHost(), fw.getPort());
				if (fw.getUser().length() > 0)
					p.setUserPasswd(fw.getUser(), fw.getPassword());
				return p;
			}
			default:
				throw new ProtocolException(201, "Unsupported firewall type " + fw.getType() + ".");
		}
	}

	/**
	 * Hands the server's host key to the event handler, which may refuse it by clearing
	 * accept[0]. A host key blob set on getCertificate() must match the server's.
	 */
	private void verifyHostKey() {
		HostKey key = transport.getHostKey();
		byte[] blob = Base64.getDecoder().decode(key.getKey());
		String fingerprint = key.getFingerPrint(new JSch());
		boolean[] accept = new boolean[] { true };
		byte[] expected = certificate.blob;
		if (certificate.explicitBlob && expected != null && expected.length > 0 && !java.util.Arrays.equals(expected, blob))
			accept[0] = false;
		if (handler != null)
			handler.putEncryptedBytes(key.getType(), fingerprint, blob, accept);
		if (!accept[0]) {
			close();
			throw new ProtocolException(281, "Server host key rejected: " + fingerprint);
		}
	}

	/**
	 * Reads the channel's data, and its stderr on a second thread, until the server closes it;
	 * then reports the exit status and EOF.
	 */
	private void startReader(final SshChannel2 channel, final InputStream in, final InputStream err, final Channel c) {
		if (err != null) {
			Thread errReader = new Thread(new Runnable() {
				public void run() {
					pump(channel, err, true);
				}
			}, "ssh-channel-stderr-" + channel.getChannelName());
			errReader.setDaemon(true);
			errReader.start();
		}
		Thread reader = new Thread(new Runnable() {
			public void run() {
				pump(channel, in, false);
				if (c.getExitStatus() >= 0) {
					PacketBuffer3 status = new PacketBuffer3();
					status.writeInt(c.getExitStatus());
					status.flip();
					onChannelRequest(channel, "exit-status", status, new boolean[1]);
				}
				onEof(channel);
			}
		}, "ssh-channel-" + channel.getChannelName());
		reader.setDaemon(true);
		reader.start();
	}

	private void pump(SshChannel2 channel, InputStream in, boolean extended) {
		byte[] buf = new byte[32768];
		try {
			int n;
			while ((n = in.read(buf)) >= 0) {
				byte[] data = new byte[n];
				System.arraycopy(buf, 0, data, 0, n);
				if (extended) {
					PacketBuffer3 message = new PacketBuffer3();
					message.writeInt(1);
					message.writeInt(n);
					message.writeBytes(data);
					message.flip();
					onChannelExtendedData(channel, message);
				} else {
					channel.dispatchFixedPackets(data);
				}
			}
		} catch (IOException e) {
			if (trackedException == null)
				trackedException = e;
			reportError(282, "Channel " + channel.getChannelName() + ": " + e.getMessage());
		}
	}

	/**
	 * Answers the transport's prompts from the configured password and records the banner.
	 */
	private class Prompter implements UserInfo, UIKeyboardInteractive {
		public String getPassphrase() {
			return privateKey.getPassword();
		}

		public String getPassword() {
			return password;
		}

		public boolean promptPassword(String message) {
			return password.length() > 0;
		}

		public boolean promptPassphrase(String message) {
			return true;
		}

		public boolean promptYesNo(String message) {
			return false;
		}

		public void showMessage(String message) {
			remoteBanner = message;
		}

		public String[] promptKeyboardInteractive(String destination, String name, String instruction, String[] prompt, boolean[] echo) {
			String[] responses = new String[prompt.length];
			for (int i = 0; i < prompt.length; i++)
				responses[i] = password;
			if (handler != null)
				handler.onChallenge(name, instruction, destination, responses, false);
			return responses;
		}
	}

	/**
	 * A private key or host key as SshClient reports it: the key material and its description.
	 */
	public static class KeyInfo {
		private final Certificate2 source;
		private byte[] bytes;
		private byte[] blob;
		private boolean explicitBlob = false;
		private String password = "";
		private String alias = "";
		private String comment = "";
		private String curve = "";
		private String usage = "";
		private String owner = "";
		private String signature = "";
		private int typeCode = 0;
		private int version = 0;

		KeyInfo(Certificate2 source) {
			this.source = source;
			if (source != null && !source.isEmpty()) {
				PublicKey pub = source.getPublicKey();
				this.blob = pub == null ? null : pub.getEncoded();
				this.bytes = source.hasPrivateKey()
						? ("-----BEGIN PRIVATE KEY-----\n" + Base64.getMimeEncoder().encodeToString(source.getPrivateKey().getEncoded())
								+ "\n-----END PRIVATE KEY-----\n").getBytes(StandardCharsets.US_ASCII)
						: source.getEncoded();
			}
		}

		public String getPath() {
			return source == null ? "" : source.getSubject();
		}

		public byte[] getBytes() {
			return bytes;
		}

		public void setBytes(byte[] bytes) {
			this.bytes = bytes;
		}

		public String getPassword() {
			return password;
		}

		public String getAlias() {
			return alias;
		}

		public void setAlias(String alias) {
			this.alias = alias;
		}

		public String getAlgorithm() {
			PublicKey pub = publicKey();
			return pub == null ? "" : pub.getAlgorithm();
		}

		public String getFingerprint() {
			return blob == null ? "" : "SHA256:" + Base64.getEncoder().withoutPadding().encodeToString(digest("SHA-256", blob));
		}

		public String getComment() {
			return comment;
		}

		public void setComment(String comment) {
			this.comment = comment;
		}

		public String getPublicKey() {
			return blob == null ? "" : Base64.getEncoder().encodeToString(blob);
		}

		public String getFormatName() {
			PublicKey pub = publicKey();
			return pub == null ? "" : pub.getFormat();
		}

		public String getEncryption() {
			return isEncrypted() ? "ENCRYPTED" : "";
		}

		public boolean isEncrypted() {
			return bytes != null && new String(bytes, StandardCharsets.ISO_8859_1).contains("ENCRYPTED");
		}

		public String getHash() {
			return blob == null ? "" : ByteUtil.toHex(digest("MD5", blob));
		}

		public String getCurve() {
			return curve;
		}

		public void setCurve(String curve) {
			this.curve = curve;
		}

		public String getFormat() {
			return getFormatName();
		}

		public int getBits() {
			PublicKey pub = publicKey();
			if (pub instanceof RSAPublicKey)
				return ((RSAPublicKey) pub).getModulus().bitLength();
			if (pub instanceof ECPublicKey)
				return ((ECPublicKey) pub).getParams().getCurve().getField().getFieldSize();
			return 0;
		}

		public String getLabel() {
			return alias.length() > 0 ? alias : getPath();
		}

		public String getDigest() {
			return blob == null ? "" : ByteUtil.toHex(digest("SHA-1", blob));
		}

		public byte[] getBlob() {
			return blob;
		}

		public void setBlob(byte[] blob) {
			this.blob = blob;
			this.explicitBlob = true;
		}

		public String getUsage() {
			return usage;
		}

		public void setUsage(String usage) {
			this.usage = usage;
		}

		public int getTypeCode() {
			return typeCode;
		}

		public void setTypeCode(int typeCode) {
			this.typeCode = typeCode;
		}

		public String getOwner() {
			return owner;
		}

		public void setOwner(String owner) {
			this.owner = owner;
		}

		public String getPurpose() {
			return usage;
		}

		public String getPublicData() {
			return getPublicKey();
		}

		public String getPrivateData() {
			return (source != null && source.hasPrivateKey()) ? Base64.getEncoder().encodeToString(source.getPrivateKey().getEncoded()) : "";
		}

		public String getParams() {
			PublicKey pub = publicKey();
			return pub instanceof ECPublicKey ? ((ECPublicKey) pub).getParams().toString() : "";
		}

		public String getSignature() {
			return signature;
		}

		public void setSignature(String signature) {
			this.signature = signature;
		}

		public int getVersion() {
			return version;
		}

		public void setVersion(int version) {
			this.version = version;
		}

		public String getDescription() {
			return getAlgorithm() + " " + getBits() + " " + getFingerprint();
		}

		private PublicKey publicKey() {
			return (source == null || source.isEmpty()) ? null : source.getPublicKey();
		}

		private static byte[] digest(String algorithm, byte[] data) {
			try {
				return MessageDigest.getInstance(algorithm).digest(data);
			} catch (java.security.NoSuchAlgorithmException e) {
				throw new ProtocolException(e);
			}
		}
	}
}
