package JalraTor;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Random;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;

/**
 * Crypto helpers over the provider in use (CryptoProviderRegistry) and the shared random source
 * (CryptoFacade): hashes, keyed hashes and symmetric ciphers made by name, their sizes and results,
 * random bytes, and the DES weak key checks.
 */
public class CryptoUtils
{
	public static ByteTransform getDigest(String algorithm) throws CryptoException
	{
		return CryptoProviderRegistry.getProvider().createDigest(algorithm);
	}

	public static ByteTransform createDigest(String algorithm) throws CryptoException
	{
		return getDigest(algorithm);
	}

	public static ByteTransform createHash(String algorithm) throws CryptoException
	{
		return CryptoProviderRegistry.getProvider().createHash(algorithm);
	}

	public static byte[] computeHash(String algorithm, byte[] data) throws CryptoException
	{
		return getDigest(algorithm).computeHash(data);
	}

	/**
	 * The value of a hash whose final block has been transformed.
	 */
	public static byte[] finishDigest(ByteTransform digest)
	{
		return digest.getOutput();
	}

	public static byte[] getDigest(ByteTransform digest)
	{
		return digest.getOutput();
	}

	public static byte[] getHash(ByteTransform digest)
	{
		return digest.getOutput();
	}

	public static int digestBits(ByteTransform digest)
	{
		return digest.size;
	}

	public static int getHashSize(ByteTransform digest)
	{
		return digest.size;
	}

	public static int getHashSize(String algorithm)
	{
		return digestLength(algorithm);
	}

	/**
	 * The length in bits of the named hash, with or without a hyphen and in any case; 0 for a
	 * name that is not known.
	 */
	public static int digestLength(String algorithm)
	{
		String name = algorithm.toLowerCase().replace("-", "").replace("_", "");
		if (name.equals("md2") || name.equals("md4") || name.equals("md5"))
			return 128;
		if (name.equals("sha1") || name.equals("sha") || name.equals("ripemd160"))
			return 160;
		if (name.equals("md5sha1"))
			return 288;
		if (name.equals("sha224") || name.equals("sha512/224") || name.equals("sha3224"))
			return 224;
		if (name.equals("sha256") || name.equals("sha512/256") || name.equals("sha3256"))
			return 256;
		if (name.equals("sha384") || name.equals("sha3384"))
			return 384;
		if (name.equals("sha512") || name.equals("sha3512"))
			return 512;
		return 0;
	}

	public static ByteContentBase getMac(String algorithm) throws CryptoException
	{
		return CryptoProviderRegistry.getProvider().createKeyedHash(algorithm);
	}

	/**
	 * The keyed hash (HMAC) over the named hash: "SHA256" gives "hmacsha256"; a name that starts
	 * with "hmac" is taken as it is.
	 */
	public static ByteContentBase createMac(String algorithm) throws CryptoException
	{
		String name = algorithm.toLowerCase().replace("-", "");
		return getMac(name.startsWith("hmac") ? name : "hmac" + name);
	}

	/**
	 * A symmetric cipher by name; "AES128", "AES192" and "AES256" give AES with that key size.
	 */
	public static BlockCipherBase getCipher(String algorithm) throws CryptoException
	{
		String name = algorithm.toLowerCase();
		if (name.equals("aes128") || name.equals("aes192") || name.equals("aes256")) {
			BlockCipherBase aes = CryptoProviderRegistry.getProvider().createSymmetric("aes");
			aes.setKeySize(Integer.parseInt(name.substring(3)));
			return aes;
		}
		return CryptoProviderRegistry.getProvider().createSymmetric(name);
	}

	public static BlockCipherBase createByName(String algorithm) throws CryptoException
	{
		return getCipher(algorithm);
	}

	public static void setMode(BlockCipherBase cipher, int mode) throws CryptoException
	{
		cipher.setMode(mode);
	}

	public static void setCipherMode(BlockCipherBase cipher, int mode) throws CryptoException
	{
		cipher.setMode(mode);
	}

	public static void setPadding(BlockCipherBase cipher, int padding) throws CryptoException
	{
		cipher.setPadding(padding);
	}

	public static void setIv(BlockCipherBase cipher, byte[] iv) throws CryptoException
	{
		cipher.setIv(iv);
	}

	public static void setKey(BlockCipherBase cipher, byte[] key) throws CryptoException
	{
		cipher.setKey(key);
	}

	public static void setKeyBits(BlockCipherBase cipher, int bits) throws CryptoException
	{
		cipher.setKeySize(bits);
	}

	public static int cipherKeyBits(BlockCipherBase cipher)
	{
		return cipher.getKeySize();
	}

	public static int blockBytes(BlockCipherBase cipher)
	{
		return cipher.getBlockSize() / 8;
	}

	/**
	 * The block size of an encryptor or decryptor, which counts it in bytes.
	 */
	public static int blockBytes(BlockCipher3 cipher)
	{
		return cipher.getBlockSize();
	}

	public static int getIvSize(BlockCipherBase cipher)
	{
		return cipher.getBlockSize();
	}

	/**
	 * A random number generator of the provider in use.
	 */
	public static RandomEngine createEngine() throws CryptoException
	{
		return CryptoProviderRegistry.getProvider().createRandom("rng");
	}

	public static byte[] randomBytes(int count)
	{
		return CryptoFacade.randomBytes(count);
	}

	public static void nextBytes(byte[] data)
	{
		CryptoFacade.fillSharedRandom(data, 0, data.length);
	}

	/**
	 * The platform's generator, or the "DEFAULT" one of the named provider.
	 */
	public static SecureRandom getSecureRandom(String provider) throws CryptoException
	{
		if (provider == null || provider.length() == 0)
			return new SecureRandom();
		try {
			return SecureRandom.getInstance("DEFAULT", provider);
		}
		catch (Exception ex) {
			throw new CryptoException("Could not create random number generator: " + ex.getMessage());
		}
	}

	private static final long[] DES_WEAK_KEYS = {
		0x0101010101010101L, 0xFEFEFEFEFEFEFEFEL, 0xE0E0E0E0F1F1F1F1L, 0x1F1F1F1F0E0E0E0EL };

	private static final long[] DES_SEMI_WEAK_KEYS = {
		0x01FE01FE01FE01FEL, 0xFE01FE01FE01FE01L, 0x1FE01FE00EF10EF1L, 0xE01FE01FF10EF10EL,
		0x01E001E001F101F1L, 0xE001E001F101F101L, 0x1FFE1FFE0EFE0EFEL, 0xFE1FFE1FFE0EFE0EL,
		0x011F011F010E010EL, 0x1F011F010E010E01L, 0xE0FEE0FEF1FEF1FEL, 0xFEE0FEE0FEF1FEF1L };

	/**
	 * The 8 key bytes at offset as a number, without the parity bit of each byte.
	 */
	private static long desKeyBits(byte[] key, int offset)
	{
		long bits = 0;
		for (int i = 0; i < 8; i++)
			bits = (bits << 8) | (key[offset + i] & 0xFE);
		return bits;
	}

	private static boolean isListed(long[] keys, byte[] key, int offset)
	{
		long bits = desKeyBits(key, offset);
		for (int i = 0; i < keys.length; i++) {
			if ((keys[i] & 0xFEFEFEFEFEFEFEFEL) == bits)
				return true;
		}
		return false;
	}

	public static boolean isWeakKey(byte[] key, int offset)
	{
		return isListed(DES_WEAK_KEYS, key, offset);
	}

	public static boolean isSemiWeakKey(byte[] key, int offset)
	{
		return isListed(DES_SEMI_WEAK_KEYS, key, offset);
	}

	/**
	 * A hash for an OpenPGP hash algorithm id.
	 */
	public static CryptoFacade createHash(int hashAlgorithm) throws CryptoException
	{
		CryptoFacade hash = new CryptoFacade();
		hash.initHash(hashName(hashAlgorithm));
		return hash;
	}

	public static void update(CryptoFacade hash, byte[] data, int length) throws CryptoException
	{
		hash.updateHashRange(data, 0, length, false);
	}

	public static void update(CryptoFacade hash, byte[] data, int offset, int length) throws CryptoException
	{
		hash.updateHashRange(data, offset, length, false);
	}

	/**
	 * Hands in the last length bytes and finishes the hash.
	 */
	public static void finishHash(CryptoFacade hash, byte[] data, int length) throws CryptoException
	{
		hash.updateHashRange(data, 0, length, true);
	}

	/**
	 * Appends the finished hash's digest to out.
	 */
	public static void digestInto(CryptoFacade hash, BinaryBuffer out)
	{
		out.appendBytes(hash.getDigest());
	}

	public static String errorMessage(int code)
	{
		return code == 105 ? "The string-to-key specifier is empty." : "Error " + code + ".";
	}

	public static void appendPassphrase(TextBuffer out, String passphrase)
	{
		out.appendBytes(passphrase.getBytes(java.nio.charset.StandardCharsets.UTF_8));
	}

	public static void fillRandom(TextBuffer out, int count)
	{
		out.appendBytes(randomBytes(count));
	}

	public static void appendHex(byte[] data, int length, TextBuffer out)
	{
		out.appendHex(data, 0, length);
	}

	/**
	 * The name of an OpenPGP hash algorithm id.
	 */
	public static String hashName(int hashAlgorithm)
	{
		switch (hashAlgorithm) {
		case 1:
			return "MD5";
		case 2:
			return "SHA1";
		case 3:
			return "RIPEMD160";
		case 8:
			return "SHA256";
		case 9:
			return "SHA384";
		case 10:
			return "SHA512";
		case 11:
			return "SHA224";
		default:
			return "unknown (" + hashAlgorithm + ")";
		}
	}
	/**
	 * Finishes the hash and gives its value in base64, as a signature's DigestValue holds it.
	 */
	public static String getDigestValue(ByteTransform digest)
	{
		try {
			return Base64.getEncoder().encodeToString(digest.finishTransform(new byte[0], 0, 0));
		}
		catch (CryptoException ex) {
			throw new ProtocolException(ex);
		}
	}

	/**
	 * The magnitude of a non-negative number in big-endian bytes, without a leading sign byte.
	 */
	public static byte[] toByteArray(BigInteger value)
	{
		byte[] bytes = value.toByteArray();
		if (bytes.length > 1 && bytes[0] == 0) {
			byte[] magnitude = new byte[bytes.length - 1];
			System.arraycopy(bytes, 1, magnitude, 0, magnitude.length);
			return magnitude;
		}
		return bytes;
	}

	/**
	 * A key usable for RSA: a modulus and a public exponent at the least.
	 */
	public static void checkKey(CryptoKey key) throws CryptoException
	{
		if (key == null || isEmpty(key.modulus) || isEmpty(key.publicExponent))
			throw new CryptoException("The key is not an RSA key.");
	}

	/**
	 * A key usable for DSA: the domain parameters and the public value at the least.
	 */
	public static void checkKey(DsaKey key) throws CryptoException
	{
		if (key == null || isEmpty(key.prime) || isEmpty(key.subprime) || isEmpty(key.generator) || isEmpty(key.publicY))
			throw new CryptoException("The key is not a DSA key.");
	}

	/**
	 * Completes the CRT values (d mod (p-1), d mod (q-1), q^-1 mod p) of a private key that has p,
	 * q and d but lacks them.
	 */
	public static void normalize(CryptoKey key)
	{
		if (isEmpty(key.primeP) || isEmpty(key.primeQ) || isEmpty(key.privateExponent))
			return;
		BigInteger p = new BigInteger(1, key.primeP);
		BigInteger q = new BigInteger(1, key.primeQ);
		BigInteger d = new BigInteger(1, key.privateExponent);
		if (isEmpty(key.exponentP))
			key.exponentP = toByteArray(d.mod(p.subtract(BigInteger.ONE)));
		if (isEmpty(key.exponentQ))
			key.exponentQ = toByteArray(d.mod(q.subtract(BigInteger.ONE)));
		if (isEmpty(key.crtCoefficient))
			key.crtCoefficient = toByteArray(q.modInverse(p));
	}

	/**
	 * Completes the public value y = g^x mod p of a DSA key that has x but lacks y.
	 */
	public static void finalizeParams(DsaKey key)
	{
		if (isEmpty(key.publicY) && !isEmpty(key.privateX) && !isEmpty(key.prime) && !isEmpty(key.generator))
			key.publicY = toByteArray(new BigInteger(1, key.generator).modPow(new BigInteger(1, key.privateX), new BigInteger(1, key.prime)));
	}

	/**
	 * An RSA key must hold n and e; where it holds p and q, n must be their product, and where it
	 * also holds d, d e must be 1 modulo both p-1 and q-1.
	 */
	public static void validateRsaKey(CryptoKey key) throws CryptoException
	{
		checkKey(key);
		if (isEmpty(key.primeP) || isEmpty(key.primeQ))
			return;
		BigInteger p = new BigInteger(1, key.primeP);
		BigInteger q = new BigInteger(1, key.primeQ);
		if (!p.multiply(q).equals(new BigInteger(1, key.modulus)))
			throw new CryptoException("Invalid RSA key: the modulus is not the product of its primes.");
		if (isEmpty(key.privateExponent))
			return;
		BigInteger de = new BigInteger(1, key.privateExponent).multiply(new BigInteger(1, key.publicExponent));
		if (!de.mod(p.subtract(BigInteger.ONE)).equals(BigInteger.ONE) || !de.mod(q.subtract(BigInteger.ONE)).equals(BigInteger.ONE))
			throw new CryptoException("Invalid RSA key: the private exponent does not match the public one.");
	}

	/**
	 * A DSA key must hold p, q, g and y, with q dividing p-1, g of order q, and y = g^x mod p
	 * where x is held.
	 */
	public static void validateDsaKey(DsaKey key) throws CryptoException
	{
		if (key == null || isEmpty(key.prime) || isEmpty(key.subprime) || isEmpty(key.generator) || isEmpty(key.publicY))
			throw new CryptoException("Invalid DSA key: parameters are missing.");
		BigInteger p = new BigInteger(1, key.prime);
		BigInteger q = new BigInteger(1, key.subprime);
		BigInteger g = new BigInteger(1, key.generator);
		if (q.signum() == 0 || !p.subtract(BigInteger.ONE).mod(q).equals(BigInteger.ZERO) || !g.modPow(q, p).equals(BigInteger.ONE))
			throw new CryptoException("Invalid DSA key: inconsistent domain parameters.");
		if (!isEmpty(key.privateX) && !g.modPow(new BigInteger(1, key.privateX), p).equals(new BigInteger(1, key.publicY)))
			throw new CryptoException("Invalid DSA key: the public value does not match the private one.");
	}

	private static boolean isEmpty(byte[] value)
	{
		return value == null || value.length == 0;
	}

	private static org.bouncycastle.crypto.Digest signatureDigest(String hashName) throws CryptoException
	{
		String n = hashName == null ? "" : hashName.toUpperCase().replace("-", "");
		if (n.equals("SHA1"))
			return org.bouncycastle.crypto.util.DigestFactory.createSHA1();
		if (n.equals("SHA224"))
			return org.bouncycastle.crypto.util.DigestFactory.createSHA224();
		if (n.equals("SHA256"))
			return org.bouncycastle.crypto.util.DigestFactory.createSHA256();
		if (n.equals("SHA384"))
			return org.bouncycastle.crypto.util.DigestFactory.createSHA384();
		if (n.equals("SHA512"))
			return org.bouncycastle.crypto.util.DigestFactory.createSHA512();
		if (n.equals("MD5"))
			return org.bouncycastle.crypto.util.DigestFactory.createMD5();
		throw new CryptoException("Unsupported hash algorithm: " + hashName);
	}

	private static org.bouncycastle.asn1.ASN1ObjectIdentifier digestOid(String hashName) throws CryptoException
	{
		String n = signatureDigest(hashName).getAlgorithmName().toUpperCase().replace("-", "");
		if (n.equals("SHA1"))
			return new org.bouncycastle.asn1.ASN1ObjectIdentifier("1.3.14.3.2.26");
		if (n.equals("MD5"))
			return org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers.md5;
		if (n.equals("SHA224"))
			return org.bouncycastle.asn1.nist.NISTObjectIdentifiers.id_sha224;
		if (n.equals("SHA256"))
			return org.bouncycastle.asn1.nist.NISTObjectIdentifiers.id_sha256;
		if (n.equals("SHA384"))
			return org.bouncycastle.asn1.nist.NISTObjectIdentifiers.id_sha384;
		return org.bouncycastle.asn1.nist.NISTObjectIdentifiers.id_sha512;
	}

	/**
	 * The key derivation of EC key agreement: the hash (hashAlgorithm 0 SHA-1, 1 SHA-224, 2 SHA-256,
	 * 3 SHA-384, 4 SHA-512) of prepend, the shared secret and append, or their HMAC under hmacKey
	 * when one is given.
	 */
	public static byte[] prfKdf(int hashAlgorithm, byte[] prepend, byte[] secret, byte[] append, byte[] hmacKey)
			throws CryptoException
	{
		String[] names = { "SHA-1", "SHA-224", "SHA-256", "SHA-384", "SHA-512" };
		if (hashAlgorithm < 0 || hashAlgorithm >= names.length)
			throw new CryptoException("Unsupported KDF.");
		try {
			if (hmacKey != null && hmacKey.length > 0) {
				String macName = "Hmac" + names[hashAlgorithm].replace("-", "");
				javax.crypto.Mac mac = javax.crypto.Mac.getInstance(macName);
				mac.init(new javax.crypto.spec.SecretKeySpec(hmacKey, macName));
				if (prepend != null)
					mac.update(prepend);
				mac.update(secret);
				if (append != null)
					mac.update(append);
				return mac.doFinal();
			}
			java.security.MessageDigest digest = java.security.MessageDigest.getInstance(names[hashAlgorithm]);
			if (prepend != null)
				digest.update(prepend);
			digest.update(secret);
			if (append != null)
				digest.update(append);
			return digest.digest();
		}
		catch (java.security.GeneralSecurityException e) {
			throw new CryptoException(e.getMessage());
		}
	}

	/**
	 * Signs a hash already computed with hashName. An RSA key (a CryptoKey with its private
	 * values) signs in PKCS #1 v1.5 form, or with PSS when pss is set, the mask hashed with
	 * mgfHashName and a salt of saltLength bytes (-1: the hash length); an EC key (an
	 * AsymmetricKey, ec set) gives an ECDSA signature in DER.
	 */
	public static byte[] sign(Object key, byte[] hash, String hashName, boolean pss, String mgfHashName, int saltLength,
			boolean ec, boolean withSignedAttributes) throws CryptoException
	{
		try {
			if (ec) {
				AsymmetricKey ecKey = (AsymmetricKey)key;
				org.bouncycastle.asn1.x9.X9ECParameters x9 =
					org.bouncycastle.asn1.x9.ECNamedCurveTable.getByName(AsymmetricKey.getCurveName(ecKey.curveId));
				if (x9 == null || ecKey.privateKey == null)
					throw new CryptoException("The EC key cannot sign.");
				org.bouncycastle.crypto.signers.ECDSASigner signer = new org.bouncycastle.crypto.signers.ECDSASigner();
				signer.init(true, new org.bouncycastle.crypto.params.ParametersWithRandom(
					new org.bouncycastle.crypto.params.ECPrivateKeyParameters(new BigInteger(1, ecKey.privateKey),
						new org.bouncycastle.crypto.params.ECDomainParameters(x9)), new SecureRandom()));
				BigInteger[] rs = signer.generateSignature(hash);
				return encodeDerSignature(toByteArray(rs[0]), toByteArray(rs[1]));
			}
			CryptoKey rsa = (CryptoKey)key;
			if (rsa.privateExponent == null)
				throw new CryptoException("The RSA key has no private key.");
			org.bouncycastle.crypto.params.RSAKeyParameters params = rsa.primeP == null
				? new org.bouncycastle.crypto.params.RSAKeyParameters(true, new BigInteger(1, rsa.modulus), new BigInteger(1, rsa.privateExponent))
				: new org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters(new BigInteger(1, rsa.modulus),
					new BigInteger(1, rsa.publicExponent), new BigInteger(1, rsa.privateExponent), new BigInteger(1, rsa.primeP),
					new BigInteger(1, rsa.primeQ), new BigInteger(1, rsa.exponentP), new BigInteger(1, rsa.exponentQ),
					new BigInteger(1, rsa.crtCoefficient));
			if (pss) {
				org.bouncycastle.crypto.signers.PSSSigner signer = org.bouncycastle.crypto.signers.PSSSigner.createRawSigner(
					new org.bouncycastle.crypto.engines.RSABlindedEngine(), signatureDigest(hashName), signatureDigest(mgfHashName),
					saltLength < 0 ? signatureDigest(hashName).getDigestSize() : saltLength,
					org.bouncycastle.crypto.signers.PSSSigner.TRAILER_IMPLICIT);
				signer.init(true, new org.bouncycastle.crypto.params.ParametersWithRandom(params, new SecureRandom()));
				signer.update(hash, 0, hash.length);
				return signer.generateSignature();
			}
			byte[] digestInfo = new org.bouncycastle.asn1.x509.DigestInfo(new org.bouncycastle.asn1.x509.AlgorithmIdentifier(
				digestOid(hashName), org.bouncycastle.asn1.DERNull.INSTANCE), hash).getEncoded("DER");
			org.bouncycastle.crypto.encodings.PKCS1Encoding encoding =
				new org.bouncycastle.crypto.encodings.PKCS1Encoding(new org.bouncycastle.crypto.engines.RSABlindedEngine());
			encoding.init(true, params);
			return encoding.processBlock(digestInfo, 0, digestInfo.length);
		}
		catch (CryptoException e) {
			throw e;
		}
		catch (Exception e) {
			throw new CryptoException(e.getMessage());
		}
	}

	/**
	 * A key pair generator for the algorithm ("RSA", "DSA", "ECDSA") of the platform's provider.
	 */
	public static AbstractKeyParameters getKeyGenerator(String algorithm)
	{
		return new AsymmetricAlgorithm(algorithm, null);
	}

	public static void initKeyGenerator(AbstractKeyParameters generator, int keySize) throws CryptoException
	{
		generator.setKeySize(keySize);
	}

	/**
	 * A new key of the generator's algorithm and size: a CryptoKey for RSA, a DsaKey for DSA and an
	 * AsymmetricKey on the NIST curve of that size otherwise. Without includePrivate only the public
	 * values are kept.
	 */
	public static Object generateKey(AbstractKeyParameters generator, boolean includePrivate) throws CryptoException
	{
		String algorithm = ((AsymmetricAlgorithm)generator).getAlgorithm();
		if (algorithm.equals("rsa")) {
			CryptoKey key = CryptoFacade.generateRsaKey(generator.keySize);
			if (!includePrivate) {
				CryptoKey pub = new CryptoKey();
				pub.modulus = key.modulus;
				pub.publicExponent = key.publicExponent;
				return pub;
			}
			return key;
		}
		if (algorithm.equals("dsa")) {
			DsaKey key = CryptoFacade.generateDsaKey(generator.keySize);
			if (!includePrivate)
				key.privateX = null;
			return key;
		}
		AsymmetricKey key = AsymmetricKey.forCurve(generator.keySize == 384 ? 1 : generator.keySize == 521 ? 2 : 0);
		if (!includePrivate)
			key.privateKey = null;
		return key;
	}

	/**
	 * RSA encryption with the public key, PKCS #1 v1.5 padding or OAEP.
	 */
	public static byte[] rsaEncrypt(CryptoKey key, byte[] data, boolean oaep) throws CryptoException
	{
		CryptoFacade signer = new CryptoFacade();
		signer.initRsaKey(key);
		return signer.rsaCrypt(data, oaep, null, null, null);
	}

	public static byte[] rsaDecrypt(CryptoKey key, byte[] data, boolean oaep) throws CryptoException
	{
		CryptoFacade signer = new CryptoFacade();
		signer.initRsaKey(key);
		return signer.rsaDecryptWithPadding(data, oaep, null, null, null);
	}

	/**
	 * The hash that a DSA or ECDSA signature covers: the combined MD5 and SHA-1 of TLS before 1.2
	 * stands for RSA alone, those signatures take SHA-1 (RFC 4492, 5.4).
	 */
	private static String signatureHashName(String hashName)
	{
		return hashName == null || hashName.length() == 0 || hashName.equalsIgnoreCase("MD5SHA1") ? "SHA1" : hashName;
	}

	/**
	 * Hashes data with hashName and verifies the ECDSA signature, DER or r and s back to back.
	 */
	public static boolean verifyEcSignature(AsymmetricKey key, byte[] signature, byte[] data, String hashName) throws CryptoException
	{
		String hash = signatureHashName(hashName);
		PlatformEcEngine engine = new PlatformEcEngine("ECDSA", null);
		engine.setKey(key);
		return engine.verify(computeHash(hash, data), hash, signature);
	}

	/**
	 * Signs data with an ECDSA key; with hashData set the data is hashed with hashName first,
	 * otherwise it is taken as the hash. The signature is in DER.
	 */
	public static byte[] signEc(AsymmetricKey key, byte[] data, String hashName, boolean pss, String mgfHashName, int saltLength,
			boolean hashData) throws CryptoException
	{
		String hash = signatureHashName(hashName);
		return sign(key, hashData ? computeHash(hash, data) : data, hash, pss, mgfHashName, saltLength, true, false);
	}

	/**
	 * EdDSA (Ed25519, Ed448) over the message itself.
	 */
	public static boolean verifyDirectSignature(AsymmetricKey key, byte[] signature, byte[] data, String context) throws CryptoException
	{
		CryptoFacade signer = new CryptoFacade();
		signer.initEddsaKey(key);
		return signer.eddsaVerifyWithContext(data, signature, false, context == null ? new byte[0] : context.getBytes(java.nio.charset.StandardCharsets.UTF_8));
	}

	public static byte[] signDirect(AsymmetricKey key, byte[] data, String context) throws CryptoException
	{
		CryptoFacade signer = new CryptoFacade();
		signer.initEddsaKey(key);
		return signer.eddsaSign(data);
	}

	/**
	 * DSA over the hash of data; the signature is r and s back to back, each as long as q.
	 */
	public static byte[] signDsa(DsaKey key, byte[] data, String hashName) throws CryptoException
	{
		String hash = signatureHashName(hashName);
		CryptoFacade signer = new CryptoFacade();
		signer.initDsaKey(key);
		return signer.dsaSign(computeHash(hash, data), hash);
	}

	public static boolean verifyDsaSignature(DsaKey key, byte[] signature, byte[] data, String hashName) throws CryptoException
	{
		String hash = signatureHashName(hashName);
		CryptoFacade signer = new CryptoFacade();
		signer.initDsaKey(key);
		return signer.dsaVerify(signature, computeHash(hash, data), hash);
	}

	/**
	 * A DSA or ECDSA signature in DER: a SEQUENCE of the INTEGERs r and s, read as unsigned.
	 */
	public static byte[] encodeDerSignature(byte[] r, byte[] s)
	{
		byte[] rInt = derInteger(r);
		byte[] sInt = derInteger(s);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x30);
		derLength(out, rInt.length + sInt.length);
		out.write(rInt, 0, rInt.length);
		out.write(sInt, 0, sInt.length);
		return out.toByteArray();
	}

	/**
	 * Reads a DER signature, a SEQUENCE of the INTEGERs r and s, into split; false, with split
	 * left as it was, when the bytes are not one.
	 */
	public static boolean trySplit(byte[] signature, SplitBytes split)
	{
		ASN1Sequence seq;
		try {
			seq = ASN1Sequence.getInstance(signature);
		}
		catch (IllegalArgumentException ex) {
			return false;
		}
		if (seq.size() != 2 || !(seq.getObjectAt(0) instanceof ASN1Integer) || !(seq.getObjectAt(1) instanceof ASN1Integer))
			return false;
		split.r = toByteArray(((ASN1Integer)seq.getObjectAt(0)).getPositiveValue());
		split.s = toByteArray(((ASN1Integer)seq.getObjectAt(1)).getPositiveValue());
		return true;
	}

	private static byte[] derInteger(byte[] unsigned)
	{
		byte[] value = new BigInteger(1, unsigned).toByteArray();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x02);
		derLength(out, value.length);
		out.write(value, 0, value.length);
		return out.toByteArray();
	}

	private static void derLength(ByteArrayOutputStream out, int length)
	{
		if (length < 0x80) {
			out.write(length);
			return;
		}
		int count = length > 0xFFFFFF ? 4 : length > 0xFFFF ? 3 : length > 0xFF ? 2 : 1;
		out.write(0x80 | count);
		for (int i = count - 1; i >= 0; i--)
			out.write(length >>> (8 * i));
	}

	/**
	 * A probable prime p with min <= p <= max and p = residue mod modulus, from random
	 * candidates; null when none turns up in 64 tries per bit of max.
	 */
	public static BigInteger findPrime(BigInteger min, BigInteger max, BigInteger residue, BigInteger modulus, Random random)
	{
		BigInteger span = max.subtract(min).divide(modulus).add(BigInteger.ONE);
		if (span.signum() <= 0)
			return null;
		BigInteger first = min.subtract(residue).add(modulus).subtract(BigInteger.ONE).divide(modulus);
		int tries = 64 * max.bitLength();
		for (int i = 0; i < tries; i++) {
			BigInteger k;
			do {
				k = new BigInteger(span.bitLength(), random);
			} while (k.compareTo(span) >= 0);
			BigInteger candidate = first.add(k).multiply(modulus).add(residue);
			if (candidate.compareTo(min) >= 0 && candidate.compareTo(max) <= 0 && candidate.isProbablePrime(80))
				return candidate;
		}
		return null;
	}
}
