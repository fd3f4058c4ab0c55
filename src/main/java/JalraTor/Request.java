package JalraTor;

/**
 * Creates the statement object that runs one SQL text on a connection.
 */
public interface Request {
    BaseStatement2 createStatement(ConnectionContext connection, int commandMode, String sql) throws Exception;
}
