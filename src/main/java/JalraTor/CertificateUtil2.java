package JalraTor;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * X.509 helpers over the platform's certificate factory.
 */
class CertificateUtil2 {

    /**
     * Parses one DER or PEM encoded X.509 certificate.
     */
    public static X509Certificate parseCertificate(byte[] encoded) {
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            return (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(encoded));
        } catch (CertificateException ex) {
            throw new ProtocolException(ex);
        }
    }

    /**
     * True when the signature of certificate verifies with the public key of issuer.
     */
    public static boolean isSignedBy(byte[] certificate, byte[] issuer) {
        X509Certificate signed = parseCertificate(certificate);
        X509Certificate signer = parseCertificate(issuer);
        try {
            signed.verify(signer.getPublicKey());
            return true;
        } catch (GeneralSecurityException ex) {
            return false;
        }
    }
}
