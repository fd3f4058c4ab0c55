package JalraTor;

/**
 * Error raised under the "Internal" category.
 */
public class InternalException extends ConnectorException
{

	public InternalException(String message)
	{
		super("Internal", message);
	}

	public InternalException(Throwable cause)
	{
		super("Internal", StringUtils3.getErrorMessage(cause), cause);
	}

}
