package JalraTor;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;

/**
 * The stores that no java.security.KeyStore reads, held as entries in memory: PEM files and
 * blobs of certificates and keys (types 6 and 7), public keys in PEM or DER (8 and 9), and
 * PKCS #7 certificate bundles (11 and 12). File types name the file in the store data; blob
 * types carry the data itself.
 */
abstract class CertificateStoreBase implements KeyStoreSource {

	public static final byte[] EMPTY_BYTES = new byte[0];
	public static final char[] EMPTY_CHARS = new char[0];

	private static final String[] KEY_ALGORITHMS = { "RSA", "EC", "DSA", "Ed25519", "Ed448" };

	protected int storeType;
	protected String storePassword = "";
	protected String provider = "";
	protected byte[] encodedCertificate = EMPTY_BYTES;
	protected String certificateSubject = "";

	private boolean open;
	private final Vector entries = new Vector();

	public void setOpen(boolean open) {
		if (open) {
			entries.clear();
		}
		this.open = open;
	}

	public int size() {
		return entries.size();
	}

	public Certificate2[] getCertificates(String alias) {
		Certificate[] chain = getCertificateChain(alias);
		Vector v = new Vector();
		for (int i = 0; chain != null && i < chain.length; i++) {
			try {
				v.add(new Certificate2(chain[i].getEncoded()));
			} catch (Exception e) {
				throw new ProtocolException(e);
			}
		}
		return (Certificate2[]) v.toArray(new Certificate2[0]);
	}

	public void openStore(int storeType, byte[] storeData, String password) {
		entries.clear();
		byte[] data;
		try {
			data = isFileType(storeType) ? Files.readAllBytes(Paths.get(ByteUtil.toFileName(storeData))) : storeData;
		} catch (Exception e) {
			throw new ProtocolException(271, "Cannot open certificate store: " + ProtocolException.getErrorText(e));
		}
		if (data == null) {
			data = EMPTY_BYTES;
		}
		try {
			switch (storeType) {
			case 6:
			case 7:
				loadPem(data, password);
				break;
			case 8:
			case 9:
				loadPublicKey(data);
				break;
			case 11:
			case 12:
				Collection certs = CertificateFactory.getInstance("X.509").generateCertificates(new ByteArrayInputStream(data));
				for (Iterator i = certs.iterator(); i.hasNext();) {
					X509Certificate c = (X509Certificate) i.next();
					entries.add(new KeyEntry(c.getSubjectX500Principal().getName(), c, null, null));
				}
				break;
			default:
				throw new ProtocolException(702, "Functionality not available: cannot open certificate store type \""
						+ storeType + "\" in Java.");
			}
		} catch (ProtocolException e) {
			throw e;
		} catch (Exception e) {
			throw new ProtocolException(271, "Cannot open certificate store: " + ProtocolException.getErrorText(e));
		}
		this.storeType = storeType;
		this.storePassword = password;
		this.open = true;
	}

	private static boolean isFileType(int storeType) {
		return storeType == 6 || storeType == 8 || storeType == 11;
	}

	private void loadPem(byte[] data, String password) throws Exception {
		Vector certs = new Vector();
		Vector keys = new Vector();
		PemReader reader = new PemReader(new InputStreamReader(new ByteArrayInputStream(data), StandardCharsets.US_ASCII));
		try {
			for (PemObject o = reader.readPemObject(); o != null; o = reader.readPemObject()) {
				String type = o.getType();
				if (type.equals("CERTIFICATE")) {
					certs.add(CertificateUtil2.parseCertificate(o.getContent()));
				} else if (type.equals("PRIVATE KEY")) {
					keys.add(decodePrivateKey(o.getContent()));
				} else if (type.equals("RSA PRIVATE KEY")) {
					RSAPrivateKey k = RSAPrivateKey.getInstance(o.getContent());
					keys.add(KeyFactory.getInstance("RSA").generatePrivate(new RSAPrivateCrtKeySpec(k.getModulus(),
							k.getPublicExponent(), k.getPrivateExponent(), k.getPrime1(), k.getPrime2(),
							k.getExponent1(), k.getExponent2(), k.getCoefficient())));
				} else if (type.equals("ENCRYPTED PRIVATE KEY")) {
					if (password == null || password.length() == 0) {
						throw new ProtocolException(289, "Error decoding key: the key is encrypted and no password was given.");
					}
					EncryptedPrivateKeyInfo info = new EncryptedPrivateKeyInfo(o.getContent());
					Key pbeKey = SecretKeyFactory.getInstance(info.getAlgName())
							.generateSecret(new PBEKeySpec(password.toCharArray()));
					keys.add(decodePrivateKey(info.getKeySpec(pbeKey).getEncoded()));
				} else if (type.equals("PUBLIC KEY")) {
					entries.add(new KeyEntry("PublicKey", null, decodePublicKey(o.getContent()), null));
				}
			}
		} finally {
			reader.close();
		}
		if (certs.size() == 0 && keys.size() == 0 && entries.size() == 0 && data.length > 0) {
			certs.add(CertificateUtil2.parseCertificate(data));
		}
		for (int i = 0; i < certs.size(); i++) {
			X509Certificate c = (X509Certificate) certs.get(i);
			KeyEntry entry = new KeyEntry(c.getSubjectX500Principal().getName(), c, null, null);
			for (int k = 0; k < keys.size() && entry.privateKey == null; k++) {
				if (keys.size() == 1 || matches(c.getPublicKey(), (PrivateKey) keys.get(k))) {
					entry.privateKey = (PrivateKey) keys.remove(k);
				}
			}
			entries.add(entry);
		}
		for (int k = 0; k < keys.size(); k++) {
			PrivateKey key = (PrivateKey) keys.get(k);
			entries.add(new KeyEntry(key.getAlgorithm() + "PrivateKey", null, null, key));
		}
		if (certs.size() > 1) {
			Certificate[] chain = (Certificate[]) certs.toArray(new Certificate[0]);
			for (int i = 0; i < entries.size(); i++) {
				KeyEntry entry = (KeyEntry) entries.get(i);
				if (entry.privateKey != null && entry.certificate != null) {
					entry.chain = chain;
				}
			}
		}
	}

	private static boolean matches(PublicKey publicKey, PrivateKey privateKey) {
		if (publicKey instanceof java.security.interfaces.RSAPublicKey && privateKey instanceof java.security.interfaces.RSAPrivateKey) {
			return ((java.security.interfaces.RSAPublicKey) publicKey).getModulus()
					.equals(((java.security.interfaces.RSAPrivateKey) privateKey).getModulus());
		}
		return publicKey.getAlgorithm().equals(privateKey.getAlgorithm());
	}

	private void loadPublicKey(byte[] data) throws Exception {
		byte[] der = data;
		PemReader reader = new PemReader(new InputStreamReader(new ByteArrayInputStream(data), StandardCharsets.US_ASCII));
		try {
			PemObject o = reader.readPemObject();
			if (o != null) {
				der = o.getContent();
			}
		} finally {
			reader.close();
		}
		entries.add(new KeyEntry("PublicKey", null, decodePublicKey(der), null));
	}

	private static PrivateKey decodePrivateKey(byte[] pkcs8) {
		for (int i = 0; i < KEY_ALGORITHMS.length; i++) {
			try {
				return KeyFactory.getInstance(KEY_ALGORITHMS[i]).generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
			} catch (Exception e) {
			}
		}
		throw new ProtocolException(289, "Error decoding key: unsupported private key.");
	}

	private static PublicKey decodePublicKey(byte[] spki) {
		for (int i = 0; i < KEY_ALGORITHMS.length; i++) {
			try {
				return KeyFactory.getInstance(KEY_ALGORITHMS[i]).generatePublic(new X509EncodedKeySpec(spki));
			} catch (Exception e) {
			}
		}
		throw new ProtocolException(289, "Error decoding key: unsupported public key.");
	}

	/**
	 * The entry under the alias, else the first whose subject contains the name ("*" any), else
	 * the one whose certificate has the given encoding.
	 */
	private KeyEntry find(String name, byte[] encoded) {
		KeyEntry entry = getEntry(name);
		if (entry != null) {
			return entry;
		}
		if ("*".equals(name)) {
			return entries.size() == 0 ? null : (KeyEntry) entries.get(0);
		}
		String wanted = name == null ? "" : StringUtils3.normalizeName(name).toLowerCase();
		for (int i = 0; i < entries.size(); i++) {
			KeyEntry e = (KeyEntry) entries.get(i);
			if (e.certificate == null) {
				continue;
			}
			if (wanted.length() > 0 && StringUtils3.normalizeName(e.certificate.getSubjectX500Principal().getName())
					.toLowerCase().indexOf(wanted) >= 0) {
				return e;
			}
			try {
				if (encoded != null && encoded.length > 0 && ByteUtil.bytesEqual(e.certificate.getEncoded(), encoded)) {
					return e;
				}
			} catch (Exception ex) {
			}
		}
		return null;
	}

	protected abstract CertificateInfo toCertificateInfo(X509Certificate certificate);

	public CertificateInfo getCertificateInfo(String subjectName, byte[] certificateData) {
		KeyEntry entry = find(subjectName, certificateData);
		if (entry == null) {
			throw new ProtocolException(272, "Cannot find specified certificate.");
		}
		return toCertificateInfo(entry.certificate);
	}

	public CertificateInfo lookupCertificateInfo(String issuerName, String serialNumber) {
		for (int i = 0; i < entries.size(); i++) {
			X509Certificate c = ((KeyEntry) entries.get(i)).certificate;
			if (c != null && c.getIssuerDN().toString().equals(issuerName)
					&& c.getSerialNumber().toString(16).equals(serialNumber)) {
				return toCertificateInfo(c);
			}
		}
		throw new ProtocolException(272, "Cannot find specified certificate.");
	}

	public String getPublicKeyPem(String subjectName, byte[] certificateData) {
		KeyEntry entry = find(subjectName, certificateData);
		byte[] encoded = entry == null || entry.publicKey == null ? EMPTY_BYTES : entry.publicKey.getEncoded();
		return ByteUtil.toText(ByteUtil.toPem(encoded, "PUBLIC KEY"));
	}

	public String getCertificateAlias(String subjectName) {
		KeyEntry entry = find(subjectName, null);
		return entry == null ? null : entry.alias;
	}

	public boolean hasPrivateKey(String alias) {
		KeyEntry entry = find(alias, null);
		return entry != null && entry.privateKey != null;
	}

	public PrivateKey getPrivateKey(String alias) {
		KeyEntry entry = find(alias, null);
		return entry == null ? null : entry.privateKey;
	}

	public abstract String getPrivateKeyPem(String alias);

	public void listEntries(CertificateListing list) throws Exception {
		for (int i = 0; i < entries.size(); i++) {
			KeyEntry entry = (KeyEntry) entries.get(i);
			if (entry.certificate != null) {
				list.addEntry(entry.certificate.getSubjectX500Principal().getName(),
						entry.certificate.getIssuerX500Principal().getName(),
						entry.certificate.getSerialNumber().toString(16), entry.certificate.getEncoded(),
						entry.privateKey != null);
			}
		}
	}

	public Certificate[] getCertificateChain(String alias) {
		KeyEntry entry = find(alias, null);
		return entry == null ? null : entry.chain;
	}

	public void removeEntry(String alias) {
		KeyEntry entry = getEntry(alias);
		if (entry != null) {
			entries.remove(entry);
		}
	}

	public PublicKey getPublicKey(String alias, byte[] certificateData) {
		KeyEntry entry = find(alias, certificateData);
		return entry == null ? null : entry.publicKey;
	}

	public KeyEntry getEntry(String alias) {
		for (int i = 0; alias != null && i < entries.size(); i++) {
			KeyEntry entry = (KeyEntry) entries.get(i);
			if (entry.alias.equals(alias)) {
				return entry;
			}
		}
		return null;
	}

	public KeyEntry getEntryByKey(String alias, byte[] password) {
		return getEntryByPassword(alias, password == null ? "" : new String(password, StandardCharsets.UTF_8));
	}

	/**
	 * The entry, or null when it was added with another password.
	 */
	public KeyEntry getEntryByPassword(String alias, String password) {
		KeyEntry entry = getEntry(alias);
		return entry != null && entry.acceptsPassword(password) ? entry : null;
	}

	public String getEntryName(String alias) {
		KeyEntry entry = getEntry(alias);
		return entry == null ? null : entry.label;
	}

	public boolean containsEntry(String alias) {
		return getEntry(alias) != null;
	}

	public String getEntryType(String alias) {
		KeyEntry entry = getEntry(alias);
		if (entry == null) {
			return null;
		}
		return entry.privateKey != null ? "PrivateKey" : entry.certificate != null ? "Certificate" : "PublicKey";
	}

	public void addEntry(String alias, int flags, int inflate, int deflate, Certificate2 x509, KeyEntry rawData,
			Vector crls, String password, int option, String label, String note) {
		X509Certificate certificate = x509 == null ? null : CertificateUtil2.parseCertificate(x509.getEncoded());
		KeyEntry entry = new KeyEntry(alias, certificate, rawData == null ? null : rawData.publicKey,
				rawData == null ? null : rawData.privateKey);
		if (rawData != null && rawData.chain != null && rawData.chain.length > 0) {
			entry.chain = rawData.chain;
		}
		entry.flags = flags;
		entry.crls = crls == null ? new Vector() : crls;
		entry.password = password == null ? "" : password;
		entry.label = label == null ? "" : label;
		entry.note = note == null ? "" : note;
		removeEntry(alias);
		entries.add(entry);
	}

	public void importEntries(KeyStoreSource ds) throws Exception {
		for (Enumeration e = ds.getAliases().keys(); e.hasMoreElements();) {
			String alias = (String) e.nextElement();
			KeyEntry entry = ds.getEntry(alias);
			if (entry != null) {
				removeEntry(alias);
				entries.add(entry);
			}
		}
	}

	/**
	 * The entry as PEM: its certificate chain, or its public key, then its private key when the
	 * password is the entry's.
	 */
	public String getEntryText(String alias, byte[] password) {
		KeyEntry entry = getEntry(alias);
		if (entry == null) {
			return null;
		}
		StringBuffer text = new StringBuffer();
		try {
			if (entry.certificate != null) {
				for (int i = 0; i < entry.chain.length; i++) {
					text.append(ByteUtil.toText(ByteUtil.toPem(entry.chain[i].getEncoded(), "CERTIFICATE")));
				}
			} else if (entry.publicKey != null) {
				text.append(ByteUtil.toText(ByteUtil.toPem(entry.publicKey.getEncoded(), "PUBLIC KEY")));
			}
		} catch (Exception e) {
			throw new ProtocolException(288, "Cannot export certificate: " + ProtocolException.getErrorText(e));
		}
		if (entry.privateKey != null && getEntryByKey(alias, password) != null) {
			text.append(ByteUtil.toText(ByteUtil.toPem(entry.privateKey.getEncoded(), "PRIVATE KEY")));
		}
		return text.toString();
	}

	/**
	 * Writes every entry as PEM to the file that the store data names (store types 6 and 8).
	 */
	public void save(int type, byte[] store, String password) {
		if (type != 6 && type != 8) {
			throw new ProtocolException(702, "Functionality not available: cannot save certificate store type \""
					+ type + "\" in Java.");
		}
		byte[] passwordBytes = password == null ? EMPTY_BYTES : password.getBytes(StandardCharsets.UTF_8);
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < entries.size(); i++) {
			text.append(getEntryText(((KeyEntry) entries.get(i)).alias, passwordBytes));
		}
		try (OutputStream out = new FileOutputStream(ByteUtil.toFileName(store))) {
			out.write(text.toString().getBytes(StandardCharsets.US_ASCII));
		} catch (Exception e) {
			throw new ProtocolException(304, "Cannot modify cert store: " + ProtocolException.getErrorText(e));
		}
	}

	public Hashtable getAliases() {
		Hashtable aliases = new Hashtable();
		for (int i = 0; i < entries.size(); i++) {
			KeyEntry entry = (KeyEntry) entries.get(i);
			aliases.put(entry.alias, entry.label);
		}
		return aliases;
	}
}
