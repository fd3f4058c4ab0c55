/*
 * A SQL exception fixed to SQLSTATE 42601, from the standard class 42 for syntax errors and access
 * rule violations. toSqlException converts it to JDBC's SQLSyntaxErrorException with the same
 * message, state and cause.
 */
package JalraTor;

import java.sql.SQLException;
import java.sql.SQLSyntaxErrorException;

public class SqlSyntaxException extends SqlExceptionBase {
    public SqlSyntaxException(String message, String detail) {
        super(3, "42601", message, detail, null);
    }

    public SqlSyntaxException(String message, String detail, Throwable cause) {
        super(3, "42601", message, detail, cause);
    }

    @Override
    public SQLException toSqlException() {
        return new SQLSyntaxErrorException(getMessage(), getSqlState(), getCause());
    }
}
