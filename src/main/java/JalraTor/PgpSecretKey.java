/*
 * Holds one RSA, DSA, ECC or ElGamal secret key, chosen by keyType, and converts it between
 * S-expression text and in-memory key objects. loadFromText and parseKey pass bytes to
 * parseSexpRange, which fills the key fields through parseKeyParam and collects the tokens of a
 * "protected" list into protectionValues; unlock then decrypts those tokens and parses the
 * recovered private values into the same key object. protect does the reverse: it serialises the
 * private values with writeHashedKey, encrypts them and replaces protectionValues. encodeTo writes
 * the text form through writeToken, and encodeSexp builds the canonical bytes that both the OCB
 * additional data and the SHA-1 check depend on.
 */
package JalraTor;

import java.util.ArrayList;

class PgpSecretKey extends ElementBase {
  /**
   * Key holders. Parsing, setKey and copyFrom replace only the one that matches keyType, and the
   * other three keep whatever earlier use left in them.
   */
  private CryptoKey rsaKey;
  private DsaKey dsaKey;
  private ElGamalPublicKeyData elgKey;
  private AsymmetricKey eccKey;
  /**
   * 1 is RSA, 2 DSA, 3 ECC and 4 ElGamal, as set by the parser and setKey; 0 means no recognised
   * key. Every serialising method branches on it and writes nothing key-specific for 0.
   */
  private int keyType;
  /**
   * Raw tokens of the "protected" list, in the order read or written. For the s2k3 modes these are
   * mode, hash name, salt, iteration count, nonce or IV, and ciphertext; openpgp-native lists are
   * longer. An empty list means the key is stored unprotected.
   */
  private ArrayList<byte[]> protectionValues;
  /**
   * Parallel to attributeValues: the name at index i belongs to the value at index i, and
   * storeAttribute adds to both together.
   */
  private StringList attributeNames;
  private StringList attributeValues;
  /**
   * Curve text exactly as read, or as set by setCurveName. encodeSexp writes it into the
   * authenticated and hashed data, so its spelling must not change between protect and unlock.
   */
  private TextBuffer curveName;
  /**
   * Flag text such as "eddsa" or "djb-tweak"; setEccKey reverses the exported private key when it
   * contains "djb-tweak".
   */
  private TextBuffer curveFlags;
  /**
   * Used only to name the file in error messages; clear leaves it in place.
   */
  private TextBuffer keyFileName;
  /**
   * Timestamp text written as the protected-at attribute. It is part of encodeSexp output, so it
   * feeds both the OCB additional data and the SHA-1 check.
   */
  private TextBuffer protectedAt;

  public PgpSecretKey() {
    protectionValues = new ArrayList<>();
    attributeNames = new StringList();
    attributeValues = new StringList();
    curveName = new TextBuffer();
    curveFlags = new TextBuffer();
    keyFileName = new TextBuffer();
    protectedAt = new TextBuffer();
    keyType = 0;
  }

  public int getKeyType() {
    return keyType;
  }

  /**
   * The copy runs from the held rsaKey into target, whatever the method name says, so rsaKey must
   * already be filled by parsing, setKey or copyFrom.
   */
  public void setRsaKey(CryptoKey target) {
    copyRsaParams(rsaKey, target);
  }

  /**
   * Copies the held DSA values out into target, the same way setRsaKey does for RSA.
   */
  public void setDsaKey(DsaKey target) {
    copyDsaParams(dsaKey, target);
  }

  /**
   * Copies the held ECC values into target. The reversal below touches only target's private key,
   * so eccKey keeps its stored byte order.
   */
  public void setEccKey(AsymmetricKey target) {
    copyEccParams(eccKey, target);
    if (curveFlags.contains("djb-tweak"))
      ByteUtil.reverseBytes(target.privateKey);
  }

  public void setElgKey(ElGamalPublicKeyData target) {
    copyElgParams(elgKey, target);
  }

  /**
   * Resets parsed state before a new parse. The key objects and keyFileName are left as they are,
   * and keyType 0 marks the key objects as unused.
   */
  public void clear() {
    protectionValues.clear();
    attributeNames.clear();
    protectedAt.clear();
    attributeValues.clear();
    curveName.clear();
    curveFlags.clear();
    keyType = 0;
  }

  /**
   * The file name is recorded before loading so that later error messages, mostly from unlock, can
   * name the file.
   */
  public void loadFromText(String fileName) {
    TextBuffer content = new TextBuffer();
    keyFileName.setText(fileName);
    PgpUtil.loadFile(fileName, content);
    parseKey(content.getBytes(), content.length());
  }

  /**
   * Accepts either a bare S-expression that starts at the first non-space byte, or text with
   * header lines, in which only what follows "Key:" is parsed.
   */
  public void parseKey(byte[] data, int length) {
    clear();
    int offset;
    for (offset = 0; data[offset] == 32; ++offset) ;

    // skips a "Key:" header in front of the S-expression
    if (data[offset] != 40) {
      TextBuffer header = new TextBuffer();
      while (offset < length) {
        byte b = data[offset];
        // A colon that is not preceded by a backslash ends a header name. For "Token: abc\nKey:
        // (", the loop first collects "Token", which does not match. It then gathers " abc" until
        // the newline clears it, and stops just past the colon of "Key".
        if (b == 58 && offset > 0 && data[offset - 1] != 92) {
          if (header.equalsIgnoreCase("key")) {
            ++offset;
            break;
          }
        } else if (b == 10)
          header.clear();
        else
          header.appendByte(b);
        ++offset;
      }
    }

    // Any space left after "Key:" is skipped inside parseSexpRange itself.
    parseSexpRange(data, offset, length - offset);
  }

  /**
   * Decrypts the private values held in protectionValues. The public part, protected-at and
   * attributes must already be loaded, because both integrity checks rebuild encodeSexp from them.
   * protectionValues is left unchanged, so encodeTo keeps writing the protected form afterwards.
   */
  public void unlock(String passphrase) {
    TextBuffer message = new TextBuffer();
    int n = protectionValues.size();
    // With no protection, a null or empty passphrase makes this a no-op, while a non-empty one is
    // reported as an error.
    if (n == 0) {
      if (PgpUtil.isNullOrEmpty(passphrase))
        return;

      throw new ProtocolException(148, "The key is not protected with passphrase.");
    } else if (n < 6) {
      message.setText("Unsupported key protection parameters. Parameter count: ");
      message.appendInt(n);
      message.appendString(". Encryption mode: ");
      message.appendBytes(protectionValues.get(0));
      message.appendString(". Private key file: ");
      message.appendString(keyFileName.getText());
      throw new ProtocolException(148, message.getText());
    }

    String hashedMode = ByteUtil.bytesToString(protectionValues.get(0));
    String result = ByteUtil.bytesToString(protectionValues.get(1));
    // openpgp-native is tested before the hash name because its list has a different layout from
    // the s2k3 modes.
    if (hashedMode.equals("openpgp-native")) {
      unprotectOpenPgpNative(passphrase);
      return;
    }

    // Only "sha1" is accepted as the second value. Each s2k3 mode then reads salt, iteration
    // count, nonce or IV, and ciphertext from positions 2 to 5, and any of these may be written as
    // #hex#.
    if (result.equals("sha1")) {
      int hashAlgorithm = 2;
      BinaryBuffer iv = new BinaryBuffer();
      BinaryBuffer nonce = new BinaryBuffer();
      BinaryBuffer encrypted = new BinaryBuffer();
      byte[] hh = protectionValues.get(2);
      appendDecodedValue(hh, hh.length, iv);
      int iterCount = Integer.parseInt(ByteUtil.bytesToString(protectionValues.get(3)));
      byte[] hl = protectionValues.get(4);
      appendDecodedValue(hl, hl.length, nonce);
      byte[] data = protectionValues.get(5);
      appendDecodedValue(data, data.length, encrypted);

      BinaryBuffer derivedKey = new BinaryBuffer();
      StringToKey s2k = new StringToKey();
      // Mode 3 with hash 2 and the stored salt and iteration count, which are the same parameters
      // protect passes to StringToKey.
      s2k.set(3, hashAlgorithm, iterCount, iv.getBytes(), iv.length());

      TextBuffer decrypted = new TextBuffer();
      // Any failure inside the try, including the unsupported-mode exception thrown there, is
      // rethrown as code 148 with the file name appended when one is known.
      try {
        if (hashedMode.equals("openpgp-s2k3-ocb-aes")) {
          // The aes256 mode derives a 256-bit key and the other two modes 128 bits; the algorithm
          // number passed to decryptCbc changes along with it.
          s2k.deriveKey(derivedKey, passphrase, 128);
          decryptOcbAes(derivedKey, nonce, encrypted, decrypted);
        } else if (hashedMode.equals("openpgp-s2k3-sha1-aes-cbc")) {
          s2k.deriveKey(derivedKey, passphrase, 128);
          decryptCbc(7, derivedKey, nonce, encrypted, decrypted);
        } else if (hashedMode.equals("openpgp-s2k3-sha1-aes256-cbc")) {
          s2k.deriveKey(derivedKey, passphrase, 256);
          decryptCbc(9, derivedKey, nonce, encrypted, decrypted);
        } else
          throw new ProtocolException(148, "Unsupported key protection mode.");
      } catch (Exception e) {
        message.setText("Cannot decrypt private key");
        if (keyFileName.length() > 0) {
          message.appendString(" file ");
          message.appendString(keyFileName.getText());
        }

        message.appendString(": ");
        message.appendString(ProtocolException.getMessageOf(e));
        throw new ProtocolException(148, message.getText());
      }

      // A correct plaintext begins with the "(((" that writeHashedKey writes. Under CBC, a wrong
      // passphrase normally yields other bytes and fails here with code 122 before any parsing.
      if (decrypted.length() < 12 || decrypted.charAt(0) != '(' || decrypted.charAt(1) != '(' || decrypted.charAt(2) != '(')
        throw new ProtocolException(122, PgpUtil.getErrorMessage(122));

      // keyType is already set by the outer parse, so the depth-3 lists here go straight into the
      // existing key object. Any CBC padding after the closing parenthesis is ignored, because
      // parsing stops when the depth returns to 0.
      parseSexpRange(decrypted.getBytes(), 0, decrypted.length());
      // CBC has no authentication tag, so the SHA-1 that writeHashedKey puts after the private
      // values must match the key as read.
      if (!hashedMode.equals("openpgp-s2k3-ocb-aes")) {
        // The marker is 16 characters long, so when it is missing indexOf returns -1, hashAt
        // becomes 15, and the hashAt < 16 test rejects the key.
        int hashAt = decrypted.indexOf("(4:hash4:sha120:") + 16;
        BinaryBuffer expected = new BinaryBuffer();
        // The expected digest covers the whole key as now loaded: public part, private values,
        // protected-at and attributes. A change to any of them since protect makes the comparison
        // fail.
        expected.appendBytes(CryptoFacade.digestOnce("SHA1", encodeSexp(false)));
        if (hashAt < 16 || !expected.startsWithBytes(decrypted.bytesFrom(hashAt), 20))
          throw new ProtocolException(122, PgpUtil.getErrorMessage(122));
      }
    } else {
      message.setText("Unsupported key protection hash algorithm: ");
      message.appendString(result);
      message.appendString(". Encryption mode: ");
      message.appendString(hashedMode);
      message.appendString(". Private key file: ");
      message.appendString(keyFileName.getText());
      throw new ProtocolException(148, message.getText());
    }
  }

  /**
   * A null or empty passphrase removes protection; otherwise the private values are encrypted into
   * six new protectionValues. In both cases setCurveName runs first, which discards the attributes
   * and protected-at and resets the curve name and flags from curveId.
   */
  public void protect(String passphrase) {
    boolean useFips = SettingsBase.useFipsCompliantApi;
    setCurveName();
    if (passphrase == null || passphrase.length() <= 0) {
      protectionValues.clear();
      return;
    }

    // protected-at must be set before writeHashedKey and the OCB additional data are built, since
    // both read it through encodeSexp and unlock rebuilds them from the stored value.
    resetProtectedAt();

    byte[] hashValue;
    byte[] salt = new byte[8];
    // The random value becomes the 16-byte CBC IV in FIPS mode, or the 12-byte OCB nonce
    // otherwise, and is stored as the fifth protection value.
    if (useFips) {
      hashValue = new byte[16];
    } else {
      hashValue = new byte[12];
    }

    // Stored as decimal text in the fourth protection value; unlock reads it back with
    // Integer.parseInt.
    int iterCount = 7695360;
    CryptoFacade.fillSharedRandom(salt, 0, salt.length);
    CryptoFacade.fillSharedRandom(hashValue, 0, hashValue.length);

    BinaryBuffer keyData = new BinaryBuffer();
    // Only the CBC path gets the embedded SHA-1 list, since OCB authenticates the data with its
    // tag instead.
    writeHashedKey(keyData, useFips);

    // CBC input is padded with random bytes to a multiple of 16. For example, 70 bytes get 10 more
    // to reach 80. The parser never sees the padding because it stops at the final ")".
    if (useFips && keyData.length() % 16 != 0)
      keyData.appendBytes(CryptoFacade.randomBytes(16 - keyData.length() % 16));

    BinaryBuffer derivedKey = new BinaryBuffer();
    StringToKey s2k = new StringToKey();
    // Same mode, hash and salt handling that unlock uses; the derived key is 128 bits on both
    // paths.
    s2k.set(3, 2, iterCount, salt, salt.length);

    TextBuffer encrypted = new TextBuffer();
    try {
      s2k.deriveKey(derivedKey, passphrase, 128);
      if (useFips) {
        encryptCbc(7, derivedKey, hashValue, keyData, encrypted);
      } else {
        encryptOcbAes(derivedKey, hashValue, keyData, encrypted);
      }
    } catch (Exception e) {
      throw new ProtocolException(e);
    }

    // protectionValues is replaced only after encryption succeeds, so a failed encryption leaves
    // the previous list.
    protectionValues.clear();
    // This order is what unlock, writeProtectionInfo and parseSexpRange's status 3 rely on: mode,
    // hash name, salt, iteration text, nonce or IV, then ciphertext.
    protectionValues.add(ByteUtil.stringToBytes(useFips ? "openpgp-s2k3-sha1-aes-cbc" : "openpgp-s2k3-ocb-aes"));
    protectionValues.add(ByteUtil.stringToBytes("sha1"));
    protectionValues.add(salt);
    protectionValues.add(ByteUtil.stringToBytes("" + iterCount));
    protectionValues.add(hashValue);
    protectionValues.add(encrypted.getBytes());
  }

  /**
   * Writes the text form: a "Key:" line holding the S-expression, possibly wrapped onto
   * continuation lines that start with a space, followed by a "Created:" line. For a protected
   * key, the protected list takes the place of the private values.
   */
  public void encodeTo(BinaryBuffer out) {
    TextBuffer text = new TextBuffer();
    out.clear();

    boolean isProtected = protectionValues.size() > 0;
    if (isProtected)
      writeToken("Key: (protected-private-key (", out, true);
    else
      writeToken("Key: (private-key (", out, true);

    // Numbers are written as #hex# tokens that writeToken may split across lines. parseSexpRange
    // joins them again by dropping the line break and the space after it.
    if (keyType == 1) {
      writeToken("rsa (n ", out, true);
      writeCurvePoint(rsaKey.modulus, text, out);
      writeToken(")(e ", out, true);
      writeCurvePoint(rsaKey.publicExponent, text, out);
      // writeProtectionInfo starts with ")" to close the last public parameter, just as the
      // private branch does with ")(d ".
      if (isProtected)
        writeProtectionInfo(text, out);
      else {
        writeToken(")(d ", out, true);
        writeCurvePoint(rsaKey.privateExponent, text, out);
        writeToken(")(p ", out, true);
        writeCurvePoint(rsaKey.primeP, text, out);
        writeToken(")(q ", out, true);
        writeCurvePoint(rsaKey.primeQ, text, out);
        writeToken(")(u ", out, true);
        writeCurvePoint(rsaKey.crtCoefficient, text, out);
        writeToken(")", out, true);
      }
    } else if (keyType == 2) {
      writeToken("dsa (p ", out, true);
      writeCurvePoint(dsaKey.prime, text, out);
      writeToken(")(q ", out, true);
      writeCurvePoint(dsaKey.subprime, text, out);
      writeToken(")(g ", out, true);
      writeCurvePoint(dsaKey.generator, text, out);
      writeToken(")(y ", out, true);
      writeCurvePoint(dsaKey.publicY, text, out);
      if (isProtected)
        writeProtectionInfo(text, out);
      else {
        writeToken(")(x ", out, true);
        writeCurvePoint(dsaKey.privateX, text, out);
        writeToken(")", out, true);
      }
    } else if (keyType == 3) {
      writeToken("ecc (curve ", out, true);
      // Curve ids 0 to 2 have names containing a space, such as "NIST P-256". They are therefore
      // quoted and never split, because a quoted value broken by a newline would carry the newline
      // into the parsed name.
      if (eccKey.curveId == 0 || eccKey.curveId == 1 || eccKey.curveId == 2) {
        text.clear();
        text.appendChar('"');
        text.appendString(curveName.getText());
        text.appendChar('"');
        writeToken(text.getText(), out, false);
      } else
        writeToken(curveName.getText(), out, true);

      if (curveFlags.length() > 0) {
        writeToken(")(flags ", out, true);
        writeToken(curveFlags.getText(), out, true);
      }
      writeToken(")(q ", out, true);

      // Montgomery and Edwards keys write their encoded public key after an '@' byte (64), which
      // readEccPoint strips on reload; other curves use encodePoint(false).
      boolean isMontgomery = eccKey.isMontgomery() || eccKey.isEdwards();
      TextBuffer point = new TextBuffer();
      if (isMontgomery) {
        point.appendByte((byte) 64);
        point.appendBytes(eccKey.encodedPublic);
      } else
        point.appendBytes(eccKey.encodePoint(false));
      writeCurvePoint(point.getBytes(), text, out);

      if (isProtected)
        writeProtectionInfo(text, out);
      else {
        writeToken(")(d ", out, true);
        if (isMontgomery)
          writeCurvePoint(eccKey.privateKey, text, out);
        else
          writeCurvePoint(eccKey.privateKey, text, out);
        writeToken(")", out, true);
      }
    } else if (keyType == 4) {
      writeToken("elg (p ", out, true);
      writeCurvePoint(elgKey.prime, text, out);
      writeToken(")(g ", out, true);
      writeCurvePoint(elgKey.generator, text, out);
      writeToken(")(y ", out, true);
      writeCurvePoint(elgKey.publicY, text, out);
      if (isProtected)
        writeProtectionInfo(text, out);
      else {
        writeToken(")(x ", out, true);
        writeCurvePoint(elgKey.privateX, text, out);
        writeToken(")", out, true);
      }
    }

    // Attributes sit inside the algorithm list, at the same depth as the parameters, so on reload
    // parseSexpRange hands them to parseKeyParam and then storeAttribute.
    writeAttributes(text, out);
    writeToken("))", out, true);
    out.appendChar('\n');

    text.clear();
    // The Created line carries the time of encoding, taken from the current clock.
    writeCreationTime(text);
    out.appendString("Created: ");
    out.appendString(text.getText());
    out.appendChar('\n');
  }

  /**
   * Copies the given key in. Curve25519 and Curve448 private keys are byte-reversed and flagged
   * "djb-tweak", as they are stored, so setEccKey reverses them back. Other key types leave
   * keyType at 0.
   */
  public void setKey(Object key) {
    // Type, attributes and timestamp are reset before copying, so an object of none of the four
    // classes leaves keyType 0.
    keyType = 0;
    attributeNames.clear();
    attributeValues.clear();
    protectedAt.clear();

    if (key instanceof CryptoKey) {
      keyType = 1;
      CryptoKey source = (CryptoKey) key;
      rsaKey = new CryptoKey();
      copyRsaParams(source, rsaKey);
    } else if (key instanceof DsaKey) {
      keyType = 2;
      DsaKey source = (DsaKey) key;
      dsaKey = new DsaKey();
      copyDsaParams(source, dsaKey);
    } else if (key instanceof AsymmetricKey) {
      keyType = 3;
      AsymmetricKey source = (AsymmetricKey) key;
      eccKey = new AsymmetricKey();
      copyEccParams(source, eccKey);
      // Edwards and Montgomery keys get a flag that encodeSexp and encodeTo write out; other
      // curves end up with no flags.
      if (eccKey.isEdwards() || eccKey.isMontgomery()) {
        if (eccKey.isCurve25519() || eccKey.isCurve448()) {
          ByteUtil.reverseBytes(eccKey.privateKey);
          curveFlags.setText("djb-tweak");
        } else {
          curveFlags.setText("eddsa");
        }
      } else {
        curveFlags.clear();
      }
    } else if (key instanceof ElGamalPublicKeyData) {
      // ElGamal is refused in FIPS mode before keyType changes, so keyType stays 0 after the
      // exception.
      if (SettingsBase.useFipsCompliantApi)
        throw new ProtocolException(109, "ElGamal is not a FIPS compliant algorithm.");

      keyType = 4;
      ElGamalPublicKeyData source = (ElGamalPublicKeyData) key;
      elgKey = new ElGamalPublicKeyData();
      copyElgParams(source, elgKey);
    }

    // A fresh timestamp is taken even when the object was not one of the four key classes.
    resetProtectedAt();
  }

  // status: 0 - list opened, 1 - list name read, 2 - parameter value expected, 3 - inside the "protected" list
  private void parseSexpRange(byte[] bs, int beginIndex, int length) {
    // Splits the range into tokens: quoted strings, length-prefixed "n:" atoms and bare words
    // ended by a space or a parenthesis. Each finished token is classified by status and
    // levelLast: depth 1 names the format, depth 2 the algorithm, and depth 3 a parameter name
    // followed by its value. The method returns as soon as the depth falls back to 0, whatever
    // bytes remain.
    int pos;
    for (pos = beginIndex; bs[pos] == 32; ++pos) ;

    // The first non-space byte must open a list; anything else is reported as an undecodable key.
    if (bs[pos] != 40)
      throw new ProtocolException(148, "Cannot decode private key.");

    BinaryBuffer token = new BinaryBuffer();
    TextBuffer message = new TextBuffer();
    TextBuffer name = new TextBuffer();
    byte backSymbol;
    byte symbol = 0;
    int status = 0;
    int levelLast = 0;
    int level = 0;

    while (pos < beginIndex + length) {
      backSymbol = symbol;
      symbol = bs[pos];
      ++pos;
      // A quoted string runs to the next unescaped quote and may contain spaces, parentheses and
      // newlines; backslash escapes go through appendEscaped.
      if (symbol == 34) {
        for (boolean escaped = false; pos < beginIndex + length; ++pos) {
          symbol = bs[pos];
          if (symbol == 34) {
            ++pos;
            break;
          }

          if (escaped) {
            appendEscaped(symbol, token);
            escaped = false;
          } else if (symbol == 92)
            escaped = true;
          else
            token.appendByte(symbol);
        }
      } else {
        int tokenLength;
        if (symbol == 58) {
          // length-prefixed token: the digits read so far give its length
          tokenLength = token.toInt();
          // A declared length larger than the bytes left is rejected. For example, "9:" followed
          // by only 3 remaining bytes fails.
          if (tokenLength < 0 || tokenLength > beginIndex + length - pos)
            throw new ProtocolException(148, "Cannot decode private key.");
          token.insertBytesRange(bs, pos, tokenLength);
          pos += tokenLength;
          // An atom read directly after "(" is the list name, just as a bare word followed by a
          // space would be.
          if (status == 0)
            status = 1;
        } else if (symbol == 40) {
          // "(" only moves one level deeper. Inside the protected list, status stays 3 so that
          // nested lists keep collecting values.
          ++level;
          levelLast = level;
          if (status != 3)
            status = 0;
          continue;
        } else if (symbol == 41) {
          levelLast = level;
          --level;
          // A length-prefixed last value is stored at its colon, so the ")" that ends the
          // "protected" list can come with no token.
          if (status == 3 && levelLast == 3 && token.length() == 0)
            status = 0;
        } else {
          // Other bytes build the current bare token. CR and LF are dropped so that a wrapped hex
          // value is joined again: "#00AB", LF, " CD#" becomes "#00ABCD#".
          if (symbol != 32) {
            if (symbol != 13 && symbol != 10)
              token.appendByte(symbol);
            continue;
          }
          // The space that starts a continuation line does not end the token.
          if (backSymbol == 10)
            continue;
          // A space after the first word of a list marks that word as the list name.
          if (status == 0)
            status = 1;
        }
      }

      if (token.length() > 0) {
        if (status == 1) {
          token.toLowerCase2();
          // At depth 1, only the two key formats are accepted.
          if (levelLast == 1) {
            if (!token.equalsText("private-key") && !token.equalsText("protected-private-key")) {
              message.setText("Private key format ");
              message.appendString(token.getText());
              message.appendString("is not supported.");
              throw new ProtocolException(148, message.getText());
            }
          } else if (levelLast == 2) {
            // At depth 2, the algorithm name sets keyType and creates a fresh key object. Other
            // names, such as the "hash" list inside a decrypted key, leave keyType as it is.
            if (token.equalsText("rsa")) {
              keyType = 1;
              rsaKey = new CryptoKey();
            } else if (token.equalsText("dsa")) {
              keyType = 2;
              dsaKey = new DsaKey();
            } else if (token.equalsText("ecc")) {
              keyType = 3;
              eccKey = new AsymmetricKey();
            } else if (token.equalsText("elg")) {
              if (SettingsBase.useFipsCompliantApi)
                throw new ProtocolException(109, "ElGamal is not a FIPS compliant algorithm.");

              keyType = 4;
              elgKey = new ElGamalPublicKeyData();
            }
          } else if (levelLast == 3) {
            // At depth 3, "protected" switches to collecting raw tokens until its list closes.
            if (token.equalsText("protected"))
              status = 3;
          }

          // The name is kept for the value token that follows it.
          name.setBytesPrefix(token.getBytes(), token.length());
          if (status == 1)
            status = 2;
        } else if (status == 2) {
          // Values are applied only at depth 3. Depth-2 values, such as "sha1" and the digest in
          // the hash list, are skipped.
          if (levelLast == 3)
            parseKeyParam(name, token, message);
        } else if (status == 3) {
          // The last value of the protected list arrives together with its closing ")" at depth 3
          // and ends collection; the earlier ")" at depths 4 and 5 close the nested lists and do
          // not.
          if (symbol == 41 && levelLast == 3)
            status = 0;

          // Values are stored as read, so #hex# text stays encoded until appendDecodedValue
          // decodes it.
          protectionValues.add(token.getBytes());
        }

        token.clear();
      }

      // Returning at depth 0 stops at the final ")" and ignores trailing bytes, such as CBC
      // padding.
      if (level == 0)
        return;
    }

  }

  private void parseKeyParam(TextBuffer key, BinaryBuffer buffer, TextBuffer messageBuffer) {
    // Stores one named value into the key object chosen by keyType; names that this key type does
    // not know become attributes. With keyType 0, the value is dropped.
    if (keyType == 1) {
      if (key.textEquals("n")) {
        rsaKey.modulus = decodeHashedValue(buffer.getBytes(), buffer.length());
      } else if (key.textEquals("e")) {
        rsaKey.publicExponent = decodeHashedValue(buffer.getBytes(), buffer.length());
      } else if (key.textEquals("d")) {
        rsaKey.privateExponent = decodeHashedValue(buffer.getBytes(), buffer.length());
      } else if (key.textEquals("p")) {
        rsaKey.primeP = decodeHashedValue(buffer.getBytes(), buffer.length());
      } else if (key.textEquals("q")) {
        rsaKey.primeQ = decodeHashedValue(buffer.getBytes(), buffer.length());
      } else if (key.textEquals("u")) {
        rsaKey.crtCoefficient = decodeHashedValue(buffer.getBytes(), buffer.length());
      } else {
        storeAttribute(key, buffer.getText());
      }
    } else if (keyType == 2) {
      if (key.textEquals("p")) {
        dsaKey.prime = decodeHashedValue(buffer.getBytes(), buffer.length());
      } else if (key.textEquals("q")) {
        dsaKey.subprime = decodeHashedValue(buffer.getBytes(), buffer.length());
      } else if (key.textEquals("g")) {
        dsaKey.generator = decodeHashedValue(buffer.getBytes(), buffer.length());
      } else if (key.textEquals("y")) {
        dsaKey.publicY = decodeHashedValue(buffer.getBytes(), buffer.length());
      } else if (key.textEquals("x")) {
        dsaKey.privateX = decodeHashedValue(buffer.getBytes(), buffer.length());
      } else {
        storeAttribute(key, buffer.getText());
      }
    } else if (keyType == 3) {
      if (key.textEquals("curve")) {
        // curveName keeps the original text, and matching is done on a lower-cased copy, so "NIST
        // P-256" and "nist p-256" both give id 0. A curve not listed throws.
        curveName.setText(buffer.getText());
        buffer.toLowerCase2();
        if (buffer.equalsText("nist p-256")) {
          eccKey.curveId = 0;
        } else if (buffer.equalsText("nist p-384")) {
          eccKey.curveId = 1;
        } else if (buffer.equalsText("nist p-521")) {
          eccKey.curveId = 2;
        } else if (buffer.equalsText("ed448")) {
          eccKey.curveId = 4;
        } else if (buffer.equalsText("ed25519")) {
          eccKey.curveId = 3;
        } else if (buffer.equalsText("curve25519")) {
          eccKey.curveId = 5;
        } else if (buffer.equalsText("curve448")) {
          eccKey.curveId = 6;
        } else if (buffer.equalsText("secp256k1")) {
          eccKey.curveId = 10;
        } else if (buffer.equalsText("secp224k1")) {
          eccKey.curveId = 9;
        } else if (buffer.equalsText("secp192k1")) {
          eccKey.curveId = 8;
        } else if (buffer.equalsText("secp160k1")) {
          eccKey.curveId = 7;
        } else if (buffer.equalsText("brainpoolp256r1")) {
          eccKey.curveId = 14;
        } else if (buffer.equalsText("brainpoolp384r1")) {
          eccKey.curveId = 16;
        } else if (buffer.equalsText("brainpoolp512r1")) {
          eccKey.curveId = 17;
        } else {
          messageBuffer.setText("Unsupported ECC curve ");
          messageBuffer.appendString(curveName.getText());
          throw new ProtocolException(148, messageBuffer.getText());
        }
      } else if (key.textEquals("q")) {
        // The point is decoded from #hex# first. readEccPoint then branches on the curve tests,
        // which is why both encoders write "curve" before "q".
        BinaryBuffer temp = new BinaryBuffer();
        appendDecodedValue(buffer.getBytes(), buffer.length(), temp);
        writeEccKey(temp);
      } else if (key.textEquals("d")) {
        if (!eccKey.isMontgomery() && !eccKey.isEdwards())
          eccKey.privateKey = decodeHashedValue(buffer.getBytes(), buffer.length());
        else {
          eccKey.privateKey = decodeHashedValue(buffer.getBytes(), buffer.length());
        }
      } else if (key.textEquals("flags")) {
        curveFlags.setText(buffer.getText());
      } else {
        storeAttribute(key, buffer.getText());
      }
    } else if (keyType == 4) {
      if (key.textEquals("p")) {
        elgKey.prime = decodeHashedValue(buffer.getBytes(), buffer.length());
      } else if (key.textEquals("g")) {
        elgKey.generator = decodeHashedValue(buffer.getBytes(), buffer.length());
      } else if (key.textEquals("x")) {
        elgKey.privateX = decodeHashedValue(buffer.getBytes(), buffer.length());
      } else if (key.textEquals("y")) {
        elgKey.publicY = decodeHashedValue(buffer.getBytes(), buffer.length());
      } else {
        storeAttribute(key, buffer.getText());
      }
    }

  }

  /**
   * Takes the last 16 bytes of data as the 128-bit tag and passes the rest to the cipher. The
   * additional data is encodeSexp(true): the public part, protected-at and attributes. Any change
   * to these since protect makes decryption fail. OCB is refused in FIPS mode.
   */
  private void decryptOcbAes(BinaryBuffer derivedKey, BinaryBuffer iv, BinaryBuffer data, TextBuffer result) throws Exception {
    if (PgpUtil.isFipsEnabled() || SettingsBase.useFipsCompliantApi)
      throw new ProtocolException(125, "AES OCB mode is not a FIPS compliant algorithm.");

    byte[] additionalData = encodeSexp(true);
    // the authentication tag is stored after the ciphertext
    byte[] tag = new byte[16];
    System.arraycopy(data.getBytes(), data.length() - tag.length, tag, 0, tag.length);

    AeadCipherBase aeadCipher = (AeadCipherBase) CryptoUtils.createByName("aes-ocb");
    aeadCipher.setTagLength(128);

    byte[] decrypted = aeadCipher.createEngineCoreAad(derivedKey.getBytes(), iv.getBytes(), additionalData, tag).transform(data.getBytes(), 0, data.length() - tag.length);
    result.setBytesPrefix(decrypted, decrypted.length);
  }

  private void encryptOcbAes(BinaryBuffer derivedKey, byte[] iv, BinaryBuffer data, TextBuffer result) throws Exception {
    // The output is the ciphertext followed by 16 bytes from the engine, which is the tail that
    // decryptOcbAes splits off as the tag. The additional data is built the same way as in
    // decryptOcbAes.
    if (PgpUtil.isFipsEnabled() || SettingsBase.useFipsCompliantApi) {
      throw new ProtocolException(125, "AES OCB mode is not a FIPS compliant algorithm.");
    } else {
      byte[] additionalData = this.encodeSexp(true);
      AeadCipherBase aeadCipherBase = (AeadCipherBase) CryptoUtils.createByName("aes-ocb");
      aeadCipherBase.setTagLength(128);
      ByteBuffered engine = aeadCipherBase.createEngineCore(derivedKey.getBytes(), iv, additionalData);
      byte[] encrypted = engine.transform(data.getBytes(), 0, data.length());
      result.setBytes(encrypted);
      result.appendBytesPrefix(engine.getBytes(), 16);
    }
  }

  private void decryptCbc(int algorithm, BinaryBuffer key, BinaryBuffer iv, BinaryBuffer data, TextBuffer res) throws Exception {
    // CBC has no tag, so unlock checks the result through the SHA-1 list embedded in the
    // plaintext.
    byte[] dec = PgpUtil.createCipher(algorithm, key.getBytes(), iv.getBytes(), true, 1, 1).cipherDecrypt(data.getBytes(), 0, data.length(), true);
    res.setBytesPrefix(dec, dec.length);
  }

  private void encryptCbc(int algorithm, BinaryBuffer key, byte[] iv, BinaryBuffer data, TextBuffer resultBuffer) throws Exception {
    // Used by protect in FIPS mode; the input has already been padded to a multiple of 16 bytes.
    byte[] encrypted = PgpUtil.createCipher(algorithm, key.getBytes(), iv, false, 1, 1).cipherEncrypt(data.getBytes(), 0, data.length(), true);
    resultBuffer.setBytesPrefix(encrypted, encrypted.length);
  }

  private void unprotectOpenPgpNative(String password) {
    // Handles lists that carry OpenPGP secret-key material. Value 3 is a one-byte version, value 5
    // the algorithm name and value 6 "skey"; from index 7 on, marker tokens are followed by their
    // values. Plain values fill private fields by position, the encrypted block is kept, and the
    // protection item supplies the cipher, IV and string-to-key parameters. Only RSA, DSA and
    // ElGamal are accepted.
    StringToKey s2k = new StringToKey();
    // 254 selects string-to-key derivation and the 20-byte SHA-1 trailer in decryptProtectedValue.
    int checksumFormat = 254;
    boolean notDecod = false;
    byte[] versionbytes = protectionValues.get(3);
    // Exactly one byte of value 52 is accepted; any other version is reported with the numeric
    // value of its first byte.
    if (versionbytes.length != 1 || versionbytes[0] != 52) {
      TextBuffer message = new TextBuffer();
      message.setText("Unsupported openpgp-native version ");
      message.appendInt((int) versionbytes[0]);
      message.appendString(". Private key file: ");
      message.appendString(keyFileName.getText());
      throw new ProtocolException(148, message.getText());
    }

    int n = protectionValues.size();
    String algorithm = ByteUtil.bytesToString(protectionValues.get(5));
    String skey = ByteUtil.bytesToString(protectionValues.get(6));
    if (!isEqual("skey", skey))
      throw new ProtocolException(148, "Invalid openpgp-native skey format.");

    if (isEqual("RSA", algorithm) || isEqual("DSA", algorithm) || isEqual("ELG", algorithm)) {
      int paramPos = 0;
      byte encryptAlgorithm = 0;
      BinaryBuffer iv = new BinaryBuffer();
      TextBuffer encryptedValue = new TextBuffer();

      for (int j = 7; j < n; ++j) {
        byte[] t = protectionValues.get(j);
        int pv;
        byte[] decoded;
        // The one-byte marker 95 comes before an unencrypted value, and paramPos counts these
        // values. For RSA, positions 2 to 5 fill d, p, q and u; for DSA, position 4 fills x; for
        // ElGamal, position 3 fills x. Earlier positions are skipped.
        if (t.length == 1 && t[0] == 95) {
          ++j;
          byte[] value = protectionValues.get(j);
          pv = value.length;
          if (keyType == 1) {
            if (paramPos == 2) {
              decoded = decodeHashedValue(value, pv);
              rsaKey.privateExponent = ByteUtil.cloneBytes(decoded);
            } else if (paramPos == 3) {
              decoded = decodeHashedValue(value, pv);
              rsaKey.primeP = ByteUtil.cloneBytes(decoded);
            } else if (paramPos == 4) {
              decoded = decodeHashedValue(value, pv);
              rsaKey.primeQ = ByteUtil.cloneBytes(decoded);
            } else if (paramPos == 5) {
              decoded = decodeHashedValue(value, pv);
              rsaKey.crtCoefficient = ByteUtil.cloneBytes(decoded);
            }
          } else if (keyType == 2) {
            if (paramPos == 4) {
              decoded = decodeHashedValue(value, pv);
              dsaKey.privateX = ByteUtil.cloneBytes(decoded);
            }
          } else if (keyType == 4) {
            if (paramPos == 3) {
              decoded = decodeHashedValue(value, pv);
              elgKey.privateX = ByteUtil.cloneBytes(decoded);
            }
          }

          ++paramPos;
        } else if (t.length == 1 && t[0] == 101) {
          ++j;
          byte[] value = protectionValues.get(j);
          decoded = decodeHashedValue(value, value.length);
          encryptedValue.setBytesPrefix(decoded, decoded.length);
        } else if (t.length != 4 || t[0] != 99 || t[1] != 115 || t[2] != 117 || t[3] != 109) {
          // The protection item is followed by mode, cipher name, IV, string-to-key mode digit,
          // hash name, salt and iteration count, and j += 7 skips past them. Mode "none" leaves
          // the values unencrypted, and "sum" is refused.
          if (t.length == 10 && isEqual("protection", ByteUtil.bytesToString(t))) {
            pv = j + 1;
            String protectionMode = ByteUtil.bytesToString(protectionValues.get(pv));
            if (isEqual("sum", protectionMode)) {
              TextBuffer message = new TextBuffer();
              message.setText("Unsupported openpgp-native checksum algorithm sum. Private key file: ");
              message.appendString(keyFileName.getText());
              throw new ProtocolException(148, message.getText());
            }

            if (isEqual("none", protectionMode)) {
              notDecod = true;
            } else {
              encryptAlgorithm = PgpUtil.cipherAlgorithmFromName(ByteUtil.bytesToString(protectionValues.get(pv + 1)));
              ++pv;
              decoded = protectionValues.get(pv + 1);
              byte[] d = decodeHashedValue(decoded, decoded.length);
              iv.insertBytesPrefix(d, d.length);
              ++pv;
              // The mode is a single digit character, so "3" gives 3.
              int s2kMode = protectionValues.get(pv + 1)[0] - 48;
              ++pv;
              byte hash = PgpUtil.hashAlgorithmFromName(ByteUtil.bytesToString(protectionValues.get(pv + 1)));
              ++pv;
              byte[] s = protectionValues.get(pv + 1);
              byte[] s2 = decodeHashedValue(s, s.length);
              ++pv;
              int iterCount = ByteUtil.parseInt(ByteUtil.bytesToString(protectionValues.get(pv + 1)));
              j += 7;
              s2k.set(s2kMode, hash, iterCount, s2, s2.length);
            }
          }
        }
      }

      // The IV is placed in front of the ciphertext because decryptProtectedValue takes the first
      // block-size bytes as the IV.
      if (!notDecod) {
        byte[] sessionKey = encryptedValue.getBytes();
        iv.appendBytesPrefix(sessionKey, encryptedValue.length());
        TextBuffer secretKeyBits = new TextBuffer();
        MpiReader sexp = new MpiReader();

        try {
          decryptProtectedValue(encryptAlgorithm, checksumFormat, password, s2k, iv.getBytes(), iv.length(), secretKeyBits);
          // Decrypted numbers come in field order: d, p, q, u for RSA, and x for DSA and ElGamal.
          sexp.load(secretKeyBits.getBytes(), secretKeyBits.length());
          TextBuffer currentParam;
          if (keyType == 1) {
            sexp.readNext(currentParam = new TextBuffer());
            rsaKey.privateExponent = ByteUtil.cloneBytes(currentParam.getBytes());
            currentParam.clear();
            sexp.readNext(currentParam);
            rsaKey.primeP = ByteUtil.cloneBytes(currentParam.getBytes());
            currentParam.clear();
            sexp.readNext(currentParam);
            rsaKey.primeQ = ByteUtil.cloneBytes(currentParam.getBytes());
            currentParam.clear();
            sexp.readNext(currentParam);
            rsaKey.crtCoefficient = ByteUtil.cloneBytes(currentParam.getBytes());
            currentParam.clear();
          } else if (keyType == 2) {
            sexp.readNext(currentParam = new TextBuffer());
            dsaKey.privateX = ByteUtil.cloneBytes(currentParam.getBytes());
          } else if (keyType == 4) {
            sexp.readNext(currentParam = new TextBuffer());
            elgKey.privateX = ByteUtil.cloneBytes(currentParam.getBytes());
          }
        } catch (Exception e) {
          // Any failure, including a checksum mismatch, is reported as code 123 with the inner
          // message.
          throw new ProtocolException(e, 123, PgpUtil.formatErrorMessage(123, ProtocolException.getMessageOf(e)));
        }
      }
    } else {
      TextBuffer message = new TextBuffer();
      message.setText("Unsupported openpgp-native asymmetric algorithm ");
      message.appendString(algorithm);
      message.appendString(". Private key file: ");
      message.appendString(keyFileName.getText());
      throw new ProtocolException(148, message.getText());
    }

  }

  private boolean isEqual(String single, String total) {
    return single.equals(total);
  }

  private byte[] encodeSexp(boolean isPublicPart) {
    // Builds the canonical form, in which every atom has a length prefix; a 3-byte modulus, for
    // example, gives "(1:n3:" followed by its bytes. With isPublicPart true this is the OCB
    // additional data, and with false it is hashed for the CBC check. Both must come out
    // byte-identical at protect and at unlock, so field order here must not change.
    BinaryBuffer out = new BinaryBuffer();
    out.appendChar('(');
    if (keyType == 1) {
      out.appendString("3:rsa(1:n");
      out.appendInt(rsaKey.modulus.length);
      out.appendChar(':');
      out.appendBytesPrefix(rsaKey.modulus, rsaKey.modulus.length);
      out.appendString(")(1:e");
      out.appendInt(rsaKey.publicExponent.length);
      out.appendChar(':');
      out.appendBytesPrefix(rsaKey.publicExponent, rsaKey.publicExponent.length);
      out.appendChar(')');
      if (!isPublicPart) {
        out.appendString("(1:d");
        out.appendInt(rsaKey.privateExponent.length);
        out.appendChar(':');
        out.appendBytesPrefix(rsaKey.privateExponent, rsaKey.privateExponent.length);
        out.appendString(")(1:p");
        out.appendInt(rsaKey.primeP.length);
        out.appendChar(':');
        out.appendBytesPrefix(rsaKey.primeP, rsaKey.primeP.length);
        out.appendString(")(1:q");
        out.appendInt(rsaKey.primeQ.length);
        out.appendChar(':');
        out.appendBytesPrefix(rsaKey.primeQ, rsaKey.primeQ.length);
        out.appendString(")(1:u");
        out.appendInt(rsaKey.crtCoefficient.length);
        out.appendChar(':');
        out.appendBytesPrefix(rsaKey.crtCoefficient, rsaKey.crtCoefficient.length);
        out.appendChar(')');
      }
    } else if (keyType == 2) {
      out.appendString("3:dsa(1:p");
      out.appendInt(dsaKey.prime.length);
      out.appendChar(':');
      out.appendBytesPrefix(dsaKey.prime, dsaKey.prime.length);
      out.appendString(")(1:q");
      out.appendInt(dsaKey.subprime.length);
      out.appendChar(':');
      out.appendBytesPrefix(dsaKey.subprime, dsaKey.subprime.length);
      out.appendString(")(1:g");
      out.appendInt(dsaKey.generator.length);
      out.appendChar(':');
      out.appendBytesPrefix(dsaKey.generator, dsaKey.generator.length);
      out.appendString(")(1:y");
      out.appendInt(dsaKey.publicY.length);
      out.appendChar(':');
      out.appendBytesPrefix(dsaKey.publicY, dsaKey.publicY.length);
      out.appendChar(')');
      if (!isPublicPart) {
        out.appendString("(1:x");
        out.appendInt(dsaKey.privateX.length);
        out.appendChar(':');
        out.appendBytesPrefix(dsaKey.privateX, dsaKey.privateX.length);
        out.appendChar(')');
      }
    } else if (keyType == 3) {
      out.appendString("3:ecc(5:curve");
      out.appendInt(curveName.length());
      out.appendChar(':');
      out.appendString(curveName.getText());
      out.appendChar(')');
      // Flags are written only for Montgomery and Edwards keys, whose public key then carries the
      // '@' prefix, just as in encodeTo.
      boolean hasRawKey = eccKey.isMontgomery() || eccKey.isEdwards();
      if (hasRawKey) {
        if (curveFlags.length() > 0) {
          out.appendString("(5:flags");
          out.appendInt(curveFlags.length());
          out.appendChar(':');
          out.appendString(curveFlags.getText());
          out.appendChar(')');
        }
      }
      out.appendString("(1:q");
      TextBuffer publicKey = new TextBuffer();
      if (hasRawKey) {
        publicKey.appendByte((byte) 64);
        publicKey.appendBytesPrefix(eccKey.encodedPublic, eccKey.encodedPublic.length);
      } else
        publicKey.appendBytes(eccKey.encodePoint(false));
      out.appendInt(publicKey.length());
      out.appendChar(':');
      out.appendBytesPrefix(publicKey.getBytes(), publicKey.length());
      out.appendChar(')');
      if (!isPublicPart) {
        out.appendString("(1:d");
        if (hasRawKey) {
          out.appendInt(eccKey.privateKey.length);
          out.appendChar(':');
          out.appendBytesPrefix(eccKey.privateKey, eccKey.privateKey.length);
        } else {
          out.appendInt(eccKey.privateKey.length);
          out.appendChar(':');
          out.appendBytesPrefix(eccKey.privateKey, eccKey.privateKey.length);
        }
        out.appendChar(')');
      }
    } else if (keyType == 4) {
      out.appendString("3:elg(1:p");
      out.appendInt(elgKey.prime.length);
      out.appendChar(':');
      out.appendBytesPrefix(elgKey.prime, elgKey.prime.length);
      out.appendString(")(1:g");
      out.appendInt(elgKey.generator.length);
      out.appendChar(':');
      out.appendBytesPrefix(elgKey.generator, elgKey.generator.length);
      out.appendString(")(1:y");
      out.appendInt(elgKey.publicY.length);
      out.appendChar(':');
      out.appendBytesPrefix(elgKey.publicY, elgKey.publicY.length);
      out.appendChar(')');
      if (!isPublicPart) {
        out.appendString("(1:x");
        out.appendInt(elgKey.privateX.length);
        out.appendChar(':');
        out.appendBytesPrefix(elgKey.privateX, elgKey.privateX.length);
        out.appendChar(')');
      }
    }

    // protected-at and the attributes are included here, so changing either after protect breaks
    // unlock.
    if (protectedAt.length() > 0) {
      out.appendString("(12:protected-at");
      out.appendInt(protectedAt.length());
      out.appendChar(':');
      out.appendStringPrefix(protectedAt.getText(), protectedAt.length());
      out.appendChar(')');
    }

    // Both lengths are taken from the stored lists, so a name or value containing quotes or spaces
    // needs no escaping in this form.
    int n = attributeNames.size();
    if (n > 0) {
      for(int i = 0; i < n; ++i) {
        out.appendChar('(');
        String s = attributeNames.get(i);
        out.appendInt(attributeNames.lengthAt(i));
        out.appendChar(':');
        out.appendStringPrefix(s, attributeNames.lengthAt(i));
        out.appendInt(attributeValues.lengthAt(i));
        out.appendChar(':');
        out.appendStringPrefix(attributeValues.get(i), attributeValues.lengthAt(i));
        out.appendChar(')');
      }
    }

    out.appendChar(')');
    return out.getBytes();
  }

  private void writeEccKey(BinaryBuffer point) {
    readEccPoint(eccKey, point);
  }

  // values written as #hex# are decoded, others are returned as they are
  private byte[] decodeHashedValue(byte[] bytes, int length) {
    // For example, "#0A1B#" (6 bytes) gives the two bytes 0x0A and 0x1B. A value without markers
    // at both ends is returned as the same array.
    if (bytes[0] == 35 && bytes[length - 1] == 35)
      return ByteUtil.decodeHex(ByteUtil.extractRange(bytes, 1, length - 2));
    else
      return bytes;
  }

  private void appendDecodedValue(byte[] in, int len, BinaryBuffer out) {
    // Every caller passes a freshly created buffer.
    byte[] decoded = decodeHashedValue(in, len);
    out.insertBytes(decoded);
  }

  private void appendEscaped(byte chByte, BinaryBuffer out) {
    // Reverses the escapes quoteValue writes, and also accepts '/' and the b, f, n, r and t
    // control escapes. Any other escaped byte keeps its backslash, so "\x" stays as two bytes.
    switch ((char) chByte) {
      case '"':
      case '/':
      case '\\':
        out.appendByte(chByte);
        break;
      case 'b':
        out.appendChar('\b');
        break;
      case 'f':
        out.appendChar('\f');
        break;
      case 'n':
        out.appendChar('\n');
        break;
      case 'r':
        out.appendChar('\r');
        break;
      case 't':
        out.appendChar('\t');
        break;
      default:
        out.appendChar('\\');
        out.appendByte(chByte);
    }

  }

  private void writeCreationTime(TextBuffer buffer) {
    // The timestamp uses compact date and time with a 'T' separator and no zone.
    PgpUtil.formatDate(PgpUtil.currentTime(), "yyyyMMdd'T'HHmmss", buffer);
  }

  private void resetProtectedAt() {
    // Cleared first so that only the new timestamp remains.
    protectedAt.clear();
    writeCreationTime(protectedAt);
  }

  private void setCurveName() {
    // Apart from naming the curve, this clears attributes, protected-at and flags for every key
    // type; protect relies on this before taking a new timestamp. For ECC, the id maps back to a
    // spelling parseKeyParam accepts, and ids 3 to 6 also get their flag. An id not listed leaves
    // the name empty.
    attributeNames.clear();
    attributeValues.clear();
    protectedAt.clear();
    curveName.clear();
    curveFlags.clear();
    if (keyType == 3)
      if (eccKey.curveId == 0) {
        curveName.setText("NIST P-256");
      } else if (eccKey.curveId == 1) {
        curveName.setText("NIST P-384");
      } else if (eccKey.curveId == 2) {
        curveName.setText("NIST P-521");
      } else if (eccKey.curveId == 3) {
        curveName.setText("Ed25519");
        curveFlags.setText("eddsa");
      } else if (eccKey.curveId == 4) {
        curveName.setText("Ed448");
        curveFlags.setText("eddsa");
      } else if (eccKey.curveId == 5) {
        curveName.setText("Curve25519");
        curveFlags.setText("djb-tweak");
      } else if (eccKey.curveId == 6) {
        curveName.setText("Curve448");
        curveFlags.setText("djb-tweak");
      } else if (eccKey.curveId == 10) {
        curveName.setText("secp256k1");
      } else if (eccKey.curveId == 9) {
        curveName.setText("secp224k1");
      } else if (eccKey.curveId == 8) {
        curveName.setText("secp192k1");
      } else if (eccKey.curveId == 7) {
        curveName.setText("secp160k1");
      } else if (eccKey.curveId == 14) {
        curveName.setText("brainpoolP256r1");
      } else if (eccKey.curveId == 16) {
        curveName.setText("brainpoolP384r1");
      } else if (eccKey.curveId == 17)
        curveName.setText("brainpoolP512r1");
  }

  private void storeAttribute(TextBuffer key, String value) {
    // protected-at is kept apart so that both encoders write it before the other attributes. A
    // repeated name is added again rather than replacing the earlier one.
    if (key.textEquals("protected-at"))
      protectedAt.setText(value);
    else {
      attributeNames.add(key.getText());
      attributeValues.add(value);
    }
  }

  private void writeHashedKey(BinaryBuffer out, boolean forHash) {
    // Writes only the private values, in canonical form, inside three nested lists. For DSA with a
    // 20-byte x, this is "(((1:x20:", the bytes, "))" and a final ")". unlock's "(((" test looks
    // for exactly this start.
    out.appendString("(((1:");
    if (keyType == 1) {
      out.appendChar('d');
      out.appendInt(rsaKey.privateExponent.length);
      out.appendChar(':');
      out.appendBytesPrefix(rsaKey.privateExponent, rsaKey.privateExponent.length);
      out.appendString(")(1:p");
      out.appendInt(rsaKey.primeP.length);
      out.appendChar(':');
      out.appendBytesPrefix(rsaKey.primeP, rsaKey.primeP.length);
      out.appendString(")(1:q");
      out.appendInt(rsaKey.primeQ.length);
      out.appendChar(':');
      out.appendBytesPrefix(rsaKey.primeQ, rsaKey.primeQ.length);
      out.appendString(")(1:u");
      out.appendInt(rsaKey.crtCoefficient.length);
      out.appendChar(':');
      out.appendBytesPrefix(rsaKey.crtCoefficient, rsaKey.crtCoefficient.length);
    } else if (keyType == 2) {
      out.appendChar('x');
      out.appendInt(dsaKey.privateX.length);
      out.appendChar(':');
      out.appendBytesPrefix(dsaKey.privateX, dsaKey.privateX.length);
    } else if (keyType == 3) {
      out.appendChar('d');
      if (eccKey.isEdwards() || eccKey.isMontgomery()) {
        out.appendInt(eccKey.privateKey.length);
        out.appendChar(':');
        out.appendBytesPrefix(eccKey.privateKey, eccKey.privateKey.length);
      } else {
        out.appendInt(eccKey.privateKey.length);
        out.appendChar(':');
        out.appendBytesPrefix(eccKey.privateKey, eccKey.privateKey.length);
      }
    } else if (keyType == 4) {
      out.appendChar('x');
      out.appendInt(elgKey.privateX.length);
      out.appendChar(':');
      out.appendBytesPrefix(elgKey.privateX, elgKey.privateX.length);
    }

    out.appendString("))");
    // appendInt(20) writes the digest length as text, which produces the 16-character
    // "(4:hash4:sha120:" marker that unlock searches for.
    if (forHash) {
      try {
        out.appendString("(4:hash");
        out.appendString("4:sha1");
        out.appendInt(20);
        out.appendChar(':');
        byte[] bytes = encodeSexp(false);
        CryptoFacade hash = PgpUtil.createHash(2);
        PgpUtil.updateHash(hash, bytes, bytes.length);
        BinaryBuffer digest = new BinaryBuffer();
        PgpUtil.finishHash(hash, digest);
        out.appendBuffer(digest);
        out.appendChar(')');
      } catch (Exception e) {
        throw new ProtocolException(e);
      }
    }

    out.appendChar(')');
  }

  private void writeCurvePoint(byte[] data, TextBuffer buffer, BinaryBuffer result) {
    // Used for every number, not only curve points. Splitting is allowed, and parseKeyParam or
    // appendDecodedValue decodes the #hex# form on reload.
    buffer.clear();
    buffer.appendChar('#');
    PgpUtil.toHex(data, data.length, buffer);
    buffer.appendChar('#');
    writeToken(buffer.getText(), result, true);
  }

  private void writeProtectionInfo(TextBuffer text, BinaryBuffer out) {
    // Writes "(protected MODE ((HASH #salt# \"COUNT\")#nonce#)#data#)". parseSexpRange's status 3
    // collects these tokens in the same order.
    writeToken(")(protected ", out, true);
    writeToken(ByteUtil.bytesToText(protectionValues.get(0)), out, true);
    writeToken(" ((", out, true);
    writeToken(ByteUtil.bytesToText(protectionValues.get(1)), out, true);
    byte[] hh = protectionValues.get(2);
    byte[] key = protectionValues.get(4);
    byte[] data = protectionValues.get(5);
    writeToken(" ", out, true);
    writeCurvePoint(hh, text, out);
    text.clear();
    text.setText(" \"");
    text.appendBytes(protectionValues.get(3));
    text.appendString("\")");
    writeToken(text.getText(), out, false);
    writeCurvePoint(key, text, out);
    writeToken(")", out, true);
    writeCurvePoint(data, text, out);
    writeToken(")", out, true);
  }

  private void writeAttributes(TextBuffer text, BinaryBuffer out) {
    // Quoted values are written unsplit, because a line break inside quotes would become part of
    // the value when parsed.
    if (protectedAt.length() > 0) {
      writeToken("(protected-at ", out, true);
      text.clear();
      text.appendChar('"');
      text.appendString(protectedAt.getText());
      text.appendChar('"');
      writeToken(text.getText(), out, false);
      writeToken(")", out, true);
    }

    for(int i = 0; i < attributeNames.size(); ++i) {
      // The attribute name is written bare and may be split, so a name containing a space would be
      // read back as a shorter name.
      writeToken("(", out, true);
      writeToken(attributeNames.get(i), out, true);
      writeToken(" ", out, true);
      writeToken(quoteValue(attributeValues.get(i)), out, false);
      writeToken(")", out, true);
    }

  }

  private static String quoteValue(String value) {
    // Escapes only the quote and backslash: a"b becomes "a\"b". appendEscaped undoes this on
    // reload.
    StringBuilder sb = new StringBuilder("\"");
    for (int i = 0; i < value.length(); ++i) {
      char c = value.charAt(i);
      if (c == '"' || c == '\\')
        sb.append('\\');
      sb.append(c);
    }
    return sb.append('"').toString();
  }

  // appends str, keeping lines within 71 columns; continuation lines start with a space
  private void writeToken(String str, BinaryBuffer result, boolean noBreak) {
    // Finds the current column by scanning back to the last newline, looking at most 71
    // characters. With noBreak true the string is cut to fill each line, and later lines take 70
    // characters after their leading space. With false, a string that does not fit starts a new
    // line whole. At column 60, a 30-character hex token with true puts 11 characters there and 19
    // on the next line.
    int lenBuffer = result.length();
    int column;
    for (column = 0; column < 71; ++column) {
      if (column >= lenBuffer)
        break;

      if (result.charAt(lenBuffer - column - 1) == '\n')
        break;
    }

    int wrapWidth = 71 - column;
    int strLength = str.length();
    if (!noBreak && strLength > wrapWidth) {
      result.appendChar('\n');
      result.appendChar(' ');
      result.appendString(str);
    } else
      while (strLength > 0)
        if (strLength < wrapWidth) {
          result.appendString(str);
          break;
        } else {
          result.appendStringPrefix(str, wrapWidth);
          str = ByteUtil.substringFrom(str, wrapWidth);
          strLength -= wrapWidth;
          wrapWidth = 70;
          result.appendChar('\n');
          result.appendChar(' ');
        }

  }

  private static void copyRsaParams(CryptoKey source, CryptoKey target) {
    target.modulus = ByteUtil.cloneBytes(source.modulus);
    target.publicExponent = ByteUtil.cloneBytes(source.publicExponent);
    target.privateExponent = ByteUtil.cloneBytes(source.privateExponent);
    target.primeP = ByteUtil.cloneBytes(source.primeP);
    target.primeQ = ByteUtil.cloneBytes(source.primeQ);
    target.crtCoefficient = ByteUtil.cloneBytes(source.crtCoefficient);
  }

  private static void copyDsaParams(DsaKey source, DsaKey target) {
    target.prime = ByteUtil.cloneBytes(source.prime);
    target.subprime = ByteUtil.cloneBytes(source.subprime);
    target.generator = ByteUtil.cloneBytes(source.generator);
    target.publicY = ByteUtil.cloneBytes(source.publicY);
    target.privateX = ByteUtil.cloneBytes(source.privateX);
  }

  private static void copyElgParams(ElGamalPublicKeyData source, ElGamalPublicKeyData target) {
    target.prime = ByteUtil.cloneBytes(source.prime);
    target.generator = ByteUtil.cloneBytes(source.generator);
    target.privateX = ByteUtil.cloneBytes(source.privateX);
    target.publicY = ByteUtil.cloneBytes(source.publicY);
  }

  private static void copyEccParams(AsymmetricKey source, AsymmetricKey target) {
    // curveId is set before the test on target, and that test chooses the fields to copy: the
    // encoded public key for Montgomery and Edwards curves, or the X and Y coordinates for the
    // rest.
    target.curveId = source.curveId;
    if (target.isEdwards() || target.isMontgomery()) {
      target.encodedPublic = ByteUtil.cloneBytes(source.encodedPublic);
      target.privateKey = ByteUtil.cloneBytes(source.privateKey);
    } else {
      target.publicX = ByteUtil.cloneBytes(source.publicX);
      target.publicY = ByteUtil.cloneBytes(source.publicY);
      target.privateKey = ByteUtil.cloneBytes(source.privateKey);
    }
  }

  public static void readEccPoint(AsymmetricKey key, BinaryBuffer data) {
    // The '@' is stripped only when the length is one more than getCoordinateLength(); if that
    // returns 32, a 33-byte value starting with '@' keeps the 32 bytes after it. Other input is
    // kept whole. Keys of other curves pass the bytes to setPoint.
    if (key.isEdwards() || key.isMontgomery()) {
      // a leading '@' marks a raw public key
      if (data.charAt(0) == '@' && data.length() == key.getCoordinateLength() + 1)
        key.encodedPublic = ByteUtil.copyRange(data.getBytes(), 1, data.length() - 1);
      else
        key.encodedPublic = ByteUtil.copyRange(data.getBytes(), 0, data.length());
    } else
      key.setPoint(data.getBytes());
  }

  public static void decryptProtectedValue(int agl, int checksumFormat, String password,
                                           StringToKey s2kSpec, byte[] value, int valueLength, TextBuffer decrypted) {
    // Format 0 means the value is plain, with a 2-byte checksum at its end. Formats 254 and 255
    // derive the key with s2kSpec; any other format hashes the encoded password with hash 1.
    // Encrypted values start with one cipher block of IV, for example 16 bytes for a 128-bit
    // block. Format 254 expects a 20-byte SHA-1 trailer, and the others a 2-byte sum.
    BinaryBuffer checksum = new BinaryBuffer();

    try {
      if (checksumFormat == 0) {
        decrypted.setBytesPrefix(value, valueLength - 2);
        checksum.insertBytesRange(value, valueLength - 2, 2);
      } else {
        BinaryBuffer key = new BinaryBuffer();
        if (checksumFormat != 254)
          if (checksumFormat == 255) {
            s2kSpec.deriveKey(key, password, PgpUtil.keySizeBits(agl));
          } else {
            TextBuffer temp = new TextBuffer();
            PgpUtil.encodePassword(temp, password);
            CryptoFacade hash = PgpUtil.createHash(1);
            PgpUtil.updateHash(hash, temp.getBytes(), temp.length());
            PgpUtil.finishHash(hash, key);
          }
        else {
          s2kSpec.deriveKey(key, password, PgpUtil.keySizeBits(agl));
        }

        int keyLength = PgpUtil.blockSizeBits(agl) / 8;
        byte[] dec = PgpUtil.createCipher(agl, key.getBytes(), ByteUtil.copyRange(value, 0, keyLength), true, 4, 1).cipherDecrypt(value, keyLength, valueLength - keyLength, true);
        decrypted.setBytes(dec);
        // the checksum (SHA-1 or 2-byte sum) trails the decrypted data
        checksum.insertBytesPrefix(decrypted.bytesFrom(decrypted.length() - (checksumFormat == 254 ? 20 : 2)), checksumFormat == 254 ? 20 : 2);
        // For example, if decryption returns 84 bytes under format 254, the last 20 become the
        // checksum and the remaining 64 are the key material.
        decrypted.setLength(decrypted.length() - checksum.length());
      }

      // A 2-byte checksum is compared with computeChecksum; otherwise the plaintext is hashed with
      // hash 2 and compared with the trailer. Any failure is rethrown below as code 122.
      if (checksum.length() == 2) {
        TextBuffer result = new TextBuffer();
        PgpUtil.computeChecksum(decrypted.getBytes(), decrypted.length(), result);
        if (!checksum.startsWithBytes(result.getBytes(), result.length())) {
          throw new ProtocolException(122, PgpUtil.getErrorMessage(122));
        }
      } else {
        CryptoFacade hash = PgpUtil.createHash(2);
        PgpUtil.updateHash(hash, decrypted.getBytes(), decrypted.length());
        BinaryBuffer digest = new BinaryBuffer();
        PgpUtil.finishHash(hash, digest);
        if (!digest.startsWithBytes(checksum.getBytes(), checksum.length()))
          throw new ProtocolException(122, PgpUtil.getErrorMessage(122));
      }

    } catch (Exception e) {
      throw new ProtocolException(e, 122, PgpUtil.getErrorMessage(122));
    }
  }

  public void copyFrom(PgpSecretKey other) {
    // Copies keyType, the matching key object, the curve name and flags, file name, timestamp and
    // protection values from other.
    keyType = other.keyType;
    if (keyType == 1) {
      rsaKey = new CryptoKey();
      copyRsaParams(other.rsaKey, rsaKey);
    } else if (keyType == 2) {
      dsaKey = new DsaKey();
      copyDsaParams(other.dsaKey, dsaKey);
    } else if (keyType == 4) {
      if (SettingsBase.useFipsCompliantApi)
        throw new ProtocolException(109, "ElGamal is not a FIPS compliant algorithm.");

      elgKey = new ElGamalPublicKeyData();
      copyElgParams(other.elgKey, elgKey);
    } else if (keyType == 3) {
      eccKey = new AsymmetricKey();
      copyEccParams(other.eccKey, eccKey);
    }

    curveName.assign(other.curveName);
    curveFlags.assign(other.curveFlags);
    keyFileName.assign(other.keyFileName);
    protectedAt.assign(other.protectedAt);
    protectionValues.clear();

    // The protection list is rebuilt entry by entry, so the two objects never hold the same list.
    for (int i = 0; i < other.protectionValues.size(); ++i) {
      byte[] bytes = other.protectionValues.get(i);
      protectionValues.add(ByteUtil.cloneBytes(bytes));
    }

  }
}
