package JalraTor;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Vector;

/**
 * One entry of a key store: a certificate with its chain, or a public key alone, and the private
 * key that matches it when the store holds one. An entry added with a password hands its private
 * key only to that password.
 */
class KeyEntry {
	public String alias = "";
	public String label = "";
	public String note = "";
	public int flags;
	public X509Certificate certificate;
	public Certificate[] chain;
	public PublicKey publicKey;
	public PrivateKey privateKey;
	public Vector crls = new Vector();
	public String password = "";

	public KeyEntry(String alias, X509Certificate certificate, PublicKey publicKey, PrivateKey privateKey) {
		this.alias = alias;
		this.certificate = certificate;
		this.publicKey = certificate != null ? certificate.getPublicKey() : publicKey;
		this.privateKey = privateKey;
		this.chain = certificate == null ? new Certificate[0] : new Certificate[] { certificate };
	}

	public boolean acceptsPassword(String password) {
		return this.password == null || this.password.length() == 0
				|| this.password.equals(password);
	}
}
