package JalraTor;

import cdata.sql.DataStatementStateStore;
import cdata.sql.IDataConnection;
import cdata.sql.IDataStatement;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SQLQuery;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Statement holding a query, its parameters, a timeout and case-insensitive context variables for
 * one connection; each instance gets a numeric id from a counter shared across all instances.
 */
public class DataStatement implements IDataStatement {
  private static AtomicLong idCounter = new AtomicLong();

  private String userStatementId;
  private int timeout;
  private IDataConnection connection;
  private SQLQuery query;
  private QueryParameterCollection queryParameters;
  private BaseStatement2 owner;
  private boolean queryPassThrough;
  private boolean enabled;
  private Hashtable<String, String> contextVariables;

  /**
   * Shared location to store state for this statement.
   */
  private final DataStatementStateStore stateStore = new DataStatementStateStore();

  static {
    idCounter.set(0);
  }

  public DataStatement(IDataConnection connection, SQLQuery query) {
    this.connection = connection;
    this.query = query;
    // The id is the decimal text of the counter, so ids start at "1"; once the counter passes the
    // int range every later statement gets "0".
    this.userStatementId = nextId() + "";

    try {
      // Any failure reading or parsing the property leaves pass-through off rather than failing
      // construction.
      queryPassThrough = StringUtils3.toBoolean(this.connection.getConnectionProperty("QueryPassthrough"), false);
    } catch (Exception e) {
      queryPassThrough = false;
    }
  }

  /**
   * Returns 1, 2, 3, ... and returns 0 once the counter reaches Integer.MAX_VALUE; the counter is
   * never reset, so from then on every call returns 0.
   */
  private static long nextId() {
    long newId = idCounter.incrementAndGet();
    if (newId >= Integer.MAX_VALUE) {
      return 0;
    }
    return newId;
  }

  @Override
  public IDataConnection getConnection() {
    return connection;
  }

  @Override
  public String getUserStatementId() {
    return userStatementId;
  }

  @Override
  public void close() throws Exception {
  }

  @Override
  public SQLQuery getQuery() {
    return query;
  }

  @Override
  public void setQuery(SQLQuery query) {
    this.query = query;
  }

  @Override
  public QueryParameterCollection getQueryParameters() {
    return queryParameters;
  }

  @Override
  public void setQueryParameters(QueryParameterCollection queryParameters) {
    this.queryParameters = queryParameters;
  }

  @Override
  public int getTimeout() {
    return timeout;
  }

  @Override
  public void setTimeout(int timeout) {
    this.timeout = timeout;
  }

  @Override
  public boolean getQueryPassThrough() {
    return queryPassThrough;
  }

  @Override
  public void setQueryPassThrough(boolean queryPassThrough) {
    this.queryPassThrough = queryPassThrough;
  }

  /**
   * Gets the context variable names associated with this data statement
   * @return A String array of context variable names
   */
  @Override
  public String[] getContextVariableNames() {
    // Returns an empty array, not null, when no variable was ever set; names come back lower-cased
    // and in no fixed order.
    List list = new ArrayList();
    if (contextVariables != null) {
      Enumeration<String> keyEnum = contextVariables.keys();
      while (keyEnum.hasMoreElements()) {
        list.add(keyEnum.nextElement());
      }
    }
    return (String[])list.toArray(new String[list.size()]);
  }

  /**
   * Gets the value of the context variable with the specified name
   * @param name The name of the context variable to retrieve
   * @return A String value of the context variable
   */
  @Override
  public String getContextVariableValue(String name) {
    if (contextVariables != null) {
      // Lookup lower-cases the name to match how setContextVariable stores keys, so "Foo" and
      // "FOO" find the same entry; a null name throws.
      if (contextVariables.containsKey(name.toLowerCase()))
        return contextVariables.get(name.toLowerCase());
    }
    return null;
  }

  /**
   * Sets a context variable with a specified name and value for use in the data statement
   * @param name The name of the context variable to set
   * @param value The value of the context variable to set
   */
  @Override
  public void setContextVariable(String name, String value) {
    // Null or empty names are ignored silently; the table is created lazily on the first valid
    // set.
    if (!StringUtils3.isNullOrEmpty(name)) {
      if (contextVariables == null) {
        contextVariables = new Hashtable<String, String>();
      }
      String id = name.toLowerCase();
      // Hashtable rejects null values, so passing a null value throws here.
      contextVariables.put(id, value);
    }
  }

  /**
   * Gets the state store collection
   * @return A DataStatementStateStore object containing shared state
   */
  @Override
  public DataStatementStateStore getStateStore() {
    return stateStore;
  }

  void setOwner(BaseStatement2 owner) {
    this.owner = owner;
  }

  BaseStatement2 getOwner() {
    return owner;
  }

}
