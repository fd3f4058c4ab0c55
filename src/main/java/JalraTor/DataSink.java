package JalraTor;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The TCP connection base: connects to a remote host or takes over an accepted socket, sends
 * bytes, streams and files, and hands received data to the subclass from a receive thread.
 */
public class DataSink extends TimedSession {

	public static final byte[] LINE_TERMINATOR = CRLF;

	final Object stateLock;
	protected final Object lock;
	protected final Object sendLock = new Object();
	protected Object owner;
	protected Object connectionId;
	protected Thread ownerThread;

	protected String remoteHost = "";
	protected int remotePort = 0;
	protected String localHost = "";
	protected int localPort = 0;
	private int inBufferSize = 65536;

	private Socket socket;
	private InputStream input;
	private OutputStream output;
	private Thread receiveThread;
	private boolean connected = false;
	private boolean connecting = false;
	private boolean receiving = true;
	private int bytesSent = 0;

	public DataSink(Object lock, Object owner) {
		super(lock == null ? new Object() : lock);
		this.stateLock = getSyncObject();
		this.lock = this.stateLock;
		this.owner = owner;
		setMultiplier(60);
	}

	public DataSink(Object lock, Socket socket, Object connectionId) {
		this(lock, (Object) null);
		this.connectionId = connectionId;
		attachSocket(socket);
	}

	public String getRemoteHost() {
		return remoteHost;
	}

	public void setRemoteHost(String host) {
		synchronized (stateLock) {
			if (connected)
				throw new ProtocolException(106, "Operation not allowed while connected.");
			remoteHost = host == null ? "" : host;
		}
	}

	public int getRemotePort() {
		return remotePort;
	}

	public void setRemotePort(int port) {
		if (port < 0 || port > 65535)
			throw new ProtocolException(102, "Invalid port number: " + port);
		synchronized (stateLock) {
			if (connected)
				throw new ProtocolException(106, "Operation not allowed while connected.");
			remotePort = port;
		}
	}

	public String getLocalHost() {
		synchronized (stateLock) {
			if (socket != null && socket.getLocalAddress() != null)
				return socket.getLocalAddress().getHostAddress();
			return localHost;
		}
	}

	public void setLocalHost(String host) throws ProtocolException {
		synchronized (stateLock) {
			localHost = host == null ? "" : host;
		}
	}

	public int getLocalPort() {
		synchronized (stateLock) {
			return socket != null ? socket.getLocalPort() : localPort;
		}
	}

	public void setLocalPort(int port) throws ProtocolException {
		if (port < 0 || port > 65535)
			throw new ProtocolException(102, "Invalid port number: " + port);
		synchronized (stateLock) {
			localPort = port;
		}
	}

	/**
	 * The timeout in seconds, kept as the session's timeout multiplier.
	 */
	public int getTimeout() {
		return getMultiplier();
	}

	public void setTimeout(int timeout) {
		setMultiplier(timeout);
	}

	public int getInBufferSize() {
		return inBufferSize;
	}

	public void setInBufferSize(int size) {
		if (size <= 0)
			throw new ProtocolException(102, "Invalid buffer size: " + size);
		inBufferSize = size;
	}

	public boolean isConnected() {
		synchronized (stateLock) {
			return connected;
		}
	}

	public boolean isConnecting() {
		synchronized (stateLock) {
			return connecting;
		}
	}

	public void setConnected(boolean value) {
		setConnected(value, true);
	}

	/**
	 * True connects to RemoteHost:RemotePort, or starts receiving on an attached socket; false
	 * closes the connection, waiting for the receive thread only when wait is set.
	 */
	public void setConnected(boolean value, boolean wait) {
		if (value) {
			if (socket == null)
				connect(remoteHost, remotePort);
			else
				startReceiving();
		} else {
			disconnect(false, wait);
		}
	}

	public void connect() {
		connect(remoteHost, remotePort);
	}

	public void connect(String host, int port) {
		synchronized (stateLock) {
			if (connected || connecting)
				throw new ProtocolException(106, "Already connected.");
			if (host == null || host.length() == 0)
				throw new ProtocolException(101, "RemoteHost is not set.");
			remoteHost = host;
			remotePort = port;
			connecting = true;
		}
		Socket s = new Socket();
		try {
			if (localHost.length() > 0 || localPort > 0)
				s.bind(localHost.length() > 0 ? new InetSocketAddress(localHost, localPort)
						: new InetSocketAddress(localPort));
			s.connect(new InetSocketAddress(host, port), getMultiplier() * timeoutMillis);
		} catch (IOException ex) {
			synchronized (stateLock) {
				connecting = false;
			}
			try {
				s.close();
			} catch (IOException ignored) {
			}
			ProtocolException pe = new ProtocolException(ex, 100, "Cannot connect to " + host + ":" + port + ": " + ex.getMessage());
			onConnected(pe.getCode(), pe.getMessage());
			throw pe;
		}
		attachSocket(s);
		startReceiving();
	}

	/**
	 * Takes over a socket that is already connected, such as one accepted by a listener.
	 */
	public void attachSocket(Socket s) {
		try {
			synchronized (stateLock) {
				socket = s;
				input = s.getInputStream();
				output = s.getOutputStream();
				remoteHost = s.getInetAddress() == null ? remoteHost : s.getInetAddress().getHostAddress();
				remotePort = s.getPort();
				connecting = true;
			}
		} catch (IOException ex) {
			throw new ProtocolException(ex);
		}
	}

	private void startReceiving() {
		synchronized (stateLock) {
			if (connected)
				return;
			connecting = false;
			connected = true;
			ownerThread = MapUtil.currentThread();
			resetSession();
			receiveThread = newThread(new Runnable() {
				public void run() {
					receiveLoop();
				}
			});
			receiveThread.setDaemon(useDaemonThreads);
		}
		fireConnectionStatus("RemoteConnection", 0, "Remote host connection complete.", "");
		onConnected(0, "OK");
		receiveThread.start();
		fireReadyToSend();
	}

	private void receiveLoop() {
		byte[] buffer = new byte[inBufferSize];
		int code = 0;
		String description = "OK";
		try {
			while (true) {
				synchronized (stateLock) {
					while (connected && !receiving)
						MapUtil.waitOn(stateLock, 100);
					if (!connected)
						return;
				}
				int count = input.read(buffer);
				if (count < 0)
					break;
				byte[] data = new byte[count];
				System.arraycopy(buffer, 0, data, 0, count);
				recordSend(0, data, 0, count);
				synchronized (stateLock) {
					try {
						checkReceiveTimeout(count);
						onDataReceived(data, false);
						handleEvent(2);
					} catch (RuntimeException ex) {
						setError(ex);
						onError(ex instanceof ProtocolException ? ((ProtocolException) ex).getCode() : 1, ex.getMessage());
					}
				}
			}
		} catch (IOException ex) {
			if (!isConnected())
				return;
			code = 100;
			description = ex.getMessage() == null ? "Connection lost." : ex.getMessage();
		}
		closeConnection(code, description);
	}

	void checkReceiveTimeout(int bytesReceived) throws ProtocolException {
		recordTraffic(bytesReceived);
	}

	/**
	 * Wakes the threads waiting on the connection after an event has been handled.
	 */
	void handleEvent(int code) throws ProtocolException {
		MapUtil.signal(stateLock);
	}

	public boolean isReceiving() {
		synchronized (stateLock) {
			return receiving;
		}
	}

	/**
	 * Pauses or resumes reading from the socket; paused data stays in the socket's buffers.
	 */
	public void setReceiving(boolean value) {
		synchronized (stateLock) {
			receiving = value;
			MapUtil.signal(stateLock);
		}
	}

	public void disconnect() throws ProtocolException {
		disconnect(false, true);
	}

	/**
	 * Closes the connection. A graceful close shuts the output down first so the peer reads the
	 * end of the stream; wait joins the receive thread unless it is the calling thread.
	 */
	public void disconnect(boolean abort, boolean wait) throws ProtocolException {
		Thread reader;
		synchronized (stateLock) {
			if (socket == null)
				return;
			reader = receiveThread;
			if (!abort && connected) {
				try {
					socket.shutdownOutput();
				} catch (IOException ignored) {
				}
			}
		}
		closeConnection(0, "OK");
		if (wait && reader != null && reader != Thread.currentThread()) {
			try {
				reader.join(getMultiplier() == 0 ? 0 : getMultiplier() * timeoutMillis);
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
			}
		}
	}

	private void closeConnection(int code, String description) {
		boolean wasConnected;
		synchronized (stateLock) {
			if (socket == null)
				return;
			wasConnected = connected;
			connected = false;
			connecting = false;
			try {
				socket.close();
			} catch (IOException ignored) {
			}
			socket = null;
			input = null;
			output = null;
			receiveThread = null;
			MapUtil.signal(stateLock);
		}
		if (wasConnected) {
			onDisconnected(code, description);
			handleEvent(3);
		}
	}

	/**
	 * Writes all of data; getBytesSent gives the count. A write that fails part way throws
	 * code 135 with the count of bytes that got out.
	 */
	public void writeBytes(byte[] data) {
		writeBytes(data, 0, data.length);
	}

	public void writeBytes(byte[] data, int offset, int length) {
		OutputStream out;
		synchronized (stateLock) {
			if (!connected)
				throw new ProtocolException(107, "Not connected.");
			out = output;
			bytesSent = 0;
		}
		int chunk = inBufferSize;
		try {
			for (int pos = 0; pos < length; pos += chunk) {
				int n = Math.min(chunk, length - pos);
				out.write(data, offset + pos, n);
				bytesSent += n;
			}
			out.flush();
		} catch (IOException ex) {
			throw new ProtocolException(ex, bytesSent > 0 ? 135 : 100, ex.getMessage());
		}
		recordSend(1, data, offset, length);
		recordTraffic(length);
	}

	public int getBytesSent() {
		return bytesSent;
	}

	public void sendBytes(byte[] data) {
		synchronized (sendLock) {
			writeBytes(data);
		}
	}

	public void write(byte[] data, int offset, int length) {
		synchronized (sendLock) {
			writeBytes(data, offset, length);
		}
	}

	public void writeBuffer(byte[] data, int offset, int length) {
		write(data, offset, length);
	}

	public void sendStream(InputStream stream) {
		byte[] buffer = new byte[inBufferSize];
		synchronized (sendLock) {
			try {
				int count;
				while ((count = stream.read(buffer)) > 0)
					writeBytes(buffer, 0, count);
			} catch (IOException ex) {
				throw new ProtocolException(ex);
			}
		}
	}

	public void sendFile(String fileName) {
		InputStream stream;
		try {
			stream = new FileInputStream(fileName);
		} catch (IOException ex) {
			throw new ProtocolException(ex, 120, "Cannot open file " + fileName + ": " + ex.getMessage());
		}
		try {
			sendStream(stream);
		} finally {
			try {
				stream.close();
			} catch (IOException ignored) {
			}
		}
	}

	/**
	 * Waits briefly for the receive thread, raising any error it has recorded.
	 */
	public void processEvents() throws ProtocolException {
		waitShort();
	}

	public void doEvents() throws ProtocolException {
		processEvents();
	}

	public void reset() {
		disconnect(true, true);
		synchronized (stateLock) {
			remoteHost = "";
			remotePort = 0;
			localHost = "";
			localPort = 0;
			receiving = true;
			inBufferSize = 65536;
			currentError = null;
		}
		setMultiplier(60);
	}

	/**
	 * The TLS layer's server certificate, passed on to fireServerAuthentication.
	 */
	public void transferBytes(byte[] certEncoded, String subject, String issuer, String status, boolean[] accept) {
		fireServerAuthentication(certEncoded, subject, issuer, status, accept);
	}

	/**
	 * The TLS layer's status text, passed on to fireStatus.
	 */
	public void writeString(String message) {
		fireStatus(message);
	}

	public void reportError(ProtocolException ex, Object source, Object target) {
		setError(ex);
		onError(ex.getCode(), ex.getMessage());
	}

	public void onConnected(int statusCode, String description) {
	}

	public void onDisconnected(int statusCode, String description) {
	}

	public void onDataReceived(byte[] data, boolean endOfLine) {
	}

	public void fireReadyToSend() {
	}

	public void fireConnectionStatus(String event, int statusCode, String description, String extra) {
	}

	public void fireStatus(String message) {
	}

	public void fireServerAuthentication(byte[] certEncoded, String subject, String issuer, String status, boolean[] accept) {
	}
}
