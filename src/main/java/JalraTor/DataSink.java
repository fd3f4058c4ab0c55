package JalraTor;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * The TCP connection base: connects to a remote host or takes over an accepted socket, sends
 * bytes, streams and files, and hands received data to the subclass from a receive thread, whole
 * or split into lines. TLS start modes: 0 automatic and 1 implicit handshake on connect, 2
 * explicit (the subclass calls startHandshake), 3 none.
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
	private int writeBufferSize = 65536;
	private int connectTimeout = 0;
	private int idleTimeout = 0;
	private boolean useIPv6 = false;
	private int defaultPort = 0;
	private int expectedCount = 0;
	private boolean lineMode = false;
	private byte[] eol = LINE_TERMINATOR;
	private final ByteQueue lineBuffer = new ByteQueue();

	private int tlsMode = 3;
	/**
	 * How far an explicit TLS start has come on the current connection; 0 on each new one.
	 */
	protected int startStage = 0;
	private Certificate2 certificate;
	private KeyManager[] keyManagers;
	private SSLContext sslContext;

	private Socket socket;
	private InputStream input;
	private OutputStream output;
	private Thread receiveThread;
	private boolean connected = false;
	private boolean connecting = false;
	private boolean pending = false;
	private boolean receiving = true;
	private boolean sending = false;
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

	/**
	 * The size of the chunks that writes hand to the socket.
	 */
	public int getWriteBufferSize() {
		return writeBufferSize;
	}

	/**
	 * Seconds allowed for the TCP connect; 0 uses the timeout.
	 */
	public int getConnectTimeout() {
		return connectTimeout;
	}

	/**
	 * Seconds of silence from the peer that a protocol tolerates; 0 for no limit.
	 */
	public int getIdleTimeout() {
		return idleTimeout;
	}

	/**
	 * Whether host names resolve to an IPv6 address where the host has one.
	 */
	public boolean useIPv6() {
		return useIPv6;
	}

	/**
	 * Each later piece of received data carries at most count bytes, until the count is changed;
	 * 0 hands data on as it comes.
	 */
	public void expectBytes(int count) {
		expectedCount = count < 0 ? 0 : count;
	}

	public void setDefaultPort(int port) {
		if (port < 0 || port > 65535)
			throw new ProtocolException(102, "Invalid port number: " + port);
		defaultPort = port;
	}

	/**
	 * In line mode received data reaches onDataIn one line at a time, without the EOL, with
	 * endOfLine set; data longer than InBufferSize without an EOL is handed on unterminated.
	 */
	public void setLineMode(boolean value) {
		synchronized (stateLock) {
			lineMode = value;
			if (!value)
				flushLines(false);
		}
	}

	public void setEol(byte[] value) {
		synchronized (stateLock) {
			eol = value == null ? EMPTY_BYTES : value;
		}
	}

	/**
	 * The TLS start mode: 0 automatic, 1 implicit, 2 explicit, 3 none.
	 */
	public int getTlsMode() {
		return tlsMode;
	}

	/**
	 * True when the handshake runs as soon as the TCP connection stands.
	 */
	public boolean isSslEnabled() {
		return tlsMode == 0 || tlsMode == 1;
	}

	public Certificate2 getCertificate() {
		return certificate;
	}

	public void setCertificate(Certificate2 value) {
		certificate = value;
		keyManagers = null;
		sslContext = null;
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
			if (port == 0)
				port = defaultPort;
			remoteHost = host;
			remotePort = port;
			connecting = true;
		}
		Socket s = new Socket();
		try {
			if (localHost.length() > 0 || localPort > 0)
				s.bind(localHost.length() > 0 ? new InetSocketAddress(localHost, localPort)
						: new InetSocketAddress(localPort));
			InetSocketAddress address = useIPv6 ? new InetSocketAddress(MapUtil.resolveAddress(host, true), port)
					: new InetSocketAddress(host, port);
			s.connect(address, connectTimeout > 0 ? connectTimeout * 1000 : getMultiplier() * timeoutMillis);
		} catch (IOException ex) {
			synchronized (stateLock) {
				connecting = false;
			}
			try {
				s.close();
			} catch (IOException ignored) {
			}
			ProtocolException pe = new ProtocolException(ex, 100, "Cannot connect to " + host + ":" + port + ": " + ex.getMessage());
			fireConnected(pe.getCode(), pe.getMessage());
			throw pe;
		}
		attachSocket(s);
		if (isSslEnabled()) {
			try {
				startHandshake(0);
			} catch (ProtocolException pe) {
				closeConnection(pe.getCode(), pe.getMessage());
				fireConnected(pe.getCode(), pe.getMessage());
				throw pe;
			}
		}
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
				startStage = 0;
				pending = false;
			}
		} catch (IOException ex) {
			throw new ProtocolException(ex);
		}
		onRemoteConnected(s);
	}

	/**
	 * Runs the TLS handshake over the connection, as the client for role 0 and as the server
	 * otherwise, and carries on over the TLS streams. It is called before data flows, from
	 * onConnected or from the receive thread.
	 */
	public void startHandshake(int role) throws ProtocolException {
		Socket plain;
		synchronized (stateLock) {
			plain = socket;
		}
		if (plain == null)
			throw new ProtocolException(107, "Not connected.");
		if (plain instanceof SSLSocket)
			return;
		if (role != 0 && keyManagers == null) {
			if (certificate == null)
				throw new ProtocolException(282, "A valid certificate is required for the TLS server.");
			loadCertificate();
		}
		if (sslContext == null)
			initSsl(getKeyManagers(), getTrustManagers());
		try {
			SSLSocket ssl = (SSLSocket) sslContext.getSocketFactory().createSocket(plain, remoteHost, remotePort, true);
			ssl.setUseClientMode(role == 0);
			ssl.startHandshake();
			synchronized (stateLock) {
				socket = ssl;
				input = ssl.getInputStream();
				output = ssl.getOutputStream();
			}
			fireLog(2, "TLS handshake complete: " + ssl.getSession().getProtocol() + ", " + ssl.getSession().getCipherSuite() + ".", "Info");
		} catch (IOException ex) {
			throw new ProtocolException(ex, 273, "TLS handshake failed: " + ProtocolException.describe(ex));
		}
	}

	/**
	 * Builds the key managers from the certificate and its private key.
	 */
	public void loadCertificate() throws ProtocolException {
		if (certificate == null || !certificate.hasPrivateKey())
			throw new ProtocolException(282, "The certificate has no private key.");
		try {
			Certificate2[] chain = certificate.getChain();
			java.security.cert.Certificate[] certs = new java.security.cert.Certificate[chain.length];
			for (int i = 0; i < chain.length; i++)
				certs[i] = chain[i].getX509Certificate();
			char[] password = new char[0];
			KeyStore store = KeyStore.getInstance("PKCS12");
			store.load(null, password);
			store.setKeyEntry("identity", certificate.getPrivateKey(), password, certs);
			KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			factory.init(store, password);
			keyManagers = factory.getKeyManagers();
		} catch (Exception ex) {
			throw new ProtocolException(ex, 282, "Cannot load the certificate: " + ProtocolException.describe(ex));
		}
	}

	public KeyManager[] getKeyManagers() {
		return keyManagers;
	}

	/**
	 * The platform's trusted roots; a server certificate they refuse goes to
	 * fireServerAuthentication, which may accept it.
	 */
	public TrustManager[] getTrustManagers() throws ProtocolException {
		try {
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init((KeyStore) null);
			TrustManager[] managers = factory.getTrustManagers();
			for (int i = 0; i < managers.length; i++)
				if (managers[i] instanceof X509TrustManager)
					managers[i] = new ServerTrust((X509TrustManager) managers[i]);
			return managers;
		} catch (Exception ex) {
			throw new ProtocolException(ex, 273, "Cannot load the trusted roots: " + ProtocolException.describe(ex));
		}
	}

	public void initSsl(KeyManager[] keys, TrustManager[] trust) throws ProtocolException {
		try {
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(keys, trust, null);
			sslContext = context;
		} catch (Exception ex) {
			throw new ProtocolException(ex, 273, "Cannot initialize TLS: " + ProtocolException.describe(ex));
		}
	}

	private class ServerTrust implements X509TrustManager {
		private final X509TrustManager platform;

		ServerTrust(X509TrustManager platform) {
			this.platform = platform;
		}

		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			platform.checkClientTrusted(chain, authType);
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			try {
				platform.checkServerTrusted(chain, authType);
			} catch (CertificateException ex) {
				boolean[] accept = new boolean[] { false };
				fireServerAuthentication(chain[0].getEncoded(), chain[0].getSubjectX500Principal().getName(),
						chain[0].getIssuerX500Principal().getName(), ex.getMessage() == null ? "" : ex.getMessage(), accept);
				if (!accept[0])
					throw ex;
			}
		}

		public X509Certificate[] getAcceptedIssuers() {
			return platform.getAcceptedIssuers();
		}
	}

	private void startReceiving() {
		synchronized (stateLock) {
			if (connected)
				return;
		}
		if (isSslEnabled() && !(socket instanceof SSLSocket)) {
			try {
				startHandshake(1);
			} catch (ProtocolException pe) {
				closeConnection(pe.getCode(), pe.getMessage());
				throw pe;
			}
		}
		synchronized (stateLock) {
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
		fireConnected(0, "OK");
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
						updateFlags();
						deliver(data);
						handleEvent(2);
					} catch (RuntimeException ex) {
						setError(ex);
						fireError(ex instanceof ProtocolException ? ((ProtocolException) ex).getCode() : 1, ex.getMessage());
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

	/**
	 * Hands received data on in pieces of at most the expected count while one is set, else
	 * whole, or in line mode line by line; an unfinished line waits for the next data unless it
	 * outgrows InBufferSize.
	 */
	private void deliver(byte[] data) {
		int pos = 0;
		while (expectedCount > 0 && pos < data.length) {
			int n = Math.min(expectedCount, data.length - pos);
			byte[] piece = new byte[n];
			System.arraycopy(data, pos, piece, 0, n);
			pos += n;
			onDataIn(piece, false);
		}
		if (pos == data.length)
			return;
		if (pos > 0) {
			byte[] rest = new byte[data.length - pos];
			System.arraycopy(data, pos, rest, 0, rest.length);
			data = rest;
		}
		if (!lineMode || eol.length == 0) {
			onDataIn(data, false);
			return;
		}
		lineBuffer.append(data);
		int end;
		while (lineMode && eol.length > 0 && (end = lineBuffer.indexOf(eol)) >= 0) {
			byte[] line = lineBuffer.copyBytes(0, end);
			lineBuffer.remove(0, end + eol.length);
			onDataIn(line, true);
		}
		if (!lineMode || eol.length == 0 || lineBuffer.size() >= inBufferSize)
			flushLines(false);
	}

	private void flushLines(boolean endOfLine) {
		if (lineBuffer.size() == 0)
			return;
		byte[] rest = lineBuffer.toByteArray();
		lineBuffer.clear();
		onDataIn(rest, endOfLine);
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

	/**
	 * Marks a request sent on the connection whose reply has not come yet; a subclass sets it
	 * when it sends one and clears it when the reply is in. Each new connection starts clear.
	 */
	public void setPending(boolean value) {
		synchronized (stateLock) {
			pending = value;
		}
	}

	public boolean isPending() {
		synchronized (stateLock) {
			return pending;
		}
	}

	/**
	 * True while connected with a request pending.
	 */
	public boolean isAwaitingReply() {
		synchronized (stateLock) {
			return connected && isPending();
		}
	}

	/**
	 * Runs before each piece of received data is handed on, so that a subclass can set up how it
	 * takes the data, such as from isAwaitingReply.
	 */
	public void updateFlags() {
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
			synchronized (stateLock) {
				flushLines(false);
			}
			fireDisconnected(code, description);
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
			sending = true;
		}
		int chunk = writeBufferSize;
		try {
			for (int pos = 0; pos < length; pos += chunk) {
				int n = Math.min(chunk, length - pos);
				out.write(data, offset + pos, n);
				bytesSent += n;
				reportProgress(n);
			}
			out.flush();
		} catch (IOException ex) {
			throw new ProtocolException(ex, bytesSent > 0 ? 135 : 100, ex.getMessage());
		} finally {
			synchronized (stateLock) {
				sending = false;
			}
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

	public void sendBytes(byte[] data, int attempts) {
		sendBytes(data, 0, data.length, attempts);
	}

	/**
	 * Sends the range, making up to attempts tries: a write that fails part way (code 135) is
	 * taken up again from the first byte that did not get out.
	 */
	public void sendBytes(byte[] data, int offset, int length, int attempts) {
		synchronized (sendLock) {
			int done = 0;
			for (int attempt = 1; ; attempt++) {
				try {
					writeBytes(data, offset + done, length - done);
					return;
				} catch (ProtocolException ex) {
					if (ex.getCode() != 135 || attempt >= attempts)
						throw ex;
					done += bytesSent;
					waitShort();
				}
			}
		}
	}

	/**
	 * The data a subclass hands over to be sent.
	 */
	public void sendData(byte[] data) {
		sendBytes(data);
	}

	/**
	 * True while connected and no write is under way.
	 */
	public boolean isReadyToSend() {
		synchronized (stateLock) {
			return connected && !sending;
		}
	}

	/**
	 * True from the moment a socket is attached until the connection closes.
	 */
	public boolean isAlive() {
		synchronized (stateLock) {
			return socket != null;
		}
	}

	/**
	 * True connects, or starts on an attached socket; false drops the connection at once
	 * without waiting for the receive thread.
	 */
	public void setActive(boolean value) {
		if (value) {
			if (!isConnected())
				setConnected(true, false);
		} else {
			disconnect(true, false);
		}
	}

	/**
	 * Starts an operation: the timeout clock restarts and an error left from an earlier one is
	 * cleared.
	 */
	public void beginOperation() {
		resetSession();
	}

	/**
	 * Prepares a listen: the timeout clock restarts and a stale error is cleared.
	 */
	protected void beforeListen() {
		synchronized (stateLock) {
			currentError = null;
		}
		resetSession();
	}

	public void pause(int millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
			throw new ProtocolException(301, "Interrupted.");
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
		initDefaults();
	}

	/**
	 * Restores every setting to its default.
	 */
	protected void initDefaults() {
		synchronized (stateLock) {
			remoteHost = "";
			remotePort = 0;
			localHost = "";
			localPort = 0;
			receiving = true;
			inBufferSize = 65536;
			writeBufferSize = 65536;
			connectTimeout = 0;
			idleTimeout = 0;
			useIPv6 = false;
			defaultPort = 0;
			expectedCount = 0;
			lineMode = false;
			eol = LINE_TERMINATOR;
			lineBuffer.clear();
			tlsMode = 3;
			certificate = null;
			keyManagers = null;
			sslContext = null;
			currentError = null;
		}
		setMultiplier(60);
	}

	/**
	 * Drops the connection, waiting for the receive thread when wait is set, and lets go of the
	 * resources held.
	 */
	public void release(boolean wait) {
		disconnect(true, wait);
		releaseResources();
	}

	public void dispose() throws ProtocolException {
		release(true);
	}

	protected void releaseResources() {
		closeRecordFile();
		synchronized (stateLock) {
			lineBuffer.clear();
			keyManagers = null;
			sslContext = null;
		}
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

	/**
	 * Hands an error that the caller has already handled on to onError(Exception).
	 */
	public void fireException(Exception ex) {
		onError(ex);
	}

	public void onError(Exception ex) {
		reportError(ex);
	}

	public void reportError(Exception ex) {
	}

	public void reportError(ProtocolException ex, Object source, Object target) {
		setError(ex);
		fireError(ex.getCode(), ex.getMessage());
	}

	public void fireConnected(int statusCode, String description) {
		onConnected(statusCode, description);
	}

	public void fireDisconnected(int statusCode, String description) {
		onDisconnected(statusCode, description);
	}

	public void fireError(int statusCode, String description) {
		onError(statusCode, description);
	}

	public void fireLog(int level, String message, String logType) {
		onLog(level, message, logType);
	}

	public void onDataIn(byte[] data, boolean endOfLine) {
		onDataReceived(data, endOfLine);
	}

	public void onConnected(int statusCode, String description) {
	}

	public void onDisconnected(int statusCode, String description) {
	}

	public void onDataReceived(byte[] data, boolean endOfLine) {
	}

	public void onLog(int level, String message, String logType) {
	}

	/**
	 * The TCP connection stands; TLS and the connected event follow.
	 */
	protected void onRemoteConnected(Object socket) {
	}

	/**
	 * A chunk of the given size has been written.
	 */
	public void reportProgress(int count) {
	}

	public void onSslChanged() {
	}

	protected void dispatchEvents() {
		MapUtil.signal(stateLock);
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
