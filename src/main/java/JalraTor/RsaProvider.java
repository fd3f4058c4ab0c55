package JalraTor;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * RSA over the platform's crypto providers: the named provider, or Bouncy Castle when none is
 * named. Encryption is PKCS #1 v1.5 or OAEP; signatures are made over a hash already taken,
 * PKCS #1 v1.5 (the hash in a DigestInfo, or bare for MD5SHA1) or PSS.
 */
public class RsaProvider implements RsaEngine {
	private static final Provider DEFAULT_PROVIDER = new BouncyCastleProvider();

	private String providerName = "";
	private CryptoKey settings = new CryptoKey();
	private PrivateKey privateKey;
	private PublicKey publicKey;

	public void setProviderName(String providerName) {
		this.providerName = providerName == null ? "" : providerName;
	}

	@Override
	public void setKey(CryptoKey settings) throws CryptoException {
		CryptoUtils.checkKey(settings);
		BigInteger n = new BigInteger(1, settings.modulus);
		BigInteger e = new BigInteger(1, settings.publicExponent);
		try {
			KeyFactory factory = providerName.length() == 0
				? KeyFactory.getInstance("RSA", DEFAULT_PROVIDER) : KeyFactory.getInstance("RSA", providerName);
			publicKey = factory.generatePublic(new RSAPublicKeySpec(n, e));
			privateKey = null;
			if (has(settings.privateExponent)) {
				BigInteger d = new BigInteger(1, settings.privateExponent);
				if (has(settings.primeP) && has(settings.primeQ) && has(settings.exponentP) && has(settings.exponentQ) && has(settings.crtCoefficient))
					privateKey = factory.generatePrivate(new RSAPrivateCrtKeySpec(n, e, d,
						new BigInteger(1, settings.primeP), new BigInteger(1, settings.primeQ),
						new BigInteger(1, settings.exponentP), new BigInteger(1, settings.exponentQ),
						new BigInteger(1, settings.crtCoefficient)));
				else
					privateKey = factory.generatePrivate(new RSAPrivateKeySpec(n, d));
			}
		}
		catch (Exception ex) {
			throw new CryptoException("RSA error: " + ex.getMessage());
		}
		this.settings = settings;
	}

	@Override
	public CryptoKey getKey() {
		return settings;
	}

	@Override
	public void clear() {
		settings = new CryptoKey();
		privateKey = null;
		publicKey = null;
	}

	public CryptoKey generateKey(int bits) throws CryptoException {
		RSAPrivateCrtKey key;
		try {
			KeyPairGenerator generator = providerName.length() == 0
				? KeyPairGenerator.getInstance("RSA", DEFAULT_PROVIDER) : KeyPairGenerator.getInstance("RSA", providerName);
			generator.initialize(bits);
			key = (RSAPrivateCrtKey)generator.generateKeyPair().getPrivate();
		}
		catch (Exception ex) {
			throw new CryptoException("RSA error: Could not generate key: " + ex.getMessage());
		}
		CryptoKey result = new CryptoKey();
		result.modulus = CryptoUtils.toByteArray(key.getModulus());
		result.publicExponent = CryptoUtils.toByteArray(key.getPublicExponent());
		result.privateExponent = CryptoUtils.toByteArray(key.getPrivateExponent());
		result.primeP = CryptoUtils.toByteArray(key.getPrimeP());
		result.primeQ = CryptoUtils.toByteArray(key.getPrimeQ());
		result.exponentP = CryptoUtils.toByteArray(key.getPrimeExponentP());
		result.exponentQ = CryptoUtils.toByteArray(key.getPrimeExponentQ());
		result.crtCoefficient = CryptoUtils.toByteArray(key.getCrtCoefficient());
		return result;
	}

	/**
	 * Encrypts with the public key; label, oaepHash and mgfHash apply to OAEP alone, SHA-1 when
	 * not named.
	 */
	@Override
	public byte[] encrypt(byte[] data, boolean oaep, byte[] label, String oaepHash, String mgfHash) throws CryptoException {
		if (publicKey == null)
			throw new CryptoException("RSA error: No key.");
		return crypt(Cipher.ENCRYPT_MODE, publicKey, data, oaep, label, oaepHash, mgfHash);
	}

	@Override
	public byte[] decrypt(byte[] data, boolean oaep, byte[] label, String oaepHash, String mgfHash) throws CryptoException {
		if (privateKey == null)
			throw new CryptoException("RSA error: Cannot decrypt without a private key.");
		return crypt(Cipher.DECRYPT_MODE, privateKey, data, oaep, label, oaepHash, mgfHash);
	}

	/**
	 * Signs a hash taken with hashType. For PSS, mgfHash names the mask hash (hashType when
	 * empty) and a negative saltSize takes the hash's length.
	 */
	@Override
	public byte[] sign(byte[] hash, String hashType, boolean pss, String mgfHash, int saltSize) throws CryptoException {
		if (privateKey == null)
			throw new CryptoException("RSA error: Could not generate signature: no private key.");
		try {
			if (pss) {
				Signature signature = newSignature("NONEwithRSASSA-PSS");
				signature.setParameter(pssSpec(hashType, mgfHash, saltSize));
				signature.initSign(privateKey);
				signature.update(hash);
				return signature.sign();
			}
			Cipher cipher = newCipher("RSA/NONE/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, privateKey);
			return cipher.doFinal(encodeHash(hashType, hash));
		}
		catch (CryptoException ex) {
			throw ex;
		}
		catch (Exception ex) {
			throw new CryptoException("RSA error: Could not generate signature: " + ex.getMessage());
		}
	}

	/**
	 * Checks a signature over a hash taken with hashType. With recovery the DigestInfo that the
	 * signature carries is read back and its hash compared, whatever the form of its algorithm
	 * parameters; without, the signature must hold exactly the encoding sign makes.
	 */
	@Override
	public boolean verify(byte[] signatureValue, byte[] hash, String hashType, boolean pss, String mgfHash, int saltSize,
			boolean recovery) throws CryptoException {
		if (publicKey == null)
			throw new CryptoException("RSA error: No key.");
		try {
			if (pss) {
				Signature signature = newSignature("NONEwithRSASSA-PSS");
				signature.setParameter(pssSpec(hashType, mgfHash, saltSize));
				signature.initVerify(publicKey);
				signature.update(hash);
				return signature.verify(signatureValue);
			}
			Cipher cipher = newCipher("RSA/NONE/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, publicKey);
			byte[] recovered;
			try {
				recovered = cipher.doFinal(signatureValue);
			}
			catch (javax.crypto.BadPaddingException | javax.crypto.IllegalBlockSizeException ex) {
				return false;
			}
			if (!recovery || isBareHash(hashType))
				return MessageDigest.isEqual(recovered, encodeHash(hashType, hash));
			DigestInfo info;
			try {
				info = DigestInfo.getInstance(recovered);
			}
			catch (IllegalArgumentException ex) {
				return false;
			}
			return info.getAlgorithmId().getAlgorithm().equals(hashOid(hashType)) && MessageDigest.isEqual(info.getDigest(), hash);
		}
		catch (CryptoException ex) {
			throw ex;
		}
		catch (Exception ex) {
			throw new CryptoException("RSA error: Could not verify signature: " + ex.getMessage());
		}
	}

	public byte[] signStream(InputStream source, String hashType, boolean pss, int saltSize) throws CryptoException {
		return sign(digest(source, hashType), hashType, pss, hashType, saltSize);
	}

	public boolean verifyStream(byte[] signature, InputStream source, String hashType, boolean pss, int saltSize) throws CryptoException {
		return verify(signature, digest(source, hashType), hashType, pss, hashType, saltSize, true);
	}

	private byte[] crypt(int direction, java.security.Key key, byte[] data, boolean oaep, byte[] label, String oaepHash,
			String mgfHash) throws CryptoException {
		try {
			Cipher cipher;
			if (oaep) {
				cipher = newCipher("RSA/NONE/OAEPPadding");
				String hash = jcaHash(oaepHash == null || oaepHash.length() == 0 ? "SHA1" : oaepHash);
				String mgf = jcaHash(mgfHash == null || mgfHash.length() == 0 ? "SHA1" : mgfHash);
				cipher.init(direction, key, new OAEPParameterSpec(hash, "MGF1", new MGF1ParameterSpec(mgf),
					new PSource.PSpecified(label == null ? new byte[0] : label)));
			}
			else {
				cipher = newCipher("RSA/NONE/PKCS1Padding");
				cipher.init(direction, key);
			}
			return cipher.doFinal(data);
		}
		catch (Exception ex) {
			throw new CryptoException("RSA error: " + ex.getMessage());
		}
	}

	private PSSParameterSpec pssSpec(String hashType, String mgfHash, int saltSize) throws Exception {
		String hash = jcaHash(hashType);
		String mgf = jcaHash(mgfHash == null || mgfHash.length() == 0 ? hashType : mgfHash);
		int salt = saltSize < 0 ? MessageDigest.getInstance(hash, DEFAULT_PROVIDER).getDigestLength() : saltSize;
		return new PSSParameterSpec(hash, "MGF1", new MGF1ParameterSpec(mgf), salt, 1);
	}

	private byte[] digest(InputStream source, String hashType) throws CryptoException {
		try {
			MessageDigest md = MessageDigest.getInstance(jcaHash(hashType), DEFAULT_PROVIDER);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = source.read(buffer)) > 0)
				md.update(buffer, 0, n);
			return md.digest();
		}
		catch (IOException ex) {
			throw new CryptoException("RSA error: Could not read the data: " + ex.getMessage());
		}
		catch (Exception ex) {
			throw new CryptoException("RSA error: " + ex.getMessage());
		}
	}

	private Cipher newCipher(String transformation) throws Exception {
		return providerName.length() == 0 ? Cipher.getInstance(transformation, DEFAULT_PROVIDER) : Cipher.getInstance(transformation, providerName);
	}

	private Signature newSignature(String algorithm) throws Exception {
		return providerName.length() == 0 ? Signature.getInstance(algorithm, DEFAULT_PROVIDER) : Signature.getInstance(algorithm, providerName);
	}

	private static boolean has(byte[] value) {
		return value != null && value.length > 0;
	}

	private static String canonical(String hashType) {
		return hashType == null ? "" : hashType.toUpperCase().replace("-", "").replace("_", "");
	}

	/**
	 * MD5SHA1 (TLS 1.0 and 1.1) and RAW hashes are signed as they are, with no DigestInfo.
	 */
	private static boolean isBareHash(String hashType) {
		String name = canonical(hashType);
		return name.equals("MD5SHA1") || name.equals("RAW") || name.length() == 0;
	}

	private static byte[] encodeHash(String hashType, byte[] hash) throws Exception {
		if (isBareHash(hashType))
			return hash;
		return new DigestInfo(new AlgorithmIdentifier(hashOid(hashType), DERNull.INSTANCE), hash).getEncoded("DER");
	}

	private static ASN1ObjectIdentifier hashOid(String hashType) throws CryptoException {
		switch (canonical(hashType)) {
			case "MD5": return PKCSObjectIdentifiers.md5;
			case "SHA1": case "SHA": return new ASN1ObjectIdentifier("1.3.14.3.2.26");
			case "SHA224": return NISTObjectIdentifiers.id_sha224;
			case "SHA256": return NISTObjectIdentifiers.id_sha256;
			case "SHA384": return NISTObjectIdentifiers.id_sha384;
			case "SHA512": return NISTObjectIdentifiers.id_sha512;
			default: throw new CryptoException("RSA error: Unsupported hash algorithm: " + hashType);
		}
	}

	private static String jcaHash(String hashType) throws CryptoException {
		switch (canonical(hashType)) {
			case "MD5": return "MD5";
			case "SHA1": case "SHA": return "SHA-1";
			case "SHA224": return "SHA-224";
			case "SHA256": return "SHA-256";
			case "SHA384": return "SHA-384";
			case "SHA512": return "SHA-512";
			default: throw new CryptoException("RSA error: Unsupported hash algorithm: " + hashType);
		}
	}
}
