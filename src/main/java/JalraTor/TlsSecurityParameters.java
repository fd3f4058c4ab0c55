/*
 * Holds the per-connection state of a TLS or SSL handshake: version, randoms, secrets,
 * certificates and separate read and write cipher contexts. It also has helpers that pick hash,
 * signature and record schemes from that state. isClient decides direction throughout, choosing
 * which context gets local or remote secrets, which finished label is used and which certificate
 * signs or verifies. prfAlgorithm drives hashing, record computation and signing, and holds 0
 * until selectPrf sets it from the write cipher. A 512-bit RSA key is generated once and shared by
 * all instances for key-limited ciphers.
 */
package JalraTor;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

public class TlsSecurityParameters  {
    /**
     * Every direction-dependent method reads this, so it must be set before secrets, labels or
     * keys are requested.
     */
    public boolean isClient = true;
    public boolean resumed = false;
    /**
     * Compared numerically by the version checks, so 771 satisfies isTls10OrLater and
     * isTls11OrLater as well as isTls12.
     */
    public short version;
    public short cipherSuite;
    public byte[] sessionId;
    public byte[] masterSecret;
    public byte[] clientRandom;
    public byte[] serverRandom;
    public Certificate2 localCertificate = null;
    /**
     * Values 0, 1 and 2 select the combined digest, SHA256 or SHA384 in computeHandshakeHash; any
     * other value makes that method throw ProtocolException 276.
     */
    public int prfAlgorithm = 0;
    public Certificate2 peerCertificate;
    /**
     * Once setRsaKey runs, extractRsaPublicKey returns this key for any RSA certificate instead of
     * reading the certificate.
     */
    private CryptoKey cachedRsaKey;
    private boolean hasCachedRsaKey = false;
    public KeyExchange keyExchange;
    /**
     * Both contexts are created with the instance, so the ready checks and getCipherState can run
     * before any secrets are set.
     */
    public CipherContext writeState = new CipherContext();
    public CipherContext readState = new CipherContext();
    public byte[] pskIdentity;

    public byte[] preMasterSecret;
    public byte[] extendedMasterSecret;
    public byte[] handshakeHash;
    public byte[] clientFinishedHash;
    public byte[] serverFinishedHash;
    public byte[] sessionHash;
    /**
     * Both this and requestedVersion serve as the code passed to isAeadSuite and
     * TlsConstants.getDigestName by the verify and sign helpers.
     */
    public int negotiatedVersion;
    public byte[] sessionTicket;
    public int requestedVersion;
    public boolean secureRenegotiation;
    public int cipherSuiteId;
    public byte[] encryptedPremaster;

    /**
     * These static fields are shared by every instance; sharedRsaKeyReady becomes true only after
     * sharedRsaKey is assigned, inside sharedKeyLock.
     */
    private static CryptoKey sharedRsaKey;
    private static Object sharedKeyLock = new Object();
    private static boolean sharedRsaKeyReady = false;

    public TlsSecurityParameters() {
    }

    public boolean isSsl3() {
        return version == 768;
    }

    public boolean isTls10OrLater() {
        return version >= 769;
    }

    public boolean isTls11OrLater() {
        return version >= 770;
    }

    public boolean isTls12() {
        return version == 771;
    }

    public boolean isTls13() {
        return isTls13Version(version);
    }

    /**
     * true selects readState's cipher, false selects writeState's.
     */
    public CipherParams getCipherState(boolean forReading) {
        return forReading ? readState.cipher : writeState.cipher;
    }

    public boolean isReadStateReady() {
        return readState.isStarted();
    }

    public boolean isWriteStateReady() {
        return writeState.isStarted();
    }

    public void setRsaKey(CryptoKey rsaKey) {
        this.cachedRsaKey = rsaKey;
        this.hasCachedRsaKey = true;
    }

    /**
     * Checks three sources in order: the key exchange's own size, then 512 for a limited cipher,
     * then the bit length of an RSA modulus. A client measures its localCertificate's public key
     * and a server its peerCertificate's private key. Any failure yields 0; a 256-byte modulus
     * with its top bit set gives 2048.
     */
    public int getKeySize() {
        if (keyExchange != null) return keyExchange.getKeySize();

        // Use the 512-bit limited key when required
        if (isRsaKeyLimited()) return 512;

        try {
            CryptoKey rsaKey = isClient ? extractRsaPublicKey(localCertificate) : extractRsaPrivateKey(peerCertificate);
            // Signum 1 reads the modulus bytes as unsigned, so a set high bit does not make the
            // number negative and shorten the bit length.
            return new BigInteger(1, rsaKey.modulus).bitLength();
        } catch (Exception e) {
            return 0;
        }
    }

    // This method will take key and iv as either a client or a server regardless
    // of the actual crypto direction.
    public void setLocalSecrets(byte[] key, byte[] iv) throws CryptoException {
        // A client routes its local secrets to the read context and a server to the write context;
        // setRemoteSecrets does the opposite, so calling both fills both contexts.
        if (isClient) readState.decrypt(key, iv);
        else writeState.decrypt(key, iv);
    }

    // This method will take key and iv as either a client or a server regardless
    // of the actual crypto direction.
    public void setRemoteSecrets(byte[] key, byte[] iv) throws CryptoException {
        if (isClient) writeState.decrypt(key, iv);
        else readState.decrypt(key, iv);
    }

    /**
     * A client sends the server secret to the write context and the client secret to the read
     * context; a server does the reverse.
     */
    public void setKeyBlock(byte[] clientSecret, byte[] serverSecret) throws CryptoException {
        if (isClient) {
            writeState.decrypt(serverSecret);
            readState.decrypt(clientSecret);
        } else {
            writeState.decrypt(clientSecret);
            readState.decrypt(serverSecret);
        }
    }

    /**
     * Uses the same role-based mapping as setKeyBlock, but calls encrypt on each context instead
     * of decrypt.
     */
    public void setMacKeys(byte[] clientSecret, byte[] serverSecret) throws CryptoException {
        if (isClient) {
            writeState.encrypt(serverSecret);
            readState.encrypt(clientSecret);
        } else {
            writeState.encrypt(clientSecret);
            readState.encrypt(serverSecret);
        }
    }

    public static boolean isTls13Version(int version) {
        return version == 772;
    }

    /**
     * Asks the write cipher for the PRF code matching the current version, so version and
     * writeState.cipher must be set first. The result feeds computeHandshakeHash, encryptRecord
     * and signData.
     */
    public void selectPrf() {
        this.prfAlgorithm = this.writeState.cipher.getPrfAlgorithm(version);
    }

    /**
     * For example, after selectPrf yields 1 the buffer is hashed with SHA256; a value of 3 raises
     * ProtocolException 276.
     */
    public byte[] computeHandshakeHash(byte[] buf) throws CryptoException {
        switch (this.prfAlgorithm) {
            case 0:
                return new CombinedDigest().computeHash(buf);
            case 1:
                return CryptoUtils.computeHash("SHA256", buf);
            case 2:
                return CryptoUtils.computeHash("SHA384", buf);
            default:
                throw new ProtocolException(276,
                    "Unsupported TLS version.");
        }
    }

    /**
     * Builds the content to sign: 64 bytes of 0x20, a context string, one zero byte, then the
     * handshake hash. clientCertVerifyContext is chosen exactly when isClient equals
     * requestedClient, and serverCertVerifyContext otherwise.
     */
    public byte[] computeCertificateVerify(byte[] handshakeMessages, boolean requestedClient) throws CryptoException {
        byte[] handshakeHash = computeHandshakeHash(handshakeMessages);

        ByteQueue buf = new ByteQueue();
        for (int i = 0; i < 64; ++i) {
            buf.writeByte((byte) 0x20);
        }
        if (isClient) {
            if (requestedClient) {
                buf.writeBytes(TlsConstants.clientCertVerifyContext);
            } else {
                buf.writeBytes(TlsConstants.serverCertVerifyContext);
            }
        } else {
            if (requestedClient) {
                buf.writeBytes(TlsConstants.serverCertVerifyContext);
            } else {
                buf.writeBytes(TlsConstants.clientCertVerifyContext);
            }
        }
        buf.writeByte((byte) 0x00);
        buf.writeBytes(handshakeHash);

        // requestedClient picks requestedVersion, otherwise negotiatedVersion. Codes 2055 and
        // 2056, or an AEAD-classified code while the FIPS setting is on, get the raw buffer back.
        // All other codes get its digest under the name TlsConstants.getDigestName returns.
        int cipherSuite = requestedClient ? requestedVersion : negotiatedVersion;
        if (cipherSuite == 2055
            || cipherSuite == 2056
            || (SettingsBase.useFipsCompliantApi && isAeadSuite(cipherSuite))) {
            return buf.toByteArray();
        }
        return CryptoUtils.getDigest(TlsConstants.getDigestName(
            cipherSuite)).computeHash(buf.toByteArray());
    }

    /**
     * The client label is returned exactly when fromClient equals isClient, so both ends name the
     * same side. Under SSL3 the ssl3 sender constants replace the finished labels.
     */
    public byte[] getFinishedLabel(boolean fromClient) {
        if (fromClient) {
            if (isSsl3()) {
                return isClient ? TlsConstants.ssl3ClientSender : TlsConstants.ssl3ServerSender;
            }
            return isClient ? TlsConstants.clientFinishedLabel : TlsConstants.serverFinishedLabel;
        }
        if (isSsl3()) {
            return isClient ? TlsConstants.ssl3ServerSender : TlsConstants.ssl3ClientSender;
        }
        return isClient ? TlsConstants.serverFinishedLabel : TlsConstants.clientFinishedLabel;
    }

    /**
     * Copies references, not array contents, for the listed fields only. isClient, the cipher
     * contexts, keyExchange, the handshake hashes and the other public fields of this instance
     * keep their current values.
     */
    public void copyFrom(TlsSecurityParameters parmsToCopy) {
        this.clientRandom = parmsToCopy.clientRandom;
        this.cipherSuite = parmsToCopy.cipherSuite;
        this.resumed = parmsToCopy.resumed;
        this.masterSecret = parmsToCopy.masterSecret;
        this.cachedRsaKey = parmsToCopy.cachedRsaKey;
        this.hasCachedRsaKey = parmsToCopy.hasCachedRsaKey;
        this.peerCertificate = parmsToCopy.peerCertificate;
        this.localCertificate = parmsToCopy.localCertificate;
        this.version = parmsToCopy.version;
        this.serverRandom = parmsToCopy.serverRandom;
        this.sessionId = parmsToCopy.sessionId;
        this.prfAlgorithm = parmsToCopy.prfAlgorithm;
    }

    /**
     * Can be true only when the write cipher is key-limited. It is then true with no peer
     * certificate, with an unreadable private key, or with a modulus over 512 bits, and false for
     * 512 bits or fewer.
     */
    public boolean isRsaKeyLimited() {
        if (writeState.cipher.isKeyLimited()) {
            if (peerCertificate != null) {
                try {
                    CryptoKey peerKey = extractRsaPrivateKey(peerCertificate);
                    int keysize = new BigInteger(1, peerKey.modulus).bitLength();
                    return keysize > 512;
                } catch (CryptoException e) {
                    return true;
                }
            } else {
                return true;
            }
        }

        return false;
    }

    /**
     * The unlocked test skips the lock once the key exists. The repeat test under sharedKeyLock
     * ensures only the first caller generates the 512-bit key.
     */
    public static CryptoKey getSharedRsaKey() throws CryptoException {
        if (!sharedRsaKeyReady) {
            synchronized (sharedKeyLock) {
                if (!sharedRsaKeyReady) {
                    AbstractKeyParameters kp = CryptoUtils.getKeyGenerator("RSA");
                    CryptoUtils.initKeyGenerator(kp, 512);
                    sharedRsaKey = (CryptoKey)CryptoUtils.generateKey(kp, true);
                    sharedRsaKeyReady = true;
                }
            }
        }

        return sharedRsaKey;
    }

    public byte[] encryptWithIv(byte[] input, byte[] iv, byte[] nonce, int type) throws Exception {
        // With an empty iv the nonce alone is passed on as the IV.
        byte[] realIv = nonce;

        // Prefix the nonce with the iv when one is given
        if (iv.length > 0) {
            realIv = TlsConstants.concat(iv, nonce);
        }

        return encryptRecord(input, realIv, type);
    }

    /**
     * SSL3 is checked first, so it wins whatever prfAlgorithm holds. Otherwise 1 and 2 select the
     * SHA-256 and SHA-384 forms, and 0 or any other value the MD5/SHA-1 form.
     */
    public byte[] encryptRecord(byte[] input, byte[] iv, int type) throws Exception {
        if (isSsl3()) {
            return CipherUtil.computeSsl3(input, iv, type);
        } else if (prfAlgorithm == 1) {
            return CipherUtil.computeSha256(input, iv, type);
        } else if (prfAlgorithm == 2) {
            return CipherUtil.computeSha384(input, iv, type);
        }

        return CipherUtil.computeMd5Sha1(input, iv, type);
    }

    /**
     * Encrypts with the localCertificate's RSA public key, or the key given to setRsaKey. The
     * ciphertext is written to out, preceded by its length for TLS 1.0 and later, with no length
     * prefix under SSL3. Since tmp is the full length, the written range starts at 0 and covers
     * the whole ciphertext.
     */
    public void encryptPremasterSecret(byte[] preMasterSecret, PacketBuffer3 out) throws Exception {
        byte[] encrypted;
        Certificate2 currentCertificate = localCertificate;
        if (currentCertificate.getKeyType() == 1) {
            byte[] rsaEncrypted = CryptoUtils.rsaEncrypt(extractRsaPublicKey(currentCertificate),
                preMasterSecret,
                false);
            int tmp = rsaEncrypted.length;
            if (isTls10OrLater()) {
                out.writeShortValue(tmp);
            }
            encrypted = rsaEncrypted;
            out.writeBytesRange(encrypted, rsaEncrypted.length - tmp, tmp);
        } else {
            throw new ProtocolException(278, "Public Key Encryption only supported with RSA certificates");
        }
    }

    /**
     * When isRsaKeyLimited holds, the shared 512-bit key replaces the certificate's private key.
     * The decrypted bytes lose one leading zero byte if present.
     */
    public byte[] decryptPremasterSecret(byte[] encryptedPreMaster) throws Exception {
        Certificate2 currentCertificate = peerCertificate;
        if (currentCertificate.getKeyType() == 1) { // RSA
            CryptoKey rsaKey = isRsaKeyLimited() ? getSharedRsaKey() : extractRsaPrivateKey(currentCertificate);

            byte[] preMasterSecret = CryptoUtils.rsaDecrypt(rsaKey, encryptedPreMaster, false);

            return stripLeadingZero(preMasterSecret);
        } else {
            throw new ProtocolException(278, "Public Key Encryption only supported with RSA certificates");
        }
    }

    /**
     * Both public verify methods check against localCertificate; this one derives the aead flag
     * from negotiatedVersion, while verifySignatureWith takes it from the caller.
     */
    public boolean verifySignature(byte[] signedData, byte[] signature, String digest) throws Exception {
        return verifyWithCertificate(localCertificate,
            signedData,
            signature,
            digest,
            isAeadSuite(negotiatedVersion));
    }

    public boolean verifySignatureWith(byte[] signedData, byte[] signature, String digest, boolean aead) throws Exception {
        return verifyWithCertificate(localCertificate,
            signedData,
            signature,
            digest,
            aead);
    }

    /**
     * Dispatches on key type: 1 uses RSA, 3 and 4 use the key from extractEcKey, and any other
     * type goes to DSA. On that path extractDsaPublicKey throws ProtocolException 278 unless the
     * type is 2.
     */
    private boolean verifyWithCertificate(Certificate2 verifyCertificate, byte[] signedData, byte[] signature, String digest, boolean nonRandomApi) throws Exception {
        Certificate2 currentCertificate = verifyCertificate;
        if (currentCertificate.getKeyType() == 1) { // RSA
            CryptoFacade cf = new CryptoFacade();
            cf.initRsaKey(extractRsaPublicKey(currentCertificate));
            // The stream-based verification is used only when the flag and the argument are both set
            if (SettingsBase.useFipsCompliantApi && nonRandomApi) {
                return cf.rsaVerifyStream(signature, new ByteArrayInputStream(signedData), digest, nonRandomApi, -1);
            } else {
                return cf.rsaVerifyWithPadding(signature, signedData, digest, nonRandomApi, digest, -1, true);
            }
        } else if (currentCertificate.getKeyType() == 3) {
            return CryptoUtils.verifyEcSignature(extractEcKey(currentCertificate), signature, signedData, digest);
        }else if (currentCertificate.getKeyType() == 4) {
            return CryptoUtils.verifyDirectSignature(extractEcKey(currentCertificate), signature, signedData, "");
        } else {
            return CryptoUtils.verifyDsaSignature(extractDsaPublicKey(currentCertificate), signature, signedData, digest);
        }
    }

    /**
     * Signs with peerCertificate's private key. For types 1 and 3 the digest starts as MD5SHA1,
     * becomes SHA256 or SHA384 for prfAlgorithm 1 or 2, and under TLS 1.3 comes from
     * requestedVersion instead. Type 4 goes to signDirect, and any other type is signed as DSA
     * with SHA1.
     */
    public byte[] signData(byte[] input) throws CryptoException{
        Certificate2 currentCertificate = peerCertificate;
        if (currentCertificate.getKeyType() == 1) { // RSA
            String digest = "MD5SHA1";
            if (prfAlgorithm == 1)
                digest = "SHA256";
            if (prfAlgorithm == 2)
                digest = "SHA384";
            if (isTls13()) {
                digest = TlsConstants.getDigestName(requestedVersion);
            }

            CryptoFacade cf = new CryptoFacade();
            cf.initRsaKey(extractRsaPrivateKey(currentCertificate));
            // The stream-based signing is used only when the flag is set and the scheme matches
            if (SettingsBase.useFipsCompliantApi && isAeadSuite(requestedVersion)) {
                return cf.rsaSignStream(new ByteArrayInputStream(input),
                    digest,
                    isAeadSuite(requestedVersion),
                    -1);
            } else {
                return cf.rsaSignWithPadding(input,
                    digest,
                    isAeadSuite(requestedVersion),
                    digest,
                    -1);
            }
        } else if (currentCertificate.getKeyType() == 3) {
            String digest = "MD5SHA1";
            if (prfAlgorithm == 1)
                digest = "SHA256";
            if (prfAlgorithm == 2)
                digest = "SHA384";
            if (isTls13()) {
                digest = TlsConstants.getDigestName(requestedVersion);
            }
            return CryptoUtils.signEc(extractEcKey(currentCertificate),
                input,
                digest,
                false,
                null,
                0,
                true);
        } else if (currentCertificate.getKeyType() == 4) {
            return CryptoUtils.signDirect(extractEcKey(currentCertificate),
                input,
                "");

        } else { // We assume DSA
            byte[] output = CryptoUtils.signDsa(extractDsaPrivateKey(currentCertificate),
                input,
                "SHA1");

            // Split the output into r (first 20 bytes) and s
            byte[] r = new byte[20];
            // Output shorter than 20 bytes makes this size negative and throws
            // NegativeArraySizeException; a 40-byte output splits into a 20-byte r and a 20-byte
            // s.
            byte[] s = new byte[output.length - r.length];

            System.arraycopy(output, 0, r, 0, r.length);
            System.arraycopy(output, r.length, s, 0, s.length);

            return CryptoUtils.encodeDerSignature(r, s);
        }
    }

    /**
     * Removes at most one zero byte: {0x00, 0x8F} becomes {0x8F} and {0x00, 0x00, 0x05} becomes
     * {0x00, 0x05}. A non-zero first byte returns the same array, and an empty array throws
     * ArrayIndexOutOfBoundsException at tmp[0].
     */
    public static byte[] stripLeadingZero(byte[] tmp) {
        if (tmp[0] == 0) {
            byte[] goodBytes = new byte[tmp.length - 1];
            System.arraycopy(tmp, 1, goodBytes, 0, goodBytes.length);
            return goodBytes;
        }

        return tmp;
    }

    /**
     * The CRT fields are filled only for an RSAPrivateCrtKey; otherwise only the modulus and
     * private exponent are set. A null certificate raises ProtocolException 278.
     */
    private CryptoKey extractRsaPrivateKey(Certificate2 certificate) throws ProtocolException, CryptoException {

        if (certificate == null) {
            throw new ProtocolException(278,
                    "Have no Certificate to get private keys from");
        }

        CryptoKey privateKey = new CryptoKey();
        RSAPrivateKey key = (RSAPrivateKey) certificate.getPrivateKey();
        
        privateKey.modulus = toUnsignedBytes(key.getModulus());
        privateKey.privateExponent = toUnsignedBytes(key.getPrivateExponent());
        if (key instanceof RSAPrivateCrtKey) {
            RSAPrivateCrtKey rsaCertKey = (RSAPrivateCrtKey)key;
            privateKey.publicExponent = toUnsignedBytes(rsaCertKey.getPublicExponent());
            privateKey.primeP = toUnsignedBytes(rsaCertKey.getPrimeP());
            privateKey.primeQ = toUnsignedBytes(rsaCertKey.getPrimeQ());
            privateKey.exponentP = toUnsignedBytes(rsaCertKey.getPrimeExponentP());
            privateKey.exponentQ = toUnsignedBytes(rsaCertKey.getPrimeExponentQ());
            privateKey.crtCoefficient = toUnsignedBytes(rsaCertKey.getCrtCoefficient());
        }

        return privateKey;
    }

    /**
     * The missing or non-RSA check runs before the cache check, so a key from setRsaKey is
     * returned only for RSA certificates. A certificate without a public key yields a CryptoKey
     * with its fields unset.
     */
    private CryptoKey extractRsaPublicKey(Certificate2 certificate) throws ProtocolException {

        if (certificate == null || certificate.getKeyType() != 1) {
            throw new ProtocolException(278,
                    "No RSA Public Key Available");
        }

        if (hasCachedRsaKey) {
            return cachedRsaKey;
        }

        RSAPublicKey key = (RSAPublicKey) certificate.getPublicKey();

        CryptoKey publicKey = new CryptoKey();
        if (key != null) {
            publicKey.modulus = toUnsignedBytes(key.getModulus());
            publicKey.publicExponent = toUnsignedBytes(key.getPublicExponent());
        }
        return publicKey;
    }

    /**
     * Fields stay unset when the certificate has no private key, or its key has no DSA parameters.
     */
    private DsaKey extractDsaPrivateKey(Certificate2 certificate) {

        if (certificate == null) {
            throw new ProtocolException(278,
                    "Have no Certificate to get private keys from");
        }

        DSAPrivateKey key = (DSAPrivateKey) certificate.getPrivateKey();

        DsaKey privateKey = new DsaKey();

        DSAParams dsaParams;

        dsaParams = null;

        if (key != null) {
            privateKey.privateX = toUnsignedBytes(key.getX());
            dsaParams = key.getParams();
        }

        if (dsaParams != null) {
            privateKey.prime = toUnsignedBytes(dsaParams.getP());
            privateKey.generator = toUnsignedBytes(dsaParams.getG());
            privateKey.subprime = toUnsignedBytes(dsaParams.getQ());
        }

        return privateKey;
    }

    private DsaKey extractDsaPublicKey(Certificate2 certificate) {

        if (certificate == null || certificate.getKeyType() != 2) {
            throw new ProtocolException(278,
                    "No DSA Public Key Available");
        }

        // y, p, g and q are converted to unsigned bytes; the parameter fields stay unset when the
        // key carries no DSA parameters.
        DSAPublicKey key = (DSAPublicKey) certificate.getPublicKey();

        if (key == null) {
            throw new ProtocolException(278,
                    "No DSA Public Key Available");
        }

        DsaKey publicKey = new DsaKey();

        DSAParams dsaParams;

        dsaParams = null;

        if (key != null) {
            publicKey.publicY = toUnsignedBytes(key.getY());
            dsaParams = key.getParams();
        }

        if (dsaParams != null) {
            publicKey.prime = toUnsignedBytes(dsaParams.getP());
            publicKey.generator = toUnsignedBytes(dsaParams.getG());
            publicKey.subprime = toUnsignedBytes(dsaParams.getQ());
        }

        return publicKey;
    }

    /**
     * Type 4 goes through getDirectKey and every other type through getEcKey; callers in this
     * class reach it only for types 3 and 4.
     */
    private AsymmetricKey extractEcKey(Certificate2 certificate) {
        if (certificate.getKeyType() == 4) {
            return (AsymmetricKey) CertificateUtil.getDirectKey(certificate);
        } else {
            return (AsymmetricKey) CertificateUtil.getEcKey(certificate);
        }
    }

    /**
     * Reads the value's bytes as a magnitude and drops the sign byte that toByteArray adds when
     * the top bit is set. For example, 255 becomes {0x00, 0xFF} and then {0xFF}, zero becomes
     * {0x00} and then an empty array, and -1 is read as 255, so it also ends as {0xFF}.
     */
    private byte[] toUnsignedBytes(BigInteger value) {
        if (value == null) {
            return null;
        }
        return stripLeadingZero((new BigInteger(1, value.toByteArray())).toByteArray());
    }

    /**
     * Only under TLS 1.3 can any code qualify, and then only 2052, 2053 and 2054; for every other
     * version the answer is false whatever the code.
     */
    private boolean isAeadSuite(int suite) {
        if (isTls13()) {
            return (suite == 2052 || suite == 2053
                    || suite == 2054);
        } else {
            return false;
        }
    }
}
