package JalraTor;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

/**
 * Parser for MIME header parameters (i.e. of the form name=value).
 *
 */
class HeaderParam {
	/*
	 * State values for the parser
	 */
	private static final int STATE_NAME = 0;
	/**
	 * The parser begins in STATE_NAME and switches to STATE_VALUE after each '='.
	 */
	private static final int STATE_VALUE = 1;

	/*
	 * Adjust the ends of a potential token to trim whitespace and optionally
	 * remove quotes from the token
	 */
	private static String trimAndUnquote(
		char[] a,
		int start,
		int end,
		boolean trim,
		boolean unquote) {
		// Trimming runs first so quotes are found at the ends of the trimmed text; only one quote
		// is removed at each end.
		if (trim) {
			while (start < a.length && Character.isWhitespace(a[start]))
				start++;
			while (end > start && Character.isWhitespace(a[end - 1])) end--;
		}
		if (unquote) {
			if (start < end && a[start] == '"') start++;
			if (start < end && a[end - 1] == '"') end--;
		}
		return new String(a, start, end - start);
	}

	/**
	 * Parses a string, breaking it into sections relative to
	 * the ';' (semicolon).  Strips all whitespace for tokens
	 * as well as quotes for values, if present.
	 */
	public static Vector parse(String s) throws ConnectorException {
		return parseWithDelimiter(s, ';');
	}

	/**
	 * Decodes a value in which any byte may be written as a '%' character
	 * followed by a pair of hex digits, then converts the resulting bytes
	 * to a string using the specified charset.
	 */
	private static String decode(String value, String charset, String language)
		throws ConnectorException {
		// convert the hex strings to bytes directly

		byte[] b = StringUtils3.toBytes(value);
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		int i = 0;
		// Each '%' is replaced by the byte from the next two hex digits, e.g. "a%20b" gives bytes
		// a, space, b.
		while (i < b.length) {
			byte unit = b[i++];
			if (unit == '%') {
				unit = StringUtils.parseHexByte(b, i);
				i += 2;
			}
			out.write((int) unit);
		}

		return StringUtils.bytesToString(out.toByteArray(), charset);
	}

	/**
	 * Parses a string, breaking it into sections relative to
	 * a specific delimiter character. In addition to each name=value pair's
	 * space trimming, this parser also strips out quotes from the value,
	 * if present.
	 * @param s The string to parse
	 * @param delim The character to use as the delimiter.
	 * @return A vector of HeaderParam objects, one for each name=value pair.
	 */
	public static Vector parseWithDelimiter(String s, char delim)
		throws ConnectorException {
		Vector v = new Vector();
		int st = STATE_NAME;
		int startx = 0;
		int i = 0;
		int valuePart = 0;
		String name = "";
		String value = "";
		boolean quote = false;
		char[] a = new char[0];
		if (s != null && s.length() > 0) a = s.toCharArray();
		for (; i < a.length; i++) {
			char c = a[i];
			switch (st) {
				case STATE_NAME :
					{
						// In a name, ';' discards text with no '=' and restarts the name there.
						if (c == ';') {
							startx = i + 1;
						}
						else if (c == '=') {
							name = trimAndUnquote(a, startx, i, true, false);
							startx = i + 1;
							st = STATE_VALUE;
						}
					}
					break;
				case STATE_VALUE :
					{
						// A delimiter inside quotes is kept as part of the value.
						if (c == '"') {
							// Escaped quotes inside of quotes are not supported
							quote = !quote;
						}
						else if (c == delim && !quote) {
							// Strip out quotes from the value
							value = trimAndUnquote(a, startx, i, true, true);
							v.addElement(new HeaderParam(name, value));
							startx = i + 1;
							st = STATE_NAME;
						}
					}
					break;
			}
		}
		// The last value has no trailing delimiter, so it is taken here.
		if (st == STATE_VALUE) {
			// Strip out quotes from the value
			value = trimAndUnquote(a, startx, i, true, true);
			v.addElement(new HeaderParam(name, value));
		}

		/* 
		 * Step through and apply the 2231 rules: names ending in '*' carry
		 * an encoded value with an optional charset'language' prefix, and
		 * items named like a previous "name*0" item are appended to it.
		 */

		String seekName = "";
		String complete = "";
		String t = "";
		HeaderParam vp = null;
		for (i = 0; i < v.size(); i++) {
			HeaderParam hp = (HeaderParam) v.elementAt(i);
			name = hp.getName();
			value = hp.getValue();

			// A name containing "*0" after its first character starts a continued value; its name
			// loses the suffix and later parts are appended to it.
			int starIndex = name.indexOf("*0");
			if (starIndex > 0) {
				seekName = name.substring(0, starIndex + 1);
				vp = hp;
				hp.setName(name.substring(0, starIndex));
			}
			if (name.endsWith("*")) {
				if (starIndex < 0)
					hp.setName(name.substring(0, name.length() - 1));
				int tick1 = value.indexOf('\'', 0);
				int tick2 = value.indexOf('\'', tick1 + 1);
				// A charset'language' prefix is taken only when the charset part is not empty.
				if (tick1 > 0 && tick2 > tick1) {
					String cs = value.substring(0, tick1);
					String ln = value.substring(tick1 + 1, tick2);
					value = value.substring(tick2 + 1);
					hp.charset = cs;
					hp.language = ln;
				}
				hp.encoded = true;
				hp.setValue(value);
			}
			// Continuation parts are appended and removed; i-- keeps the index on the next element
			// after the removal.
			if (vp != null && starIndex < 0) {
				if (name.startsWith(seekName)) {
					vp.setValue(vp.getValue() + value);
					v.removeElementAt(i);
				}
				else {
					vp = null;
					seekName = "";
				}
				i--;
			}
		}

		/*
		 * Process any encoded values
		 */
		for (i = 0; i < v.size(); i++) {
			HeaderParam hp = (HeaderParam) v.elementAt(i);
			if (hp.encoded) hp.decodeIfEncoded();
		}

		return v;
	}

	/**
	 * Determines if a vector of params contains a param
	 * of the specific name.
	 * @param params A vector of HeaderParam objects.
	 * @param param The name to look for.
	 * @return True if the list has such a parameter.
	 */
	public static boolean containsName(Vector params, String param) {
		for (int i = 0; i < params.size(); i++) {
			HeaderParam hp = (HeaderParam) params.elementAt(i);
			if (hp.matchesName(param)) return true;
		}
		return false;
	}

	/**
	 * Looks through a vector of params to get
	 * the value of the first parameter whose name matches
	 * what's given.
	 */
	public static String getValueOf(Vector params, String param) {
		for (int i = 0; i < params.size(); i++) {
			HeaderParam hp = (HeaderParam) params.elementAt(i);
			if (hp.matchesName(param)) return (hp.getValue());
		}
		// Returns an empty string, not null, when no name matches.
		return "";
	}

	/*
	 * Instance data
	 */
	private String name = "";
	private String value = "";
	private String charset;
	private String language;
	private boolean encoded = false;

	public HeaderParam(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public void setName(String s) {
		name = s;
	}

	public String getName() {
		return name;
	}

	public void setValue(String s) {
		value = s;
	}

	public String getValue() {
		return value;
	}

	public boolean matchesName(String s) {
		return s.equalsIgnoreCase(name);
	}

	@Override
	public String toString() {
		return name + "=\"" + value + "\"";
	}

	private void decodeIfEncoded() throws ConnectorException {
		if (!encoded) return;
		value = decode(value, charset, language);
	}
}
