/*
 * Compiles a regular expression with the JDK Pattern class after turning its own flag bits into
 * Pattern flags. It offers whole-input matching, wrapped matchers and a first-match replace.
 */
package JalraTor;

import java.util.regex.Pattern;

/**
 * Wrapper for the JDK regex implementation.
 */
 
class RegexPattern {
    public final static int FLAG_NONE = 0;
    public final static int FLAG_DOTALL = 1;
    public final static int FLAG_MULTILINE = 2;
    public final static int FLAG_CASE_INSENSITIVE = 4;

    private int flags = 0;
    private Pattern pattern = null;

    public RegexPattern(String regexp) {
        this(regexp, FLAG_NONE);
    }

    public RegexPattern(String regexp, int flags) {
        this.flags = 0;

        // DOTALL and MULTILINE exclude each other here: with both bits set (flags 3), only DOTALL
        // is applied. Case-insensitivity combines with either; e.g. flags 5 gives DOTALL plus
        // CASE_INSENSITIVE.
        if ((flags & FLAG_DOTALL) == FLAG_DOTALL)
        {
          this.flags |= Pattern.DOTALL;
        }
        else if ((flags & FLAG_MULTILINE) == FLAG_MULTILINE)
        {
          this.flags |= Pattern.MULTILINE;
        }

        if ((flags & FLAG_CASE_INSENSITIVE) == FLAG_CASE_INSENSITIVE)
        {
          this.flags |= Pattern.CASE_INSENSITIVE;
        }

        pattern = Pattern.compile(regexp, this.flags);
    }

    public String getPattern() {
        return pattern.pattern();
    }

    public boolean matches(String input) {
        // Uses the compiled pattern with its stored flags, and the whole input must
        // match.
        return pattern.matcher(input).matches();
    }

    public RegexMatcher matcher(String input) {
        return new RegexMatcher(input,pattern.matcher(input));
    }

    public static String replaceFirst(String input, String regexp, String replacement) {
        RegexPattern p = new RegexPattern(regexp);
        RegexMatcher m = p.matcher(input);
        // A fresh pattern with no flags is compiled on each call, and the input comes back
        // unchanged when nothing matches.
        return (m.find() ? m.replace(replacement) : input);
    }
}
