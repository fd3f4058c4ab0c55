/*
 * Turns a path string into a list of name tokens and hands them out one at a time. setPath
 * tokenizes and rewinds the cursor, nextToken and hasMoreTokens walk the list, and reset empties
 * it; the static isPathExpression separately tests whether a string looks like such a path.
 */
package JalraTor;

import java.util.Vector;

class PathTokenizer {

	private Vector<String> tokens = null;

	private int position = 0;

	public PathTokenizer() {
	}

	public void reset() {
		this.tokens.clear();
		this.position = 0;
	}

	public void setPath(String value) {
		this.tokens = tokenize(value);
		this.position = 0;
	}

	/**
	 * Returns null before setPath has been called and after every token has been handed out.
	 */
	public String nextToken() {
		if (this.tokens != null && hasMoreTokens()) {
			return this.tokens.get(this.position++);
		}
		return null;
	}

	public boolean hasMoreTokens() {
		return (this.tokens != null && this.position < this.tokens.size());
	}

	/**
	 * For example "a.b" counts as a path, but "a..b" and "./x" do not: the first dot must sit past
	 * index 0 and be followed by a character other than '.' or '/'.
	 */
	public static boolean isPathExpression(String expression) {
		if (StringUtils3.isNullOrEmpty(expression))
			return false;
		if (expression.charAt(0) == '$')
			return true;
		if (expression.charAt(0) == '/')
			return false;
		if ((expression.indexOf("['") >= 0) && (expression.indexOf("']") > 0))
			return true;
		if ((expression.indexOf('.') > 0) && (expression.length() > expression.indexOf('.') + 1)
				&& (expression.charAt(expression.indexOf('.') + 1) != '.')
				&& (expression.charAt(expression.indexOf('.') + 1) != '/'))
			return true;
		return false;
	}

	// Splits on '.', keeps ".." as its own token and unwraps ['name'] segments
	private static Vector<String> tokenize(String Path) {
		Vector<String> results = new Vector<>(10);

		int startIdx = 0;
		int len = Path.length();
		char last = '0';
		char c = '\0';

		if (len <= 0)
			return results;
		for (int i = 0; i < len; i++) {
			c = Path.charAt(i);
			switch (c) {
			case '.':
				if (Path.charAt(startIdx) == '[' && Path.charAt(startIdx + 1) == '\'')
					break;
				if (last == c) {
					results.add("..");
				} else if (i - startIdx > 0) {
					results.add(Path.substring(startIdx, i));
				}
				startIdx = i + 1;
				break;
			case ']':
				if (last == '\'') {
					results.add(Path.substring(startIdx + 2, i - 1));
				} else {
					results.add(Path.substring(startIdx, i + 1));
				}
				startIdx = i + 1;
				break;
			case '[':
				if (i - startIdx > 0) {
					results.add(Path.substring(startIdx, i));
				}
				startIdx = i;
				break;
			}
			last = c;
		}

		if (startIdx < len) {
			results.add(Path.substring(startIdx));
		}
		return results;
	}
}
