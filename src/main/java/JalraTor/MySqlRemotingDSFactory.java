/*
 * Checks the driver and connection string, then takes a pooled connection context for that string,
 * connects it and wraps it in a ConnectionMetadataAdapter. A failure in pooling, connecting or
 * wrapping is rethrown as a ConnectorException that carries only the original message text.
 */
package JalraTor;

public class MySqlRemotingDSFactory implements CatalogLookup {

	
	@Override
	public DataProviderBase findTableInfo(String name, String driver, String connectionString, String settings) throws Exception {
		
		if (StringUtils3.isEmpty(driver)) {
			throw new ConnectorException("MySqlRemotingDSFactory", "The driver can't be empty.");
		}
		if (StringUtils3.isEmpty(connectionString)) {
			throw new ConnectorException("MySqlRemotingDSFactory", "The connection string can't be empty.");
		}

		ConnectionContext ctx = null;
		try {
			ctx = (ConnectionContext)ConnectionPoolManager.getInstance().acquire("MySql Remoting JDBC", connectionString);
			ctx.connect();
			return new ConnectionMetadataAdapter(ctx, driver, connectionString);			
			
		}catch( Exception e) {
			throw new ConnectorException("MySqlRemotingDSFactory",  ExceptionText.messageOf(e));
		}
	}
}
