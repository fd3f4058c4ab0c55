package JalraTor;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;
import java.util.UUID;

/**
 * Byte and text helpers of the protocol and crypto code. Text turns into bytes as UTF-8, except
 * the fixed-width fields of records (readString, getString), which hold one character a byte.
 * Offsets come with a length, not an end index, unless the name says otherwise (copyOfRange).
 * Numbers are read and written big-endian unless the name says little-endian.
 */
public class ByteUtil {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/** Encoding mode: Base64. */
	public static final int MODE_BASE64 = 1;
	/** Encoding mode: hexadecimal text. */
	public static final int MODE_HEX = 8;
	/** Hash mode: MD5. */
	public static final int MODE_MD5 = 6;
	/** Hash mode: SHA-1. */
	public static final int MODE_SHA1 = 7;
	/** Encoding mode: UTF-8. */
	public static final int MODE_UTF8 = 11;
	/** Encoding mode: UTF-7. */
	public static final int MODE_UTF7 = 12;
	/** Encoding mode: Punycode. */
	public static final int MODE_PUNYCODE = 16;

	// ---- text to bytes and back ----

	public static byte[] toBytes(String s) {
		return s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
	}

	public static byte[] toBytes(String s, String charset) {
		return s == null ? new byte[0] : s.getBytes(Charset.forName(charset));
	}

	/**
	 * The low length bytes of value, most significant first.
	 */
	public static byte[] toBytes(long value, int length) {
		byte[] out = new byte[length];
		writeLong(value, out, 0, length);
		return out;
	}

	public static byte[] stringToBytes(String s) {
		return toBytes(s);
	}

	public static byte[] textToBytes(String s) {
		return toBytes(s);
	}

	public static byte[] getBytes(String s) {
		return toBytes(s);
	}

	public static byte[] getBytes(String s, String charset) {
		return toBytes(s, charset);
	}

	public static byte[] getEncodedBytes(String s) {
		return toBytes(s);
	}

	public static byte[] toUtf8Bytes(String s) {
		return toBytes(s);
	}

	public static byte[] toAsciiBytes(String s) {
		return s == null ? new byte[0] : s.getBytes(StandardCharsets.US_ASCII);
	}

	/**
	 * The bytes of s for a codec in the given encoding mode: UTF-8 for the Unicode text modes
	 * (MODE_UTF8, MODE_UTF7, MODE_PUNYCODE), one byte a character for the others.
	 */
	public static byte[] encodeString(String s, int encoding) {
		if (s == null)
			return new byte[0];
		boolean unicode = encoding == MODE_UTF8 || encoding == MODE_UTF7 || encoding == MODE_PUNYCODE;
		return s.getBytes(unicode ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1);
	}

	public static boolean isAsciiCharset(String charset) {
		return charset == null || charset.length() == 0 || charset.equalsIgnoreCase("US-ASCII")
				|| charset.equalsIgnoreCase("ASCII");
	}

	/**
	 * The charset that the bytes are most likely written in: the one a byte order mark names,
	 * else US-ASCII for 7-bit bytes, UTF-8 where the bytes are well-formed UTF-8, ISO-8859-1 otherwise.
	 */
	public static String detectCharset(byte[] bytes) {
		if (bytes.length >= 3 && (bytes[0] & 0xFF) == 0xEF && (bytes[1] & 0xFF) == 0xBB && (bytes[2] & 0xFF) == 0xBF)
			return "UTF-8";
		if (bytes.length >= 2 && (bytes[0] & 0xFF) == 0xFE && (bytes[1] & 0xFF) == 0xFF)
			return "UTF-16BE";
		if (bytes.length >= 2 && (bytes[0] & 0xFF) == 0xFF && (bytes[1] & 0xFF) == 0xFE)
			return "UTF-16LE";
		boolean ascii = true;
		for (int i = 0; i < bytes.length; i++) {
			int b = bytes[i] & 0xFF;
			if (b < 0x80)
				continue;
			ascii = false;
			int follow = b >= 0xF5 ? -1 : b >= 0xF0 ? 3 : b >= 0xE0 ? 2 : b >= 0xC2 ? 1 : -1;
			if (follow < 0 || i + follow >= bytes.length)
				return "ISO-8859-1";
			for (int j = 1; j <= follow; j++) {
				if ((bytes[i + j] & 0xC0) != 0x80)
					return "ISO-8859-1";
			}
			i += follow;
		}
		return ascii ? "US-ASCII" : "UTF-8";
	}

	public static String toText(byte[] bytes) {
		return bytes == null ? "" : new String(bytes, StandardCharsets.UTF_8);
	}

	public static String toText(byte[] bytes, int offset, int length) {
		return new String(bytes, offset, length, StandardCharsets.UTF_8);
	}

	public static String bytesToString(byte[] bytes) {
		return toText(bytes);
	}

	public static String bytesToString(byte[] bytes, int offset, int length) {
		return toText(bytes, offset, length);
	}

	public static String bytesToText(byte[] bytes) {
		return toText(bytes);
	}

	public static String fromBytes(byte[] bytes) {
		return toText(bytes);
	}

	public static String decodeUtf8(byte[] bytes) {
		return toText(bytes);
	}

	public static String decodeUtf8(byte[] bytes, int offset, int length) {
		return toText(bytes, offset, length);
	}

	public static String decode8Bit(byte[] bytes) {
		return bytes == null ? "" : new String(bytes, StandardCharsets.ISO_8859_1);
	}

	public static String decodeString(byte[] bytes, String charset) {
		return bytes == null ? "" : new String(bytes, Charset.forName(charset));
	}

	public static String toAscii(byte[] bytes) {
		return bytes == null ? "" : new String(bytes, StandardCharsets.US_ASCII);
	}

	public static String toAsciiText(byte[] bytes) {
		return toAscii(bytes);
	}

	public static String normalizeText(byte[] bytes) {
		return toAscii(bytes);
	}

	/**
	 * Each header on its own line ending in CRLF, with no blank lines.
	 */
	public static String normalizeHeaders(String headers) {
		String lines = StringUtils3.formatHeaders(headers);
		return lines.length() == 0 ? "" : lines + "\r\n";
	}

	public static String convert(byte[] bytes) {
		return toAscii(bytes);
	}

	public static String toFileName(byte[] bytes) {
		return toText(bytes);
	}

	/**
	 * The bytes one character each, with control characters and bytes past ASCII shown as '.'.
	 */
	public static String toDisplayString(byte[] bytes) {
		char[] out = new char[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			int c = bytes[i] & 0xFF;
			out[i] = (c == '\r' || c == '\n' || c == '\t' || (c >= 32 && c < 127)) ? (char) c : '.';
		}
		return new String(out);
	}

	public static String readEncodedString(byte[] bytes, int offset, int length) {
		return toText(bytes, offset, length);
	}

	/**
	 * The fixed-width field of length bytes at offset, one character a byte.
	 */
	public static String readString(byte[] bytes, int offset, int length) {
		return new String(bytes, offset, length, StandardCharsets.ISO_8859_1);
	}

	public static String getString(byte[] bytes, int offset, int length) {
		return readString(bytes, offset, length);
	}

	// ---- copies and ranges ----

	public static byte[] copy(byte[] data) {
		return data == null ? null : data.clone();
	}

	public static byte[] copy(byte[] data, int offset, int length) {
		return copyRange(data, offset, length);
	}

	public static byte[] cloneBytes(byte[] data) {
		return copy(data);
	}

	public static byte[] copyOf(byte[] data) {
		return copy(data);
	}

	/**
	 * A copy of length bytes of data, from offset on.
	 */
	public static byte[] copyRange(byte[] data, int offset, int length) {
		byte[] out = new byte[length];
		System.arraycopy(data, offset, out, 0, length);
		return out;
	}

	public static byte[] extractRange(byte[] data, int offset, int length) {
		return copyRange(data, offset, length);
	}

	/**
	 * The first length bytes of data, or all of it when it is shorter.
	 */
	public static byte[] truncate(int length, byte[] data) {
		return data.length <= length ? data : copyRange(data, 0, length);
	}

	public static byte[] subArray(byte[] data, int offset, int length) {
		return copyRange(data, offset, length);
	}

	public static byte[] subarray(byte[] data, int offset, int length) {
		return copyRange(data, offset, length);
	}

	public static byte[] slice(byte[] data, int offset, int length) {
		return copyRange(data, offset, length);
	}

	/**
	 * A copy of data from index from up to, not including, index to.
	 */
	public static byte[] copyOfRange(byte[] data, int from, int to) {
		return Arrays.copyOfRange(data, from, to);
	}

	public static byte[] concat(byte[] a, byte[] b) {
		byte[] out = new byte[a.length + b.length];
		System.arraycopy(a, 0, out, 0, a.length);
		System.arraycopy(b, 0, out, a.length, b.length);
		return out;
	}

	public static void reverse(byte[] data) {
		for (int i = 0, j = data.length - 1; i < j; i++, j--) {
			byte b = data[i];
			data[i] = data[j];
			data[j] = b;
		}
	}

	public static boolean bytesEqual(byte[] a, byte[] b) {
		return Arrays.equals(a, b);
	}

	public static boolean arraysEqual(byte[] a, byte[] b) {
		return Arrays.equals(a, b);
	}

	public static boolean areEqual(byte[] a, byte[] b) {
		return Arrays.equals(a, b);
	}

	public static int hashBytes(byte[] data, int offset, int length) {
		int h = 1;
		for (int i = offset; i < offset + length; i++)
			h = 31 * h + data[i];
		return h;
	}

	// ---- numbers ----

	/**
	 * The unsigned number in length bytes at offset, most significant first.
	 */
	public static long readLong(byte[] data, int offset, int length) {
		long value = 0;
		for (int i = 0; i < length; i++)
			value = (value << 8) | (data[offset + i] & 0xFF);
		return value;
	}

	public static long readLong(byte[] data, int offset, int length, boolean littleEndian) {
		return littleEndian ? readLittleEndian(data, offset, length) : readLong(data, offset, length);
	}

	public static long readLittleEndian(byte[] data, int offset, int length) {
		long value = 0;
		for (int i = length - 1; i >= 0; i--)
			value = (value << 8) | (data[offset + i] & 0xFF);
		return value;
	}

	public static int readBigEndian(byte[] data, int offset, int length) {
		return (int) readLong(data, offset, length);
	}

	public static int readInt(byte[] data, int offset, int length) {
		return (int) readLong(data, offset, length);
	}

	public static long readNumber(byte[] data, int offset, int length) {
		return readLong(data, offset, length);
	}

	/**
	 * Writes the low length bytes of value into dest at offset, most significant first.
	 */
	public static void writeLong(long value, byte[] dest, int offset, int length) {
		for (int i = length - 1; i >= 0; i--) {
			dest[offset + i] = (byte) value;
			value >>>= 8;
		}
	}

	public static void putLong(long value, byte[] dest, int offset, int length) {
		writeLong(value, dest, offset, length);
	}

	public static void writeNumber(long value, byte[] dest, int offset, int length) {
		writeLong(value, dest, offset, length);
	}

	public static byte[] longToBytes(long value, int length) {
		return toBytes(value, length);
	}

	public static byte[] intToBytes(int value) {
		return toBytes(value, 4);
	}

	public static byte[] intToBytes(int value, int length) {
		return toBytes(value, length);
	}

	/**
	 * The one-byte length that precedes a context in a signature's domain prefix.
	 */
	public static byte[] lengthPrefix(int length) {
		if (length > 255)
			throw new IllegalArgumentException("Context too long: " + length);
		return new byte[] { (byte) length };
	}

	public static long toLong(String s) {
		return Long.parseLong(s.trim());
	}

	public static int parseInt(String s) {
		return Integer.parseInt(s.trim());
	}

	public static long parseLong(String s) {
		return Long.parseLong(s.trim());
	}

	// ---- strings ----

	public static boolean isNullOrEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isEmpty(String s) {
		return isNullOrEmpty(s);
	}

	public static String nullToEmpty(String s) {
		return s == null ? "" : s;
	}

	public static boolean contains(String s, String part) {
		return s != null && s.contains(part);
	}

	public static boolean equalsIgnoreCase(String a, String b) {
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}

	public static boolean sameText(String a, String b) {
		return equalsIgnoreCase(a, b);
	}

	public static boolean stringEquals(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	public static boolean isEqual(String a, String b) {
		return stringEquals(a, b);
	}

	public static String substring(String s, int start, int end) {
		return s.substring(start, end);
	}

	public static String substring(String s, int start) {
		return s.substring(start);
	}

	public static String substringFrom(String s, int start) {
		return s.substring(start);
	}

	public static String[] split(String s, String separator) {
		return split(s, separator, false, false);
	}

	public static String[] split(String s, String separator, boolean trim) {
		return split(s, separator, trim, false);
	}

	/**
	 * Splits s at each separator. With trim each part is trimmed; with removeEmpty empty parts are
	 * dropped. A null s gives an empty array.
	 */
	public static String[] split(String s, String separator, boolean trim, boolean removeEmpty) {
		return StringUtils3.split(s, trim, separator, removeEmpty);
	}

	public static String newGuid() {
		return UUID.randomUUID().toString();
	}

	public static String generateId() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	/**
	 * The 16 bytes of a GUID in its text form; the first three groups are stored little-endian.
	 */
	public static String formatGuid(byte[] bytes) {
		StringBuilder sb = new StringBuilder(36);
		int[] order = { 3, 2, 1, 0, -1, 5, 4, -1, 7, 6, -1, 8, 9, -1, 10, 11, 12, 13, 14, 15 };
		for (int i : order) {
			if (i < 0) {
				sb.append('-');
			} else {
				sb.append(HEX[(bytes[i] >> 4) & 0xF]).append(HEX[bytes[i] & 0xF]);
			}
		}
		return sb.toString().toLowerCase();
	}

	/**
	 * The 16 bytes of a GUID from the text formatGuid writes; braces around it are allowed.
	 */
	public static byte[] parseGuid(String guid) {
		String hex = guid.replace("{", "").replace("}", "").replace("-", "");
		if (hex.length() != 32) {
			throw new IllegalArgumentException("Invalid GUID: " + guid);
		}
		int[] order = { 3, 2, 1, 0, 5, 4, 7, 6, 8, 9, 10, 11, 12, 13, 14, 15 };
		byte[] bytes = new byte[16];
		for (int i = 0; i < 16; i++) {
			bytes[order[i]] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return bytes;
	}

	// ---- hex, Base64 and PEM ----

	public static String toHex(byte[] bytes) {
		return toHex(bytes, 0, bytes.length);
	}

	public static String toHex(byte[] bytes, int offset, int length) {
		char[] out = new char[length * 2];
		for (int i = 0; i < length; i++) {
			out[2 * i] = HEX[(bytes[offset + i] >> 4) & 0xF];
			out[2 * i + 1] = HEX[bytes[offset + i] & 0xF];
		}
		return new String(out);
	}

	/**
	 * The value in hexadecimal, padded with zeros to at least digits digits.
	 */
	public static String toHex(long value, int digits) {
		StringBuilder sb = new StringBuilder(Long.toHexString(value).toUpperCase());
		while (sb.length() < digits)
			sb.insert(0, '0');
		return sb.toString();
	}

	public static String toHexString(byte[] bytes) {
		return toHex(bytes);
	}

	public static byte[] decodeHex(byte[] hexText) {
		String s = new String(hexText, StandardCharsets.US_ASCII).trim();
		if (s.length() % 2 != 0)
			throw new IllegalArgumentException("Odd-length hex text.");
		byte[] out = new byte[s.length() / 2];
		for (int i = 0; i < out.length; i++)
			out[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return out;
	}

	/**
	 * Lines of 16 bytes: the offset, the bytes in hex and the bytes as text.
	 */
	public static String toHexDump(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (int line = 0; line < data.length; line += 16) {
			int n = Math.min(16, data.length - line);
			sb.append(toHex(line, 4)).append("  ");
			for (int i = 0; i < 16; i++)
				sb.append(i < n ? toHex(data, line + i, 1) + " " : "   ");
			sb.append(' ').append(toDisplayString(copyRange(data, line, n)).replace('\r', '.').replace('\n', '.').replace('\t', '.'));
			sb.append("\r\n");
		}
		return sb.toString();
	}

	/**
	 * Encoded text: every byte is a Base64 or hex character, padding or white space.
	 */
	public static boolean isEncoded(byte[] data) {
		if (data == null || data.length == 0)
			return false;
		for (byte b : data) {
			boolean ok = (b >= 'A' && b <= 'Z') || (b >= 'a' && b <= 'z') || (b >= '0' && b <= '9') || b == '+'
					|| b == '/' || b == '=' || b == '\r' || b == '\n' || b == ' ' || b == '\t';
			if (!ok)
				return false;
		}
		return true;
	}

	public static String base64Encode(byte[] bytes) {
		return Base64.getEncoder().encodeToString(bytes);
	}

	/**
	 * Base64 of length bytes of data from offset, in lines of 76 characters when lineBreaks is set.
	 */
	public static byte[] encodeBase64(byte[] data, int offset, int length, boolean lineBreaks) {
		byte[] part = offset == 0 && length == data.length ? data : copyRange(data, offset, length);
		Base64.Encoder encoder = lineBreaks ? Base64.getMimeEncoder() : Base64.getEncoder();
		return encoder.encode(part);
	}

	public static byte[] encode(byte[] data) {
		return encode(data, false);
	}

	public static byte[] encode(byte[] data, boolean lineBreaks) {
		return encodeBase64(data, 0, data.length, lineBreaks);
	}

	public static byte[] encode(String s) {
		return toBytes(s);
	}

	public static byte[] encode(String s, String charset) {
		return toBytes(s, charset);
	}

	/**
	 * The UTF-8 bytes of s, encoded by mode: MODE_BASE64 or MODE_HEX.
	 */
	public static String encode(int mode, String s) {
		byte[] raw = toBytes(s);
		return mode == MODE_HEX ? toHex(raw) : base64Encode(raw);
	}

	/**
	 * length bytes of data from offset, encoded by mode: MODE_BASE64 or MODE_HEX; with lineBreaks
	 * set, the text is broken into lines of 76 characters.
	 */
	public static byte[] formatHex(int mode, byte[] data, int offset, int length, boolean lineBreaks) {
		if (mode != MODE_HEX)
			return encodeBase64(data, offset, length, lineBreaks);
		String hex = toHex(data, offset, length);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < hex.length(); i += 76) {
			if (i > 0 && lineBreaks)
				sb.append("\r\n");
			sb.append(hex, i, Math.min(hex.length(), i + 76));
		}
		return sb.toString().getBytes(StandardCharsets.US_ASCII);
	}

	public static String asString(byte[] bytes) {
		return toText(bytes);
	}

	/**
	 * Hashes data (MODE_MD5, MODE_SHA1) or writes it as lower-case hexadecimal text (MODE_HEX), as
	 * HTTP digest authentication and the WebSocket handshake need.
	 */
	public static byte[] transform(int mode, byte[] data) {
		if (mode == MODE_HEX)
			return toHex(data).toLowerCase().getBytes(StandardCharsets.US_ASCII);
		if (mode == MODE_MD5 || mode == MODE_SHA1) {
			try {
				return MessageDigest.getInstance(mode == MODE_MD5 ? "MD5" : "SHA-1").digest(data);
			} catch (NoSuchAlgorithmException ex) {
				throw new ProtocolException(ex);
			}
		}
		throw new ProtocolException(102, "Unsupported transform mode: " + mode);
	}

	public static byte[] digest(int mode, byte[] data) {
		return transform(mode, data);
	}

	public static byte[] decode(String base64) {
		return Base64.getMimeDecoder().decode(base64);
	}

	public static byte[] decode(byte[] base64) {
		return Base64.getMimeDecoder().decode(base64);
	}

	/**
	 * Decodes encoded text by mode: MODE_BASE64 or MODE_HEX.
	 */
	public static byte[] decode(int mode, byte[] data) {
		return mode == MODE_HEX ? decodeHex(data) : decode(data);
	}

	public static String decode(byte[] bytes, int offset, int length) {
		return toText(bytes, offset, length);
	}

	/**
	 * The decoded bytes as text of one character a byte, the form a TextBuffer holds bytes in.
	 */
	public static String toText(int mode, byte[] data) {
		return new String(decode(mode, data), StandardCharsets.ISO_8859_1);
	}

	public static String toText(int mode, byte[] data, int offset, int length) {
		return toText(mode, copyRange(data, offset, length));
	}

	/**
	 * DER data starts with a SEQUENCE tag.
	 */
	public static boolean isDer(byte[] data) {
		return data != null && data.length > 1 && data[0] == 0x30;
	}

	/**
	 * The PEM text of data under label, Base64 in lines of 64 characters.
	 */
	public static byte[] toPem(byte[] data, String label) {
		StringBuilder sb = new StringBuilder();
		sb.append("-----BEGIN ").append(label).append("-----\r\n");
		String b64 = base64Encode(data);
		for (int i = 0; i < b64.length(); i += 64)
			sb.append(b64, i, Math.min(b64.length(), i + 64)).append("\r\n");
		sb.append("-----END ").append(label).append("-----\r\n");
		return sb.toString().getBytes(StandardCharsets.US_ASCII);
	}

	/**
	 * Reverses the bytes in place, turning a big-endian value little-endian and back.
	 */
	public static void reverseBytes(byte[] data) {
		for (int i = 0, j = data.length - 1; i < j; i++, j--) {
			byte t = data[i];
			data[i] = data[j];
			data[j] = t;
		}
	}
}
