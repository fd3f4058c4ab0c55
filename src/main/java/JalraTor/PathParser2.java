/*
 * Splits a path expression into tokens and hands them out one by one. setPath must be called
 * first, because next returns null and hasNext returns false until then. isPathExpression
 * separately decides whether a string looks like such a path.
 */
package JalraTor;

import java.util.Vector;

class PathParser2 {

	private Vector<String> tokens = null;
	private int index = 0;

	public void setPath(String path) {
		tokens = tokenize(path);
		index = 0;
	}

	public String next() {
		if (tokens != null && hasNext()) {
			return tokens.get(index++);
		} else {
			return null;
		}
	}

	public boolean hasNext() {
		if (tokens != null && index < tokens.size()) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isPathExpression(String path) {
		if (ByteUtil.isNullOrEmpty(path))
			return false;

		if (path.charAt(0) == '$')
			return true;

		if (path.charAt(0) == '/')
			return false;

		if (path.indexOf("['") >= 0 && path.indexOf("']") > 0)
			return true;

		// A dot followed by anything other than a dot or a slash counts, so "a.b" is a path, while
		// "../x" and "a./" are not.
		int dot = path.indexOf('.');
		if (dot > 0 && path.length() > dot + 1 && path.charAt(dot + 1) != '.'
				&& path.charAt(dot + 1) != '/')
			return true;

		return false;
	}

	private static Vector<String> tokenize(String token) {
		Vector<String> nodes = new Vector<String>();
		int ind = 0;
		int len = token.length();
		char last = '0';

		if (len <= 0)
			return nodes;

		for (int i = 0; i < len; i++) {
			char c = token.charAt(i);

			switch (c) {
			case '\'':
				// A quote skips ahead to the matching quote, so brackets and dots inside it do not
				// split. An unmatched quote leaves i where it is.
				for (int j = i + 1; j < len; j++) {
					if (token.charAt(j) == '\'') {
						i = j;
						break;
					}
				}
				break;

			case '[':
				if (i - ind > 0)
					nodes.add(ByteUtil.substring(token, ind, i));
				ind = i;
				break;

			// For ['name'] the character before ']' is a quote, so the token is just the name.
			// Otherwise the whole bracket text, such as "[0]", is kept.
			case ']':
				if (last == '\'')
					nodes.add(ByteUtil.substring(token, ind + 2, i - 1));
				else
					nodes.add(ByteUtil.substring(token, ind, i + 1));
				ind = i + 1;
				break;

			// Two dots in a row give a ".." token, so "$..a" yields "$", "..", "a".
			case '.':
				if (last == '.')
					nodes.add("..");
				else if (i - ind > 0)
					nodes.add(ByteUtil.substring(token, ind, i));
				ind = i + 1;
				break;

			default:
				break;
			}

			last = c;
		}

		if (ind < len)
			nodes.add(ByteUtil.substring(token, ind));

		return nodes;
	}
}
