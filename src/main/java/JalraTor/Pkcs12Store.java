/*
 * Reads a PKCS#12 store from DER, Base64 text, or, for format 2, text turned into bytes by
 * CertificateUtil.decodeText. loadBags walks the outer content infos and decrypts the encrypted
 * ones with a password-based scheme. parseBagAttributes then sorts the safe bags into certificate
 * entries (the inherited entries list) and key bags (bags). Alias lookups compare against the
 * bags' local key ids. Private keys are decrypted only when asked for, through decryptPbe, which
 * retries an empty password in its other form. save builds a new store, and with format 2 it
 * writes that store to the file named by the bytes load received.
 */
package JalraTor;

import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.util.Vector;

public class Pkcs12Store extends KeyStoreBase {
	/**
	 * OID of the most recently decoded key. decodeKeyInfo, getKeyType and getPrivateKey set it,
	 * and getEncodedPrivateKey reads it right after calling decodeKeyInfo.
	 */
	private String keyAlgorithm = "";
	/**
	 * KeyBagEntry objects kept in the order the bags appear in the store.
	 */
	private Vector bags = new Vector();
	/**
	 * When true, findBag falls back to the first key bag if no local key id matches the alias.
	 */
	public boolean lenient = false;

	protected Pkcs12Store() {
	}

	protected Pkcs12Store(boolean lenient)
	{
		this.lenient = lenient;
	}

	@Override
	public void load(int format, byte[] content, String password)
	{
		// Password, raw input and format are stored before any decoding, so save still has them
		// even when load returns early below.
		this.password = password;
		this.data = ByteUtil.copy(content);
		this.format = format;
		if (format == 2)
		{
			byte[] decoded = CertificateUtil.decodeText(ByteUtil.bytesToString(content));
			// When decoding fails or gives no bytes, the store stays empty instead of throwing.
			if ((decoded == null) || (decoded.length == 0))
				return;
			content = decoded;
		}
		else
		{
			if (content.length == 0)
				return;
		}
		// Input that is not DER is read as Base64 text before parsing so the reader always
		// receives a DER structure.
		if (!ByteUtil.isDer(content)) {
			content = ByteUtil.decode(ByteUtil.MODE_BASE64, content);
		}
		try
		{
			loadBags(content);
		} catch (ProtocolException e) {
			// Code 4001 is passed through unchanged. Every other parse failure is rewrapped with a
			// single message that covers both a bad format and a wrong password.
			if (e.getCode() == 4001)
				throw e;
			throw new ProtocolException(e, "Cannot open certificate store: Invalid format or the specified password is not correct.");
		}
	}

	private void loadBags(byte[] content)
	  throws ProtocolException
	{
		ContentInfoReader reader = new ContentInfoReader();
		reader.parse(content);

		ContentInfoList contentInfos = new ContentInfoList();

		// Content infos are decoded only when the authenticated-safe content is a
		// ConstructedOctetStream; otherwise the list stays empty and nothing is loaded.
		if ((reader.authSafe.content.element instanceof ConstructedOctetStream)) {
			ConstructedOctetStream stream = (ConstructedOctetStream)reader.authSafe.content.element;
			contentInfos.decode(stream.content);
		}
		for (int i = 0; i < contentInfos.childCount(); i++) {
			CmsContentInfo contentInfo = (CmsContentInfo)contentInfos.childAt(i);

			// Plain data content is parsed as it is. Encrypted data is first decrypted with the
			// algorithm named in its own AlgorithmIdentifier. Any other content kind is skipped.
			if ((contentInfo.content.nextBlock instanceof ConstructedOctetStream)) {
				ConstructedOctetStream stream = (ConstructedOctetStream)contentInfo.content.nextBlock;
				parseBagAttributes(stream.content);
			} else if ((contentInfo.content.nextBlock instanceof CmsEncryptedData)) {
				CmsEncryptedData encryptedData = (CmsEncryptedData)contentInfo.content.nextBlock;
				String algorithmOid = encryptedData.encryptedContentInfo.algorithm.oid.value;
				BerElement parameters = encryptedData.encryptedContentInfo.algorithm.parameters;
				byte[] decrypted = decryptPbe(encryptedData.encryptedContentInfo.encryptedContent.content, algorithmOid, parameters);
				parseBagAttributes(decrypted);
			}
		}
	}
	/**
	 * Parses one SafeContents sequence. Each x509 cert bag becomes a CertBag in entries, and each
	 * shrouded or plain key bag becomes a KeyBagEntry in bags, together with its localKeyId and
	 * friendlyName attributes.
	 */
	private void parseBagAttributes(byte[] content) {
		SafeContentsSeq safeContents = new SafeContentsSeq();
		safeContents.parse(content);
		for (int i = 0; i < safeContents.size(); i++) {
			SafeBagEntry safeBag = (SafeBagEntry)safeContents.get(i);
			KeyBagEntry keyBag = null;
			if ((safeBag.bagValue.element instanceof Pkcs12CertBag)) {
				Pkcs12CertBag certBagValue = (Pkcs12CertBag)safeBag.bagValue.element;
				// Only cert bags of the x509Certificate type are kept; a cert bag with any other
				// type OID is dropped.
				CertBag certBag; if (certBagValue.oid.value.equals("1.2.840.113549.1.9.22.1")) {
					Certificate3 certificate = new Certificate3();
					certificate.parse(((CxaAdapter)certBagValue.certValue.element).content);
					certBag = new CertBag();
					certBag.localKeyId = findAttribute(safeBag.attributes.items, "1.2.840.113549.1.9.21");
					certBag.friendlyName = findAttribute(safeBag.attributes.items, "1.2.840.113549.1.9.20");
					certBag.certificate = certificate;
					this.entries.add(certBag);
				}
			} else if ((safeBag.bagValue.element instanceof ShroudedKeyBag)) {
				// A shrouded (encrypted) key bag keeps its local key id in localKeyId, which is the
				// value findBag compares aliases against.
				keyBag = new KeyBagEntry();
				keyBag.localKeyId = findAttribute(safeBag.attributes.items, "1.2.840.113549.1.9.21");
				keyBag.friendlyName = findAttribute(safeBag.attributes.items, "1.2.840.113549.1.9.20");
				keyBag.shroudedKeyBag = ((ShroudedKeyBag)safeBag.bagValue.element);
				this.bags.add(keyBag);
			} else if ((safeBag.bagValue.element instanceof KeyBag)) {
				// A plain key bag is stored unencrypted in keyBag, and getPrivateKey reads it
				// directly without decrypting.
				keyBag = new KeyBagEntry();
				keyBag.localKeyId = findAttribute(safeBag.attributes.items, "1.2.840.113549.1.9.21");
				keyBag.friendlyName = findAttribute(safeBag.attributes.items, "1.2.840.113549.1.9.20");
				keyBag.keyBag = ((KeyBag)safeBag.bagValue.element);
				this.bags.add(keyBag);
			}
		}
	}

	/**
	 * Returns the first value of the first attribute with a matching OID. A localKeyId given as an
	 * OCTET STRING (tag 4) is returned as hex text. A friendlyName given as a BMPString (tag 30)
	 * is decoded as UTF-16BE with trailing NUL characters removed; for example, bytes 00 41 00 42
	 * 00 00 give "AB". A matching attribute with any other tag is skipped. The result is "" when
	 * nothing fits.
	 */
	private String findAttribute(Vector attributes, String oid) {
		for (int i = 0; i < attributes.size(); i++) {
			BagAttribute attribute = (BagAttribute)attributes.get(i);
			if (attribute.oid.value.equals(oid)) {
				BerElement value = attribute.values.elementAt(0);
				String text;
				byte[] content = value.content;
				if ((oid.equals("1.2.840.113549.1.9.21")) && (value.actualTag == 4)) {
					return "" + ByteUtil.toHex(content, 0, content.length);
				}
				if ((oid.equals("1.2.840.113549.1.9.20")) && (value.actualTag == 30)) {
					text = ByteUtil.decodeString(content, "UTF-16BE");
					while ((text.length() > 0) && (text.charAt(text.length() - 1) == 0))
						text = text.substring(0, text.length() - 1);
					return text;
				}
			}
		}
		return "";
	}

	@Override
	public String getAlias(String alias, byte[] certificateId) {
		// The last matching entry wins, and a certificate id match overrides a name match. If
		// nothing matches, "" is returned.
		CertBag match = null;
		for (int i = 0; i < this.entries.size(); i++) {
			CertBag entry = (CertBag)this.entries.get(i);
			// "*" matches every entry. Any other alias is normalized on both sides and matched as
			// a substring of the subject name.
			if (alias.equals("*")) {
				match = entry;
			} else {
				String name = CertificateUtil.normalize(subjectName(entry.certificate));
				if (name.indexOf(CertificateUtil.normalize(alias)) > -1) {
					match = entry;
				}
			}

			if (ByteUtil.matchesKeyId(certificateId, encodeCertificate(entry.certificate))) {
				match = entry;
			}
		}
		if (match == null) {
			return "";
		}
		// The returned text comes from friendlyNameOf on the matched certificate, not from the
		// bag's friendlyName attribute.
		return friendlyNameOf(match.certificate);
	}

	/**
	 * With a non-empty password, a decryptBag failure is rethrown at once. With "" or "\0", the
	 * other form is tried when the first attempt threw or gave bytes that DerWriter.isValid
	 * rejects. The retry's result replaces the first result only if it is valid. For example, ""
	 * fails, then "\0" is tried; if that also throws, the first error is rethrown when there is no
	 * result, and otherwise the first result is returned.
	 */
	private byte[] decryptPbe(byte[] encrypted, String algorithmOid, BerElement parameters) {
	    byte[] decrypted = null;
	    ProtocolException firstError = null;
	    try {
	      decrypted = decryptBag(encrypted, algorithmOid, parameters);
	    } catch (ProtocolException e) {
	      if ((!this.password.equals("")) && (!this.password.equals("\0")))
	        throw e;
	      firstError = e;
	    }
	    // an empty password may be stored either as "" or as a single NUL character, so retry with the other form
	    if (((this.password.equals("")) || (this.password.equals("\0"))) && ((decrypted == null) || (!DerWriter.isValid(decrypted)))) {
	      String savedPassword = this.password;
	      try {
	        // decryptBag reads the password only from the field, so the other form is swapped in
	        // here and restored by the finally block.
	        this.password = ((this.password.equals("") ? "\0" : ""));
	        byte[] retried = decryptBag(encrypted, algorithmOid, parameters);
	        if (DerWriter.isValid(retried)) {
	          decrypted = retried;
	        }
	      } catch (Exception e) {
	        if ((decrypted == null) && (firstError != null))
	          throw firstError;
	        return decrypted;
	      } finally {
	        this.password = savedPassword;
	      }
	    }
	    if ((decrypted == null) && (firstError != null))
	      throw firstError;
	    return decrypted;
	}



	/**
	 * For PBES2 (1.2.840.113549.1.5.13), reads the PBKDF2 salt, iteration count, PRF and cipher
	 * with its IV from the parameters. Otherwise it uses the PKCS#12 PBE scheme: a SHA1 key and IV
	 * derivation, then RC4, triple DES or RC2, chosen by the OID.
	 */
	private byte[] decryptBag(byte[] encrypted, String algorithmOid, BerElement parameters)
	{
	    if (algorithmOid.equals("1.2.840.113549.1.5.13")) {
	      DerWriter pbes2Params = new DerWriter(parameters.content);
	      // Child 0 holds the key-derivation AlgorithmIdentifier, and its child 1 holds the PBKDF2
	      // parameter sequence, which is read as salt first and then iteration count.
	      DerWriter kdfParams = pbes2Params.getChild(0).getChild(1);
	      byte[] salt = kdfParams.readOctetString();
	      int iterations = kdfParams.readInteger();
	      // When count() reports 2, an extra integer is read and dropped, so the next read lands
	      // on the PRF sequence.
	      if (kdfParams.count() == 2) {
	        kdfParams.readInteger();
	      }
	      String prfOid = kdfParams.readSequence().readOid();
	      DerWriter schemeParams = pbes2Params.getChild(1);
	      String cipherOid = schemeParams.readOid();
	      byte[] iv = schemeParams.readOctetString();
	      String hmac;
	      // HMAC-SHA256 is the only PRF accepted; any other PRF OID fails with code 271.
	      if (prfOid.equals("1.2.840.113549.2.9"))
	        hmac = "hmacsha256";
	      else
	        throw new ProtocolException(271, "Cannot open certificate store: The specified hash algorithm is not supported for PBES2, oid=" + prfOid);
	      String cipher;
	      // AES-256-CBC, AES-128-CBC and DES-EDE3-CBC are the only ciphers accepted.
	      if (cipherOid.equals("2.16.840.1.101.3.4.1.42"))
	        cipher = "AES-256-CBC";
	      else if (cipherOid.equals("2.16.840.1.101.3.4.1.2"))
	        cipher = "AES-128-CBC";
	      else if (cipherOid.equals("1.2.840.113549.3.7"))
	        cipher = "DES-EDE3-CBC";
	      else {
	        throw new ProtocolException(271, "Cannot open certificate store: The specified encryption algorithm is not supported for PBES2, oid=" + cipherOid);
	      }
	      return CertificateUtil.pbeDecrypt(encrypted, this.password, cipher, salt, false, hmac, iterations, iv);
	    }
	    String cipherName = "";
	    int keyBits = 0;

	    // Key sizes: .1, .4 and .5 use 128 bits, .2 and .6 use 40, and .3 uses 192. An OID not
	    // listed keeps keyBits at 0, and the cipher selection below returns EMPTY_BYTES for it.
	    if (algorithmOid.equals("1.2.840.113549.1.12.1.1"))
	      keyBits = 128;
	    else if (algorithmOid.equals("1.2.840.113549.1.12.1.2"))
	      keyBits = 40;
	    else if (algorithmOid.equals("1.2.840.113549.1.12.1.3"))
	      keyBits = 192;
	    else if (algorithmOid.equals("1.2.840.113549.1.12.1.4"))
	      keyBits = 128;
	    else if (algorithmOid.equals("1.2.840.113549.1.12.1.5"))
	      keyBits = 128;
	    else if (algorithmOid.equals("1.2.840.113549.1.12.1.6"))
	      keyBits = 40;
	    byte[] encodedParameters = parameters.getValueBytes();
	    DerForm pbeParameters = new DerForm();
	    pbeParameters.decode(encodedParameters);
	    KeyDeriver keyDerivation = new KeyDeriver();
	    keyDerivation.setSalt(pbeParameters.salt.content);
	    keyDerivation.setAlgorithm("SHA1");
	    keyDerivation.setPassword(this.password);
	    try {
	      // The key is keyBits / 8 bytes long; for example, OID .3 gives 192 / 8 = 24 bytes. The
	      // IV is derived as 8 bytes for every cipher.
	      byte[] key = keyDerivation.deriveKeyType1(pbeParameters.iterations.value, keyBits / 8);
	      byte[] iv = keyDerivation.deriveKeyType2(pbeParameters.iterations.value, 8);
	      CryptoFacade cryptoFacade = new CryptoFacade();
	      if ((algorithmOid.equals("1.2.840.113549.1.12.1.1")) || (algorithmOid.equals("1.2.840.113549.1.12.1.2")))
	        cipherName = "rc4";
	      else if ((algorithmOid.equals("1.2.840.113549.1.12.1.3")) || (algorithmOid.equals("1.2.840.113549.1.12.1.4")))
	        cipherName = "tripledes";
	      else if ((algorithmOid.equals("1.2.840.113549.1.12.1.5")) || (algorithmOid.equals("1.2.840.113549.1.12.1.6"))) {
	        cipherName = "rc2";
	      } else {
	        return Constants.EMPTY_BYTES;
	      }
	      cryptoFacade.initCipher(cipherName, key, iv, false, 1, 2);
	      return cryptoFacade.cipherDecrypt(encrypted, 0, encrypted.length, true);
	    } catch (Exception e) {
	      // Code 4001 passes through. Every other failure, including a failed final block, is
	      // reported as a wrong password with code 271.
	      if (((e instanceof ProtocolException)) && (((ProtocolException)e).getCode() == 4001)) {
	        throw ((ProtocolException)e);
	      }
	      throw new ProtocolException(e, 271, "Cannot open certificate store: The specified password is not correct.");
	    }
	}

	@Override
	public void removeEntry(String alias)
	{
		throw new ProtocolException(702, "Not implemented.");
	}
	/**
	 * Compares the alias exactly against localKeyId, which is hex text, or "" when the attribute
	 * was missing. So the alias "" matches a bag that has no localKeyId. Bags are searched in
	 * store order, and the first match wins.
	 */
	private KeyBagEntry findBag(String alias) {
	    for (int i = 0; i < this.bags.size(); i++) {
	      KeyBagEntry bag = (KeyBagEntry)this.bags.get(i);
	      if (bag.localKeyId.equals(alias))
	        return bag;
	    }
	    if ((this.lenient) && (this.bags.size() > 0)) {
	      return (KeyBagEntry)this.bags.get(0);
	    }
	    return null;
	}
	@Override
	public String getEncodedPrivateKey(String alias) {
	    // decodeKeyInfo must run before the check below, because it sets keyAlgorithm. Only RSA,
	    // DSA, EC, Ed25519 and Ed448 yield a PEM "PRIVATE KEY" block; any other algorithm yields
	    // "". Any failure becomes code 289.
	    KeyBagEntry bag = findBag(alias);
	    if (bag == null)
	      throw new ProtocolException(289, "Unable to parse private key");
	    try
	    {
	      byte[] keyInfo = decodeKeyInfo(bag.shroudedKeyBag);
	      if ((this.keyAlgorithm.equals("1.2.840.113549.1.1.1")) || (this.keyAlgorithm.equals("1.2.840.10040.4.1")) || (this.keyAlgorithm.equals("1.2.840.10045.2.1")) || (this.keyAlgorithm.equals("1.3.101.112")) || (this.keyAlgorithm.equals("1.3.101.113"))
	        )
	      {
	        return ByteUtil.normalizeText(ByteUtil.toPem(keyInfo, "PRIVATE KEY"));
	      }
	      return "";
	    } catch (Exception e) {
	      throw new ProtocolException(289, "Unable to parse private key"); }
	  }

	/**
	 * Decrypts the shrouded key and rebuilds its PrivateKeyInfo. RSA copies only the OID into a
	 * fresh identifier, while DSA and EC reuse the parsed identifier with its parameters. Ed25519
	 * and Ed448 are written as version 1 with a public key. The result is a copy of the encoding,
	 * or null for any other algorithm.
	 */
	private byte[] decodeKeyInfo(ShroudedKeyBag encryptedKey) {
	    byte[] decrypted = null;
	    if (encryptedKey != null) {
	      String algorithmOid = encryptedKey.algorithm.oid.value;
	      BerElement parameters = encryptedKey.algorithm.parameters;
	      decrypted = decryptPbe(encryptedKey.encryptedData.content, algorithmOid, parameters);
	    }
	    TypedElement keyInfo = new TypedElement();
	    keyInfo.decode(decrypted);
	    this.keyAlgorithm = keyInfo.algorithm.oid.value;
	    TypedElement encoded;
	    if (this.keyAlgorithm.equals("1.2.840.113549.1.1.1")) {
	      byte[] privateKey = ByteUtil.copy(keyInfo.privateKey.content);
	      encoded = new TypedElement();
	      encoded.version.value = 0;
	      encoded.algorithm.oid.value = this.keyAlgorithm;
	      encoded.privateKey.content = privateKey;
	      return ByteUtil.copy(encoded.encode());
	    }
	    if (this.keyAlgorithm.equals("1.2.840.10040.4.1")) {
	      byte[] privateKey = ByteUtil.copy(keyInfo.privateKey.content);
	      encoded = new TypedElement();
	      encoded.version.value = 0;
	      encoded.algorithm = keyInfo.algorithm;
	      encoded.privateKey.content = privateKey;
	      return ByteUtil.copy(encoded.encode());
	    }
	    if (this.keyAlgorithm.equals("1.2.840.10045.2.1")) {
	      byte[] privateKey = ByteUtil.copy(keyInfo.privateKey.content);
	      encoded = new TypedElement();
	      encoded.version.value = 0;
	      encoded.algorithm = keyInfo.algorithm;
	      encoded.privateKey.content = privateKey;
	      return ByteUtil.copy(encoded.encode());
	    }

	    if ((this.keyAlgorithm.equals("1.3.101.112")) || (this.keyAlgorithm.equals("1.3.101.113")))
	    {
	      byte[] privateKey = ByteUtil.copy(keyInfo.privateKey.content);
	      encoded = new TypedElement();
	      // Version 1 is the form whose encoding can carry the public key field set below.
	      encoded.version.value = 1;
	      encoded.algorithm = keyInfo.algorithm;
	      encoded.privateKey.content = privateKey;
	      // derive the public key when the stored key info carries none
	      if ((keyInfo.publicKey == null) || (keyInfo.publicKey.length == 0)) {
	        AsymmetricKey asymmetricKey = new AsymmetricKey();
	        asymmetricKey.setAlgorithm(keyInfo.algorithm.oid.value);
	        // The stored private key content is itself an OCTET STRING around the raw key bytes,
	        // so it is unwrapped once before the public key is computed.
	        asymmetricKey.privateKey = new DerWriter(privateKey).readOctetString();
	        asymmetricKey.computePublicKey();
	        DerWriter writer = new DerWriter();
	        // 129 is 0x81, a context-specific tag [1], which marks the public key field in the key
	        // info.
	        writer.write(asymmetricKey.encodedPublic, 129);
	        keyInfo.publicKey = writer.toByteArray();
	      }
	      encoded.publicKey = keyInfo.publicKey;
	      return ByteUtil.copy(encoded.encode());
	    }
	    return null;
	}

	@Override
	public boolean containsAlias(String alias)
	{
		return findBag(alias) != null;
	}

	@Override
	public String getFriendlyName(String alias)
	{
	    KeyBagEntry bag = findBag(alias);
	    return bag == null ? "" : bag.friendlyName;
	}

	@Override
	public int getKeyType() {
	    int type = -1;
	    if (this.bags.size() > 0) {
	      KeyBagEntry bag = (KeyBagEntry)this.bags.get(0);
	      ShroudedKeyBag encryptedKey = bag.shroudedKeyBag;
	      byte[] decrypted = null;

	      String algorithmOid = encryptedKey.algorithm.oid.value;
	      BerElement parameters = encryptedKey.algorithm.parameters;
	      decrypted = decryptPbe(encryptedKey.encryptedData.content, algorithmOid, parameters);

	      TypedElement keyInfo = new TypedElement();
	      keyInfo.decode(decrypted);
	      this.keyAlgorithm = keyInfo.algorithm.oid.value;
	      if (this.keyAlgorithm.equals("1.2.840.113549.1.1.1"))
	        type = 1;
	      if (this.keyAlgorithm.equals("1.2.840.10040.4.1"))
	        type = 2;
	      if (this.keyAlgorithm.equals("1.2.840.10045.2.1"))
	        type = 3;
	      if ((this.keyAlgorithm.equals("1.3.101.112")) || (this.keyAlgorithm.equals("1.3.101.113"))
	        )
	        type = 4;
	    }
	    return type;
	}

	@Override
	public PrivateKey getPrivateKey(String alias)
	{
	    // A shrouded bag is decrypted and decoded, and a plain keyBag is used as it is. RSA and
	    // DSA keys are built from their DER fields through a KeyFactory. EC and Ed keys go through
	    // decodeKey (type 3 or 4) on the decrypted bytes and createKeyPair with the store's
	    // provider. Any exception becomes code 289, and an unlisted algorithm returns null.
	    KeyBagEntry bag = findBag(alias);
	    if (bag == null) {
	      throw new ProtocolException(289, "Unable to parse private key");
	    }
	    try
	    {
	      byte[] decrypted = null;
	      TypedElement keyInfo = null;
	      if (bag.shroudedKeyBag != null) {
	    	String algorithmOid = bag.shroudedKeyBag.algorithm.oid.value;
		    BerElement parameters = bag.shroudedKeyBag.algorithm.parameters;
		    decrypted = decryptPbe(bag.shroudedKeyBag.encryptedData.content, algorithmOid, parameters);
	      } else if (bag.keyBag != null) {
	        keyInfo = bag.keyBag;
	      }
	      if (keyInfo == null) {
	        keyInfo = new TypedElement();
	        keyInfo.decode(decrypted);
	      }
	      this.keyAlgorithm = keyInfo.algorithm.oid.value;
	      if (this.keyAlgorithm.equals("1.2.840.113549.1.1.1"))
	      {
	        RsaPublicKeyStructure rsaKey = new RsaPublicKeyStructure();
	        rsaKey.decode(keyInfo.privateKey.content);
	        // Signum 1 reads each field as unsigned, so a leading byte 0x80 counts as 128, not as
	        // a negative sign.
	        BigInteger modulus = new BigInteger(1, rsaKey.modulus.content);
	        BigInteger pubExp = new BigInteger(1, rsaKey.publicExponent.content);
	        BigInteger privateExp = new BigInteger(1, rsaKey.privateExponent.content);
	        BigInteger prime1 = new BigInteger(1, rsaKey.prime1.content);
	        BigInteger prime2 = new BigInteger(1, rsaKey.prime2.content);
	        BigInteger exponent1 = new BigInteger(1, rsaKey.exponent1.content);
	        BigInteger exponent2 = new BigInteger(1, rsaKey.exponent2.content);
	        BigInteger coefficient = new BigInteger(1, rsaKey.coefficient.content);
	        RSAPrivateCrtKeySpec spec = new RSAPrivateCrtKeySpec(modulus, pubExp, privateExp, prime1, prime2, exponent1, exponent2, coefficient);

	        return CertificateUtil.getKeyFactory("RSA").generatePrivate(spec);
	      }

	      if (this.keyAlgorithm.equals("1.2.840.10040.4.1"))
	      {
	        BerSequence dsaParameters = new BerSequence();
	        // The DSA domain values come from the algorithm parameters, with p, q and g in
	        // sequence order; only x comes from the private key field.
	        dsaParameters.decode(keyInfo.algorithm.parameters.encode());
	        DerBigInteger privateValue = new DerBigInteger();
	        privateValue.decode(keyInfo.privateKey.content);
	        BigInteger x = new BigInteger(1, privateValue.content);
	        BigInteger p = new BigInteger(1, dsaParameters.first.content);
	        BigInteger q = new BigInteger(1, dsaParameters.second.content);
	        BigInteger g = new BigInteger(1, dsaParameters.third.content);

	        DSAPrivateKeySpec spec = new DSAPrivateKeySpec(x, p, q, g);

	        return CertificateUtil.getKeyFactory("DSA").generatePrivate(spec);
	      }

	      if (this.keyAlgorithm.equals("1.2.840.10045.2.1"))
	      {
	        KeyEncoding ecKey = new KeyEncoding();

	        CertificateUtil.decodeKey(ecKey, 3, decrypted);

	        return CertificateUtil.createKeyPair(ecKey, this.provider).getPrivateKey();
	      }

	      if ((this.keyAlgorithm.equals("1.3.101.112")) || (this.keyAlgorithm.equals("1.3.101.113")))
	      {
	        KeyEncoding edKey = new KeyEncoding();

	        CertificateUtil.decodeKey(edKey, 4, decrypted);

	        return CertificateUtil.createKeyPair(edKey, this.provider).getPrivateKey();
	      }
	      return null;
	    }
	    catch (Exception e) {
	    }
	    throw new ProtocolException(289, "Unable to parse private key");
	}

	@Override
	public void forEachCertificate(CertificateCallback callback)
	  throws Exception
	{
	    // Visits certificates in their current list order. hasKey is true when a key bag matches
	    // the certificate's localKeyId, and in lenient mode whenever any key bag exists.
	    for (int i = 0; i < this.entries.size(); i++) {
	      Certificate3 certificate = ((CertBag)this.entries.get(i)).certificate;
	      String pem = ByteUtil.toText(ByteUtil.toPem(encodeCertificate(certificate), "CERTIFICATE"));

	      String subject = subjectName(certificate);
	      String keyId = keyIdOf(certificate);
	      String issuer = issuerOf(certificate);
	      boolean hasKey = containsAlias(((CertBag)this.entries.get(i)).localKeyId);
	      callback.accept(pem, subject, keyId, issuer, hasKey);
	    }
	}

	@Override
	public PublicKey getPublicKey(String alias, byte[] certificateId)
	{
		Certificate3 match = null;
		// Sorting changes the shared entries list, so later calls to getAlias and
		// forEachCertificate see the sorted order. Unlike getAlias, the name match here is a plain
		// substring match without normalization, and no match returns null.
		CertificateUtil.sortEntries(this.entries);
		for (int i = 0; i < this.entries.size(); i++) {
			CertBag entry = (CertBag)this.entries.get(i);
			if (alias.equals("*")) {
				match = entry.certificate;
			} else {
				String name = subjectName(entry.certificate);
				if (name.indexOf(alias) > -1) {
					match = entry.certificate;
				}
			}
			if (ByteUtil.matchesKeyId(certificateId, encodeCertificate(entry.certificate))) {
				match = entry.certificate;
			}
		}
		if (match == null) {
			return null;
		}
		return publicKeyOf(match);
	}

	@Override
	public void save(String name, int storeType, int keySize, int iterations, Certificate2 certificate, ProtectionSpec protection, Vector chain, String friendlyName, int macIterations, String encryption, String macAlgorithm) {
		try {
			// The store is built with the password given to load. Any failure, including a failed
			// file write, becomes code 291.
			byte[] store = CertificateUtil.buildStore(name, storeType, this.password, keySize, iterations, certificate, protection, chain, macIterations, encryption, macAlgorithm);

			if (this.format == 2) {
				FileOutputStream stream = new FileOutputStream(ByteUtil.bytesToString(this.data));
				stream.write(store);
				stream.close();
			} else {
				this.data = ByteUtil.copy(store);
			}
		} catch (Exception e) {
			throw new ProtocolException(291, ProtocolException.describe(e));
		}
	}
}
