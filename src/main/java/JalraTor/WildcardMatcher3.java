/*
 * Decides whether a whole name matches a pattern by walking both character arrays in step and
 * returning false at the first mismatch. A star recurses on each possible start of the rest of the
 * name, so backtracking happens only there. The flag passed to matchesAt switches upper-case
 * folding on; the overloads without the flag fold nothing.
 */
package JalraTor;

/**
 * Matches names against patterns with '*', '?', '[...]' sets and '\' escapes.
 */
class WildcardMatcher3 {

    /**
     * Starts at index 0 of both arrays, with folding off.
     */
    public static boolean matches (String name, String expr) {
        return matches(name.toCharArray(), 0, expr.toCharArray(), 0);
    }

    public static boolean matches (String name, String expr
            , boolean caseSensitiv) {
        return matchesAt(name.toCharArray(), 0, expr.toCharArray(), 0, caseSensitiv);
    }

    public static boolean matches (char[] name
            , char[] expression) {
        return matches(name, 0, expression, 0);
    }

    public static boolean matches (char[] name, int nameIndex
            , char expr[], int exprIndex) {
        return matchesAt(name, nameIndex, expr, exprIndex, false);
    }

    /**
     * @param caseSensitiv
     *          when true, characters are compared in upper case
     */
    public static boolean matchesAt (char[] name, int nameIndex
            , char[] expr, int exprIndex, boolean caseSensitiv) {
        // The loop ends once the pattern is used up, and the name must be used up too, so the name
        // "ab" does not match the pattern "a".
        do {
            if (expr.length == exprIndex) {
                return name.length == nameIndex;
            }
            // A name that is used up can still match only a star; any other pattern character
            // fails.
            if (name.length == nameIndex) {
                if (expr[exprIndex] != '*') {
                    return false;
                }
            }
            if (expr[exprIndex] == '*') {
                exprIndex++; // consume '*'
                // A star at the end of the pattern matches whatever remains of the name.
                if (expr.length == exprIndex) {
                    return true;
                }
                // Tries the rest of the pattern at every start from the current position to the
                // end of the name. Example: "a*c" against "abbc" tries "c" against "bbc", then
                // "bc", then "c", which matches.
                for (;; nameIndex++) {
                    if (matchesAt(name, nameIndex, expr, exprIndex
                            , caseSensitiv)) {
                        return true; 
                    }
                    if (name.length == nameIndex) {
                        return false;
                    }
                }

            } 
            else {
                // Consumes exactly one name character; the check for a used-up name above keeps
                // '?' from matching nothing.
                if (expr[exprIndex] == '?') {
                    exprIndex++;
                    nameIndex++;
                } 
                else if (expr[exprIndex] == '[') {
                    exprIndex++;
                    // The name character being tested, folded the same way as the set members.
                    char setChar = fold(name[nameIndex], caseSensitiv);
                    for (;;) {
                        if (expr[exprIndex] == ']' 
                            || expr.length == exprIndex) {
                            return false;
                        }
                        if (fold(expr[exprIndex], caseSensitiv) != setChar) {
                            // A member followed by '-' is a range, and its two ends are compared
                            // in either order, so "[a-f]" and "[f-a]" both accept 'c'.
                            if (expr[exprIndex + 1] == '-') {
                                if (expr.length > exprIndex + 2) {
                                    char min = fold(expr[exprIndex], caseSensitiv);
                                    char max = fold(expr[exprIndex + 2], caseSensitiv);
                                    if ( 
                                      (min > setChar
                                       || max < setChar) 
                                      && (min < setChar
                                       || max > setChar) 
                                    ) {
                                        // The character is outside the range, so the start, the
                                        // dash and the end are skipped and the next member is
                                        // tested.
                                        exprIndex += 3;
                                        continue;
                                    }
                                } 
                                else  {
                                    return false;
                                }
                            } 
                            else {
                                exprIndex++;
                                continue;
                            }
                        }
                        // A member or range matched; what follows skips the rest of the set.
                        break;
                    }
                    // skip the rest of the set
                    while (expr[exprIndex] != ']') {
                        if (expr.length == exprIndex) {
                            exprIndex--;
                            break;
                        }
                        exprIndex++;
                    }
                    // Steps past ']' and past the matched name character.
                    exprIndex++;
                    nameIndex++;
                } 
                else {
                    // A backslash makes the next character literal; a pattern that ends in a lone
                    // backslash matches nothing.
                    if (expr[exprIndex] == '\\') {
                        exprIndex++;
                        if (expr.length == exprIndex) {
                            return false;
                        }
                    }
                    char exprChar = expr[exprIndex];
                    char nameChar = name[nameIndex];
                    // When the flag is set, both sides are upper-cased, so case is ignored.
                    if (caseSensitiv) {
                        exprChar = Character.toUpperCase(exprChar);
                        nameChar = Character.toUpperCase(nameChar);
                    }
                    if (exprChar != nameChar) {
                        return false;
                    }
                    exprIndex++;
                    nameIndex++;
                }
            }
        } while (expr.length != exprIndex);
        return name.length == nameIndex;
    }

    /**
     * Folds the same way as the literal branch, and is used for set members and range ends.
     */
    private static char fold (char c, boolean caseSensitiv) {
        return caseSensitiv ? Character.toUpperCase(c) : c;
    }
}
