package JalraTor;

import java.util.regex.Matcher;

/**
 * Steps through the matches of a RegexPattern in its input and rewrites the input around them.
 */
class RegexMatcher {
    private final String input;
    private final Matcher matcher;

    public RegexMatcher(String input, Matcher matcher) {
        this.input = input;
        this.matcher = matcher;
    }

    public boolean find() {
        return matcher.find();
    }

    /**
     * Gives the whole input with the match found last replaced; group references such as $1 in
     * the replacement are expanded.
     */
    public String replace(String replacement) {
        StringBuffer buffer = new StringBuffer(input.length());
        matcher.appendReplacement(buffer, replacement);
        matcher.appendTail(buffer);
        return buffer.toString();
    }
}
