package JalraTor;

class TlsRecordCipher {
    private BlockCipher3 cipherEngine;
    private CipherParams suite;
    public byte[] secret = SettingsBase.EMPTY_BYTES;
    public byte[] clientKey = SettingsBase.EMPTY_BYTES;
    public byte[] iv = SettingsBase.EMPTY_BYTES;
    public byte[] headerKey = SettingsBase.EMPTY_BYTES;
    public long sequenceNumber = -1;

    private TlsRecordCipher() {
        this.cipherEngine = null;
        this.suite = null;
    }

    public byte[] decryptRecord(byte[] sealed) throws Exception {
        if (SettingsBase.useFipsCompliantApi && this.suite.getCipherId() == 4867) {
            throw new ProtocolException("ChaCha is not supported in FIPS compliance mode.");
        }
        if (this.suite.getCipherId() == 4867) {
            long ctr = ByteUtil.readLong(sealed, 0, 4, true);
            byte[] nonce = ByteUtil.slice(sealed, 4, 12);
            ((ChaCha20Engine) this.cipherEngine).init(this.headerKey, nonce, ctr);
            sealed = new byte[5];
        }
        return this.cipherEngine.transform(sealed, 0, sealed.length);
    }

    public byte[] encryptRecordWithTag(byte[] record, byte[] aad, byte[] nonce, byte[] tag) throws Exception {
        this.suite.initAead(nonce, aad, tag);
        return this.suite.processWithTag(record);
    }

    public byte[] encryptRecord(byte[] record, byte[] aad, byte[] nonce) throws Exception {
        this.suite.initAead(nonce, aad, null);
        return this.suite.process(record);
    }

    public static TlsRecordCipher nextGeneration(TlsRecordCipher current) throws Exception {
        byte[] next = deriveKeyMaterial(current.suite.getHashAlgorithm(), current.secret, "quic ku", current.secret.length);
        TlsRecordCipher result = createCipher(next, current.suite);
        result.headerKey = ByteUtil.copy(current.headerKey);
        result.cipherEngine = current.cipherEngine;
        result.sequenceNumber = current.sequenceNumber;
        return result;
    }

    public static TlsRecordCipher createCipher(byte[] secret, CipherParams suite) throws Exception {
        TlsRecordCipher r = new TlsRecordCipher();
        int keyLength = suite == null ? 16 : suite.getKeyLength();
        int hash = suite == null ? 3 : suite.getHashAlgorithm();
        int ivLength = suite == null ? 12 : suite.getIvLength();
        r.secret = secret;
        r.clientKey = deriveKeyMaterial(hash, secret, "quic key", keyLength);
        r.iv = deriveKeyMaterial(hash, secret, "quic iv", ivLength);
        r.headerKey = deriveKeyMaterial(hash, secret, "quic hp", keyLength);
        int algorithm = suite == null ? 4865 : suite.getCipherId();
        if (algorithm == 4865 || algorithm == 4866) {
            BlockCipherBase cipher = CryptoUtils.getCipher("AES");
            cipher.setMode(2);
            cipher.setKeySize(keyLength * 8);
            cipher.setKey(r.headerKey);
            r.cipherEngine = cipher.createEncryptor();
            r.suite = keyLength == 16 ? aes128GcmSuite() : aes256GcmSuite();
            r.suite.setKey(r.clientKey, SettingsBase.EMPTY_BYTES);
        } else if (algorithm == 4867) {
            BlockCipherBase chachaCipher = CryptoUtils.getCipher("chacha20");
            chachaCipher.setKeySize(keyLength * 8);
            chachaCipher.setKey(r.headerKey);
            r.cipherEngine = chachaCipher.createEncryptor();
            r.suite = chacha20Suite();
            r.suite.setKey(r.clientKey, SettingsBase.EMPTY_BYTES);
        } else {
            throw new ProtocolException(202, "Unsupported cipher: " + suite.getName());
        }
        return r;
    }

    public static byte[] deriveKeyMaterial(int hash, byte[] secret, String label, int keyLength) {
        return CipherParams.expandLabel(hash, secret, ByteUtil.toBytes(label), SettingsBase.EMPTY_BYTES, keyLength, TlsConstants.HKDF_LABEL_PREFIX);
    }

    public static CipherParams aes128GcmSuite() throws Exception {
        CipherParams params = new CipherParams("TLS_AES_128_GCM_SHA256", 4865, 0, 3, "AES-GCM", 128, 1, 0, 772);
        params.setGcm(true);
        return params;
    }

    public static CipherParams aes256GcmSuite() throws Exception {
        CipherParams params = new CipherParams("TLS_AES_256_GCM_SHA384", 4866, 0, 4, "AES-GCM", 256, 1, 0, 772);
        params.setGcm(true);
        return params;
    }

    public static CipherParams chacha20Suite() throws Exception {
        CipherParams params = new CipherParams("TLS_CHACHA20_POLY1305_SHA256 ", 4867, 0, 3, "CHACHA20-POLY1305", 256, 1, 0, 772);
        params.setGcm(false);
        return params;
    }
}
