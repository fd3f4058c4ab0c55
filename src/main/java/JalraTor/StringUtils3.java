package JalraTor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * String, number, error-text and file helpers shared by the whole library.
 */
public final class StringUtils3 {
	public static final String NEWLINE = "\r\n";
	public static final String NEW_LINE = NEWLINE;
	public static final String LINE_BREAK = NEWLINE;
	public static final String QUOTE = "\"";
	public static final String SEPARATOR = "; ";
	public static final String DEFAULT_ENCODING = "UTF-8";

	private static final SecureRandom RANDOM = new SecureRandom();
	private static final char[] HEX = "0123456789abcdef".toCharArray();
	private static final long ID_EPOCH = 1288834974657L;
	private static long lastIdTime = -1L;
	private static long idSequence = 0L;

	private StringUtils3() {
	}

	// ---- emptiness and defaults ----

	public static boolean isNullOrEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isEmpty(String s) {
		return isNullOrEmpty(s);
	}

	public static boolean isBlank(String s) {
		return s == null || s.trim().length() == 0;
	}

	public static boolean hasText(String s) {
		return !isBlank(s);
	}

	public static String defaultIfEmpty(String s, String defaultValue) {
		return isNullOrEmpty(s) ? defaultValue : s;
	}

	public static String valueOrDefault(String s, String defaultValue) {
		return defaultIfEmpty(s, defaultValue);
	}

	public static String ifEmpty(String s, String defaultValue) {
		return defaultIfEmpty(s, defaultValue);
	}

	public static String defaultIfNull(String s, String defaultValue) {
		return s == null ? defaultValue : s;
	}

	public static String nullToDefault(String s, String defaultValue) {
		return defaultIfNull(s, defaultValue);
	}

	public static String asString(Object value) {
		return value == null ? null : value.toString();
	}

	// ---- comparison ----

	/**
	 * Case-insensitive comparison; two nulls are equal, a null never equals a string.
	 */
	public static boolean equalsIgnoreCase(String a, String b) {
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}

	/**
	 * Case-sensitive comparison; two nulls are equal.
	 */
	public static boolean equalsExact(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	public static boolean isEqual(String a, String b) {
		return equalsExact(a, b);
	}

	public static boolean stringEquals(String a, String b) {
		return equalsExact(a, b);
	}

	public static boolean equalsNullSafe(String a, String b) {
		return equalsExact(a, b);
	}

	public static boolean isEqualIgnoreCase(String a, String b) {
		return equalsIgnoreCase(a, b);
	}

	public static boolean areEqual(String a, String b) {
		return equalsIgnoreCase(a, b);
	}

	public static boolean sameText(String a, String b) {
		return equalsIgnoreCase(a, b);
	}

	public static boolean textEquals(String a, String b) {
		return equalsIgnoreCase(a, b);
	}

	public static boolean equalsText(String a, String b) {
		return equalsIgnoreCase(a, b);
	}

	public static boolean matchesIgnoreCase(String a, String b) {
		return equalsIgnoreCase(a, b);
	}

	public static boolean equalsKeyword(String a, String b) {
		return equalsIgnoreCase(a, b);
	}

	public static boolean namesEqual(String a, String b) {
		return equalsIgnoreCase(a, b);
	}

	public static boolean namesMatch(String a, String b) {
		return equalsIgnoreCase(a, b);
	}

	public static boolean sameName(String a, String b) {
		return equalsIgnoreCase(a, b);
	}

	public static boolean isSameName(String a, String b) {
		return equalsIgnoreCase(a, b);
	}

	/**
	 * Compares a from offset aFrom with b from offset bFrom, ignoring case.
	 */
	public static boolean equalsFrom(String a, int aFrom, String b, int bFrom) {
		if (a == null || b == null)
			return a == b;
		return a.length() - aFrom == b.length() - bFrom && a.regionMatches(true, aFrom, b, bFrom, a.length() - aFrom);
	}

	/**
	 * Compares name from offset nameFrom with other; caseMode 0 ignores case, any other mode
	 * compares exactly.
	 */
	public static boolean matchName(String name, int nameFrom, String other, int caseMode) {
		if (name == null || other == null || nameFrom > name.length())
			return false;
		return name.length() - nameFrom == other.length() && name.regionMatches(caseMode == 0, nameFrom, other, 0, other.length());
	}

	public static boolean stringsEqual(String a, String b) {
		return equalsExact(a, b);
	}

	public static boolean equals(String a, String b) {
		return equalsIgnoreCase(a, b);
	}

	/**
	 * True when the list holds the value, ignoring case.
	 */
	public static boolean equals(String[] values, String value) {
		return indexOfIgnoreCase(values, value) >= 0;
	}

	/**
	 * True when the list holds the value exactly.
	 */
	public static boolean containsString(String[] values, String value) {
		return indexOf(values, value) >= 0;
	}

	public static boolean bytesEqual(byte[] a, byte[] b) {
		return Arrays.equals(a, b);
	}

	public static boolean startsWith(String s, String prefix, boolean matchCase) {
		if (s == null || prefix == null)
			return false;
		return s.regionMatches(!matchCase, 0, prefix, 0, prefix.length());
	}

	public static boolean startsWith(String s, String prefix) {
		return startsWith(s, prefix, true);
	}

	public static boolean endsWith(String s, String suffix) {
		return endsWith(s, suffix, true);
	}

	public static boolean startsWithIgnoreCase(String s, String prefix) {
		return startsWith(s, prefix, false);
	}

	public static boolean endsWith(String s, String suffix, boolean matchCase) {
		if (s == null || suffix == null || suffix.length() > s.length())
			return false;
		return s.regionMatches(!matchCase, s.length() - suffix.length(), suffix, 0, suffix.length());
	}

	public static boolean contains(String s, String part) {
		return s != null && part != null && s.contains(part);
	}

	public static boolean contains(String s, String part, boolean ignoreCase) {
		return ignoreCase ? containsIgnoreCase(s, part) : contains(s, part);
	}

	public static boolean containsText(String s, String part, boolean ignoreCase) {
		return contains(s, part, ignoreCase);
	}

	public static boolean containsText(String s, String part) {
		return containsIgnoreCase(s, part);
	}

	public static boolean containsIgnoreCase(String s, String part) {
		return s != null && part != null && s.toLowerCase(Locale.ROOT).contains(part.toLowerCase(Locale.ROOT));
	}

	/**
	 * True when the whitespace, comma or '|' separated list s holds the word flag.
	 */
	public static boolean containsFlag(String s, String flag, boolean ignoreCase) {
		if (s == null || flag == null)
			return false;
		for (String word : s.split("[\\s,|()]+"))
			if (ignoreCase ? word.equalsIgnoreCase(flag) : word.equals(flag))
				return true;
		return false;
	}

	public static boolean contains(String[] values, String value) {
		return indexOf(values, value) >= 0;
	}

	public static int indexOf(String[] values, String value) {
		if (values != null)
			for (int i = 0; i < values.length; i++)
				if (equalsExact(values[i], value))
					return i;
		return -1;
	}

	public static int indexOfIgnoreCase(String[] values, String value) {
		if (values != null)
			for (int i = 0; i < values.length; i++)
				if (equalsIgnoreCase(values[i], value))
					return i;
		return -1;
	}

	public static boolean contains(String[] values, String value, boolean ignoreCase) {
		return (ignoreCase ? indexOfIgnoreCase(values, value) : indexOf(values, value)) >= 0;
	}

	public static boolean matchesAny(String value, String[] patterns) {
		if (patterns != null)
			for (String p : patterns)
				if (matches(p, value))
					return true;
		return false;
	}

	// ---- wildcard and pattern matching ----

	/**
	 * Matches text against a pattern where '*' stands for any run of characters and '?' for one.
	 */
	public static boolean wildcardMatch(String pattern, String text, boolean ignoreCase) {
		if (pattern == null || text == null)
			return pattern == text;
		if (ignoreCase) {
			pattern = pattern.toLowerCase(Locale.ROOT);
			text = text.toLowerCase(Locale.ROOT);
		}
		int p = 0, t = 0, star = -1, mark = 0;
		while (t < text.length()) {
			if (p < pattern.length() && (pattern.charAt(p) == '?' || pattern.charAt(p) == text.charAt(t))) {
				p++;
				t++;
			} else if (p < pattern.length() && pattern.charAt(p) == '*') {
				star = p++;
				mark = t;
			} else if (star >= 0) {
				p = star + 1;
				t = ++mark;
			} else {
				return false;
			}
		}
		while (p < pattern.length() && pattern.charAt(p) == '*')
			p++;
		return p == pattern.length();
	}

	public static boolean matches(String pattern, String text) {
		return wildcardMatch(pattern, text, true);
	}

	public static boolean matches(String pattern, String text, boolean ignoreCase) {
		return wildcardMatch(pattern, text, ignoreCase);
	}

	/**
	 * Matches the value against a SQL LIKE pattern, ignoring case.
	 */
	public static boolean likeMatch(String likePattern, String value) {
		return matchesPattern(value, likePattern);
	}

	public static boolean matchesLike(String likePattern, String value) {
		return likeMatch(likePattern, value);
	}

	/**
	 * Matches a name against a SQL LIKE pattern ('%' any run, '_' one character), ignoring case.
	 */
	public static boolean matchesPattern(String name, String pattern) {
		return matchesPattern(name, pattern, true);
	}

	public static boolean matchesPattern(String name, String pattern, boolean ignoreCase) {
		if (pattern == null)
			return true;
		return wildcardMatch(toWildcardPattern(pattern), name, ignoreCase);
	}

	/**
	 * Takes an attribute name "prefix:name#index" apart. The prefix ends at the first ':' that no
	 * '@' precedes; "#n" is a 1-based index and a bare "#" an index of -1; a name with '*' or '?'
	 * is a pattern (meta). Without case sensitivity the parts are lower-cased. Returns null when
	 * the name part is empty or the index is not a number.
	 */
	public static MatchOptions parseAttributeName(String attributeName, boolean caseSensitive) {
		if (attributeName == null)
			return null;
		String text = caseSensitive ? attributeName : attributeName.toLowerCase();
		MatchOptions options = new MatchOptions();
		int hash = text.lastIndexOf('#');
		if (hash >= 0) {
			String index = text.substring(hash + 1);
			if (index.length() > 0 && !isNumeric(index))
				return null;
			options.indexed = true;
			options.index = index.length() > 0 ? Integer.parseInt(index) : -1;
			text = text.substring(0, hash);
		}
		int colon = text.indexOf(':');
		int at = text.indexOf('@');
		if (colon >= 0 && !(at >= 0 && at < colon)) {
			options.prefix = text.substring(0, colon);
			options.name = text.substring(colon + 1);
		} else {
			options.name = text;
		}
		if (options.name.length() == 0)
			return null;
		options.baseName = text;
		options.meta = options.name.indexOf('*') >= 0 || options.name.indexOf('?') >= 0;
		return options;
	}

	/**
	 * Turns a SQL LIKE pattern into a '*' / '?' wildcard pattern.
	 */
	public static String toWildcardPattern(String likePattern) {
		if (likePattern == null)
			return null;
		StringBuilder sb = new StringBuilder(likePattern.length());
		for (int i = 0; i < likePattern.length(); i++) {
			char c = likePattern.charAt(i);
			if (c == '\\' && i + 1 < likePattern.length())
				sb.append(likePattern.charAt(++i));
			else
				sb.append(c == '%' ? '*' : c == '_' ? '?' : c);
		}
		return sb.toString();
	}

	/**
	 * The LIKE pattern with '%' and '_' kept as wildcards; a wildcard preceded by the escape
	 * character, or one of escapeChars preceded by it, is kept literally. The literal text of the
	 * pattern is what hasWildcard then writes out.
	 */
	public static String parseLikePattern(String pattern, char[] escapeChars, char escape) {
		if (pattern == null)
			return null;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < pattern.length(); i++) {
			char c = pattern.charAt(i);
			if (c == escape && i + 1 < pattern.length()) {
				char n = pattern.charAt(i + 1);
				if (n == '%' || n == '_' || n == escape || (escapeChars != null && new String(escapeChars).indexOf(n) >= 0)) {
					sb.append('\u0000').append(n);
					i++;
					continue;
				}
			}
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * True when the parsed LIKE pattern holds an unescaped wildcard. The literal text of the
	 * pattern is written to literal.
	 */
	public static boolean hasWildcard(String parsedPattern, StringBuilder literal) {
		boolean wildcard = false;
		if (parsedPattern == null)
			return false;
		for (int i = 0; i < parsedPattern.length(); i++) {
			char c = parsedPattern.charAt(i);
			if (c == '\u0000' && i + 1 < parsedPattern.length()) {
				literal.append(parsedPattern.charAt(++i));
			} else {
				if (c == '%' || c == '_')
					wildcard = true;
				literal.append(c);
			}
		}
		return wildcard;
	}

	/**
	 * True when val is a call of the function named name, such as "CONNECTION_ID()".
	 */
	public static boolean matchesFunction(String name, String val) {
		if (name == null || val == null)
			return false;
		String v = val.trim();
		if (!v.regionMatches(true, 0, name, 0, name.length()))
			return false;
		return v.substring(name.length()).replace(" ", "").equals("()");
	}

	// ---- case ----

	public static String toUpper(String s) {
		return s == null ? null : s.toUpperCase(Locale.ROOT);
	}

	public static String toUpperCase(String s) {
		return toUpper(s);
	}

	public static String toLower(String s) {
		return s == null ? null : s.toLowerCase(Locale.ROOT);
	}

	public static String toLowerCase(String s) {
		return toLower(s);
	}

	// ---- names and keys ----

	/**
	 * The form of a name used when names are normalized: lower case, with each run of characters
	 * other than letters and digits replaced by one underscore.
	 */
	public static String normalizeName(String name) {
		return normalizeName(name, false);
	}

	public static String normalizeName(String name, boolean keepCase) {
		if (name == null)
			return null;
		StringBuilder sb = new StringBuilder(name.length());
		boolean gap = false;
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (Character.isLetterOrDigit(c)) {
				if (gap && sb.length() > 0)
					sb.append('_');
				sb.append(keepCase ? c : Character.toLowerCase(c));
				gap = false;
			} else {
				gap = true;
			}
		}
		return sb.toString();
	}

	public static String convert(String name) {
		return normalizeName(name);
	}

	public static String simplifyName(String name) {
		return normalizeName(name, true);
	}

	public static String normalizeCase(String key) {
		return toLower(key);
	}

	/**
	 * An unquoted identifier as the source stores it: folded to lower case.
	 */
	public static String normalizeIdentifier(String name) {
		return toLower(name);
	}

	public static String normalizeKey(String key) {
		return toLower(key);
	}

	public static String toLookupKey(String key) {
		return toUpper(key);
	}

	public static String toKey(String key) {
		return toLower(key);
	}

	public static String normalizeTypeName(String typeName) {
		if (typeName == null)
			return null;
		String t = typeName.trim();
		int p = t.indexOf('(');
		if (p >= 0)
			t = t.substring(0, p).trim();
		return t.toLowerCase(Locale.ROOT);
	}

	/**
	 * A LIKE filter for a catalog, schema or table name; null and "%" both mean no filter.
	 */
	public static String normalizePattern(String pattern) {
		return (isNullOrEmpty(pattern) || "%".equals(pattern)) ? null : pattern;
	}

	/**
	 * Trims the text and turns every run of whitespace into one space.
	 */
	public static String normalize(String s) {
		return normalize(s, false);
	}

	public static String normalize(String s, boolean lowerCase) {
		if (s == null)
			return null;
		String r = s.trim().replaceAll("\\s+", " ");
		return lowerCase ? r.toLowerCase(Locale.ROOT) : r;
	}

	public static String cleanText(String s) {
		return normalize(s);
	}

	/**
	 * Wraps a name in brackets when it is not a plain identifier, escaping any ']' in it.
	 */
	public static String escapeName(String name, boolean always, boolean bracketed) {
		if (name == null)
			return null;
		boolean plain = name.matches("[A-Za-z_][A-Za-z0-9_]*");
		if (plain && !always)
			return name;
		return bracketed ? "[" + name.replace("]", "]]") + "]" : "\"" + name.replace("\"", "\"\"") + "\"";
	}

	/**
	 * The JDBC client-info form of a property name: lower case.
	 */
	public static String toPropertyName(String name) {
		return toLower(name);
	}

	// ---- class names in messages ----

	/**
	 * The name of a function or formatter as its users write it: the class name without
	 * trailing digits and the "Function" or "Formatter" suffix, in lower case.
	 */
	public static String nameOf(Object o) {
		String n = o instanceof Class ? ((Class<?>) o).getSimpleName() : o.getClass().getSimpleName();
		n = n.replaceAll("\\d+$", "");
		n = n.replaceAll("(Function|Formatter)$", "");
		return n.toLowerCase(Locale.ROOT);
	}

	public static String getClassName(Object o) {
		return nameOf(o);
	}

	public static String getName(Object o) {
		return nameOf(o);
	}

	public static String functionName(Object o) {
		return nameOf(o);
	}

	public static String getFunctionName(Object o) {
		return nameOf(o);
	}

	public static String formatterName(Object o) {
		return nameOf(o);
	}

	public static String getFormatterName(Object o) {
		return nameOf(o);
	}

	public static String getObjectName(Object o) {
		return nameOf(o);
	}

	public static String getSourceName(Object o) {
		return nameOf(o);
	}

	public static String getTypeName(Object o) {
		return nameOf(o);
	}

	// ---- error text ----

	/**
	 * The message of the error, or its class name when it has none.
	 */
	public static String getMessage(Throwable error) {
		return ProtocolException.messageOf(error);
	}

	public static String getErrorMessage(Throwable error) {
		return getMessage(error);
	}

	public static String errorMessage(Throwable error) {
		return getMessage(error);
	}

	public static String exceptionMessage(Throwable error) {
		return getMessage(error);
	}

	public static String getExceptionMessage(Throwable error) {
		return getMessage(error);
	}

	public static String messageOf(Throwable error) {
		return getMessage(error);
	}

	public static String describe(Throwable error) {
		return getMessage(error);
	}

	public static String describeException(Throwable error) {
		return getMessage(error);
	}

	public static String toMessage(Throwable error) {
		return getMessage(error);
	}

	public static String toText(Throwable error) {
		return getMessage(error);
	}

	public static String formatException(Throwable error) {
		return getMessage(error);
	}

	public static String getErrorName(Throwable error) {
		return error.getClass().getSimpleName();
	}

	/**
	 * The class name and message of the error, as in "IOException: message".
	 */
	public static String exceptionSummary(Throwable error) {
		return getErrorName(error) + ": " + getMessage(error);
	}

	/**
	 * The messages of the error and of each of its causes, one a line.
	 */
	public static String getDetails(Throwable error) {
		StringBuilder sb = new StringBuilder();
		for (Throwable t = error; t != null; t = t.getCause() == t ? null : t.getCause()) {
			if (sb.length() > 0)
				sb.append(NEWLINE);
			sb.append(getMessage(t));
		}
		return sb.toString();
	}

	public static String stackTraceOf(Throwable error) {
		StringWriter text = new StringWriter();
		error.printStackTrace(new PrintWriter(text));
		return text.toString();
	}

	public static String stackTrace(Throwable error) {
		return stackTraceOf(error);
	}

	/**
	 * The error itself or the first of its causes that is an instance of type, else null.
	 */
	public static Throwable findCause(Throwable error, Class<?> type) {
		for (Throwable t = error; t != null; t = t.getCause() == t ? null : t.getCause())
			if (type.isInstance(t))
				return t;
		return null;
	}

	public static boolean hasCause(Throwable error, Class<?> type) {
		return findCause(error, type) != null;
	}

	public static boolean isCausedBy(Throwable error, Class<?> type) {
		return hasCause(error, type);
	}

	/**
	 * True when the system property "suppressErrorStatus" is set to true: HTTP error statuses are
	 * then not recorded.
	 */
	public static boolean suppressErrorStatus() {
		return Boolean.parseBoolean(System.getProperty("suppressErrorStatus", "false"));
	}

	// ---- formatting ----

	/**
	 * Replaces each {n} in the pattern by the text of args[n]; a placeholder without an argument
	 * stays as it is.
	 */
	public static String format(String pattern, Object... args) {
		if (pattern == null)
			return null;
		StringBuilder sb = new StringBuilder(pattern.length() + 16);
		int i = 0;
		while (i < pattern.length()) {
			char c = pattern.charAt(i);
			if (c == '{') {
				int end = pattern.indexOf('}', i);
				if (end > i + 1) {
					String index = pattern.substring(i + 1, end);
					if (index.matches("\\d+")) {
						int n = Integer.parseInt(index);
						if (args != null && n < args.length) {
							sb.append(args[n]);
							i = end + 1;
							continue;
						}
					}
				}
			}
			sb.append(c);
			i++;
		}
		return sb.toString();
	}

	public static String format(String pattern, String[] args) {
		return format(pattern, (Object[]) args);
	}

	/**
	 * Formats with {n} placeholders; with quoteArgs each argument is wrapped in double quotes.
	 */
	public static String format(String pattern, boolean quoteArgs, Object[] args) {
		if (!quoteArgs || args == null)
			return format(pattern, args);
		Object[] quoted = new Object[args.length];
		for (int i = 0; i < args.length; i++)
			quoted[i] = QUOTE + args[i] + QUOTE;
		return format(pattern, quoted);
	}

	public static String formatMessage(String pattern, String[] args) {
		return format(pattern, (Object[]) args);
	}

	/**
	 * Replaces each ${name} of the template with the value of name in the connection string
	 * (name=value pairs separated by ';'); names are matched ignoring case.
	 */
	public static String fillTemplate(String connectionString, String template) {
		Map<String, String> props = new java.util.LinkedHashMap<String, String>();
		if (connectionString != null) {
			for (String part : connectionString.split(";")) {
				int eq = part.indexOf('=');
				if (eq > 0)
					props.put(part.substring(0, eq).trim().toLowerCase(Locale.ROOT), part.substring(eq + 1).trim());
			}
		}
		Matcher m = Pattern.compile("\\$\\{([^}]*)\\}").matcher(template);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String v = props.get(m.group(1).toLowerCase(Locale.ROOT));
			m.appendReplacement(sb, Matcher.quoteReplacement(v == null ? "" : v));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * Replaces each @name of the text with params' value for name.
	 */
	public static String replaceParameters(String text, Map<String, String> params) {
		if (text == null || params == null)
			return text;
		List<String> names = new ArrayList<String>(params.keySet());
		Collections.sort(names, (x, y) -> y.length() - x.length());
		for (String name : names) {
			String key = name.startsWith("@") ? name : "@" + name;
			text = text.replace(key, params.get(name) == null ? "" : params.get(name));
		}
		return text;
	}

	/**
	 * Puts each header on its own line, with no blank lines.
	 */
	public static String formatHeaders(String headers) {
		if (headers == null)
			return "";
		StringBuilder sb = new StringBuilder();
		for (String line : headers.split("\r?\n")) {
			if (line.trim().length() == 0)
				continue;
			if (sb.length() > 0)
				sb.append(NEWLINE);
			sb.append(line);
		}
		return sb.toString();
	}

	/**
	 * A connection string as it may be shown: the value of each password, secret, token or key
	 * property is masked.
	 */
	public static String toDisplayString(String connectionString) {
		return maskSensitiveParams(connectionString, new String[] { "password", "pwd", "secret", "token", "key" });
	}

	/**
	 * Masks the value of each name=value pair of text whose name contains one of the sensitive
	 * names, ignoring case.
	 */
	public static String maskSensitiveParams(String text, String[] sensitive) {
		if (text == null || sensitive == null)
			return text;
		StringBuilder sb = new StringBuilder();
		String[] parts = text.split(";", -1);
		for (int i = 0; i < parts.length; i++) {
			String part = parts[i];
			int eq = part.indexOf('=');
			if (eq > 0) {
				String name = part.substring(0, eq).trim().toLowerCase(Locale.ROOT);
				for (String s : sensitive) {
					if (name.contains(s.toLowerCase(Locale.ROOT))) {
						part = part.substring(0, eq + 1) + "********";
						break;
					}
				}
			}
			if (i > 0)
				sb.append(';');
			sb.append(part);
		}
		return sb.toString();
	}

	// ---- splitting and joining ----

	/**
	 * Splits s at each separator. With trim each part is trimmed; with removeEmpty empty parts are
	 * dropped. A null s gives an empty array.
	 */
	public static String[] split(String s, boolean trim, String separator, boolean removeEmpty) {
		if (s == null)
			return new String[0];
		List<String> out = new ArrayList<String>();
		int from = 0;
		while (true) {
			int i = separator.length() == 0 ? -1 : s.indexOf(separator, from);
			String part = i < 0 ? s.substring(from) : s.substring(from, i);
			if (trim)
				part = part.trim();
			if (!removeEmpty || part.length() > 0)
				out.add(part);
			if (i < 0)
				break;
			from = i + separator.length();
		}
		return out.toArray(new String[out.size()]);
	}

	public static String[] split(String s, boolean trim, String separator) {
		return split(s, trim, separator, false);
	}

	public static String[] split(String s, boolean trim, char separator) {
		return split(s, trim, String.valueOf(separator), false);
	}

	public static String[] split(String s, String separator) {
		return split(s, false, separator, false);
	}

	public static String[] split(String s, char separator) {
		return split(s, false, String.valueOf(separator), false);
	}

	public static String[] splitByChar(String s, char separator) {
		return split(s, separator);
	}

	public static String[] splitTrimmed(String s, boolean removeEmpty, String separator) {
		return split(s, true, separator, removeEmpty);
	}

	public static String[] splitTokens(String s, String separators) {
		if (s == null)
			return new String[0];
		List<String> out = new ArrayList<String>();
		java.util.StringTokenizer st = new java.util.StringTokenizer(s, separators);
		while (st.hasMoreTokens())
			out.add(st.nextToken());
		return out.toArray(new String[out.size()]);
	}

	public static String[] split(String s, boolean trim, char[] separators, boolean removeEmpty, boolean unescape) {
		return split(s, trim, separators, removeEmpty, unescape, false);
	}

	/**
	 * Splits s at any of the separators (whitespace and ',' when none are given). A separator
	 * preceded by a backslash belongs to the part. With unescape the backslashes are removed; with
	 * keepEscapes each part keeps its backslashes.
	 */
	public static String[] split(String s, boolean trim, char[] separators, boolean removeEmpty, boolean unescape,
			boolean keepEscapes) {
		if (s == null)
			return new String[0];
		String seps = separators == null || separators.length == 0 ? " \t\r\n," : new String(separators);
		List<String> out = new ArrayList<String>();
		StringBuilder part = new StringBuilder();
		for (int i = 0; i <= s.length(); i++) {
			if (i == s.length() || seps.indexOf(s.charAt(i)) >= 0) {
				String p = trim ? part.toString().trim() : part.toString();
				if (!removeEmpty || p.length() > 0)
					out.add(p);
				part.setLength(0);
			} else if (s.charAt(i) == '\\' && i + 1 < s.length()) {
				if (keepEscapes || !unescape)
					part.append('\\');
				part.append(s.charAt(++i));
			} else {
				part.append(s.charAt(i));
			}
		}
		return out.toArray(new String[out.size()]);
	}

	public static String join(String separator, String[] parts) {
		return join(separator, parts, false);
	}

	public static String join(String separator, List<String> parts) {
		return join(separator, parts.toArray(new String[parts.size()]), false);
	}

	public static String join(String separator, String[] parts, boolean skipEmpty) {
		StringBuilder sb = new StringBuilder();
		if (parts != null) {
			for (String p : parts) {
				if (skipEmpty && isNullOrEmpty(p))
					continue;
				if (sb.length() > 0)
					sb.append(separator);
				sb.append(p);
			}
		}
		return sb.toString();
	}

	public static List<String> toList(String[] values) {
		return values == null ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(values));
	}

	public static String[] toStringArray(List<String> list) {
		return list.toArray(new String[list.size()]);
	}

	public static String[] sort(String[] values) {
		Arrays.sort(values);
		return values;
	}

	/**
	 * Writes the rows as lines of delimited values; a value holding the delimiter, a quote or a
	 * line break is quoted. With header the first row is left out.
	 */
	public static String toDelimitedText(Vector<Vector<Object>> rows, String delimiter, boolean skipFirst) {
		StringBuilder sb = new StringBuilder();
		for (int r = skipFirst ? 1 : 0; r < rows.size(); r++) {
			Vector<Object> row = rows.get(r);
			for (int c = 0; c < row.size(); c++) {
				if (c > 0)
					sb.append(delimiter);
				Object v = row.get(c);
				String t = v == null ? "" : v.toString();
				if (t.contains(delimiter) || t.contains("\"") || t.contains("\n") || t.contains("\r"))
					t = "\"" + t.replace("\"", "\"\"") + "\"";
				sb.append(t);
			}
			sb.append(NEWLINE);
		}
		return sb.toString();
	}

	/**
	 * Splits a URL query (a=1&b=2) into decoded names and values.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static void parseQuery(String query, Vector names, Vector values) {
		if (isNullOrEmpty(query))
			return;
		if (query.startsWith("?"))
			query = query.substring(1);
		for (String pair : query.split("&")) {
			if (pair.length() == 0)
				continue;
			int eq = pair.indexOf('=');
			names.add(decodeUrl(eq < 0 ? pair : pair.substring(0, eq)));
			values.add(eq < 0 ? "" : decodeUrl(pair.substring(eq + 1)));
		}
	}

	@SuppressWarnings("rawtypes")
	public static Enumeration keys(Map map) {
		return Collections.enumeration(map.keySet());
	}

	@SuppressWarnings("rawtypes")
	public static Enumeration keysOf(Map map) {
		return keys(map);
	}

	public static <K> List<K> getKeys(Map<K, ?> map) {
		return new ArrayList<K>(map.keySet());
	}

	// ---- replacing and trimming ----

	public static String replace(String s, String oldText, String newText) {
		if (s == null || isNullOrEmpty(oldText))
			return s;
		return s.replace(oldText, newText == null ? "" : newText);
	}

	public static String replaceText(String s, String oldText, String newText) {
		return replace(s, oldText, newText);
	}

	public static String replaceChars(String s, String oldText, String newText) {
		return replace(s, oldText, newText);
	}

	public static String replaceAll(String s, String regex, String replacement) {
		return s == null ? null : s.replaceAll(regex, replacement);
	}

	public static String replaceRegex(String s, String regex, String replacement) {
		return replaceAll(s, regex, replacement);
	}

	public static String escapeRegex(String s) {
		return Pattern.quote(s);
	}

	public static String trimLeading(String s) {
		if (s == null)
			return null;
		int i = 0;
		while (i < s.length() && Character.isWhitespace(s.charAt(i)))
			i++;
		return s.substring(i);
	}

	public static String trimLeading(String s, char c) {
		if (s == null)
			return null;
		int i = 0;
		while (i < s.length() && s.charAt(i) == c)
			i++;
		return s.substring(i);
	}

	public static String trimEnd(String s) {
		if (s == null)
			return null;
		int i = s.length();
		while (i > 0 && Character.isWhitespace(s.charAt(i - 1)))
			i--;
		return s.substring(0, i);
	}

	/**
	 * The text without the given characters at its end; with none given, without white space.
	 */
	public static String trimEnd(String s, char[] chars) {
		if (s == null)
			return null;
		int i = s.length();
		while (i > 0 && isTrimmed(s.charAt(i - 1), chars))
			i--;
		return s.substring(0, i);
	}

	/**
	 * The text without the given characters at either end; with none given, without white space.
	 */
	public static String trimChars(String s, char[] chars) {
		String end = trimEnd(s, chars);
		if (end == null)
			return null;
		int i = 0;
		while (i < end.length() && isTrimmed(end.charAt(i), chars))
			i++;
		return end.substring(i);
	}

	private static boolean isTrimmed(char c, char[] chars) {
		if (chars == null || chars.length == 0)
			return Character.isWhitespace(c);
		for (char t : chars)
			if (t == c)
				return true;
		return false;
	}

	public static String unquote(String s) {
		if (s != null && s.length() >= 2) {
			char f = s.charAt(0), l = s.charAt(s.length() - 1);
			if ((f == '"' && l == '"') || (f == '\'' && l == '\'') || (f == '[' && l == ']') || (f == '`' && l == '`'))
				return s.substring(1, s.length() - 1);
		}
		return s;
	}

	public static void unquoteTo(String s, StringBuilder target) {
		target.append(unquote(s));
	}

	// ---- escaping ----

	/**
	 * Escapes the text for a JSON string; with quote the result is wrapped in double quotes.
	 */
	public static String escapeJson(String s, boolean quote) {
		StringBuilder sb = new StringBuilder();
		appendEscaped(s, quote, sb);
		return sb.toString();
	}

	public static void appendEscaped(String s, boolean quote, StringBuilder sb) {
		if (quote)
			sb.append('"');
		if (s != null) {
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				switch (c) {
				case '"': sb.append("\\\""); break;
				case '\\': sb.append("\\\\"); break;
				case '\b': sb.append("\\b"); break;
				case '\f': sb.append("\\f"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\t': sb.append("\\t"); break;
				default:
					if (c < 0x20)
						sb.append(String.format("\\u%04x", (int) c));
					else
						sb.append(c);
				}
			}
		}
		if (quote)
			sb.append('"');
	}

	public static String jsonEscape(String s) {
		return escapeJson(s, false);
	}

	public static String toJsonString(String s) {
		return escapeJson(s, true);
	}

	public static String escape(String s) {
		return escapeJson(s, false);
	}

	/**
	 * Reverses JSON string escapes; with unquote surrounding double quotes are removed first.
	 */
	public static String unescape(String s, boolean unquote) {
		if (s == null)
			return null;
		if (unquote && s.length() >= 2 && s.startsWith("\"") && s.endsWith("\""))
			s = s.substring(1, s.length() - 1);
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c != '\\' || i + 1 >= s.length()) {
				sb.append(c);
				continue;
			}
			char n = s.charAt(++i);
			switch (n) {
			case 'b': sb.append('\b'); break;
			case 'f': sb.append('\f'); break;
			case 'n': sb.append('\n'); break;
			case 'r': sb.append('\r'); break;
			case 't': sb.append('\t'); break;
			case 'u':
				if (i + 4 < s.length()) {
					sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
					i += 4;
				} else {
					sb.append(n);
				}
				break;
			default: sb.append(n);
			}
		}
		return sb.toString();
	}

	public static String tsvEscape(String s) {
		if (s == null)
			return null;
		return s.replace("\\", "\\\\").replace("\t", "\\t").replace("\r", "\\r").replace("\n", "\\n");
	}

	public static String escapeXml(String s) {
		return xmlEncode(s, true);
	}

	/**
	 * Escapes &, < and >, and with quotes also " and '.
	 */
	public static String xmlEncode(String s, boolean quotes) {
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append(quotes ? "&quot;" : "\""); break;
			case '\'': sb.append(quotes ? "&apos;" : "'"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	public static String unescapeXml(String s) {
		if (s == null)
			return null;
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'")
				.replace("&#39;", "'").replace("&amp;", "&");
	}

	public static String htmlEncode(String s) {
		return htmlEncode(s, false);
	}

	/**
	 * HTML-escapes the text; with lineBreaks each line break becomes a &lt;br /&gt;.
	 */
	public static String htmlEncode(String s, boolean lineBreaks) {
		String r = xmlEncode(s, true);
		return lineBreaks && r != null ? r.replace("\r\n", "\n").replace("\n", "<br />") : r;
	}

	/**
	 * True when the expression holds no bracket, quote or operator, so it is taken as literal text.
	 */
	public static boolean isPlainText(String s) {
		return s != null && !s.matches(".*[\\[\\]\"'()+\\-*/%<>=].*");
	}

	public static boolean isWord(String s) {
		return s != null && s.length() > 0 && s.matches("[\\p{L}\\p{N}_$]+");
	}

	/**
	 * True for a decimal number, with an optional sign, fraction and exponent.
	 */
	public static boolean isNumber(String s) {
		return s != null && s.trim().matches("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?");
	}

	public static String substring(String s, int start, int end) {
		return s.substring(start, end);
	}

	/**
	 * A copy of length bytes of data, from offset on.
	 */
	public static byte[] copyOfRange(byte[] data, int offset, int length) {
		return Arrays.copyOfRange(data, offset, offset + length);
	}

	public static boolean isNumeric(String s) {
		return s != null && s.length() > 0 && s.matches("[0-9]+");
	}

	// ---- URL and base64 encoding ----

	public static String urlEncode(String s) throws DataFormatException {
		try {
			return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			throw new DataFormatException(e);
		}
	}

	public static String decodeUrl(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String encodeBase64(byte[] bytes) {
		return Base64.getEncoder().encodeToString(bytes);
	}

	/**
	 * The bytes in the URL-safe base64 alphabet ('-' and '_'), padded with '='.
	 */
	public static String toBase64Url(byte[] bytes) {
		return Base64.getUrlEncoder().encodeToString(bytes);
	}

	public static String base64Encode(byte[] bytes) {
		return encodeBase64(bytes);
	}

	public static String base64Encode(String s) {
		return encodeBase64(getBytes(s));
	}

	public static String toBase64(byte[] bytes) throws DataFormatException {
		return encodeBase64(bytes);
	}

	public static String toBase64(String s) {
		return base64Encode(s);
	}

	public static String encode(byte[] bytes) throws DataFormatException {
		return encodeBase64(bytes);
	}

	public static String encode(String s) throws DataFormatException {
		return base64Encode(s);
	}

	/**
	 * The base64 form of the bytes, as ASCII bytes; with lineBreaks a line break follows each 76
	 * characters.
	 */
	public static byte[] encode(byte[] bytes, boolean lineBreaks) {
		return lineBreaks ? Base64.getMimeEncoder().encode(bytes) : Base64.getEncoder().encode(bytes);
	}

	public static byte[] decodeBase64(String s) {
		return Base64.getMimeDecoder().decode(s);
	}

	public static byte[] encodeBody(String s) {
		return encode(getBytes(s), false);
	}

	public static String encodeText(String s) {
		return base64Encode(s);
	}

	public static String toHex(byte[] bytes) {
		char[] out = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			out[2 * i] = HEX[(bytes[i] >> 4) & 0xF];
			out[2 * i + 1] = HEX[bytes[i] & 0xF];
		}
		return new String(out);
	}

	public static long parseHex(String s) {
		return Long.parseLong(s.trim(), 16);
	}

	public static String toHexString(byte[] bytes) {
		return toHex(bytes);
	}

	/**
	 * The value in hexadecimal, padded with zeros to at least digits digits.
	 */
	public static String toHexString(int value, int digits, boolean upperCase) {
		String hex = Integer.toHexString(value);
		StringBuilder sb = new StringBuilder();
		for (int i = hex.length(); i < digits; i++)
			sb.append('0');
		sb.append(hex);
		return upperCase ? sb.toString().toUpperCase(Locale.ROOT) : sb.toString();
	}

	/**
	 * The bytes written as hexadecimal text (two digits a byte); other characters are skipped.
	 */
	public static byte[] decodeHex(byte[] hexText) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(hexText.length / 2);
		int high = -1;
		for (byte b : hexText) {
			int d = Character.digit((char) (b & 0xFF), 16);
			if (d < 0)
				continue;
			if (high < 0) {
				high = d;
			} else {
				out.write((high << 4) | d);
				high = -1;
			}
		}
		return out.toByteArray();
	}

	/**
	 * The SHA-256 hash of the UTF-8 text, in hexadecimal.
	 */
	public static String hashHex(String s) {
		try {
			return toHex(MessageDigest.getInstance("SHA-256").digest(getBytes(s)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- bytes and charsets ----

	/**
	 * Whether the bytes are well-formed UTF-8.
	 */
	public static boolean isUtf8(byte[] bytes) {
		try {
			StandardCharsets.UTF_8.newDecoder().decode(java.nio.ByteBuffer.wrap(bytes));
			return true;
		} catch (java.nio.charset.CharacterCodingException e) {
			return false;
		}
	}

	/**
	 * The name with every character that may not stand in a file or URL path percent-encoded.
	 */
	public static String encodeName(String name) throws UnsupportedEncodingException {
		return URLEncoder.encode(name, "UTF-8");
	}

	/**
	 * The names in sorted order, as a new array, so that a key built from them doesn't depend on
	 * the order they were given in.
	 */
	public static String[] normalizeArray(String[] values) {
		return sort(values.clone());
	}

	private static final String[] CERT_STORE_TYPES = { "USER", "MACHINE", "PFXFILE", "PFXBLOB", "JKSFILE",
			"JKSBLOB", "PEMKEY_FILE", "PEMKEY_BLOB", "PUBLIC_KEY_FILE", "PUBLIC_KEY_BLOB", "SSHPUBLIC_KEY_BLOB",
			"P7BFILE", "P7BBLOB", "SSHPUBLIC_KEY_FILE", "PPKFILE", "PPKBLOB", "XMLFILE", "XMLBLOB", "JWKFILE",
			"JWKBLOB", "SECURITY_KEY", "BCFKSFILE", "BCFKSBLOB", "PKCS11" };

	/**
	 * The code of a certificate store type, given by name (any case) or by number; "AUTO" is 99.
	 */
	public static int parseCertStoreType(String name) {
		String type = name.trim();
		if (isNumeric(type))
			return Integer.parseInt(type);
		if (type.equalsIgnoreCase("AUTO"))
			return 99;
		for (int i = 0; i < CERT_STORE_TYPES.length; i++) {
			if (CERT_STORE_TYPES[i].equalsIgnoreCase(type))
				return i;
		}
		throw new IllegalArgumentException("Unknown certificate store type: " + name);
	}

	/**
	 * The text's UTF-8 bytes; HTTP logging callers handle a ConnectorException in its place.
	 */
	public static byte[] toUtf8Bytes(String s) throws ConnectorException {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	public static byte[] toBytes(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	public static byte[] getBytes(String s, String charset) {
		return s.getBytes(Charset.forName(charset));
	}

	public static byte[] getBytes(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	public static byte[] toBytes(String s, String charset) {
		return getBytes(s, charset);
	}

	/**
	 * The text in the named charset, given as bytes.
	 */
	public static byte[] convertCharset(String s, String charset) {
		return getBytes(s, charset);
	}

	public static String bytesToString(byte[] bytes) {
		return new String(bytes, StandardCharsets.UTF_8);
	}

	public static String bytesToString(byte[] bytes, int offset, int length) {
		return new String(bytes, offset, length, StandardCharsets.UTF_8);
	}

	public static String bytesToString(byte[] bytes, String charset) {
		return new String(bytes, Charset.forName(charset));
	}

	/**
	 * The bytes as text in the named charset; an unknown charset is a DataFormatException.
	 */
	public static String decode(byte[] bytes, String charset) throws DataFormatException {
		try {
			return bytesToString(bytes, charset);
		} catch (IllegalArgumentException e) {
			throw new DataFormatException(e);
		}
	}

	public static String decodeBytes(byte[] bytes, int offset, int length, String charset) {
		return new String(bytes, offset, length, Charset.forName(charset));
	}

	public static String decodeBytes(byte[] bytes, String charset) {
		return bytesToString(bytes, charset);
	}

	/**
	 * Reads the base64 text as bytes and decodes them in the named charset.
	 */
	public static String decodeString(String base64, String charset) {
		return bytesToString(decodeBase64(base64), charset);
	}

	/**
	 * Writes value into length bytes of target from offset, most significant byte first.
	 */
	public static void writeNumber(long value, byte[] target, int offset, int length) {
		for (int i = length - 1; i >= 0; i--) {
			target[offset + i] = (byte) (value & 0xFF);
			value >>>= 8;
		}
	}

	public static String getMimeType(String contentType) {
		if (contentType == null)
			return "";
		int semi = contentType.indexOf(';');
		return (semi >= 0 ? contentType.substring(0, semi) : contentType).trim().toLowerCase(Locale.ROOT);
	}

	// ---- numbers ----

	public static int parseInt(String s, int defaultValue) throws DataFormatException {
		if (isBlank(s))
			return defaultValue;
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			throw new DataFormatException("Error parsing int value [" + s + "].");
		}
	}

	public static int parseInt(String s) throws DataFormatException {
		if (isBlank(s))
			throw new DataFormatException("Error parsing int value [" + s + "].");
		return parseInt(s, 0);
	}

	public static int parseInteger(String s) throws DataFormatException {
		return parseInt(s, 0);
	}

	public static int toInt(String s) throws DataFormatException {
		return parseInt(s, 0);
	}

	public static int toInt(String s, int defaultValue) throws DataFormatException {
		return parseInt(s, defaultValue);
	}

	public static int parseIntOrDefault(String s, int defaultValue) throws DataFormatException {
		return parseInt(s, defaultValue);
	}

	public static int parseIntOr(String s, int defaultValue) throws DataFormatException {
		return parseInt(s, defaultValue);
	}

	/**
	 * The value of the one-digit text, or defaultValue when it is not a digit.
	 */
	public static int digitValue(String s, int defaultValue) throws DataFormatException {
		return parseInt(s, defaultValue);
	}

	public static long parseLong(String s, long defaultValue) throws DataFormatException {
		if (isBlank(s))
			return defaultValue;
		try {
			return Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			throw new DataFormatException("Error parsing long value [" + s + "].");
		}
	}

	public static long parseLong(String s) throws DataFormatException {
		return parseLong(s, 0L);
	}

	/**
	 * The text as a decimal; blank or malformed text gives the default.
	 */
	public static BigDecimal toBigDecimal(String s, BigDecimal defaultValue) {
		if (isBlank(s))
			return defaultValue;
		try {
			return new BigDecimal(s.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public static short parseShort(String s, short defaultValue) throws DataFormatException {
		if (isBlank(s))
			return defaultValue;
		try {
			return Short.parseShort(s.trim());
		} catch (NumberFormatException e) {
			throw new DataFormatException("Error parsing short value [" + s + "].");
		}
	}

	public static double parseDouble(String s, double defaultValue) throws DataFormatException {
		if (isBlank(s))
			return defaultValue;
		try {
			return Double.parseDouble(s.trim());
		} catch (NumberFormatException e) {
			throw new DataFormatException("Error parsing double value [" + s + "].");
		}
	}

	public static float parseFloat(String s, float defaultValue) throws DataFormatException {
		if (isBlank(s))
			return defaultValue;
		try {
			return Float.parseFloat(s.trim());
		} catch (NumberFormatException e) {
			throw new DataFormatException("Error parsing float value [" + s + "].");
		}
	}

	public static BigDecimal parseDecimal(String s, BigDecimal defaultValue) throws DataFormatException {
		if (isBlank(s))
			return defaultValue;
		try {
			return new BigDecimal(s.trim());
		} catch (NumberFormatException e) {
			throw new DataFormatException("Error parsing decimal value [" + s + "].");
		}
	}

	/**
	 * Parses the whole text as a number in the locale's format; text that is not wholly a number
	 * gives null.
	 */
	private static Number parseLocalized(String s, Locale locale) throws DataFormatException {
		if (isBlank(s))
			return null;
		String v = s.trim();
		java.text.ParsePosition pos = new java.text.ParsePosition(0);
		Number n = NumberFormat.getInstance(locale == null ? Locale.getDefault() : locale).parse(v, pos);
		if (n == null || pos.getIndex() != v.length())
			throw new DataFormatException("Error parsing number value [" + s + "].");
		return n;
	}

	public static int parseLocalizedInt(String s, int defaultValue, Locale locale) throws DataFormatException {
		Number n = parseLocalized(s, locale);
		return n == null ? defaultValue : n.intValue();
	}

	public static short parseLocalizedShort(String s, short defaultValue, Locale locale) throws DataFormatException {
		Number n = parseLocalized(s, locale);
		return n == null ? defaultValue : n.shortValue();
	}

	public static byte parseLocalizedByte(String s, byte defaultValue, Locale locale) throws DataFormatException {
		Number n = parseLocalized(s, locale);
		return n == null ? defaultValue : n.byteValue();
	}

	public static double parseLocalizedDouble(String s, double defaultValue, Locale locale) throws DataFormatException {
		Number n = parseLocalized(s, locale);
		return n == null ? defaultValue : n.doubleValue();
	}

	public static float parseLocalizedFloat(String s, float defaultValue, Locale locale) throws DataFormatException {
		Number n = parseLocalized(s, locale);
		return n == null ? defaultValue : n.floatValue();
	}

	/**
	 * "true", "yes", "on" and "1" are true, "false", "no", "off" and "0" false, ignoring case;
	 * anything else gives defaultValue.
	 */
	public static boolean parseBoolean(String s, boolean defaultValue) throws DataFormatException {
		if (isBlank(s))
			return defaultValue;
		String v = s.trim().toLowerCase(Locale.ROOT);
		if (v.equals("true") || v.equals("yes") || v.equals("on") || v.equals("1"))
			return true;
		if (v.equals("false") || v.equals("no") || v.equals("off") || v.equals("0"))
			return false;
		throw new DataFormatException("Error parsing boolean value [" + s + "].");
	}

	public static boolean toBoolean(String s, boolean defaultValue) throws DataFormatException {
		return parseBoolean(s, defaultValue);
	}

	public static boolean asBoolean(String s, boolean defaultValue) throws DataFormatException {
		return parseBoolean(s, defaultValue);
	}

	public static boolean parseBooleanOrDefault(String s, boolean defaultValue) throws DataFormatException {
		return parseBoolean(s, defaultValue);
	}

	public static String boolToString(boolean b) {
		return b ? "true" : "false";
	}

	public static String intToString(int i) {
		return Integer.toString(i);
	}

	public static String fromInt(int i) {
		return Integer.toString(i);
	}

	public static String formatInt(int i) {
		return Integer.toString(i);
	}

	public static String toDigitString(int i) {
		return Integer.toString(i);
	}

	public static String valueOf(int i) {
		return Integer.toString(i);
	}

	public static String valueOf(long l) {
		return Long.toString(l);
	}

	public static String toText(long l) {
		return Long.toString(l);
	}

	public static String toDecimalString(long l) {
		return Long.toString(l);
	}

	public static String formatNumber(int i) {
		return Integer.toString(i);
	}

	/**
	 * The number without a trailing ".0" when it is whole, and without an exponent.
	 */
	public static String formatNumber(double d) {
		return formatDouble(d);
	}

	public static String formatDouble(double d) {
		if (Double.isNaN(d) || Double.isInfinite(d))
			return Double.toString(d);
		return formatDecimal(BigDecimal.valueOf(d));
	}

	public static String formatDecimal(BigDecimal value) {
		if (value == null)
			return null;
		BigDecimal v = value.stripTrailingZeros();
		if (v.scale() < 0)
			v = v.setScale(0);
		return v.toPlainString();
	}

	public static String stringOf(int i) {
		return Integer.toString(i);
	}

	/**
	 * The date in value, read with format when one is given; an empty value gives defaultValue.
	 */
	public static DateTimeValue parseDate(String value, DateTimeValue defaultValue, String format) throws ConnectorException {
		if (isBlank(value))
			return defaultValue;
		return DateTimeValue.parse(value.trim(), format);
	}

	// ---- random values and ids ----

	public static int nextRandom(int bound) {
		return RANDOM.nextInt(bound);
	}

	public static int randomInt(int bound) {
		return bound <= 0 ? 0 : RANDOM.nextInt(bound);
	}

	public static String createUniqueId() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	/**
	 * A 64-bit id that grows with time: 41 bits of milliseconds since 2010-11-04, 5 bits of data
	 * center, 5 bits of worker and a 12-bit sequence within the millisecond.
	 */
	public static synchronized long nextId(int dataCenterId, int workerId) {
		long now = System.currentTimeMillis();
		if (now == lastIdTime) {
			idSequence = (idSequence + 1) & 0xFFF;
			if (idSequence == 0) {
				while (now <= lastIdTime)
					now = System.currentTimeMillis();
			}
		} else {
			idSequence = 0;
		}
		lastIdTime = now;
		return ((now - ID_EPOCH) << 22) | ((long) (dataCenterId & 0x1F) << 17) | ((long) (workerId & 0x1F) << 12) | idSequence;
	}

	public static long currentThreadId() {
		return Thread.currentThread().getId();
	}

	// ---- waiting ----

	/**
	 * Waits on the lock for up to millis milliseconds; the caller holds the lock's monitor unless
	 * takeLock is set. An interrupt ends the wait and keeps the thread's interrupt flag.
	 */
	public static void sleep(Object lock, int millis, boolean takeLock) {
		try {
			if (takeLock) {
				synchronized (lock) {
					lock.wait(millis);
				}
			} else {
				Thread.sleep(millis);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public static void sleep(Object lock, int millis) {
		sleep(lock, millis, true);
	}

	public static void waitLock(Object lock, int millis) {
		try {
			lock.wait(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public static void notifyLock(Object lock) {
		lock.notify();
	}

	public static void notifyWaiters(Object lock) {
		synchronized (lock) {
			lock.notifyAll();
		}
	}

	// ---- files and resources ----

	public static String getSystemProperty(String name, String defaultValue) {
		try {
			return System.getProperty(name, defaultValue);
		} catch (SecurityException e) {
			return defaultValue;
		}
	}

	public static String getOsName() {
		String os = getSystemProperty("os.name", "");
		if (os.startsWith("Mac"))
			return "Mac";
		if (os.startsWith("Windows"))
			return "Windows";
		return os;
	}

	/**
	 * The item as the XML element that remote feeds exchange: one child element per value.
	 */
	public static String toXml(RowKey item) {
		return new RowWriter(null, false, item).render();
	}

	/**
	 * The item's XML in UTF-8, as it is posted to a remote feed.
	 */
	public static byte[] serialize(RowKey item) {
		return getBytes(toXml(item));
	}

	/**
	 * The declarations, each after a space, of the namespaces that the row's value names use and
	 * that the table (prefix to declaration) does not hold yet; each is added to the table. With
	 * repeat set, those the table held already are written too.
	 */
	public static String attributesOf(RowKey row, java.util.Hashtable namespaces, boolean repeat) {
		StringBuilder sb = new StringBuilder();
		java.util.Hashtable<String, String> written = new java.util.Hashtable<String, String>();
		Vector names = row.getAttributeNames(null, true);
		for (int i = 0; i < names.size(); i++) {
			String name = (String) names.elementAt(i);
			int colon = name.indexOf(':');
			String prefix = colon == -1 ? "x" : name.substring(0, colon);
			if (prefix.equals("rss") || written.get(prefix) != null)
				continue;
			String declaration = (String) namespaces.get(prefix);
			if (declaration == null) {
				String uri = row.namespaceOf(prefix);
				declaration = "xmlns:" + prefix + "=\"" + (uri == null ? RowWriter.ANONYMOUS_NAMESPACE : uri) + "\"";
				namespaces.put(prefix, declaration);
			} else if (!repeat) {
				continue;
			}
			written.put(prefix, declaration);
			sb.append(' ').append(declaration);
		}
		return sb.toString();
	}

	/**
	 * The URL of the request that the calling thread serves; empty without a host request.
	 */
	public static String getRequestUrl() {
		LogSession session = CurrentContext.getContext();
		if (session == null || session.getRequest() == null)
			return "";
		return defaultIfNull(session.getRequest().getUrl(), "");
	}

	/**
	 * Writes the session's output item for the feed script at the path: its title (the file name
	 * without extension), file name, dates, the URL under the baseURL input (the path from the
	 * session's script folder) with its info URL, and with listInfo the description and the
	 * rsb:info block that the script holds.
	 */
	public static void writeFeedItem(String path, OperationContext session, boolean listInfo) {
		try {
			File file = new File(path);
			String root = session.getStrPath(".");
			String relative = path.startsWith(root) ? path.substring(root.length()) : file.getName();
			relative = relative.replace('\\', '/');
			if (relative.startsWith("/"))
				relative = relative.substring(1);
			String url = defaultIfNull(session.getStringValue("baseURL"), "") + relative;
			java.nio.file.attribute.BasicFileAttributes attributes = Files.readAttributes(file.toPath(), java.nio.file.attribute.BasicFileAttributes.class);
			session.putString("title", getBaseName(path));
			session.putString("filename", path);
			session.putString("url", url);
			session.putString("infourl", url + "?@info");
			session.putString("cdate", new java.util.Date(attributes.creationTime().toMillis()).toString());
			session.putString("mdate", new java.util.Date(file.lastModified()).toString());
			if (listInfo) {
				Matcher info = Pattern.compile("<rsb:info\\b[\\s\\S]*?(</rsb:info\\s*>|/>)").matcher(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
				if (info.find()) {
					Operation operation = new Operation(null, path);
					operation.parseInfo(info.group());
					session.putString("description", operation.description);
					session.putString("infoxml", operation.toXml());
				}
			}
			session.commit();
		} catch (ConnectorException e) {
			throw new IllegalStateException(e.getMessage(), e);
		} catch (IOException e) {
			throw new IllegalStateException("Unable to read the feed " + path + ": " + e.getMessage(), e);
		}
	}

	/**
	 * The files that a script session reads and writes, with relative paths taken from the
	 * session's script folder.
	 */
	public static FileSystemAccess getFileSystem(OperationContext session) {
		return new LocalFileSystem(session);
	}

	public static String getTempDirectory() {
		return getSystemProperty("java.io.tmpdir", ".");
	}

	public static String combinePath(String dir, String name) {
		if (isNullOrEmpty(dir))
			return name;
		if (isNullOrEmpty(name))
			return dir;
		return new File(dir, name).getPath();
	}

	/**
	 * Joins the folder and name; with normalize, "." and ".." parts of the result are resolved.
	 */
	public static String combinePath(String dir, String name, boolean normalize) {
		String path = combinePath(dir, name);
		return normalize ? normalizePath(path) : path;
	}

	public static String joinPath(String dir, String name) {
		return combinePath(dir, name);
	}

	public static String getDirectoryName(String path) {
		if (path == null)
			return null;
		String parent = new File(path).getParent();
		return parent == null ? "" : parent;
	}

	public static String directoryOf(String path) {
		return getDirectoryName(path);
	}

	/**
	 * The file name without its folder and extension.
	 */
	public static String getBaseName(String path) {
		String name = new File(path).getName();
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(0, dot) : name;
	}

	/**
	 * The absolute form of the path, with a leading "~" standing for the user's home folder.
	 */
	public static String resolvePath(String path) {
		if (path == null)
			return null;
		if (path.startsWith("~"))
			path = getSystemProperty("user.home", "") + path.substring(1);
		return new File(path).getAbsolutePath();
	}

	/**
	 * The absolute path of the file; a path naming a folder gets defaultName as its file name.
	 */
	public static String resolvePath(String path, String defaultName) {
		String resolved = resolvePath(path);
		return resolved != null && new File(resolved).isDirectory() ? combinePath(resolved, defaultName) : resolved;
	}

	public static String normalizePath(String path) {
		return path == null ? null : new File(path).toPath().normalize().toString();
	}

	/**
	 * The last part of a path, after its last '/' or '\'.
	 */
	public static String getFileName(String path) {
		return path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
	}

	public static String toFilePath(String path) {
		if (path != null && path.startsWith("file:"))
			path = decodeUrl(path.substring(path.startsWith("file:///") ? 7 : 5));
		return normalizePath(path);
	}

	public static boolean fileExists(String path) {
		return path != null && new File(path).isFile();
	}

	public static boolean directoryExists(String path) {
		return path != null && new File(path).isDirectory();
	}

	public static boolean createDirectory(String path) {
		File f = new File(path);
		return f.isDirectory() || f.mkdirs();
	}

	/**
	 * Creates the file; false when it already exists or can't be made.
	 */
	public static boolean createFile(String path) {
		try {
			return new File(path).createNewFile();
		} catch (IOException e) {
			return false;
		}
	}

	public static boolean deleteFile(String path) {
		return new File(path).delete();
	}

	public static boolean deleteDirectory(String path) {
		File dir = new File(path);
		File[] children = dir.listFiles();
		if (children != null)
			for (File c : children)
				if (c.isDirectory())
					deleteDirectory(c.getPath());
				else
					c.delete();
		return dir.delete();
	}

	/**
	 * The paths of the files in dir whose names match the wildcard pattern.
	 */
	public static String[] findFiles(String dir, String pattern) {
		File[] files = new File(dir).listFiles();
		List<String> out = new ArrayList<String>();
		if (files != null)
			for (File f : files)
				if (f.isFile() && wildcardMatch(pattern, f.getName(), true))
					out.add(f.getPath());
		return out.toArray(new String[out.size()]);
	}

	/**
	 * Creates the log file's folder, and writes the query information as the file's first line
	 * when the file is new.
	 */
	public static void prepareLogFile(String fileName, String header) {
		File f = new File(fileName);
		File parent = f.getAbsoluteFile().getParentFile();
		if (parent != null)
			parent.mkdirs();
		if (!f.exists() && !isNullOrEmpty(header)) {
			try {
				Files.write(f.toPath(), (header + NEWLINE).getBytes(StandardCharsets.UTF_8));
			} catch (IOException e) {
				throw new IllegalStateException("Unable to create the log file " + fileName + ": " + getMessage(e), e);
			}
		}
	}

	/**
	 * "" while the lock file (lockFileName + ".lock") exists, else the path of the file that the
	 * lock guards, under folder when one is given.
	 */
	public static String readLockState(String folder, String lockFileName) {
		String path = folder == null ? lockFileName : combinePath(folder, lockFileName);
		return new File(path + ".lock").exists() ? "" : path;
	}

	/**
	 * Reads the stream to its end; a read failure is a DataFormatException.
	 */
	public static byte[] readFully(InputStream input) throws DataFormatException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		try {
			while ((n = input.read(buf)) > 0)
				out.write(buf, 0, n);
		} catch (IOException e) {
			throw new DataFormatException(e);
		}
		return out.toByteArray();
	}

	/**
	 * Reads the stream to its end and closes it.
	 */
	public static byte[] readBytes(InputStream input) throws DataFormatException {
		try {
			return readFully(input);
		} finally {
			try {
				input.close();
			} catch (IOException e) {
				// The bytes are already read; a failure to close loses nothing.
			}
		}
	}

	public static URL resourceUrl(String path) {
		return StringUtils3.class.getResource(path.startsWith("/") ? path : "/" + path);
	}

	public static String readResource(String path) throws IOException, DataFormatException {
		return readResource(path, DEFAULT_ENCODING);
	}

	/**
	 * The text of a class-path resource, or of a file when no resource has the name.
	 */
	public static String readResource(String path, String charset) throws IOException, DataFormatException {
		InputStream in = StringUtils3.class.getResourceAsStream(path.startsWith("/") ? path : "/" + path);
		if (in == null)
			in = new java.io.FileInputStream(path);
		return bytesToString(readBytes(in), charset);
	}

	/**
	 * PEM text of a certificate: the text itself when it already holds a PEM block, else the
	 * contents of the file it names. With base64Only the PEM armour lines are left out.
	 */
	public static String loadCertificateText(String certificate, boolean base64Only) throws IOException {
		String text = certificate;
		if (certificate != null && !certificate.contains("-----BEGIN") && fileExists(certificate))
			text = new String(Files.readAllBytes(new File(certificate).toPath()), StandardCharsets.US_ASCII);
		if (text != null && base64Only)
			text = text.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
		return text;
	}

	// ---- rows ----

	/**
	 * Copies each value of source into target, keeping the value's position; with replace the
	 * values already in target are overwritten, else only names that target lacks are copied.
	 */
	public static void copyRow(ResultRow source, ResultRow target, boolean replace) throws ConnectorException {
		for (String key : source.getAllNames()) {
			if (!replace && target.getAttribute(key) != null)
				continue;
			int count = source.getAttributeCount(key);
			for (int i = 0; i < count; i++)
				target.setAttributeAt(key, source.getAttributeAt(key, i), i);
		}
	}

	/**
	 * Gives the row each column of the schema row that it lacks, with the schema's value.
	 */
	public static void applySchema(ResultRow schema, ResultRow row, boolean replace) throws ConnectorException {
		if (schema != null)
			copyRow(schema, row, replace);
	}
}
