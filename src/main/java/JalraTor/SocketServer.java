package JalraTor;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;

/**
 * TCP server that keeps one connection object for each accepted socket, keyed by its connection
 * id. A connection reports its events here under that id (ProtocolConnection2 does so), and they
 * reach the server's own events: a connection request (onBlock), connected, data, ready to send,
 * disconnected and error. Subclasses may create their own connection objects in createConnection.
 */
abstract class SocketServer extends DataSink {
  private final Hashtable connections = new Hashtable();
  private int lastConnectionId = 0;
  private ServerSocket serverSocket = null;

  SocketServer(Object owner, Object options) {
    super(null, owner);
  }

  public boolean isListening() {
    synchronized (stateLock) {
      return serverSocket != null;
    }
  }

  /**
   * Binds LocalHost:LocalPort (all interfaces when LocalHost is empty, a free port when LocalPort
   * is 0) and accepts connections on a thread of its own until set to false.
   */
  public void setListening(boolean value) throws ProtocolException {
    ServerSocket server;
    synchronized (stateLock) {
      server = serverSocket;
      serverSocket = null;
    }
    if (server != null) {
      try {
        server.close();
      } catch (IOException ignored) {
      }
    }
    if (!value) {
      return;
    }
    try {
      server = new ServerSocket();
      String host = getLocalHost();
      server.bind(host.length() == 0 ? new InetSocketAddress(getLocalPort())
          : new InetSocketAddress(host, getLocalPort()));
    } catch (IOException ex) {
      throw new ProtocolException(ex);
    }
    synchronized (stateLock) {
      serverSocket = server;
      localPort = server.getLocalPort();
    }
    final ServerSocket listener = server;
    Thread acceptThread = newThread(new Runnable() {
      public void run() {
        acceptLoop(listener);
      }
    });
    acceptThread.setDaemon(useDaemonThreads);
    acceptThread.start();
  }

  private void acceptLoop(ServerSocket listener) {
    while (!listener.isClosed()) {
      Socket sock;
      try {
        sock = listener.accept();
      } catch (IOException ex) {
        return;
      }
      try {
        if (!handleSocket(sock)) {
          sock.close();
        }
      } catch (Exception ex) {
        try {
          sock.close();
        } catch (IOException ignored) {
        }
        onError(0, "Listening error: " + ProtocolException.describe(ex));
      }
    }
  }

  /**
   * The connection object for an accepted socket; by default one that reports its events here
   * unchanged.
   */
  protected DataSink createConnection(Socket s, String connectionId) {
    return new ProtocolConnection2(this, s, null, connectionId);
  }

  public Hashtable getConnections() {
    return connections;
  }

  public Object getConnection(String connectionId) {
    return MapUtil.get(connections, connectionId);
  }

  /**
   * The request may be refused through accept[0]; an accepted socket gets the next connection id
   * and starts receiving at once.
   */
  protected boolean handleSocket(Socket sock) {
    boolean[] accept = { true };
    onBlock(sock.getInetAddress().getHostAddress(), sock.getPort(), accept);
    if (!accept[0]) {
      return false;
    }
    String connectionId = String.valueOf(++lastConnectionId);
    DataSink connection = createConnection(sock, connectionId);
    MapUtil.put(connections, connectionId, connection);
    connection.setConnected(true, false);
    return true;
  }

  @Override
  public void processEvents() throws ProtocolException {
    super.processEvents();
    checkTimeouts((int) (System.currentTimeMillis() / 1000));
  }

  /**
   * Runs on each processEvents; a subclass checks the deadlines of its connections here.
   */
  void checkTimeouts(int currentTime) throws ProtocolException {
  }

  public void sendMessage(Object connectionId, int code, String description) {
    onConnected((String) connectionId, code, description);
  }

  public void flushState(String connectionId) {
    onReadyToSend(connectionId);
  }

  public void sendRow(Object connectionId, byte[] data, boolean endOfLine) {
    onData((String) connectionId, data, endOfLine);
  }

  public void sendWarning(Object connectionId, int code, String description) {
    connections.remove(connectionId);
    onDisconnected((String) connectionId, code, description);
  }

  public void sendInfo(Object connectionId, int code, String description) {
    fireError((String) connectionId, code, description);
  }

  public void sendResultMeta(String connectionId, byte[] certEncoded, String subject, String issuer, String status,
      boolean[] accept) {
  }

  public void sendString(String connectionId, String message) {
  }

  public void writeTable(String connectionId, String name, String schema, int[] types, String[] columns,
      String[] values, String[] formats) {
  }

  protected void onBlock(String remoteHost, int remotePort, boolean[] accept) {
  }

  protected void onConnected(String connectionId, int code, String description) {
  }

  protected void onData(String connectionId, byte[] data, boolean endOfLine) {
  }

  protected void onReadyToSend(String connectionId) {
  }

  protected void onDisconnected(String connectionId, int code, String description) {
  }

  public void fireError(String connectionId, int code, String description) {
  }
}
