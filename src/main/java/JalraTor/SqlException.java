package JalraTor;

/**
 * An error raised while parsing, building or evaluating SQL; the code names the kind of failure.
 */
public class SqlException extends ConnectorException
{
	private static final long serialVersionUID = 1L;

	public SqlException(String code, String message)
	{
		super(code, message);
	}

	public SqlException(String code, String message, Exception innerException)
	{
		super(code, message, innerException);
	}
}
