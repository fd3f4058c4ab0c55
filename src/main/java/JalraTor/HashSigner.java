package JalraTor;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class HashSigner extends SettingsBase {
  /**
   * This is the crypto Engine that performs the operations.
   */
  private CryptoFacade cryptoFacade;

  /**
   * The key used to sign a hash.
   */
  private DsaKeyHolder key = new DsaKeyHolder();

  /**
   * The key used to verify a hash signature.
   */
  private DsaKeyHolder signerKey = new DsaKeyHolder();

  /**
   * The signature format passed to the signing engine (HashSignatureFormat).
   */
  private int signatureFormat;

  /**
   * The hash value to sign or verify.
   */
  private TextBuffer hashValue = new TextBuffer();

  /**
   * The hash signature, or the hash signature to verify.
   */
  private TextBuffer hashSignature = new TextBuffer();

  /**
   * The hash method to be used.
   */
  private int hashAlgorithm;

  /**
   * Whether the data is Base64 encoded.
   */
  private boolean base64Encoded;

  private Certificate2 certificate = null;

  private Certificate2 signerCertificate = null;

  private ProgressListener2 listener = null;

  /**
   * This can be provided when hashing a large input.
   */
  protected InputStream inputStream = null;

  /**
   * The input data to be hashed (only used if InputFile is empty and
   * InputStream is not set).
   */
  protected BinaryBuffer inputData = new BinaryBuffer();

  /**
   * The input file, opened if there is no inputStream to be hashed.
   */
  protected TextBuffer inputFile = new TextBuffer();

  private long inputLength;

  private long bytesProcessed;

  private int keySize;

  private boolean ownsStream = false;

  private boolean closeInputStream;

  /**
   * Progress and error events go to providerControl only when it implements ProgressListener2.
   */
  public HashSigner(Object providerControl, Object connectionContext) {
    super(connectionContext);
    if (providerControl instanceof ProgressListener2) {
      this.listener = (ProgressListener2) providerControl;
    }
    // Defaults: 1024-bit keys, signature format 0, caller streams closed after processing.
    keySize = 1024;
    signatureFormat = 0;
    closeInputStream = true;

    cryptoFacade = new CryptoFacade();
    clearState();
  }

  /**
   * Gets the hash of the input to be signed
   */
  public byte[] getHashValue() {
    return hashValue.getBytes();
  }

  /**
   * Sets the hash of the input to be signed
   */
  public void setHashValue(byte[] value) {
    // Setting a hash directly drops every input source so prepareHashValue uses this value instead
    // of rehashing.
    inputStream = null;
    inputData.clear();
    inputFile.clear();
    hashValue.set(value);
  }

  /**
   * Gets the resulting signature
   */
  public byte[] getHashSignature() {
    return hashSignature.getBytes();
  }

  /**
   * Sets the resulting signature
   */
  public void setHashSignature(byte[] signature) {
    hashSignature.set(signature);
  }

  /**
   * Gets the signature hash algorithm: 0 = SHA1 1 = SHA224 2 = SHA256
   * 3 = SHA384 4 = SHA512 5 = RIPEMD160 6 = MD2 7 = MD5 8 = MD5SHA1
   */
  public int getHashAlgorithm() {
    return hashAlgorithm;
  }

  /**
   * Sets the signature hash algorithm: 0 = SHA1 1 = SHA224 2 = SHA256
   * 3 = SHA384 4 = SHA512 5 = RIPEMD160 6 = MD2 7 = MD5 8 = MD5SHA1
   */
  public void setHashAlgorithm(int value) {
    hashAlgorithm = value;
  }

  /**
   * Gets the input data
   */
  public byte[] getInputData() {
    return inputData.getBytes();
  }

  /**
   * Sets the input data
   */
  public void setInputData(byte[] value) {
    // Setting input clears any stored hash so the next sign or verify hashes the new input.
    hashValue.clear();
    inputData.insertBytes(value);
  }

  /**
   * Gets the 'InputFile' parameter.
   */
  public String getInputFile() {
    return inputFile.getString();
  }

  /**
   * Sets the 'InputFile' parameter.
   */
  public void setInputFile(String inputFile) {
    hashValue.clear();
    this.inputFile.set(inputFile);
  }

  /**
   * Gets a Value Indicating whether the hash value is Base64 encoded.
   */
  public boolean isBase64Encoded() {
    return base64Encoded;
  }

  /**
   * Sets a Value Indicating whether the hash value is Base64 encoded.
   */
  public void setBase64Encoded(boolean base64Encoded) {
    this.base64Encoded = base64Encoded;
  }

  /**
   * Gets the key for this Signer, if available.
   */
  public DsaKeyHolder getKey() {
    return key;
  }

  /**
   * Sets the key for this Signer, if available.
   */
  public void setKey(DsaKeyHolder key) {
    this.key = key;
  }

  /**
   * Gets the key used to verify another signer's signature.
   */
  public DsaKeyHolder getSignerKey() {
    return signerKey;
  }

  /**
   * Sets the key used to verify another signer's signature.
   */
  public void setSignerKey(DsaKeyHolder signerKey) {
    this.signerKey = signerKey;
  }

  /**
   * Sets the certificate whose key is used for signing when no Key is set.
   */
  public void setCertificate(Certificate2 certificate) {
    this.certificate = certificate;
  }

  /**
   * Gets the certificate whose key is used for signing when no Key is set.
   */
  public Certificate2 getCertificate() {
    return certificate;
  }

  /**
   * Sets the certificate whose key is used for verifying when no SignerKey is
   * set.
   */
  public void setSignerCertificate(Certificate2 signerCertificate) {
    this.signerCertificate = signerCertificate;
  }

  /**
   * Gets the certificate of the signer.
   */
  public Certificate2 getSignerCertificate() {
    return signerCertificate;
  }

  @Override
  protected String processConfig(PropertyReader param) throws ProtocolException {
    if (param.hasName("ExchangeAlgorithm")) {
      if (param.isQuery())
        return "";
    } else if (param.hasName("KeySize")) {
      if (param.isQuery())
        return "" + keySize;
      keySize = param.intValue();
    } else if (param.hasName("SignatureAlgorithm")) {
      if (param.isQuery())
        return "http://www.w3.org/2000/09/xmldsig#dsa-sha1";
    } else if (param.hasName("CloseInputStreamAfterProcessing")) {
      if (param.isQuery())
        return "" + closeInputStream;
      closeInputStream = param.booleanValue();
    } else if (param.hasName("KeyFormat")) {
      if (param.isQuery())
        return "" + key.getKeyFormat();
      // Both keys share one format so a format set before signing also applies to verification.
      key.setKeyFormat(param.intValue());
      signerKey.setKeyFormat(param.intValue());
    } else if (param.hasName("UseFIPSCompliantAPI")) {
      if (param.isQuery())
        return super.processConfig(param);
      // The crypto engine is rebuilt only when the FIPS setting actually changes, which discards
      // any loaded key.
      if (useFipsCompliantApi != param.booleanValue()) {
        super.processConfig(param);
        cryptoFacade = new CryptoFacade();
      }
    } else if (param.hasName("HashSignatureFormat")) {
      if (param.isQuery())
        return "" + signatureFormat;
      signatureFormat = param.intValue();
    } else {
      return super.processConfig(param);
    }
    return "";
  }

  /**
   * Generates a fresh DSA key of keySize bits and loads it both into the engine and into Key.
   */
  public void initSigner() {
    DsaKey dsaKey = null;
    try {
      dsaKey = CryptoFacade.generateDsaKey(keySize);
      cryptoFacade.initDsaKey(dsaKey);
      key.setKey(dsaKey);
    } catch (CryptoException e) {
      throw new ProtocolException(e);
    }
  }

  public void reset() {
    clearState();
  }

  public void sign() {
    prepareHashValue();
    signHash();
  }

  public boolean verify() {
    prepareHashValue();
    return verifyHash();
  }

  public void setInputStream(InputStream value) {
    hashValue.clear();
    inputStream = value;
  }

  protected void clearState() throws ProtocolException {
    cryptoFacade.resetEngine();
    key.reset();
    signerKey.reset();
    hashValue.clear();
    hashSignature.clear();
    inputData.clear();
    inputFile.clear();
    closeInput();
    // Hash algorithm defaults to 2, which hashAlgorithmName maps to SHA256.
    hashAlgorithm = 2;
    inputLength = 0;
    bytesProcessed = 0;
    base64Encoded = false;
  }

  /**
   * An explicit Key takes priority; the certificate is used only when the key is empty.
   */
  private void initSigningKey() {
    boolean useCertificate = (certificate != null);
    if (key.isEmpty() && (!useCertificate))
      throw new ProtocolException(102, "No Key specified.");
    /*
     * With a certificate and no key, the key info comes from the certificate.
     */
    DsaKey dsaKey = new DsaKey();
    if (useCertificate && key.isEmpty())
      dsaKey = extractPublicKey(certificate);
    else
      key.fillKey(dsaKey);
    try {
      cryptoFacade.initDsaKey(dsaKey);
    } catch (CryptoException ex) {
      throw new ProtocolException(ex);
    }
    // keySize is overwritten with the bit size of the key actually loaded.
    keySize = cryptoFacade.getDsaKeyBits();
  }

  private void initVerifyKey() {
    boolean useCertificate = (signerCertificate != null);
    if (signerKey.isEmpty() && (!useCertificate))
      throw new ProtocolException(102, "No SignerKey specified.");
    /*
     * With a certificate and no signer key, the key info comes from the
     * certificate.
     */
    DsaKey dsaKey = new DsaKey();
    if (useCertificate && signerKey.isEmpty())
      dsaKey = extractPublicKey(signerCertificate);
    else
      signerKey.fillKey(dsaKey);
    try {
      cryptoFacade.initDsaKey(dsaKey);
    } catch (CryptoException ex) {
      throw new ProtocolException(ex);
    }
    keySize = cryptoFacade.getDsaKeyBits();
  }

  /**
   * Any input source wins over a preset HashValue; with neither, error 113 is raised.
   */
  private void prepareHashValue() {
    if (inputFile.length() > 0 || inputData.length() > 0
        || inputStream != null) {
      hashInput(hashValue);
      // In Base64 mode the stored hash is kept as encoded text, which signHash decodes again
      // before signing.
      if (base64Encoded) {
        TextBuffer encodedHashValue = new TextBuffer();
        StringUtil2.writeEncodedBytes(hashValue.getBytes(), hashValue.length(),
            encodedHashValue);
        hashValue.set(encodedHashValue.getBytes(), encodedHashValue.length());
      }
    } else if (hashValue.length() <= 0) {
      throw new ProtocolException(113,
          "Input data or HashValue must be specified.");

    }
  }

  /**
   * Leading zero bytes of the subprime are skipped to get its real byte length. Example: a 21-byte
   * subprime starting with 0x00 counts as 20 bytes, requiring at least a 160-bit hash; a longer
   * hash is truncated to 20 bytes.
   */
  private void checkDsaHashSize(TextBuffer hash, int expectedLength) {
    // Determine the largest hash size for the DSA key.
    DsaKey dsaKey = cryptoFacade.getDsaKey();
    DsaKeyHolder holder = new DsaKeyHolder();
    holder.setKey(dsaKey);

    byte[] subPrime = holder.getSubprime();

    int offset = 0;
    int len = subPrime.length;
    while (len > 0 && subPrime[offset] == 0) {
      len--;
      offset++;
    }
    if (len > expectedLength) {
      TextBuffer errStr = new TextBuffer();
      errStr.set("Incorrect hash size for DSA.  Requires a ");
      errStr.append(len * 8);
      errStr.append(" bit or larger hash.");
      throw new ProtocolException(106, errStr.getString());
    }
    if (len < expectedLength)
      hash.retain(0, len); // truncate the input hash.
  }

  /**
   * The certificate's DSA key, with the private value too when its store holds the private key, so
   * that a certificate alone can sign.
   */
  private DsaKey extractPublicKey(Certificate2 cert) {
    DsaKey dsaKey = null;
    try {
      dsaKey = (DsaKey) CertificateUtil.parseDsa(cert);
      CryptoUtils.checkKey(dsaKey);
    } catch (Exception ex) {
      throw new ProtocolException(121,
          "The specified certificate is not suitable for this operation.");
    }
    return dsaKey;
  }

  /**
   * Streams the signer opens itself are always closed; a caller's stream is closed only if
   * CloseInputStreamAfterProcessing is true.
   */
  private void openInput() {
    bytesProcessed = 0;
    inputLength = 0;
    ownsStream = false;
    if (inputStream == null) {
      ownsStream = true;
      if (inputFile.length() > 0) {
        try {
          inputStream = new FileInputStream(inputFile.getString());
        } catch (FileNotFoundException e) {
          throw new ProtocolException(305,
              "An I/O exception has occurred: " + ProtocolException.messageOf(e));
        }
      } else {
        inputStream = new ByteArrayInputStream(inputData.getBytes());
      }
    } else { // this is a stream provided by the caller.
      ownsStream = closeInputStream;
    }
    try {
      // available() is only an estimate; -1 makes progress report an unknown percentage.
      inputLength = inputStream.available();
    } catch (Exception ex) {
      inputLength = -1;
    }
  }

  private void closeInput() {
    try {
      if (ownsStream && inputStream != null) {
        inputStream.close();
        inputStream = null;
      }
    } catch (IOException ex) {
      throw new ProtocolException(304, "Error writing data.");
    }
  }

  private void hashInput(TextBuffer hashValue) {
    String hashAlg = StringUtil2.hashAlgorithmName(hashAlgorithm);
    byte[] bytes = new byte[256 * 1024];
    int len = 0;
    CryptoFacade c = new CryptoFacade();
    openInput();
    try {
      c.initHash(hashAlg);
      // Progress is reported per chunk before the final empty update finalizes the digest.
      do {
        len = inputStream.read(bytes);
        if (len > 0)
          c.updateHashRange(bytes, 0, len, false);
        updateProgress(len);
      } while (len > 0);
      // finalize
      c.updateHashRange(EMPTY_BYTES, 0, 0, true);
      hashValue.set(c.getDigest());
    } catch (IOException ex) {
      throw new ProtocolException(104,
          "An I/O exception has occurred: " + ProtocolException.messageOf(ex));
    } catch (CryptoException ex) {
      throw new ProtocolException(106, ProtocolException.messageOf(ex));
    } finally {
      // Closes the input even on failure; an owned stream is set to null, so later calls fall back
      // to file or data input.
      closeInput();
    }
  }

  private void signHash() {
    String hashAlg = StringUtil2.hashAlgorithmName(hashAlgorithm);
    TextBuffer hBuf = new TextBuffer();
    initSigningKey();
    if (base64Encoded) {
      StringUtil2.writeHexDecoded(hashValue.getString(), hBuf);
    } else {
      hBuf.set(hashValue.getBytes(), hashValue.length());
    }
    hashSignature.clear();
    // Must run after the key is loaded, since the subprime is read from the engine's current key.
    checkDsaHashSize(hBuf, hBuf.length());
    try {
      if (base64Encoded) {
        TextBuffer signature = new TextBuffer();
        signature.set(cryptoFacade.dsaSignWithMode(hBuf.getBytes(), hashAlg,
            signatureFormat));
        StringUtil2
            .writeEncodedBytes(signature.getBytes(), signature.length(), hashSignature);
      } else {
        hashSignature.set(cryptoFacade.dsaSignWithMode(hBuf.getBytes(), hashAlg,
            signatureFormat));
      }
    } catch (CryptoException ex) {
      throw new ProtocolException(ex);
    }
  }

  private boolean verifyHash() {
    String hashAlg = StringUtil2.hashAlgorithmName(hashAlgorithm);
    TextBuffer hBuf = new TextBuffer();
    TextBuffer sBuf = new TextBuffer();
    initVerifyKey();
    // Checked after the key is loaded, so a missing key is reported before a missing signature.
    if (hashSignature.length() <= 0)
      throw new ProtocolException(124, "HashSignature must be specified.");
    if (base64Encoded) {
      StringUtil2.writeHexDecoded(hashValue.getString(), hBuf);
      StringUtil2.writeHexDecoded(hashSignature.getString(), sBuf);
    } else {
      hBuf.set(hashValue.getBytes(), hashValue.length());
      sBuf.set(hashSignature.getBytes(), hashSignature.length());
    }
    checkDsaHashSize(hBuf, hBuf.length());
    try {
      return cryptoFacade.dsaVerify(sBuf.getBytes(), hBuf.getBytes(), hashAlg);
    } catch (CryptoException ex) {
      throw new ProtocolException(ex);
    }
  }

  public void updateProgress(long bytesRead) {
    if (bytesRead <= 0)
      return;
    bytesProcessed += bytesRead;
    int percent = -1;
    if (inputLength > 0) {
      // Capped at 100 because available() may understate the stream length. Example: 300 KB read
      // of a 200 KB estimate gives 150, reported as 100.
      percent = (int) ((bytesProcessed * 100) / inputLength);
      if (percent > 100)
        percent = 100;
    }
    reportProgress(bytesProcessed, percent);
  }

  @Override
  public void onError(int errorCode, String errMsg) {
    if (listener != null) {
      listener.onMessage(errorCode, errMsg);
    }
  }

  public void reportProgress(long totalBytes, int percentComplete) {
    if (listener != null)
      listener.onProgress(totalBytes, percentComplete);
  }

}
