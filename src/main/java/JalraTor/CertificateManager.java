package JalraTor;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

/**
 * Shows a certificate, or the certificates of a key store, to a CertificateListener: onChainCertificate for the
 * certificate whose chain is shown, with its status bits (0x1 outside its validity period, 0x20
 * an issuer that is itself, so a root nothing vouches for), and onStoreCertificate for each certificate
 * of a store. Store type 2 is a PKCS #12 file and type 4 a Java key store.
 */
class CertificateManager {

    private final CertificateListener listener;
    private final Object syncObject;
    private Certificate3 certificate;
    private byte[] store = new byte[0];
    private String storePassword = "";
    private int storeType = 4;

    public CertificateManager(Object listener, Object syncObject) {
        this.listener = listener instanceof CertificateListener ? (CertificateListener) listener : null;
        this.syncObject = syncObject;
    }

    public void setCertificate(Certificate3 certificate) {
        this.certificate = certificate;
    }

    /**
     * The path of the store file.
     */
    public void setStore(byte[] store) {
        this.store = store == null ? new byte[0] : store;
    }

    public void setStorePassword(String storePassword) {
        this.storePassword = storePassword == null ? "" : storePassword;
    }

    public void setStoreType(int storeType) {
        this.storeType = storeType;
    }

    public void showCertificateChain() {
        if (certificate == null) {
            throw new ProtocolException(271, "No certificate is set.");
        }
        byte[] encoded = certificate.getValueBytes();
        X509Certificate x509 = CertificateUtil2.parseCertificate(encoded);
        int status = 0;
        try {
            x509.checkValidity();
        } catch (CertificateExpiredException | CertificateNotYetValidException e) {
            status |= 0x1;
        }
        String subject = x509.getSubjectDN().getName();
        String issuer = x509.getIssuerDN().getName();
        if (subject.equals(issuer)) {
            status |= 0x20;
        }
        if (listener != null) {
            listener.onChainCertificate(encoded, subject, issuer, x509.getSerialNumber().toString(), status, 0);
        }
    }

    public void listStoreCertificates() {
        KeyStore keyStore = loadStore();
        try {
            for (Enumeration aliases = keyStore.aliases(); aliases.hasMoreElements();) {
                String alias = (String) aliases.nextElement();
                if (!(keyStore.getCertificate(alias) instanceof X509Certificate)) {
                    continue;
                }
                X509Certificate x509 = (X509Certificate) keyStore.getCertificate(alias);
                if (listener != null) {
                    listener.onStoreCertificate(x509.getEncoded(), x509.getSubjectDN().getName(),
                        x509.getIssuerDN().getName(), x509.getSerialNumber().toString(), keyStore.isKeyEntry(alias));
                }
            }
        } catch (GeneralSecurityException e) {
            throw new ProtocolException(e, 271, "Cannot read the certificate store: " + e.getMessage());
        }
    }

    private KeyStore loadStore() {
        String type;
        switch (storeType) {
            case 2: type = "PKCS12"; break;
            case 4: type = "JKS"; break;
            default: throw new ProtocolException(271, "Unsupported certificate store type: " + storeType + ".");
        }
        synchronized (syncObject) {
            try (InputStream in = new FileInputStream(new String(store, "UTF-8"))) {
                KeyStore keyStore = KeyStore.getInstance(type);
                keyStore.load(in, storePassword.length() == 0 ? null : storePassword.toCharArray());
                return keyStore;
            } catch (IOException | GeneralSecurityException e) {
                throw new ProtocolException(e, 271, "Cannot open the certificate store: " + e.getMessage());
            }
        }
    }
}
