/*
 * Static helpers for symmetric encryption, hashing, HMAC, key derivation, random bytes and CMS
 * signing and encryption, built on CipherBase, Digest, Pbkdf2Generator, SecureRandomSource and
 * CmsProcessor. The password-based encrypt and decrypt pad the password with spaces to 16
 * characters and exchange Base64 text, while the salt variants take raw key and iv bytes.
 * computeHmac and computeHmacBytes build HMAC here: normalizeKey brings the key to the algorithm's
 * block size, then hmac hashes the inner and outer padded buffers. Failures are rethrown as a new
 * Exception, DataFormatException or ConnectorException with a fixed message.
 */
package JalraTor;

public class CryptoHelper {
 /**
  * Block size in bytes returned by blockSize for every algorithm outside the SHA-384 and SHA-512
  * family, which use 128.
  */
 private static final int BLOCK_SIZE = 64;
 /**
  * HMAC inner pad byte; OPAD below is the outer one. Each is XORed into every byte of the
  * normalized key in hmac.
  */
 private static final int IPAD = 0x36;
 private static final int OPAD = 0x5C;
 /**
  * One generator shared by all callers; randomBytes locks on it because setting the length,
  * generating and reading are separate calls on its state.
  */
 private static SecureRandomSource random = new SecureRandomSource();

 /**
  * Passwords over 16 characters are rejected and shorter ones are padded with spaces, so "abc"
  * becomes "abc" plus 13 spaces; the UTF-8 bytes of that string are the key. The ciphertext comes
  * back as Base64 text.
  */
 public static String encrypt(String password, byte[] bytes) throws Exception {
  if (password.length() > 16) {
   throw new Exception("The password of encrypt should be less than 16 bit.");
  }
  if (password.length() < 16) {
   password = padRight(password, ' ', 16);
  }
  try {
   // Encrypt
   CipherBase aes = new CipherBase();
   byte[] encPass = StringUtils3.getBytes(password, "utf-8");
   aes.setKey(encPass);
   aes.setMode(1);

   aes.setInput(bytes);
   aes.encryptData();
   return StringUtils3.encodeBase64(aes.getOutput());
  } catch (Exception ex) {
   throw new Exception("Unable to decrypt value: " + ex.getMessage());
  }
 }

 public static byte[] sha1(byte[] data) throws Exception {
  try {
   Digest hash = new Digest();
   hash.setAlgorithmName("SHA1");
   hash.update(data);
   hash.setFinished(false);
   hash.finish();
   return hash.getDigest();
  } catch (Exception e) {
   throw new Exception("Hash SHA1 data failed,");
  }
 }

 /**
  * Here Digest computes the HMAC itself from the raw key, unlike computeHmac, which normalizes the
  * key and builds the HMAC in this class.
  */
 public static byte[] hmacSha1(byte[] data, byte[] hashKey) throws Exception {
  try {
   Digest hash = new Digest();
   hash.setAlgorithmName("HMACSHA1");
   hash.setKey(hashKey);
   hash.setFinished(false);
   hash.update(data);
   hash.finish();
   return hash.getDigest();
  } catch (Exception e) {
   throw new Exception("Hash SHA1 data failed,");
  }
 }

 public static byte[] hmacSha256(byte[] data, byte[] hashKey) throws Exception {
  try {
   Digest hash = new Digest();
   hash.setAlgorithmName("HMACSHA256");
   hash.setKey(hashKey);
   hash.setFinished(false);
   hash.update(data);
   hash.finish();
   return hash.getDigest();
  } catch (Exception e) {
   throw new Exception("Hash SHA256 data failed,");
  }
 }

 public static byte[] sha256(byte[] data) throws Exception {
  try {
   Digest hash = new Digest();
   hash.setAlgorithmName("SHA256");
   hash.update(data);
   hash.setFinished(false);
   hash.finish();
   return hash.getDigest();
  } catch (Exception e) {
   throw new Exception("Hash SHA256 data failed,");
  }
 }

 /**
  * ISO-8859-1 maps each character from 0 to 255 to one byte, so key and data become byte arrays of
  * the same length as the strings.
  */
 public static String computeHmacString(String key, String data, String hashAlgorithm) throws ConnectorException {
  return computeHmac(
          StringUtils3.getBytes(key, "ISO-8859-1"),
          StringUtils3.getBytes(data, "ISO-8859-1"),
          hashAlgorithm);
 }

 /**
  * The digest is returned as hex text; any failure, including one inside normalizeKey or hmac,
  * becomes ConnectorException "602".
  */
 public static String computeHmac(byte[] key, byte[] data, String hashAlgorithm) throws ConnectorException {
  String hmac = "";

  try {
   hmac = StringUtils3.toHexString(hmac(hashAlgorithm, normalizeKey(hashAlgorithm, key), data));
  } catch (Exception e) {
   throw new ConnectorException("602", "Cryptographic packages not available, unable to compute HMAC");
  }

  return hmac;
 }

 /**
  * Same path as computeHmac but returns the raw digest bytes.
  */
 public static byte[] computeHmacBytes(byte[] key, byte[] data, String hashAlgorithm) throws ConnectorException {
  try {
   return hmac(hashAlgorithm, normalizeKey(hashAlgorithm, key), data);
  } catch (Exception e) {
   throw new ConnectorException("602", "Cryptographic packages not available, unable to compute HMAC");
  }
 }

 /**
  * Mirrors encrypt with the same limit and space padding, so "abc" and "abc " yield the same key;
  * the input is Base64 text and the result is raw bytes.
  */
 public static byte[] decrypt(String password, String bytes) throws Exception {
  if (password.length() > 16) {
   throw new Exception("The password of decrypt should be less than 16 bit.");
  }
  if (password.length() < 16) {
   password = padRight(password, ' ', 16);
  }
  try {
   CipherBase aes = new CipherBase();
   aes.setMode(1);

   aes.setKey(StringUtils3.getBytes(password, "utf-8"));

   aes.setInput(StringUtils3.decodeBase64(bytes));
   aes.decryptData();

   return aes.getOutput();
  } catch (Exception ex) {
   throw new Exception("Unable to decrypt value: " + ex.getMessage());
  }
 }

 /**
  * Returns Base64 of the iv followed by the ciphertext; a 16-byte iv and 32 bytes of ciphertext
  * pack into 48 bytes before encoding.
  */
 public static String encryptWithSalt(byte[] data, byte[] iv,
                                      byte[] key) throws Exception {
  try {
   CipherBase aes = new CipherBase();
   aes.setMode(0);
   aes.setKey(key);
   aes.setIv(iv);
   aes.setInput(data);
   aes.encryptData();
   byte[] result = aes.getOutput();

   byte[] pack = new byte[result.length + iv.length];
   System.arraycopy(iv, 0, pack, 0, iv.length);
   System.arraycopy(result, 0, pack, iv.length, result.length);

   return StringUtils3.encodeBase64(pack);
  } catch (Exception ex) {
   throw new Exception("Unable to decrypt value: " + ex.getMessage());
  }
 }

 /**
  * Input is raw bytes, not Base64; after decryption the first iv.length bytes of the output are
  * dropped and the rest becomes a string. Output shorter than the iv gives a negative array size,
  * which surfaces as the wrapped Exception.
  */
 public static String decryptWithSalt(byte[] data, byte[] iv,
                                      byte[] key) throws Exception {
  try {
   CipherBase aes = new CipherBase();
   aes.setMode(0);
   aes.setKey(key);
   aes.setIv(iv);
   aes.setInput(data);
   aes.decryptData();
   byte[] result = aes.getOutput();

   byte[] out = new byte[result.length - iv.length];
   System.arraycopy(result, iv.length, out, 0, out.length);

   return StringUtils3.bytesToString(out);
  } catch (Exception ex) {
   throw new Exception("Unable to decrypt value: " + ex.getMessage());
  }
 }

 /**
  * Every setting is fixed here, including 10000 iterations, so the same salt and password always
  * yield the same bytes.
  */
 public static byte[] pbkdf2(byte[] salt, byte[] password) {
  Pbkdf2Generator pd = new Pbkdf2Generator();
  pd.setKeyDerivationAlgorithm(1);
  pd.setHashAlgorithm(4);
  pd.setIterationCount(10000);
  pd.setHashSize(512);
  pd.setSalt(salt);
  pd.setPassword(password);
  pd.deriveKey();

  return pd.getDerivedBytes();
 }

 /**
  * The copy into out happens inside the lock, so each caller gets its own array even if another
  * thread generates next; length must not be negative.
  */
 public static byte[] randomBytes(int length) {
  byte[] out = new byte[length];
  synchronized (random) {
   random.setLength(length);
   random.generate();

   System.arraycopy(random.getBytes(), 0, out, 0, length);
  }

  return out;
 }

 /**
  * Never truncates: padRight("ab", 'x', 4) gives "abxx", and a string already at or past length
  * comes back unchanged.
  */
 public static String padRight(String s, char padChar, int length) {
  String ret = s;
  for (int n = s.length(); n < length; n++) {
   ret += padChar;
  }
  return ret;
 }

 public static byte[] md5(byte[] bytes) throws DataFormatException {
  return digest("MD5", bytes);
 }

 /**
  * Hyphenated SHA names are rewritten case-insensitively to the unhyphenated form given to Digest;
  * any other name, such as "MD5", passes through unchanged.
  */
 public static byte[] digest(String algorithm, byte[] bytes)
         throws DataFormatException {
  Digest hash;
  try {
   hash = new Digest();

   if (StringUtils3.equalsIgnoreCase(algorithm, "SHA-1"))
    algorithm = "SHA1";
   else if (StringUtils3.equalsIgnoreCase(algorithm, "SHA-256"))
    algorithm = "SHA256";
   else if (StringUtils3.equalsIgnoreCase(algorithm, "SHA-384"))
    algorithm = "SHA384";
   else if (StringUtils3.equalsIgnoreCase(algorithm, "SHA-512"))
    algorithm = "SHA512";

   hash.setFinished(false);
   hash.setAlgorithmName(algorithm);
   hash.update(bytes);
   hash.finish();
   return hash.getDigest();
  } catch (Exception e) {
   throw new DataFormatException(e);
  }
 }

 /**
  * key must hold at least blockSize(algorithm) bytes, since both pad loops read key[i] up to that
  * size; normalizeKey returns exactly that length.
  */
 static byte[] hmac(String algorithm, byte[] key, byte[] msg) {
  // Inner hash over (key ^ ipad) + message, outer hash over (key ^ opad) + inner digest
  int size = blockSize(algorithm);

  byte[] opad = new byte[size];
  for (int i = 0; i < size; i++) {
   opad[i] = (byte) (key[i] ^ OPAD);
  }

  byte[] ipad = new byte[size];
  for (int i = 0; i < size; i++) {
   ipad[i] = (byte) (key[i] ^ IPAD);
  }

  Digest hash = new Digest();
  hash.setFinished(false);
  hash.setAlgorithmName(algorithm);

  // Inner input is ipad followed by the message, e.g. 64 + 10 = 74 bytes for SHA256 and a 10-byte
  // message.
  byte[] buffer = new byte[size + msg.length];

  System.arraycopy(ipad, 0, buffer, 0, size);
  System.arraycopy(msg, 0, buffer, size, msg.length);

  hash.update(buffer);
  hash.finish();
  byte[] hash1 = hash.getDigest();

  // Outer input is opad followed by the inner digest; the same Digest instance computes both
  // passes.
  byte[] buffer2 = new byte[size + hash1.length];

  System.arraycopy(opad, 0, buffer2, 0, size);
  System.arraycopy(hash1, 0, buffer2, size, hash1.length);

  hash.update(buffer2);
  hash.finish();

  return hash.getDigest();
 }

 /**
  * Keys longer than the block are hashed first, then copied into a zero-filled block-sized array.
  * With SHA256, a 100-byte key becomes its 32-byte digest plus 32 zero bytes, and a 10-byte key
  * becomes itself plus 54 zero bytes.
  */
 static byte[] normalizeKey(String algorithm, byte[] key) {
  int size = blockSize(algorithm);
  if (key.length > size) {
   Digest hash = new Digest();
   hash.setAlgorithmName(algorithm);
   hash.update(key);
   hash.setFinished(false);
   hash.finish();
   key = hash.getDigest();
  }

  byte[] out = new byte[size];
  System.arraycopy(key, 0, out, 0, Math.min(size, key.length));

  return out;
 }

 /**
  * Matches with or without the hyphen and in any case; every other name, including SHA1, SHA256
  * and MD5, gets 64.
  */
 private static int blockSize(String algorithm) {
  if (StringUtils3.equalsIgnoreCase(algorithm, "SHA384") || StringUtils3.equalsIgnoreCase(algorithm, "SHA512")
          || StringUtils3.equalsIgnoreCase(algorithm, "SHA-384") || StringUtils3.equalsIgnoreCase(algorithm, "SHA-512")) {
   return 128;
  }
  return BLOCK_SIZE;
 }

 /**
  * A blank password selects the credentials overload that passes an empty password plus the extra
  * "UseInternalSecurityAPI=true" argument; otherwise the given password is used.
  */
 public static byte[] signData(String content, int keyId, String hashAlgorithm, String password, String contextId)
         throws ConnectorException {
  CmsProcessor cms = new CmsProcessor(null, new Object());

  cms.setType(2);
  if (StringUtils3.isBlank(password)) {
   cms.setCredentials(keyId, hashAlgorithm, "", contextId, "UseInternalSecurityAPI=true");
  } else {
   cms.setCredentials(keyId, hashAlgorithm, password, contextId);
  }
  cms.setContent(content);
  cms.sign();

  return cms.getSignature();
 }

 /**
  * The certificate string is handed over through setPassword, and the encrypted result is returned
  * as Base64.
  */
 public static String cipherData(byte[] data, String certificate) throws ConnectorException {
  CmsProcessor cms = new CmsProcessor();
  cms.setType(0);
  cms.setData(data);
  cms.setPassword(certificate);
  cms.encrypt();
  return StringUtils3.encodeBase64(cms.getEncrypted());
 }
}
