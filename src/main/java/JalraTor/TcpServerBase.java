package JalraTor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Hashtable;

import jdk.net.ExtendedSocketOptions;

/**
 * A TCP listener that accepts connections on a port, reads each one on its own thread and hands
 * the events of every connection, under the id it was given, to the subclass.
 */
abstract class TcpServerBase
{
  /**
   * Error code of a send on a connection that is gone.
   */
  public static final int NOT_CONNECTED = 1117;
  /**
   * Error code of a read that failed while the connection was still open; resume(id) reads on.
   */
  public static final int READ_ERROR = 700;

  private final Hashtable<String, TcpConnection> connections = new Hashtable<String, TcpConnection>();
  private ServerSocket serverSocket;
  private Thread acceptThread;
  private int nextId = 0;
  private int listenBacklog = 50;
  private int listeningPort = 3306;
  private int maxConnections = 0;
  private int packetSize = 65536;
  private int outBufferSize = 0;
  private int keepAliveTime = 0;
  private int keepAliveInterval = 0;
  private boolean keepAlive = false;
  private boolean sslAuthenticateClients = false;
  private String sslCipherSuites = "";

  public abstract void logMessage(int level, String tag, String code, String message);

  public abstract void onConnectionFlags(String id, int flag, boolean[] params);

  public abstract void onConnectionOpened(String id, int error, String data);

  public abstract void onConnectionClosed(String id, int result, String code);

  public abstract void onConnectionError(String id, int error, String code);

  public abstract void enqueuePacket(String connectionName, byte[] dataBytes, boolean flags3);

  public abstract void flushSource(String connectionName);

  public abstract void notifyMessage(String connectionName, String text);

  public void setListeningPort(int port)
  {
    this.listeningPort = port;
  }

  public void setListenBacklog(int backlog)
  {
    if (backlog > 0)
    {
      this.listenBacklog = backlog;
    }
  }

  public void setKeepAlive(boolean keepAlive)
  {
    this.keepAlive = keepAlive;
  }

  public void setSslAuthenticateClients(Boolean authenticate)
  {
    this.sslAuthenticateClients = authenticate != null && authenticate.booleanValue();
  }

  public void setSslCipherSuites(String cipherSuites)
  {
    this.sslCipherSuites = cipherSuites == null ? "" : cipherSuites;
  }

  /**
   * Applies a "Name=Value" setting. Unknown names are refused.
   */
  public void applySetting(String setting) throws ExceptionText
  {
    int eq = setting.indexOf('=');
    if (eq <= 0)
    {
      throw new ExceptionText(ErrorFactory4.format("Invalid setting '{0}'.", new Object[]{setting}));
    }
    String name = setting.substring(0, eq).trim();
    String value = setting.substring(eq + 1).trim();
    try
    {
      if (name.equalsIgnoreCase("MaxConnections"))
      {
        this.maxConnections = Integer.parseInt(value);
      }
      else if (name.equalsIgnoreCase("KeepAliveTime"))
      {
        this.keepAliveTime = Integer.parseInt(value);
      }
      else if (name.equalsIgnoreCase("KeepAliveInterval"))
      {
        this.keepAliveInterval = Integer.parseInt(value);
      }
      else if (name.equalsIgnoreCase("OutBufferSize"))
      {
        this.outBufferSize = Integer.parseInt(value);
      }
      else if (name.equalsIgnoreCase("InBufferSize"))
      {
        this.packetSize = Math.max(1, Integer.parseInt(value));
      }
      else if (name.equalsIgnoreCase("SSLAuthenticateClients"))
      {
        this.sslAuthenticateClients = Boolean.parseBoolean(value);
      }
      else if (name.equalsIgnoreCase("SSLEnabledCipherSuites"))
      {
        this.sslCipherSuites = value;
      }
      else
      {
        throw new ExceptionText(ErrorFactory4.format("Unknown setting '{0}'.", new Object[]{name}));
      }
    }
    catch (NumberFormatException e)
    {
      throw new ExceptionText(ErrorFactory4.format("Invalid value for setting '{0}': {1}.", new Object[]{name, value}));
    }
  }

  /**
   * Starts listening on the port when enabled, stops accepting new connections when disabled.
   */
  public synchronized void setEnabled(boolean enabled) throws ExceptionText
  {
    if (enabled == (this.serverSocket != null))
    {
      return;
    }
    if (!enabled)
    {
      closeListener();
      return;
    }
    if (this.sslAuthenticateClients || this.sslCipherSuites.length() > 0)
    {
      throw new ExceptionText(ErrorFactory4.format("SSL connections are not supported by this listener."));
    }
    try
    {
      ServerSocket socket = new ServerSocket();
      socket.setReuseAddress(true);
      socket.bind(new InetSocketAddress(this.listeningPort), this.listenBacklog);
      this.serverSocket = socket;
    }
    catch (IOException e)
    {
      throw new ExceptionText(e);
    }
    this.acceptThread = new Thread(this::acceptLoop, "TcpServer-" + this.serverSocket.getLocalPort());
    this.acceptThread.setDaemon(true);
    this.acceptThread.start();
  }

  public String[] getConnections()
  {
    return this.connections.keySet().toArray(new String[0]);
  }

  public boolean hasConnection(String id)
  {
    return id != null && this.connections.containsKey(id);
  }

  public boolean isConnectionActive(Object id)
  {
    TcpConnection connection = this.connections.get(id);
    return connection != null && !connection.socket.isClosed() && connection.socket.isConnected();
  }

  public String getRemoteHost(Object id)
  {
    TcpConnection connection = this.connections.get(id);
    return connection == null ? "" : connection.socket.getInetAddress().getHostAddress();
  }

  public int getRemotePort(Object id)
  {
    TcpConnection connection = this.connections.get(id);
    return connection == null ? 0 : connection.socket.getPort();
  }

  public int getPacketSize()
  {
    return this.packetSize;
  }

  /**
   * The number of bytes the last send on the connection wrote.
   */
  public int getBytesSent(Object id)
  {
    TcpConnection connection = this.connections.get(id);
    return connection == null ? 0 : connection.lastSent;
  }

  public boolean canSend(Object id)
  {
    return isConnectionActive(id);
  }

  public void waitBriefly()
  {
    try
    {
      Thread.sleep(10);
    }
    catch (InterruptedException e)
    {
      Thread.currentThread().interrupt();
    }
  }

  /**
   * Lets the reader of a connection go on after a read error.
   */
  public void resume(String id)
  {
    TcpConnection connection = this.connections.get(id);
    if (connection != null)
    {
      connection.reading = true;
    }
  }

  /**
   * Writes the bytes to the connection; the write blocks until all of them are sent.
   */
  public void send(Object id, byte[] data, int offset, int length)
  {
    TcpConnection connection = this.connections.get(id);
    if (connection == null || connection.socket.isClosed())
    {
      throw new ChannelException(new ProtocolException(NOT_CONNECTED,
          ErrorFactory4.format("Connection '{0}' is not available.", new Object[]{id})));
    }
    try
    {
      synchronized (connection)
      {
        connection.lastSent = 0;
        connection.output.write(data, offset, length);
        connection.output.flush();
        connection.lastSent = length;
      }
    }
    catch (IOException e)
    {
      throw new ChannelException(new ProtocolException(e, NOT_CONNECTED, e.getMessage()));
    }
  }

  /**
   * Disconnects the connection; its closed event follows from its reader.
   */
  public void closeSession(String id)
  {
    TcpConnection connection = this.connections.get(id);
    if (connection != null)
    {
      closeQuietly(connection.socket);
    }
  }

  /**
   * Stops listening and disconnects every connection.
   */
  public void stop()
  {
    synchronized (this)
    {
      closeListener();
    }
    for (String id : getConnections())
    {
      closeSession(id);
    }
  }

  private void closeListener()
  {
    if (this.serverSocket != null)
    {
      try
      {
        this.serverSocket.close();
      }
      catch (IOException e)
      {
        logMessage(1, "", "", e.getMessage());
      }
      this.serverSocket = null;
    }
  }

  private void acceptLoop()
  {
    ServerSocket listener = this.serverSocket;
    while (listener != null && !listener.isClosed())
    {
      Socket socket;
      try
      {
        socket = listener.accept();
      }
      catch (IOException e)
      {
        if (!listener.isClosed())
        {
          logMessage(0, "", "", e.getMessage());
        }
        continue;
      }
      if (this.maxConnections > 0 && this.connections.size() >= this.maxConnections)
      {
        notifyMessage("", ErrorFactory4.format("Connection from '{0}' refused: the limit of {1} connections is reached.",
            new Object[]{socket.getInetAddress().getHostAddress(), this.maxConnections + ""}));
        closeQuietly(socket);
        continue;
      }
      try
      {
        open(socket);
      }
      catch (IOException e)
      {
        logMessage(0, "", "", e.getMessage());
        closeQuietly(socket);
      }
    }
  }

  private void open(Socket socket) throws IOException
  {
    socket.setTcpNoDelay(true);
    if (this.keepAlive || this.keepAliveTime > 0)
    {
      socket.setKeepAlive(true);
      if (this.keepAliveTime > 0)
      {
        socket.setOption(ExtendedSocketOptions.TCP_KEEPIDLE, Math.max(1, this.keepAliveTime / 1000));
      }
      if (this.keepAliveInterval > 0)
      {
        socket.setOption(ExtendedSocketOptions.TCP_KEEPINTERVAL, Math.max(1, this.keepAliveInterval / 1000));
      }
    }
    if (this.outBufferSize > 0)
    {
      socket.setSendBufferSize(this.outBufferSize);
    }
    String id;
    synchronized (this)
    {
      id = String.valueOf(++this.nextId);
    }
    TcpConnection connection = new TcpConnection(socket);
    this.connections.put(id, connection);
    onConnectionOpened(id, 0, socket.getInetAddress().getHostAddress() + ":" + socket.getPort());
    Thread reader = new Thread(() -> readLoop(id, connection), "TcpConnection-" + id);
    reader.setDaemon(true);
    reader.start();
  }

  private void readLoop(String id, TcpConnection connection)
  {
    int result = 0;
    String code = "";
    try
    {
      // The connection is ready to send once opened: its source sends first.
      flushSource(id);
      byte[] buffer = new byte[this.packetSize];
      while (true)
      {
        int count;
        try
        {
          count = connection.input.read(buffer);
        }
        catch (IOException e)
        {
          if (connection.socket.isClosed())
          {
            break;
          }
          connection.reading = false;
          onConnectionError(id, READ_ERROR, e.getMessage());
          if (!connection.reading)
          {
            result = READ_ERROR;
            code = e.getMessage();
            break;
          }
          continue;
        }
        if (count < 0)
        {
          break;
        }
        if (count > 0)
        {
          enqueuePacket(id, Arrays.copyOf(buffer, count), false);
        }
      }
    }
    catch (RuntimeException e)
    {
      result = 1;
      code = e.getMessage();
      onConnectionError(id, 1, code);
    }
    finally
    {
      closeQuietly(connection.socket);
      this.connections.remove(id);
      onConnectionClosed(id, result, code);
    }
  }

  private static void closeQuietly(Socket socket)
  {
    try
    {
      socket.close();
    }
    catch (IOException e)
    {
      // the socket is gone either way
    }
  }

  static class TcpConnection
  {
    final Socket socket;
    final InputStream input;
    final OutputStream output;
    volatile boolean reading = true;
    volatile int lastSent;

    TcpConnection(Socket socket) throws IOException
    {
      this.socket = socket;
      this.input = socket.getInputStream();
      this.output = socket.getOutputStream();
    }
  }
}
