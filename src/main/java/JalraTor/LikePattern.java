/*
 * Sorts a LIKE pattern into one of the PatternKind cases and pulls out its literal middle. Both
 * public methods use the same two helpers to split the pattern into leading '%' signs, a middle
 * part and trailing '%' signs, so they agree on where the middle starts and ends. Inside the
 * middle, a backslash escapes the next character.
 */
package JalraTor;

/**
 * Classifies and extracts the literal content from SQL LIKE patterns.
 */
public class LikePattern {

    public enum PatternKind {
        Literal,
        Anything,
        StartsWith,
        EndsWith,
        Contains,
        Pattern
    }

    /**
     * Counts '%' characters from the start up to the first other character; "%%ab" gives 2.
     */
    private static int leadingPercentCount(String pattern) {
        int count = 0;
        for (int i = 0; i < pattern.length(); i++) {
            if (pattern.charAt(i) == '%') {
                count++;
            } else {
                break;
            }
        }
        return count;
    }

    /**
     * Walks back over trailing '%' signs but never past leadingEnd, so a run of '%' is not counted
     * twice. For "ab\%%" the last '%' is trailing, but the one before it follows a backslash, so
     * the index steps back up and 4 is returned.
     */
    private static int trailingPercentEnd(String pattern, int leadingEnd) {
        int i = pattern.length();
        while (i > leadingEnd && pattern.charAt(i - 1) == '%') {
            i--;
            // an escaped '%' belongs to the literal part
            if (i > leadingEnd && pattern.charAt(i - 1) == '\\') {
                i++;
                break;
            }
        }
        return i;
    }

    public static PatternKind classifyPattern(String likePattern) {
        if (StringUtils3.isNullOrEmpty(likePattern)) {
            return PatternKind.Literal;
        }

        int leadingPercents = leadingPercentCount(likePattern);
        boolean hasLeadingPercent = leadingPercents > 0;
        int leadingEnd = leadingPercents;

        int trailingBegin = trailingPercentEnd(likePattern, leadingEnd);
        boolean hasTrailingPercent = trailingBegin < likePattern.length();

        // Every character was a leading or trailing '%', as in "%%", so the pattern matches
        // anything.
        if (leadingEnd == trailingBegin) {
            return PatternKind.Anything;
        }

        // An unescaped '_', '%' or '[' in the middle needs a real matcher. A backslash skips the
        // character after it, so "%a\_b%" is still Contains.
        for (int i = leadingEnd; i < trailingBegin; i++) {
            char current = likePattern.charAt(i);
            if (current == '_' || current == '%' || current == '[') {
                return PatternKind.Pattern;
            }
            if (current == '\\') {
                i++;
            }
        }

        if (hasLeadingPercent && hasTrailingPercent) {
            return PatternKind.Contains;
        } else if (hasLeadingPercent) {
            return PatternKind.EndsWith;
        } else if (hasTrailingPercent) {
            return PatternKind.StartsWith;
        } else {
            return PatternKind.Literal;
        }
    }

    /**
     * Returns the middle part with escape backslashes removed, so "%a\_b%" gives "a_b". An empty
     * pattern, or one made only of '%' signs, gives an empty string.
     */
    public static String extractLiteral(String likePattern) {
        if (StringUtils3.isNullOrEmpty(likePattern)) {
            return "";
        }

        int leadingEnd = leadingPercentCount(likePattern);
        int trailingBegin = trailingPercentEnd(likePattern, leadingEnd);

        if (leadingEnd == trailingBegin) {
            return "";
        }

        StringBuilder result = new StringBuilder();
        int i = leadingEnd;
        while (i < trailingBegin) {
            char ch = likePattern.charAt(i);
            if (ch == '\\') {
                i++;
                // A backslash that ends the middle part has nothing to escape and is dropped.
                if (i < trailingBegin) {
                    result.append(likePattern.charAt(i));
                    i++;
                }
            } else {
                result.append(ch);
                i++;
            }
        }

        return result.toString();
    }
}
