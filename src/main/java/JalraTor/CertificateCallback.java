package JalraTor;

/**
 * Receives each certificate of a key store in turn: its PEM text, subject, key id, issuer and
 * whether the store holds its private key.
 */
interface CertificateCallback {

	void accept(String pem, String subject, String keyId, String issuer, boolean hasKey) throws Exception;
}
