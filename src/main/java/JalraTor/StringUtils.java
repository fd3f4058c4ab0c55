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

	/**
	 * The scheme of a URL, such as "http" or "file", or "" when there is none. A single letter
	 * before the colon is a Windows drive, not a scheme.
	 */
	public static String getScheme(String location)
	{
		if (location == null) {
			return "";
		}
		int colon = location.indexOf(':');
		if (colon < 2) {
			return "";
		}
		for (int i = 0; i < colon; i++) {
			char ch = location.charAt(i);
			if (!(Character.isLetterOrDigit(ch) || ch == '+' || ch == '-' || ch == '.')) {
				return "";
			}
		}
		return location.substring(0, colon);
	}

	public static boolean isRemote(String location)
	{
		String scheme = getScheme(location).toLowerCase();
		return scheme.equals("http") || scheme.equals("https") || scheme.equals("ftp")
				|| scheme.equals("ftps") || scheme.equals("sftp");
	}

	/**
	 * Removes a leading "file://" or "file:" from the location.
	 */
	public static String stripFileScheme(String location)
	{
		if (location == null) {
			return null;
		}
		if (location.regionMatches(true, 0, "file://", 0, 7)) {
			return location.substring(7);
		}
		if (location.regionMatches(true, 0, "file:", 0, 5)) {
			return location.substring(5);
		}
		return location;
	}

	/**
	 * The local file path that a file URL, or a plain path, names; "" for a URL of any other scheme.
	 */
	public static String getPathPart(String location)
	{
		if (isEmpty(location)) {
			return "";
		}
		String scheme = getScheme(location);
		if (scheme.length() == 0) {
			return location;
		}
		return scheme.equalsIgnoreCase("file") ? stripFileScheme(location) : "";
	}

	public static boolean isAbsolutePath(String path)
	{
		if (isEmpty(path)) {
			return false;
		}
		if (path.startsWith("/") || path.startsWith("\\")) {
			return true;
		}
		// A Windows drive path such as C:\data or C:/data.
		return path.length() > 2 && Character.isLetter(path.charAt(0)) && path.charAt(1) == ':'
				&& (path.charAt(2) == '\\' || path.charAt(2) == '/');
	}

	/**
	 * The absolute form of a relative location, taken from the working directory, or null when
	 * the location is not a valid path.
	 */
	public static String getDirectory(String location)
	{
		if (location == null) {
			return null;
		}
		try {
			return java.nio.file.Paths.get(location).toAbsolutePath().normalize().toString();
		} catch (java.nio.file.InvalidPathException e) {
			return null;
		}
	}

	/**
	 * Replaces "~" at the start with the user's home folder and each %NAME% with the environment
	 * variable or system property of that name; unknown names are left as written.
	 */
	public static String expandLocation(String location)
	{
		if (isEmpty(location)) {
			return location;
		}
		String result = location;
		if (result.equals("~") || result.startsWith("~/") || result.startsWith("~\\")) {
			result = System.getProperty("user.home") + result.substring(1);
		}
		StringBuilder sb = new StringBuilder();
		int pos = 0;
		while (pos < result.length()) {
			int start = result.indexOf('%', pos);
			int end = start < 0 ? -1 : result.indexOf('%', start + 1);
			if (end < 0) {
				break;
			}
			String name = result.substring(start + 1, end);
			String value = System.getenv(name);
			if (value == null) {
				value = System.getProperty(name);
			}
			sb.append(result, pos, start);
			if (value == null) {
				sb.append(result, start, end + 1);
			} else {
				sb.append(value);
			}
			pos = end + 1;
		}
		sb.append(result.substring(pos));
		return sb.toString();
	}

	/**
	 * A path that names a folder (one that exists as a folder, or ends with a separator) gets the
	 * default file name appended; any other path is returned as it is.
	 */
	public static String withDefaultName(String path, String defaultName)
	{
		if (isEmpty(path)) {
			return defaultName;
		}
		boolean folder = path.endsWith("/") || path.endsWith("\\") || new java.io.File(path).isDirectory();
		return folder ? new java.io.File(path, defaultName).getPath() : path;
	}

	/**
	 * Turns a name into one that is safe as a file name: every character other than a letter, a
	 * digit, '_' or '-' (and '.', when keepDots is set) becomes '_'.
	 */
	public static String sanitize(String name, boolean keepDots)
	{
		if (name == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(name.length());
		for (int i = 0; i < name.length(); i++) {
			char ch = name.charAt(i);
			boolean keep = Character.isLetterOrDigit(ch) || ch == '_' || ch == '-' || (keepDots && ch == '.');
			sb.append(keep ? ch : '_');
		}
		return sb.toString();
	}
}
