package JalraTor;

import cdata.sql.ColumnInfo;

import java.io.InputStream;

/**
 * Opens the content of a binary column of a row as a stream.
 */
public interface DataProvider {
    InputStream openStream(ConnectionContext connection, ColumnInfo column, ResultRow row) throws Exception;
}
