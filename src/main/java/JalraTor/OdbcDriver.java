/*
 * Driver class that publishes descriptive constants and hands out connection handlers and script
 * sessions. Its constructors pass their arguments straight to Constants2, and createConnection is
 * static, so a connection handler can be obtained without an instance.
 */
package JalraTor;

import java.util.Hashtable;

public class OdbcDriver extends Constants2{
	public static final String vendorName = "ExampleVendor";
	public static final String driverName = "JDBCODBC";
	public static final String driverDescription = "JDBC-ODBC Bridge";
	public static final int defaultPort = 8;
	public static final String urlScheme = "jdbc";
	public static final boolean supportsBatch = false;
	public static final boolean supportsTransactions = false;
	
  public static void loadDriver() throws Exception
  {
      
  }
  
  public OdbcDriver() throws ConnectorException
  {
      super();
  }

  /**
   * Each call returns a new OdbcConnectionHandler bound to the given request context.
   */
  public static ConnectionHandler createConnection(RequestContext rq)
  {
    return new OdbcConnectionHandler(rq);
  }

  /**
   * A context of a script engine that knows this driver's operations.
   */
  public OperationContext createSession()
  {
    // A new SessionManager is built on every call from the instance's operations, and only the
    // context it creates is returned.
    return new SessionManager(null, null, operations, 0).createContext();
  }

  public static void configure(Hashtable config)
  {
    
  }

  public OdbcDriver(String resource, String query) throws ConnectorException
  {
      super(resource, query);
  }

  public OdbcDriver(String resource, String query, RsbOperations operations) throws ConnectorException
  {
      super(resource, query, operations);
  }

  public OdbcDriver(String resource, String query, RsbOperations operations, int loginExpiring)
                                    throws ConnectorException 
  {
      super(resource, query, operations, loginExpiring);
  }
  
    public static String normalizeIdentifier(String id)
    {
        return null;
    }

}
