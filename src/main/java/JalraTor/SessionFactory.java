package JalraTor;

/**
 * Creates the remoting session that serves a protocol; a connection asks its factory once per
 * protocol it is given.
 */
abstract class SessionFactory
{
	/**
	 * @param protocol the option key under which the session is set up
	 * @param scheme   the protocol name, such as MYSQL
	 * @param settings receives the session's events
	 */
	public abstract SessionHandler createProtocol(String protocol, String scheme, RemotingEventListener settings) throws ConnectorException;
}
