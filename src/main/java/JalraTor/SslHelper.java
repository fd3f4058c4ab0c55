package JalraTor;

import cdata.sql.IDataConnection;

import java.security.KeyStoreException;

/**
 * Chooses who checks a server certificate. With the platform security API the platform trust
 * store does (SSLServerCert=* makes it accept any certificate) and a trust store that cannot be
 * read rejects every certificate; otherwise the default processor leaves the check to the
 * caller, which matches the certificate against SSLServerCert.
 */
final class SslHelper {
    private SslHelper() {
    }

    static ContentProcessor createTrustManagerFromConnection(IDataConnection connection) {
        if (!SettingsBase.useDefaultTrustManager()) {
            return ContentProcessors.DEFAULT;
        }
        try {
            return new ServerCertificateValidator(null, "*".equals(connection.getConnectionProperty("SSLServerCert")));
        }
        catch (KeyStoreException e) {
            return SslValidator.instance;
        }
    }
}
