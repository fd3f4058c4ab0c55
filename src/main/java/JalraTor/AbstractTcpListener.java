package JalraTor;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

abstract class AbstractTcpListener extends DataSink {
  // The worker thread for listening and accepting connections.
  public Thread listenerThread = null;
  // Private socket that is listening.
  private ServerSocket serverSocket = null;

  /**
   * The name is inverted: true means exclusive binding, and the socket's own reuse flag is set to
   * the opposite.
   */
  protected boolean reuseAddress = true;	// When true, the port is bound exclusively (address reuse is off)
  protected int backlog = 0;				// Max clients that can back up on the server
  protected boolean listening = false;		// Represents the local listener status
  /**
   * When no LocalHost is set, getLocalHost returns the default host instead of an empty string.
   */
  protected boolean allowLocalPortFallback = false; // Report the default host when no LocalHost is set
  protected boolean fallbackOnEmpty = false; // Retry creating the socket when no LocalHost is set
  private String bindHost = "";
  private int bindPort = -1;

  AbstractTcpListener(Object lockObj, Object sockOwner) {
    super(lockObj, sockOwner);
  }

  AbstractTcpListener(Object sockOwner) {
    this(null, sockOwner);
  }	

  /// <summary>
  /// Get or set internal options.
  /// </summary>
  @Override
  protected String processConfig(PropertyReader opt) {
    String res = "";
    // BindExclusively maps directly to reuseAddress, while ShareLocalPort is its inverse. Both
    // options change the same field.
    if (opt.isNamed("BindExclusively"))
      if (opt.isGet()) {
        res = ((Boolean) isReuseAddress()).toString();
      } else {
        setReuseAddress(opt.getBooleanValue());
      }
    else if (opt.isNamed("ShareLocalPort"))
      if (opt.isGet()) {
        res = isReuseAddress() ? "false" : "true";
      } else {
        setReuseAddress(!opt.getBooleanValue());
      }
    else
      res = super.processConfig(opt);
    return res;
  }

  /// <summary>
  /// Override to detect when the port if changed.  We can't
  /// allow this unless we are not listening.
  /// </summary>
  /// <param name="port"></param>
  @Override
  public void setLocalPort(int port) throws ProtocolException {
    synchronized (lock) {
      // Host and port changes are refused while listening, because the bound socket would no
      // longer match the stored values.
      if (listening)
        throw new ProtocolException(106, "Cannot change LocalPort when Listening is true.");
      super.setLocalPort(port);
    }
  }

  /// <summary>
  /// Override to detect when the host is changed.  We can't
  /// allow this unless we are not listening.  
  /// </summary>
  /// <param name="host"></param>
  @Override
  public void setLocalHost(String host) throws ProtocolException {
    synchronized (lock) {
      if (listening)
        throw new ProtocolException(107, "Cannot change LocalHost when Listening is true.");
      localHost = host;
    }
  }

  /// <summary>
  /// Gets the local port in use by the socket.  When not listening, 
  /// fetch this information from the varibales rather than from 
  /// the socket object.
  /// </summary>
  @Override
  public int getLocalPort() {
    synchronized (lock) {
      // While listening, the host and port come from the bound socket, which can differ from the
      // configured values, for example when the configured port is 0.
      if (listening)
        return MapUtil.getLocalPort(serverSocket);
      else
        return super.getLocalPort();
    }
  }


  /// <summary>
  /// Gets the local host in use by the socket.  When not Listening, 
  /// fetch this information from the variables rather than from 
  /// the socket object.
  /// </summary>
  @Override
  public String getLocalHost() {
    synchronized (lock) {
      if (listening) 
        return MapUtil.getLocalHost(serverSocket);
      else if ((localHost != null) && (localHost.length() > 0))
        return localHost;
      else if (allowLocalPortFallback)
        return defaultLocalHost();
      else 
        return "";
    }
  }

  protected String defaultLocalHost() {
    return MapUtil.getDefaultHost();
  }

  /// <summary>
  /// The maximum length of the pending connections queue. 
  /// The default is 0; negative values are stored as 0.
  /// </summary>	
  public void setBacklog(int value)  throws ProtocolException {
    // Values of 0 or below leave bind() to use the platform default queue length.
    backlog = (value > 0 ? value : 0);
  }

  /// <summary>
  /// Returns the maximum length of the pending connections queue.
  /// </summary>
  public int getBacklog() {
    return backlog;
  }	
  
  public void setReuseAddress(boolean value)  throws ProtocolException {
    reuseAddress = value;
  }

  public boolean isReuseAddress() {
    return reuseAddress;
  }

  public String getBindHost() {
    return bindHost;
  }

  public void setBindHost(String host) {
    // Setting a new host list resets the chosen port, so the next listen starts from the first
    // allowed range.
    bindPort = -1;
    bindHost = host == null ? "" : host;
  }

  public int getBindPort()  {
    return bindPort;
  }
							  
  public void setBindPort(int port) {
    bindPort = port;
  }


  /// <summary>
  /// When 'true' indicates that the instance is listening on the LocalHost or LocalPort.
  /// Operations that change the LocalHost or LocalPort are not allowed while TRUE.
  /// </summary>
  public boolean isListening() {
    return listening;
  }

  /// <summary>
  /// Starts or stops socket listening.  
  /// </summary>
  public void setListening(boolean value)  throws ProtocolException {
    if (value) {
      if (listening)
        stopListening();						// Stop, then start.

      beforeListen(); 

      // TLS modes 0 and 1 need a certificate, which is loaded before the socket is created.
      if  (getTlsMode() == 1 || getTlsMode() == 0) {
        if (getCertificate() == null)
          throw new ProtocolException(282, "A valid certificate is required before the server can be activated.");
        loadCertificate();
        initSsl(getKeyManagers(), getTrustManagers());
      }

      String host = this.getLocalHost();	// Local address for bind()
      int port  = this.getLocalPort();		// Local port for bind()

      // Use a server stream for the listener
      Exception error = null;
      try {
        serverSocket = new ServerSocket();
      } catch (Exception ex) {
        serverSocket = null;
        error = ex;
      }
      try {
        // The second attempt happens only when the first failed, no host is set and
        // fallbackOnEmpty is enabled.
        if(serverSocket == null && (host == null || host.length() == 0) && fallbackOnEmpty){
          // Retry creating the socket when no local host is set.
          serverSocket = new ServerSocket();
        }
      }catch (Exception ex) {
        serverSocket = null;
        error = ex;
      }

      // Check success or not
      if (serverSocket == null) {
        String exMsg = "Could not create server socket";
        if (error != null)
          exMsg += ": " + ProtocolException.describe(error);
        else
          exMsg += ".";
          
        throw new ProtocolException(0, exMsg);
      }

      // Configure the listening socket and the socket
      try {
        // The reuse flag is inverted here. The timeout is 0, so accept blocks until the socket is
        // closed.
        serverSocket.setReuseAddress(!reuseAddress);
        //0 is infinity
        serverSocket.setSoTimeout(0);
      } catch (Exception ex) {
        serverSocket = null;

        String exMsg = "Could not configure server socket: " + ProtocolException.describe(ex);
        throw new ProtocolException(0, exMsg);
      }

      // Pick the first allowed port from the bind host ranges.
      if (bindHost != null && bindHost.length() > 0) {
        // With bind ranges set, the configured local port is replaced by the next allowed port
        // after the previous choice.
        bindPort = findAllowedPort(bindHost, bindPort);
        port = bindPort;
      }

      // Try to open the local port.
      int j = bindPort; // first port tried, to detect when all allowed ports were tried
      while (true) {
        boolean success = true;


        try {
          InetSocketAddress addr;
          // An empty host binds all interfaces: "::" for IPv6, the wildcard address otherwise.
          if (host == null || host.length() == 0) {
            if (useIPv6())
              addr = new InetSocketAddress(InetAddress.getByName("::"), port);

            else
              addr = new InetSocketAddress(port);
          } else {
            if (useIPv6())
              addr = new InetSocketAddress(MapUtil.resolveAddress(host, true), port);
            else
              addr = new InetSocketAddress(host, port);
          }

          // The backlog is passed only when it is positive.
          if (backlog > 0)
            serverSocket.bind(addr, backlog);
          else
            serverSocket.bind(addr);
          bindPort = port;
          break;
        } catch (Exception ex) {
          success = false;

          int code = ProtocolException.codeOf(ex);
          String errorMsg = "Could not bind server socket: " + ProtocolException.describe(ex);
          if (bindHost != null && bindHost.length() != 0) {
            // On a bind failure, the next allowed port is tried and an error event is fired.
            // Without ranges, the failure is thrown at once.
            int newPort = findAllowedPort(bindHost, bindPort);
            bindPort = newPort;
            if (newPort != -1) {
              if (newPort == j) {
                serverSocket = null;
                success = false;
                throw new ProtocolException(code, errorMsg);
              } else {
                port = newPort;
                onError(code, errorMsg);
              }
            } else {
              serverSocket = null;
              success = false;
              throw new ProtocolException(code, errorMsg);
            }
          } else {
            serverSocket = null;
            success = false;
            throw new ProtocolException(code, errorMsg);
          }
        }
        if (success) break;
      }

      // IP address and port are now allocated. First try to start the
      // worker thread.
      try {

        // Allocate the thread object to execute the listener
        listenerThread = SettingsBase.newThread(new Runnable() {
          @Override
          public void run() {
            acceptLoop();
          }
        });

        listenerThread.setDaemon(useDaemonThreads);
        listenerThread.start();

        // Wait until the thread reports that it is listening
        while (!listening) {
          pause(1);
        }

      } catch (ProtocolException ex) {
        // If the thread cannot start, the bound socket is released before the exception is passed
        // on.
        stopListening();
        throw ex;
      }
    } else {
      if (listening)
        stopListening();
    }				
  }


  /**
   * portRanges is a comma-separated list such as "1000-1002,2000-". The method returns the next
   * allowed port after port. With that list and port 1000 it returns 1001; with port 1002 it
   * returns 2000. A trailing "-" extends the range to 65535. When every range has been passed it
   * wraps to the first range's start, and it returns -1 when no range parses.
   */
  public static int findAllowedPort(String portRanges, int port) {
    String[] ranges = ByteUtil.split(portRanges, ",", true);
    int firstAvailPort = -1;
    for (int I = 0; I < ranges.length; I++) {
      if (ranges[I].length() == 0) continue;

      if (ranges[I].trim().endsWith("-"))
        ranges[I] += "65535";

      String[] portRange = ByteUtil.split(ranges[I], "-", true);
      int first = 0;
      int last = 0;

      // Unparseable ranges are skipped silently.
      try {
        if (portRange.length > 0) {
          first = Integer.parseInt(portRange[0]);
          if (firstAvailPort < 0)
            firstAvailPort = first;

          if (first > port)
            return first;
        }

        if (portRange.length > 1) {
          last = Integer.parseInt(portRange[1]);
          if (port < last)
            return port + 1;
        }

      } catch (Exception ex) {
      }
    }
    return firstAvailPort;
  }

  protected void stopListening() {
    stopListeningInternal(true);
  }

  /**
   * Called from handleSocket on the accepting thread: closing the listener there must not wait
   * for that same thread to finish.
   */
  protected void setAcceptEnabled(boolean value) throws ProtocolException {
    if (value)
      setListening(true);
    else
      stopListeningInternal(false);
  }

  protected void setListenMode(boolean value) throws ProtocolException {
    setAcceptEnabled(value);
  }

  protected void stopListeningInternal(boolean wait) {
    synchronized (lock) {
      if (!listening && listenerThread == null) {
        return;
      }

      // Indicate that the socket is no longer listening
      listening = false;

      // Close the socket for accepting connections.  This is necessary
      // to break Accept() in the worker Thread.
      if (serverSocket != null)
        try {
          serverSocket.close();
        } catch (IOException ex) {
        }

      MapUtil.wakeAll(lock);
      if (wait) {
        // With wait set, the caller holds the lock and polls every 20 ms until the worker thread
        // clears listenerThread.
        while (listenerThread != null)
          MapUtil.waitOn(lock, 20);
      }
    }
  }

  protected void acceptLoop() {
    // This signals to setListening that accepting has started.
    listening = true;
    Socket sock;

    while (listening) {
      synchronized (lock) {
        // The flag is checked again under the lock, so a stop that arrived before accept is seen
        // before blocking.
        if (!listening) // server may have stopped before accept in exclusive access
          break;
      }

      try {
        sock = serverSocket.accept();

        synchronized (lock) {
          // Make sure this connection will not exceed the client limit
          if (hasFreeSlot()) {
            try {
              // A socket the subclass does not take over is closed here.
              if (!handleSocket(sock))
                try {
                  sock.close(); 
                } catch (Exception ex) {
                }

              // A handler may stop the server. The thread then clears its own state and wakes any
              // waiters before exiting.
              if (!listening) {
                serverSocket = null;
                listenerThread = null;
                MapUtil.wakeAll(lock);
                return;  // Server stopped
              }
            } catch (Exception ex) {
              try {
                sock.close();
              } catch (Exception ignored) {
              }
              onError(0, "Listening error: " + ProtocolException.describe(ex));
              fireException(ex);
            }

          } else {
            // Beyond the client limit, new connections are closed right after being accepted.
            onError(0, "Out of connection slots.");
            try {
              sock.close();
            } catch (Exception ex) {
            }
          }
        }
      } catch (SocketTimeoutException ex) {
      } catch (IOException ex) {
      } catch (Exception ex) {
        onError(0, ProtocolException.describe(ex));
      }
    }

    synchronized (lock) {
      serverSocket = null;
      MapUtil.wakeAll(lock);
    }

    // listenerThread is cleared last, and stopListeningInternal waits on exactly this change.
    listenerThread = null;
  }

  protected abstract boolean hasFreeSlot();

  protected abstract boolean handleSocket(Socket sock);
}
