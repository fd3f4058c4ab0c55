package JalraTor;

import java.sql.SQLException;
import java.sql.SQLTransientConnectionException;

/**
 * Thrown on a JDBC connection failure.
 */
public class TransientConnectionException extends SqlExceptionBase
{
	public TransientConnectionException(String prefix, String text)
	{
		// SQLSTATE class 08 is connection exceptions; both constructors share the code and state.
		super(6, "08004", prefix, text, null);
	}

	public TransientConnectionException(String prefix, String text, Throwable cause)
	{
		super(6, "08004", prefix, text, cause);
	}

	@Override
	public SQLException toSqlException()
	{
		// Maps to the JDBC transient subtype, so callers can catch it apart from other SQL errors.
		return new SQLTransientConnectionException(getMessage(), getSqlState(), getCause());
	}
}
