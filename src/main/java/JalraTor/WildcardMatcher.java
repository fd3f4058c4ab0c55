package JalraTor;

class WildcardMatcher
{
	/**
	 * This method determines whether a string matches a wildcard pattern.
	 *
	 * @param file The file name to test.
	 * @param wildcard The wildcard to use.
	 *
	 * @return True if the file matches the wildcard.
	 */
	public static boolean matchesWildcard(final String file, final String wildcard)
	{
		return matchesWildcard(file.toCharArray(), 0, wildcard.toCharArray(), 0);
	}

	/**
	 * This method determines whether a string matches a wildcard pattern.
	 *
	 * @param file The file name to test.
	 * @param wildcard The wildcard to use.
	 *
	 * @param caseInsensitive True for case-insensitive wildcard match, false for case-sensitive match.
	 *
	 * @return True if the file matches the wildcard.
	 */
	public static boolean matchesWildcard(final String file, final String wildcard, final boolean caseInsensitive)
	{
		return matchesWildcard(file.toCharArray(), 0, wildcard.toCharArray(), 0, caseInsensitive);
	}

	/**
	 * This method determines whether a string matches a wildcard pattern.
	 *
	 * @param file The file name to test.
	 * @param filePos The current position in the file name.
	 * @param wildcard The wildcard to use.
	 * @param wpos The current position in the wildcard.
	 *
	 * @return True if the file matches the wildcard.
	 */
	public static boolean matchesWildcard(final char[] file, int filePos, final char[] wildcard, int wpos)
	{
		return matchesWildcard(file, filePos, wildcard, wpos, false);
	}

	/**
	 * This method determines whether a string matches a wildcard pattern.
	 *
	 * @param file The file name to test.
	 * @param filePos The current position in the file name.
	 * @param wildcard The wildcard to use.
	 * @param wpos The current position in the wildcard.
	 *
	 * @param caseInsensitive True for case-insensitive wildcard match, false for case-sensitive match.
	 *
	 * @return True if the file matches the wildcard.
	 */
	public static boolean matchesWildcard(final char[] file, int filePos, final char[] wildcard, int wpos,
			final boolean caseInsensitive)
	{
		char a;
		char b;

		// A recursive matcher: '*' matches any run, '?' one character, '[...]' a set or a-z range,
		// and '\' makes the next character literal.
		outer:
		while (wildcard.length != wpos)
		{
			if (file.length == filePos && wildcard[wpos] != '*')
				return false;

			// Handle match all character
			if (wildcard[wpos] == '*')
			{
				wpos++;
				// A trailing '*' matches whatever remains, including nothing.
				if (wildcard.length == wpos)
					return true;

				// Try to match the remainder of the string
				while (!matchesWildcard(file, filePos, wildcard, wpos, caseInsensitive))
				{
					if (file.length == filePos)
						return false;
					filePos++;
				}
				return true;
			}

			// Handle match any character
			if (wildcard[wpos] == '?')
			{
				wpos++;
				filePos++;
				continue;
			}

			// Handle match range
			if (wildcard[wpos] == '[')
			{
				wpos++;
				while (wildcard[wpos] != ']' && wildcard.length != wpos)
				{
					a = fold(wildcard[wpos], caseInsensitive);
					b = fold(file[filePos], caseInsensitive);
					if (a != b)
					{
						// Handle if there isn't a range
						if (wildcard[wpos + 1] != '-')
						{
							// Test next character in the pattern.
							wpos++;
							continue;
						}

						// Handle range if we have one
						if (wildcard.length <= wpos + 2)
							return false;

						final char rangeEnd = fold(wildcard[wpos + 2], caseInsensitive);
						// The character is outside the range whichever way round its ends are
						// written, so both a-z and z-a accept the same characters.
						if ((a > b || rangeEnd < b)
								&& (a < b || rangeEnd > b))
						{
							// If the character wasn't within the range, skip past the rest of the range.
							wpos += 2;
							wpos++;
							continue;
						}
					}

					// This character is within the set.
					while (wildcard[wpos] != ']')
					{
						// Find end of range in pattern
						if (wildcard.length == wpos)
						{
							wpos--;
							break;
						}
						wpos++;
					}

					// Steps past the closing ']' so matching continues with the next pattern
					// character.
					wpos++;
					// move to the next character and pattern.
					filePos++;
					continue outer;
				}
				return false;
			}

			if (wildcard[wpos] == '\\')
			{
				// Handle Escape Sequences.
				wpos++;
				if (wildcard.length == wpos)
					return false;
			}

			// Test Characters for equality.
			a = wildcard[wpos];
			b = file[filePos];

			// Case folding compares upper-case forms, character by character.
			if (caseInsensitive)
			{
				a = Character.toUpperCase(a);
				b = Character.toUpperCase(b);
			}

			if (a != b)
				return false;

			wpos++;
			filePos++;
		}
		// The pattern is used up, so the match holds only if the input is used up too.
		return (file.length == filePos);
	}

	private static char fold(final char c, final boolean caseInsensitive)
	{
		return caseInsensitive ? Character.toUpperCase(c) : c;
	}

  /*
   * A case-insensitive glob-style matcher. '*' matches any run of characters, '?' one character,
   * and <...> one character from a set or range such as <a-f>.
   */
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
