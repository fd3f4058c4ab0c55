package JalraTor;

import java.nio.charset.Charset;

/**
 * Turns text into bytes and back, in a named character set or, where none is named, in the
 * default one (UTF-8, as ByteUtil does). Also holds the byte sequences that MIME header folding
 * looks for and inserts.
 */
public class ByteCodec extends ByteUtil {

	static final byte[] SPACE = { ' ' };
	static final byte[] LINE_BREAK = { '\n' };
	/** Inserted ahead of the whitespace where a long header line is folded. */
	static final byte[] FOLD = { '\r', '\n' };

	private static boolean hasCharset(String charset) {
		return charset != null && charset.length() > 0;
	}

	public static byte[] encode(String s, String charset) {
		return hasCharset(charset) ? toBytes(s, charset) : toBytes(s);
	}

	public static String decode(byte[] bytes, int offset, int length, String charset) {
		return hasCharset(charset) ? new String(bytes, offset, length, Charset.forName(charset))
				: toText(bytes, offset, length);
	}

	static String decodeCharset(byte[] bytes, String charset) {
		return bytes == null ? "" : decode(bytes, 0, bytes.length, charset);
	}
}
