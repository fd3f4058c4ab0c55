package JalraTor;

import cdata.sql.SqlParser;

/**
 * Creates the statement object that runs one SQL text on a connection.
 */
public interface Request {
    BaseStatement2 createStatement(ConnectionContext connection, int commandMode, String sql) throws Exception;

    BaseStatement2 createStatement(ConnectionContext connection, SqlParser parser) throws Exception;
}
