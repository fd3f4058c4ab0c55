/*
 * Loads a PKCS #12 store. load decodes the outer structure, walks each content item, decrypts the
 * encrypted ones with the stored password and hands the resulting bag sequences to parseKeyBags.
 * Certificate bags fill three vectors and shrouded key bags three more, each trio index-aligned
 * with its key-id and friendly-name attributes; every key is decrypted, rebuilt as PKCS #8 and
 * kept as PEM text. After parsing, load takes the first certificate and the first key whose id
 * matches a certificate's key id. The password field is read by decryptWithScheme and briefly
 * swapped by decryptKey while retrying an empty password.
 */
package JalraTor;

import java.util.Vector;

/**
 * A class to read PKCS #12 formats. After the load, the certificates and private keys
 * can be found in the public fields.
 */
class Pkcs12Reader{
  /**
   * Index-aligned with certificateKeyIds and certificateAliases, because parseKeyBags adds one
   * entry to each of the three per certificate bag; a missing attribute is stored as an empty
   * string.
   */
  public Vector certificates = new Vector();
  public Vector certificateKeyIds = new Vector();
  public Vector certificateAliases = new Vector();
  public Vector privateKeys = new Vector();
  /**
   * Index-aligned with keyAliases and privateKeys; getPrivateKeyById relies on this to map an id
   * to its PEM key.
   */
  public Vector keyIds = new Vector();
  public Vector keyAliases = new Vector();
  /**
   * Replaced by the DER form of the store only after all contents were parsed.
   */
  public byte[] rawData = SettingsBase.EMPTY_BYTES;
  public CertificateWrapper firstCertificate = null;
  public KeyEncoding privateKey = null;

  /**
   * Read by decryptWithScheme rather than passed to it, which lets decryptKey retry with the other
   * form of an empty password.
   */
  private String password = "";
  /**
   * Holds the algorithm OID of the key last handled by buildPrivateKeyBytes.
   */
  private String algOid = "";

  /**
   * Read the given PKCS #12 store.
   *
   * @param store the PKCS #12 as byte array; when it is not DER encoded, it is decoded first.
   * @param password the password that is used to open the store.
   * @throws ProtocolException when the store contains no certificate.
   */
  public void load(byte[] store, String password) throws ProtocolException {
    // Check if there is something, otherwise return.
    if (store == null || store.length == 0) {
      // A null or empty store leaves every field as it was and raises no error.
      return;
    }
    if (!ByteUtil.isDer(store)) {
      // Input that is not DER is converted by ByteUtil.decode before the PFX is parsed.
      store = ByteUtil.decode(1, store);
    }
    this.password = password;
    PfxStructure pfx = new PfxStructure();
    pfx.decode(store);
    ContentInfoList conti = new ContentInfoList();
    // When the auth-safe content is not an octet stream, the content list is left undecoded.
    if (pfx.authSafe.content.nextBlock instanceof ConstructedOctetStream) {
      conti.decode(((ConstructedOctetStream)pfx.authSafe.content.nextBlock).content);
    }
    for (int i = 0; i < conti.childCount(); i++) {
      CmsContentInfo cont = (CmsContentInfo)conti.childAt(i);
      if (cont.content.nextBlock instanceof ConstructedOctetStream) {
        byte[] bytes = ((ConstructedOctetStream)cont.content.nextBlock).content;
        parseKeyBags(bytes);
      }
      else if (cont.content.nextBlock instanceof CmsEncryptedData) {
        // Encrypted content is decrypted with the scheme named by its algorithm OID and parameters
        // before the bags inside are parsed; a wrong password surfaces as a ProtocolException from
        // decryptKey.
        CmsEncryptedData encSeq = (CmsEncryptedData)cont.content.nextBlock;
        String oid = encSeq.encryptedContentInfo.contentEncryptionAlgorithm.algorithm.value;
        BerElement data = encSeq.encryptedContentInfo.contentEncryptionAlgorithm.parameters;
        byte[] bytes = encSeq.encryptedContentInfo.encryptedContent.content;
        bytes = decryptKey(bytes, oid, data);
        parseKeyBags(bytes);
      }
    }
    rawData = store;
    firstCertificate = certificates.size() == 0 ? null : new CertificateWrapper((Certificate3)certificates.get(0));
    // A store without an accepted certificate bag fails here, after rawData has already been set.
    if (firstCertificate == null) {
      throw new ProtocolException("error");
    }
    // Takes the key of the first certificate, in store order, whose key id matches a key bag.
    // Certificates without a matching key are skipped, and if none matches, privateKey stays null.
    for (int i = 0; i < certificateKeyIds.size(); i++) { 
      if (!ByteUtil.isEmpty(getPrivateKeyById((String)certificateKeyIds.get(i)))) {
        privateKey = new KeyEncoding();
        CertificateUtil.decodeKey(privateKey, getPrivateKeyById((String)certificateKeyIds.get(i)));
        break;
      }
    }
  }

  /**
   * Fallback for when load matched no certificate key id: decodes the first key bag found, if
   * there is one.
   */
  public void ensurePrivateKey() {
    if (privateKey == null && privateKeys.size() > 0) {
      privateKey = new KeyEncoding();
      CertificateUtil.decodeKey(privateKey, (String)privateKeys.get(0));
    }
  }

  /**
   * Determine the private key that belongs to the loaded PKCS #12 store.
   * @return the private key, or null when there is none.
   */
  public KeyEncoding getPrivateKey() {
    if (privateKey != null) {
      return privateKey;
    }
    else if (firstCertificate != null) {
      // Falls back to whatever key the certificate wrapper holds.
      return firstCertificate.key;
    }
    return null;
  }

  /**
   * Parse the safe contents sequence for certificates and private keys.
   *
   * @param bytes the byte array that represents a safe contents sequence.
   */
  private void parseKeyBags(byte[] bytes) {
    SafeContentsSeq safes = new SafeContentsSeq();
    safes.decode(bytes);
    for (int i = 0; i < safes.childCount(); i++) {
      SafeBag bag = (SafeBag)safes.childAt(i);
      // Only cert bags whose certId equals this OID are decoded; other cert types and other bag
      // kinds are skipped without error.
      if (bag.bagValue.nextBlock instanceof Pkcs12CertBag) {
        Pkcs12CertBag cont = (Pkcs12CertBag)bag.bagValue.nextBlock;
        if (cont.certId.value.equals("1.2.840.113549.1.9.22.1")) {
          Certificate3 cert = new Certificate3();
          byte[] certf = ((ByteArrayElement)cont.certValue.nextBlock).content;
          cert.decode(certf);
          // attributesOf decodes the bag attributes afresh for each lookup.
          certificateKeyIds.add(findAttribute(attributesOf(bag), "1.2.840.113549.1.9.21"));
          certificateAliases.add(findAttribute(attributesOf(bag), "1.2.840.113549.1.9.20"));
          certificates.add(cert);
        }
      }
      else if (bag.bagValue.nextBlock instanceof ShroudedKeyBag) {
        keyIds.add(findAttribute(attributesOf(bag), "1.2.840.113549.1.9.21"));
        keyAliases.add(findAttribute(attributesOf(bag), "1.2.840.113549.1.9.20"));
        // The key is decrypted and rebuilt as PKCS #8 bytes, then stored as PEM text under a
        // PRIVATE KEY header.
        byte[] privateKeyRaw = buildPrivateKeyBytes((ShroudedKeyBag)bag.bagValue.nextBlock);
        privateKeys.add(ByteUtil.toText(ByteUtil.toPem(privateKeyRaw, "PRIVATE KEY")));
      }
    }
  }

  /**
   * The attributes of a safe bag, read from the SET that follows its value.
   */
  private static Vector attributesOf(SafeBag bag) {
    // The attribute content is rewrapped with the SET tag 0x31 so that SetOfAttributes can decode
    // it as one set. Without attributes, nothing is decoded and the children of the fresh set are
    // returned.
    SetOfAttributes attributes = new SetOfAttributes();
    if (bag.bagAttributes.isPresent()) {
      DerWriter set = new DerWriter();
      set.write(bag.bagAttributes.content, 0x31);
      attributes.decode(set.toByteArray());
    }
    return attributes.children;
  }

  /**
   * Find the friendly name or key identifier in the ASN attribute sequence.
   *
   * @param attribSeq the attribute sequence.
   * @param oid the attribute OID its value must be determined.
   * @return the string value of the attribute.
   */
  private String findAttribute(Vector attribSeq, String oid) {
    // Only the first value of a matching attribute is read. A key id must be an OCTET STRING (tag
    // 4) and becomes hex text; a name must have tag 30 and is read as UTF-16BE. A matching
    // attribute with another tag is passed over and the search continues; with no usable match the
    // result is empty.
    for (int j = 0; j < attribSeq.size(); j++) { 
      CmsAttribute attrib = (CmsAttribute)attribSeq.get(j);
      if (attrib.attrType.value.equals(oid)) {
        BerElement berEl = attrib.attrValues.childAt(0);
        byte[] bytes = berEl.content;
        if (oid.equals("1.2.840.113549.1.9.21") && berEl.actualTag == 4) {
          return ByteUtil.toHex(bytes, 0, bytes.length) + "";
        }
        else if (oid.equals("1.2.840.113549.1.9.20") && berEl.actualTag == 30) {
          String n = ByteUtil.decodeString(bytes, "UTF-16BE");
          // Trailing NUL characters are stripped: bytes 00 41 00 42 00 00 decode to "AB" plus a
          // NUL and yield "AB".
          while (n.length() > 0 && n.charAt(n.length()-1) == 0) {
            n = n.substring(0, n.length()-1);
          }
          return n;
        }
      }
    }
    return "";
  }

  /**
   * With a non-empty password, a decryption error is rethrown at once. With "" or "\0", a failure
   * or output that is not valid DER triggers a retry with the other form. The retry's result is
   * used only if it is valid DER, its errors are ignored, and the password is restored in the
   * finally block. The first error is rethrown only if no result was obtained at all.
   */
  private byte[] decryptKey(byte[] bytes, String oid, BerElement param) {
    byte[] retVal = null;
    ProtocolException firstError = null;
    try {
      retVal = decryptWithScheme(bytes, oid, param);
    }
    catch (ProtocolException ex) {
      if (!password.equals("") && !password.equals("\0")) {
        throw ex;
      }
      firstError = ex;
    }
    // An empty password may have been encoded either as "" or as "\0", so try the other form too.
    if ((password.equals("") || password.equals("\0")) && (firstError != null || !DerWriter.isValid(retVal))) {
      String pwd = password;
      try {
        password = password.equals("") ? "\0" : "";
        byte[] retVal2 = decryptWithScheme(bytes, oid, param);
        if (DerWriter.isValid(retVal2)) {
          retVal = retVal2;
        }
      }
      catch (Exception ex) {
      }
      finally {
        password = pwd;
      }
    }
    if (firstError != null && retVal == null) {
      throw firstError;
    }
    return retVal;
  }

  private byte[] decryptWithScheme(byte[] bytes, String oid, BerElement param) {
    // PBES2: the parameters hold a key derivation sequence and an encryption sequence. They are
    // read in DER order as salt, iteration count, an optional key length (an INTEGER, tag 2, read
    // and dropped) and the PRF algorithm.
    if (oid.equals("1.2.840.113549.1.5.13")) {
      int iterations = 0;
      DerWriter pbes2 = new DerWriter(param.getValueBytes());
      DerWriter pbkdf2 = pbes2.getChild(0);
      DerWriter params = pbkdf2.getChild(1);
      byte[] salt = params.readOctetString();
      iterations = params.readInteger();
      if (params.peekTag() == 2) {
        params.readInteger();
      }
      DerWriter hashAlg = params.readSequence();
      String hashOid = hashAlg.readOid();
      DerWriter encAlg = pbes2.getChild(1);
      String encOid = encAlg.readOid();
      byte[] iv = encAlg.readOctetString();
      // Only this PRF OID is accepted, and the decryption below is asked for hmacsha256.
      if (!hashOid.equals("1.2.840.113549.2.9")) {
        throw new ProtocolException(271, "Cannot open certificate store: "+
        "The specified hash algorithm is not supported for PBES2, oid=" + hashOid);
      }
      // This starting value is either replaced by one of the cipher names below or an exception is
      // thrown.
      String alg = "hmacsha256";
      if (encOid.equals("2.16.840.1.101.3.4.1.42")) {
        alg = "AES-256-CBC";
      }
      else if (encOid.equals("2.16.840.1.101.3.4.1.2")) {
        alg = "AES-128-CBC";
      }
      else if (encOid.equals("1.2.840.113549.3.7")) {
        // 1.2.840.113549.3.7 --> des-ede3-cbc
        alg = "DES-EDE3-CBC";
      }
      else {
        throw new ProtocolException(271, "Cannot open certificate store: "+
          "The specified encryption algorithm is not supported for PBES2, oid="+encOid);
      }           
      return CertificateUtil.decryptPbes2(bytes, this.password, alg, salt, false, 
        "hmacsha256", iterations, iv);
    }
    // PKCS #12 PBE: keysize is in bits and is divided by 8 for the derived key, so 128 gives 16
    // bytes, 40 gives 5 and 192 gives 24. An OID not listed leaves it at 0.
    int keysize = 0;
    if (oid.equals("1.2.840.113549.1.12.1.1")) {
      keysize = 128;
    } else if (oid.equals("1.2.840.113549.1.12.1.2")) {
      keysize = 40;
    } else if (oid.equals("1.2.840.113549.1.12.1.3")) {
      keysize = 192;
    } else if (oid.equals("1.2.840.113549.1.12.1.4")) {
      keysize = 128;
    } else if (oid.equals("1.2.840.113549.1.12.1.5")) {
      keysize = 128;
    } else if (oid.equals("1.2.840.113549.1.12.1.6")) {
      keysize = 40;
    }
    byte[] data = param.getValueBytes();
    Pkcs12PbeParams generatedKeys = new Pkcs12PbeParams();
    generatedKeys.decode(data);
    KeyDeriver derKeys = new KeyDeriver();
    derKeys.setSalt(generatedKeys.salt.content);
    derKeys.setAlgorithm("SHA1");
    derKeys.setPassword(password);
    try {
      // The key and IV are derived with SHA1 from the salt, iteration count and password; the IV
      // is 8 bytes.
      byte[] generatedKey = derKeys.deriveKeyType1(generatedKeys.iterations.value, keysize/8);
      byte[] iv = derKeys.deriveKeyType2(generatedKeys.iterations.value, 8);
      CryptoFacade crypto = new CryptoFacade();
      String alg = "";
      if (oid.equals("1.2.840.113549.1.12.1.1") || oid.equals("1.2.840.113549.1.12.1.2")) {
        alg = "rc4";
      }
      else if (oid.equals("1.2.840.113549.1.12.1.3") || oid.equals("1.2.840.113549.1.12.1.4")) {
        alg = "tripledes";
      }
      else if (oid.equals("1.2.840.113549.1.12.1.5") || oid.equals("1.2.840.113549.1.12.1.6")) {
        alg = "rc2";
      }
      else {
        // For an unlisted OID the derivation has already run, and an empty array is returned
        // instead of decrypted data.
        return SettingsBase.EMPTY_BYTES;
      }
      crypto.initCipher(alg, generatedKey, iv, true, 1, 2);
      bytes = crypto.cipherDecrypt(bytes, 0, bytes.length, true);
    }
    catch (Exception e) {
      // Errors with code 4001 pass through unchanged; every other failure is reported as a wrong
      // password with code 271.
      if (e instanceof ProtocolException && ((ProtocolException)e).getCode() == 4001) {
        throw (ProtocolException)e;
      }
      throw new ProtocolException(e, 271, "Cannot open certificate store: The specified password is not correct.");
    }
    return bytes;
  }

  /**
   * Get the private key that belongs to the given key ID.
   *
   * @param keyId the key id.
   * @return the private key as pem encoded private key.
   */
  public String getPrivateKeyById(String keyId) {
    // Linear search. With duplicate ids the first one wins, and an unknown id yields an empty
    // string, which load tests with ByteUtil.isEmpty.
    for (int i = 0; i < keyIds.size(); i++) {
      if (((String)keyIds.get(i)).equals(keyId)) {
        return (String)privateKeys.get(i);
      }
    }
    return "";
  }
  
  private byte[] buildPrivateKeyBytes(ShroudedKeyBag keyBag) {
    byte[] dKey = null;
    if (keyBag != null) {
      String oid = keyBag.encryptionAlgorithm.algorithm.value;
      BerElement algParam = keyBag.encryptionAlgorithm.parameters;
      dKey = decryptKey(keyBag.encryptedData.content, oid, algParam);
    }
    Pkcs8PrivateKeyInfo pk8 = new Pkcs8PrivateKeyInfo();
    try {
      pk8.decode(dKey);
    }
    catch (Exception e) {
      // Any decode failure, including one caused by a bad decryption result, is reported with code
      // 500.
      throw new ProtocolException(500, "Private key could not be parsed.");
    }
    AlgorithmIdentifier algorithm = new AlgorithmIdentifier();
    algorithm.decode(pk8.privateKeyAlgorithm.getValueBytes());
    algOid = algorithm.algorithm.value;
    // Each branch copies the inner key octets into a fresh PKCS #8 structure. This first branch
    // rebuilds the algorithm identifier from the OID alone, while the next two reuse the original
    // identifier; all three use version 0.
    if (algOid.equals("1.2.840.113549.1.1.1")) {
      byte[] bytes = ByteUtil.copyOf(pk8.privateKey.content);
      Pkcs8PrivateKeyInfo innerPk = new Pkcs8PrivateKeyInfo();
      innerPk.version.value = 0;
      AlgorithmIdentifier rsaAlgorithm = new AlgorithmIdentifier();
      rsaAlgorithm.algorithm.value = algOid;
      innerPk.privateKeyAlgorithm.decode(rsaAlgorithm.getValueBytes());
      innerPk.privateKey.setExpectedTag(4);
      innerPk.privateKey.content = bytes;
      return ByteUtil.copyOf(innerPk.getValueBytes());
    }
    else if (algOid.equals("1.2.840.10040.4.1")) {
      byte[] bytes = ByteUtil.copyOf(pk8.privateKey.content);
      Pkcs8PrivateKeyInfo innerPk = new Pkcs8PrivateKeyInfo();
      innerPk.version.value = 0;
      innerPk.privateKeyAlgorithm = pk8.privateKeyAlgorithm;
      innerPk.privateKey.setExpectedTag(4);
      innerPk.privateKey.content = bytes;
      return ByteUtil.copyOf(innerPk.getValueBytes());
    }
    else if (algOid.equals("1.2.840.10045.2.1")) {
      byte[] bytes = ByteUtil.copyOf(pk8.privateKey.content);
      Pkcs8PrivateKeyInfo innerPk = new Pkcs8PrivateKeyInfo();
      innerPk.version.value = 0;
      innerPk.privateKeyAlgorithm = pk8.privateKeyAlgorithm;
      innerPk.privateKey.setExpectedTag(4);
      innerPk.privateKey.content = bytes;
      return ByteUtil.copyOf(innerPk.getValueBytes());
    }
    else if (algOid.equals("1.3.101.112") || algOid.equals("1.3.101.113")) {
      byte[] bytes = ByteUtil.copyOf(pk8.privateKey.content);
      Pkcs8PrivateKeyInfo innerPk = new Pkcs8PrivateKeyInfo();
      innerPk.version.value = 1;
      innerPk.privateKeyAlgorithm = pk8.privateKeyAlgorithm;
      innerPk.privateKey.setExpectedTag(4);
      innerPk.privateKey.content = bytes;
      // Without a stored public key, compute it from the private key.
      if (pk8.padding == null || pk8.padding.length == 0) {
        AsymmetricKey asym = new AsymmetricKey();
        asym.setCurveName(algOid.equals("1.3.101.112") ? "Ed25519" : "Ed448");
        asym.privateKey = new DerWriter(bytes).readOctetString();
        asym.computePublicKey();
        DerWriter temp = new DerWriter();
        // The computed public key is written with tag 129 and stored in pk8.padding, which innerPk
        // then reuses.
        temp.write(asym.encodedPublic, 129);
        pk8.padding = temp.toByteArray();
      }
      innerPk.padding = pk8.padding;
      return ByteUtil.copyOf(innerPk.getValueBytes());
    }
    // Any other key algorithm gives null.
    return null;
  }  
}
