/*
 * Wraps a Java KeyStore loaded from a file or from in-memory bytes and answers certificate, key
 * and alias queries over it, while store types 6 and above are handed wholesale to
 * CertificateStoreBase. For store types 2 to 5, openStore must run first: it fills keyStore,
 * storeType, storeData and storePassword, which every lookup and edit then reads. Lookups go
 * through findCertificate, and toCertificateInfo turns its match into a CertificateInfo and caches
 * it in the certificate field that getDefaultCertificate and getPublicKey return. Edits to blob
 * stores are written back into storeData by saveStore, and the export methods find their
 * certificate through the certificateSubject recorded by getCertificateInfo.
 */
package JalraTor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

public class CertificateStore extends CertificateStoreBase implements KeyStoreBackend {

	/**
	 * Loaded keystore for store types 2 to 5; it is null until openStore creates it and again
	 * after clearEntries, and while null, lookups fall back to the single certificate field.
	 */
	private KeyStore keyStore = null;
	/**
	 * Most recently found, parsed or added certificate; toCertificateInfo overwrites it on every
	 * call, even with null.
	 */
	private X509Certificate certificate = null;
	protected String label = "";

	/**
	 * Password getPrivateKey uses to recover key entries; an empty value is passed to the keystore
	 * as an empty char array.
	 */
	private String keyPassword = "";

	/**
	 * For blob types 3 and 5 this holds the raw keystore bytes (decoded if openStore found them
	 * encoded), and saveStore replaces it after each edit; for file types 2 and 4 it names the
	 * file.
	 */
	private byte[] storeData = CertificateStore.EMPTY_BYTES;

	private Vector entries = new Vector();

	/**
	 * Opening drops any loaded keystore and cached certificate before the base class records the
	 * new state.
	 */
	@Override
	public void setOpen(boolean open) {
		if (open) {
			clearEntries();
		}
		super.setOpen(open);
	}

	public String getPath() {
		// Returns the store password, or an empty string when none is set; listEntries uses this
		// value as the key password when probing entries.
		return storePassword == null ? "" : storePassword;
	}

	public void setKeyPassword(String keyPassword) {
		this.keyPassword = keyPassword;
	}

	@Override
	public X509Certificate getDefaultCertificate() {
		// Parses the encoded certificate lazily on the first call and keeps it, so later calls
		// skip parsing until the certificate field is reset.
		if (certificate == null && encodedCertificate != null && encodedCertificate.length > 0) {
			certificate = CertificateUtil2.parseCertificate(encodedCertificate);
		}
		return certificate;
	}

	@Override
	public void addTrustedCertificate(X509Certificate cert) {
		certificate = cert;
	}

	@Override
	public int size() {
		if (storeType >= 6) {
			return super.size();
		}
		// Without a keystore, a single held certificate is reported as -1 rather than 1; a
		// keystore that fails to report its size counts as 0.
		if (keyStore != null) {
			try {
				return keyStore.size();
			} catch (KeyStoreException e) {
				return 0;
			}
		}
		if (certificate != null) {
			return -1;
		}
		return 0;
	}

	@Override
	public Certificate2[] getCertificates(String password) {
		if (storeType >= 6) {
			return super.getCertificates(password);
		}

		Vector v = new Vector();
		// This passes the password as an alias; a failed lookup returns null and gives no
		// certificates.
		Certificate[] certs = getCertificateChain(password);
		// Each chain member becomes a Certificate2 that looks itself up in the store by subject
		// name; if that lookup fails with code 272, the code findCertificate uses for a miss, it
		// is built from the encoded bytes instead, and any other error propagates.
		for (int i = 0; certs != null && i < certs.length; i++) {
			if (certs[i] instanceof X509Certificate) {
				try {					
					v.add(new Certificate2(storeType, storeData, storePassword, ((X509Certificate) certs[i]).getSubjectDN().getName()));
				} catch (ProtocolException e) {
					if (e.getCode() == 272) {
						try {
							v.add(new Certificate2(((X509Certificate) certs[i]).getEncoded()));
						} catch (Exception ex) {
							throw new ProtocolException(ex);
						}
					} else {
						throw e;
					}
				}
			}
		}

		return (Certificate2[]) v.toArray(new Certificate2[0]);
	}

	@Override
	public void openStore(int storeType, byte[] storeData,
			String privateStorePassword)

	{
		// Types 6 and above are handled entirely by the base class and leave this object's
		// keystore fields untouched.
		if (storeType >= 6) {
			super.openStore(storeType, storeData, privateStorePassword);
			return;
		}

		// The earlier keystore and cached certificate are dropped before loading, so the previous
		// store is not kept even if this open fails.
		clearEntries();

		if (storeType < 2) {
			String v = "Functionality not available: cannot open certificate store type \""
					+ storeType + "\" in Java.";
			throw new ProtocolException(702, v);
		}

		InputStream istream = null;
		// Types 2 and 4 treat storeData as a file name; types 3 and 5 treat it as the keystore
		// bytes, first decoding them when ByteUtil recognises them as encoded.
		switch (storeType) {
		case 2:
		case 4:
			try {
				istream = new FileInputStream(ByteUtil.toFileName(storeData));
			} catch (Exception e) {
				String v = "Cannot open certificate store: "
						+ ProtocolException.getErrorText(e);
				throw new ProtocolException(271, v);
			}
			break;

		case 3:
		case 5:
			if (ByteUtil.isEncoded(storeData)) {
				storeData = ByteUtil.decode(storeData);
			}
			istream = new ByteArrayInputStream(storeData);
			break;
		}

		try {

			// Any failure while creating or loading the keystore, including the empty-password
			// rejection below, is rethrown as code 271 with the underlying message, and the input
			// stream is closed in every case.
			keyStore = CertificateUtil.createKeyStore(storeType, provider);

			// An empty password is rejected for store types 2 and 3; all other
			// types accept it.
			char[] privateStorePasswordChars = null;
			if (privateStorePassword != null
					&& privateStorePassword.length() > 0) {
				privateStorePasswordChars = privateStorePassword.toCharArray();
			} else if (storeType == 2
					|| storeType == 3) {
				throw new ProtocolException(
						271,
						"Cannot open PFX files using empty passwords: this functionality is unavailable when using JDK-provided keystores.");
			}

			keyStore.load(istream, privateStorePasswordChars);

		} catch (Exception e) {
			String v = "Cannot open certificate store: "
					+ ProtocolException.getErrorText(e);
			throw new ProtocolException(271, v);
		} finally {
			try {
				if (istream != null) {
					istream.close();
				}
			} catch (IOException e) {
			}
		}

		// These fields are recorded only after a successful load, so a failed open keeps the
		// previous type, data and password.
		this.storeType = storeType;
		this.storeData = storeData;
		this.storePassword = privateStorePassword;
		this.provider = provider;
	}

	@Override
	public CertificateInfo getCertificateInfo(String subjectName,
			byte[] certificateData) {
		// Records the subject and a copy of the encoded certificate before any delegation;
		// getDefaultCertificate and the export methods later use them to find the same
		// certificate.
		certificateSubject = subjectName;
		encodedCertificate = ByteUtil.copy(certificateData);

		if (storeType >= 6) {

			return super.getCertificateInfo(subjectName, certificateData);
		}
		// Subject name or raw bytes select the certificate here; findCertificate throws code 272
		// when no entry matches.
		return toCertificateInfo(findCertificate("", "", subjectName,
				certificateData));
	}

	@Override
	public CertificateInfo lookupCertificateInfo(String issuerName,
			String serialNumber) {
		if (storeType >= 6) {
			return super.lookupCertificateInfo(issuerName, serialNumber);
		}

		// Issuer and hex serial number select the certificate; if either is empty and no other
		// criterion is given, findCertificate returns null and an empty CertificateInfo results.
		return toCertificateInfo(findCertificate(issuerName, serialNumber, "",
				null));
	}

	public X509Certificate findCertificate(String issuerName,
			String serialNumber, String subjectName, byte[] certificateData) {

		// Without a keystore only the cached certificate can match, and only on an exact subject
		// string with every other criterion empty; otherwise null is returned rather than an
		// error.
		if (keyStore == null) {
			if (certificate != null
					&& certificate.getSubjectDN().getName().equals(subjectName)
					&& issuerName.length() == 0 && serialNumber.length() == 0
					&& certificateData.length == 0) {
				return certificate;
			}

			return null;
		}

		// With no complete issuer/serial pair, no subject and no certificate bytes there is
		// nothing to search for, so null is returned instead of the not-found error.
		if (((issuerName == null || issuerName.length() == 0) || (serialNumber == null || serialNumber
				.length() == 0))
				&& (subjectName == null || subjectName.length() == 0)
				&& (certificateData == null || certificateData.length == 0)) {
			return null;
		}

		// Clean up the subject name, if specified
		if (subjectName != null) {
			// Both the search text and each entry's subject are normalised and lowercased, making
			// the subject test a case-insensitive substring match: searching "Test" matches any
			// subject whose normalised, lowercased form contains "test".
			subjectName = StringUtils3.normalizeName(subjectName)
					.toLowerCase();
		}

		// Walk everything.
		try {
			X509Certificate cert = null;
			String alias;
			// Entries are tried in alias order and the first match wins; an issuer/serial search
			// never falls back to the subject test, but each entry is still compared against
			// certificateData, both in full and through ByteQueue.matchesTruncated.
			for (Enumeration aliases = keyStore.aliases(); aliases
					.hasMoreElements();) {
				alias = (String) aliases.nextElement();

				if (!keyStore.isKeyEntry(alias)
						&& !keyStore.isCertificateEntry(alias)) // skip past
																// non-cert
																// entries
				{
					continue;
				}
				Certificate c = keyStore.getCertificate(alias);
				if (c != null && c instanceof X509Certificate) {
					cert = (X509Certificate) c;

					// Issuer and Serial Number
					if (issuerName != null && issuerName.length() > 0
							&& serialNumber != null
							&& serialNumber.length() > 0) {
						// The issuer must equal getIssuerDN().toString() exactly, and the serial
						// is compared as lowercase hexadecimal without leading zeros, so serial
						// 255 must be given as "ff".
						if (issuerName
								.equals(cert.getIssuerDN().toString())
								&& serialNumber.equals(cert.getSerialNumber()
										.toString(16)))
							return cert;
					}

					// Subject Name
					else if (subjectName != null && subjectName.length() > 0) {
						// Any one
						if (subjectName.equals("*")) {
							// The subject "*" returns the first entry that holds an X509
							// certificate.
							return cert;
						}

						// SubjectName contains the right chunk of string
						else if (StringUtils3.normalizeName(
								cert.getSubjectDN().getName()).toLowerCase()
								.indexOf(subjectName) >= 0) {
							return cert;
						}
					}

					// Raw certificate
					if (ByteUtil.bytesEqual(cert.getEncoded(), certificateData)) {
						return cert;
					}

					// Truncated certificate
					if (ByteQueue.matchesTruncated(cert.getEncoded(), certificateData)) {
						return cert;
					}
				}
			}
		} catch (Exception e) {
			// Keystore errors are reported with code 272 just like a miss; reaching the end of the
			// loop without a match also throws 272.
			String v = "Cannot find specified certificate: "
					+ ProtocolException.getErrorText(e);
			throw new ProtocolException(272, v);
		}

		throw new ProtocolException(272, "Cannot find specified certificate.");
	}

	@Override
	protected CertificateInfo toCertificateInfo(X509Certificate certificate) {
		// The cached value, even null, is what getDefaultCertificate and getPublicKey return
		// afterwards.
		this.certificate = certificate;

		CertificateInfo info = new CertificateInfo();
		if (certificate == null) {
			return info;
		}

		// If encoding fails, the encoded form stays empty and all three thumbprints are computed
		// over an empty array instead of aborting.
		byte[] encoded = CertificateStore.EMPTY_BYTES;
		try {
			encoded = certificate.getEncoded();
		} catch (Exception e) {
		}
		info.setEncoded(encoded);
		info.setThumbprintMD5(CertificateUtil.thumbprint("MD5",
				encoded));
		info.setThumbprintSHA1(CertificateUtil.thumbprint("SHA1", encoded));
		info.setThumbprintSHA256(CertificateUtil.thumbprint("SHA256", encoded));

		info.setEffectiveDate(DateTimeValue3.format(certificate.getNotBefore(),
				"dd-MMM-yyyy HH:mm:ss"));
		info.setExpirationDate(DateTimeValue3.format(certificate.getNotAfter(),
				"dd-MMM-yyyy HH:mm:ss"));

		// Critical extensions are listed before non-critical ones, each carrying its OID, raw
		// extension value and a criticality flag.
		Vector extensions = new Vector();
		Set oids = certificate.getCriticalExtensionOIDs();
		if (oids != null) {
			for (Iterator i = oids.iterator(); i.hasNext();) {
				String oid = (String) i.next();
				extensions.add(new BinaryData(oid, certificate
						.getExtensionValue(oid), true));
			}
		}
		oids = certificate.getNonCriticalExtensionOIDs();
		if (oids != null) {
			for (Iterator i = oids.iterator(); i.hasNext();) {
				String oid = (String) i.next();
				extensions.add(new BinaryData(oid, certificate
						.getExtensionValue(oid), false));
			}
		}
		info.setExtensions(extensions);

		info.setIssuer(certificate.getIssuerDN().toString());
		info.setIssuerRfc2253(certificate.getIssuerX500Principal().getName("RFC2253"));
		try {
			// Any keystore error here is ignored and leaves the alias as far as it had been set.
			if (keyStore != null) {
				info.setStoreAlias(keyStore.getCertificateAlias(certificate));

				// With the BC provider, the first alias of the store is used
				if (keyStore.getProvider() != null
						&& "BC".equals(keyStore.getProvider().getName())) {
					for (Enumeration aliases = keyStore.aliases(); aliases
							.hasMoreElements();) {
						info.setStoreAlias((String) aliases.nextElement());
						break;
					}

				}
			}
		} catch (Exception e) {
		}

		byte[] publicKeyData = CertificateStore.EMPTY_BYTES;
		PublicKey key = certificate.getPublicKey();
		if (key != null) {
			publicKeyData = key.getEncoded();
		}
		info.setPublicKeyAlgorithm(key == null ? "" : key.getAlgorithm());
		key = certificate.getPublicKey();
		// Key length is the bit size of the RSA modulus or of the DSA public value Y; other
		// algorithms report 0.
		if (key instanceof RSAPublicKey) {
			info.setPublicKeyLength(((RSAPublicKey) key).getModulus().bitLength());
		} else if (key instanceof DSAPublicKey) {
			info.setPublicKeyLength(((DSAPublicKey) key).getY().bitLength());
		} else {
			info.setPublicKeyLength(0);
		}
		// A negative serial is reread as unsigned from its two's-complement bytes: -1 encodes as
		// the single byte 0xFF and is reported as "ff".
		if (certificate.getSerialNumber().signum() < 0) {
			info.setSerialNumber(new BigInteger(1, certificate.getSerialNumber()
					.toByteArray()).toString(16));
		} else {
			info.setSerialNumber(certificate.getSerialNumber().toString(16));
		}
		info.setSignatureAlgorithm(certificate.getSigAlgName());
		info.setSubject(certificate.getSubjectDN().getName());
		info.setSubjectRfc2253(certificate.getSubjectX500Principal().getName(
				"RFC2253"));

		info.setVersion(Integer.toString(certificate.getVersion()));
		return info;
	}

	@Override
	public String getPublicKeyPem(String subjectName, byte[] certificateData) {
		if (storeType >= 6) {
			return super.getPublicKeyPem(subjectName, certificateData);
		}

		// A miss throws code 272 from findCertificate; only when no criteria are given does a null
		// certificate come back, and the PEM then wraps an empty key.
		X509Certificate certificate = findCertificate("", "", subjectName,
				certificateData);

		PublicKey publicKey = null;
		byte[] publicKeyEncoded = CertificateStore.EMPTY_BYTES;

		if (certificate != null) {
			publicKey = certificate.getPublicKey();
		}
		if (publicKey != null) {
			publicKeyEncoded = publicKey.getEncoded();
		}
		return ByteUtil.toText(ByteUtil.toPem(
				publicKeyEncoded, "PUBLIC KEY"));
	}

	public Enumeration getAliases2() throws KeyStoreException {
		if (storeType >= 6) {
			// Types 6 and above enumerate the keys of the base class's alias table.
			return getAliases().keys();
		}
		if (keyStore != null) {
			return keyStore.aliases();
		}

		Vector v = new Vector();
		if (certificate != null) {
			v.addElement(certificate);
		}
		return v.elements();
	}

	public Certificate getCertificateByAlias(String alias)
			throws KeyStoreException {
		if (storeType >= 6) {
			// For types 6 and above the alias maps to a base-class KeyEntry; an unknown alias
			// gives null.
			KeyEntry entry = getEntry(alias);
			return entry == null ? null : entry.certificate;
		}
		if (keyStore != null) {
			return keyStore.getCertificate(alias);
		}
		return null;
	}

	@Override
	public String getCertificateAlias(String subjectName) {
		if (storeType >= 6) {
			return super.getCertificateAlias(subjectName);
		}

		try {
			if (keyStore == null) {
				return null;
			}

			// The subject name is used as an alias: it is mapped to its certificate and back, so
			// the alias is returned only when such an entry exists, and null for a missing entry
			// or any error.
			return keyStore.getCertificateAlias(keyStore
					.getCertificate(subjectName));
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public boolean hasPrivateKey(String subjectName) {
		if (storeType >= 6) {
			return super.hasPrivateKey(subjectName);
		}

		try {
			// The subject name is treated as an alias; any keystore error, including having none
			// loaded, reads as no key.
			return (keyStore.isKeyEntry(subjectName));
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public PrivateKey getPrivateKey(String subjectName) {
		if (storeType >= 6) {
			return super.getPrivateKey(subjectName);
		}

		try {
			// A null name, an unknown alias or a certificate-only entry yields null rather than an
			// error.
			if (subjectName == null || !keyStore.isKeyEntry(subjectName)) {
				return null;
			}
			char[] keyPass = CertificateStore.EMPTY_CHARS;
			if (keyPassword != null && keyPassword.length() > 0) {
				keyPass = keyPassword.toCharArray();
			}

			return (PrivateKey) keyStore.getKey(subjectName, keyPass);
		} catch (UnrecoverableKeyException e) {
			// A wrong key password quietly gives null for types 2 and 3 but is raised as code 289
			// for types 4 and 5; every other failure gives null.
			if (storeType != 4 && storeType != 5) {
				return null;
			} else {
				throw new ProtocolException(289,
						"Error decoding key: The specified password is not correct. KeyPassword mismatched. "
								+ e.getMessage());
			}
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public String getPrivateKeyPem(String subjectName) {
		PrivateKey privateKey = getPrivateKey(subjectName);
		try {
			byte[] keyBytes = CertificateStore.EMPTY_BYTES;

			// Null is returned when no key is found or its encoding fails; otherwise the key's
			// encoded form is wrapped in a PRIVATE KEY PEM block.
			if (privateKey == null) {
				return null;
			}

			return ByteUtil.toText(ByteUtil.toPem(
					privateKey.getEncoded(), "PRIVATE KEY"));
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public void listEntries(CertificateListing list) throws Exception {
		if (storeType >= 6) {
			super.listEntries(list);
			return;
		}

		// Each X509 entry is reported through a throwaway Certificate2 of type 7, built from its
		// encoded bytes, which supplies the subject, issuer and serial number; non-X509 entries
		// are skipped.
		Enumeration e = getAliases2();
		while (e.hasMoreElements()) {
			String alias = (String) e.nextElement();
			Certificate cert = getCertificateByAlias(alias);
			if (!(cert instanceof X509Certificate))
				continue;
			Certificate2 certificate = new Certificate2(7, cert.getEncoded(),
					"", "*");

			boolean containsPrivateKey = false;
			char[] cpassword = CertificateStore.EMPTY_CHARS;
			if (getPath() != null && getPath().length() > 0) {
				cpassword = getPath().toCharArray();
			}
			// The store password is tried as the key password to decide whether the entry carries
			// a private key; a key that needs another password still counts.
			try {
				containsPrivateKey = keyStore.getKey(alias, cpassword) != null;
			} catch (UnrecoverableKeyException ex) {
				containsPrivateKey = true;
			}
			list.addEntry(certificate.getSubject(), certificate.getIssuer(), certificate
					.getSerialNumber(), certificate.getEncoded(), containsPrivateKey);
		}
	}

	@Override
	public Certificate[] getCertificateChain(String alias) {
		if (storeType >= 6) {
			return super.getCertificateChain(alias);
		}

		try {
			// Any failure, including having no loaded keystore, returns null instead of throwing.
			return keyStore.getCertificateChain(alias);
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public void removeEntry(String subjectName) {
		if (storeType >= 6) {
			super.removeEntry(subjectName);
			return;
		}
		try {
			// A null name skips the delete but still rewrites the store; any failure, including
			// from saveStore, becomes code 287.
			if (subjectName != null) {
				keyStore.deleteEntry(subjectName);
			}
			saveStore();
		} catch (Exception e) {
			String v = "Cannot delete certificate: "
					+ ProtocolException.getErrorText(e);
			throw new ProtocolException(287, v);
		}
	}

	// Writes the keystore back into the store data for blob store types (3 and
	// 5); file store types (2 and 4) are left untouched.
	private void saveStore() {
		if (keyStore == null)
			return;

		OutputStream ostream = null;
		try {
			// A missing or empty store password is passed as null, the same way openStore loaded
			// the store.
			char[] privateStorePasswordChars = null;
			if (storePassword != null && storePassword.length() > 0) {
				privateStorePasswordChars = storePassword.toCharArray();
			}

			switch (storeType) {
			case 2:
			case 4:
				return;

			case 3:
			case 5:
				ostream = new ByteArrayOutputStream();
				break;
			}

			keyStore.store(ostream, privateStorePasswordChars);

			switch (storeType) {
			case 3:
			case 5:
				storeData = ((ByteArrayOutputStream) ostream).toByteArray();
				break;
			}

		} catch (Exception e) {
			String v = "Cannot modify cert store: "
					+ ProtocolException.getErrorText(e);
			// Write failures surface as code 304, which setKeyEntry and removeEntry catch and
			// rethrow under their own codes.
			throw new ProtocolException(304, v);
		} finally {
			try {
				if (ostream != null) {
					ostream.close();
				}
			} catch (Exception e) {
			}
		}
	}

	// Adds a certificate entry, or a private key entry when a key is given.
	@Override
	public void setKeyEntry(String alias, Certificate certificate,
			PrivateKey key, String keyPassword, Certificate[] chain) {
		if (storeType >= 6) {
			throw new ProtocolException(
					282,
					"Cannot add certificate to store: PEMKey and PublicKey certificate stores cannot be modified.");
		}
		try {
			// Without a key the certificate is stored as a certificate entry; with a key,
			// keyPassword must be non-null and the chain goes with it. Each change is saved at
			// once, and failures become code 282.
			if (key == null) {
				keyStore.setCertificateEntry(alias, certificate);
			} else {
				keyStore.setKeyEntry(alias, key, keyPassword.toCharArray(),
						chain);
			}
			saveStore();
		} catch (Exception e) {
			String v = "Cannot add certificate to store: "
					+ ProtocolException.getErrorText(e);
			throw new ProtocolException(282, v);
		}
	}

	@Override
	public void clearEntries() {
		// With these reset, lookups take the single-certificate path until openStore loads a store
		// again.
		keyStore = null;
		certificate = null;
		label = "";
	}

	@Override
	public PublicKey getPublicKey(String alias, byte[] privateStoreEncodedCert) {
		if (storeType >= 6) {
			return super.getPublicKey(alias, privateStoreEncodedCert);
		}

		// For types below 6 only the cached certificate is consulted; the alias and
		// encoded-certificate arguments are ignored.
		if (certificate != null) {
			return certificate.getPublicKey();
		}
		return null;
	}

	// Exports the current certificate with its private key and chain as PFX
	// data.
	public byte[] exportPfx(String exportPassword) {
		// The export password, which must be non-null, protects both the key entry and the PFX
		// container.
		char[] pwArray = exportPassword.toCharArray();

		ByteArrayOutputStream ostream = null;
		try {
			// A fresh type-2 keystore must be initialised empty with load(null, null) before
			// entries can be added to it.
			KeyStore pfx = CertificateUtil.createKeyStore(2, provider);
			pfx.load(null, null);

			// The certificate is located by the subject recorded in getCertificateInfo, and its
			// alias then selects the private key and chain copied into the export; any failure,
			// including a missing key or certificate, becomes code 288.
			X509Certificate certificate = findCertificate("", "", certificateSubject,
					SettingsBase.EMPTY_BYTES);

			String alias = findAlias(certificate);
			PrivateKey key = getPrivateKey(alias);
			java.security.cert.Certificate[] chain_ = getCertificateChain(alias);
			pfx.setKeyEntry(certificate.getSubjectDN().getName(), key,
					pwArray, chain_);

			ostream = new ByteArrayOutputStream();
			pfx.store(ostream, pwArray);

			return (ostream.toByteArray());
		} catch (Exception e) {
			String v = "Cannot export PFX certificate: "
					+ ProtocolException.getErrorText(e);
			throw new ProtocolException(288, v);
		} finally {
			try {
				if (ostream != null) {
					ostream.close();
				}
			} catch (IOException e) {
			}
		}
	}

	// -----------------------------------------------------------------------------
	// EXPORT CERTIFICATE
	// -----------------------------------------------------------------------------

	// Exports the current certificate as PEM text
	public String exportCertificatePem() {
		// A miss already throws 272 from findCertificate; this null check covers an empty subject,
		// for which findCertificate returns null.
		X509Certificate certificate = findCertificate("", "", certificateSubject,
				SettingsBase.EMPTY_BYTES);

		if (certificate == null) {
			throw new ProtocolException(288, "Cannot export certificate.");
		}

		try {
			return ByteUtil.toAsciiText(ByteUtil.toPem(certificate
					.getEncoded(), "CERTIFICATE"));
		} catch (Exception e) {
			String v = "Cannot export certificate: "
					+ ProtocolException.getErrorText(e);
			throw new ProtocolException(288, v);
		}
	}

	// -----------------------------------------------------------------------------
	// EXPORT PRIVATE KEY
	// -----------------------------------------------------------------------------

	// Exports the private key of the current certificate as PEM text
	public String exportPrivateKeyPem() {
		X509Certificate certificate = findCertificate("", "", certificateSubject,
				SettingsBase.EMPTY_BYTES);

		if (certificate == null) {
			throw new ProtocolException(288, "Cannot export key.");
		}

		try {
			// A failure or an empty PEM both end in the same generic code 288 error.
			String pem = getPrivateKeyPem(findAlias(certificate));
			if (!ByteUtil.isNullOrEmpty(pem)) {
				return pem;
			}
		} catch (Exception e) {
		}
		throw new ProtocolException(288, "Cannot export key.");
	}

	/**
	 * Returns "" when no keystore is loaded or the lookup fails, and null when the keystore has no
	 * entry for the certificate.
	 */
	private String findAlias(X509Certificate certificate) {
		String alias = "";
		try {
			if (keyStore != null) {
				alias = keyStore.getCertificateAlias(certificate);

				// With the BC provider, the first alias of the store is used
				if (keyStore.getProvider() != null
						&& "BC".equals(keyStore.getProvider().getName())) {
					for (Enumeration aliases = keyStore.aliases(); aliases
							.hasMoreElements();) {
						alias = (String) aliases.nextElement();
						break;
					}

				}
			}
		} catch (Exception e) {
		}
		return alias;
	}
}
