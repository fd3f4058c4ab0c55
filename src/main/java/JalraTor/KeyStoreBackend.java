/*
 * Declares the operations a key store backend offers: finding, adding, importing, removing and
 * clearing entries by alias, reading certificates, keys, names, types and text for an entry,
 * listing aliases, and saving the store.
 */
package JalraTor;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.Vector;

interface KeyStoreBackend {
	public abstract void removeEntry(String alias);
	public abstract KeyEntry getEntry(String alias);
	/**
	 * Entry lookups come in two forms, one taking the password as bytes and one taking it as a
	 * String.
	 */
	public abstract KeyEntry getEntryByKey(String alias, byte[] password);
	public abstract KeyEntry getEntryByPassword(String alias, String password);
	public abstract Certificate2[] getCertificates(String alias);
	public abstract X509Certificate getDefaultCertificate();
	public abstract int size();
	public abstract String getEntryName(String alias);
	/**
	 * One call supplies the certificate, raw key entry, CRL vector, password, label and note, with
	 * flags, inflate, deflate and option given as ints.
	 */
	public abstract void addEntry(String alias, int flags, int inflate, int deflate, Certificate2 x509, KeyEntry rawData, Vector crls, String password, int option, String label, String note);
	public abstract void importEntries(KeyStoreSource ds) throws Exception;
	public abstract void setKeyEntry(String alias, Certificate certificate, PrivateKey privateKey, String password, Certificate[] chain);
	public abstract Certificate[] getCertificateChain(String password);
	public abstract PrivateKey getPrivateKey(String password);
	public abstract boolean containsEntry(String alias);
	public abstract String getEntryType(String alias);
	public abstract String getEntryText(String alias, byte[] password);
	public abstract PublicKey getPublicKey(String alias, byte[] password);
	public abstract void save(int type, byte[] storageType, String password);
	public abstract void clearEntries();
	public abstract void addTrustedCertificate(java.security.cert.X509Certificate cert);
	public abstract Hashtable getAliases();

}
