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
	 * The folder that a location names, as an absolute path: a file URL gives its path, "~" and
	 * %NAME% are expanded, and a location naming an existing file gives the folder that holds it.
	 * A remote, jar or invalid location is returned as it is. With create, a missing folder is made.
	 */
	public static String resolveFolder(String location, boolean create)
	{
		String path = getPathPart(location);
		if (path.length() == 0 || isJarPath(location)) {
			return location;
		}
		path = getDirectory(expandLocation(path));
		if (path == null) {
			return location;
		}
		java.io.File folder = new java.io.File(path);
		if (folder.isFile()) {
			return folder.getParent();
		}
		if (create && !folder.exists()) {
			folder.mkdirs();
		}
		return path;
	}

	/**
	 * The name that an operation's script is registered and loaded under: the object's file name,
	 * without a folder it may be given in, so "sub/CreateSchema.rsb" gives "CreateSchema.rsb".
	 */
	public static String getObjectName(OperationContext context, String name)
	{
		int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		return name.substring(slash + 1);
	}

	/**
	 * The name of an operation's object as users write it: its file name without the .rsb or .rsd
	 * extension, so "CreateSchema.rsb" gives "CreateSchema".
	 */
	public static String getDisplayName(OperationContext context, String name)
	{
		String objectName = getObjectName(context, name);
		String lower = objectName.toLowerCase(java.util.Locale.ROOT);
		if (lower.endsWith(".rsb") || lower.endsWith(".rsd")) {
			return objectName.substring(0, objectName.length() - 4);
		}
		return objectName;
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

	public static String trim(String str)
	{
		return str == null ? null : str.trim();
	}

	/**
	 * Removes one pair of enclosing quotes ("..." or '...') or brackets ([...]) from the trimmed
	 * value; any other value is returned as it is.
	 */
	public static String unwrap(String str)
	{
		if (str == null) {
			return null;
		}
		String t = str.trim();
		if (t.length() >= 2) {
			char first = t.charAt(0);
			char last = t.charAt(t.length() - 1);
			if ((first == '"' && last == '"') || (first == '\'' && last == '\'') || (first == '[' && last == ']')) {
				return t.substring(1, t.length() - 1);
			}
		}
		return str;
	}

	/**
	 * An identifier without the quoting ([name], "name" or `name`) that SQL dialects put around it.
	 */
	public static String normalizeIdentifier(String name)
	{
		if (name == null || name.length() < 2) {
			return name;
		}
		char first = name.charAt(0);
		char last = name.charAt(name.length() - 1);
		if ((first == '[' && last == ']') || (first == '"' && last == '"') || (first == '`' && last == '`')) {
			return name.substring(1, name.length() - 1);
		}
		return name;
	}

	public static boolean isAnyOf(String[] values, String text, boolean ignoreCase)
	{
		for (String value : values) {
			if (value == null ? text == null : (ignoreCase ? value.equalsIgnoreCase(text) : value.equals(text))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Whether the rest of a, from index i, equals the rest of b, from index j, ignoring case; used
	 * to compare parameter names with and without their '@'.
	 */
	public static boolean matchesFrom(String a, int i, String b, int j)
	{
		if (a == null || b == null || i > a.length() || j > b.length()) {
			return false;
		}
		return a.length() - i == b.length() - j && a.regionMatches(true, i, b, j, a.length() - i);
	}

	public static boolean regionEquals(String a, int i, String b, int j)
	{
		return matchesFrom(a, i, b, j);
	}

	public static boolean regionMatches(String a, int i, String b, int j)
	{
		return matchesFrom(a, i, b, j);
	}

	/**
	 * Whether length characters of a, from index i, equal those of b from index j, ignoring case.
	 */
	public static boolean regionMatches(String a, int i, String b, int j, int length)
	{
		return a != null && b != null && a.regionMatches(true, i, b, j, length);
	}

	/**
	 * A SQL LIKE pattern as a wildcard pattern: % becomes * and _ becomes ?, and a character after
	 * a backslash is kept as it is.
	 */
	public static String convertLikePattern(String pattern)
	{
		if (pattern == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(pattern.length());
		for (int i = 0; i < pattern.length(); i++) {
			char ch = pattern.charAt(i);
			if (ch == '\\' && i + 1 < pattern.length()) {
				sb.append(ch).append(pattern.charAt(++i));
			} else if (ch == '%') {
				sb.append('*');
			} else if (ch == '_') {
				sb.append('?');
			} else {
				sb.append(ch);
			}
		}
		return sb.toString();
	}

	/**
	 * Escapes the value for a pipe-separated file: backslashes, pipes and line breaks.
	 */
	public static String psvEscape(String str)
	{
		if (str == null) {
			return null;
		}
		return str.replace("\\", "\\\\").replace("|", "\\|").replace("\r", "\\r").replace("\n", "\\n");
	}

	/**
	 * Replaces the HTML character references in the text: the common named ones and numeric ones.
	 */
	public static String htmlDecode(String str)
	{
		if (str == null || str.indexOf('&') < 0) {
			return str;
		}
		StringBuilder sb = new StringBuilder(str.length());
		int i = 0;
		while (i < str.length()) {
			char ch = str.charAt(i);
			int end = ch == '&' ? str.indexOf(';', i) : -1;
			String decoded = end > i + 1 ? decodeHtmlEntity(str.substring(i + 1, end)) : null;
			if (decoded == null) {
				sb.append(ch);
				i++;
			} else {
				sb.append(decoded);
				i = end + 1;
			}
		}
		return sb.toString();
	}

	private static String decodeHtmlEntity(String entity)
	{
		switch (entity) {
		case "amp": return "&";
		case "lt": return "<";
		case "gt": return ">";
		case "quot": return "\"";
		case "apos": return "'";
		case "nbsp": return "\u00a0";
		case "copy": return "\u00a9";
		case "reg": return "\u00ae";
		default:
			if (entity.charAt(0) != '#' || entity.length() < 2) {
				return null;
			}
			try {
				boolean hex = entity.charAt(1) == 'x' || entity.charAt(1) == 'X';
				int code = hex ? Integer.parseInt(entity.substring(2), 16) : Integer.parseInt(entity.substring(1));
				return new String(Character.toChars(code));
			} catch (IllegalArgumentException e) {
				return null;
			}
		}
	}

	public static byte[] toAsciiBytes(String str)
	{
		return str.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
	}

	/**
	 * The byte written as two hex digits at bytes[offset] and bytes[offset + 1].
	 */
	public static byte parseHexByte(byte[] bytes, int offset)
	{
		int high = Character.digit((char) bytes[offset], 16);
		int low = Character.digit((char) bytes[offset + 1], 16);
		if (high < 0 || low < 0) {
			throw new NumberFormatException("Invalid hex digits at offset " + offset + ".");
		}
		return (byte) ((high << 4) | low);
	}

	public static long parseNumber(String str, long defaultValue)
	{
		if (isEmpty(str)) {
			return defaultValue;
		}
		try {
			return Long.parseLong(str.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * A size such as "20MB", "512 KB", "1GB" or "4096" in bytes; empty or unreadable text gives 0.
	 */
	public static long parseSize(String str)
	{
		if (isEmpty(str)) {
			return 0;
		}
		String t = str.trim().toUpperCase();
		long factor = 1;
		if (t.endsWith("B")) {
			t = t.substring(0, t.length() - 1).trim();
		}
		if (t.endsWith("K")) {
			factor = 1024L;
		} else if (t.endsWith("M")) {
			factor = 1024L * 1024L;
		} else if (t.endsWith("G")) {
			factor = 1024L * 1024L * 1024L;
		}
		if (factor > 1) {
			t = t.substring(0, t.length() - 1).trim();
		}
		try {
			return (long) (Double.parseDouble(t) * factor);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static boolean isAfter(java.sql.Timestamp value, java.sql.Timestamp bound)
	{
		return value != null && bound != null && value.after(bound);
	}

	public static boolean isBefore(java.sql.Timestamp value, java.sql.Timestamp bound)
	{
		return value != null && bound != null && value.before(bound);
	}

	/**
	 * The calls on the current thread's stack, innermost first, leaving out the first skip frames.
	 */
	public static String[] getStackTrace(int skip)
	{
		StackTraceElement[] frames = Thread.currentThread().getStackTrace();
		int start = Math.min(skip, frames.length);
		String[] result = new String[frames.length - start];
		for (int i = start; i < frames.length; i++) {
			result[i - start] = frames[i].toString();
		}
		return result;
	}

	public static String getStackTrace(Throwable error)
	{
		java.io.StringWriter writer = new java.io.StringWriter();
		error.printStackTrace(new java.io.PrintWriter(writer));
		return writer.toString();
	}

	public static boolean isValidPath(String path)
	{
		if (isEmpty(path)) {
			return false;
		}
		try {
			java.nio.file.Paths.get(path);
			return true;
		} catch (java.nio.file.InvalidPathException e) {
			return false;
		}
	}

	/**
	 * Creates the file, and the folders above it, when it does not exist yet; a failure is thrown
	 * as an UncheckedIOException.
	 */
	public static void ensureFileExists(String path)
	{
		java.io.File file = new java.io.File(path);
		if (file.exists()) {
			return;
		}
		try {
			java.io.File parent = file.getAbsoluteFile().getParentFile();
			if (parent != null && !parent.exists() && !parent.mkdirs()) {
				throw new java.io.IOException("Unable to create the folder " + parent + ".");
			}
			file.createNewFile();
		} catch (java.io.IOException e) {
			throw new java.io.UncheckedIOException(e);
		}
	}

	public static long getLastModified(String path) throws java.io.IOException
	{
		return java.nio.file.Files.getLastModifiedTime(java.nio.file.Paths.get(path)).toMillis();
	}

	public static String readFileText(String path) throws java.io.IOException
	{
		return new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(path)), java.nio.charset.StandardCharsets.UTF_8);
	}

	/**
	 * Moves the file to the new name, replacing a file already there; false when it cannot.
	 */
	public static boolean renameFile(String from, String to)
	{
		try {
			java.nio.file.Files.move(java.nio.file.Paths.get(from), java.nio.file.Paths.get(to),
					java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (java.io.IOException | java.nio.file.InvalidPathException e) {
			return false;
		}
	}

	/**
	 * A location inside a jar, written as jar:file:...!/folder or path.jar!/folder.
	 */
	public static boolean isJarPath(String path)
	{
		return path != null && (path.regionMatches(true, 0, "jar:", 0, 4) || path.indexOf(".jar!") > 0);
	}

	/**
	 * The names of the files directly in the jar folder that the path names.
	 */
	public static String[] listJarEntries(String path) throws java.io.IOException
	{
		String location = path.regionMatches(true, 0, "jar:", 0, 4) ? path.substring(4) : path;
		int bang = location.indexOf('!');
		String jarFile = stripFileScheme(bang < 0 ? location : location.substring(0, bang));
		String folder = bang < 0 ? "" : location.substring(bang + 1);
		while (folder.startsWith("/")) {
			folder = folder.substring(1);
		}
		if (folder.length() > 0 && !folder.endsWith("/")) {
			folder += "/";
		}
		java.util.List<String> names = new java.util.ArrayList<String>();
		try (java.util.jar.JarFile jar = new java.util.jar.JarFile(jarFile)) {
			java.util.Enumeration<java.util.jar.JarEntry> entries = jar.entries();
			while (entries.hasMoreElements()) {
				String name = entries.nextElement().getName();
				if (name.startsWith(folder) && name.length() > folder.length()
						&& name.indexOf('/', folder.length()) < 0) {
					names.add(name.substring(folder.length()));
				}
			}
		}
		return names.toArray(new String[0]);
	}

	/**
	 * The resource path of the entry that a jar location names: /folder/file.rsd for
	 * jar:file:/lib/a.jar!/folder/file.rsd.
	 */
	public static String jarEntryPath(String path)
	{
		int bang = path.indexOf('!');
		String entry = bang < 0 ? path : path.substring(bang + 1);
		return entry.startsWith("/") ? entry : "/" + entry;
	}
}
