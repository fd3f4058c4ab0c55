package JalraTor;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A session that tracks its state, the bytes read and the pool that handles it.
 */
public class ManagedSession extends ConnectionContext implements ThrowingRunnable
{

  /**
   * The session is new.
   */
  public final static int STATE_NEW = 0;

  /**
   * The session is active.
   */
  public final static int STATE_ACTIVE = 1;

  /**
   * The session is closed.
   */
  public final static int STATE_CLOSED = 2;

  /**
   * The current state of the session.
   */
  private int state;

  /**
   * The number of bytes read.
   */
  private long bytesRead;

  /**
   * The time in milliseconds when the object was created.
   */
  private long createdAt;

  /**
   * <code>true</code> if the session was run while new or active and has a handler.
   */
  private boolean executed;

  /**
   * The pool that handles the session. It is <code>null</code> if none was set.
   */
  private ConnectionPool handler;

  /**
   * The connection string the session was opened with. It is <code>null</code> if none was set.
   */
  private String connectionString;

  /**
   * The key of the pool the session belongs to.
   */
  private String poolKey;

  /**
   * The listener told of the items the session reports. It is <code>null</code> if none was set.
   */
  private ItemListener listener;

  /**
   * The attributes set on a session that is not pooled. It is <code>null</code> if none were set.
   */
  private Hashtable attributes;

  //
  // Constructors
  //
  /**
   * Creates an object for a new connection.
   *
   * @param connectionString the connection string
   */
  public ManagedSession(String connectionString)
  {
    // Every session starts new, with no bytes read and not executed.
    super(connectionString);
    state = STATE_NEW;
    bytesRead = 0;
    createdAt = System.currentTimeMillis();
    executed = false;
  }

  /**
   * Creates and returns a new statement factory object.
   *
   * @return the statement factory
   */
  @Override
  public Request createState()
  {
    return new SqlStatementFactory();
  }

  /**
   * Returns the current state of the session.
   *
   * @return the current session state. One of {@link #STATE_NEW}, {@link #STATE_ACTIVE}, or
   *         {@link #STATE_CLOSED}.
   */
  public int getState()
  {
    return state;
  }

  /**
   * Indicates whether the session was run while new or active and with a handler.
   *
   * @return {@code true} if so; {@code false} otherwise.
   */
  public boolean isExecuted()
  {
    return executed;
  }

  /**
   * Returns the number of bytes read.
   *
   * @return the bytes read
   */
  public long getBytesRead()
  {
    return bytesRead;
  }

  /**
   * Returns the time in milliseconds when this session was created.
   *
   * @return the created time of the session
   */
  public long getCreatedAt()
  {
    return createdAt;
  }

  //
  // Methods
  //
  /**
   * Sets the current session state.
   *
   * @param state the new current state of the session. One of {@link #STATE_NEW},
   *          {@link #STATE_ACTIVE}, or {@link #STATE_CLOSED}.
   */
  public void setState(int state)
  {
    this.state = state;
  }

  /**
   * Sets the number of bytes read.
   *
   * @param bytesRead the new value
   */
  public void setBytesRead(long bytesRead)
  {
    this.bytesRead = bytesRead;
  }

  //
  // Implementation
  //
  /**
   * Gets the pool that handles the session. It is <code>null</code> if none was set.
   */
  ConnectionPool getHandler()
  {
    return handler;
  }

  /**
   * Returns the connection string the session was given, else the name it was created with.
   *
   * @return the connection string
   */
  @Override
  public String getConnectionUrl()
  {
    return connectionString != null ? connectionString : super.getConnectionUrl();
  }

  /**
   * Sets the connection string of the session.
   *
   * @param connectionString the connection string
   */
  public void setConnectionString(String connectionString)
  {
    this.connectionString = connectionString;
  }

  /**
   * Sets the key of the pool the session belongs to.
   *
   * @param poolKey the pool key
   */
  public void setPoolKey(String poolKey)
  {
    this.poolKey = poolKey;
  }

  /**
   * Sets the listener told of the items the session reports.
   *
   * @param listener the listener, or <code>null</code>
   */
  public void setListener(ItemListener listener)
  {
    this.listener = listener;
  }

  /**
   * Sets the attributes of a session that is not pooled.
   *
   * @param attributes the attributes, or <code>null</code>
   */
  public void setAttributes(Hashtable attributes)
  {
    this.attributes = attributes;
  }

  /**
   * Indicates whether the session reads only the driver's configuration.
   *
   * @return the DriverConfigOnly property of the session
   */
  public boolean isDriverConfigOnly()
  {
    return getBooleanProperty("DriverConfigOnly", false);
  }

  /**
   * Sets whether the session reads only the driver's configuration.
   *
   * @param driverConfigOnly the new value of the DriverConfigOnly property
   */
  public void setDriverConfigOnly(boolean driverConfigOnly)
  {
    setConnectionProperty("DriverConfigOnly", String.valueOf(driverConfigOnly));
  }

  /**
   * Gets a copy of the properties associated with this session.
   *
   * @return a set of name/value pairs. The name is the property name and the value is the property
   *         value.
   */
  public java.util.Hashtable copyProperties()
  {
    // A shallow copy is returned: the table is new but the values are shared.
    Hashtable properties1 = new Hashtable();
    for (Enumeration e = properties.keys(); e.hasMoreElements();)
    {
      String key = (String)e.nextElement();
      properties1.put(key, properties.get(key));
    }
    return properties1;
  }

  /**
   * Replaces the entire set of properties for this session with the specified one.
   *
   * @param newProperties the session properties to be copied
   */
  public void setProperties(Hashtable newProperties)
  {
    // The old properties are removed first, so keys not in the new set are dropped.
    properties.clear();
    for (Enumeration e = newProperties.keys(); e.hasMoreElements();)
    {
      String key = (String)e.nextElement();
      properties.put(key, (String)newProperties.get(key));
    }
  }

  /**
   * Sets the pool that handles the session.
   *
   * @param handler the pool that handles the session
   */
  void setHandler(ConnectionPool handler)
  {
    this.handler = handler;
  }

  /**
   * Closes the session if it is open, unless it is already closed. Marks it as executed if it has
   * a handler and was new or active.
   */
  @Override
  public void run() throws ConnectorException
  {
    // The state is saved before closing, since closeSession sets it to closed.
    int previousState = state;
    if (previousState == STATE_CLOSED)
    {
      return; // Already closed.
    }
    if (isOpen())
    {
      closeSession();
    }

    // A session without a handler is closed but never marked as executed.
    if (handler != null)
    {
      if (previousState == STATE_NEW || previousState == STATE_ACTIVE)
      {
        executed = true;
      }
    }
  }

  /**
   * Opens the session, reporting a failure as a ConnectorException.
   */
  public void open() throws ConnectorException
  {
    try
    {
      connect();
    }
    catch (ConnectorException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new ConnectorException("Connection", StringUtils3.getMessage(e), e);
    }
  }

  /**
   * Marks the session as closed and closes it.
   */
  @Override
  public void closeSession() throws ConnectorException
  {
    // The state is set to closed before the base close, so it is closed even if that close throws.
    state = STATE_CLOSED;

    super.closeSession();
  }

}
