package JalraTor;

import java.util.regex.Pattern;

class RegexUtil {
	private int flags = 0;
	private Pattern pattern = null;
	
	public RegexUtil(String pattern) {
		this(pattern, 0);
	}
	
	// option bits: 1 = dot matches all, 2 = multiline, 4 = ignore case
	public RegexUtil(String pattern, int opts) {
		flags = 0;
		// Bits 1 and 2 are exclusive: when bit 1 is set, multiline is ignored even if bit 2 is
		// also set, e.g. opts 3 gives DOTALL only.
		if ((opts & 1) == 1) {
			flags |= Pattern.DOTALL;
		} else if ((opts & 2) == 2) {
			flags |= Pattern.MULTILINE;
		}
		if ((opts & 4) == 4) {
			flags |= Pattern.CASE_INSENSITIVE;
		}
		this.pattern = Pattern.compile(pattern, flags);
	}
	
	public boolean matches(String input) {
		return this.pattern.matcher(input).matches();
	}
	
	public RegexResult matcher(String input) {
        return new RegexResult(input, this.pattern.matcher(input));
    }

	/**
	 * Looks for the first match in input; found() tells whether there was one.
	 */
	public RegexResult match(String input) {
		RegexResult res = matcher(input);
		res.find();
		return res;
	}
	
	/**
	 * Compiles the pattern on every call; the input is returned unchanged when there is no match.
	 */
	public static String replaceFirst(String input, String regex, String replacement) {
		RegexResult res = new RegexUtil(regex, 0).matcher(input);
		if (!res.find()) {
			return input;
		} else {
			return res.replace(replacement);
		}
	}

	/**
	 * Compiles the pattern on every call and replaces every match.
	 */
	public static String replaceAll(String input, String regex, String replacement) {
		return new RegexUtil(regex, 0).pattern.matcher(input).replaceAll(replacement);
	}
}
