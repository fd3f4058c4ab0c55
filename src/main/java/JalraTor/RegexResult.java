package JalraTor;

import java.util.regex.Matcher;

/**
 * A pattern's matcher over one input: finds matches, reads their groups and replaces them.
 */
class RegexResult {
	private final String input;
	private final Matcher matcher;
	private boolean found = false;

	public RegexResult(String input, Matcher matcher) {
		this.input = input;
		this.matcher = matcher;
	}

	/**
	 * Looks for the next match after the last one.
	 */
	public boolean find() {
		found = matcher.find();
		return found;
	}

	public boolean found() {
		return found;
	}

	public String group(int index) {
		return matcher.group(index);
	}

	/**
	 * The input with the match that find last found replaced; "$1" in the replacement stands for
	 * the first group. Without a match the input is returned unchanged.
	 */
	public String replace(String replacement) {
		if (!found) {
			return input;
		}
		StringBuffer result = new StringBuffer();
		matcher.appendReplacement(result, replacement);
		matcher.appendTail(result);
		return result.toString();
	}
}
