/*
 * Creates a session handler for the requested scheme. Only MYSQL, matched ignoring case, is
 * supported; it yields a MySqlRemotingServer given the listener, with providers registered and an
 * option set under the protocol name. Any other scheme raises a formatted not-supported exception.
 */
package JalraTor;

class ProtocolFactory extends SessionFactory
{
	public static String MYSQL_PROTOCOL = "MYSQL";
	public static String TDS_PROTOCOL = "TDS";
	
	@Override
    public SessionHandler createProtocol(String protocol, String scheme, RemotingEventListener settings) throws ConnectorException
	{
		if (scheme.equalsIgnoreCase(MYSQL_PROTOCOL))
		{
			MySqlRemotingServer server = new MySqlRemotingServer();
			server.setListener(settings);
			server.registerProviders();
			// A ConnectorException passes through unchanged; any other exception becomes a
			// ConnectorException that keeps its message and cause.
			try
			{
				server.setOption(protocol, new MySqlRemotingDSFactory());
			}
			catch (ConnectorException e)
			{
				throw e;
			}
			catch (Exception e)
			{
				throw new ConnectorException("", e.getMessage(), e);
			}
			return server;
		}
		else
		{
			throw ErrorMessages3.formatException("", ErrorMessages3.format("The {0} protocol is not supported in this version of {1}.", scheme, (scheme + " Remoting JDBC")));
		}
	}
}
