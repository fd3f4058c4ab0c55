package JalraTor;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.asn1.x9.X9ECParameters;

/**
 * A certificate, parsed from its encoding or picked by subject from a store that CertificateStore
 * opens (a store type with its file name or data, and a password), with the private key and chain
 * the store holds for it. The subject "*" picks the first entry, preferring one with a private
 * key; an empty subject only opens the store. Key types: 1 RSA, 2 DSA, 3 EC, 4 EdDSA.
 */
public class Certificate2
{
	private int storeType;
	private byte[] store;
	private String storePassword = "";
	private String subject = "";
	private String keyPassword;
	private CertificateStore certificateStore;
	private String alias;
	private X509Certificate certificate;

	public Certificate2()
	{
	}

	public Certificate2(String encoded)
	{
		this(encoded == null ? null : encoded.getBytes(StandardCharsets.UTF_8));
	}

	public Certificate2(byte[] encoded)
	{
		if (encoded == null)
			return;
		this.certificate = parse(encoded);
		this.subject = certificate.getSubjectX500Principal().getName();
	}

	public Certificate2(int storeType, String store, String storePassword, String subject)
	{
		this(storeType, store == null ? null : store.getBytes(StandardCharsets.UTF_8), storePassword, subject);
	}

	public Certificate2(int storeType, byte[] store, String storePassword, String subject)
	{
		this.storeType = storeType;
		this.store = store;
		this.storePassword = storePassword == null ? "" : storePassword;
		setSubject(subject);
	}

	/**
	 * The last argument is the password of the private key, where it differs from the store's.
	 */
	public Certificate2(int storeType, String store, String storePassword, String subject, String keyPassword)
	{
		this(storeType, store == null ? null : store.getBytes(StandardCharsets.UTF_8), storePassword, subject, keyPassword);
	}

	public Certificate2(int storeType, byte[] store, String storePassword, String subject, String keyPassword)
	{
		this.storeType = storeType;
		this.store = store;
		this.storePassword = storePassword == null ? "" : storePassword;
		this.keyPassword = keyPassword;
		setSubject(subject);
	}

	/**
	 * Picks the store entry whose certificate has the given encoding.
	 */
	public Certificate2(int storeType, String store, String storePassword, byte[] encoded)
	{
		this(storeType, store == null ? null : store.getBytes(StandardCharsets.UTF_8), storePassword, encoded);
	}

	public Certificate2(int storeType, byte[] store, String storePassword, byte[] encoded)
	{
		this(storeType, store, storePassword, "");
		if (certificateStore == null || encoded == null)
			return;
		for (String a : aliases()) {
			X509Certificate c = certificateAt(a);
			try {
				if (c != null && Arrays.equals(c.getEncoded(), encoded)) {
					this.alias = a;
					this.certificate = c;
					this.subject = c.getSubjectX500Principal().getName();
					return;
				}
			}
			catch (Exception ex) {
				throw new ProtocolException(ex);
			}
		}
		throw new ProtocolException(272, "Certificate not found in the store.");
	}

	private static X509Certificate parse(byte[] encoded)
	{
		try {
			return (X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(encoded));
		}
		catch (Exception ex) {
			throw new ProtocolException(270, "Cannot read the certificate: " + ex.getMessage());
		}
	}

	public void setStore(byte[] store)
	{
		this.store = store;
		this.certificateStore = null;
	}

	public void setStoreType(int storeType)
	{
		this.storeType = storeType;
		this.certificateStore = null;
	}

	/**
	 * Opens the store if needed and picks the entry; 272 when no entry matches.
	 */
	public void setSubject(String subject)
	{
		this.subject = subject == null ? "" : subject;
		this.alias = null;
		this.certificate = null;
		if (store == null)
			return;
		if (certificateStore == null) {
			certificateStore = new CertificateStore();
			certificateStore.openStore(storeType, store, storePassword);
			if (keyPassword != null)
				certificateStore.setKeyPassword(keyPassword);
		}
		if (this.subject.length() == 0)
			return;
		String first = null;
		for (String a : aliases()) {
			X509Certificate c = certificateAt(a);
			if (c == null)
				continue;
			if (this.subject.equals("*")) {
				if (first == null)
					first = a;
				if (certificateStore.hasPrivateKey(a)) {
					first = a;
					break;
				}
			}
			else if (a.equalsIgnoreCase(this.subject) || namesMatch(c.getSubjectX500Principal().getName(), this.subject)) {
				first = a;
				break;
			}
		}
		if (first == null)
			throw new ProtocolException(272, "Certificate not found in the store: \"" + this.subject + "\".");
		this.alias = first;
		this.certificate = certificateAt(first);
	}

	private List<String> aliases()
	{
		try {
			Enumeration e = certificateStore.getAliases2();
			List<String> names = new ArrayList<String>();
			while (e.hasMoreElements())
				names.add(e.nextElement().toString());
			return names;
		}
		catch (Exception ex) {
			return Collections.emptyList();
		}
	}

	private X509Certificate certificateAt(String a)
	{
		try {
			Certificate c = certificateStore.getCertificateByAlias(a);
			return c instanceof X509Certificate ? (X509Certificate)c : null;
		}
		catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Distinguished names compare without case and without the spaces after separators; a
	 * bare common name matches "CN=" of the same name.
	 */
	private static boolean namesMatch(String distinguishedName, String wanted)
	{
		String dn = distinguishedName.replaceAll(",\\s+", ",").toLowerCase();
		String w = wanted.replaceAll(",\\s+", ",").toLowerCase();
		return dn.equals(w) || (w.indexOf('=') < 0 && (dn.startsWith("cn=" + w + ",") || dn.equals("cn=" + w)));
	}

	private X509Certificate required()
	{
		if (certificate == null)
			throw new ProtocolException(272, "No certificate is selected.");
		return certificate;
	}

	public boolean isEmpty()
	{
		return certificate == null;
	}

	/**
	 * The certificate's key as KeyEncoding holds it: with the private values where the store has
	 * the private key, else the public ones alone.
	 */
	public KeyEncoding getKeyEncoding()
	{
		KeyEncoding key = new KeyEncoding();
		PublicKey publicKey = getPublicKey();
		PrivateKey privateKey = getPrivateKey();
		key.type = getKeyType();
		try {
			if (publicKey instanceof RSAPublicKey) {
				key.rsaKey.modulus = CryptoUtils.toByteArray(((RSAPublicKey)publicKey).getModulus());
				key.rsaKey.publicExponent = CryptoUtils.toByteArray(((RSAPublicKey)publicKey).getPublicExponent());
				if (privateKey instanceof RSAPrivateKey)
					key.rsaKey.privateExponent = CryptoUtils.toByteArray(((RSAPrivateKey)privateKey).getPrivateExponent());
				if (privateKey instanceof RSAPrivateCrtKey) {
					RSAPrivateCrtKey crt = (RSAPrivateCrtKey)privateKey;
					key.rsaKey.primeP = CryptoUtils.toByteArray(crt.getPrimeP());
					key.rsaKey.primeQ = CryptoUtils.toByteArray(crt.getPrimeQ());
					key.rsaKey.exponentP = CryptoUtils.toByteArray(crt.getPrimeExponentP());
					key.rsaKey.exponentQ = CryptoUtils.toByteArray(crt.getPrimeExponentQ());
					key.rsaKey.crtCoefficient = CryptoUtils.toByteArray(crt.getCrtCoefficient());
				}
			}
			else if (publicKey instanceof DSAPublicKey) {
				DSAPublicKey dsa = (DSAPublicKey)publicKey;
				key.dsaKey.prime = CryptoUtils.toByteArray(dsa.getParams().getP());
				key.dsaKey.subprime = CryptoUtils.toByteArray(dsa.getParams().getQ());
				key.dsaKey.generator = CryptoUtils.toByteArray(dsa.getParams().getG());
				key.dsaKey.publicY = CryptoUtils.toByteArray(dsa.getY());
				if (privateKey instanceof DSAPrivateKey)
					key.dsaKey.privateX = CryptoUtils.toByteArray(((DSAPrivateKey)privateKey).getX());
			}
			else if (publicKey instanceof ECPublicKey) {
				ECPublicKey ec = (ECPublicKey)publicKey;
				for (int id = 0; id < 18 && key.eddsaKey.curveId < 0; id++) {
					String name = AsymmetricKey.getCurveName(id);
					X9ECParameters curve = name.length() == 0 ? null : ECNamedCurveTable.getByName(name);
					if (curve != null && curve.getN().equals(ec.getParams().getOrder()))
						key.eddsaKey.curveId = id;
				}
				if (key.eddsaKey.curveId < 0)
					throw new ProtocolException(101, "Unsupported EC curve.");
				int size = key.eddsaKey.getFieldSize();
				key.eddsaKey.publicX = AsymmetricKey.toFixedLength(ec.getW().getAffineX().toByteArray(), size);
				key.eddsaKey.publicY = AsymmetricKey.toFixedLength(ec.getW().getAffineY().toByteArray(), size);
				if (privateKey instanceof ECPrivateKey)
					key.eddsaKey.privateKey = AsymmetricKey.toFixedLength(((ECPrivateKey)privateKey).getS().toByteArray(), size);
			}
			else if (key.type == 4) {
				key.eddsaKey.setCurveName(publicKey.getAlgorithm().equals("Ed448") ? "Ed448" : "Ed25519");
				key.eddsaKey.encodedPublic = SubjectPublicKeyInfo.getInstance(publicKey.getEncoded()).getPublicKeyData().getBytes();
				if (privateKey != null)
					key.eddsaKey.privateKey = ASN1OctetString.getInstance(
						PrivateKeyInfo.getInstance(privateKey.getEncoded()).parsePrivateKey()).getOctets();
			}
		}
		catch (java.io.IOException ex) {
			throw new ProtocolException(ex);
		}
		return key;
	}

	public X509Certificate getX509Certificate()
	{
		return required();
	}

	/**
	 * Every certificate of the open store.
	 */
	public Certificate2[] getStoreCertificates()
	{
		List<Certificate2> result = new ArrayList<Certificate2>();
		if (certificateStore != null) {
			for (String a : aliases()) {
				X509Certificate c = certificateAt(a);
				if (c != null) {
					Certificate2 entry = new Certificate2(storeType, (byte[])null, storePassword, "");
					entry.certificateStore = certificateStore;
					entry.alias = a;
					entry.certificate = c;
					entry.subject = c.getSubjectX500Principal().getName();
					result.add(entry);
				}
			}
		}
		return result.toArray(new Certificate2[0]);
	}

	public String getSubject()
	{
		return required().getSubjectX500Principal().getName();
	}

	public String getSubjectName()
	{
		return getSubject();
	}

	public String getIssuer()
	{
		return required().getIssuerX500Principal().getName();
	}

	public String getIssuerName()
	{
		return getIssuer();
	}

	public String getSerialNumber()
	{
		return required().getSerialNumber().toString();
	}

	public String getSerialNumberHex()
	{
		return required().getSerialNumber().toString(16).toUpperCase();
	}

	public byte[] getEncoded()
	{
		try {
			return required().getEncoded();
		}
		catch (Exception ex) {
			throw new ProtocolException(ex);
		}
	}

	public byte[] exportBytes()
	{
		return getEncoded();
	}

	/**
	 * The SHA-1 hash of the encoded certificate.
	 */
	public byte[] getThumbprint()
	{
		try {
			return MessageDigest.getInstance("SHA-1").digest(getEncoded());
		}
		catch (Exception ex) {
			throw new ProtocolException(ex);
		}
	}

	public PublicKey getPublicKey()
	{
		return required().getPublicKey();
	}

	public PrivateKey getPrivateKey()
	{
		return (certificateStore == null || alias == null) ? null : certificateStore.getPrivateKey(alias);
	}

	public boolean hasPrivateKey()
	{
		return certificateStore != null && alias != null && certificateStore.hasPrivateKey(alias);
	}

	public int getKeyType()
	{
		String algorithm = getPublicKey().getAlgorithm();
		if (algorithm.equals("RSA") || algorithm.equals("RSASSA-PSS"))
			return 1;
		if (algorithm.equals("DSA"))
			return 2;
		if (algorithm.equals("EC"))
			return 3;
		if (algorithm.equals("EdDSA") || algorithm.equals("Ed25519") || algorithm.equals("Ed448"))
			return 4;
		return 0;
	}

	/**
	 * 0 while the certificate is within its validity period, 1 once it has expired, -1 before it
	 * starts.
	 */
	public int getValidityStatus()
	{
		long now = System.currentTimeMillis();
		if (now > required().getNotAfter().getTime())
			return 1;
		if (now < required().getNotBefore().getTime())
			return -1;
		return 0;
	}

	public List<String> getExtendedKeyUsage()
	{
		try {
			List<String> usage = required().getExtendedKeyUsage();
			return usage == null ? Collections.<String>emptyList() : usage;
		}
		catch (Exception ex) {
			return Collections.<String>emptyList();
		}
	}

	public byte[] getExtensionValue(String oid)
	{
		return required().getExtensionValue(oid);
	}

	/**
	 * The key identifier of the SubjectKeyIdentifier extension, or null without one.
	 */
	public byte[] getSubjectKeyIdentifier()
	{
		byte[] extension = getExtensionValue("2.5.29.14");
		// An OCTET STRING holding the OCTET STRING of the identifier
		if (extension == null || extension.length < 4)
			return null;
		byte[] id = new byte[extension[3] & 0xFF];
		System.arraycopy(extension, 4, id, 0, id.length);
		return id;
	}

	/**
	 * The certificate and its issuers as the store holds them; the certificate alone otherwise.
	 */
	public Certificate2[] getChain()
	{
		Certificate[] chain = (certificateStore == null || alias == null) ? null : certificateStore.getCertificateChain(alias);
		if (chain == null || chain.length == 0)
			return new Certificate2[] { this };
		Certificate2[] result = new Certificate2[chain.length];
		for (int i = 0; i < chain.length; i++) {
			try {
				result[i] = new Certificate2(chain[i].getEncoded());
			}
			catch (Exception ex) {
				throw new ProtocolException(ex);
			}
		}
		return result;
	}
}
