/*
 * Routes hashing, MACs, RSA, DSA, Edwards/EC signatures and key agreement, symmetric ciphers,
 * UMAC, random numbers, modular exponentiation and PBKDF2 through one object that holds a numeric
 * algorithm id and one engine. Each init method checks the requested name against the FIPS and
 * implementation rules, records the id, builds an engine of the matching family and hands it the
 * key or name; later calls cast that engine back to the family type. Implementation 2 is chosen
 * whenever the platform-API setting is strict, and FIPS mode forces the platform-style engines
 * with the "BCFIPS" provider. Three static instances back the shared random source, and static
 * one-shot helpers build a throwaway instance per call.
 */
package JalraTor;

import java.io.InputStream;
import java.math.BigInteger;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class CryptoFacade {

	/**
	 * Encodes which engine family is loaded: 0..16 ciphers, 17 RSA, 18 DSA, 22 Edwards/EC, 23..45
	 * hashes, 46..52 HMACs, 53 UMAC, 54 random generator, and -1 before any init. resetEngine,
	 * isAead and getMacLength all branch on these ranges.
	 */
	private int algorithmId = -1;
	/**
	 * Holds one engine at a time. Its concrete type must match algorithmId's family, because every
	 * accessor below casts it blindly.
	 */
	private Object engine = null;

	// Convenience methods for engines

	private DigestEngine hashDelegate() {
		// All eight accessors share the same shape: each casts the single engine field, so calling
		// a method from another family (say hashDelegate after initRsaKey) throws
		// ClassCastException instead of a CryptoException.
		return (DigestEngine) engine;
	}

	private KeyedHashEngine keyedHashDelegate() {
		return (KeyedHashEngine) engine;
	}

	private RsaEngine rsaDelegate() {
		return (RsaEngine) engine;
	}

	private DsaEngine dsaDelegate() {
		return (DsaEngine) engine;
	}

	private EcEngine eddsaDelegate() {
		return (EcEngine) engine;
	}

	private BlockCipher cipherDelegate() {
		return (BlockCipher) engine;
	}

	private UmacEngine umacDelegate() {
		return (UmacEngine) engine;
	}

	private RandomEngine randomDelegate() {
		return (RandomEngine) engine;
	}

	// Global methods
	
	public boolean isUninitialized()
	{
		// An instance counts as ready only when both an id and an engine are set. fillSharedRandom
		// relies on this to decide whether the shared generators still need initDrbg.
		return algorithmId == -1 || engine == null;
	}

	public boolean isAead()
	{
		// Ids 15 and 16 are the cipher ids getCipherId gives to aes-gcm and chacha20-poly1305. No
		// other family uses them, so this holds only for those two ciphers.
		if (algorithmId >= 15 && algorithmId <= 16)
			return true;
		return false;
	}
	
	public int getAlgorithmId()
	{
		return algorithmId;
	}

	public void resetEngine() {
		try {
			// Only RSA, DSA, Edwards/EC, hash and HMAC engines are reset. Cipher, UMAC and random
			// engines are left as they are, and a CryptoException from any reset is swallowed, so
			// this method never fails.
			if (algorithmId == 17)
				rsaDelegate().clear();
			else if (algorithmId == 18)
				dsaDelegate().reset();
			else if (algorithmId == 22)
				eddsaDelegate().reset();
			else if (algorithmId >= 23 && algorithmId <= 45)
				hashDelegate().reset();
			else if (algorithmId >= 46 && algorithmId <= 52)
				keyedHashDelegate().reset();
		} catch (CryptoException e) {

		}
	}

	public static boolean isFipsMode() {
		return SettingsBase.useFipsCompliantApi;
	}

	/**
	 * Strict mode means the platform-API setting equals 1. The init methods that take no
	 * implementation argument then pass implementation 2 instead of 0.
	 */
	public static boolean isFipsStrict() {
		return SettingsBase.usePlatformCryptoApi == 1;
	}

	// Hash algorithm creation
	
	public static byte[] digestOnce(String algorithm, byte[] data) {
		// Uses a fresh instance so the caller's state is untouched. ProtocolException is thrown
		// without a throws clause, so it is unchecked, and every failure, including an unsupported
		// name, reaches the caller as a runtime exception.
		CryptoFacade s;
		try {
			s = new CryptoFacade();
			s.initHash(algorithm);
			s.updateHash(data, true);
			return s.getDigest();
		} catch (Exception e) {
			throw new ProtocolException(e);
		}
	}

	public byte[] getDigest() {
		return hashDelegate().getDigest();
	}

	public void initHash(String algorithm) throws CryptoException {
		initHashMode(algorithm, isFipsStrict() ? 2 : 0);
	}

	public void initHashMode(String algorithm, int implementation) throws CryptoException {
		// Lower-cases first so the allow check, the id and the engine all see the same spelling;
		// "SHA-256" and "sha-256" both resolve to id 25.
		algorithm = algorithm.toLowerCase();
		// The check runs before any field changes, so an unknown or disallowed name leaves the
		// previous id and engine in place.
		checkHashAllowed(algorithm, implementation);
		
		this.algorithmId = getHashId(algorithm);

		// FIPS mode wins over the implementation argument: even with implementation 0 it builds
		// the platform-style engine and binds it to "BCFIPS". Any implementation other than 0 or 2
		// is refused outside FIPS mode.
		if (isFipsMode() || implementation == 2) {
			engine = new HashAlgorithm();
			if (isFipsMode())
				((HashAlgorithm) engine).setProviderName("BCFIPS");
		} else if (implementation == 0)
			engine = new DigestWrapper();
		else throw new CryptoException("Unsupported provider.");

		hashDelegate().init(algorithm);
	}

	public byte[] doHashFinal(byte[] data) throws CryptoException {
		// Resets before feeding the data, so anything updated earlier on this instance is dropped
		// and the digest covers only this array.
		resetEngine();
		updateHash(data, true);
		return getDigest();
	}

	public void updateHash(byte[] data, boolean isFinal) throws CryptoException {
		updateHashRange(data, 0, data.length, isFinal);
	}

	public void updateHashRange(byte[] data, int offset, int length, boolean isFinal)
			throws CryptoException {
		hashDelegate().update(data, offset, length, isFinal);
	}

	/**
	 * Valid only after a hash init, because the engine is wrapped through the hash accessor. A
	 * CryptoFacade holding any other engine fails the cast.
	 */
	public CryptoFacade copy() {
		CryptoFacade s = new CryptoFacade();
		s.algorithmId = this.algorithmId;
		s.engine = hashDelegate().copy();
		return s;
	}

	private void checkHashAllowed(String algorithm, int implementation) throws CryptoException {
		// getHashId lower-cases again, so this check does not depend on the caller having
		// lower-cased the name.
		int code = getHashId(algorithm);
		
		if (code == -1)
			throw new CryptoException("Could not create hash algorithm: \"" + algorithm + "\" not supported.");

		// In FIPS mode only ids 23, 25, 26, 27 and 30 pass, which hashLengthFor labels as SHA-1,
		// SHA-256, SHA-224, SHA-512 and SHA-384.
		if (isFipsMode()) {
			if (code != 23 && code != 25 && code != 30 && code != 27 && code != 26)
				throw new CryptoException(
						"Hash algorithm \"" + algorithm + "\" is not supported in FIPS compliance mode.");
		}
		else if (implementation == 2) {
			// Outside FIPS mode, implementation 2 also accepts 24 (MD5). Implementation 0 gets no
			// list and takes every name getHashId knows.
			if (code != 23 && code != 25 && code != 30 && code != 27 && code != 24 && code != 26)
				throw new CryptoException("Could not create hash algorithm: \"" + algorithm + "\" not supported.");
		}
	}
	
	public static int getHashLength(String algorithm) {
		return hashLengthFor(getHashId(algorithm));
	}
	
	/**
	 * Returns the digest size in bytes for a hash id, or -1 for any other id. Example:
	 * "sha-512/256" maps to id 29, which gives 32. SHAKE ids get fixed sizes of 32 and 64 here.
	 */
	public static int hashLengthFor(int code) {
		switch (code) {
		case 23: //SHA1
		case 31: //RIPEMD160
			return 20;
		
		case 24: //MD5
		case 32: //MD4
		case 33: //MD2
			return 16;
		
		case 34: //MD5SHA1
			return 36;
		
		case 26: //SHA-224
		case 28: //SHA-512-224
		case 35: //SHA3-224
		case 41: //Keccak-224
			return 28;
		
		case 25: //SHA-256
		case 29: //SHA-512-256
		case 36: //SHA3-256
		case 42: //Keccak-256
		case 39: //SHAKE-128
			return 32;
		
		case 30: //SHA-384
		case 37: //SHA3-384
		case 43: //Keccak-384
			return 48;
		
		case 27: //SHA-512
		case 38: //SHA3-512
		case 44: //Keccak-512
		case 40: //SHAKE-256
		case 45: //BLAKE2B
			return 64;
		
		default:
			return -1;
		}
	}

	
// Message authentication codes
	public static byte[] macOnce(String algorithm, byte[] key, byte[] data) {
		CryptoFacade s;
		try {
			s = new CryptoFacade();
			// Same one-shot pattern as digestOnce: a fresh instance per call, with every error
			// rethrown as the unchecked ProtocolException.
			s.initMac(algorithm, key);
			s.updateMac(data, true);
			return s.doMacFinal();
		} catch (Exception e) {
			throw new ProtocolException(e);
		}
	}
	
	public byte[] doMacFinal() {
		return keyedHashDelegate().getMac();
	}
	
	public void initMac(String hashAlgorithm, byte[] key) throws CryptoException {
		setupMac(hashAlgorithm, key, isFipsStrict() ? 2 : 0);
	}

	/**
	 * The MAC family mirrors initHashMode: check the name, set the id, then pick the engine by
	 * FIPS mode and implementation. Only 0 and 2 are accepted outside FIPS mode.
	 */
	public void setupMac(String hashAlgorithm, byte[] key,
			int implementation) throws CryptoException {
		String lowerName = hashAlgorithm.toLowerCase();
		
		// getMacId lower-cases and strips dashes, so "HMAC-SHA-256", "hmacsha256" and "HmacSHA256"
		// all become id 48.
		checkMacAllowed(lowerName, implementation);
		
		this.algorithmId = getMacId(lowerName);
		
		if (isFipsMode() || implementation == 2) {
			engine = new PlatformKeyedHashEngine();
			if (isFipsMode())
				((PlatformKeyedHashEngine) engine).setProviderName("BCFIPS");
		}
		else if (implementation == 0)
			engine = new DefaultKeyedHashEngine();
		else throw new CryptoException("Unsupported provider.");

		// the engine receives the name as the caller passed it
		keyedHashDelegate().init(hashAlgorithm, key);
	}
	
	public void updateMac(byte[] data, boolean isFinal) throws CryptoException {
		updateMacRange(data, 0, data.length, isFinal);
	}
	
	public void updateMacRange(byte[] data, int offset, int length, boolean isFinal)
			throws CryptoException {
		keyedHashDelegate().update(data, offset, length, isFinal);
	}

	public int getMacLength() {
		return macLengthFor(this.algorithmId);
	}

	private void checkMacAllowed(String algorithm, int implementation) throws CryptoException {
		// Outside FIPS mode with implementation 0, any id from getMacId passes, including 52.
		int code = getMacId(algorithm);
		
		if (code == -1)
			throw new CryptoException("Could not create keyed hash algorithm: \"" + algorithm + "\" not supported.");
		
		if (isFipsMode() || implementation == 2) {
			switch (code) {
			case 47: // HMAC-MD5
				// Without a break, HMAC-MD5 falls through to the accepted cases once
				// implementation is 2, even in FIPS mode. With implementation 0 in FIPS mode it is
				// refused. Id 52 always lands in default here.
				if (implementation != 2)
					throw new CryptoException("Could not create keyed hash algorithm: \"" + algorithm + "\" not supported.");
			case 46: // HMAC-SHA1
			case 48: // HMAC-SHA256
			case 49: // HMAC-SHA224
			case 50: // HMAC-SHA512
			case 51: // HMAC-SHA384
				return;
			default:
				throw new CryptoException("Could not create keyed hash algorithm: \"" + algorithm + "\" not supported.");
			}
		}
	}
	
	/**
	 * Gives the tag size in bytes for a MAC id, or -1. Example: id 51 (HMAC-SHA384) gives 48, and
	 * id 50 (HMAC-SHA512) gives 64.
	 */
	public static int macLengthFor(int code) {
		switch (code) {
		case 47:
			return 16;	
		case 46:
		case 52:
			return 20;	
		case 49:
			return 28;	
		case 48:
			return 32;	
		case 51:
			return 48;	
		case 50:
			return 64;
		default:
			return -1;
		}
	}
	
//RSA encryption/decryption
	
	public void initRsaKey(CryptoKey params) throws CryptoException {
		initRsaKeyMode(params, isFipsStrict() ? 2 : 0);
	}
	
	public void initRsaKeyMode(CryptoKey params, int implementation) throws CryptoException {
		// Unlike hash and MAC setup, any implementation value other than 2 falls to CryptoWrapper
		// outside FIPS mode; nothing is rejected.
		this.algorithmId = 17;
		
		if (isFipsMode() || implementation == 2) {
			engine = new RsaProvider();
			if (isFipsMode())
				((RsaProvider) engine).setProviderName("BCFIPS");
		} else
			engine = new CryptoWrapper();

		rsaDelegate().setKey(params);
	}

	public byte[] rsaEncrypt(byte[] data) throws CryptoException {
		return rsaCrypt(data, false, null, null, null);
	}
	
	public byte[] rsaCrypt(byte[] data, boolean oaep, byte[] label,
			String oaepHash, String mgfHash) throws CryptoException {
		// The OAEP digest and mask-generation hash names are checked only for OAEP in FIPS mode. A
		// null or empty name passes checkFipsHash, so the engine's own default applies.
		if (isFipsMode() && oaep) {
			checkFipsHash(oaepHash);
			checkFipsHash(mgfHash);
		}
		return rsaDelegate().encrypt(data, oaep, label, oaepHash, mgfHash);
	}

	public byte[] rsaDecrypt(byte[] data) throws CryptoException {
		return rsaDecryptWithPadding(data, false, null, null, null);
	}
	
	public byte[] rsaDecryptWithPadding(byte[] data, boolean oaep, byte[] label,
			String oaepHash, String mgfHash) throws CryptoException {
		if (isFipsMode() && oaep) {
			checkFipsHash(oaepHash);
			checkFipsHash(mgfHash);
		}
		return rsaDelegate().decrypt(data, oaep, label, oaepHash, mgfHash);
	}

	
// RSA sign/verify

	public byte[] rsaSignStream(InputStream source, String hashType, boolean pss, int saltSize) throws CryptoException {
		// The 2048-bit minimum and the hash-name check run here in every mode, not only in FIPS
		// mode, so a small key fails before the engine is asked to sign.
		if (getRsaModulusBits() < 2048)
			throw new CryptoException("RSA error: Could not generate signature: FIPS mode requires that the RSA modulus size for signature generation must be 2048 bits or more, but the size is only " + getRsaModulusBits() + " bits.");
		
		checkFipsHash(hashType);
		
		// Only the platform engine offers streaming. With the CryptoWrapper engine, signing
		// returns an empty array and verifying returns false without reading the stream.
		if (rsaDelegate() instanceof RsaProvider)
			return ((RsaProvider) rsaDelegate()).signStream(source, hashType, pss, saltSize);
		else return new byte[] {};
	}
	
	public boolean rsaVerifyStream(byte[] signature, InputStream source, String hashType, boolean pss, int saltSize) throws CryptoException {
		if (rsaDelegate() instanceof RsaProvider)
			return ((RsaProvider) rsaDelegate()).verifyStream(signature, source, hashType, pss, saltSize);
		else return false;
	}
	
	
	public byte[] rsaSign(byte[] data, String hashType) throws CryptoException {
		// The hash name doubles as the hashAlgorithm argument. PSS is off, and -1 is passed as
		// salt size because PSS is not used.
		return rsaSignWithPadding(data, hashType, false, hashType, -1);
	}
	
	public byte[] rsaSignWithPadding(byte[] data, String hashType, boolean pss,
			String hashAlgorithm, int saltSize) throws CryptoException {
		if (isFipsMode()) {
			if (getRsaModulusBits() < 2048)
				throw new CryptoException("RSA error: Could not generate signature: FIPS mode requires that the RSA modulus size for signature generation must be 2048 bits or more, but the size is only " + getRsaModulusBits() + " bits.");

			checkFipsHash(hashType);

			if (pss)
				throw new CryptoException("RSA error: PSS is not supported in FIPS mode.");
		}
		return rsaDelegate().sign(data, hashType, pss, hashAlgorithm, saltSize);
	}

	public boolean rsaVerify(byte[] signature, byte[] hash, String hashType) throws CryptoException {
		return rsaVerifyWithPadding(signature, hash, hashType, false, hashType, -1, true);
	}
	
	public boolean rsaVerifyWithPadding(byte[] signature, byte[] hash, String hashType, boolean pss,
			String hashAlgorithm, int saltSize, boolean recovery) throws CryptoException {
		if (isFipsMode()) {
			checkFipsHash(hashType);

			if (pss)
				throw new CryptoException("RSA error: PSS is not supported in FIPS mode.");
		}
		return rsaDelegate().verify(signature, hash, hashType, pss, hashAlgorithm, saltSize, recovery);
	}

// RSA helper methods

	public static int modulusBitsOf(CryptoKey keyParams) {
		// Counts the modulus bytes after skipping leading zero bytes. If every byte is zero, the
		// loop never breaks and the full length is kept.
		int bits = keyParams.modulus.length;
		
		for (int i = 0; i < bits; i++) {
			if (keyParams.modulus[i] != 0) {
				bits -= i;
				break;
			}
		}
		
		// Rounds the byte count up to a multiple of 8 bytes and converts to bits. Example: 257
		// bytes with one leading zero gives 256 significant bytes, then (263/8)*64 = 2048; 255
		// bytes also gives 2048.
		return ((bits + 7) / 8) * 8 * 8;
	}
	
	public int getRsaModulusBits() {
		return modulusBitsOf(rsaDelegate().getKey());
	}

	public static CryptoKey generateRsaKey(int bits) throws CryptoException {
		return generateRsaKeyMode(bits, isFipsStrict() ? 2 : 0);
	}
	
	public static CryptoKey generateRsaKeyMode(int bits, int implementation) throws CryptoException {
		if (isFipsMode() || implementation == 2) {
			RsaProvider rsa = new RsaProvider();
			if (isFipsMode())
				rsa.setProviderName("BCFIPS");
			return rsa.generateKey(bits);
		}
		else return new CryptoWrapper().generateKey(bits);
	}
	
	public static void checkFipsHash(String hashAlgorithm) throws CryptoException {
        // A missing hash name is treated as allowed; callers that must insist on a name have to
        // check it themselves.
        if (hashAlgorithm == null || hashAlgorithm.length() == 0)
            return;

        hashAlgorithm = hashAlgorithm.toUpperCase();

        // Only the undashed upper-case spellings pass. "sha256" becomes "SHA256" and passes, while
        // "SHA-256" is refused. "RAW" is listed alongside the digests.
        if(!(hashAlgorithm.equals("SHA1") ||
             hashAlgorithm.equals("SHA256") ||
             hashAlgorithm.equals("SHA384") ||
             hashAlgorithm.equals("SHA512") ||
             hashAlgorithm.equals("RAW")))
            throw new CryptoException("RSA error: The hash algorithm is not supported in FIPS mode: " + hashAlgorithm);
    }
	
	
//DSA sign/verify

	public void initDsaKey(DsaKey params) throws CryptoException {
		initDsaKeyMode(params, isFipsStrict() ? 2 : 0);
	}
	
	public void initDsaKeyMode(DsaKey params, int implementation) throws CryptoException {
		this.algorithmId = 18;

		if (isFipsMode() || implementation == 2) {
			engine = new DsaSigner();
			if (isFipsMode())
				((DsaSigner) engine).setProviderName("BCFIPS");
		}
		else
			engine = new DsaSignerAdapter();

		dsaDelegate().setKey(params);
	}

	public byte[] dsaSign(byte[] data, String hashName) throws CryptoException {
		return dsaSignWithMode(data, hashName, 0);
	}
	
	public byte[] dsaSignWithMode(byte[] data, String hashName, int signatureFormat)
			throws CryptoException {
		// Signing needs a 2048- or 3072-bit key in FIPS mode, while verification below also
		// accepts 1024, so legacy signatures can still be checked.
		if (isFipsMode() && getDsaKeyBits() != 2048 && getDsaKeyBits() != 3072)
			throw new CryptoException("DSA error: Could not generate signature: FIPS mode requires that the DSA key size for signature generation must be 2048 or 3072 bits, but the size is " + getDsaKeyBits() + " bits.");
		
		return dsaDelegate().sign(data, hashName, signatureFormat);
	}

	public boolean dsaVerify(byte[] signature, byte[] hash, String hashName) throws CryptoException {
		if (isFipsMode() && getDsaKeyBits() != 1024 && getDsaKeyBits() != 2048 && getDsaKeyBits() != 3072)
			throw new CryptoException("DSA error: Could not verify signature: FIPS mode requires that the DSA key size for signature verification must be 1024, 2048 or 3072 bits, but the size is " + getDsaKeyBits() + " bits.");
		
		return dsaDelegate().verify(signature, hash, hashName);
	}
	
	
// DSA helpers
	
	public int getDsaKeyBits() {
		// Converts the prime's byte length to bits with an 8-bit allowance, then rounds down to a
		// multiple of 64. Example: 256 bytes gives 2056/64*64 = 2048; a 257-byte prime with a sign
		// byte gives 2064, which also rounds to 2048; 128 bytes gives 1024.
		return ((dsaDelegate().getKey().prime.length * 8) + 8) / 64 * 64;
	}

	public DsaKey getDsaKey() {
		return dsaDelegate().getKey();
	}
	
	public static DsaKey generateDsaKey(int bits) throws CryptoException {
		return generateDsaKeyMode(bits, isFipsStrict() ? 2 : 0);
	}

	public static DsaKey generateDsaKeyMode(int bits, int implementation) throws CryptoException {
		if (isFipsMode() || implementation == 2) {
			DsaSigner dsa = new DsaSigner();
			if (isFipsMode())
				dsa.setProviderName("BCFIPS");
			return dsa.generateKey(bits);
		}
		else return new DsaSignerAdapter().generateKey(bits);
	}
	
// Edwards curve digital signature algorithm (EDDSA)

	public void initEddsaKey(AsymmetricKey key) throws CryptoException {
		initEddsaKeyMode(key, isFipsStrict() ? 2 : 0);
	}
	
	public void initEddsaKeyMode(AsymmetricKey key, int implementation) throws CryptoException {
		// Id 22 covers the whole Edwards/EC engine family. In FIPS mode only Edwards keys are
		// refused, so other curve keys still load through the platform signer.
		this.algorithmId = 22;
		
		if (isFipsMode() || implementation == 2) {
			if (isFipsMode() && key.isEdwards())
					throw new CryptoException("EdDSA is unsupported in FIPS mode.");
			
			engine = new PlatformEcSigner();
			if (isFipsMode())
				((PlatformEcSigner) engine).setProviderName("BCFIPS");
		} else
			engine = new CryptoDelegate();

		eddsaDelegate().setKey(key);
	}
	
	/**
	 * A raw Edwards private key: 32 bytes for Ed25519, 57 for Ed448; the public key is derived.
	 */
	public void initRawSigningKey(byte[] rawKey) throws CryptoException {
		// The length alone selects the curve id: 32 bytes gives 3 and 57 gives 4. These are the
		// same curve numbers generateEddsaKeyMode refuses in FIPS mode.
		if (rawKey.length != 32 && rawKey.length != 57)
			throw new CryptoException("Invalid raw signing key length.");
		AsymmetricKey key = new AsymmetricKey();
		key.curveId = rawKey.length == 32 ? 3 : 4;
		// Array clone gives the key its own copy, so later changes to the caller's array do not
		// alter the stored private key.
		key.privateKey = rawKey.clone();
		key.computePublicKey();
		initEddsaKey(key);
	}

	public AsymmetricKey getEddsaKey() {
		return eddsaDelegate().getKey();
	}

    /**
     * Goes through signMessage rather than setMode/sign, so it neither reads nor changes the mode
     * that eddsaSignWithContext sets on the engine.
     */
    public byte[] eddsaSignDefault(byte[] data) throws CryptoException {
    	// Calls eddsaSignMessage with prehash set to false and empty additional data.
    	return eddsaSignMessage(data, false, new byte[] {});
    }

    public byte[] eddsaSign(byte[] data) throws CryptoException {
    	return eddsaSignWithContext(data, 0);
    }
    
    public byte[] eddsaSignWithContext(byte[] data, int instance)
			throws CryptoException {
    	// The mode is set on this instance's engine right before signing; eddsaSign always passes
    	// 0.
    	eddsaDelegate().setMode(instance);
    	return eddsaDelegate().sign(data);
    }

    public boolean eddsaVerify(byte[] data, byte[] signature) throws CryptoException {
        return eddsaDelegate().verify(data, signature);
    }
    
    public byte[] eddsaSignMessage(byte[] data, boolean prehash, byte[] additionalData)
			throws CryptoException {
        return eddsaDelegate().signMessage(data, prehash, additionalData);
    }
	
	public boolean eddsaVerifyDefault(byte[] data, byte[] signature) throws CryptoException {
		return eddsaVerifyWithContext(data, signature, false, new byte[] {});
	}
	
	public boolean eddsaVerifyWithContext(byte[] data, byte[] signature, boolean prehashed, byte[] context)
			throws CryptoException {
        return eddsaDelegate().verifyMessage(data, signature, prehashed, context);

	}
    
	/**
	 * Builds its own facade from the private key, so the agreement never disturbs an engine the
	 * caller already holds.
	 */
	public static byte[] agreeEddsa(AsymmetricKey privateKey, AsymmetricKey publicKey) {
		try {
			CryptoFacade s = new CryptoFacade();
			s.initEddsaKey(privateKey);
			// The private key's CryptoFacade derives against the public key with instance 99 and three
			// empty inputs. Failures surface as ProtocolException.
			return s.eddsaDerive(publicKey, 99, new byte[] {}, new byte[] {}, new byte[] {});
		} catch (CryptoException e) {
			throw new ProtocolException(e);
		}
	}
	
	public byte[] eddsaDerive(AsymmetricKey publicKey, int instance, byte[] incomingInput, byte[] sharedSalt, byte[] myInput)
			throws CryptoException {
        return eddsaDelegate().deriveKey(publicKey, instance, incomingInput, sharedSalt, myInput);
    }
	
	public byte[] eddsaDeriveWithHash(AsymmetricKey publicKey, String hashAlgorithm, byte[] elements,
			byte[] sharedIv, byte[] myIv, byte[] salt, byte[] additionalData) throws CryptoException {
		// A null or empty hash name becomes "SHA256" before the engine sees it; any other name is
		// passed on unchecked.
		if (hashAlgorithm == null || hashAlgorithm.length() == 0)
			hashAlgorithm = "SHA256";
		
		return eddsaDelegate().deriveKeyWithLabel(publicKey, hashAlgorithm,
				elements, sharedIv, myIv, salt, additionalData);
	}
	
	
// EDDSA helpers

	public static AsymmetricKey generateEddsaKey(int curveNumber) throws CryptoException {
		return generateEddsaKeyMode(curveNumber, isFipsStrict() ? 2 : 0);
	}

	public static AsymmetricKey generateEddsaKeyMode(int curveNumber, int implementation)
			throws CryptoException {
		if (isFipsMode() || implementation == 2) {
			// Curve numbers 3 and 4 are the ones initRawSigningKey assigns to 32- and 57-byte
			// keys. All other curve numbers go to the platform signer even in FIPS mode.
			if (isFipsMode() && (curveNumber == 3 || curveNumber == 4))
				throw new CryptoException("EdDSA is unsupported in FIPS mode.");

			PlatformEcSigner ec = new PlatformEcSigner();
			if (isFipsMode())
				ec.setProviderName("BCFIPS");
			return ec.generateKey(curveNumber);
		}
		else return new CryptoDelegate().generateKey(curveNumber);
	}

// Symmetric algorithm engines
// AES, DES, 3DES, RC2, RC4, CAST5, Blowfish, Twofish, IDEA, Rijndael, ChaCha20, Salsa20
// TEA, XTEA, XXTEA
	
	public void initCipher(String cipherName, byte[] key, byte[] iv, boolean encrypt,
			int cipherMode, int paddingMode) throws CryptoException {
		// Uses an empty additional-data string, so the FeedbackSize check in checkCipherAllowed
		// never triggers for this entry point.
		initCipherMode(cipherName, key, iv, encrypt, cipherMode, paddingMode, isFipsStrict() ? 2 : 0, "");
	}
	
	public void initCipherMode(String cipherName, byte[] key, byte[] iv, boolean encrypt,
			int cipherMode, int paddingMode, int implementation, String additionalData)
			throws CryptoException {
		// Lower-casing means "AES-GCM" and "aes-gcm" both resolve to id 15, and the engine
		// receives the lower-case name.
		cipherName = cipherName.toLowerCase();
		
		checkCipherAllowed(cipherName, implementation, cipherMode, paddingMode, additionalData);
		
		// algorithmId is assigned here, before the key and IV checks, so a size rejection below
		// leaves the new id paired with the engine from the previous init.
		this.algorithmId = getCipherId(cipherName);
		
		// The key length in bits is checked against the isKeySizeAllowed table, and an empty key
		// skips the check. Example: a 16-byte AES key is 128 bits, which lies in 128..256 in steps
		// of 64, so it passes.
		if (key.length > 0 && !isKeySizeAllowed(this.algorithmId, key.length * 8))
			throw new CryptoException("Specified key is not a valid size for this algorithm.");
		
		// The IV length is checked against the isIvSizeAllowed table. The check is skipped for an
		// empty IV, for cipherMode 2 and for aes-gcm (15). Example: a 16-byte AES IV gives 128,
		// which passes.
		if (iv.length > 0 && cipherMode != 2 && this.algorithmId != 15 && !isIvSizeAllowed(this.algorithmId, iv.length * 8))
			throw new CryptoException("Specified initialization vector (IV) does not match the block size for this algorithm.");
		
		// In FIPS mode the FIPS provider is used whatever implementation says. Only
		// implementations 0 and 2 are accepted otherwise.
		if (isFipsMode())
			engine = new CipherProviderFips();
		else if (implementation == 2)
			engine = new CipherProviderAlt();
		else if (implementation == 0)
			engine = new CipherInitializer();
		else throw new CryptoException("Unsupported provider.");
		
		cipherDelegate().initialize(cipherName, key, iv, encrypt, cipherMode,
				paddingMode, additionalData);
	}

	public byte[] cipherEncrypt(byte[] data, int offset, int length, boolean isFinal)
			throws Exception {
		return cipherDelegate().encrypt(data, offset, length, isFinal);
	}

	public byte[] cipherDecrypt(byte[] data, int offset, int length, boolean isFinal)
			throws Exception {
		return cipherDelegate().decrypt(data, offset, length, isFinal);
	}
	
	public void cipherUpdate(byte[] key, int tagLength, byte[] nonce) throws CryptoException {
		cipherUpdateMode(key, tagLength, nonce, false);
	}


	public void cipherUpdateMode(byte[] key, int tagLength, byte[] nonce,
			boolean resetAfter) throws CryptoException {
		cipherDelegate().updateKey(key, tagLength, nonce, resetAfter);
	}

	public byte[] cipherFinish(byte[] data, int offset, int length, boolean isFinal)
			throws Exception {
		// cipherFinish and cipherFinishDecrypt forward to the engine's block-level calls, while
		// cipherEncrypt and cipherDecrypt forward to its stream-level calls; each pair takes the
		// same offset, length and final flag.
		return cipherDelegate().encryptBlock(data, offset, length, isFinal);
	}

	public byte[] cipherFinishDecrypt(byte[] data, int offset, int length, boolean isFinal)
			throws Exception {
		return cipherDelegate().decryptBlock(data, offset, length, isFinal);
	}

	public static boolean isCipherAllowed(int cipherId) {
		// Outside FIPS mode every id, even -1, counts as allowed. In FIPS mode only 0, 15 and,
		// when the 3DES setting is on, 2 remain.
		if (isFipsMode() && cipherId != 0 && cipherId != 15 && (cipherId != 2 || !SettingsBase.allow3DESInFips))
			return false;
		return true;
	}
	
	private void checkCipherAllowed(String algorithm, int implementation, int cipherMode, int paddingMode,
			String additionalData) throws CryptoException {
		int code = getCipherId(algorithm);
		
		if (code == -1)
			throw new CryptoException("Could not create symmetric algorithm: \"" + algorithm + "\" not supported.");

		if (isFipsMode()) {
			// Inside FIPS mode supportsTripleDes() equals allow3DESInFips, so this matches
			// isCipherAllowed.
			if (code != 0 && code != 15 && (code != 2 || !supportsTripleDes()))
				throw new CryptoException(
						"Symmetric algorithm \"" + algorithm + "\" is not supported in FIPS compliance mode.");
			
			if (cipherMode == 5)
				throw new CryptoException("CipherMode CTS is not supported in FIPS compliance mode.");
			
			if (cipherMode == 3 && additionalData.contains("FeedbackSize=8"))
				throw new CryptoException("CipherMode 8OFB is not supported in FIPS compliance mode.");
			
			if (cipherMode == 7)
				throw new CryptoException("CipherMode XTS is not supported in Java FIPS compliance mode.");
			
			// aes-gcm (15) skips both padding rules, since its padding mode is not checked here.
			if (code != 15) {
				if (paddingMode == 3)
					throw new CryptoException("PaddingMode Zeros is not supported in Java FIPS compliance mode.");
				
				// In FIPS mode any padding mode other than 1 is allowed only with cipher modes 1
				// and 2.
				if (paddingMode != 1 && cipherMode != 1 && cipherMode != 2)
					throw new CryptoException("PaddingMode PKCS7/ANSIX923/ISO10126 is not supported when CipherMode is not CBC or ECB in Java FIPS compliance mode.");
			}
		}
		else if (implementation == 2) {
			// Outside FIPS mode, implementation 2 limits names to ids 0, 1, 2, 4, 7, 8, 15 and 16.
			// Implementation 0 gets no list here, so an unknown implementation value is caught
			// only later at engine selection.
			if (code != 0 && code != 1 && code != 2 && code != 4
					&& code != 8 && code != 7 && code != 15 && code != 16)
				throw new CryptoException("Could not create symmetric algorithm: \"" + algorithm + "\" not supported.");
		}
	}
	
// Modulus operations
	
	public static BigInteger[] modPowRandom(BigInteger value, BigInteger power, int maxBits) throws CryptoException {
		if (isFipsMode() || isFipsStrict())
			return BigIntegerUtils.modPowRandom(value, power, maxBits, isFipsMode() ? "BCFIPS" : "");
			
		BigInteger[] result = new BigInteger[2];
		// The exponent is maxBits/8 random bytes read as a non-negative number; maxBits 256 gives
		// 32 bytes, and a maxBits that is not a multiple of 8 is truncated. result[0] is the
		// exponent and result[1] is value raised to it modulo the power argument.
		result[0] = new BigInteger(1, randomBytes(maxBits / 8));
		result[1] = value.modPow(result[0], power);
		return result;
	}
	
	public static BigInteger modPow(BigInteger value, BigInteger power, BigInteger modulus,
			BigInteger base) throws CryptoException {
		if (isFipsMode() || isFipsStrict())
			return new BigInteger(1, BigIntegerUtils.modPow(value, power, modulus, base, isFipsMode() ? "BCFIPS" : ""));
			
		// The base argument is used only on the FIPS or strict path; here it is ignored.
		return value.modPow(power, modulus);
	}

// Secure pseudo-random number generator
	
	public void fillRandom(byte[] target, int startIndex, int length) {
		// A null target or zero length does nothing. The engine must already be a random engine
		// from initDrbg, or the cast fails.
		if (target == null || length == 0)
			return;

		// Filling the whole array goes straight to the engine. Any other range goes through a
		// temporary buffer so bytes outside the range stay unchanged.
		if (startIndex == 0 && length == target.length)
			randomDelegate().nextBytes(target);
		else {
			// Clamps the range to the array end. Example: target length 10, start 6, length 8
			// gives size 4, filling indices 6..9.
			int size = Math.min(length, target.length - startIndex);

			byte[] tmp = new byte[size];
			randomDelegate().nextBytes(tmp);
			System.arraycopy(tmp, 0, target, startIndex, size);
		}
	}

	/**
	 * One shared generator per source: the default generator, the FIPS generator and Hash_DRBG.
	 * Each is filled in lazily by fillSharedRandom and reused for the life of the class.
	 */
	private static final CryptoFacade rngStandard = new CryptoFacade();
	private static final CryptoFacade rngFips = new CryptoFacade();
	private static final CryptoFacade rngDrbg = new CryptoFacade();

	public void initDrbg(String algorithmName, byte[] additionalData) {
		this.algorithmId = 54;
		
		// The name is compared case-insensitively. Any name other than "hash_drbg" builds the
		// provider-backed generator, with "BCFIPS" in FIPS mode and null otherwise. If HashDrbg's
		// constructor throws, the error is dropped and engine keeps its prior value, so a fresh
		// instance stays uninitialized.
		if (algorithmName.toLowerCase().equals("hash_drbg")) {
			if (isFipsMode())
				throw new ProtocolException("Hash_DRBG is not supported in FIPS mode.");
			
			try {
				engine = new HashDrbg();
			} catch (CryptoException e) {
			}
		}
		else engine = new RandomProvider(false, isFipsMode() ? "BCFIPS" : null, additionalData);
	}

	public static byte[] randomBytes(int numberOfBytes) {
		byte[] b = new byte[numberOfBytes];
		fillSharedRandom(b, 0, numberOfBytes);
		return b;
	}

	public static void fillSharedRandom(byte[] target, int startIndex, int length) {
		// The Hash_DRBG setting takes priority over FIPS mode, and combining the two always throws
		// instead of quietly falling back to the FIPS generator.
		if (SettingsBase.rngAlgorithm == 2) {
			if (isFipsMode())
				throw new ProtocolException("Hash_DRBG is not supported in FIPS mode.");
			
			// The unlocked check skips the lock once the generator is ready. The second check
			// inside the lock stops two racing threads from both running initDrbg. fillRandom
			// itself runs outside the lock.
			if (rngDrbg.isUninitialized())
				synchronized (rngDrbg) {
					if (rngDrbg.isUninitialized()) {
						rngDrbg.initDrbg("hash_drbg", null);
					}
				}

			rngDrbg.fillRandom(target, startIndex, length);
		} else if (isFipsMode()) {
			if (rngFips.isUninitialized())
				synchronized (rngFips) {
					if (rngFips.isUninitialized()) {
						rngFips.initDrbg("rng", null);
					}
				}

			rngFips.fillRandom(target, startIndex, length);
		} else {
			if (rngStandard.isUninitialized())
				synchronized (rngStandard) {
					if (rngStandard.isUninitialized()) {
						rngStandard.initDrbg("rng", null);
					}
				}
			rngStandard.fillRandom(target, startIndex, length);
		}
	}

	public static int nextRandomInt() {
		byte[] rnd = randomBytes(4);
		int val = 0;

		// Packs the four bytes big-endian; the mask keeps the value in 0..2147483647. Example:
		// bytes FF FF FF FF give -1, which masks to 2147483647.
		for (int i = 0; i < 4; i++)
			val = (val << 8) + (rnd[i] & 0xFF);

		return val & Integer.MAX_VALUE;
	}

	// Uniform value in [0, n) without modulo bias
	public static int randomBelow(int n) {
		int bits, val;

		// The draw is a non-negative 31-bit value, so both branches below assume bits lies in
		// 0..2^31-1.
		bits = nextRandomInt();
		int nm1 = n - 1;

		// n & (n-1) is zero for powers of two, and also for 0. For n = 0 the multiply then gives
		// 0.
		if ((n & nm1) == 0) // i.e., n is a power of 2
		{
			// Scales the 31-bit draw by n and keeps the top bits. Example: n = 8, bits = 2^30
			// gives 8*2^30 >> 31 = 4. n = 1 always gives 0.
			val = (int) ((n * (long) bits) >> 31);
		} else {
			// Rejects draws in the last partial block of n, detected when bits - val + n - 1
			// overflows past Integer.MAX_VALUE. Example: n = 3, bits = 2147483647 gives val = 1
			// and 2147483647 - 1 + 2 overflows, so a new draw is taken.
			for (val = bits % n; bits - val + nm1 < 0; bits = nextRandomInt())
				val = bits % n;
		}

		return val;
	}
	
// Key derivation (Password-based key derivation function)
	
	public static byte[] pbkdf2(String hashType, byte[] password, byte[] salt, int rounds, int keyBytes) throws CryptoException {
		// Upper-casing means both paths see names such as "SHA256" in upper case, whatever case
		// the caller used.
		hashType = hashType.toUpperCase();
		
		// Only when neither FIPS mode nor strict mode is on does the built-in derivation run, with
		// keyBytes converted to bits and no salt or password length limits.
		if (!isFipsMode() && !isFipsStrict()) {
			PbkdfKeyDerivation pbkdf2 = new PbkdfKeyDerivation();
			pbkdf2.setAlgorithm(hashType);
			pbkdf2.setKeyLength(keyBytes * 8);
			pbkdf2.setPassword(password);
			pbkdf2.setIterationCount(rounds);
			pbkdf2.setSalt(salt);
			return pbkdf2.deriveKey();
		}

		// Strict mode without FIPS mode skips both length minimums and goes straight to the
		// platform key factory. The salt check sits outside the try, so its exception reaches the
		// caller as is.
		if (isFipsMode() && salt.length < 16)
			throw new CryptoException("Salt too short. FIPS mode requires that salt must be at least 16 bytes (128 bits), but the salt is only " + salt.length + " bytes.");
		
		// Every failure inside the try, including the password-length and UTF-8 checks, is
		// rethrown as a new CryptoException carrying only the original message.
		try
        {
			if (isFipsMode() && password.length < 14)
				throw new CryptoException("Password too short. FIPS mode requires that passwords must be at least 14 bytes (112 bits), but the password is only " + password.length + " bytes.");
			
			if (!StringUtils3.isUtf8(password))
				throw new CryptoException("PBKDF2 requires a UTF8 password string.");
			
            SecretKeyFactory pbeKeyFactory;
            // The password bytes are decoded as UTF-8 because PBEKeySpec takes characters, not
            // bytes.
            String utf8Str = ByteUtil.decodeUtf8(password);
            if (isFipsMode())
            	pbeKeyFactory = SecretKeyFactory.getInstance("PBKDF2with" + hashType, "BCFIPS");
            else pbeKeyFactory = SecretKeyFactory.getInstance("PBKDF2with" + hashType);
            
            // The factory name is built by concatenation. Example: hashType "hmacsha256" becomes
            // "PBKDF2withHMACSHA256". The output is keyBytes*8 bits long.
            PBEKeySpec pbeKeySpec = new PBEKeySpec(utf8Str.toCharArray(), salt, rounds, keyBytes * 8);
            return pbeKeyFactory.generateSecret(pbeKeySpec).getEncoded();
        }
        catch (Exception e)
        {
            throw new CryptoException(e.getMessage());
        }
	}

// UMAC
	
	public byte[] getUmacTag() {
		return umacDelegate().getTag();
	}
	
	public void initUmac(byte[] nonce, int tagBits) throws CryptoException {
		if (supportsUmac() == false)
			throw new CryptoException("UMAC is not supported in " + (isFipsMode() ? "FIPS mode." : "this implementation."));
		
		// A repeated initUmac on an instance already holding UMAC reuses that engine and only
		// re-runs init with the new nonce and tag size.
		if (algorithmId != 53)
			engine = new UmacEngine();

		algorithmId = 53;
		umacDelegate().init(nonce, tagBits);
	}

	public void updateUmac(byte[] data, int offset, int length) throws CryptoException {
		umacDelegate().update(data, offset, length);
	}

	public void finishUmac(byte[] data) throws CryptoException {
		umacDelegate().finish(data);
	}
	

// Algorithm support depending on the FIPS and platform settings

	public static boolean isNotFips() {
		return !isFipsMode();
	}

	public static boolean supportsHashOnly() {
		// supportsHashOnly, supportsSignOnly, supportsPrimeOnly, supportsFieldOnly and
		// supportsUmac refuse both FIPS and strict mode. isNotFips, supportsEncryptOnly and
		// supportsNonFips refuse only FIPS mode.
		return !isFipsMode() && !isFipsStrict();
	}

	public static boolean supportsSignOnly() {
		return !isFipsMode() && !isFipsStrict();
	}

	public static boolean supportsEncryptOnly() {
		return !isFipsMode();
	}

	public static boolean supportsPrimeOnly() {
		return !isFipsMode() && !isFipsStrict();
	}

	public static boolean supportsFieldOnly() {
		return !isFipsMode() && !isFipsStrict();
	}

	public static boolean supportsTripleDes() {
		// Matches the 3DES rule in isCipherAllowed: 3DES is always available outside FIPS mode,
		// and inside FIPS mode only when the setting allows it.
		return !isFipsMode() || SettingsBase.allow3DESInFips;
	}

	public static boolean supportsNonFips() {
		return !isFipsMode();
	}

	public static boolean supportsUmac() {
		return !isFipsMode() && !isFipsStrict();
	}

	private static int getHashId(String hashAlgo) {
		hashAlgo = hashAlgo.toLowerCase();

		// The SHA-1 and SHA-2 names accept dashed and undashed spellings. SHA-3 names accept "_"
		// or "-". Keccak, SHAKE, MD, MD5SHA1 and BLAKE2B accept one spelling each, and RIPEMD-160
		// accepts three.
		if (hashAlgo.equals("sha1") || hashAlgo.equals("sha-1"))
			return 23;
		if (hashAlgo.equals("md5"))
			return 24;
		if (hashAlgo.equals("sha256") || hashAlgo.equals("sha-256"))
			return 25;
		if (hashAlgo.equals("sha224") || hashAlgo.equals("sha-224"))
			return 26;
		if (hashAlgo.equals("sha512") || hashAlgo.equals("sha-512"))
			return 27;
		if (hashAlgo.equals("sha512/224") || hashAlgo.equals("sha-512/224"))
			return 28;
		if (hashAlgo.equals("sha512/256") || hashAlgo.equals("sha-512/256"))
			return 29;
		if (hashAlgo.equals("sha384") || hashAlgo.equals("sha-384"))
			return 30;
		if (hashAlgo.equals("sha3_224") || hashAlgo.equals("sha3-224"))
			return 35;
		if (hashAlgo.equals("sha3_256") || hashAlgo.equals("sha3-256"))
			return 36;
		if (hashAlgo.equals("sha3_384") || hashAlgo.equals("sha3-384"))
			return 37;
		if (hashAlgo.equals("sha3_512") || hashAlgo.equals("sha3-512"))
			return 38;
		if (hashAlgo.equals("keccak224"))
			return 41;
		if (hashAlgo.equals("keccak256"))
			return 42;
		if (hashAlgo.equals("keccak384"))
			return 43;
		if (hashAlgo.equals("keccak512"))
			return 44;
		if (hashAlgo.equals("shake128"))
			return 39;
		if (hashAlgo.equals("shake256"))
			return 40;
		if (hashAlgo.equals("md4"))
			return 32;
		if (hashAlgo.equals("md2"))
			return 33;
		if (hashAlgo.equals("md5sha1"))
			return 34;
		if (hashAlgo.equals("blake2b"))
			return 45;
		if (hashAlgo.equals("ripemd160") || hashAlgo.equals("ripemd-160")
				|| hashAlgo.equals("md160"))
			return 31;

		return -1;
	}

	private static int getMacId(String hashAlgo) {
		// Each test lower-cases and strips every dash, so dashes anywhere are ignored. The ids for
		// SHA-384 (51) and SHA-512 (50) are not in name order, and macLengthFor follows the same
		// pairing.
		if (hashAlgo.toLowerCase().replace("-", "")
				.equals("hmacsha1"))
			return 46;
		if (hashAlgo.toLowerCase().replace("-", "")
				.equals("hmacmd5"))
			return 47;
		if (hashAlgo.toLowerCase().replace("-", "")
				.equals("hmacsha256"))
			return 48;
		if (hashAlgo.toLowerCase().replace("-", "")
				.equals("hmacsha224"))
			return 49;
		if (hashAlgo.toLowerCase().replace("-", "")
				.equals("hmacsha384"))
			return 51;
		if (hashAlgo.toLowerCase().replace("-", "")
				.equals("hmacsha512"))
			return 50;
		if (hashAlgo.toLowerCase().replace("-", "")
				.equals("hmacripemd160"))
			return 52;

		return -1;
	}

	private static int getCipherId(String algorithm) {
		algorithm = algorithm.toLowerCase();

		// CCM and OCB share id 0 with plain AES, so the size tables and FIPS rules treat them the
		// same. GCM has its own id 15.
		if (algorithm.equals("aes") || algorithm.equals("aes-ccm") || algorithm.equals("aes-ocb"))
			return 0;

		if (algorithm.equals("3des") || algorithm.equals("tripledes"))
			return 2;

		if (algorithm.equals("des"))
			return 1;

		if (algorithm.equals("rc2"))
			return 8;

		if (algorithm.equals("cast5") || algorithm.equals("cast128"))
			return 3;

		if (algorithm.equals("blowfish"))
			return 4;

		if (algorithm.equals("twofish"))
			return 5;

		if (algorithm.equals("idea"))
			return 6;

		if (algorithm.equals("rc4") || algorithm.equals("arcfour"))
			return 7;

		if (algorithm.equals("tea"))
			return 9;

		if (algorithm.equals("xtea") || algorithm.equals("blocktea"))
			return 10;

		if (algorithm.equals("xxtea") || algorithm.equals("correctedblocktea"))
			return 11;

		if (algorithm.equals("rijndael"))
			return 12;

		if (algorithm.equals("chacha20"))
			return 13;

		if (algorithm.equals("salsa20"))
			return 14;

		if (algorithm.equals("aes-gcm"))
			return 15;
		
		if (algorithm.equals("chacha20-poly1305"))
			return 16;

		return -1;
	}

	/**
	 * The reverse of getCipherId, giving one canonical name per id; aliases such as "tripledes"
	 * come back as "3des", and an unknown id gives an empty string.
	 */
	private static String getCipherName(int id) {
		if (id == 0)
			return "aes";

		if (id == 2)
			return "3des";

		if (id == 1)
			return "des";

		if (id == 8)
			return "rc2";

		if (id == 3)
			return "cast5";

		if (id == 4)
			return "blowfish";

		if (id == 5)
			return "twofish";

		if (id == 6)
			return "idea";

		if (id == 7)
			return "rc4";

		if (id == 9)
			return "tea";

		if (id == 10)
			return "xtea";

		if (id == 11)
			return "xxtea";

		if (id == 12)
			return "rijndael";

		if (id == 13)
			return "chacha20";

		if (id == 14)
			return "salsa20";

		if (id == 15)
			return "aes-gcm";
		
		if (id == 16)
			return "chacha20-poly1305";

		return "";
	}

	/**
	 * Returns a fixed bit count per cipher name, or -1 for an unknown name. It reads its own
	 * table, which initCipherMode does not consult.
	 */
	public static int getCipherBlockBits(String cipherName) {
		cipherName = cipherName.toLowerCase();

		if (cipherName.equals("aes") || cipherName.equals("aes-ccm") || cipherName.equals("aes-ocb"))
			return 256;

		if (cipherName.equals("3des") || cipherName.equals("tripledes"))
			return 128;

		if (cipherName.equals("des"))
			return 64;

		if (cipherName.equals("rc2"))
			return 64;

		if (cipherName.equals("cast5") || cipherName.equals("cast128"))
			return 128;

		if (cipherName.equals("blowfish"))
			return 128;

		if (cipherName.equals("twofish"))
			return 256;

		if (cipherName.equals("idea"))
			return 128;

		if (cipherName.equals("rc4") || cipherName.equals("arcfour"))
			return 128;

		if (cipherName.equals("tea"))
			return 128;

		if (cipherName.equals("xtea") || cipherName.equals("blocktea"))
			return 128;

		if (cipherName.equals("xxtea") || cipherName.equals("correctedblocktea"))
			return 128;

		if (cipherName.equals("rijndael"))
			return 256;

		if (cipherName.equals("chacha20"))
			return 256;

		if (cipherName.equals("salsa20"))
			return 256;
			
		if (cipherName.equals("aes-gcm"))
			return 256;
		
		if (cipherName.equals("chacha20-poly1305"))
			return 256;

		return -1;
	}

	/**
	 * An unknown id goes through the empty name from getCipherName, matches nothing in
	 * getCipherKeySize, and so yields -1.
	 */
	public static int getCipherKeyBits(int cipherId) {
		return getCipherKeySize(getCipherName(cipherId));
	}

	/**
	 * Like getCipherBlockBits, this is a lookup table with -1 for unknown names. It is separate
	 * from isKeySizeAllowed, which is what initCipherMode checks.
	 */
	public static int getCipherKeySize(String cipherName) {
		cipherName = cipherName.toLowerCase();

		if (cipherName.equals("aes") || cipherName.equals("aes-ccm") || cipherName.equals("aes-ocb"))
			return 128;

		if (cipherName.equals("3des") || cipherName.equals("tripledes"))
			return 64;

		if (cipherName.equals("des"))
			return 64;

		if (cipherName.equals("rc2"))
			return 64;

		if (cipherName.equals("cast5") || cipherName.equals("cast128"))
			return 64;

		if (cipherName.equals("blowfish"))
			return 64;

		if (cipherName.equals("twofish"))
			return 128;

		if (cipherName.equals("idea"))
			return 64;

		if (cipherName.equals("rc4") || cipherName.equals("arcfour"))
			return 64;

		if (cipherName.equals("tea"))
			return 64;

		if (cipherName.equals("xtea") || cipherName.equals("blocktea"))
			return 64;

		if (cipherName.equals("xxtea") || cipherName.equals("correctedblocktea"))
			return 64;

		if (cipherName.equals("rijndael"))
			return 128;

		if (cipherName.equals("chacha20"))
			return 512;

		if (cipherName.equals("salsa20"))
			return 512;
		
		if (cipherName.equals("aes-gcm"))
			return 128;

		if (cipherName.equals("chacha20-poly1305"))
			return 128;

		return -1;
	}

	public static boolean isBlockSizeValid(String cipherName, int blockSize) {
		return isIvSizeAllowed(getCipherId(cipherName), blockSize);
	}

	/**
	 * Accepts a size in bits when it falls between the cipher's minimum and maximum and, if a step
	 * is set, is a multiple of it. Example: xxtea (11) accepts 96, since 96 >= 64 and 96 % 32 ==
	 * 0, but rejects 80. An unknown id keeps 0..0, so only size 0 passes.
	 */
	public static boolean isIvSizeAllowed(int cipherId, int ivSize) {
		int minSize = 0, maxSize = 0, adder = 0;

		if (cipherId == 0 || cipherId == 15) {
			minSize = 128;
			maxSize = 128;
		} else if (cipherId == 1) {
			minSize = 64;
			maxSize = 64;
		} else if (cipherId == 6)
		{
			minSize = 64;
			maxSize = 64;
		} else if (cipherId == 8) {
			minSize = 64;
			maxSize = 64;
		} else if (cipherId == 7) {
			minSize = 8;
			maxSize = 16 * 128;
			adder = 8;
		} else if (cipherId == 2) {
			minSize = 64;
			maxSize = 64;
		} else if (cipherId == 4) {
			minSize = 64;
			maxSize = 64;
		} else if (cipherId == 5) {
			minSize = 128;
			maxSize = 128;
		} else if (cipherId == 3) {
			minSize = 64;
			maxSize = 64;
		} else if (cipherId == 9) {
			minSize = 64;
			maxSize = 64;
		} else if (cipherId == 10) {
			minSize = 64;
			maxSize = 64;
		} else if (cipherId == 11) {
			minSize = 64;
			maxSize = Integer.MAX_VALUE;
			adder = 32;
		} else if (cipherId == 12) {
			minSize = 128;
			maxSize = 256;
			adder = 64;
		} else if (cipherId == 13) {
			minSize = 512;
			maxSize = 512;
		} else if (cipherId == 16) {
			minSize = 512;
			maxSize = 512;
		} else if (cipherId == 14) {
			minSize = 512;
			maxSize = 512;
		}

		// Ids 7, 13, 14 and 16 accept any size, so their min and max values above never decide the
		// result.
		if ((cipherId == 7 || cipherId == 13 || cipherId == 16 || cipherId == 14)
				|| (ivSize >= minSize && ivSize <= maxSize && (adder == 0 || ivSize % adder == 0)))
			return true;

		return false;
	}

	public static boolean isKeySizeValid(String cipherName, int keySize) {
		return isKeySizeAllowed(getCipherId(cipherName), keySize);
	}

	/**
	 * Uses the same min, max and step test as isIvSizeAllowed, applied to key bits. Example: 3des
	 * (2) accepts 128 and 192 only, salsa20 (14) accepts 128 and 256, and an unknown id accepts
	 * only 0.
	 */
	public static boolean isKeySizeAllowed(int cipherId, int keySize) {
		int minSize = 0, maxSize = 0, adder = 0;

		if (cipherId == 0 || cipherId == 12) {
			minSize = 128;
			maxSize = 256;
			adder = 64;
		} else if (cipherId == 15) {
			minSize = 128;
			maxSize = 256;
			adder = 8;
		} else if (cipherId == 1) {
			minSize = 64;
			maxSize = 64;
		} else if (cipherId == 6)
		{
			minSize = 128;
			maxSize = 128;
		} else if (cipherId == 8) {
			// The weak-key setting lowers only the minimums for rc2, rc4, blowfish and cast5.
			// Example: a 40-bit rc4 key passes only when that setting is on, since otherwise the
			// floor is 112.
			minSize = SettingsBase.allowWeakKeyLengths ? 8 : 112;
			maxSize = 128;
			adder = 8;
		} else if (cipherId == 7) {
			minSize = SettingsBase.allowWeakKeyLengths ? 8 : 112;
			maxSize = 2 * 1024;
			adder = 8;
		} else if (cipherId == 2) {
			minSize = 128;
			maxSize = 192;
			adder = 64;
		} else if (cipherId == 4) {
			// A step of 1 lets blowfish take any whole bit count in range, unlike the byte-aligned
			// steps of 8 used elsewhere.
			minSize = SettingsBase.allowWeakKeyLengths ? 32 : 112;
			maxSize = 448;
			adder = 1;
		} else if (cipherId == 5) {
			minSize = 128;
			maxSize = 256;
			adder = 8;
		} else if (cipherId == 3) {
			minSize = SettingsBase.allowWeakKeyLengths ? 40 : 112;
			maxSize = 128;
			adder = 8;
		} else if (cipherId == 9 || cipherId == 10 || cipherId == 11) {
			minSize = 128;
			maxSize = 128;
		} else if (cipherId == 13 || cipherId == 16) {
			minSize = 256;
			maxSize = 256;
		} else if (cipherId == 14) {
			minSize = 128;
			maxSize = 256;
			adder = 128;
		}

		// A step of 0 means no multiple is required, so a cipher with equal min and max accepts
		// exactly that one size.
		if (keySize >= minSize && keySize <= maxSize && (adder == 0 || keySize % adder == 0))
			return true;

		return false;
	}
}
