/*
 * Wraps a compiled java.util.regex.Pattern. It translates this class's own flag bits into Pattern
 * flags and offers whole-input matching, a RegexScanner and a static replace helper.
 */
package JalraTor;

import java.util.regex.Pattern;

public class RegexPattern2 {

  public static final int NONE = 0;

  /** DOTALL */
  public static final int DOT_ALL = 1;

  /** MULTILINE */
  public static final int MULTI_LINE = 2;

  /** CASE_INSENSITIVE */
  public static final int IGNORE_CASE = 4;

  /** Compile-time flag. */
  private int flags = NONE;

  /** The compiled java.util.regex.Pattern. */
  private Pattern pattern = null;

  public RegexPattern2(String searchPattern) {
    this(searchPattern, NONE);
  }

  public RegexPattern2(String searchPattern, int flags) {
    this.flags = NONE;

    // DOT_ALL takes precedence over MULTI_LINE: flags 3 compile with DOTALL only, while flags 7
    // give DOTALL plus CASE_INSENSITIVE.
    if((flags & DOT_ALL) == DOT_ALL) {
      this.flags |= Pattern.DOTALL;
    }
    else if((flags & MULTI_LINE) == MULTI_LINE) {
      this.flags |= Pattern.MULTILINE;
    }

    if((flags & IGNORE_CASE) == IGNORE_CASE) {
      this.flags |= Pattern.CASE_INSENSITIVE;
    }

    this.pattern = Pattern.compile(searchPattern, this.flags);
  }

  public String getPattern() {
    return this.pattern.pattern();
  }

  /**
   * True only when the entire input matches, not just a substring of it.
   */
  public boolean matches(String input) {
    return this.pattern.matcher(input).matches();
  }

  public RegexScanner matcher(String input) {
    return new RegexScanner(input, this.pattern.matcher(input));
  }

  public static String replace(String input, String pattern, String replacement) {
    RegexScanner regexMatcher = new RegexPattern2(pattern).matcher(input);

    // When nothing matches, the input is returned unchanged and replaceAll is never called.
    if(regexMatcher.hasMatch() == false) {
      return input; // no matches found
    }

    return regexMatcher.replaceAll(replacement);
  }

}
