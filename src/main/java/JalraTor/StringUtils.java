package JalraTor;

import java.text.NumberFormat;
import java.util.Hashtable;

/**
 * String helpers that wrap charset and parse failures in ConnectorException.
 */
public class StringUtils
{
	public static final String UTF8 = "utf-8";

	public static boolean isEmpty(String str)
	{
		return (str == null) || (str.length() <= 0);
	}

	/**
	 * Null input gives null, and an unknown charset becomes a ConnectorException.
	 */
	public static byte[] getBytes(String str, String charset) throws ConnectorException
	{
		if (str == null) {
			return null;
		}
		try {
			return str.getBytes(charset);
		} catch (Exception e) {
			throw new ConnectorException("getBytes", SqlErrorCode.messageOf(e));
		}
	}

	public static String bytesToString(byte[] bytes, String charset) throws ConnectorException
	{
		if (bytes == null) {
			return null;
		}
		return bytesToStringRange(bytes, 0, bytes.length, charset);
	}

	public static String bytesToStringRange(byte[] bytes, int offset, int length, String charset) throws ConnectorException
	{
		if (bytes == null) {
			return null;
		}
		try {
			return new String(bytes, offset, length, charset);
		} catch (Exception e) {
			throw new ConnectorException("getString", SqlErrorCode.messageOf(e));
		}
	}

	public static String toBase64(String str) throws ConnectorException
	{
		return base64Encode(getBytes(str, "utf-8"));
	}

	public static String base64Encode(byte[] bytes) throws ConnectorException
	{
		// Null or empty input encodes to an empty string without calling the encoder.
		if ((bytes == null) || (bytes.length <= 0)) {
			return "";
		}
		try {
			return StringUtils3.base64Encode(bytes);
		} catch (Exception e) {
			throw new ConnectorException("Base64Encode", e.getMessage());
		}
	}

	public static int parseIntOrDefault(String str, int defaultValue) throws ConnectorException
	{
		if (isEmpty(str)) {
			return defaultValue;
		}
		try {
			// Parsing uses the default locale's number format, so grouping separators are accepted
			// and fractions are truncated by intValue.
			return NumberFormat.getInstance().parse(str).intValue();
		} catch (Exception e) {
			throw new ConnectorException("getValueAsInt", "Error parsing int value [" + str + "].");
		}
	}

	public static boolean parseBoolOrDefault(String str, boolean defaultValue) throws ConnectorException
	{
		if (isEmpty(str)) {
			return defaultValue;
		}
		// Matching ignores case and surrounding spaces; anything outside the listed words throws
		// rather than falling back to the default.
		str = str.trim().toLowerCase();
		if ((str.equals("1")) || (str.equals("y")) || (str.equals("yes")) || (str.equals("true"))) {
			return true;
		}
		if ((str.equals("0")) || (str.equals("n")) || (str.equals("no")) || (str.equals("false"))) {
			return false;
		}
		throw new ConnectorException("getValueAsBool", "Error parsing boolean value [" + str + "].");
	}

	public static String defaultIfEmpty(String str, String defaultValue)
	{
		return isEmpty(str) ? defaultValue : str;
	}

	private static Hashtable xmlEntities = null;

	public static String escapeXml(String text)
	{
		// The entity table is filled lazily on first use, keyed by the decimal character code as
		// text.
		if (xmlEntities == null) {
			xmlEntities = new Hashtable();
			xmlEntities.put("39", "&apos;");
			xmlEntities.put("34", "&quot;");
			xmlEntities.put("38", "&amp;");
			xmlEntities.put("60", "&lt;");
			xmlEntities.put("62", "&gt;");
		}
		StringBuffer buffer = new StringBuffer();
		// A null text throws; every other character is copied unchanged.
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			if (xmlEntities.containsKey("" + (int)ch)) {
				buffer.append(xmlEntities.get("" + (int)ch));
			} else {
				buffer.append(ch);
			}
		}
		return buffer.toString();
	}

	public static byte[] xorBytes(byte[] data, byte[] key)
	{
		// An empty or null data array or key gives an empty result rather than an exception.
		if ((data == null) || (data.length == 0)) {
			return new byte[0];
		}
		if ((key == null) || (key.length == 0)) {
			return new byte[0];
		}
		byte[] result = new byte[data.length];
		int length = data.length;
		for (int i = 0; i < length; i++) {
			// The key repeats cyclically; with a 3-byte key, byte 4 uses key byte 1.
			result[i] = ((byte)(data[i] ^ key[(i % key.length)]));
		}
		return result;
	}
}
