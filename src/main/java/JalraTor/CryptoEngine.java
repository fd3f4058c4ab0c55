/*
 * Performs RSA encryption, decryption, signing and verification on data from a caller stream, a
 * file or a byte array. Results go to a caller stream, a file, or an in-memory buffer exposed by
 * getOutputBytes. Properties and processConfig set the options. Each operation loads a key into
 * the shared CryptoFacade, opens the streams, processes the data and closes the streams in a
 * finally block. Keys come from a KeyList when it has entries and otherwise from a certificate.
 * Signing and verification normally hash the input into hashValue and then sign that hash, but
 * with the FIPS setting and PSS both on they stream the input to the facade instead.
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

public class CryptoEngine extends SettingsBase {
	/**
	 * Holds the RSA key loaded by the last prepare step; cleared by initialize and replaced when
	 * the FIPS setting changes.
	 */
	private CryptoFacade engine;
	private KeyList keys;
	private KeyList recipientKeys;
	private KeyList signerKeys;
	protected BinaryBuffer inputBuffer;
	/**
	 * Output of sign and input to verify; holds encoded text instead of raw bytes when HashData is
	 * set.
	 */
	private TextBuffer signature;
	/**
	 * Digest to sign or verify, either computed by prepareHash or set by the caller; holds encoded
	 * text when HashData is set.
	 */
	private TextBuffer hashValue;
	/**
	 * Numeric id that StringUtil2.hashAlgorithmName turns into a name for every hash, sign,
	 * verify, encrypt and decrypt call.
	 */
	private int hashAlgorithm;
	private Certificate2 key;
	private Certificate2 signerCert;
	private Certificate2 recipientCert;
	private EventSink2 listener;
	protected InputStream input;
	private OutputStream output;
	private TextBuffer inputFile;
	private TextBuffer outputFile;
	private BinaryBuffer inputBytes;
	private TextBuffer outputBytes;
	/**
	 * Set by openStreams from available(). It is -1 when that call fails and 0 before any open; in
	 * both cases updateProgress reports -1 percent.
	 */
	private long inputLength;
	private long processedBytes;
	private boolean overwrite;
	private boolean hashData;
	private boolean useOAEP;
	private int keySize;
	/**
	 * Passed unchanged to the facade for PSS signing and verification; initialize leaves it alone,
	 * so it keeps its value across reset.
	 */
	private int saltLength;
	private boolean usePSS;
	private boolean checkDigestInfo;
	private TextBuffer oaepParams;
	private TextBuffer mgf1HashAlgorithm;
	/**
	 * Decided per operation by openStreams: true for streams it opened itself, otherwise the
	 * matching AfterProcessing setting for streams the caller supplied.
	 */
	private boolean closeInput;
	private boolean closeOutput;
	private boolean closeInputAfterProcessing;
	private boolean closeOutputAfterProcessing;

	/**
	 * The listener is kept only if it implements EventSink2; any other object leaves errors and
	 * progress unreported. initialize runs only after every buffer, key list and the engine exist,
	 * because it clears all of them. Defaults set here, such as key size 1024, salt length -1 and
	 * SHA256 for MGF1, survive reset because initialize does not touch them.
	 */
	public CryptoEngine(final Object listener, final Object syncObject) {
		super(syncObject);
		this.keys = new KeyList();
		this.recipientKeys = new KeyList();
		this.signerKeys = new KeyList();
		this.inputBuffer =  new BinaryBuffer();
		this.signature = new TextBuffer();
		this.hashValue = new TextBuffer();
		this.key = null;
		this.signerCert = null;
		this.recipientCert = null;
		this.listener = null;
		this.input = null;
		this.output = null;
		this.inputFile = new TextBuffer();
		this.outputFile = new TextBuffer();
		this.inputBytes = new BinaryBuffer();
		this.outputBytes = new TextBuffer();
		this.useOAEP = false;
		this.oaepParams = new TextBuffer();
		this.mgf1HashAlgorithm = new TextBuffer();
		this.closeInput = false;
		this.closeOutput = false;
		if (listener instanceof EventSink2) {
			this.listener = (EventSink2)listener;
		}
		this.keySize = 1024;
		this.engine = new CryptoFacade();
		this.saltLength = -1;
		this.checkDigestInfo = true;
		this.closeInputAfterProcessing = true;
		this.closeOutputAfterProcessing = true;
		this.initialize();
		this.mgf1HashAlgorithm.setString("SHA256");
	}

	public byte[] getHashValue() {
		return this.hashValue.getBytes();
	}

	/**
	 * Clears every input source, so prepareHash finds no input and uses this value as given
	 * instead of recomputing it.
	 */
	public void setHashValue(final byte[] value) {
		this.input = null;
		this.inputBytes.clear();
		this.inputFile.clear();
		this.hashValue.setBytes(value);
	}

	public byte[] getSignature() {
		return this.signature.getBytes();
	}

	public void setSignature(final byte[] value) {
		this.signature.setBytes(value);
	}

	public int getHashAlgorithm() {
		return this.hashAlgorithm;
	}

	public void setHashAlgorithm(final int value) {
		this.hashAlgorithm = value;
	}

	public boolean isUseOAEP() {
		return this.useOAEP;
	}

	public void setUseOAEP(final boolean value) {
		this.useOAEP = value;
	}

	public boolean isUsePSS() {
		return this.usePSS;
	}

	public void setUsePSS(final boolean value) {
		this.usePSS = value;
	}

	public byte[] getInputBytes() {
		return this.inputBytes.getBytes();
	}

	/**
	 * Clears any earlier hash, which belonged to the previous input, before taking the new bytes.
	 */
	public void setInputBytes(final byte[] value) {
		this.hashValue.clear();
		this.inputBytes.insertBytes(value);
	}

	public byte[] getOutputBytes() {
		return this.outputBytes.getBytes();
	}

	public String getInputFile() {
		return this.inputFile.getString();
	}

	public void setInputFile(final String value) {
		this.hashValue.clear();
		this.inputFile.setString(value);
	}

	public String getOutputFile() {
		return this.outputFile.getString();
	}

	public void setOutputFile(final String value) {
		this.outputFile.setString(value);
	}

	public boolean isOverwrite() {
		return this.overwrite;
	}

	public void setOverwrite(final boolean value) {
		this.overwrite = value;
	}

	public boolean isHashData() {
		return this.hashData;
	}

	public void setHashData(final boolean value) {
		this.hashData = value;
	}

	public String getMgf1HashAlgorithm() {
		return this.mgf1HashAlgorithm.getString();
	}

	public void setMgf1HashAlgorithm(final String value) {
		this.mgf1HashAlgorithm.setString(value);
	}

	public String getOaepParams() {
		return this.oaepParams.getString();
	}

	public void setOaepParams(final String value) {
		this.oaepParams.setString(value);
	}

	public void setKey(final Certificate2 value) {
		this.key = value;
	}

	public Certificate2 getKey() {
		return this.key;
	}

	public void setSignerCert(final Certificate2 value) {
		this.signerCert = value;
	}

	public Certificate2 getSignerCert() {
		return this.signerCert;
	}

	public void setRecipientCert(final Certificate2 value) {
		this.recipientCert = value;
	}

	public Certificate2 getRecipientCert() {
		return this.recipientCert;
	}

	public KeyList getKeys() {
		return this.keys;
	}

	public void setKeys(final KeyList value) {
		this.keys = value;
	}

	public KeyList getSignerKeys() {
		return this.signerKeys;
	}

	public void setSignerKeys(final KeyList value) {
		this.signerKeys = value;
	}

	public KeyList getRecipientKeys() {
		return this.recipientKeys;
	}

	public void setRecipientKeys(final KeyList value) {
		this.recipientKeys = value;
	}

	/**
	 * A recognized name is stored when the property is not a query and returned as a string when
	 * it is; a store returns "". Unrecognized names, and an attempt to set the read-only
	 * ExchangeAlgorithm or SignatureAlgorithm, fall through to the base class.
	 */
	@Override
	protected String processConfig(final PropertyReader property) throws ProtocolException {
		if (property.hasName("UseOAEP")) {
			if (!property.isQuery()) {
				this.useOAEP = property.getBoolean();
			}
			else {
				return String.valueOf(this.useOAEP);
			}
		}
		else if (property.hasName("UsePSS")) {
			if (!property.isQuery()) {
				this.usePSS = property.getBoolean();
			}
			else {
				return String.valueOf(this.usePSS);
			}
		}
		else if (property.hasName("SaltLength")) {
			if (!property.isQuery()) {
				this.saltLength = property.getInt();
			}
			else {
				return String.valueOf(this.saltLength);
			}
		}
		else if (property.hasName("KeySize")) {
			if (!property.isQuery()) {
				this.keySize = property.getInt();
			}
			else {
				return String.valueOf(this.keySize);
			}
		}
		else if (property.hasName("ExchangeAlgorithm") && property.isQuery()) {
			return "RSA-PKCS1-KeyEx";
		}
		else if (property.hasName("SignatureAlgorithm") && property.isQuery()) {
			return "http://www.w3.org/2000/09/xmldsig#rsa-sha1";
		}
		else if (property.hasName("CloseInputStreamAfterProcessing")) {
			if (!property.isQuery()) {
				this.closeInputAfterProcessing = property.getBoolean();
			}
			else {
				return String.valueOf(this.closeInputAfterProcessing);
			}
		}
		else if (property.hasName("CloseOutputStreamAfterProcessing")) {
			if (!property.isQuery()) {
				this.closeOutputAfterProcessing = property.getBoolean();
			}
			else {
				return String.valueOf(this.closeOutputAfterProcessing);
			}
		}
		else if (property.hasName("KeyFormat")) {
			if (!property.isQuery()) {
				// Applies one key format to all three key lists, while a query reports only the
				// format of keys.
				this.keys.setKeyFormat(property.getInt());
				this.signerKeys.setKeyFormat(property.getInt());
				this.recipientKeys.setKeyFormat(property.getInt());
			}
			else {
				return String.valueOf(this.keys.getKeyFormat());
			}
		}
		else if (property.hasName("UseFIPSCompliantAPI")) {
			if (!property.isQuery()) {
				// Acts only when the value changes. The base class records it, and a new
				// CryptoFacade replaces the engine, which discards any key loaded into the old
				// one.
				if (CryptoEngine.useFipsCompliantApi != property.getBoolean()) {
					super.processConfig(property);
					this.engine = new CryptoFacade();
				}
			}
			else {
				return super.processConfig(property);
			}
		}
		else if (property.hasName("MGF1HashAlgorithm")) {
			if (!property.isQuery()) {
				this.setMgf1HashAlgorithm(property.getString());
			}
			else {
				return String.valueOf(this.getMgf1HashAlgorithm());
			}
		}
		else if (property.hasName("OAEPparams")) {
			if (!property.isQuery()) {
				this.setOaepParams(property.getString());
			}
			else {
				return String.valueOf(this.getOaepParams());
			}
		}
		else {
			if (!property.hasName("CheckDigestInfo")) {
				return super.processConfig(property);
			}
			if (!property.isQuery()) {
				this.checkDigestInfo = property.getBoolean();
			}
			else {
				return String.valueOf(this.checkDigestInfo);
			}
		}
		return "";
	}

	public void generateKey() {
		try {
			// Uses the current keySize, which the KeySize setting changes and every prepare step
			// overwrites from the last loaded modulus. The new key is loaded into the engine and
			// stored in keys, so a later prepareKey picks it up.
			final CryptoKey keyData = CryptoFacade.generateRsaKey(this.keySize);
			this.engine.initRsaKey(keyData);
			this.keys.loadParameters(keyData);
		}
		catch (CryptoException cex) {
			throw new ProtocolException(cex);
		}
	}

	public void reset() {
		this.initialize();
	}

	/**
	 * Reads the whole input into memory and decrypts it in one facade call with the private key
	 * chosen by prepareKey. With HashData the input is first decoded from text, so the result of
	 * an encrypt with HashData can be fed back in. The OAEP label is decoded from OAEPparams only
	 * when OAEP is on and the parameter is non-empty; otherwise oaepLabel stays empty.
	 */
	public void decrypt() {
		final TextBuffer plainText = new TextBuffer();
		final TextBuffer hashData = new TextBuffer();
		final String hashName = StringUtil2.hashAlgorithmName(this.hashAlgorithm);
		final TextBuffer oaepLabel = new TextBuffer();
		if (this.useOAEP && this.oaepParams.length() > 0) {
			StringUtil2.writeHexDecoded(this.oaepParams.getString(), oaepLabel);
		}
		// Runs before openStreams because an exception here falls outside the try block and would
		// otherwise leave freshly opened streams unclosed.
		this.prepareKey();
		this.openStreams();
		try {
			this.readInput(plainText);
			if (this.isHashData()) {
				StringUtil2.writeHexDecoded(plainText.getString(), hashData);
				plainText.setRange(hashData.getBytes(), hashData.length());
				hashData.clear();
			}
			final byte[] crypto = this.engine.rsaDecryptWithPadding(plainText.getBytes(), this.isUseOAEP(), oaepLabel.getBytes(), hashName, this.getMgf1HashAlgorithm());
			hashData.append(crypto);
			this.output.write(hashData.getBytes());
		}
		catch (IOException ex) {
			throw new ProtocolException(104, "An I/O exception has occurred: " + ProtocolException.describe(ex));
		}
		catch (CryptoException ex) {
			throw new ProtocolException(ex);
		}
		finally {
			this.closeStreams();
		}
	}

	/**
	 * Uses the recipient key, taken from recipientKeys or from the public key of the recipient
	 * certificate. All input is read into memory and the result is written in a single write.
	 */
	public void encrypt() {
		final TextBuffer cryptoBytes = new TextBuffer();
		final TextBuffer tmpText = new TextBuffer();
		final String hashName = StringUtil2.hashAlgorithmName(this.hashAlgorithm);
		final TextBuffer oaepLabel = new TextBuffer();
		if (this.useOAEP && this.oaepParams.length() > 0) {
			StringUtil2.writeHexDecoded(this.oaepParams.getString(), oaepLabel);
		}
		this.prepareRecipientOrSignerKey(true);
		this.openStreams();
		try {
			this.readInput(cryptoBytes);
			// With HashData set, the raw bytes returned by rsaCrypt are encoded before they are
			// written, which mirrors the hex decoding done on input in decrypt.
			final byte[] plainText = this.engine.rsaCrypt(cryptoBytes.getBytes(), this.isUseOAEP(), oaepLabel.getBytes(), hashName, this.getMgf1HashAlgorithm());
			tmpText.append(plainText);
			if (this.isHashData()) {
				cryptoBytes.setRange(tmpText.getBytes(), tmpText.length());
				tmpText.clear();
				StringUtil2.writeEncodedBytes(cryptoBytes.getBytes(), cryptoBytes.length(), tmpText);
			}
			this.output.write(tmpText.getBytes());
		}
		catch (IOException ex) {
			throw new ProtocolException(104, "An I/O exception has occurred: " + ProtocolException.describe(ex));
		}
		catch (CryptoException cryptoEx) {
			throw new ProtocolException(cryptoEx);
		}
		finally {
			this.closeStreams();
		}
	}

	/**
	 * The streaming path is taken only when both the FIPS setting and PSS are on. Otherwise
	 * prepareHash either hashes the input into hashValue or keeps a hash the caller set, and
	 * signHash signs that hash into signature.
	 */
	public void sign() {
		if (SettingsBase.useFipsCompliantApi && this.usePSS) {
			this.processSignature(true);
		}
		else {
			this.prepareHash();
			this.signHash();
		}
	}

	/**
	 * Mirrors sign, but uses the signer key and needs signature to be set first; the facade's
	 * verification result is returned.
	 */
	public boolean verify() {
		if (SettingsBase.useFipsCompliantApi && this.usePSS) {
			return this.processSignature(false);
		}
		this.prepareHash();
		return this.verifyHash();
	}

	public void setInputStream(final InputStream stream) {
		this.hashValue.clear();
		this.input = stream;
	}

	public void setOutputStream(final OutputStream stream) {
		this.output = stream;
	}

	/**
	 * Resets per-operation data and some options, but not keySize, saltLength, the MGF1 hash, OAEP
	 * params, checkDigestInfo or the stream-closing settings. hashAlgorithm returns to its default
	 * of 2. closeStreams closes only streams that the last openStreams marked for closing.
	 */
	protected void initialize() throws ProtocolException {
		this.engine.resetEngine();
		this.inputBuffer.clear();
		this.keys.reset();
		this.recipientKeys.reset();
		this.signerKeys.reset();
		this.hashValue.clear();
		this.signature.clear();
		this.inputBytes.clear();
		this.outputBytes.clear();
		this.inputFile.clear();
		this.outputFile.clear();
		this.closeStreams();
		this.hashAlgorithm = 2;
		this.useOAEP = false;
		this.overwrite = false;
		this.hashData = false;
		this.usePSS = false;
		this.inputLength = 0L;
		this.processedBytes = 0L;
	}

	/**
	 * Entries in keys take precedence; the key certificate is used only when keys is empty, and
	 * its private key is extracted. keySize is then recomputed by rounding the modulus byte length
	 * to the nearest multiple of 8 and converting it to bits: a 129-byte modulus gives (129+4)/8 =
	 * 16, and 16*8*8 = 1024; a 257-byte modulus gives 2048.
	 */
	private void prepareKey() {
		final boolean specifiedKey = this.key != null;
		if (this.keys.isEmpty() && !specifiedKey) {
			throw new ProtocolException(102, "No Key specified.");
		}
		CryptoKey keyData = new CryptoKey();
		if (specifiedKey && this.keys.isEmpty()) {
			keyData = this.convertCertificate(this.key, false);
		}
		else {
			this.keys.storeParameters(keyData);
		}
		try {
			this.engine.initRsaKey(keyData);
		}
		catch (CryptoException cex) {
			throw new ProtocolException(cex);
		}
		this.keySize = (keyData.modulus.length + 4) / 8 * 8 * 8;
	}

	/**
	 * The flag selects recipient material for encryption or signer material for verification. A
	 * certificate is used only when the matching list is empty, and its public key is extracted.
	 * If both the list and the certificate are missing, error 102 names RecipientKey or SignerKey.
	 */
	private void prepareRecipientOrSignerKey(final boolean prepareEncryptionKey) {
		final boolean signerCertPresent = this.signerCert != null;
		final boolean recipientCertPresent = this.recipientCert != null;
		if (prepareEncryptionKey && this.recipientKeys.isEmpty() && !recipientCertPresent) {
			throw new ProtocolException(102, "No RecipientKey specified.");
		}
		if (!prepareEncryptionKey && this.signerKeys.isEmpty() && !signerCertPresent) {
			throw new ProtocolException(102, "No SignerKey specified.");
		}
		CryptoKey keyData = new CryptoKey();
		if (prepareEncryptionKey) {
			if (recipientCertPresent && this.recipientKeys.isEmpty()) {
				keyData = this.convertCertificate(this.recipientCert, true);
			}
			else {
				this.recipientKeys.storeParameters(keyData);
			}
		}
		else if (signerCertPresent && this.signerKeys.isEmpty()) {
			keyData = this.convertCertificate(this.signerCert, true);
		}
		else {
			this.signerKeys.storeParameters(keyData);
		}
		try {
			this.engine.initRsaKey(keyData);
		}
		catch (CryptoException cex) {
			throw new ProtocolException(cex);
		}
		this.keySize = (keyData.modulus.length + 4) / 8 * 8 * 8;
	}

	/**
	 * An empty inputBytes counts as no input. With no input, a caller-set hashValue is used
	 * unchanged and only its absence raises error 113. With input, the digest is recomputed over
	 * it and overwrites hashValue. With HashData the digest is stored encoded, and signHash and
	 * verifyHash decode it again.
	 */
	private void prepareHash() {
		if (this.inputFile.length() <= 0 && this.inputBytes.length() <= 0 && this.input == null) {
			if (this.hashValue.length() <= 0) {
				throw new ProtocolException(113, "Input data or HashValue must be specified.");
			}
		}
		else {
			this.computeHash(this.hashValue);
			if (this.hashData) {
				final TextBuffer tmpText = new TextBuffer();
				StringUtil2.writeEncodedBytes(this.hashValue.getBytes(), this.hashValue.length(), tmpText);
				this.hashValue.setRange(tmpText.getBytes(), tmpText.length());
			}
		}
	}

	/**
	 * When signing, the whole input is streamed to the facade with the private key and the
	 * signature is stored, encoded when HashData is set; the false returned carries no result and
	 * sign ignores it. When verifying, the signer key checks signature against the input, decoding
	 * the signature first under HashData. Unlike the hash path, a preset hashValue is not accepted
	 * here and input data is required.
	 */
	private boolean processSignature(final boolean create) {
		final String hashName = StringUtil2.hashAlgorithmName(this.hashAlgorithm);
		if (create) {
			this.prepareKey();
			this.signature.clear();
		}
		else {
			this.prepareRecipientOrSignerKey(false);
			if (this.signature.length() <= 0) {
				throw new ProtocolException(124, "Signature must be specified.");
			}
		}
		if (this.inputFile.length() <= 0 && this.inputBytes.length() <= 0 && this.input == null) {
			throw new ProtocolException(113, "Input data must be specified.");
		}
		this.openStreams();
		try {
			if (create) {
				final byte[] signatureValue = this.engine.rsaSignStream(this.input, hashName, this.usePSS, this.saltLength);
				if (this.hashData) {
					final byte[] encodedSignature = ByteUtil.encode(signatureValue);
					this.signature.setBytes(encodedSignature);
				}
				else {
					this.signature.setBytes(signatureValue);
				}
				return false;
			}
			else if (this.hashData) {
				final byte[] preparedSignature = ByteUtil.decode(this.signature.getString());
				return this.engine.rsaVerifyStream(preparedSignature, this.input, hashName, this.usePSS, this.saltLength);
			}
			return this.engine.rsaVerifyStream(this.signature.getBytes(), this.input, hashName, this.usePSS, this.saltLength);
		}
		catch (CryptoException ex) {
			throw new ProtocolException(ex);
		}
		finally {
			this.closeStreams();
		}
	}

	/**
	 * Any exception from key extraction or the key check is reported as error 121, and the
	 * original cause is not passed on.
	 */
	private CryptoKey convertCertificate(final Certificate2 certificate, final boolean publicKey) {
		try {
			final CryptoKey result = (CryptoKey)CertificateUtil.extractKey(certificate, publicKey);
			CryptoUtils.checkKey(result);
			return result;
		}
		catch (Exception ex) {
			throw new ProtocolException(121, "The specified certificate is not suitable for this operation.");
		}
	}

	/**
	 * Input is taken from the caller stream first, then inputFile, then inputBytes, even when
	 * inputBytes is empty. Output goes to the caller stream, then outputFile, then a new in-memory
	 * buffer. The overwrite check runs before anything is opened, so an existing file with
	 * Overwrite off fails without opening streams.
	 */
	private void openStreams() {
		this.processedBytes = 0L;
		this.inputLength = 0L;
		if (this.output == null && this.outputFile.length() > 0 && !this.overwrite && StringUtil2.fileExists(this.outputFile.getString())) {
			throw new ProtocolException(111, "OutputFile already exists and Overwrite is False.");
		}
		this.closeOutput = false;
		this.closeInput = false;
		if (this.input == null) {
			this.closeInput = true;
			if (this.inputFile.length() > 0) {
				try {
					this.input = new FileInputStream(this.inputFile.getString());
				}
				catch (FileNotFoundException ex) {
					throw new ProtocolException(305, "An I/O exception has occurred: " + ProtocolException.describe(ex));
				}
			}
			else {
				this.input = new ByteArrayInputStream(this.inputBytes.getBytes());
			}
		}
		else {
			// A caller stream is closed afterwards only when CloseInputStreamAfterProcessing is
			// true; otherwise it stays set, and the next operation reads on from its current
			// position.
			this.closeInput = this.closeInputAfterProcessing;
		}
		try {
			this.inputLength = this.input.available();
		}
		catch (Exception ex2) {
			this.inputLength = -1L;
		}
		if (this.output == null) {
			this.closeOutput = true;
			if (this.outputFile.length() > 0) {
				try {
					this.output = new FileOutputStream(this.outputFile.getString());
				}
				catch (FileNotFoundException ex) {
					// Callers invoke openStreams before entering their try blocks, so this is the
					// only place the input opened above gets closed when the output file cannot be
					// created.
					this.closeStreams();
					throw new ProtocolException(306, "An I/O exception has occurred: " + ProtocolException.describe(ex));
				}
			}
			else {
				this.output = new ByteArrayOutputStream();
			}
		}
		else {
			this.closeOutput = this.closeOutputAfterProcessing;
		}
	}

	/**
	 * Forwards the code and message to the listener as an event; without a listener the error is
	 * not reported here.
	 */
	@Override
	public void onError(final int code, final String message) {
		if (this.listener != null) {
			this.listener.onEvent(code, message);
		}
	}

	/**
	 * Copies an in-memory output into outputBytes before closing it, so getOutputBytes returns the
	 * result. Streams closed here are set to null, so the next openStreams reopens from the file
	 * or byte array. An IOException during close becomes error 304.
	 */
	private void closeStreams() {
		try {
			if (this.closeInput && this.input != null) {
				this.input.close();
				this.input = null;
			}
			if (this.closeOutput && this.output != null) {
				if (this.output instanceof ByteArrayOutputStream) {
					this.outputBytes.setBytes(((ByteArrayOutputStream)this.output).toByteArray());
				}
				this.output.close();
				this.output = null;
			}
		}
		catch (IOException ex) {
			throw new ProtocolException(304, "Error writing data.");
		}
	}

	/**
	 * Uses its own CryptoFacade, so the key loaded into engine is left untouched. Input is read in
	 * 256 KiB chunks, with progress reported for each chunk, until read returns 0 or -1. The
	 * closing zero-length update with its flag set to true comes before getDigest reads the
	 * result.
	 */
	private void computeHash(final TextBuffer digest) {
		final String hashName = StringUtil2.hashAlgorithmName(this.hashAlgorithm);
		final byte[] inputBuffer = new byte[262144];
		int bytesRead = 0;
		final CryptoFacade hash = new CryptoFacade();
		this.openStreams();
		try {
			hash.initHash(hashName);
			do {
				bytesRead = this.input.read(inputBuffer);
				if (bytesRead > 0) {
					hash.updateHashRange(inputBuffer, 0, bytesRead, false);
				}
				this.updateProgress(bytesRead);
			} while (bytesRead > 0);
			hash.updateHashRange(CryptoEngine.EMPTY_BYTES, 0, 0, true);
			final byte[] result = hash.getDigest();
			digest.setBytes(result);
		}
		catch (IOException ex) {
			throw new ProtocolException(104, "An I/O exception has occurred: " + ProtocolException.describe(ex));
		}
		catch (CryptoException ex) {
			throw new ProtocolException(106, ProtocolException.describe(ex));
		}
		finally {
			this.closeStreams();
		}
	}

	/**
	 * Signs with the key chosen by prepareKey. With HashData the stored hash is decoded, signed,
	 * and the signature encoded into signature; otherwise raw bytes are used both ways. The hash
	 * name is passed for both hash parameters of the facade call.
	 */
	private void signHash() {
		final String hashName = StringUtil2.hashAlgorithmName(this.hashAlgorithm);
		this.prepareKey();
		this.signature.clear();
		try {
			if (this.isHashData()) {
				final TextBuffer signatureBuffer = new TextBuffer();
				final TextBuffer decodedHash = new TextBuffer();
				StringUtil2.writeHexDecoded(this.hashValue.getString(), decodedHash);
				final byte[] signatureValue = this.engine.rsaSignWithPadding(decodedHash.getBytes(), hashName, this.usePSS, hashName, this.saltLength);
				signatureBuffer.setBytes(signatureValue);
				StringUtil2.writeEncodedBytes(signatureBuffer.getBytes(), signatureBuffer.length(), this.signature);
			}
			else {
				final byte[] signatureValue = this.engine.rsaSignWithPadding(this.hashValue.getBytes(), hashName, this.usePSS, hashName, this.saltLength);
				this.signature.setBytes(signatureValue);
			}
		}
		catch (CryptoException ex) {
			throw new ProtocolException(ex);
		}
	}

	/**
	 * Uses the signer key and raises error 124 when no signature is set. With HashData both
	 * signature and hash are decoded from text first. checkDigestInfo, true unless changed through
	 * CheckDigestInfo, is passed through to the facade.
	 */
	private boolean verifyHash() {
		final String hashName = StringUtil2.hashAlgorithmName(this.hashAlgorithm);
		final TextBuffer hash = new TextBuffer();
		final TextBuffer sig = new TextBuffer();
		this.prepareRecipientOrSignerKey(false);
		if (this.signature.length() <= 0) {
			throw new ProtocolException(124, "HashSignature must be specified.");
		}
		if (this.hashData) {
			StringUtil2.writeHexDecoded(this.signature.getString(), sig);
			StringUtil2.writeHexDecoded(this.hashValue.getString(), hash);
		}
		else {
			hash.setRange(this.hashValue.getBytes(), this.hashValue.length());
			sig.setRange(this.signature.getBytes(), this.signature.length());
		}
		try {
			return this.engine.rsaVerifyWithPadding(sig.getBytes(), hash.getBytes(), hashName, this.usePSS, hashName, this.saltLength, this.checkDigestInfo);
		}
		catch (CryptoException ex) {
			throw new ProtocolException(ex);
		}
	}

	/**
	 * Reads the whole stream into buffer in 256 KiB chunks, stopping at the first read that
	 * returns 0 or -1; unlike computeHash it reports no progress.
	 */
	private void readInput(final TextBuffer buffer) throws IOException {
		final byte[] theBytes = new byte[262144];
		int read = 0;
		do {
			read = this.input.read(theBytes);
			if (read > 0) {
				buffer.appendRange(theBytes, read);
			}
		} while (read > 0);
	}

	/**
	 * Non-positive deltas, such as the final -1 from read, are ignored. Percent is
	 * processedBytes*100/inputLength capped at 100, or -1 when the length is unknown; e.g. 65536
	 * of 262144 bytes gives 6553600/262144 = 25.
	 */
	public void updateProgress(final long delta) {
		if (delta <= 0L) {
			return;
		}
		this.processedBytes += delta;
		int percentComplete = -1;
		if (this.inputLength > 0L) {
			percentComplete = (int)(this.processedBytes * 100L / this.inputLength);
			if (percentComplete > 100) {
				percentComplete = 100;
			}
		}
		this.reportProgress(this.processedBytes, percentComplete);
	}

	/**
	 * Passes the running byte count and percentage to the listener; nothing is reported without
	 * one.
	 */
	public void reportProgress(final long count, final int percentage) {
		if (this.listener != null) {
			this.listener.onCount(count, percentage);
		}
	}
}
