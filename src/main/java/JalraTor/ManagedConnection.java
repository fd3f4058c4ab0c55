package JalraTor;

import java.util.List;

/**
 * A source of result pages that opens its connection on demand: whether it is ready, the server's
 * version, its settings rows, the columns of its result and the last error it met.
 */
public interface ManagedConnection {
    void open() throws Exception;

    boolean isReady() throws Exception;

    String getServerVersion() throws Exception;

    List<ResultRow> getSettings() throws Exception;

    List<ResultRow> getDefaultSettings() throws Exception;

    CachedColumns getResultSet() throws Exception;

    Exception getLastError();
}
