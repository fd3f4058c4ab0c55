package JalraTor;

/**
 * A case-insensitive glob-style matcher. '*' matches any run of characters, '?' one character, and
 * <...> one character from a set or range such as <a-f>.
 */
public class WildcardMatcher {

// Variables
  static char NEGATE = '^', OPEN_BRACKET = '<', CLOSE_BRACKET = '>';

// Methods
  public static boolean matches(String target, String pattern) {
    return matchPattern(target.toLowerCase(), pattern.toLowerCase());
  }

  public static boolean matchPattern(String target, String pattern)
  {
    int p = 0;
    int t = 0;
    nextChar:
    while (pattern.length() != p)
    {
      // Running out of target is only acceptable while the remaining pattern is made of '*'.
      if (target.length() == t && pattern.charAt(p) != '*')
      {
        return false;
      }
      if (pattern.charAt(p) == '*')
      {
        p++;
        if (pattern.length() == p)
        {
          return true;
        }
        // Tries each suffix of the target against the rest of the pattern, one character further
        // each time, including the empty suffix.
        while (!matchPattern(target.substring(t),
                             pattern.substring(p)))
        {
          if (target.length() == t)
          {
            return false;
          }
          t++;
        }
        return true;
      }
      if (pattern.charAt(p) == '?')
      {
        p++;
        t++;
        continue;
      }
      if (pattern.charAt(p) == OPEN_BRACKET)
      {
        p++;
        // The charAt call runs before the length check, so an unclosed '<' at the end of the
        // pattern throws.
        while (pattern.charAt(p) != CLOSE_BRACKET && pattern.length() != p)
        {
          if (pattern.charAt(p) != target.charAt(t))
          {
            if (pattern.charAt(p + 1) != '-')
            {
              p++;
              continue;
            }
            if (pattern.length() <= p + 2)
            {
              return false;
            }
            char rangeEnd = pattern.charAt(p + 2);
            // True when the character lies outside the range in both orders, so "z-a" works like
            // "a-z".
            if ((pattern.charAt(p) > target.charAt(t) || rangeEnd < target.charAt(t)) &&
               (pattern.charAt(p) < target.charAt(t) || rangeEnd > target.charAt(t)))
            {
              p += 2;
              p++;
              continue;
            }
          }
          // the character matched: skip to the closing bracket
          for (; pattern.charAt(p) != CLOSE_BRACKET; p++)
          {
            if (pattern.length() == p)
            {
              p--;
              break;
            }
          }
          p++;
          t++;
          continue nextChar;
        }
        return false;
      }
      if (pattern.charAt(p) != target.charAt(t))
      {
        return false;
      }
      p++;
      t++;
    }
    // Succeeds only if the whole target was consumed as well.
    return target.length() == t;
  }
}
