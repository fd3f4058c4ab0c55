package JalraTor;

import java.nio.charset.Charset;
import java.sql.SQLException;
import java.sql.SQLWarning;

/**
 * Common interface for all ODBC handle types.
 * <p>
 * Provides handle identification, warning management, and error status checking.
 */
public abstract interface NativeHandle
{
    /**
     * Handle identity plus the error and warning hooks shared by all ODBC handle kinds.
     */
    public abstract long getHandle();

    public abstract short getHandleType();

    /**
     * Takes a return code and may throw SQLException for error codes; the message overload adds
     * context text.
     */
    public abstract short checkError(short code) throws SQLException;

    public abstract short checkError(short code, String message) throws SQLException;

    public abstract void addWarning(SQLWarning warning);

    public abstract Charset getCharset();
}
