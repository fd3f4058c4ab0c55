/*
 * UDP endpoint that opens a datagram socket on setActive(true), sends through one reusable
 * DatagramPacket and runs a background ReceiveLoop that hands each datagram to a PacketListener.
 * Sends and setting changes synchronize on the shared syncObject; state is 1 when inactive and 2
 * when active. Local address, local port, UseConnection and ShareLocalPort can change only while
 * inactive, whereas buffer sizes, and for unconnected sockets the remote address and port, also
 * apply to a live socket. processConfig exposes the same settings as named string properties.
 */
package JalraTor;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class UdpConnection extends TimedSession {

  /**
   * 1 means inactive and 2 means active; isActive and every guard compare against 2.
   */
  private int state = 1;

  private PacketListener eventSink;

  private DatagramSocket socket = null;
  private DatagramPacket packet;

  private ReceiveLoop receiver;

  private String remoteHost = "";
  private int remotePort = 0;
  private String localHost = "";
  private int localPort = 0;

  private int inBufferSize = 2048;
  private int outBufferSize = 2048;
  private boolean acceptData = true;
  private boolean useConnection = false;
  private boolean absoluteTimeout = false;

  private int maxPacketSize = 2048;

  protected int logLevel = 1;

  private boolean shareLocalPort = false;
  private boolean keepSocketActive = false;

  /**
   * Set true only when setRemoteHost resolves a name while active; every setRemoteHost call clears
   * it first.
   */
  private boolean remoteHostResolved = false;

  /**
   * For subclasses that handle received datagrams themselves: no event sink, and a lock of its own.
   */
  public UdpConnection() {
    this(null, new Object());
  }

  /**
   * The listener is taken from engineClass only if it implements PacketListener; otherwise
   * received datagrams and errors are not forwarded.
   */
  public UdpConnection(Object engineClass, Object syncObj) {
    super(syncObj);
    if (engineClass instanceof PacketListener) {
      eventSink = (PacketListener) engineClass;
    }
  }

  public void initialize() {
    resetState();
  }

  /**
   * Restores every field to its initializer value and drops the references to any socket, packet
   * and receiver.
   */
  protected void resetState() {
    state = 1;
    socket = null;
    packet = null;
    receiver = null;

    remoteHost = "";
    remotePort = 0;
    localHost = "";
    localPort = 0;

    inBufferSize = 2048;
    outBufferSize = 2048;
    acceptData = true;
    useConnection = false;
    absoluteTimeout = false;

    maxPacketSize = 2048;

    shareLocalPort = false;
    keepSocketActive = false;

    remoteHostResolved = false;
  }

  @Override
  protected String processConfig(PropertyReader entry) throws ProtocolException {
    if (entry.matches("QOSFlags")) {
      if (entry.isRead()) {
        return getQosFlagsInternal() + "";
      } else {
        setQosFlagsInternal(entry.getInt());
        return "";
      }
    }

    if (entry.matches("ShareLocalPort")) {
      if (entry.isRead()) {
        return isShareLocalPort() + "";
      } else {
        setShareLocalPort(entry.getBoolean());
        return "";
      }
    }

    if (entry.matches("UseConnection")) {
      if (entry.isRead()) {
        return isUseConnection() + "";
      } else {
        setUseConnection(entry.getBoolean());
        return "";
      }
    }

    if (entry.matches("MaxPacketSize")) {
      if (entry.isRead()) {
        return getMaxPacketSize() + "";
      } else {
        setMaxPacketSize(entry.getInt());
        return "";
      }
    }

    if (entry.matches("InBufferSize")) {
      if (entry.isRead()) {
        return getInBufferSize() + "";
      } else {
        setInBufferSize(entry.getInt());
        return "";
      }
    }

    if (entry.matches("OutBufferSize")) {
      if (entry.isRead()) {
        return getOutBufferSize() + "";
      } else {
        setOutBufferSize(entry.getInt());
        return "";
      }
    }

    if (entry.matches("AbsoluteTimeout")) {
      return "";
    }

    if (entry.matches("SocketHandle")) {
      if (entry.isRead()) {
        return getSocket() + "";
      } else {
        setSocket(entry.getValue());
        return "";
      }
    }

    if (entry.matches("TimeToLive")) {
      if (entry.isRead()) {
        return getTimeToLiveInternal() + "";
      } else {
        setTimeToLiveInternal(entry.getInt());
        return "";
      }
    }

    if (entry.matches("KeepSocketActive")) {
      if (entry.isRead()) {
        // Unlike the other boolean properties, which return Java's "true"/"false", this one
        // returns "True" or "False".
        return keepSocketActive ? "True" : "False";
      } else {
        keepSocketActive = entry.getBoolean();
        return "";
      }
    }

    if (entry.matches("LocalHost")) {
      if (entry.isRead()) {
        return getLocalHost();
      } else {
        setLocalHost(entry.getValue());
        return "";
      }
    }

    if (entry.matches("LocalPort")) {
      if (entry.isRead()) {
        return getLocalPort() + "";
      } else {
        setLocalPort(entry.getInt());
        return "";
      }
    }

    if (entry.matches("LogLevel")) {
      if (entry.isRead()) {
        return getLogLevel() + "";
      } else {
        setLogLevel(entry.getInt());
        return "";
      }
    }

    if (entry.matches("AcceptData")) {
      if (entry.isRead()) {
        return isAcceptData() + "";
      } else {
        setAcceptData(entry.getBoolean());
        return "";
      }
    }

    // Write-only: the value is converted to bytes and sent at once, so a non-empty value needs an
    // active connection.
    if (entry.matches("DataToSend") && !entry.isRead()) {
      sendData(ByteUtil.toBytes(entry.getValue()));
      return "";
    }

    return super.processConfig(entry);
  }

  public void setSocket(Object newSocket) throws ProtocolException {
    socket = (DatagramSocket) newSocket;
  }

  public Object getSocket() {
    return socket;
  }

  public void sendData(byte[] buffer) throws ProtocolException {
    sendPayload(buffer);
  }

  public int getTimeToLiveInternal() {
    return 0;
  }

  public void setTimeToLiveInternal(int newVal) throws ProtocolException {
    throw new ProtocolException(702, "SetTimeToLive not yet implemented.");
  }

  public int getQosFlagsInternal() {
    return 0;
  }

  public void setQosFlagsInternal(int newVal) throws ProtocolException {
    throw new ProtocolException(702, "SetQOSFlags not yet implemented.");
  }

  public void activate() {
    setActive(true);
  }

  public void deactivate() {
    setActive(false);
  }

  /**
   * Activating an active connection throws code 104; deactivating an inactive one does nothing.
   */
  public void setActive(boolean newVal) throws ProtocolException {
    synchronized (syncObject) {
      if (newVal) {
        if (state == 2) {
          throw new ProtocolException(104, "Control is already Active.");
        }

        openSocket();
      } else {
        if (state == 2) {
          closeSocket();
        }
      }
    }
  }

  public boolean isActive() {
    return (state == 2);
  }

  /**
   * state moves to 2 only after the socket exists and the receive thread has started; on an
   * IOException everything is torn down and the error is rethrown as a ProtocolException.
   */
  private void openSocket() throws ProtocolException {
    try {
      createSocket();

      receiver = new ReceiveLoop(useDaemonThreads);
      receiver.start();

      state = 2;
    } catch (IOException t) {
      closeSocket();
      throw new ProtocolException(t);
    }
  }

  /**
   * Any existing socket is closed first, which also lets the receive thread rebuild the socket; an
   * empty localHost passes a null address to platformBridge.
   */
  private void createSocket() throws IOException {
    if (socket != null) {
      socket.close();
      socket = null;
    }

    InetAddress address = (localHost.length() == 0) ? null :
                          InetAddress.getByName(localHost);

    InetAddress destAddress = InetAddress.getByName(remoteHost);

    socket = platformBridge.createDatagramSocket(address, localPort, shareLocalPort);
    // The requested ShareLocalPort is replaced by what the platform reports for the new socket, so
    // reading it back shows the real setting.
    shareLocalPort = platformBridge.supportsSocketReuse(socket);
    // The 100 ms timeout makes receive return regularly, so the receive loop rechecks the buffer
    // size between waits.
    socket.setSoTimeout(100);

    // With UseConnection the socket is connected to one peer and remotePort must be non-zero;
    // without it each send goes to the packet's address and port.
    if (useConnection) {
      if (remotePort == 0) {
        throw new ProtocolException(116, "RemotePort can't be zero. Please specify a valid service port number.");
      }

      platformBridge.connectDatagramSocket(socket, destAddress, remotePort);
    }

    // Set the values of SocketOutBufferSize and SocketInBufferSize options
    platformBridge.setDatagramSendBuffer(socket, outBufferSize);
    platformBridge.setDatagramReceiveBuffer(socket, inBufferSize);

    // Create the packet used for sending.
    packet = new DatagramPacket(EMPTY_BYTES, 0, destAddress, remotePort);
  }

  /**
   * state drops to 1 first; the loop's flag is cleared, and closing the socket makes a blocked
   * receive fail, after which the loop sees running false and ends.
   */
  private void closeSocket() {
    state = 1;

    if (receiver != null) {
      receiver.stop();
      receiver = null;
    }

    if (socket != null) {
      socket.close();
    }

    socket = null;
    packet = null;
  }

  /**
   * UseConnection, MaxPacketSize, ShareLocalPort, LocalHost and LocalPort can change only while
   * inactive; each setter rejects an active change with its own code.
   */
  public void setUseConnection(boolean newVal) throws ProtocolException {
    synchronized (syncObject) {
      if (state == 2) {
        throw new ProtocolException(117, "Cannot change UseConnection while control is Active.");
      }

      useConnection = newVal;
    }
  }


  public boolean isUseConnection() {
    return useConnection;
  }

  /**
   * While holding deliveries back, the receive loop rechecks this flag at least every 100 ms.
   */
  public void setAcceptData(boolean newVal) {
    synchronized (syncObject) {
      acceptData = newVal;
      MapUtil.wakeAll(syncObject);
    }
  }

  public boolean isAcceptData() {
    return acceptData;
  }

  public void setMaxPacketSize(int newVal) throws ProtocolException {
    synchronized (syncObject) {
      if (state == 2) {
        throw new ProtocolException(112, "Cannot change the MaxPacketSize while control is Active.");
      }

      maxPacketSize = newVal;
    }
  }

  public int getMaxPacketSize() {
    return maxPacketSize;
  }

  /**
   * A null buffer or zero length is ignored rather than rejected; otherwise the connection must be
   * active, and holding the lock keeps the shared packet from being retargeted mid-send.
   */
  public void sendFrame(byte[] buffer, int index, int length) throws ProtocolException {
    if (buffer == null || length == 0) return;

    synchronized (syncObject) {
      if (state != 2) {
        throw new ProtocolException(109, "Control must be Active for this operation.");
      }

      try {
        platformBridge.setPacketData(packet, buffer, index, length);
        socket.send(packet);
        recordTraffic(length);

      } catch (IOException t) {
        throw new ProtocolException(t);
      }
    }
  }

  /**
   * Empty arrays are ignored here as well, before sendFrame is called.
   */
  public void sendPayload(byte[] buffer) throws ProtocolException {
    if (buffer == null || buffer.length == 0) return;
    sendFrame(buffer, 0, buffer.length);
  }

  public boolean isShareLocalPort() {
    return shareLocalPort;
  }

  public void setShareLocalPort(boolean newVal) throws ProtocolException {
    synchronized (syncObject) {
      if (state == 2) {
        throw new ProtocolException(113, "Cannot change ShareLocalPort option while the control is Active.");
      }

      shareLocalPort = newVal;
    }
  }

  /**
   * While active, the new size goes to the live socket first and is stored only if that succeeds;
   * the receive loop applies it before its next receive.
   */
  public void setInBufferSize(int newVal) throws ProtocolException {
    synchronized (syncObject) {
      if (state == 2) {
        try {
          platformBridge.setDatagramReceiveBuffer(socket, newVal);
        } catch (SocketException t) {
          throw new ProtocolException(t);
        }
      }

      inBufferSize = newVal;
    }
  }

  public int getInBufferSize() {
    return inBufferSize;
  }

  public void setOutBufferSize(int newVal) throws ProtocolException {
    synchronized (syncObject) {
      if (state == 2) {
        try {
          platformBridge.setDatagramSendBuffer(socket, newVal);
        } catch (SocketException t) {
          throw new ProtocolException(t);
        }
      }

      outBufferSize = newVal;
    }
  }

  public int getOutBufferSize() {
    return outBufferSize;
  }

  @Override
  public void setLogLevel(int newVal) {
    logLevel = newVal;
  }

  @Override
  public int getLogLevel() {
    return logLevel;
  }

  public void setLocalHost(String newVal) throws ProtocolException {
    synchronized (syncObject) {
      if (state == 2) {
        throw new ProtocolException(107, "Cannot change the LocalHost while control is Active.");
      }

      localHost = (newVal != null) ? newVal : "";
    }
  }

  /**
   * While active this reports the socket's actual bound address, which can differ from the
   * configured LocalHost.
   */
  public String getLocalHost() {
    synchronized (syncObject) {
      if (state == 2) {
        return socket.getLocalAddress().getHostAddress();
      }

      return localHost;
    }
  }

  public void setLocalPort(int newVal) throws ProtocolException {
    synchronized (syncObject) {
      if (state == 2) {
        throw new ProtocolException(106, "Cannot change the LocalPort while control is Active.");
      }

      localPort = newVal;
    }
  }

  /**
   * While active the socket's bound port is returned instead of the configured value.
   */
  public int getLocalPort() {
    synchronized (syncObject) {
      if (state == 2) {
        return socket.getLocalPort();
      }

      return localPort;
    }
  }

  /**
   * Calls setRemoteHost with the stored host unless the last setRemoteHost call already resolved
   * it onto a live packet.
   */
  public void resolveRemoteHost() {
    if (!remoteHostResolved) setRemoteHost(remoteHost);
  }

  /**
   * Null is stored as "". While active and unconnected, the name is resolved now and the send
   * packet retargeted, and an unknown host throws with remoteHost unchanged; while inactive the
   * name is only stored and gets resolved when the socket is created.
   */
  public void setRemoteHost(String newVal) throws ProtocolException {
    synchronized (syncObject) {
      remoteHostResolved = false;

      if (newVal == null) newVal = "";

      if (state == 2) {
        if (useConnection) {
          throw new ProtocolException(114, "Cannot change the RemoteHost when control is Active.");
        }

        try {
          packet.setAddress(InetAddress.getByName(newVal));
          remoteHostResolved = true;
        } catch (UnknownHostException t) {
          throw new ProtocolException(t);
        }
      }

      remoteHost = newVal;
    }
  }

  public String getRemoteHost() {
    return remoteHost;
  }

  public String getConfiguredRemoteHost() {
    return remoteHost;
  }

  /**
   * While active this is the resolved address held by the send packet, such as a numeric IP in
   * place of a host name.
   */
  public String getActualRemoteHost() {
    return (state == 2) ? packet.getAddress().getHostAddress() : remoteHost;
  }

  /**
   * While active and unconnected the send packet is retargeted at once; a connected socket rejects
   * the change with code 115.
   */
  public void setRemotePort(int newVal) throws ProtocolException {
    synchronized (syncObject) {
      if (state == 2) {
        if (useConnection) {
          throw new ProtocolException(115, "You cannot change the RemotePort when control is Active.");
        }

        packet.setPort(newVal);
      }

      remotePort = newVal;
    }
  }

  public int getRemotePort() {
    return remotePort;
  }

  /**
   * Called by the receive loop while it holds syncObject, so a slow listener holds up every setter
   * and send.
   */
  public void notifyReceived(byte[] buffer, String remoteHost, int remotePort) {
    if (eventSink != null) {
      eventSink.onPacket(buffer, remoteHost, remotePort);
    }
  }

  @Override
  public void onError(int errorCode, String description) {
    if (eventSink != null) {
      eventSink.onError(errorCode, description);
    }
  }

  @Override
  void interruptWait() {
    synchronized (syncObject) {
      super.interruptWait();
      try {
        setActive(false);
      } catch (ProtocolException err) {
        // Ignore errors closing socket.
      }
    }
  }

  /**
   * Receive thread: takes a snapshot of the socket and buffer size under the lock, then loops
   * receiving datagrams, copying each one out and delivering it under the lock. It ends only when
   * it finds running false after a delivery or after a failed receive.
   */
  class ReceiveLoop implements Runnable {

    private boolean running = true;
    /**
     * The thread is created together with the loop but runs only after start; the constructor sets
     * its daemon flag first.
     */
    private Thread thread = SettingsBase.newThread(this);

    public ReceiveLoop(boolean daemon) {
      thread.setDaemon(daemon);
    }

    public void start() {
      thread.start();
    }

    /**
     * Only clears the flag; the loop notices after its next delivery or failed receive, and
     * closeSocket causes such a failure by closing the socket.
     */
    void stop() {
      running = false;
      MapUtil.wakeAll(syncObject);
    }

    @Override
    public void run() {
      int currentInBufferSize;
      byte[] newBuffer;
      DatagramPacket workPacket;
      DatagramSocket engine;

      synchronized (syncObject) {
        // Exits before receiving if stop ran before this thread got the lock.
        if (!running) return;

        currentInBufferSize = inBufferSize;
        newBuffer = new byte[inBufferSize];
        workPacket = new DatagramPacket(newBuffer, inBufferSize);
        engine = socket;
      }

      for (;;) {
        try {
          synchronized (syncObject) {
            // A smaller size only shortens the packet length over the existing array; a larger one
            // needs a new array.
            if (inBufferSize < currentInBufferSize) {
              workPacket.setLength(inBufferSize);
            } else if (inBufferSize > currentInBufferSize) {
              workPacket.setData(new byte[inBufferSize]);
              currentInBufferSize = inBufferSize;
            }
          }

          engine.receive(workPacket);

          // The copy frees workPacket's array for the next receive, while the listener keeps its
          // own bytes.
          byte[] data = new byte[workPacket.getLength()];
          System.arraycopy(workPacket.getData(), 0, data, 0, data.length);

          recordTraffic(data.length);
          // receive shrinks the packet length to the datagram's size, so the length is restored;
          // otherwise the next datagram would be cut to that size.
          workPacket.setLength(currentInBufferSize);

          synchronized (syncObject) {
            // Hold delivery while AcceptData is off.
            while (running && !acceptData) {
              try {
                syncObject.wait(100);
              } catch (InterruptedException err) {
                // Ignore exception.
              }
            }

            // A datagram is still delivered if stop ran during the wait, and the loop then
            // returns.
            notifyReceived(data, workPacket.getAddress().getHostAddress(), workPacket.getPort());

            if (!running) return;
          }
        } catch (InterruptedIOException t) {
          // ignore
        } catch (IOException t) {
          // Receive timeouts arrive as InterruptedIOException and are skipped above; any other
          // failure ends the loop once it is stopped and is otherwise reported to the listener.
          synchronized (syncObject) {
            if (!running) return;

            ProtocolException err = new ProtocolException(t);
            onError(err.getErrorCode(), err.getMessage());

            // With KeepSocketActive, a closed socket is rebuilt and the loop switches to the new
            // one; if rebuilding fails, the loop keeps the old socket.
            if (isSocketClosedError(err)) {
              try {
                createSocket();
                engine = socket;
              } catch (IOException e) {
                // Ignore exceptions occurring during socket creation.
              }
            }
          }
        }
      }
    }

    /**
     * Matches only when KeepSocketActive is set and the error has code 700 with the message
     * "System error: socket closed", compared ignoring case.
     */
    private boolean isSocketClosedError(ProtocolException t) {
      return keepSocketActive && t.getErrorCode() == 700 &&
             t.getMessage().equalsIgnoreCase("System error: socket closed");
    }
  }
}
