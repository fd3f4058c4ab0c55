/*
 * Wraps a Matcher together with its input and tracks where the current and the previous match end,
 * so callers can read the text between matches and after the last one. The constructor calls
 * reset, which rewinds the matcher, tries the first find and stores the outcome in matched; later
 * find calls advance without updating matched. The replace methods build their result through
 * Matcher.appendReplacement.
 */
package JalraTor;

import java.util.regex.Matcher;

class RegexScanner2
{
  private Matcher matcher = null;
  private int start = 0;
  private int end = 0;
  /**
   * The end of the preceding match. With input a1b2 and a digit pattern, the second find gives
   * previousEnd 2 and start 3, so textBetweenMatches returns b.
   */
  private int previousEnd = 0;
  private boolean matched = false;
  private String input = "";

  public RegexScanner2(String input, Matcher matcher) { this.input = input;

    this.matcher = matcher;
    reset(); }

  public boolean isMatched()
  {
    return this.matched;
  }

  /**
   * A failed find leaves start and end unchanged, so remainder still covers the text after the
   * last match.
   */
  public boolean find() {
    boolean found = false;

    if (this.matcher != null) {
      found = this.matcher.find();
      if (found) {
        this.previousEnd = this.end;
        this.start = this.matcher.start();
        this.end = this.matcher.end();
      }
    }

    return found;
  }

  public boolean isFound() {
    return this.matched;
  }

  public boolean isGroupEmpty(int index) {
    String text = group(index);
    return (text == null) || (text.length() == 0);
  }

  public String group(int index) {
    return this.matcher.group(index);
  }

  public void reset() {
    if (this.matcher != null) {
      this.matcher.reset();
    }

    this.start = 0;
    this.end = 0;
    this.previousEnd = 0;
    this.matched = find();
  }

  public String textBetweenMatches() {
    return this.input.substring(this.previousEnd, this.start);
  }

  public void appendReplacement(StringBuffer buffer, String replacement) {
    this.matcher.appendReplacement(buffer, replacement);
  }

  /**
   * Works on the matcher's current match; remainder uses the end recorded by the last successful
   * find.
   */
  public String replaceFirst(String replacement) {
    StringBuffer buffer = new StringBuffer();
    appendReplacement(buffer, replacement);
    buffer.append(remainder());
    return buffer.toString();
  }

  public String remainder() {
    return this.input.substring(this.end);
  }

  public void appendReplacementAll(StringBuffer buffer, String replacement)
  {
    // Rewinds to the first match; the do-while replaces once before calling find, so this needs
    // reset to have found a match.
    reset();
    do {
      appendReplacement(buffer, replacement); } while (find());
    buffer.append(remainder());
    // Leaves the matcher and positions at the first match again for later calls.
    reset();
  }

  public String replaceAll(String replacement)
  {
    StringBuffer buffer = new StringBuffer();
    appendReplacementAll(buffer, replacement);
    return buffer.toString();
  }
}
