/*
 * Connector exception whose category is fixed to "Internal"; only the message varies.
 */
package JalraTor;

public class InternalException extends ConnectorException
{

	public InternalException(String message)
	{
		super("Internal", message);
	}

}
