package JalraTor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;

/**
 * Reads X.509 certificates. parse takes one certificate and exposes its subject, issuer, serial
 * number, validity dates, alternative names and thumbprints. decode and setPem gather DER or PEM
 * data holding one or more certificates, and finish hands each of them to the sink.
 */
public class CertificateParser {
    /** The expected tag for data made of X.509 certificates. */
    public static final int TAG_CERTIFICATES = 9;

    private CertificateSink sink;
    private int expectedTag = TAG_CERTIFICATES;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private X509Certificate certificate;
    private byte[] encoded;

    public CertificateParser() {
    }

    public CertificateParser(CertificateSink sink) {
        this.sink = sink;
    }

    public void setSink(CertificateSink sink) {
        this.sink = sink;
    }

    public void setExpectedTag(int expectedTag) {
        this.expectedTag = expectedTag;
    }

    public void decode(byte[] data) {
        pending.write(data, 0, data.length);
    }

    public void setPem(String pem) {
        decode(pem.getBytes(StandardCharsets.ISO_8859_1));
    }

    /**
     * Hands every certificate gathered since the last finish or reset to the sink. Only data
     * expected to hold certificates is read.
     */
    public void finish() throws ConnectorException {
        byte[] data = pending.toByteArray();
        pending.reset();
        if (expectedTag != TAG_CERTIFICATES || data.length == 0) {
            return;
        }
        try {
            for (Certificate c : factory().generateCertificates(new ByteArrayInputStream(data))) {
                X509Certificate x509 = (X509Certificate) c;
                if (sink != null) {
                    sink.handleCertificateWithFlag(x509.getEncoded(), x509.getIssuerDN().toString(),
                            x509.getSerialNumber().toString(16), "", true);
                }
            }
        } catch (CertificateException e) {
            throw new DataFormatException("Invalid certificate data: " + e.getMessage());
        }
    }

    public void parse(byte[] data) throws ConnectorException {
        try {
            certificate = (X509Certificate) factory().generateCertificate(new ByteArrayInputStream(data));
            encoded = certificate.getEncoded();
        } catch (CertificateException e) {
            throw new DataFormatException("Invalid certificate: " + e.getMessage());
        }
    }

    public void reset() {
        pending.reset();
        certificate = null;
        encoded = null;
        expectedTag = TAG_CERTIFICATES;
    }

    private static CertificateFactory factory() throws CertificateException {
        return CertificateFactory.getInstance("X.509");
    }

    public String getSubject() {
        return certificate == null ? "" : certificate.getSubjectDN().toString();
    }

    public String getIssuer() {
        return certificate == null ? "" : certificate.getIssuerDN().toString();
    }

    public String getSerialNum() {
        return certificate == null ? "" : certificate.getSerialNumber().toString(16);
    }

    public String getEffectiveDate() {
        return certificate == null ? "" : certificate.getNotBefore().toString();
    }

    public String getExpirationDate() {
        return certificate == null ? "" : certificate.getNotAfter().toString();
    }

    /**
     * The string-valued alternative names (DNS names, e-mail addresses, URIs), joined by ", ".
     */
    public String getSubjectAltNames() {
        StringBuilder sb = new StringBuilder();
        try {
            Collection<List<?>> names = certificate == null ? null : certificate.getSubjectAlternativeNames();
            if (names != null) {
                for (List<?> name : names) {
                    if (name.size() == 2 && name.get(1) instanceof String) {
                        sb.append(sb.length() > 0 ? ", " : "").append(name.get(1));
                    }
                }
            }
        } catch (CertificateException e) {
            return "";
        }
        return sb.toString();
    }

    public String getSha1Thumbprint() {
        return thumbprint("SHA-1");
    }

    public String getMd5Thumbprint() {
        return thumbprint("MD5");
    }

    /**
     * The digest of the DER certificate in upper-case hex, "" when none was parsed.
     */
    private String thumbprint(String algorithm) {
        if (encoded == null) {
            return "";
        }
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(encoded)) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
