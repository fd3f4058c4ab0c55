/*
 * Checks a server certificate chain, given as encoded bytes, against an X509TrustManager built
 * from a KeyStore, and reports the verdict in the first slot of a boolean array. Before
 * checkServerTrusted runs, SslNameUtil and then toKeyExchangeName turn the negotiated auth type
 * into the name the trust manager expects. With acceptAll the verdict is forced to true, but
 * failures are still logged. Failures are logged at level 2 with each certificate described,
 * success at level 4, and the encoded chain is logged at level 4.
 */
package JalraTor;

import cdata.sql.ILogger;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class ServerCertificateValidator implements ContentProcessor
{
    /**
     * Named-group names; an auth type equal to one of these is passed to the trust manager as
     * UNKNOWN.
     */
    private static final String[] namedGroups;
    private X509TrustManager trustManager;
    /**
     * When true, every chain that reaches the check is reported as accepted, even one the trust
     * manager rejects.
     */
    private boolean acceptAll;
    
    public ServerCertificateValidator(final KeyStore keyStore, final boolean acceptAll) throws KeyStoreException {
        this.acceptAll = acceptAll;
        try {
            final TrustManagerFactory instance = TrustManagerFactory.getInstance("X.509");
            // A null keyStore makes the factory use the platform's default trust material.
            instance.init(keyStore);
            final TrustManager[] trustManagers = instance.getTrustManagers();
            // The first X509TrustManager is kept; if none is found or the algorithm is
            // unavailable, trustManager stays null.
            for (int i = 0; i < trustManagers.length; ++i) {
                if (trustManagers[i] instanceof X509TrustManager) {
                    this.trustManager = (X509TrustManager)trustManagers[i];
                    break;
                }
            }
        }
        catch (NoSuchAlgorithmException ex) {}
    }
    
    @Override
    public void validateCertificate(final ILogger logger, final byte[] bytes, final Object authType, final boolean[] array) {
        // Without a trust manager the method returns before writing array[0], so the caller's
        // prior value stands.
        if (this.trustManager == null) {
            return;
        }
        final String trustedAuthType = SslNameUtil.getTrustedAuthType(authType);
        CertificateException ex = null;
        X509Certificate[] array2 = null;
        try {
            final ByteArrayInputStream in = new ByteArrayInputStream(bytes);
            // generateCertificates reads several concatenated certificates, so bytes may hold a
            // whole chain; a parse error is a CertificateException and counts as a rejection.
            array2 = CertificateFactory.getInstance("X.509").generateCertificates(in).toArray(new X509Certificate[0]);
            this.trustManager.checkServerTrusted(array2, this.toKeyExchangeName(trustedAuthType));
            array[0] = true;
        }
        catch (CertificateException ex2) {
            ex = ex2;
            array[0] = false;
        }
        // acceptAll is ORed in after the check, so a rejected chain still reads as accepted while
        // ex keeps the failure for logging.
        array[0] |= this.acceptAll;
        if (logger == null) {
            return;
        }
        // Logging runs when there is a failure and level 2 is enabled, or whenever level 4 is
        // enabled.
        if (((ex != null && logger.isEnabled(2, LogCategory.SSL)) || logger.isEnabled(4, LogCategory.SSL)) != false) {
            if (ex != null) {
                logger.log(2, LogCategory.SSL, "Platform SSL validation complete. Accepted: {0}", array[0]);
                if (this.acceptAll) {
                    logger.log(2, LogCategory.SSL, "The configuration SSLServerCert=* bypassed the following error:");
                }
                logger.log(2, LogCategory.SSL, ex);
                if (array2 != null) {
                    for (final X509Certificate o : array2) {
                        logger.log(2, LogCategory.SSL, "Server certificate: [{0}]", CertificateUtil.describeX509Certificate(o));
                    }
                }
            }
            else {
                logger.log(4, LogCategory.SSL, "Platform SSL validation complete. Accepted: {0}", array[0]);
            }
            // A DataFormatException from encoding the chain is swallowed, so it does not escape
            // the validation call.
            try {
                logger.log(4, LogCategory.SSL, "Certificate chain: [{0}]", StringUtils3.encode(bytes));
            }
            catch (DataFormatException ex3) {}
        }
    }
    
    @Override
    public boolean isEnabled() {
        return true;
    }
    
    // Maps the negotiated key exchange description to the auth type name expected by the trust manager.
    private String toKeyExchangeName(final String s) {
        if (StringUtils3.isEmpty(s)) {
            return s;
        }
        // Example: 'ffdhe_2048' becomes UNKNOWN, 'ECDH Ephemeral RSA' becomes ECDHE_RSA, and any
        // unlisted name passes through unchanged.
        if (StringUtils3.contains(ServerCertificateValidator.namedGroups, s)) {
            return "UNKNOWN";
        }
        if (s.equals("ECDH Ephemeral ECDSA")) {
            return "ECDHE_ECDSA";
        }
        if (s.equals("ECDH Ephemeral RSA")) {
            return "ECDHE_RSA";
        }
        if (s.equals("ECDH Anonymous")) {
            return "ECDH_anon";
        }
        if (s.equals("DH")) {
            return "DH_RSA";
        }
        if (s.equals("DH Ephemeral")) {
            return "DHE_RSA";
        }
        if (s.equals("ECDH")) {
            return "ECDH_ECDSA";
        }
        if (s.equals("DH Anonymous")) {
            return "DH_anon";
        }
        return s;
    }
    
    static {
        namedGroups = new String[] { "ecdhe_secp256r1", "ecdhe_secp384r1", "ecdhe_secp521r1", "ecdhe_x25519", "ecdhe_x448", "ffdhe_2048", "ffdhe_3072", "ffdhe_4096", "ffdhe_6144", "ffdhe_8192" };
    }
}
