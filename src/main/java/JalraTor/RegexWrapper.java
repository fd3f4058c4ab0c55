package JalraTor;

import java.util.regex.Pattern;

/**
 * RegexWrapper - thin wrapper around java.util.regex.Pattern.
 */
class RegexWrapper {

    public static final int NONE_FLAG = 0x0;

    public static final int DOTALL_FLAG = 0x1;

    public static final int MULTILINE_FLAG = 0x2;

    public static final int CASE_INSENSITIVE_FLAG = 0x4;

    private int flags = NONE_FLAG;

    private Pattern pattern = null;

    public RegexWrapper(String pattern) {
        this(pattern, NONE_FLAG);
    }

    /**
     * DOTALL_FLAG and MULTILINE_FLAG are tested in an else-if chain, so when both are set only the
     * first applies. CASE_INSENSITIVE_FLAG is tested separately.
     */
    public RegexWrapper(String pattern, int flags) {
        this.flags = 0;
        if (((flags & DOTALL_FLAG) == DOTALL_FLAG)) {
            this.flags = this.flags | java.util.regex.Pattern.DOTALL;
        } else if (((flags & MULTILINE_FLAG) == MULTILINE_FLAG)) {
            this.flags = this.flags | java.util.regex.Pattern.MULTILINE;
        }
        if ((flags & CASE_INSENSITIVE_FLAG) == CASE_INSENSITIVE_FLAG) {
            this.flags = this.flags | java.util.regex.Pattern.CASE_INSENSITIVE;
        }
        this.pattern = Pattern.compile(pattern, this.flags);
    }

    public String getPattern() {
        return this.pattern.pattern();
    }

    public boolean matches(String input) {
        // Uses the compiled pattern with the flags given at construction. The whole input must
        // match.
        return this.pattern.matcher(input).matches();
    }

    public RegexScanner2 matcher(String input) {
        return new RegexScanner2(input, this.pattern.matcher(input));
    }

    public static String replaceIfMatches(String input, String pattern, String replacement) {
        RegexScanner2 matcher = new RegexWrapper(pattern, RegexWrapper.NONE_FLAG).matcher(input);
        String result = null;
        // Returns the input unchanged when nothing matches.
        if (matcher.isMatched()) {
            result = matcher.replaceAll(replacement);
        } else {
            result = input;
        }
        return result;
    }
}
