package JalraTor;

/**
 * Receives the certificates that CertificateManager shows, each with its subject, issuer and
 * serial number.
 */
public interface CertificateListener {

   void onStoreCertificate(byte[] encoded, String subject, String issuer, String serialNumber,
                    boolean keyEntry);

   /**
    * The certificate whose chain is shown; status holds its status bits.
    */
   void onChainCertificate(byte[] encoded, String subject, String issuer, String serialNumber,                      
                    int status, int size);

   void reportError(int status, String description, String sqlLogic);

}
