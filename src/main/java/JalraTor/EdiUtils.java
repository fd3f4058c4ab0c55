package JalraTor;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

/**
 * Helpers shared by the EDI parsers and schema loaders: element names, data type codes,
 * error construction and writing a message to a file in place of sending it.
 */
public final class EdiUtils {

	private static final String[] TYPE_NAMES = { "", "ID", "A", "AN", "N", "DT", "TM", "R" };

	private EdiUtils() {
	}

	/**
	 * Reads an integer; null or blank text reads as 0, any other text that is no number fails.
	 */
	public static int parseInt(String s) {
		if (StringUtils3.isBlank(s))
			return 0;
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			throw new ProtocolException("Error parsing int value [" + s + "].");
		}
	}

	/**
	 * The name of a member of a segment or composite: the parent name and its 1-based position
	 * in two digits, such as BEG01.
	 */
	public static String memberName(String parent, int position) {
		return parent + (position < 10 ? "0" : "") + position;
	}

	/**
	 * The position that an element reference such as "03" or "BEG03" names.
	 */
	public static int toPosition(String tag) {
		int i = tag.length();
		while (i > 0 && Character.isDigit(tag.charAt(i - 1)))
			i--;
		return parseInt(tag.substring(i));
	}

	/**
	 * The base name if it is still free (and no number is asked for), else the base name with
	 * the first number that is free. The name returned is taken.
	 */
	public static String uniqueName(Hashtable used, String base, boolean numbered) {
		String name = base;
		int n = 1;
		if (numbered)
			name = base + n;
		while (used.containsKey(name))
			name = base + (++n);
		used.put(name, name);
		return name;
	}

	/**
	 * The index kept for the name in the map; a name not seen before gets the next index.
	 */
	public static long getIndex(Hashtable indexes, String name, boolean ignoreCase) {
		String key = ignoreCase ? name.toUpperCase(Locale.ROOT) : name;
		Long index = (Long) indexes.get(key);
		if (index == null) {
			index = Long.valueOf(indexes.size());
			indexes.put(key, index);
		}
		return index.longValue();
	}

	/**
	 * The data type code of an EDI type name: 1 ID, 2 A, 3 AN, 4 N (N0, N2...), 5 DT, 6 TM, 7 R;
	 * 0 for any other.
	 */
	public static int dataType(String typeName) {
		if (typeName == null)
			return 0;
		String t = typeName.trim().toUpperCase(Locale.ROOT);
		if (t.startsWith("N"))
			return 4;
		for (int i = 1; i < TYPE_NAMES.length; i++) {
			if (TYPE_NAMES[i].equals(t))
				return i;
		}
		return 0;
	}

	public static String typeName(int typeCode) {
		if (typeCode == 9)
			return "Composite";
		return typeCode > 0 && typeCode < TYPE_NAMES.length ? TYPE_NAMES[typeCode] : "";
	}

	/**
	 * The numeric part that a version name starts with, such as 402 for "402" or "00402"; 0 when
	 * it starts with no digit.
	 */
	public static int getVersionNumber(String version) {
		int i = 0;
		while (i < version.length() && Character.isDigit(version.charAt(i)))
			i++;
		return i == 0 ? 0 : parseInt(version.substring(0, Math.min(i, 9)));
	}

	public static String localName(String tag) {
		return tag.substring(tag.indexOf(':') + 1);
	}

	/**
	 * Whether the value is a real calendar date in the pattern given, such as yyMMdd.
	 */
	public static boolean isValidDate(String value, String pattern) {
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ROOT);
		format.setLenient(false);
		ParsePosition pos = new ParsePosition(0);
		Date d = format.parse(value, pos);
		return d != null && pos.getIndex() == value.length();
	}

	public static ProtocolException error(String message) {
		return new ProtocolException(message);
	}

	public static ProtocolException missingElement(String segment, int index) {
		return new ProtocolException("Element " + index + " does not exist in segment " + segment + ".");
	}

	public static ProtocolException missingElement(int segmentPosition, String element) {
		return new ProtocolException("Missing " + element + " in segment " + segmentPosition + ".");
	}

	public static ProtocolException invalidIndex(String name, int index) {
		return new ProtocolException("Invalid index " + index + " for " + name + ".");
	}

	public static ProtocolException invalidValue(String segment, int index) {
		return new ProtocolException("Invalid value for element " + index + " of segment " + segment + ".");
	}

	public static ProtocolException compositeNotAllowed(String segment, int index) {
		return new ProtocolException("Element " + index + " of segment " + segment + " is not a composite.");
	}

	/**
	 * Writes the message to a file in place of sending it: the headers (when asked for) and a
	 * blank line, then the body. With a body stream the text is its content type, which joins the
	 * headers; with none the text is the body.
	 */
	public static void writeToFile(String headers, boolean includeHeaders, InputStream body, String text, String path) {
		try (OutputStream out = new FileOutputStream(path)) {
			if (includeHeaders) {
				String all = headers == null ? "" : headers;
				if (body != null && !StringUtils3.isEmpty(text))
					all = withLineEnd(all) + "Content-Type: " + text;
				out.write(ByteUtil.toBytes(withLineEnd(all) + "\r\n"));
			}
			if (body == null) {
				if (text != null)
					out.write(ByteUtil.toBytes(text));
			} else {
				byte[] buf = new byte[8192];
				int n;
				while ((n = body.read(buf)) > 0)
					out.write(buf, 0, n);
			}
		} catch (IOException e) {
			throw new ProtocolException(e);
		}
	}

	public static void writeToFile(String headers, byte[] body, String path) {
		try (OutputStream out = new FileOutputStream(path)) {
			if (!StringUtils3.isEmpty(headers))
				out.write(ByteUtil.toBytes(withLineEnd(headers) + "\r\n"));
			if (body != null)
				out.write(body);
		} catch (IOException e) {
			throw new ProtocolException(e);
		}
	}

	private static String withLineEnd(String s) {
		return s.length() == 0 || s.endsWith("\r\n") ? s : s + "\r\n";
	}
}
