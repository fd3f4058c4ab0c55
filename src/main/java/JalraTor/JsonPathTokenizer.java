package JalraTor;

import java.util.Vector;

/** 
 * Simple JSONPath tokenizer that avoids using regular expressions.
 */
class JsonPathTokenizer {

	/**
	 * Stays null until reset is called; clear before that throws a NullPointerException.
	 */
	private Vector<String> tokens = null;
	private int position = 0;

	public void clear() {
		tokens.clear();
		position = 0;
	}

	public void reset(String path) {
		tokens = tokenize(path);
		position = 0;
	}

	public String next() {
		if (tokens == null || !hasNext())
			return null;

		return tokens.get(position++);
	}

	public boolean hasNext() {
		return (tokens != null && position < tokens.size());
	}

	/**
	 * Determines if the string is in proper JSONPath format.
	 * @param path the string to test for JSONpath
	 * @return true if the string is in JSONPath format; otherwise false
	 */
	public static boolean isJsonPath(String path) {
		if(ByteCodec.isEmpty(path)) return false;
		// A leading '$' always means JSONPath and a leading '/' never does.
		if(path.charAt(0) == '$') return true;
		if(path.charAt(0) == '/') return false;
		if(path.indexOf("['") >= 0 && path.indexOf("']") > 0) return true;
		int i = path.indexOf('.');
		// A dot counts only if it is not the first character and is followed by something other
		// than '.' or '/'; for example "a.b" qualifies but "a./b" does not.
		if(i > 0 && path.length() > i + 1 && (path.charAt(i + 1) != '.' && path.charAt(i + 1) != '/')) return true;
		return false;
	}

	/** 
	 * Tokenize the JsonPath string 
	 */
	private static Vector<String> tokenize(String path) {
		Vector rTokens = new Vector();
		int start = 0;
		char[] chars = path.toCharArray();
		int len = path.length();
		char lastc = '0';
		if (len <= 0) return rTokens;

		for (int i = 0; i < len; i++) {
			char c = chars[i];
			switch (c) {
			case '[':
				if (i - start > 0)
					rTokens.add(ByteCodec.substring(path, start, i));
				// Begins a bracket token; start points at '[' so the ']' case can include the
				// brackets.
				start = i;
				break;
			case '.':
				// A '.' inside a bracket belongs to the bracket token.
				if (start < i && chars[start] == '[')
					break;
				// A second '.' in a row emits ".." for the deep scan.
				if (lastc == '.')
					rTokens.add("..");					//the deep scan mode
				else if (i - start > 0)
					rTokens.add(ByteCodec.substring(path, start, i));
				start = i + 1;
				break;
			case ']':
				// Quoted brackets lose the "['" and "']": "['a b']" becomes "a b"; unquoted ones
				// keep the brackets, such as "[0]".
				if (lastc == '\'') 
					rTokens.add(ByteCodec.substring(path, start + 2, i - 1));
				else
					rTokens.add(ByteCodec.substring(path, start, i + 1));
				start = i + 1;
				break;
			}
			lastc = c;
		}
		// The text after the last separator becomes the final token.
		if (start < len) rTokens.add(ByteCodec.substringFrom(path, start));

		return rTokens;
	}
	
}
