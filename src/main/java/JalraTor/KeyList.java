/*
 * Holds the parameters of an RSA key in byte buffers and moves them between CryptoKey objects, PEM
 * text and key-value text. The exports choose PEM or key-value output by keyFormat and keep the
 * text in a cache for each side. The imports first check the text's leading marker, then parse it
 * as XML or PEM and load the result through loadParameters. storeParameters fills a CryptoKey from
 * the buffers and is the route every export takes.
 */
package JalraTor;

/**
 * Holds the parameters of an RSA key and converts them to and from text.
 */
public class KeyList extends ElementBase {
    private TextBuffer modulus = new TextBuffer();
    private TextBuffer publicExponent = new TextBuffer();
    private TextBuffer primeP = new TextBuffer();
    private TextBuffer primeQ = new TextBuffer();
    private TextBuffer exponentP = new TextBuffer();
    private TextBuffer exponentQ = new TextBuffer();
    private TextBuffer coefficient = new TextBuffer();
    private TextBuffer privateExponent = new TextBuffer();
    private TextBuffer publicKeyCache = new TextBuffer();
    private TextBuffer privateKeyCache = new TextBuffer();
    /**
     * Starts at 0 and is read by both exports.
     */
    private int keyFormat;

    /**
     * reset clears every buffer, including both export caches.
     */
    public KeyList() {
        reset();
        keyFormat = 0;
    }

    /**
     * Only the exponent and modulus are set; the other parameters stay empty.
     */
    public KeyList(byte[] pubKey, byte[] modulus) {
        this();

        this.publicExponent.setBytes(pubKey);
        this.modulus.setBytes(modulus);
    }

    /**
     * No modulus or coefficient is set here.
     */
    public KeyList(byte[] pubKey, byte[] privKey
      , byte[] primeP, byte[] primeQ, byte[] privKeyP, byte[] privKeyQ) {
        this();

        this.publicExponent.setBytes(pubKey);
        this.privateExponent.setBytes(privKey);
        setPrimeP(primeP);
        setPrimeQ(primeQ);
        this.exponentP.setBytes(privKeyP);
        this.exponentQ.setBytes(privKeyQ);
    }

    public byte[] getModulus() {
        return toBytes(modulus);
    }

    public void setModulus(byte[] value) {
        // Null or empty input clears the parameter instead of storing an empty array.
        setBuffer(modulus, value, 0, value==null?0:value.length);
    }

    public byte[] getPublicExponent() {
        return toBytes(publicExponent);
    }

    public void setPublicExponent(byte[] value) {
        setBuffer(publicExponent, value, 0, value==null?0:value.length);
    }

    /**
     * setPrimeP and getPrimeP share the primeQ buffer, and setPrimeQ and getPrimeQ share primeP,
     * so each value reads back through the accessor of the same name.
     */
    public byte[] getPrimeP() {
        return toBytes(primeQ);
    }

    public void setPrimeP(byte[] value) {
        setBuffer(primeQ, value, 0, value==null?0:value.length);
    }

    public byte[] getPrimeQ() {
        return toBytes(primeP);
    }

    public void setPrimeQ(byte[] value) {
        setBuffer(primeP, value, 0, value==null?0:value.length);
    }

    public byte[] getExponentP() {
        return toBytes(exponentP);
    }

    public void setExponentP(byte[] value) {
        setBuffer(exponentP, value, 0, value==null?0:value.length);
    }

    public byte[] getExponentQ() {
        return toBytes(exponentQ);
    }

    public void setExponentQ(byte[] value) {
        setBuffer(exponentQ, value, 0, value==null?0:value.length);
    }

    public byte[] getCoefficient() {
        return toBytes(coefficient);
    }

    public void setCoefficient(byte[] value) {
        setBuffer(coefficient, value, 0, value==null?0:value.length);
    }

    public byte[] getPrivateExponent() {
        return toBytes(privateExponent);
    }

    public void setPrivateExponent(byte[] value) {
        setBuffer(privateExponent, value, 0, value==null?0:value.length);
    }

    public int getKeyFormat() {
        return keyFormat;
    }

    public void setKeyFormat(int value) {
        this.keyFormat = value;
    }

    /**
     * @return
     *          Exported public key
     */
    public String exportPublicKey() {
        // An empty key exports as empty text instead of throwing.
        if (isEmpty()) {
            return "";
        }

        // Cleared before each export, so the cache holds only the latest text.
        publicKeyCache.clear();
        // 0: PKCS1, 2: PKCS8, otherwise key value parameters
        if (keyFormat == 0) {
            exportPem(false, true, publicKeyCache);
        }
        else if (keyFormat == 2) {
            exportPem(false, false, publicKeyCache);
        }
        else {
            exportParameters(false, publicKeyCache);
        }
        return publicKeyCache.getText();
    }

    public void importPublicKey(String value) {
        if (value == null || value.length() <= 0) {
            return;
        }

        // Throws code 122 before any parsing when the text lacks an accepted leading marker.
        validateKeyFormat(value, false);
        // XML text goes to importFromText; any other text is treated as PEM.
        if (StringUtil2.isXml(value)) {
            importFromText(value, false);
        }
        else {
            parsePemKey(value, false);
        }
    }

    /**
     * @return
     *          Exported private key
     */
    public String exportPrivateKey() {
        // Returns empty text when isPrivateKeyComplete reports no usable private key, so no
        // partial private key is exported.
        if (isPrivateKeyComplete()) {
            return "";
        }

        privateKeyCache.clear();
        // 0: PKCS1, 2: PKCS8, otherwise key value parameters
        if (keyFormat == 0) {
            exportPem(true, true, privateKeyCache);
        }
        else if (keyFormat == 2) {
            exportPem(true, false, privateKeyCache);
        }
        else {
            exportParameters(true, privateKeyCache);
        }
        return privateKeyCache.getText();
    }

    public void importPrivateKey(String value) {
        if (value == null || value.length() <= 0) {
            return;
        }

        validateKeyFormat(value, true);
        if (StringUtil2.isXml(value)) {
            importFromText(value, true);
        }
        else {
            parsePemKey(value, true);
        }
    }

    /**
     * Load all parameters, including the private ones, from the specified CryptoKey object.
     */
    public void loadParameters(CryptoKey key) {
        loadParameters(key, true);
    }

    /**
     * Load the parameters from the specified CryptoKey object.
     * @param isEncryption
     *          also load the private parameters
     */
    public void loadParameters(CryptoKey key, boolean isEncryption) {
        // The public parameters are always overwritten, and a null value clears them.
        setModulus(key.modulus);
        setPublicExponent(key.publicExponent);

        // When isEncryption is false, the private buffers keep what they already held.
        if (isEncryption) {
            setPrivateExponent(key.privateExponent);
            setPrimeQ(key.primeQ);
            setPrimeP(key.primeP);
            setExponentP(key.exponentP);
            setExponentQ(key.exponentQ);
            setCoefficient(key.crtCoefficient);
        }
    }

    /**
     * Store all parameters, including the private ones, to the specified CryptoKey object.
     */
    public void storeParameters(CryptoKey key) {
        storeParameters(key, true);
    }

    /**
     * Store the parameters that are set to the specified CryptoKey object.
     * @param isEncryption
     *          also store the private parameters
     */
    public void storeParameters(CryptoKey key, boolean isEncryption) {
        // Only non-empty buffers overwrite the key, so any field already set on the key survives
        // when its buffer is empty.
        if (modulus.length() > 0) {
            key.modulus = getModulus();
        }
        if (publicExponent.length() > 0) {
           key.publicExponent = getPublicExponent();
        }

        if (isEncryption) {
            if (privateExponent.length() > 0) {
                key.privateExponent = getPrivateExponent();
            }
            if (primeP.length() > 0) {
                key.primeQ = getPrimeQ();
            }
            if (primeQ.length() > 0) {
                key.primeP = getPrimeP();
            }
            if (exponentP.length() > 0) {
                key.exponentP = getExponentP();
            }
            if (exponentQ.length() > 0) {
                key.exponentQ = getExponentQ();
            }
            if (coefficient.length() > 0) {
                key.crtCoefficient = getCoefficient();
            }
        }

        // Applied whether or not anything was copied.
        CryptoUtils.normalize(key);
    }

    public void reset() {
        modulus.clear();
        publicExponent.clear();
        primeP.clear();
        this.primeQ.clear();
        exponentP.clear();
        exponentQ.clear();
        coefficient.clear();
        privateExponent.clear();
        publicKeyCache.clear();
        privateKeyCache.clear();
    }

    /**
     * @return
     *          True if empty
     */
    public boolean isEmpty() {
        // The export caches are not considered.
        return (publicExponent.length() <= 0
                && modulus.length() <= 0
                && primeP.length() <= 0
                && primeQ.length() <= 0
                && exponentP.length() <= 0
                && exponentQ.length() <= 0
                && coefficient.length() <= 0
                && privateExponent.length() <= 0);
    }

    /**
     * @return
     *          True if no usable private key is set
     */
    public boolean isPrivateKeyComplete() {
        // Example: with a private exponent set the result is false; without one, the result is
        // false only when both primes and both CRT exponents are present. The coefficient is never
        // checked.
        return (isEmpty() || (privateExponent.length() <= 0
                && (primeP.length() <= 0
                    || primeQ.length() <= 0
                    || exponentP.length() <= 0
                    || exponentQ.length() <= 0)));
    }

    private byte[] toBytes(TextBuffer value) {
        return value.getBytes();
    }

    private void setBuffer(TextBuffer value, byte[] bytes, int start, int length) {
        // A null array or a non-positive length empties the buffer.
        if (bytes == null || length <= 0) {
            value.clear();
        }
        else if (start + length <= bytes.length) {
            value.setBytes(ByteUtil.copyRange(bytes, start, length));
        }
        else {
            throw new ProtocolException(105, "RSA key parameters incorrect.");
        }
    }

    private void exportPem(boolean includePrivateKey, boolean isPkcs1
            , TextBuffer buf) {
        KeyEncoding keyParams = new KeyEncoding();
        // When includePrivateKey is false, only the public parameters are written.
        storeParameters(keyParams.rsaKey, includePrivateKey);
        // This is the same type value that parsePemKey requires on import.
        keyParams.type = 1;
        buf.setText(CertificateUtil.encodeKey(keyParams, isPkcs1
                ? "PKCS1" : "PKCS8"));
    }

    private void parsePemKey(String value, boolean isPrivate) {
        KeyEncoding paramsList = new KeyEncoding();
        CertificateUtil.decodeKey(paramsList, value);
        // A decoded key of any other type is rejected with code 122.
        if (paramsList.type != 1) {
            throw new ProtocolException(122, "The specified key is invalid.");
        }
        loadParameters(paramsList.rsaKey, isPrivate);
    }

    public void exportParameters(boolean isPrivate, TextBuffer sb) {
        // Throws code 102 here, while exportPublicKey returns empty text for an empty key.
        if (isEmpty()) {
            throw new ProtocolException(102, "No Key specified.");
        }

        // get key
        CryptoKey key = new CryptoKey();
        storeParameters(key, isPrivate);

        // export parameters
        sb.setText(CertificateUtil.exportKeyValue(key, isPrivate));
    }

    public void importFromText(String text, boolean isPrivate) {
        Certificate2 cert = new Certificate2(17, text
                , "", "*");
        // The text is read through a Certificate2 built from it, and the key that comes back is
        // cast to CryptoKey.
        CryptoKey result = (CryptoKey) CertificateUtil.readKey(cert);
        loadParameters(result, isPrivate);
    }

    private void validateKeyFormat(String value, boolean isPrivate) {
        TextBuffer prepared = new TextBuffer();
        prepared.setText(value);
        // Trimmed first, so leading whitespace does not defeat the prefix checks.
        prepared.trim();
        boolean isValid = false;
        if (isPrivate) {
            // Accepts both the RSA-specific and the generic private PEM headers.
            String pemBegin = "-----BEGIN RSA PRIVATE";
            String pemBegin2 = "-----BEGIN PRIVATE";
            String rsaKey = "<RSAKeyValue>";
            isValid = prepared.startsWith(pemBegin)
                    || prepared.startsWith(pemBegin2);
            // Key-value text counts as private only if it holds a D element; indexOf above 0 is
            // enough because the text starts with the root tag. Example: text with only Modulus
            // and Exponent is rejected here but accepted as a public key.
            if (!isValid && prepared.startsWith(rsaKey)) {
                isValid = prepared.indexOf("<D>") > 0
                    || prepared.indexOf("<d>") > 0;
            }
        }
        else {
            String pemBeginPublic = "-----BEGIN RSA";
            String pemBeginPublic2 = "-----BEGIN PUBLIC";
            String rsaKeyPublic = "<RSAKeyValue>";
            // Any "-----BEGIN RSA" header passes, including a private one.
            isValid = prepared.startsWith(pemBeginPublic)
                    || prepared.startsWith(pemBeginPublic2)
                    || prepared.startsWith(rsaKeyPublic);
        }
        if (!isValid) {
            throw new ProtocolException(122, "The specified key is invalid.");
        }
    }

    /**
     * Creates and returns a copy of this key list; each parameter is copied into a new TextBuffer,
     * so setters on either leave the other alone.
     * @return a clone (copy) of this object.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // The export caches are not replaced here.
        KeyList copy = (KeyList) super.clone();
        copy.modulus = new TextBuffer().append(modulus);
        copy.publicExponent = new TextBuffer().append(publicExponent);
        copy.primeP = new TextBuffer().append(primeP);
        copy.primeQ = new TextBuffer().append(primeQ);
        copy.exponentP = new TextBuffer().append(exponentP);
        copy.exponentQ = new TextBuffer().append(exponentQ);
        copy.coefficient = new TextBuffer().append(coefficient);
        copy.privateExponent = new TextBuffer().append(privateExponent);
        return copy;
    }
}
