/*
 * Connector exception built from a vendor code and message, optionally with a component id, or
 * copied from the code, message and details of another ConnectorException.
 */
package JalraTor;

class SqlErrorWrapper extends ConnectorException {

	
	public SqlErrorWrapper(String vendorCode,
			               String message)
	{
		super(vendorCode, message);
	}
	
	
	public SqlErrorWrapper(String vendorCode,
			               String message,
			               String componentId)
	{
		super(vendorCode, message, componentId);
	}
	
	
	public SqlErrorWrapper(ConnectorException cause) {
		
		super(cause.getCode(), cause.getMessage(), cause.getDetails());
	}
}
