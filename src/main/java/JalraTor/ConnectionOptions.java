/*
 * Holds the settings for opening a connection: server, database, user, password, token, schema and
 * catalog as TextBuffer text, plus login, connect and query timeouts. The constructor calls reset,
 * so a new object and a reset one start in the same state.
 */
package JalraTor;

public class ConnectionOptions implements java.lang.Cloneable
{
	
	/**
	 * The text fields are never reassigned; reset calls clear on each buffer and the setters call
	 * setValue on it.
	 */
	private TextBuffer serverName = new TextBuffer();
	private TextBuffer databaseName = new TextBuffer();
	private long  loginTimeout;
	private TextBuffer userName = new TextBuffer();
	private TextBuffer password = new TextBuffer();
	
	private TextBuffer authToken = new TextBuffer();
	private long  connectTimeout;
	private TextBuffer schemaName = new TextBuffer();
	private TextBuffer catalogName = new TextBuffer();
	private long  queryTimeout;
		
	public ConnectionOptions()
	{
		reset();
	}
	
	public void reset()
	{		
		// Login and connect timeouts reset to -1 while the query timeout resets to 0, so the two
		// kinds of timeout start from different values.
		loginTimeout = -1;
		connectTimeout = -1;
		queryTimeout = 0;
		serverName.clear();
		databaseName.clear();
		userName.clear();
		password.clear();
		authToken.clear();
		schemaName.clear();
		catalogName.clear();
	}
	
  public String getServerName()
	{
		return serverName.getValue();
	}
	
	public void setServerName(String sServerName )
	{
		serverName.setValue( sServerName );
	}
	
	
	public String getDatabaseName()
	{
		return databaseName.getValue();
	}
	
	public void setDatabaseName(String sDatabaseName )
	{
		databaseName.setValue( sDatabaseName );
	}
	
	  public long getLoginTimeout()
	{
		return loginTimeout;
	}
	
	public void setLoginTimeout(long lLoginTimeout )
	{
		loginTimeout = lLoginTimeout;
	}
	
	public String getUserName()
	{
		return userName.getValue();
	}
	
	public void setUserName(String sUserName )
	{
		userName.setValue( sUserName );
	}
	
	public String getPassword()
	{
		return password.getValue();
	}
	
	public void setPassword(String sPassword )
	{
		password.setValue( sPassword );
	}	
	
	public void setAuthToken(String sAuthToken)
	{
		authToken.setValue( sAuthToken );
	}
	
		  public long getConnectTimeout()
	{
		return connectTimeout;
	}
	
	
	public void setConnectTimeout(long lConnectTimeout )
	{
		connectTimeout = lConnectTimeout;
	}
	
	public String getSchemaName()
	{
		return schemaName.getValue();
	}
	
	public void setSchemaName(String sSchemaName )
	{
		schemaName.setValue( sSchemaName );
	}
	
	
	public String getCatalogName()
	{
		return catalogName.getValue();
	}
	
	public void setCatalogName(String sCatalogName)
	{
		catalogName.setValue( sCatalogName );
	}	
	
	
	public long getQueryTimeout()
	{
		return queryTimeout;
	}
	
	public void setQueryTimeout(long lQueryTimeout )
	{
		queryTimeout = lQueryTimeout;
	}
	
	
	/**
	 * super.clone copies fields shallowly, so the clone shares the same TextBuffer objects with
	 * the original, while the long timeouts are copied by value.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}
}
