package JalraTor;

import java.util.Vector;

/**
 * The certificates of a store as rows: subject, issuer, serial number, encoding, and whether the
 * store holds the private key.
 */
class CertificateListing {
	public final Vector entries = new Vector();

	public void addEntry(String subject, String issuer, String serialNumber, byte[] encoded, boolean hasPrivateKey) {
		entries.add(new Object[] { subject, issuer, serialNumber, encoded, Boolean.valueOf(hasPrivateKey) });
	}
}
