package JalraTor;

import cdata.sql.IDataConnection;

/**
 * Chooses who checks a server certificate for a connection, from its SSLServerCert.
 */
final class SslHelper {
    private SslHelper() {
    }

    static ContentProcessor createTrustManagerFromConnection(IDataConnection connection) {
        return ContentProcessors.forServerCert(connection.getConnectionProperty("SSLServerCert"));
    }
}
