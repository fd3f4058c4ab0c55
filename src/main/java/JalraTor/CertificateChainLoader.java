package JalraTor;

import java.util.Vector;

/**
 * Collects the certificates that a JWS header carries for a signing certificate: the certificate
 * first, then the issuers that its store holds for it.
 */
final class CertificateChainLoader {
	private CertificateChainLoader() {
	}

	static void load(Certificate2 certificate, String header, Vector certs) {
		Certificate2[] chain = certificate.getChain();
		for (int i = 0; i < chain.length; i++) {
			certs.add(chain[i]);
		}
	}
}
