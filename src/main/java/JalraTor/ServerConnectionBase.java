package JalraTor;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * <p>The class contain implemented logics to establish and handle connections.</p>
 */
abstract class ServerConnectionBase extends TcpServerBase
{
  /**
   * Constant to control printing verbose information.
   */
  public final static boolean VERBOSE = false;
  /**
   * Trace log tag.
   */
  public final static boolean TRACE = false;
  /**
   * Indicates the server is running or not.
   */
  protected boolean running = false;
  /**
   * Store of the mounted databases and principals.
   */
  protected final CompositeStore catalog = new CompositeStore();
  /**
   * Resolves the data provider for a database.
   */
  protected final AbstractCommandHandler queryRouter;
  /**
   * A log helper to log the info.
   */
  protected TraceLogger2 logger;
  /**
   * Receives connection and session count statistics.
   */
  protected ValueWriter3 statistics;
  /**
   * A interface to listen the data arrives and the events.
   */
  protected RemotingEventListener listener;
  /**
   * Receives the connection flag events.
   */
  protected ConnectionLog filter;
  /**
   * Indicates current server name.
   */
  private final String serverName;
  /**
   * Indicates timeout of the session in milliseconds.
   */
  private long sessionTimeout = 0;
  /**
   * Indicates timeout of the connection once idle in milliseconds.
   */
  private long idleTimeout = 0;
  /**
   * Indicates limit of the sessions.
   */
  private int maxSessions = 0;
  /**
   * Number of workers spread over the worker groups.
   */
  private int maxWorkerQueue = 2;
  /**
   * Default for the pending-connection limit; setMaxConnections overwrites it with a positive
   * value and also passes it on as the MaxConnections setting.
   */
  private int maxPendingConnections = 20;
  /**
   * Default keep-alive time in milliseconds; setKeepAliveTimeout keeps it unless given a positive
   * value.
   */
  private long keepAliveTime = 30000;
  /**
   * Limit read and written by get/setMaxPendingConnections; this is a different field from
   * maxPendingConnections.
   */
  private int maxConnections = 0;
  /**
   * Indicates out going buffer size.
   */
  private int outBufferSize = 0;
  /**
   * Indicates login user name.
   */
  private String user = "";
  /**
   * Indicates the IP filters.
   */
  private String ipFilter = "*";
  /**
   * Indicates the port.
   */
  private int port = 4032;
  /**
   * Blocks IP addresses after failed logins, null when disabled.
   */
  private IpBlocker ipBlocker = null;
  /**
   * Holds the last values passed to logMessage as {level, tag, code, message}; it stays null until
   * the first call.
   */
  private Object[] lastResult;

  /**
   * Mapping list of sessions.
   */
  private final Hashtable<String, ConnectionContext3> sessions = new Hashtable<String, ConnectionContext3>();
  /**
   * Mapping list of pending connections.
   */
  private final Hashtable<String, PendingSession> pendingSessions = new Hashtable<String, PendingSession>();
  /**
   * Packet source per connection, added when the connection opens and removed when it closes.
   * Workers drop packets whose connection has no entry here.
   */
  private final Hashtable<String, ByteSink4> packetSources = new Hashtable<String, ByteSink4>();

  /**
   * Created in the constructor and handed to every worker, which reaches this server's fields
   * through it.
   */
  private final ConnectionContext sessionFactory;
  /**
   * Created lazily by the first opened connection, and set back to null by stop() so the next
   * connection builds a new pool.
   */
  private WorkerPool workerPool;

  private BufferPool bufferPool;
  /**
   * Server-wide values the SQL functions read, such as "last_insert_id".
   */
  public final Hashtable<String, Object> counters = new Hashtable<String, Object>();
  /**
   * Nothing here assigns this field, so handleData skips the throughput reporting while it stays
   * null.
   */
  private ThroughputMonitor throughput;

  /**
   * Initializes the server with given default server name.
   *
   * @param serverName
   */
  protected ServerConnectionBase(String serverName)
  {
    this.serverName = serverName;
    this.queryRouter = new DataProviderRouter();
    // The context keeps a reference to this server while it is still being constructed. Only the
    // reference is stored, so fields set later are still seen.
    this.sessionFactory = new SessionFactory().create(this);
  }

  /**
   * Sets the server info saver.
   *
   * @param logger info saver
   */
  public void setLogger(TraceLogger2 logger)
  {
    this.logger = logger;
  }

  /**
   * Sets the event saver.
   *
   * @param listener
   */
  public void setListener(RemotingEventListener listener)
  {
    this.listener = listener;
  }

  /**
   * Sets the filter for the logs.
   *
   * @param filter
   */
  public void setFilter(ConnectionLog filter)
  {
    this.filter = filter;
  }

  /**
   * Gets the statistics data writer.
   *
   * @return statistics data writer.
   */
  public ValueWriter3 getStatistics()
  {
    return statistics;
  }

  /**
   * Sets the statistics data writer.
   *
   * @param statistics data writer.
   */
  public void setStatistics(ValueWriter3 statistics)
  {
    this.statistics = statistics;
  }

  /**
   * Sets the maximum size of backlog.
   *
   * @param backlog
   * @throws Exception
   */
  public void setBacklog(int backlog) throws Exception
  {
    super.setListenBacklog(backlog);
  }

  /**
   * Sets the maximum connections the server can respond.
   *
   * @param maxPendingConnections
   */
  public void setMaxConnections(int maxPendingConnections)
  {
    if (maxPendingConnections > 0)
    {
      this.maxPendingConnections = maxPendingConnections;
      // Only positive values are taken. Zero or a negative value leaves both the field and the
      // applied setting unchanged.
      super.applySetting("MaxConnections=" + maxPendingConnections);
    }
  }

  /**
   * Sets the number of workers used to process packets.
   *
   * @param maxWorkerQueue
   */
  public void setMaxWorkerQueue(int maxWorkerQueue)
  {
    if (maxWorkerQueue > 0)
    {
      this.maxWorkerQueue = maxWorkerQueue;
    }
  }

  /**
   * Sets the timeout for keeping alive.
   *
   * @param keepAliveTime keeping alive time.
   * @throws Exception
   */
  public void setKeepAliveTimeout(long keepAliveTime) throws Exception
  {
    if (keepAliveTime > 0)
    {
      this.keepAliveTime = keepAliveTime;
    }
  }

  /**
   * Applies the KeepAliveTime setting.
   *
   * @param time keeping time.
   * @throws ExceptionText
   */
  public void logKeepAliveTime(int time) throws ExceptionText
  {
    super.applySetting("KeepAliveTime=" + time);
  }

  /**
   * Applies the KeepAliveInterval setting.
   *
   * @param interval keeping interval.
   * @throws ExceptionText
   */
  public void logKeepAliveInterval(int interval) throws ExceptionText
  {
    super.applySetting("KeepAliveInterval=" + interval);
  }

  /**
   * Enables the server switcher.
   *
   * @param enabled
   * @throws ExceptionText
   */
  @Override
  public void setEnabled(boolean enabled) throws ExceptionText
  {
    super.setEnabled(enabled);
  }

  /**
   * Sets the timeout for session timeout.
   *
   * @param sessionTimeout unit is milliseconds.
   * @throws Exception
   */
  public void setSessionTimeout(long sessionTimeout) throws Exception
  {
    this.sessionTimeout = sessionTimeout;
  }

  /**
   * Sets the timeout for idle timeout.
   *
   * @param idleTimeout unit is milliseconds.
   * @throws Exception
   */
  public void setIdleTimeout(long idleTimeout) throws Exception
  {
    this.idleTimeout = idleTimeout;
  }

  /**
   * Sets the max sessions.
   *
   * @param maxSessions
   */
  public void setMaxSessions(int maxSessions)
  {
    this.maxSessions = maxSessions;
  }

  /**
   * Gets the limit of the sessions.
   *
   * @return sessions limit.
   */
  public int getMaxSessions()
  {
    return this.maxSessions;
  }

  /**
   * Sets the max pending connections.
   *
   * @param maxConnections
   */
  public void setMaxPendingConnections(int maxConnections)
  {
    this.maxConnections = maxConnections;
  }

  /**
   * Gets the max pending connections.
   *
   * @return pending connections.
   */
  public int getMaxPendingConnections()
  {
    return this.maxConnections;
  }

  /**
   * Sets outgoing buffer size.
   *
   * @param outBufferSize
   */
  public void setOutBufferSizeValue(int outBufferSize)
  {
    this.outBufferSize = outBufferSize;
  }

  /**
   * Logs the result code and message.
   *
   * @param level   error level.
   * @param tag     trace tag.
   * @param code    a code represents the result.
   * @param message a description message.
   */
  @Override
  public void logMessage(int level, String tag, String code, String message)
  {
    this.lastResult =
        new Object[]
            {level, tag, code, message};
  }

  /**
   * Gets the last result code and message.
   *
   * @return result message array.
   */
  public Object[] getLastResult()
  {
    return this.lastResult;
  }

  /**
   * Gets the outgoing buffer size value.
   *
   * @return buffer size.
   */
  public int getOutBufferSize()
  {
    return outBufferSize;
  }

  /**
   * Gets the user name if has any.
   *
   * @return user name string.
   */
  public String getUser()
  {
    return this.user;
  }

  /**
   * Sets the user name for login.
   *
   * @param user.
   */
  public void setUser(String user)
  {
    this.user = user;
  }

  /**
   * Gets the IP Filters.
   *
   * @return IP Filters string.
   */
  public String getIpFilter()
  {
    return this.ipFilter;
  }

  /**
   * Sets the IP filters.
   *
   * @param s filters.
   */
  public void setIpFilter(String s)
  {
    this.ipFilter = StringUtils3.replaceChars(s, ",", ";");
  }

  /**
   * Gets the port.
   *
   * @return the port.
   */
  public int getPort()
  {
    return this.port;
  }

  /**
   * Sets the port
   *
   * @param port
   */
  public void setPort(int port)
  {
    this.port = port;
  }

  /**
   * Gets the server name.
   *
   * @return
   */
  public String getServerName()
  {
    return this.serverName;
  }

  /**
   * Gets the connections number currently.
   *
   * @return
   */
  public int getConnectionCount()
  {
    return this.getConnections().length;
  }

  /**
   * Gets the sessions number currently.
   *
   * @return
   */
  public int getSessionCount()
  {
    return this.sessions.size();
  }

  /**
   * Determines whether the given connection exists and is active.
   *
   * @return
   */
  public boolean isAllowedSession(String key)
  {
    synchronized (this)
    {
      // Synchronized on the server so the existence check and the activity check read one
      // consistent state of the connection.
      return hasConnection(key) && isConnectionActive((Object) key);
    }
  }

  /**
   * Registers a handler to process the packets.
   *
   * @param commandTag
   * @param handler
   */
  public void registerHandler(String commandTag, CatalogLookup handler)
  {
    this.queryRouter.register(commandTag, handler);
  }

  /**
   * Sets the maximum size of the outgoing buffer.
   *
   * @param outBufferSize size to cut outgoing packages.
   */
  protected void setOutBufferSize(int outBufferSize)
  {
    if (outBufferSize > 0)
    {
      super.applySetting("OutBufferSize="
          + outBufferSize);
    }
  }

  /**
   * Initializes worker thread pool.
   */
  private void initWorkers()
  {
    // One worker group is made per processor. The maxWorkerQueue workers are split evenly across
    // the groups, with at least one per group. Example: 2 workers on 8 processors gives
    // round(0.25) = 0, raised to 1.
    int workers = Runtime.getRuntime().availableProcessors();
    int concurrencyWorkers = (int) Math.max( //
        1, //
        Math.round((double) (this.sessionFactory.server.maxWorkerQueue) / (double) workers));
    this.workerPool = new WorkerPool(this.sessionFactory, workers, concurrencyWorkers);

    if (null == this.bufferPool)
    {
      // Buffers are sized from the packet size at first use, in steps of 1x, 2x and 4x that size.
      this.bufferPool =
          new BufferPool(getPacketSize(), getPacketSize() * 2 //
              , getPacketSize() * 4);
    }
  }

  /**
   * Gets a flag that indicates whether the IP blocker is enabled.
   *
   * @return
   */
  protected boolean isIpBlockerEnabled()
  {
    return this.ipBlocker != null;
  }

  /**
   * Sets whether the IP blocker is enabled.
   *
   * @param enabled
   */
  protected void setIpBlockerEnabled(boolean enabled)
  {
    // Disabling drops the blocker instance, so any failed-login history it held is lost.
    this.ipBlocker = enabled ? new IpBlocker() : null;
  }

  /**
   * Determine whether the specified IP is block or not.
   *
   * @param IP address string.
   * @return
   */
  public boolean isBlocked(String ip)
  {
    if (null != this.ipBlocker)
    {
      return this.ipBlocker.isBlocked(ip);
    }

    return false;
  }

  /**
   * When login failed, if need to block, log it.
   *
   * @param ip
   */
  public void reportBlockedIp(String ip)
  {
    if (null != this.ipBlocker && this.ipBlocker.recordFailedLogin(ip))
    {
      // Logs only when recordFailedLogin reports that this failure caused the block.
      this.logger.log(1, "", //
          ErrorFactory4.format("Connections from IP address '{0}' will be temporarily blocked due to the number of failed login attempts.",
              new Object[]{ip}));
    }
  }

  /**
   * When the channel new flag arrives.
   *
   * @param id
   * @param flag
   * @param params
   */
  @Override
  public void onConnectionFlags(String id, int flag, boolean[] params)
  {
    if (this.filter != null)
    {
      this.filter.onConnectionFlags(id, flag, params);
    }

    if (listener != null)
    {
      listener.onConnectionFlags(id, flag, params);
    }
  }

  /**
   * When remote a new connection established.
   *
   * @param id
   * @param error
   * @param data
   */
  @Override
  public void onConnectionOpened(String id, int error, String data)
  {
    // add the new connection info.
    if (statistics != null)
    {
      statistics.writeIntValue(serverName, getConnectionCount());
    }

    if (listener != null)
    {
      listener.onConnectionOpened(id, error, data);
    }

    PendingSession session = null;

    // Every new connection starts as pending and becomes a session only through addSession.
    session = new PendingSession(id, this);
    session.setLastActivity(System.currentTimeMillis());
    pendingSessions.put(id, session);
    // The packet source must be registered before the worker pool sees the id. Otherwise the first
    // packets would find no source and be dropped.
    this.packetSources.put(id, createPacketSource(id));
    if (null == this.workerPool)
    {
      initWorkers();
    }
    // Without this queue, enqueue for this id would find no queue in its group.
    this.workerPool.addSource(id);
  }

  /**
   * When remote closed.
   *
   * @param id
   * @param result
   * @param code
   */
  @Override
  public void onConnectionClosed(String id, int result, String code)
  {
    if (listener != null)
    {
      listener.onConnectionClosed(id, result, code);
    }

    // if the corresponding item is one session instance, remove it.
    if (sessions.containsKey(id))
    {
      sessions.remove(id);
    }

    if (pendingSessions.containsKey(id))
    {
      pendingSessions.remove(id);
    }

    if (packetSources.containsKey(id))
    {
      packetSources.remove(id);
    }

    //update the remaining connection info.
    if (statistics != null)
    {
      statistics.writeIntItem(serverName, getConnectionCount());
    }
    // The queue goes last, so packets already queued may still run, but they find no packet source
    // and are dropped.
    if (null != this.workerPool)
    {
      this.workerPool.removeSource(id);
    }
  }

  /**
   * When some error happened.
   *
   * @param id
   * @param error
   * @param code
   */
  @Override
  public void onConnectionError(String id, int error, String code)
  {
    if (listener != null)
    {
      listener.onConnectionError(id, error, code);
    }

    // error 700 on a known connection resumes it.
    if (error == 700)
    {
      if (pendingSessions.containsKey(id)
          || sessions.containsKey(id))
      {
        // Error 700 resumes the connection only if it is still tracked and still active.
        if (isAllowedSession(id))
        {
          resume(id);
        }
      }
    }
  }

  /**
   * Copies the received bytes into a pooled buffer and schedules the
   * packet to the worker group of the connection.
   *
   * @param connectionName  the source identifier for schedule packets.
   * @param dataBytes packet bytes.
   * @param flags3
   */
  @Override
  public void enqueuePacket(String connectionName, byte[] dataBytes, boolean flags3)
  {
    IncomingPacket packet = null;
    try
    {
      // The bytes are copied, so the caller may reuse dataBytes once this returns.
      PooledBuffer dataBuffer = this.bufferPool.acquire(dataBytes.length);
      dataBuffer.write(dataBytes, 0, dataBytes.length);
      packet = new IncomingPacket();
      packet.connectionName = connectionName;
      packet.dataBuffer = dataBuffer;
      packet.timestamp = System.currentTimeMillis();
    }
    catch (Exception e)
    {
      if (null != this.listener)
      {
        this.listener.onConnectionError(connectionName, 0, StringUtils3.stackTraceOf(e));
      }
      // A failed copy is reported as an error and the packet is dropped.
      return;
    }
    // Needs a live workerPool. If a connection was never opened, or the server is stopped,
    // workerPool is null here.
    this.workerPool.enqueue(packet);
  }

  /**
   * Logs the bytes of a packet of the given connection at the most verbose level.
   *
   * @param connectionName
   * @param data
   * @param offset
   * @param length
   */
  public void logPacket(String connectionName, byte[] data, int offset, int length)
  {
    if (this.logger != null)
    {
      this.logger.logBytes(3, connectionName, "Packet", data, offset, length);
    }
  }

  /**
   * Flushes the packet source of the given connection.
   *
   * @param connectionName
   */
  @Override
  public void flushSource(String connectionName)
  {
    // The connection must still be registered; an unknown id makes get return null.
    this.packetSources.get(connectionName).flush();
  }

  /**
   * Closes all idle connections, which already has timed out.
   */
  public void closeIdleConnections()
  {
    // Runs in two passes, so the sessions map is never changed while its keys are being
    // enumerated.
    long currentTime = System.currentTimeMillis();
    ArrayList<String> removedKeys = new ArrayList<String>();
    // check idle timeout
    Enumeration keys = this.pendingSessions.keys();
    while (keys.hasMoreElements())
    {
      String key = (String) keys.nextElement();
      PendingSession session = this.pendingSessions.get(key);

      if (null == session)
      {
        continue;
      }
      // skip the busy session.
      if (session.getState() == ConnectionState.Busy)
      {
        continue;
      }

      // move the removable connection to list.
      if (currentTime - session.getLastActivity() > this.idleTimeout)
      {
        removedKeys.add(key);
      }
    }

    // remove them one by one.
    for (String key : removedKeys)
    {
      PendingSession connection = null;
      connection = this.pendingSessions.get(key);
      if (null == connection)
        continue;

      // can not remove busy connection.
      if (connection.getState() == ConnectionState.Busy)
      {
        continue;
      }

      this.logger.log(1, key, //
          ErrorFactory4.format("Idle Tcp connection for '{0}' has timed out.",
              new Object[]{getRemoteHost((Object) key) + ", " + getRemotePort((Object) key)}));

      // Busy state is checked again because it can change between the two passes.
      connection.close();

      // and remove the session entry for the key.
      removeSession(key);
    }
  }

  /**
   * Closes all sessions, which already has timed out.
   */
  public void closeTimedOutSessions()
  {
    long currentTime = System.currentTimeMillis();
    ArrayList<String> removedKeys = new ArrayList<String>();
    // check session timeout
    Enumeration keys = this.sessions.keys();
    while (keys.hasMoreElements())
    {
      String key = (String) keys.nextElement();
      ConnectionContext3 session = this.sessions.get(key);
      if (null == session)
      {
        continue;
      }
      // skip the busy session.
      if (session.getState() == ConnectionState.Busy)
      {
        continue;
      }

      // move the removable connection to list.
      if (currentTime - session.getLastActivity() > this.sessionTimeout)
      {
        removedKeys.add(key);
      }
    }

    // remove them one by one.
    for (String key : removedKeys)
    {
      ConnectionContext3 closedSession = null;
      closedSession = this.sessions.get(key);
      if (null == closedSession)
        continue;

      this.logger.log(1, key, //
          ErrorFactory4.format("Session for user '{0}' has timed out.",
              new Object[]{closedSession.getUser() + "@" + getRemoteHost((Object) key) + ", " + getRemotePort((Object) key)}));

      closedSession.close();

      // and remove the session from the list.
      removeSession(key);
    }
  }

  /**
   * Determines whether session limitation has reached.
   */
  public boolean isSessionLimitReached()
  {
    // A limit of 0 means no limit. Otherwise the check counts the session about to be added: with
    // a limit of 3 and 3 open sessions, it returns true.
    int limit = this.maxSessions;
    if (0 == limit)
    {
      return false;
    }
    if (this.sessions.size() + 1 > limit)
    {
      return true;
    }
    return false;
  }

  /**
   * Removes a session for given key.
   *
   * @param key
   * @return removed session.
   */
  public ConnectionContext3 removeSession(String key)
  {
    ConnectionContext3 session = this.sessions.remove(key);

    // statistics
    if (statistics != null)
    {
      statistics.writeIntTag(serverName, getSessionCount());
    }

    return session;
  }

  /**
   * To add a session
   *
   * @param connectionName
   * @param session
   */
  public void addSession(String connectionName, ConnectionContext3 session)
  {
    // Moves the connection from pending to established, so it is then governed by sessionTimeout
    // instead of idleTimeout.
    if (this.pendingSessions.containsKey(connectionName))
    {
      this.pendingSessions.remove(connectionName);
    }

    this.sessions.put(connectionName, session);

    // statistics
    if (statistics != null)
    {
      statistics.writeIntField(serverName, getSessionCount());
    }
  }

  /**
   * Gets session's information for given key.
   *
   * @param key
   * @return remote host, port and session details.
   */
  public TableMetadata getSessionInfo(String key)
  {
    if (null == key || key.length() == 0)
    {
      return null;
    }

    if (!hasConnection(key))
    {
      return null;
    }

    ConnectionContext3 session = getSession(key);
    if (null != session)
    {
      return new TableMetadata(this.getRemoteHost((Object) key),
          this.getRemotePort((Object) key), session.getDetails());
    }
    else
    {
      return new TableMetadata(this.getRemoteHost((Object) key),
          this.getRemotePort((Object) key), "");
    }
  }

  /**
   * Gets session's object for given key.
   *
   * @param key
   * @return session
   */
  public ConnectionContext3 getSession(String key)
  {
    return this.sessions.get(key);
  }

  /**
   * Gets pending connection by key.
   *
   * @param key
   * @return pending connection.
   */
  public PendingSession getPendingSession(String key)
  {
    return this.pendingSessions.get(key);
  }

  /**
   * Gets all instance names for mounted databases.
   *
   * @return db names.
   * @throws Exception
   */
  public String[] getDatabaseNames() throws Exception
  {
    return catalog.getItemNames();
  }

  /**
   * Gets all node names of the catalog.
   *
   * @return node names.
   * @throws Exception
   */
  public String[] getDatabaseList() throws Exception
  {
    return catalog.listNodeNames();
  }

  /**
   * Gets the database instance by given name.
   *
   * @param name
   * @return
   */
  public ServerDatabase getDatabase(String name)
  {
    return catalog.getItem(name);
  }

  /**
   * Gets the catalog node by given name.
   *
   * @param path node name.
   * @return node, or null if not found.
   * @throws Exception
   */
  public BaseDescriptor getDatabaseInfo(String path) throws Exception
  {
    return catalog.getNode(path);
  }

  /**
   * Drops the node by given name if exist.
   *
   * @param name
   * @throws Exception
   */
  public void dropDatabaseIfExists(String name) throws Exception
  {
    if (catalog.getNode(name) != null)
    {
      catalog.removeNode(name);
    }
  }

  /**
   * Sets a privilege in the catalog.
   *
   * @param key   node name, or null for the catalog itself.
   * @param tag   item name.
   * @param jvc1  privilege.
   * @throws Exception
   */
  public void setItemValue(String key, String tag, MySqlPrivilege jvc1) throws Exception
  {
    if (null == key)
    {
      this.catalog.setNodeValue(tag, jvc1);
    }
    else
    {
      this.catalog.setItemValue(key, tag, jvc1);
    }
  }

  /**
   * Sets an int value in the catalog.
   *
   * @param key    node name, or null for the catalog itself.
   * @param tag    item name.
   * @param result the value
   * @throws Exception
   */
  public void setItemInt(String key, String tag, int result) throws Exception
  {
    if (null == key)
    {
      this.catalog.setNodeInt(tag, result);
    }
    else
    {
      this.catalog.setItemInt(key, tag, result);
    }
  }

  /**
   * Drops the given database.
   *
   * @param name
   * @throws Exception
   */
  public void dropDatabase(String name) throws Exception
  {
    ServerDatabase db = catalog.getItem(name);

    if (null == db)
    {
      return;
    }
    // cannot drop information_schema
    if (db instanceof InformationSchemaProvider)
    {
      return;
    }

    catalog.removeItem(name);

    // Both removal and registration go through the provider that serves INFORMATION_SCHEMA, so its
    // list matches the mounted databases.
    DataProviderBase handler = this.queryRouter.handle(catalog.getItem("INFORMATION_SCHEMA"));
    if (handler instanceof ItemHandler)
    {
      ((ItemHandler) handler).unregisterProvider(name);
    }
  }

  /**
   * Creates a new database.
   * <ul>
   * <li>If the database exists, will throw exception.</li>
   * <li>If success in creating the new database, an entry will be
   *  registered in associated INFORMATION_SCHEMA data provider.</li>
   * </ul>
   *
   * @param name             of the database to create.
   * @param createScript
   * @param administrateMode
   * @throws Exception
   */
  public void createDatabase(String name, String createScript, String administrateMode) throws Exception
  {
    if (name == null || name.length() == 0)
    {
      throw new ExceptionText(ErrorFactory4.format("The database name cannot be empty."));
    }

    if (getDatabase(name) != null)
    {
      throw new ExceptionText(ErrorFactory4.format("The database '{0}' already exists.", new Object[]{name}));
    }

    DatabaseDefinition db = new DatabaseDefinition(name, administrateMode, createScript);

    // Servers that are not MySQL mark new databases as TDS kind.
    if (!(this instanceof MySqlRemotingServer))
    {
      db.setServerKind(ServerKind.TDS);
    }

    // associating the data provider and mounting the database.
    DataProviderBase handle = queryRouter.handle(db);
    // If no provider is resolved, the database is silently left unmounted and unregistered.
    if (null != handle)
    {
      db.setProvider(handle);
      catalog.addItem(db);
    }

    // register current new database information into information_schema 
    // provider for later qurying.
    DataProviderBase handler = queryRouter.handle(catalog.getItem("INFORMATION_SCHEMA"));
    if (handler instanceof ItemHandler)
    {
      if (null != handle)
      {
        ((ItemHandler) handler).registerProvider(name, handle);
      }
    }
  }

  /**
   * Adds a principal with the encoded password.
   *
   * @param path principal name.
   * @param type password.
   * @throws Exception
   */
  public void addPrincipal(String path, String type) throws Exception
  {
    // Only the encoded password is stored. A name equal to "admin", in any letter case, gets an
    // admin principal.
    String pwd = new CredentialEncoder(null).encode(type);

    BaseDescriptor principal = null;

    if (StringUtils3.equalsIgnoreCase("admin", path))
    {
      principal = new AdminPrincipal(pwd);
    }
    else
    {
      principal = new PrivilegeSet(path, pwd);
    }

    this.catalog.addNode(principal);
  }

  /**
   * Stops the server switch.
   */
  @Override
  public void stop()
  {
    // Sessions are cleared before the workers are stopped, so in-flight packets are written
    // without any session bookkeeping.
    pendingSessions.clear();

    sessions.clear();

    try
    {
      this.queryRouter.close();
    }
    catch (Exception e)
    {
      this.logger.log(0, null//
          , StringUtils3.stackTraceOf(e));
    }

    if (null != this.workerPool)
    {
      this.workerPool.stopAll();
      this.workerPool = null;
    }

    super.stop();
    running = false;
  }

  /**
   * Sends the given bytes to the connection until all of them are sent
   * or the connection is no longer available.
   *
   * @param connectionName current packet source identifier
   * @param dataBytes      input binary data
   * @param offset         offset of given binary data
   * @param limit          limit of given binary data
   */
  public void handleData(String connectionName, byte[] dataBytes, int offset, int limit)
  {
    // genId counts the bytes sent so far; each retry sends the rest, starting at offset+genId.
    int genId = 0;
    while (isAllowedSession(connectionName))
    {
      try
      {
        send((Object) connectionName, dataBytes, offset + genId, limit - genId);
      }
      catch (ChannelException e)
      {
        if (!isAllowedSession(connectionName))
        {
          this.logger.log(1, connectionName //
              , ErrorMessages3.format("Invalid connection. The current connection could be disconnected or not be available.{0},{1}",
                  new Object[]{e.getCode() + "", e.getMessage()}));
          break;
        }
        // Code 135 means the send could not finish. The bytes that did go out are counted, then
        // the loop polls canSend until sending is possible again or the connection goes away.
        if (e.getCode() == 135)
        {
          // wait until the connection can send again.
          genId += getBytesSent((Object) connectionName);
          while (true)
          {
            if (!isAllowedSession(connectionName))
            {
              this.logger.log(1, connectionName //
                  , ErrorMessages3.format("Invalid connection. The current connection could be disconnected or not be available.{0},{1}",
                      new Object[]{e.getCode() + "", e.getMessage()}));
              return;
            }
            if (canSend((Object) connectionName))
            {
              break;
            }
            waitBriefly();
          }
          if (limit - genId <= 0)
          {
            break;
          }
          continue;
        }
        else if (e.getCode() == 1117)
        {
          this.logger.log(1, connectionName //
              , ErrorMessages3.format("Invalid connection. The current connection could be disconnected or not be available.{0},{1}",
                  new Object[]{e.getCode() + "", e.getMessage()}));
          break;
        }
        throw e;
      }
      catch (Exception e)
      {
        if (!isAllowedSession(connectionName))
        {
          this.logger.log(1, connectionName //
              , ErrorMessages3.format("Invalid connection. The current connection could be disconnected or not be available.{0},{1}",
                  0, e.getMessage()));
          break;
        }
        throw new RuntimeException(e);
      }

      genId += getBytesSent((Object) connectionName);

      if (null != this.throughput)
      {
        // Reports the running total genId, not just this chunk, so bytes can be counted more than
        // once.
        this.throughput.addBytes(genId, connectionName);
      }
      if (limit - genId <= 0)
      {
        break;
      }
    }
  }

  /**
   * When some events happened.
   *
   * @param connectionName
   * @param dataBytes
   * @param offset
   * @param limit
   */
  public void notifyData(String connectionName, byte[] dataBytes, int offset, int limit)
  {
    // connections
    if (this.listener != null)
    {
      this.listener.onData(connectionName, dataBytes, offset, limit);
    }
  }

  /**
   * When some message comes.
   *
   * @param connectionName
   * @param text
   */
  @Override
  public void notifyMessage(String connectionName, String text)
  {
    // connections
    if (this.listener != null)
    {
      this.listener.onMessage(connectionName, text);
    }

  }

  /**
   * Creates a binary stream source for given connection name.
   *
   * @param connectionName target channel name.
   * @return packet source.
   */
  protected abstract ByteSink4 createPacketSource(
      String connectionName);

  /**
   * Gets all server names except self.
   *
   * @return names in array.
   */
  protected abstract String[] getServerNames();


  /**
   * Builds the context that ties the workers back to this server.
   */
  class SessionFactory
  {
    public ConnectionContext create(ServerConnectionBase server)
    {
      return new ConnectionContext(server);
    }
  }

  /**
   * Holds the owning server for the worker threads.
   */
  class ConnectionContext
  {
    final ServerConnectionBase server;

    public ConnectionContext(ServerConnectionBase server)
    {
      this.server = server;
    }
  }

  /**
   * A throughput monitor that reports the throughput of each
   * connection in Mib/s every second.
   */
  class ThroughputMonitor
  {
    /**
     * Report period in seconds. The timer below is fixed at 1000 ms, so the two must be kept in
     * step.
     */
    final static int INTERVAL = 1;
    ServerConnectionBase owner;
    HashMap counters;
    Timer timer;

    public ThroughputMonitor(ServerConnectionBase owner)
    {
      this.owner = owner;
    }

    public void startMonitoring()
    {
      this.counters = new HashMap();
      // Daemon timer thread, so it does not keep the JVM alive.
      this.timer = new Timer(ServerConnectionBase.this.serverName + "-ThroughputStatics", true);
      this.timer.schedule(new TimerTask()
      {
        @Override
        public void run()
        {
          ThroughputMonitor.this.reportThroughput();
        }
      }, 1000, 1000);
    }

    public void addBytes(int length, String source)
    {
      ThroughputCounter counter = null;
      if (this.counters.containsKey(source))
      {
        counter = (ThroughputCounter) this.counters.get(source);
      }
      else
      {
        counter = new ThroughputCounter();
        counter.startTime = System.currentTimeMillis();
        this.counters.put(source, counter);
      }

      counter.intervalBytes += length;
      counter.totalBytes += length;
    }

    public void reportThroughput()
    {
      // report intervals throughput
      Enumeration enumeration = StringUtils3.keysOf(this.counters);
      ArrayList<String> offlineSessionList = null;
      while (enumeration.hasMoreElements())
      {
        String source = (String) enumeration.nextElement();
        // drop counters of connections that are gone.
        if (!this.owner.isAllowedSession(source))
        {
          if (offlineSessionList == null)
            offlineSessionList = new ArrayList<String>();
          offlineSessionList.add(source);
          continue;
        }

        ThroughputCounter counter = (ThroughputCounter) this.counters.get(source);
        // Integer division runs first, so bytes under 1000 give 0. Example: 2,500,000 bytes gives
        // 2500 / 1000.0 * 8 = 20.0.
        float kpbs = counter.intervalBytes / 1000 / 1000.0F / (float) INTERVAL * 8;
        if (this.owner.logger != null)
        {
          this.owner.logger.log(2, source, kpbs + "Mib(it)/s");
        }
        counter.intervalBytes = 0;
      }

      // Counters are removed after the enumeration ends, so the map is not changed while its keys
      // are being walked.
      if (null != offlineSessionList)
      {
        for (String offlineSession : offlineSessionList)
        {
          this.counters.remove(offlineSession);
        }
      }
    }

    class ThroughputCounter
    {
      /**
       * An int, so very high traffic within one interval can overflow it.
       */
      public int intervalBytes;
      public long totalBytes;
      public long startTime;
    }

  }

  /**
   * A queue of incoming packets of one connection.
   */
  class PacketQueue
  {
    /**
     * Queue for one connection. closed marks that a worker has taken it, which keeps its packets
     * in order.
     */
    private LinkedList<IncomingPacket> queue;
    private boolean closed;
    private Object lock;

    public PacketQueue()
    {
      this.queue = new LinkedList<IncomingPacket>();
      this.closed = false;
      this.lock = new Object();
    }

    public IncomingPacket poll()
    {
      synchronized (this.lock)
      {
        return this.queue.poll();
      }
    }

    public void offer(IncomingPacket packet)
    {
      synchronized (this.lock)
      {
        this.queue.add(packet);
      }
    }

    public boolean hasPending()
    {
      synchronized (this.lock)
      {
        // A taken (closed) queue reports nothing pending, so no second worker can pick it up.
        return !this.closed && this.queue.size() > 0;
      }
    }


    public void close()
    {
      synchronized (this.lock)
      {
        this.closed = true;
      }
    }

    public void reopen()
    {
      synchronized (this.lock)
      {
        this.closed = false;
      }
    }

  }

  /**
   * Distributes the connections over worker groups by the hash
   * of the connection name.
   */
  class WorkerPool
  {
    private WorkerGroup[] groups;
    private Object lock;

    /**
     * Initializes worker pool with given group size.
     *
     * @param sessionPool the parent instance.
     * @param groupSize   number of worker groups.
     * @param workerSize  number of workers for each group.
     */
    public WorkerPool(ConnectionContext sessionPool, int groupSize, int workerSize)
    {
      this.lock = new Object();
      this.groups = new WorkerGroup[groupSize];
      // create one set of workers for each group.
      for (int i = 0; i < this.groups.length; i++)
      {
        this.groups[i] = new WorkerGroup(i, sessionPool, workerSize);
      }
    }

    /**
     * Assigns a source to the worker group.
     *
     * @param source name.
     */
    public void addSource(String source)
    {
      // find which group the source belong to.
      WorkerGroup group = this.getGroup(source);
      // add it into the group.
      group.addSource(source);
    }

    /**
     * Removes given source.
     *
     * @param source
     */
    public void removeSource(String source)
    {
      WorkerGroup group = this.getGroup(source);
      // remove it from the group.
      group.removeSource(source);
    }

    /**
     * Adds the arrived packet to the group of its connection.
     *
     * @param packet
     */
    public void enqueue(IncomingPacket packet)
    {
      // find which group the packet belongs to.
      WorkerGroup group = this.getGroup(packet.connectionName);
      // add it to the related worker group.
      group.enqueue(packet);
    }

    private WorkerGroup getGroup(String source)
    {
      int index = this.indexFor(source);
      return this.groups[index];
    }

    private int indexFor(String source)
    {
      // The modulo runs before abs, so negative hash codes still give an index inside the array. A
      // given name always maps to the same group.
      return (Math.abs(source.hashCode() % this.groups.length));
    }

    /**
     * Stops the workers of all groups.
     */
    public void stopAll()
    {
      // stop all workers in all groups...
      for (int i = 0; i < this.groups.length; i++)
      {
        // Despite its name, wakeAll sets each worker's stop flag. Idle workers notice it after
        // their wait of up to 100 ms.
        this.groups[i].wakeAll();
      }
    }
  }

  /**
   * Contains a list of workers.
   * <p>The workers take the queues of the group in turn, and a queue
   * is taken by one worker at a time, so the packets of one connection
   * are processed serially.</p>
   */
  class WorkerGroup
  {
    private WorkerThread[] workers;
    private Hashtable<String, PacketQueue> sources;
    private List<PacketQueue> queues;
    private Object lock;
    private int lastIndex;

    /**
     * Initializes worker group with given count.
     *
     * @param sessionPool the parent instance.
     * @param count       threads number.
     */
    public WorkerGroup(int groupid, ConnectionContext sessionPool, int count)
    {
      this.sources = new Hashtable<String, PacketQueue>();
      this.queues = new ArrayList<PacketQueue>();
      this.lock = new Object();
      this.lastIndex = -1;

      this.workers = new WorkerThread[count];
      for (int i = 0; i < count; i++)
      {
        this.workers[i] = new WorkerThread(this, sessionPool);
        this.workers[i].thread = new Thread(this.workers[i]);
        this.workers[i].thread.setName("WorkerThread[" + groupid + "][" + i + "]");
        this.workers[i].thread.start();
      }
    }

    /**
     * Adds given source.
     *
     * @param source name.
     */
    public void addSource(String source)
    {
      synchronized (this.lock)
      {
        PacketQueue queue = new PacketQueue();
        // Adding the same source twice would leave the old queue in the list while the map points
        // to the new one.
        this.sources.put(source, queue);
        this.queues.add(queue);
      }
    }

    /**
     * Removes given source.
     *
     * @param source
     */
    public void removeSource(String source)
    {
      synchronized (this.lock)
      {
        PacketQueue queue = this.sources.remove(source);
        this.queues.remove(queue);
      }
    }

    /**
     * Adds new packet to the FIFO queue.
     *
     * @param packet incoming packet info.
     */
    public void enqueue(IncomingPacket packet)
    {
      // hold the lock before add new packet to queue.
      synchronized (this.lock)
      {
        this.sources.get(packet.connectionName).offer(packet);

        // Wakes a waiting worker in this group.
        StringUtils3.notifyLock(this.lock);
      }
    }

    /**
     * Waits on the group lock for a new packet or until the wait times out.
     */
    public void stopAll()
    {
      // Despite its name, this only parks the calling worker for up to 100 ms or until a packet
      // arrives.
      synchronized (this.lock)
      {
        StringUtils3.waitLock(this.lock, 100);
      }
    }

    /**
     * Stops all workers of this group.
     */
    public void wakeAll()
    {
      synchronized (this.lock)
      {
        for (WorkerThread thread : this.workers)
        {
          thread.stop();
        }
      }
    }

    public PacketQueue nextQueue()
    {
      synchronized (this.lock)
      {
        return this.pickQueue();
      }
    }

    private PacketQueue pickQueue()
    {
      synchronized (this.lock)
      {
        if (this.queues.size() == 0)
        {
          this.lastIndex = -1;
          return null;
        }

        // Round-robin starts after the last queue served, so busy connections cannot starve the
        // others.
        int index = this.lastIndex;
        int count = this.queues.size();
        for (int i = 0; i < count; i++)
        {
          index = (index + 1) % this.queues.size();
          PacketQueue queue = this.queues.get(index);
          if (queue.hasPending())
          {
            this.lastIndex = index;
            // Marks the queue as taken until the worker calls reopen.
            queue.close();
            return queue;
          }
        }

        return null;
      }
    }

  }

  /**
   * A worker thread that takes queued packets of its group and writes
   * them to the packet source of their connection.
   *
   * @see java.lang.Runnable
   * @see java.lang.Thread
   */
  class WorkerThread implements Runnable
  {
    public long lastRun;
    public Thread thread;
    public long startTime;
    public WorkerGroup group;
    public boolean stopped;
    final ConnectionContext context;

    public WorkerThread(WorkerGroup group, ConnectionContext context)
    {
      this.startTime = System.currentTimeMillis();
      this.group = group;
      this.context = context;
    }

    @Override
    public void run()
    {
      while (!this.stopped)
      {
        PacketQueue queue = this.group.nextQueue();
        if (queue == null)
        {
          this.group.stopAll();
          continue;
        }

        try
        {
          // Takes only one packet per turn, then gives the queue back for fair rotation.
          IncomingPacket packet = queue.poll();
          this.process(packet);
        }
        finally
        {
          // Always reopened, even on failure, or the connection would never be served again.
          queue.reopen();
        }
      }
    }

    public void stop()
    {
      this.stopped = true;
    }

    private void process(IncomingPacket packet)
    {
      ByteSink4 packetSource = this.context.server.packetSources.get(packet.connectionName);
      if (null == packetSource)
      {
        return;
      }

      long traceTag = System.currentTimeMillis();
      try
      {
        // Writes only up to the buffer's position, which is the number of bytes copied in
        // enqueuePacket.
        packetSource.write(packet.dataBuffer.getBytes()//
            , 0, packet.dataBuffer.getPosition());
      }
      catch (Throwable e)
      {
        if (this.context.server.logger != null)
        {
          this.context.server.logger.log(0, packet.connectionName, StringUtils3.describe(e));
        }
        return;
      }
      finally
      {
        if (this.context.server.logger != null)
        {
          this.context.server.logger.log(2, packet.connectionName,//
              ErrorMessages3.format("Schedule incoming packet,ts={0}(ms),wait={1}(ms),cost={2}(ms),n={3}." //
                  , new Object[]{packet.timestamp + "" //
                  , traceTag - packet.timestamp + ""//
                  , System.currentTimeMillis() - traceTag + ""//
                  , this.thread.getName()}));
        }
      }
    }

  }

  /**
   * A received packet waiting in a queue for a worker.
   */
  class IncomingPacket
  {
    /**
     * The received bytes.
     */
    public PooledBuffer dataBuffer;
    public String connectionName;
    public long timestamp;
  }

}
