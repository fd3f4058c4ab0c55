package JalraTor;

public class WrappedException extends ConnectorException
{
	public WrappedException(String code, String message)
	{
		super(code, message);
	}
	
	public WrappedException(String code, Exception inner)
	{
		// Keeps only the inner exception's message; the inner exception object itself is not kept.
		this(code, StringUtils3.getErrorMessage(inner));
	}
}
