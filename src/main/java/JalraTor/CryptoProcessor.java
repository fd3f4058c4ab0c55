/*
 * Drives an elliptic-curve engine (CryptoFacade) for signing, verification, ECIES encryption and
 * decryption, and shared-secret derivation, configured through setters and named options in
 * processConfig. Keys sit in three EcKeyPair stores (own key, signer public key, recipient public
 * key). Each operation first loads the relevant store, or a certificate's key, into the engine,
 * and getKeyAlgorithmCode reads whatever was loaded last. Input comes from a byte buffer, a byte
 * array, a file or a caller stream, and openStreams and closeStreams bracket every stream-based
 * step. resetState restores per-operation defaults but leaves the derivation, stream-closing and
 * cipher options set through processConfig untouched.
 */
package JalraTor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CryptoProcessor extends SettingsBase
{
    /**
     * Own key, including any private part. Used by sign, deriveSecret and decrypt;
     * signingCertificate replaces it only while this store is fully empty.
     */
    private EcKeyPair keyStore;
    /**
     * Public key for verify; signerCertificate is used instead only while this store is empty.
     */
    private EcKeyPair signerKeyStore;
    /**
     * Peer public key for encrypt and deriveSecret; setKeyAlgorithmName fills it together with the
     * other two stores.
     */
    private EcKeyPair recipientKeyStore;
    /**
     * Value signed or verified on the buffer path. It is either set directly or overwritten by the
     * digest that prepareInput computes from a file, byte array or stream.
     */
    private TextBuffer inputBuf;
    private TextBuffer signatureBuf;
    private TextBuffer resultBuf;
    private CryptoFacade engine;
    /**
     * Selects the derivation in deriveSecret: 13 uses the Concat inputs, 12 the TLS label and
     * seed, anything else the prepend and append secrets. resetState sets it to 1.
     */
    private int algorithmId;
    /**
     * Index into getHashName's table; the reset value 2 selects SHA256.
     */
    private int hashIndex;
    private boolean base64Enabled;
    private TextBuffer secretBuf;
    /**
     * Cipher mode for runStreamCipher: 2 processes the whole input in one call, and 0 is handed to
     * the cipher as 3 when useAesGcm is set.
     */
    private int mode;
    private int macIndex;
    private TextBuffer kdfName;
    private int keyType;
    private int encryptionKeySize;
    private int hmacKeySize;
    private TextBuffer inputBytes;
    private TextBuffer outputFileName;
    private boolean overwrite;
    private ProgressListener4 listener;
    /**
     * Current input source. setInputData drops it, but setInputFileName and setInputBytes leave it
     * in place, so a stream that is still set wins in openStreams.
     */
    private InputStream inputStream;
    private OutputStream outputStream;
    /**
     * Set by openStreams: true when this instance created the stream, otherwise copied from
     * closeInputAfter.
     */
    private boolean closeInput;
    private boolean closeOutput;
    private boolean closeOutputAfter;
    private TextBuffer inputFileName;
    private TextBuffer outputBuf;
    /**
     * Input size from openStreams, used for progress percentages. It is -1 when it could not be
     * determined, and addProgress then reports -1.
     */
    private long totalBytes;
    private long processedBytes;
    private Certificate3 signingCertificate;
    private Certificate3 signerCertificate;
    private boolean closeInputAfter;
    private TextBuffer prependSecret;
    private TextBuffer appendSecret;
    private TextBuffer hmacKey;
    private TextBuffer tlsSeed;
    private TextBuffer tlsLabel;
    private TextBuffer concatAlgorithmId;
    private TextBuffer concatPartyUInfo;
    private TextBuffer concatPartyVInfo;
    private TextBuffer concatSuppPubInfo;
    private TextBuffer concatSuppPrivInfo;
    private TextBuffer exportedKey;
    private TextBuffer hashAlgorithm;
    private TextBuffer kdfOptionalInfo;
    private TextBuffer hmacOptionalInfo;
    private int sigFormat;
    private boolean useEciesOldKdf;
    private boolean useAesGcm;
    private boolean aesGcmAllZeroIv;
    private boolean useInternalApi;
    private boolean deterministicSign;
    private boolean strictKeyValidation;
    private TextBuffer context;
    
    public CryptoProcessor(Object listener, Object settings) {
        super(settings);
        this.keyStore = new EcKeyPair();
        this.signerKeyStore = new EcKeyPair();
        this.recipientKeyStore = new EcKeyPair();
        this.inputBuf = new TextBuffer();
        this.signatureBuf = new TextBuffer();
        this.resultBuf = new TextBuffer();
        this.secretBuf = new TextBuffer();
        this.kdfName = new TextBuffer();
        this.inputBytes = new TextBuffer();
        this.outputFileName = new TextBuffer();
        this.listener = null;
        this.inputStream = null;
        this.outputStream = null;
        this.closeOutput = false;
        this.inputFileName = new TextBuffer();
        this.outputBuf = new TextBuffer();
        this.signingCertificate = null;
        this.signerCertificate = null;
        this.closeInput = false;
        this.prependSecret = new TextBuffer();
        this.appendSecret = new TextBuffer();
        this.hmacKey = new TextBuffer();
        this.tlsSeed = new TextBuffer();
        this.tlsLabel = new TextBuffer();
        this.concatAlgorithmId = new TextBuffer();
        this.concatPartyUInfo = new TextBuffer();
        this.concatPartyVInfo = new TextBuffer();
        this.concatSuppPubInfo = new TextBuffer();
        this.concatSuppPrivInfo = new TextBuffer();
        this.exportedKey = new TextBuffer();
        this.hashAlgorithm = new TextBuffer();
        this.kdfOptionalInfo = new TextBuffer();
        this.hmacOptionalInfo = new TextBuffer();
        this.context = new TextBuffer();
        // Only a ProgressListener4 is kept; any other object leaves progress and error callbacks
        // silent.
        if (listener instanceof ProgressListener4) {
            this.listener = (ProgressListener4)listener;
        }
        this.prependSecret.clear();
        this.appendSecret.clear();
        this.hmacKey.clear();
        this.tlsSeed.clear();
        this.tlsLabel.clear();
        this.concatAlgorithmId.clear();
        this.concatPartyUInfo.clear();
        this.concatPartyVInfo.clear();
        this.concatSuppPubInfo.clear();
        this.concatSuppPrivInfo.clear();
        this.hashAlgorithm.clear();
        this.context.clear();
        this.sigFormat = 0;
        // Default key size handed to EciesCipher.init; the EncryptionKeySize option overrides it.
        this.encryptionKeySize = 256;
        this.hmacKeySize = 0;
        this.closeInputAfter = true;
        this.closeOutputAfter = true;
        this.useEciesOldKdf = false;
        this.useAesGcm = false;
        this.aesGcmAllZeroIv = false;
        // The engine must exist before setUseInternalApi and resetState run, since one may replace
        // it and the other calls resetEngine on it.
        this.engine = new CryptoFacade();
        this.setUseInternalApi(false);
        this.deterministicSign = false;
        this.strictKeyValidation = false;
        // Applies the same per-operation defaults that reset() restores.
        this.resetState();
    }
    
    public byte[] getInputData() {
        return this.inputBuf.getBytes();
    }
    
    /**
     * Makes inputBuf the only input by dropping the stream, byte array and file name. prepareInput
     * then uses it as it is, without hashing.
     */
    public void setInputData(final byte[] inputData) {
        this.inputStream = null;
        this.inputBytes.clear();
        this.inputFileName.clear();
        this.inputBuf.setBytes(inputData);
    }
    
    public byte[] getSignatureData() {
        return this.signatureBuf.getBytes();
    }
    
    public void setSignatureData(final byte[] signatureData) {
        this.signatureBuf.setBytes(signatureData);
    }
    
    public byte[] getResultData() {
        return this.resultBuf.getBytes();
    }
    
    public int getHashIndex() {
        return this.hashIndex;
    }
    
    public void setHashIndex(final int hashAlgorithm) {
        this.hashIndex = hashAlgorithm;
    }
    
    public int getMode() {
        return this.mode;
    }
    
    public void setMode(final int iesCipherMode) {
        this.mode = iesCipherMode;
    }
    
    public String getKdfName() {
        return this.kdfName.getString();
    }
    
    public void setKdfName(final String name) {
        this.kdfName.setString(name);
    }
    
    public int getKeyType() {
        return this.keyType;
    }
    
    public void setKeyType(final int keyType) {
        this.keyType = keyType;
    }
    
    public int getMacIndex() {
        return this.macIndex;
    }
    
    public void setMacIndex(final int macIndex) {
        this.macIndex = macIndex;
    }
    
    public byte[] getInputBytes() {
        return this.inputBytes.getBytes();
    }
    
    /**
     * Clears inputBuf so prepareInput hashes these bytes; openStreams reads them only when neither
     * a stream nor a file name is set.
     */
    public void setInputBytes(final byte[] inputStream) {
        this.inputBuf.clear();
        this.inputBytes.setBytes(inputStream);
    }
    
    public byte[] getDecryptedData() {
        return this.outputBuf.getBytes();
    }
    
    public String getInputFileName() {
        return this.inputFileName.getString();
    }
    
    /**
     * Clears inputBuf so the file is hashed. The file takes precedence over inputBytes in
     * openStreams, but not over a stream already set.
     */
    public void setInputFileName(final String set) {
        this.inputBuf.clear();
        this.inputFileName.setString(set);
    }
    
    public String getOutputFileName() {
        return this.outputFileName.getString();
    }
    
    public void setOutputFileName(final String value) {
        this.outputFileName.setString(value);
    }
    
    public boolean isOverwriteAllowed() {
        return this.overwrite;
    }
    
    public void setOverwriteAllowed(final boolean allowed) {
        this.overwrite = allowed;
    }
    
    public void setSecretData(final byte[] secretData) {
        this.secretBuf.setBytes(secretData);
    }
    
    public byte[] getSecretData() {
        return this.secretBuf.getBytes();
    }
    
    /**
     * Reads the curve id of the key currently loaded in the engine, so the result follows each
     * prepare step or key setter.
     */
    public int getKeyAlgorithmCode() {
        return this.engine.getEddsaKey().curveId;
    }
    
    public boolean isBase64Enabled() {
        return this.base64Enabled;
    }
    
    public void setBase64Enabled(final boolean enabled) {
        this.base64Enabled = enabled;
    }
    
    public void setAlgorithmId(final int algorithmId) {
        this.algorithmId = algorithmId;
    }
    
    public int getAlgorithmId() {
        return this.algorithmId;
    }
    
    public void setConcatHashAlgorithm(final String value) {
        this.hashAlgorithm.setString(value);
    }
    
    public void setHmacKey(final String value) {
        this.setBufferFromHex(value, this.hmacKey);
    }
    
    public String getHmacKey() {
        final TextBuffer bufferWriter = new TextBuffer();
        // Returns the key bytes in the encoded text form produced by writeEncodedBytes.
        StringUtil2.writeEncodedBytes(this.hmacKey.getBytes(), this.hmacKey.length(), bufferWriter);
        return bufferWriter.getString();
    }
    
    public void setKeyAlgorithmName(final String hexKey) {
        final TextBuffer bufferWriter = new TextBuffer();
        final AsymmetricKey ecKey = new AsymmetricKey();
        bufferWriter.setString(hexKey);
        // Text starting with two alphanumeric characters is decoded into key data and the engine
        // is reset. Otherwise the key stays as newly constructed, and that is what initEddsaKey
        // receives.
        if (bufferWriter.length() >= 2 && StringUtil2.isAlphanumeric(bufferWriter.charAt(0)) && StringUtil2.isAlphanumeric(bufferWriter.charAt(1))) {
            bufferWriter.clear();
            StringUtil2.writeHexDecoded(hexKey, bufferWriter);
            ecKey.setKeyData(bufferWriter.getBytes());
            this.engine.resetEngine();
        }
        try {
            ecKey.setStrictValidation(this.strictKeyValidation);
            this.engine.initEddsaKey(ecKey);
            // keyStore takes the key with the true flag only when a private part exists; the
            // signer and recipient stores take it with false in every case.
            if (ecKey.privateKey != null && ecKey.privateKey.length > 0) {
                this.keyStore.copyFrom(ecKey, true);
            }
            this.signerKeyStore.copyFrom(ecKey, false);
            this.recipientKeyStore.copyFrom(ecKey, false);
        }
        catch (CryptoException ex) {
            throw new ProtocolException(ex);
        }
    }
    
    public String getEncodedPublicKey(final boolean includePrivate, final boolean ecdh) {
        this.checkFips();
        // The engine's current key is exported, then the buffer's bytes are replaced by their
        // encoded text form through writeEncodedBytes.
        this.exportedKey.setBytes(this.engine.getEddsaKey().exportKey(includePrivate, ecdh));
        StringUtil2.writeEncodedBytes(this.exportedKey.getBytes(), this.exportedKey.length(), this.exportedKey);
        return this.exportedKey.getString();
    }
    
    public void setTlsSeed(final String value) {
        this.setBufferFromHex(value, this.tlsSeed);
    }
    
    public int getKeySize() {
        // Example: if getKeyByteLength returns 32, the result is 256 bits; code 2 always reports
        // 521, whatever its byte length.
        final int byteLength = AsymmetricKey.getKeyByteLength(this.getKeyAlgorithmCode());
        return this.getKeyAlgorithmCode() == 2 ? 521 : (byteLength * 8);
    }
    
    public void setConcatAlgorithmIdBytes(final byte[] inputData) {
        this.concatAlgorithmId.setBytes(inputData);
    }
    
    public void setConcatAlgorithmId(final String value) {
        this.setBufferFromHex(value, this.concatAlgorithmId);
    }
    
    public void setConcatPartyUBytes(final byte[] inputData) {
        this.concatPartyUInfo.setBytes(inputData);
    }
    
    public void setConcatPartyUInfo(final String value) {
        this.setBufferFromHex(value, this.concatPartyUInfo);
    }
    
    public void setConcatPartyVBytes(final byte[] inputData) {
        this.concatPartyVInfo.setBytes(inputData);
    }
    
    public void setConcatPartyVInfo(final String value) {
        this.setBufferFromHex(value, this.concatPartyVInfo);
    }
    
    public void setConcatSuppPubBytes(final byte[] inputData) {
        this.concatSuppPubInfo.setBytes(inputData);
    }
    
    public void setConcatSuppPubInfo(final String value) {
        this.setBufferFromHex(value, this.concatSuppPubInfo);
    }
    
    public void setConcatSuppPrivBytes(final byte[] inputData) {
        this.concatSuppPrivInfo.setBytes(inputData);
    }
    
    public void setConcatSuppPrivInfo(final String value) {
        this.setBufferFromHex(value, this.concatSuppPrivInfo);
    }
    
    public void setKdfOptionalInfo(final String value) {
        this.setBufferFromHex(value, this.kdfOptionalInfo);
    }
    
    public void setHmacOptionalInfo(final String value) {
        this.setBufferFromHex(value, this.hmacOptionalInfo);
    }
    
    public void setEddsaContext(final String value) {
        // Refused under the FIPS setting. The context reaches only the sign and verify calls made
        // for key codes 3 and 4.
        this.checkFips();
        this.context.clear();
        this.setBufferFromHex(value, this.context);
    }
    
    public void setDeterministicSign(final boolean deterministicSign) {
        this.deterministicSign = deterministicSign;
    }
    
    public boolean isDeterministicSign() {
        return this.deterministicSign;
    }
    
    public EcKeyPair getKeyStore() {
        return this.keyStore;
    }
    
    public void setKeyStore(final EcKeyPair keyStore) {
        this.keyStore = keyStore;
    }
    
    public EcKeyPair getSignerKeyStore() {
        return this.signerKeyStore;
    }
    
    public void setSignerKeyStore(final EcKeyPair signerKeyStore) {
        this.signerKeyStore = signerKeyStore;
    }
    
    public EcKeyPair getRecipientKeyStore() {
        return this.recipientKeyStore;
    }
    
    public void setRecipientKeyStore(final EcKeyPair recipientKeyStore) {
        this.recipientKeyStore = recipientKeyStore;
    }
    
    /**
     * Returns early when the customized state already matches the request. Otherwise the option
     * flag is inverted from useInternal.
     */
    public void setUseInternalApi(final boolean useInternal) {
        if (this.isCustomized() == !useInternal) {
            return;
        }
        this.setOptionFlag(!useInternal);
        // Under the FIPS setting the option flag is updated, but the engine and useInternalApi
        // stay as they are.
        if (SettingsBase.useFipsCompliantApi) {
            return;
        }
        // Outside FIPS, asking for the internal API throws 702 after setOptionFlag has already
        // run.
        if (useInternal) {
            throw new ProtocolException(702, "Function not available in CNG.");
        }
        this.useInternalApi = useInternal;
        // The fresh engine holds no key from the old one, so a prepare step or key setter must
        // load one again.
        this.engine = new CryptoFacade();
    }
    
    public void setStrictKeyValidation(final boolean strictKeyValidation) {
        this.strictKeyValidation = strictKeyValidation;
    }
    
    public boolean isStrictKeyValidation() {
        return this.strictKeyValidation;
    }
    
    public void setSigningCertificate(final Certificate3 signingCertificate) {
        this.signingCertificate = signingCertificate;
    }
    
    public void setSignerCertificate(final Certificate3 signerCertificate) {
        this.signerCertificate = signerCertificate;
    }
    
    /**
     * Each known name either answers a query with its current value as text, or applies a set and
     * returns an empty string. Unmatched names go to SettingsBase: sets of the query-only Curve
     * and KeySize, and queries of set-only names such as TLSSeed.
     */
    @Override
    protected String processConfig(final PropertyReader configParam) throws ProtocolException {
        if (configParam.hasName("CloseInputStreamAfterProcessing")) {
            if (configParam.isQuery()) {
                return "" + this.closeInputAfter;
            }
            this.closeInputAfter = configParam.getBooleanValue();
        }
        else if (configParam.hasName("CloseOutputStreamAfterProcessing")) {
            if (configParam.isQuery()) {
                return "" + this.closeOutputAfter;
            }
            this.closeOutputAfter = configParam.getBooleanValue();
        }
        else if (configParam.isQuery() && configParam.hasName("Curve")) {
            return "" + this.getCurve();
        }
        else if (configParam.isQuery() && configParam.hasName("KeySize")) {
            return "" + this.getKeySize();
        }
        else if (configParam.hasName("PrependSecret")) {
            if (configParam.isQuery()) {
                return "" + this.prependSecret.getString();
            }
            // PrependSecret, AppendSecret and TLSLabel keep the raw text. TLSSeed and the Concat
            // names instead go through setBufferFromHex.
            this.prependSecret.setString(configParam.getRawValue());
        }
        else if (configParam.hasName("AppendSecret")) {
            if (configParam.isQuery()) {
                return "" + this.appendSecret.getString();
            }
            this.appendSecret.setString(configParam.getRawValue());
        }
        else if (configParam.hasName("TLSLabel")) {
            if (configParam.isQuery()) {
                return "" + this.tlsLabel.getString();
            }
            this.tlsLabel.setString(configParam.getRawValue());
        }
        else if (configParam.hasName("HMACKey")) {
            if (configParam.isQuery()) {
                return "" + this.getHmacKey();
            }
            this.setHmacKey(configParam.getValue());
        }
        else if (configParam.hasName("TLSSeed") && !configParam.isQuery()) {
            this.setTlsSeed(configParam.getValue());
        }
        else if (configParam.hasName("HMACKey") && !configParam.isQuery()) {
            this.setHmacKey(configParam.getValue());
        }
        else if (configParam.hasName("CNGECDSAKey")) {
            if (configParam.isQuery()) {
                return "" + this.getEncodedPublicKey(false, false);
            }
            this.setKeyAlgorithmName(configParam.getValue());
        }
        else if (configParam.hasName("CNGECDHKey")) {
            if (configParam.isQuery()) {
                return "" + this.getEncodedPublicKey(false, true);
            }
            this.setKeyAlgorithmName(configParam.getValue());
        }
        else if (configParam.hasName("UseFIPSCompliantAPI")) {
            if (configParam.isQuery()) {
                return super.processConfig(configParam);
            }
            // Only a real change is forwarded. It also replaces the engine, so a key has to be
            // loaded into the new engine again.
            if (SettingsBase.useFipsCompliantApi != configParam.getBooleanValue()) {
                super.processConfig(configParam);
                this.engine = new CryptoFacade();
            }
        }
        else if (configParam.hasName("ConcatAlgorithmId") && !configParam.isQuery()) {
            this.setConcatAlgorithmId(configParam.getValue());
        }
        else if (configParam.hasName("ConcatPartyUInfo") && !configParam.isQuery()) {
            this.setConcatPartyUInfo(configParam.getValue());
        }
        else if (configParam.hasName("ConcatPartyVInfo") && !configParam.isQuery()) {
            this.setConcatPartyVInfo(configParam.getValue());
        }
        else if (configParam.hasName("ConcatSuppPubInfo") && !configParam.isQuery()) {
            this.setConcatSuppPubInfo(configParam.getValue());
        }
        else if (configParam.hasName("ConcatSuppPrivInfo") && !configParam.isQuery()) {
            this.setConcatSuppPrivInfo(configParam.getValue());
        }
        else if (configParam.hasName("ConcatHashAlgorithm")) {
            if (configParam.isQuery()) {
                return this.hashAlgorithm.getString();
            }
            this.hashAlgorithm.setString(configParam.getValue());
        }
        else if (configParam.hasName("UseInternalSecurityAPI")) {
            if (configParam.isQuery()) {
                // The query reports the inherited flags field. A set passes the inverted boolean
                // to setUseInternalApi, so true here means useInternal false.
                return "" + this.flags;
            }
            this.setUseInternalApi(!configParam.getBooleanValue());
        }
        else if (configParam.hasName("ECDSASignatureFormat")) {
            if (configParam.isQuery()) {
                return "" + this.sigFormat;
            }
            // Read only by signBuffer, for keys whose code is neither 3 nor 4.
            this.sigFormat = configParam.getIntValue();
        }
        else if (!configParam.isQuery() && configParam.hasName("KDFOptionalInfo")) {
            this.setKdfOptionalInfo(configParam.getValue());
        }
        else if (!configParam.isQuery() && configParam.hasName("HMACOptionalInfo")) {
            this.setHmacOptionalInfo(configParam.getValue());
        }
        else if (configParam.hasName("StrictKeyValidation")) {
            if (configParam.isQuery()) {
                return "" + this.isStrictKeyValidation();
            }
            this.setStrictKeyValidation(configParam.getBooleanValue());
        }
        else if (configParam.hasName("EncryptionKeySize")) {
            if (configParam.isQuery()) {
                return "" + this.encryptionKeySize;
            }
            this.encryptionKeySize = configParam.getIntValue();
        }
        else if (configParam.hasName("HMACKeySize")) {
            if (configParam.isQuery()) {
                return "" + this.hmacKeySize;
            }
            this.hmacKeySize = configParam.getIntValue();
        }
        else if (!configParam.isQuery() && configParam.hasName("EdDSAContext")) {
            this.setEddsaContext(configParam.getValue());
        }
        else if (configParam.hasName("useECIESOldKeyDerivation")) {
            if (configParam.isQuery()) {
                return "" + this.useEciesOldKdf;
            }
            this.useEciesOldKdf = configParam.getBooleanValue();
        }
        else if (configParam.hasName("UseAESGCM")) {
            if (configParam.isQuery()) {
                return "" + this.useAesGcm;
            }
            this.useAesGcm = configParam.getBooleanValue();
        }
        else {
            // Names not matched by any branch, including this last one, fall through to the base
            // class.
            if (!configParam.hasName("AESGCMUseAllZeroIV")) {
                return super.processConfig(configParam);
            }
            if (configParam.isQuery()) {
                return "" + this.aesGcmAllZeroIv;
            }
            this.aesGcmAllZeroIv = configParam.getBooleanValue();
        }
        return "";
    }
    
    public void setKeyAlgorithm(final String algorithmName) {
        // An unknown name throws 101 in getKeyAlgorithmCode(String) before the engine is touched.
        this.setKeyAlgorithmCode(this.getKeyAlgorithmCode(algorithmName));
    }
    
    public void setKeyAlgorithmCode(final int algorithmCode) {
        this.engine.resetEngine();
        try {
            final AsymmetricKey eddsaKey = CryptoFacade.generateEddsaKey(algorithmCode);
            this.engine.initEddsaKey(eddsaKey);
            // Only keyStore receives the generated key; the signer and recipient stores keep their
            // previous contents.
            this.keyStore.copyFrom(eddsaKey, true);
        }
        catch (CryptoException ex) {
            throw new ProtocolException(ex);
        }
    }
    
    public void reset() {
        this.resetState();
    }
    
    public void sign() {
        // The key must be loaded first, because usesRandomNonce and getHashName read the engine's
        // current key code.
        this.prepareKey();
        if (this.usesRandomNonce()) {
            // Codes 3 and 4 without deterministicSign sign the raw input from openStreams. Every
            // other case signs inputBuf, after hashing the input when a file, byte array or stream
            // is set.
            this.signStream();
        }
        else {
            this.prepareInput();
            this.signBuffer();
        }
    }
    
    public boolean verify() {
        // The signer key or certificate is loaded before the code check, for the same reason as in
        // sign.
        this.prepareSignerKey(false);
        if (this.usesRandomNonce()) {
            return this.verifyStream();
        }
        this.prepareInput();
        return this.verifyBuffer();
    }
    
    public void encrypt() {
        this.checkFips();
        this.encryptWithRecipient();
    }
    
    public void decrypt() {
        this.checkFips();
        this.decryptWithKey();
    }
    
    public void deriveSecret() throws ProtocolException {
        final AsymmetricKey eddsaKey = new AsymmetricKey();
        // The own key goes into the engine; the recipient public key is handed to the derive call
        // as the peer.
        this.prepareKey();
        if (this.recipientKeyStore.isEmpty()) {
            throw new ProtocolException(102, "No recipientKey specified.");
        }
        this.recipientKeyStore.copyTo(eddsaKey, false);
        byte[] array = null;
        try {
            // Example: algorithmId 13 derives with the named hash over the five Concat buffers. 12
            // uses tlsLabel and tlsSeed in place of the prepend and append secrets. The reset
            // value 1 uses prependSecret and appendSecret. Every non-13 case also passes hmacKey.
            if (this.algorithmId == 13) {
                array = this.engine.eddsaDeriveWithHash(eddsaKey, this.hashAlgorithm.getString(), this.concatAlgorithmId.getBytes(), this.concatPartyUInfo.getBytes(), this.concatPartyVInfo.getBytes(), this.concatSuppPubInfo.getBytes(), this.concatSuppPrivInfo.getBytes());
            }
            else {
                array = this.engine.eddsaDerive(eddsaKey, this.algorithmId, (this.algorithmId == 12) ? this.tlsLabel.getBytes() : this.prependSecret.getBytes(), (this.algorithmId == 12) ? this.tlsSeed.getBytes() : this.appendSecret.getBytes(), this.hmacKey.getBytes());
            }
        }
        catch (CryptoException ex) {
            throw new ProtocolException(ex);
        }
        this.resultBuf.setBytes(array);
        // With base64Enabled the derived bytes are replaced by their encoded text form.
        if (this.base64Enabled) {
            StringUtil2.writeEncodedBytes(this.resultBuf.getBytes(), this.resultBuf.length(), this.resultBuf);
        }
    }
    
    public void setInputStream(final InputStream inputStream) {
        this.inputBuf.clear();
        // A set stream takes precedence over the file name and byte array in openStreams. It is
        // closed afterwards only when CloseInputStreamAfterProcessing is true, which is the
        // default.
        this.inputStream = inputStream;
    }
    
    public void setOutputStream(final OutputStream outputStream) {
        // When this is null, openStreams writes to outputFileName or, without a file name, to
        // memory that getDecryptedData later returns.
        this.outputStream = outputStream;
    }
    
    public static AsymmetricKey toKey(final Certificate3 certificate3) {
        try {
            // Any extraction failure, including a failed cast to AsymmetricKey, becomes error 121.
            return (AsymmetricKey)CertificateUtil2.extractKey(certificate3);
        }
        catch (Exception ex) {
            throw new ProtocolException(121, "The specified certificate is not suitable for this operation.");
        }
    }
    
    protected void resetState() throws ProtocolException {
        this.engine.resetEngine();
        this.keyStore.clear();
        this.signerKeyStore.clear();
        this.recipientKeyStore.clear();
        this.inputBuf.clear();
        this.signatureBuf.clear();
        this.resultBuf.clear();
        this.inputBytes.clear();
        this.inputFileName.clear();
        this.outputFileName.clear();
        this.secretBuf.clear();
        this.setDeterministicSign(false);
        // Closes only streams that openStreams marked as owned; caller streams that were not
        // marked stay attached.
        this.closeStreams();
        this.mode = 0;
        this.macIndex = 2;
        this.kdfName.setString("KDF2");
        this.keyType = 2;
        this.algorithmId = 1;
        // Index 2 maps to SHA256 in getHashName.
        this.hashIndex = 2;
        this.totalBytes = 0L;
        this.processedBytes = 0L;
        this.base64Enabled = false;
        this.overwrite = false;
    }
    
    private void prepareKey() {
        final boolean hasSigningCertificate = this.signingCertificate != null;
        // Fails only when there is no certificate and the store lacks a public key. A loaded store
        // wins over the certificate, which is used only while the store is fully empty.
        if (!hasSigningCertificate && this.keyStore.isPublicMissing()) {
            throw new ProtocolException(102, "No Key specified.");
        }
        AsymmetricKey ecKey = new AsymmetricKey();
        if (hasSigningCertificate && this.keyStore.isEmpty()) {
            ecKey = toKey(this.signingCertificate);
        }
        else {
            this.keyStore.copyTo(ecKey, true);
        }
        try {
            // strictKeyValidation is applied to whichever key was chosen, before the engine takes
            // it.
            ecKey.setStrictValidation(this.strictKeyValidation);
            this.engine.initEddsaKey(ecKey);
        }
        catch (CryptoException ex) {
            throw new ProtocolException(ex);
        }
    }
    
    /**
     * If useRecipientKey is true, the recipient key is used. If false, the signer key is used, or the signer
     * certificate when no signer key is loaded.
     */
    private void prepareSignerKey(final boolean useRecipientKey) {
        final boolean hasSignerCertificate = this.signerCertificate != null;
        if (useRecipientKey && this.recipientKeyStore.isEmpty()) {
            throw new ProtocolException(102, "No RecipientKey specified.");
        }
        // Without a certificate the signer store must be non-empty; this tests isEmpty, whereas
        // prepareKey tests isPublicMissing.
        if (!useRecipientKey && !hasSignerCertificate && this.signerKeyStore.isEmpty()) {
            throw new ProtocolException(102, "No SignerKey specified.");
        }
        AsymmetricKey ecKey = new AsymmetricKey();
        if (useRecipientKey) {
            this.recipientKeyStore.copyTo(ecKey, false);
        }
        else if (hasSignerCertificate && this.signerKeyStore.isEmpty()) {
            ecKey = toKey(this.signerCertificate);
        }
        else {
            this.signerKeyStore.copyTo(ecKey, false);
        }
        try {
            ecKey.setStrictValidation(this.strictKeyValidation);
            this.engine.initEddsaKey(ecKey);
        }
        catch (CryptoException ex) {
            throw new ProtocolException(ex);
        }
    }
    
    private void prepareInput() {
        // Any external source wins: it is hashed into inputBuf, replacing what was there. With
        // base64Enabled the digest is stored as encoded text, which signBuffer and verifyBuffer
        // decode back.
        if (this.inputFileName.length() > 0 || this.inputBytes.length() > 0 || this.inputStream != null) {
            this.processBuffer(this.inputBuf);
            if (this.base64Enabled) {
                StringUtil2.writeEncodedBytes(this.inputBuf.getBytes(), this.inputBuf.length(), this.inputBuf);
            }
        }
        else if (this.inputBuf.length() <= 0) {
            throw new ProtocolException(113, "Input data or HashValue must be specified.");
        }
    }
    
    private void openStreams() {
        this.processedBytes = 0L;
        this.totalBytes = 0L;
        // The overwrite check applies only when output would go to outputFileName; a caller output
        // stream skips it.
        if (this.outputStream == null && this.outputFileName.length() > 0 && !this.overwrite && StringUtil2.fileExists(this.outputFileName.getString())) {
            throw new ProtocolException(111, "OutputFile already exists and Overwrite is False.");
        }
        this.closeOutput = false;
        this.closeInput = false;
        boolean fromFile = false;
        // Streams created here get closeInput or closeOutput true; caller streams follow the
        // CloseInputStreamAfterProcessing and CloseOutputStreamAfterProcessing options.
        if (this.inputStream == null) {
            this.closeInput = true;
            if (this.inputFileName.length() > 0) {
                fromFile = true;
                try {
                    this.inputStream = new FileInputStream(this.inputFileName.getString());
                }
                catch (FileNotFoundException ex) {
                    throw new ProtocolException(305, "An I/O exception has occurred: " + ProtocolException.describe(ex));
                }
            }
            else {
                this.inputStream = new ByteArrayInputStream(this.inputBytes.getBytes());
            }
        }
        else {
            this.closeInput = this.closeInputAfter;
        }
        try {
            // A file's length is exact, while available() on a stream is only an estimate. Any
            // failure sets -1, so progress carries no percentage.
            this.totalBytes = (fromFile ? StringUtil2.fileLength(this.inputFileName.getString()) : this.inputStream.available());
        }
        catch (Exception ex2) {
            this.totalBytes = -1L;
        }
        if (this.outputStream == null) {
            this.closeOutput = true;
            if (this.outputFileName.length() > 0) {
                try {
                    this.outputStream = new FileOutputStream(this.outputFileName.getString());
                }
                catch (FileNotFoundException ex3) {
                    throw new ProtocolException(306, "An I/O exception has occurred: " + ProtocolException.describe(ex3));
                }
            }
            else {
                // closeStreams copies this in-memory output into outputBuf before closing it.
                this.outputStream = new ByteArrayOutputStream();
            }
        }
        else {
            this.closeOutput = this.closeOutputAfter;
        }
    }
    
    private void closeStreams() {
        try {
            // Fields are nulled only for owned streams, so a caller stream that is left open is
            // reused by the next operation.
            if (this.closeInput && this.inputStream != null) {
                this.inputStream.close();
                this.inputStream = null;
            }
            if (this.closeOutput && this.outputStream != null) {
                // The bytes are copied before close, because the field is nulled right after.
                if (this.outputStream instanceof ByteArrayOutputStream) {
                    this.outputBuf.setBytes(((ByteArrayOutputStream)this.outputStream).toByteArray());
                }
                this.outputStream.close();
                this.outputStream = null;
            }
        }
        catch (IOException ex) {
            throw new ProtocolException(304, "Error writing data.");
        }
    }
    
    private void processBuffer(final TextBuffer bufferWriter) {
        final String hashName = this.getHashName(this.hashIndex);
        // Input is read in 262144-byte (256 KiB) chunks.
        final byte[] array = new byte[262144];
        int read = 0;
        // A separate CryptoFacade computes the hash, leaving the key loaded in engine untouched.
        final CryptoFacade signer = new CryptoFacade();
        this.openStreams();
        try {
            signer.initHash(hashName);
            do {
                read = this.inputStream.read(array);
                if (read > 0) {
                    signer.updateHashRange(array, 0, read, false);
                }
                // At end of stream read returns -1, which addProgress ignores because it is not
                // positive.
                this.addProgress(read);
            } while (read > 0);
            // An empty final update flagged true completes the digest before getDigest reads it.
            signer.updateHashRange(SettingsBase.EMPTY_BYTES, 0, 0, true);
            bufferWriter.setBytes(signer.getDigest());
        }
        catch (IOException ex) {
            throw new ProtocolException(104, "An I/O exception has occurred: " + ProtocolException.describe(ex));
        }
        catch (CryptoException ex2) {
            throw new ProtocolException(106, ProtocolException.describe(ex2));
        }
        finally {
            // Streams are closed on success and on failure alike.
            this.closeStreams();
        }
    }
    
    private void signBuffer() {
        final TextBuffer bufferWriter = new TextBuffer();
        this.signatureBuf.clear();
        // With base64Enabled, inputBuf is taken as text and decoded with writeHexDecoded, matching
        // what prepareInput stored. Data set directly must then already be in that form.
        if (this.base64Enabled) {
            StringUtil2.writeHexDecoded(this.inputBuf.getString(), bufferWriter);
        }
        else {
            bufferWriter.copyBytes(this.inputBuf.getBytes(), this.inputBuf.length());
        }
        try {
            // Codes 3 and 4 reach this point only with deterministicSign set, and sign with the
            // context; other codes sign with sigFormat.
            if (this.isEcKey()) {
                this.checkFips();
                this.signatureBuf.setBytes(this.engine.eddsaSignMessage(bufferWriter.getBytes(), this.deterministicSign, this.context.getBytes()));
            }
            else {
                this.signatureBuf.setBytes(this.engine.eddsaSignWithContext(bufferWriter.getBytes(), this.sigFormat));
            }
        }
        catch (CryptoException ex) {
            throw new ProtocolException(ex);
        }
        // The signature is kept as encoded text when base64Enabled is set.
        if (this.base64Enabled) {
            StringUtil2.writeEncodedBytes(this.signatureBuf.getBytes(), this.signatureBuf.length(), this.signatureBuf);
        }
    }
    
    private boolean verifyBuffer() {
        final TextBuffer bufferWriter = new TextBuffer();
        final TextBuffer bufferWriter2 = new TextBuffer();
        if (this.signatureBuf.length() <= 0) {
            throw new ProtocolException(124, "HashSignature must be specified.");
        }
        // With base64Enabled, both the input and the signature must be in encoded text, since both
        // are decoded here.
        if (this.base64Enabled) {
            StringUtil2.writeHexDecoded(this.inputBuf.getString(), bufferWriter);
            StringUtil2.writeHexDecoded(this.signatureBuf.getString(), bufferWriter2);
        }
        else {
            bufferWriter.copyBytes(this.inputBuf.getBytes(), this.inputBuf.length());
            bufferWriter2.copyBytes(this.signatureBuf.getBytes(), this.signatureBuf.length());
        }
        try {
            // Codes 3 and 4 verify with the deterministic flag and the context; other codes pass
            // only data and signature.
            if (this.isEcKey()) {
                this.checkFips();
                return this.engine.eddsaVerifyWithContext(bufferWriter.getBytes(), bufferWriter2.getBytes(), this.deterministicSign, this.context.getBytes());
            }
            return this.engine.eddsaVerify(bufferWriter.getBytes(), bufferWriter2.getBytes());
        }
        catch (CryptoException ex) {
            throw new ProtocolException(ex);
        }
    }
    
    private void signStream() {
        this.checkFips();
        this.signatureBuf.clear();
        final TextBuffer bufferWriter = new TextBuffer();
        this.openStreams();
        // The whole input is read into memory and signed as the message itself, without hashing,
        // and the deterministic flag is passed as false.
        StringUtil2.readStreamInto(this.inputStream, bufferWriter);
        try {
            this.signatureBuf.setBytes(this.engine.eddsaSignMessage(bufferWriter.getBytes(), false, this.context.getBytes()));
            if (this.base64Enabled) {
                StringUtil2.writeEncodedBytes(this.signatureBuf.getBytes(), this.signatureBuf.length(), this.signatureBuf);
            }
        }
        catch (CryptoException ex) {
            throw new ProtocolException(ex);
        }
        finally {
            this.closeStreams();
        }
    }
    
    private boolean verifyStream() {
        this.checkFips();
        final TextBuffer bufferWriter = new TextBuffer();
        final TextBuffer bufferWriter2 = new TextBuffer();
        this.prepareSignerKey(false);
        if (this.signatureBuf.length() <= 0) {
            throw new ProtocolException(124, "HashSignature must be specified.");
        }
        // Only the signature is decoded; the streamed message is used exactly as read.
        if (this.base64Enabled) {
            StringUtil2.writeHexDecoded(this.signatureBuf.getString(), bufferWriter2);
        }
        else {
            bufferWriter2.copyBytes(this.signatureBuf.getBytes(), this.signatureBuf.length());
        }
        try {
            this.openStreams();
            StringUtil2.readStreamInto(this.inputStream, bufferWriter);
            return this.engine.eddsaVerifyWithContext(bufferWriter.getBytes(), bufferWriter2.getBytes(), false, this.context.getBytes());
        }
        catch (CryptoException ex) {
            throw new ProtocolException(ex);
        }
        finally {
            this.closeStreams();
        }
    }
    
    private int getKdfType() {
        // KDF2, the reset default, maps to 1 and KDF1 to 0; any other name throws 101.
        if (this.kdfName.matches("KDF2")) {
            return 1;
        }
        if (this.kdfName.matches("KDF1")) {
            return 0;
        }
        throw new ProtocolException(101, "Unsupported KDF.");
    }
    
    private void encryptWithRecipient() {
        this.checkFips();
        final EciesCipher engine = new EciesCipher();
        if (this.recipientKeyStore.isEmpty()) {
            throw new ProtocolException(102, "No recipientKey specified.");
        }
        final AsymmetricKey ecKey = new AsymmetricKey();
        // Encryption uses only the recipient store; keyStore and the certificates play no part.
        this.recipientKeyStore.copyTo(ecKey, false);
        try {
            engine.setKeyPair(ecKey);
        }
        catch (CryptoException ex) {
            throw new ProtocolException(ex);
        }
        this.runStreamCipher(true, engine);
    }
    
    private void decryptWithKey() {
        this.checkFips();
        final EciesCipher engine = new EciesCipher();
        final boolean hasSigningCertificate = this.signingCertificate != null;
        // Key choice mirrors prepareKey: a loaded store wins, and signingCertificate is used only
        // while the store is empty.
        if (!hasSigningCertificate && this.keyStore.isPublicMissing()) {
            throw new ProtocolException(102, "No Key specified.");
        }
        AsymmetricKey ecKey = new AsymmetricKey();
        if (hasSigningCertificate && this.keyStore.isEmpty()) {
            ecKey = toKey(this.signingCertificate);
        }
        else {
            this.keyStore.copyTo(ecKey, true);
        }
        try {
            engine.setKeyPair(ecKey);
        }
        catch (CryptoException ex) {
            throw new ProtocolException(ex);
        }
        this.runStreamCipher(false, engine);
    }
    
    private String getHashName(final int hashIndex) {
        final int algorithmCode = this.getKeyAlgorithmCode();
        // Codes 3 and 4 with deterministicSign ignore hashIndex and use SHA512 and SHAKE256
        // respectively.
        if (algorithmCode == 3 && this.isDeterministicSign()) {
            return "SHA512";
        }
        if (algorithmCode == 4 && this.isDeterministicSign()) {
            return "SHAKE256";
        }
        switch (hashIndex) {
            case 0: {
                return "SHA1";
            }
            case 1: {
                return "SHA224";
            }
            case 2: {
                return "SHA256";
            }
            case 3: {
                return "SHA384";
            }
            case 4: {
                return "SHA512";
            }
            case 5: {
                return "MD2";
            }
            case 6: {
                return "MD4";
            }
            case 7: {
                return "MD5";
            }
            case 8: {
                return "MD5SHA1";
            }
            case 9: {
                return "RIPEMD160";
            }
            // Indices outside 0 to 9 give an empty name.
            default: {
                return "";
            }
        }
    }
    
    private int getKeyAlgorithmCode(final String algorithmName) {
        final int algorithmCode = AsymmetricKey.getAlgorithmCode(algorithmName);
        // AsymmetricKey returns -1 for an unknown name, which becomes error 101 here.
        if (algorithmCode == -1) {
            throw new ProtocolException(101, "Invalid key algorithm.");
        }
        return algorithmCode;
    }
    
    /**
     * Codes 3 and 5 map to curve25519, and 4 and 6 to curve448. Other codes are resolved by AsymmetricKey.
     */
    private String getCurve() {
        final int algorithmCode = this.getKeyAlgorithmCode();
        if (algorithmCode == 3 || algorithmCode == 5) {
            return "curve25519";
        }
        if (algorithmCode == 4 || algorithmCode == 6) {
            return "curve448";
        }
        return AsymmetricKey.getCurveName(algorithmCode);
    }
    
    private void setBufferFromHex(final String value, final TextBuffer bufferWriter) {
        bufferWriter.setString(value);
        // The test is for alphanumeric characters, not hex digits. A value like "ab12" is decoded,
        // while an empty or one-character value, or one starting with a symbol, stays as literal
        // text.
        if (bufferWriter.length() >= 2 && StringUtil2.isAlphanumeric(bufferWriter.charAt(0)) && StringUtil2.isAlphanumeric(bufferWriter.charAt(1))) {
            bufferWriter.clear();
            StringUtil2.writeHexDecoded(value, bufferWriter);
        }
    }
    
    private boolean isEcKey() {
        final int algorithmCode = this.getKeyAlgorithmCode();
        // True only for codes 3 and 4; getCurve maps codes 5 and 6 to the same curves, but they
        // return false here.
        return algorithmCode == 3 || algorithmCode == 4;
    }
    
    private boolean usesRandomNonce() {
        // Decides between the stream and buffer paths in sign and verify; deterministic signing
        // with codes 3 and 4 takes the buffer path.
        return this.isEcKey() && !this.isDeterministicSign();
    }
    
    void checkFips() {
        // Reads a static SettingsBase flag, so the setting applies to every instance at once.
        if (SettingsBase.useFipsCompliantApi) {
            throw new ProtocolException("FIPS does not support this algorithm.");
        }
    }
    
    public void addProgress(final long byteCount) {
        if (byteCount <= 0L) {
            return;
        }
        this.processedBytes += byteCount;
        int percent = -1;
        if (this.totalBytes > 0L) {
            // Example: 250 of 1000 bytes gives 25. Because available() can underestimate, 1500 of
            // 1000 would give 150, which is capped to 100. With totalBytes 0 or -1 the listener
            // receives -1.
            percent = (int)(this.processedBytes * 100L / this.totalBytes);
            if (percent > 100) {
                percent = 100;
            }
        }
        this.reportProgress(this.processedBytes, percent);
    }
    
    @Override
    public void onError(final int code, final String message) {
        // Errors reach the listener through onMessage; without a listener they are dropped.
        if (this.listener != null) {
            this.listener.onMessage(code, message);
        }
    }
    
    public void reportProgress(final long processedCount, final int percent) {
        if (this.listener != null) {
            this.listener.onProgress(processedCount, percent);
        }
    }
    
    private void runStreamCipher(final boolean encrypt, final EciesCipher eciesCipher) {
        final TextBuffer bufferWriter = new TextBuffer();
        final TextBuffer bufferWriter2 = new TextBuffer();
        try {
            int mode = this.mode;
            // Only the value handed to init changes; the mode 2 test below reads the field.
            if (this.useAesGcm && this.mode == 0) {
                mode = 3;
            }
            this.openStreams();
            // Resolved after openStreams, so an unsupported KDF still closes the streams through
            // finally.
            final int kdfType = this.getKdfType();
            eciesCipher.init(this.secretBuf.getBytes(), this.encryptionKeySize, this.hmacKeySize, mode, this.keyType, this.macIndex, this.hmacOptionalInfo.getBytes(), kdfType, this.kdfOptionalInfo.getBytes(), false, encrypt, this.useEciesOldKdf, this.aesGcmAllZeroIv);
            // Mode 2 reads the whole input and makes one encryptData or decryptData call.
            if (this.mode == 2) {
                StringUtil2.readStreamInto(this.inputStream, bufferWriter2);
                if (encrypt) {
                    this.writeOutput(eciesCipher.encryptData(bufferWriter2.getBytes()), this.base64Enabled, this.outputStream);
                }
                else {
                    // Encoded ciphertext is decoded as a whole before decrypting.
                    if (this.base64Enabled) {
                        bufferWriter.append(bufferWriter2);
                        bufferWriter2.clear();
                        StringUtil2.writeHexDecoded(bufferWriter.getString(), bufferWriter2);
                    }
                    this.writeOutput(eciesCipher.decryptData(bufferWriter2.getBytes()), false, this.outputStream);
                }
            }
            else {
                // Other modes stream in 262144-byte chunks and write each piece of output as soon
                // as the cipher returns it.
                bufferWriter2.allocate(262144);
                final byte[] buffer = bufferWriter2.getBytes();
                int bytesRead;
                do {
                    bytesRead = this.inputStream.read(buffer);
                    if (bytesRead > 0) {
                        if (encrypt) {
                            this.writeOutput(eciesCipher.updateEncrypt(buffer, 0, bytesRead), this.base64Enabled, this.outputStream);
                        }
                        else {
                            byte[] cipherInput = buffer;
                            // Each chunk goes through StringUtil2.writeBytes, and updateDecrypt
                            // receives that result with its own length.
                            if (this.base64Enabled) {
                                bufferWriter.clear();
                                StringUtil2.writeBytes(buffer, 0, bytesRead, bufferWriter);
                                cipherInput = bufferWriter.getBytes();
                                bytesRead = bufferWriter.length();
                            }
                            this.writeOutput(eciesCipher.updateDecrypt(cipherInput, 0, bytesRead), false, this.outputStream);
                        }
                    }
                } while (bytesRead > 0);
                byte[] data;
                if (encrypt) {
                    data = eciesCipher.finishEncrypt();
                }
                else {
                    data = eciesCipher.finishDecrypt();
                }
                // Only encryption output is encoded; decrypted bytes are always written raw.
                this.writeOutput(data, encrypt && this.base64Enabled, this.outputStream);
            }
        }
        catch (IOException ex) {
            throw new ProtocolException(104, "An I/O exception has occurred: " + ProtocolException.describe(ex));
        }
        catch (CryptoException ex2) {
            throw new ProtocolException(ex2);
        }
        finally {
            this.closeStreams();
        }
    }
    
    private void writeOutput(final byte[] data, final boolean encode, final OutputStream outputStream) throws IOException {
        // Each call encodes its own piece, so chunked encryption output is a sequence of
        // separately encoded pieces.
        if (encode) {
            final TextBuffer bufferWriter = new TextBuffer();
            StringUtil2.writeEncodedBytes(data, data.length, bufferWriter);
            outputStream.write(bufferWriter.getBytes(), 0, bufferWriter.length());
        }
        else {
            outputStream.write(data, 0, data.length);
        }
    }
}
