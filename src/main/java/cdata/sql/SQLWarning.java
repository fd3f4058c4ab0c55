package cdata.sql;

/**
 * A warning of the engine, reported to JDBC callers as a java.sql.SQLWarning with the same text,
 * SQLSTATE and vendor code.
 */
public class SQLWarning extends Exception {

	private static final long serialVersionUID = 1L;

	private final String sqlState;
	private final int errorCode;

	public SQLWarning(String message, String sqlState, int errorCode, Throwable cause) {
		super(message, cause);
		this.sqlState = sqlState;
		this.errorCode = errorCode;
	}

	public String getSQLState() {
		return sqlState;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
