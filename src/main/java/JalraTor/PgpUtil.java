package JalraTor;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Helpers of the OpenPGP code: hex and text forms of bytes, the names and sizes of the algorithm
 * ids of RFC 4880, hashes by id, checksums, times in seconds since 1970 and key files.
 */
public class PgpUtil {

	private PgpUtil() {
	}

	// ---- bytes as hex and text ----

	public static void appendHex(byte[] data, int length, TextBuffer out) {
		out.appendHex(data, 0, length);
	}

	public static void toHex(byte[] data, int length, TextBuffer out) {
		appendHex(data, length, out);
	}

	public static String toHex(byte value) {
		return new TextBuffer().appendHex(new byte[] { value }, 0, 1).getText();
	}

	/**
	 * The big-endian number held in count bytes from offset.
	 */
	public static int readBigEndian(byte[] data, int offset, int count) {
		int value = 0;
		for (int i = 0; i < count; i++) {
			value = (value << 8) | (data[offset + i] & 0xFF);
		}
		return value;
	}

	/**
	 * Appends the UTF-8 bytes of text, one a character, as the packets hold them.
	 */
	public static void encodeString(TextBuffer out, String text) {
		out.appendBytes(text.getBytes(StandardCharsets.UTF_8));
	}

	public static void appendStringBytes(TextBuffer out, String text) {
		encodeString(out, text);
	}

	public static void encodePassword(TextBuffer out, String password) {
		encodeString(out, password);
	}

	/**
	 * Appends the text that length UTF-8 bytes from offset hold.
	 */
	public static void appendString(TextBuffer out, byte[] data, int offset, int length) {
		out.append(new String(data, offset, length, StandardCharsets.UTF_8));
	}

	public static boolean isNullOrEmpty(String value) {
		return value == null || value.length() == 0;
	}

	// ---- checksums and hashes ----

	/**
	 * The two-byte checksum of secret key material: the sum of its bytes modulo 65536.
	 */
	public static void appendChecksum(byte[] data, int length, TextBuffer out) {
		int sum = 0;
		for (int i = 0; i < length; i++) {
			sum = (sum + (data[i] & 0xFF)) & 0xFFFF;
		}
		out.append((byte)(sum >> 8));
		out.append((byte)sum);
	}

	public static void computeChecksum(byte[] data, int length, TextBuffer out) {
		appendChecksum(data, length, out);
	}

	/**
	 * A hash for an OpenPGP hash algorithm id (1 MD5, 2 SHA-1, 3 RIPEMD-160, 8 SHA-256 ...).
	 */
	public static CryptoFacade createHash(int hashAlgorithm) throws CryptoException {
		CryptoFacade hash = new CryptoFacade();
		hash.initHash(CryptoUtils.hashName(hashAlgorithm));
		return hash;
	}

	public static CryptoFacade createHasher(int hashAlgorithm) throws CryptoException {
		return createHash(hashAlgorithm);
	}

	public static CryptoFacade createFacade(int hashAlgorithm) throws CryptoException {
		return createHash(hashAlgorithm);
	}

	/**
	 * A cipher for an OpenPGP symmetric algorithm id (1 IDEA, 2 TripleDES, 3 CAST5, 4 Blowfish,
	 * 7 to 9 AES, 10 Twofish), set up to decrypt or encrypt in the given mode and padding.
	 */
	public static CryptoFacade createCipher(int algorithm, byte[] key, byte[] iv, boolean decrypt, int mode, int padding)
			throws CryptoException {
		String name;
		switch (algorithm) {
			case 1:
				name = "idea";
				break;
			case 2:
				name = "3des";
				break;
			case 3:
				name = "cast5";
				break;
			case 4:
				name = "blowfish";
				break;
			case 7:
			case 8:
			case 9:
				name = "aes";
				break;
			case 10:
				name = "twofish";
				break;
			default:
				throw new CryptoException("Unsupported symmetric algorithm: " + getSymmetricAlgorithmName(algorithm));
		}
		CryptoFacade cipher = new CryptoFacade();
		cipher.initCipher(name, key, iv, !decrypt, mode, padding);
		return cipher;
	}

	public static void updateHash(CryptoFacade hash, byte[] data, int length) throws CryptoException {
		hash.updateHashRange(data, 0, length, false);
	}

	public static void updateRange(CryptoFacade hash, byte[] data, int offset, int length) throws CryptoException {
		hash.updateHashRange(data, offset, length, false);
	}

	private static byte[] finish(CryptoFacade hash) throws CryptoException {
		hash.updateHashRange(new byte[0], 0, 0, true);
		return hash.getDigest();
	}

	/**
	 * Finishes the hash; out then holds the digest alone.
	 */
	public static void finishHash(CryptoFacade hash, TextBuffer out) throws CryptoException {
		out.setBytes(finish(hash));
	}

	public static void finishHash(CryptoFacade hash, BinaryBuffer out) throws CryptoException {
		out.setLength(0);
		out.appendBytes(finish(hash));
	}

	public static void finishHashBinary(CryptoFacade hash, BinaryBuffer out) throws CryptoException {
		finishHash(hash, out);
	}

	public static void updateWithOffset(CryptoFacade hash, byte[] data, int offset) throws CryptoException {
		hash.updateHashRange(data, offset, data.length - offset, false);
	}

	public static void updateFromBuffer(CryptoFacade hash, BinaryBuffer out) throws CryptoException {
		finishHash(hash, out);
	}

	/**
	 * Appends the first length bytes of data to out as upper-case hex, as key grips are written.
	 */
	public static void writeResult(byte[] data, int length, TextBuffer out) {
		appendHex(data, length, out);
	}

	/**
	 * out then holds count random bytes.
	 */
	public static void generateIv(TextBuffer out, int count) {
		out.setBytes(CryptoUtils.randomBytes(count));
	}

	/**
	 * The magnitude of a non-negative number, without a sign byte.
	 */
	public static byte[] toUnsignedBytes(java.math.BigInteger value) {
		return CryptoUtils.toByteArray(value);
	}

	/**
	 * Appends a four-byte key ID as eight hex digits.
	 */
	public static void formatHex(int keyId, TextBuffer out) {
		out.append(String.format("%08X", keyId));
	}

	/**
	 * Turns the raw key ID bytes held in buffer into their hex digits.
	 */
	public static void formatKeyId(TextBuffer buffer) {
		byte[] raw = buffer.getBytes();
		buffer.clear();
		appendHex(raw, raw.length, buffer);
	}

	/**
	 * A user ID is a line of text: not blank and without control characters.
	 */
	public static boolean isValidUserId(String userId) {
		if (userId == null || userId.trim().length() == 0)
			return false;
		for (int i = 0; i < userId.length(); i++) {
			if (Character.isISOControl(userId.charAt(i)))
				return false;
		}
		return true;
	}

	// ---- algorithm ids ----

	public static String publicKeyAlgorithmName(int algorithm) {
		switch (algorithm) {
			case 1:
				return "RSA (Encrypt or Sign)";
			case 2:
				return "RSA Encrypt-Only";
			case 3:
				return "RSA Sign-Only";
			case 16:
				return "Elgamal (Encrypt-Only)";
			case 17:
				return "DSA";
			case 18:
				return "ECDH";
			case 19:
				return "ECDSA";
			case 22:
				return "EdDSA";
			default:
				return "unknown (" + algorithm + ")";
		}
	}

	public static String getPublicKeyAlgorithmName(int algorithm) {
		return publicKeyAlgorithmName(algorithm);
	}

	public static String formatAlgorithm(int algorithm) {
		return publicKeyAlgorithmName(algorithm);
	}

	public static String hashAlgorithmName(int algorithm) {
		return CryptoUtils.hashName(algorithm);
	}

	public static String getSymmetricAlgorithmName(int algorithm) {
		switch (algorithm) {
			case 0:
				return "Plaintext";
			case 1:
				return "IDEA";
			case 2:
				return "TripleDES";
			case 3:
				return "CAST5";
			case 4:
				return "Blowfish";
			case 7:
				return "AES128";
			case 8:
				return "AES192";
			case 9:
				return "AES256";
			case 10:
				return "Twofish";
			default:
				return "unknown (" + algorithm + ")";
		}
	}

	public static String signatureTypeName(int type) {
		switch (type) {
			case 0x00:
				return "Binary document";
			case 0x01:
				return "Canonical text document";
			case 0x02:
				return "Standalone";
			case 0x10:
				return "Generic certification";
			case 0x11:
				return "Persona certification";
			case 0x12:
				return "Casual certification";
			case 0x13:
				return "Positive certification";
			case 0x18:
				return "Subkey binding";
			case 0x19:
				return "Primary key binding";
			case 0x1F:
				return "Direct key";
			case 0x20:
				return "Key revocation";
			case 0x28:
				return "Subkey revocation";
			case 0x30:
				return "Certification revocation";
			case 0x40:
				return "Timestamp";
			case 0x50:
				return "Third-party confirmation";
			default:
				return "unknown (" + type + ")";
		}
	}

	/**
	 * The name of a compression algorithm id.
	 */
	public static String typeName(int compression) {
		switch (compression) {
			case 0:
				return "Uncompressed";
			case 1:
				return "ZIP";
			case 2:
				return "ZLIB";
			case 3:
				return "BZip2";
			default:
				return "unknown (" + compression + ")";
		}
	}

	/**
	 * The key size in bits of a symmetric algorithm id; 0 for an id that is not known.
	 */
	public static int keySizeBits(int algorithm) {
		switch (algorithm) {
			case 1:
			case 3:
			case 4:
			case 7:
				return 128;
			case 2:
			case 8:
				return 192;
			case 9:
			case 10:
				return 256;
			default:
				return 0;
		}
	}

	public static int keySize(int algorithm) {
		return keySizeBits(algorithm);
	}

	public static int getKeyLength(int algorithm) {
		return keySizeBits(algorithm);
	}

	/**
	 * The block size in bits of a symmetric algorithm id; 0 for an id that is not known.
	 */
	public static int blockSizeBits(int algorithm) {
		switch (algorithm) {
			case 1:
			case 2:
			case 3:
			case 4:
				return 64;
			case 7:
			case 8:
			case 9:
			case 10:
				return 128;
			default:
				return 0;
		}
	}

	public static int getBlockSizeBits(int algorithm) {
		return blockSizeBits(algorithm);
	}

	/**
	 * The symmetric algorithm id for the cipher names of a GnuPG key file's protection list.
	 */
	public static byte cipherAlgorithmFromName(String name) {
		String n = name.toLowerCase(Locale.ROOT);
		if (n.equals("idea"))
			return 1;
		if (n.equals("3des") || n.equals("tripledes"))
			return 2;
		if (n.equals("cast5"))
			return 3;
		if (n.equals("blowfish"))
			return 4;
		if (n.equals("aes") || n.equals("aes128"))
			return 7;
		if (n.equals("aes192"))
			return 8;
		if (n.equals("aes256"))
			return 9;
		if (n.equals("twofish"))
			return 10;
		throw new ProtocolException(109, "Unsupported cipher algorithm: " + name);
	}

	public static byte hashAlgorithmFromName(String name) {
		String n = name.toLowerCase(Locale.ROOT).replace("-", "");
		for (int id = 1; id <= 11; id++) {
			if (CryptoUtils.hashName(id).toLowerCase(Locale.ROOT).equals(n))
				return (byte)id;
		}
		throw new ProtocolException(109, "Unsupported hash algorithm: " + name);
	}

	// ---- elliptic curves by AsymmetricKey curve id ----

	/**
	 * The object identifiers OpenPGP names the curves by (RFC 4880bis, RFC 6637), by the curve ids
	 * of AsymmetricKey; Ed25519 and Curve25519 take their GnuPG identifiers.
	 */
	private static final String[] CURVE_OIDS = {
		"1.2.840.10045.3.1.7", "1.3.132.0.34", "1.3.132.0.35", "1.3.6.1.4.1.11591.15.1", "1.3.101.113",
		"1.3.6.1.4.1.3029.1.5.1", "1.3.101.111", "1.3.132.0.9", "1.3.132.0.31", "1.3.132.0.32", "1.3.132.0.10",
		null, null, null, "1.3.36.3.3.2.8.1.1.7", null, "1.3.36.3.3.2.8.1.1.11", "1.3.36.3.3.2.8.1.1.13"
	};

	/**
	 * The identifier's content bytes, as a key packet writes them after their length.
	 */
	public static byte[] encodeCurveOid(int curveId) {
		if (curveId < 0 || curveId >= CURVE_OIDS.length || CURVE_OIDS[curveId] == null)
			throw new ProtocolException(109, "Unsupported EC curve: " + curveId);
		try {
			byte[] der = new org.bouncycastle.asn1.ASN1ObjectIdentifier(CURVE_OIDS[curveId]).getEncoded(org.bouncycastle.asn1.ASN1Encoding.DER);
			return java.util.Arrays.copyOfRange(der, 2, der.length);
		}
		catch (IOException ex) {
			throw new ProtocolException(ex);
		}
	}

	public static int decodeCurveOid(byte[] oid) {
		String id = org.bouncycastle.asn1.ASN1ObjectIdentifier.fromContents(oid).getId();
		for (int i = 0; i < CURVE_OIDS.length; i++) {
			if (id.equals(CURVE_OIDS[i]))
				return i;
		}
		throw new ProtocolException(109, "Unsupported EC curve: " + id);
	}

	public static String curveName(int curveId) {
		return AsymmetricKey.getCurveName(curveId);
	}

	/**
	 * The raw public key of an Edwards or Montgomery curve from its OpenPGP form, which puts 0x40
	 * before it.
	 */
	public static byte[] toRawKey(byte[] point) {
		if (point.length > 0 && point[0] == 0x40)
			return java.util.Arrays.copyOfRange(point, 1, point.length);
		return point;
	}

	public static byte[] fromRawKey(byte[] key) {
		byte[] point = new byte[key.length + 1];
		point[0] = 0x40;
		System.arraycopy(key, 0, point, 1, key.length);
		return point;
	}

	public static boolean isFipsEnabled() {
		return CryptoFacade.isFipsMode();
	}

	// ---- error messages, by the codes of the OpenPGP code ----

	public static String errorMessage(int code) {
		switch (code) {
		case 113:
			return "The secret key has no key data to encode.";
		case 114:
			return "The specified key was not found.";
		case 121:
			return "The user Id is not valid.";
		case 122:
			return "The passphrase is not valid.";
		case 123:
			return "Cannot encrypt the secret key.";
		case 130:
			return "Cannot decrypt the session key.";
		case 131:
			return "There is no compressed data.";
		case 147:
			return "The keybox data is not valid.";
		default:
			return "Error " + code + ".";
		}
	}

	public static String getErrorMessage(int code) {
		return errorMessage(code);
	}

	public static String formatErrorMessage(int code, String detail) {
		return detail == null || detail.length() == 0 ? errorMessage(code) : errorMessage(code) + " " + detail;
	}

	public static String getErrorMessageWithDetail(int code, String detail) {
		return formatErrorMessage(code, detail);
	}

	// ---- times, in seconds since 1970 ----

	public static long currentTime() {
		return System.currentTimeMillis() / 1000;
	}

	/**
	 * The time a packet without one takes: now.
	 */
	public static long defaultTime() {
		return currentTime();
	}

	public static long currentTimeMillis() {
		return System.currentTimeMillis();
	}

	private static String formatSeconds(long seconds, String pattern) {
		return new SimpleDateFormat(pattern, Locale.ENGLISH).format(new Date(seconds * 1000));
	}

	/**
	 * out then holds the time in the pattern of SimpleDateFormat.
	 */
	public static void formatDate(long seconds, String pattern, TextBuffer out) {
		out.setText(formatSeconds(seconds, pattern));
	}

	public static void appendDate(long seconds, String pattern, TextBuffer out) {
		out.append(formatSeconds(seconds, pattern));
	}

	public static void formatTime(long seconds, String pattern, TextBuffer out) {
		appendDate(seconds, pattern, out);
	}

	/**
	 * Appends when a key created at created expires validity seconds later, or "Never" for a
	 * validity of 0.
	 */
	public static void formatExpiration(long validity, long created, TextBuffer out) {
		if (validity == 0)
			out.append("Never");
		else
			appendDate(created + validity, "dd-MMM-yyyy HH:mm:ss", out);
	}

	// ---- files ----

	public static void combinePath(String directory, String name, TextBuffer out) {
		out.setText(new File(directory, name).getPath());
	}

	public static boolean fileExists(String path) {
		return new File(path).isFile();
	}

	public static boolean isDirectory(String path) {
		return new File(path).isDirectory();
	}

	public static void copyFile(String source, String target) throws IOException {
		Files.copy(new File(source).toPath(), new File(target).toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	public static void writeFile(String path, byte[] data, int length) throws IOException {
		byte[] bytes = new byte[length];
		System.arraycopy(data, 0, bytes, 0, length);
		Files.write(new File(path).toPath(), bytes);
	}

	/**
	 * out then holds the file's bytes.
	 */
	public static void readFile(String path, TextBuffer out) throws IOException {
		out.setBytes(Files.readAllBytes(new File(path).toPath()));
	}

	public static void loadFile(String path, TextBuffer out) {
		try {
			readFile(path, out);
		} catch (IOException e) {
			throw new ProtocolException(e, 104, "Cannot read the file " + path + ".");
		}
	}
}
