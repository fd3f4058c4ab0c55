package JalraTor;

/**
 * An engine error raised with the SQLSTATE it reports; its text is the prefix followed by the
 * message.
 */
public class SqlStateException extends SqlExceptionBase
{
	private static final long serialVersionUID = 1L;

	public SqlStateException(String sqlState, String prefix, String message)
	{
		super(0, sqlState, prefix, message, null);
	}
}
