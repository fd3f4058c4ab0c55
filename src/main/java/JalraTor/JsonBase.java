/*
 * Holds shared JSON settings and static helpers that turn user-written mapping keys into
 * normalized "/json/..." paths. A key starting with '$' is first rewritten by toAbsolutePath.
 * toJsonPath then walks the key character by character with a small state machine, adds the
 * "/json" root and maps "*" to "%". convertKeys applies this to every key of a mapping table.
 * Errors are kept in parseError and surfaced by throwIfError, and validateMarkup checks the markup
 * stored by setMarkup against the root name.
 */
package JalraTor;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Base class for simple helper methods and variables.
 */
public class JsonBase {
    protected String encoding = "utf-8";

    /**
     * Same character that toJsonPath writes in place of each "*".
     */
    public static String WILDCARD = "%";

    /**
     * Default used by the one-argument convertKeys; when true, mapping values are lowercased.
     */
    protected boolean lowercaseKeys = true;

    protected String markup = null;

    protected String rootName = "";

    public static int DEFAULT_FLAG = 0;

    public static int ENABLED_FLAG = 1;

    public static final String DOCUMENT = "DOCUMENT";
    public static final String FLATTENEDDOCUMENTS = "FLATTENEDDOCUMENTS";
    public static final String RELATIONAL = "RELATIONAL";

    /**
     * KIND_NONE (0) makes resolveValue return its value untouched.
     */
    public static final int KIND_NONE = 0;
    public static final int KIND_DOCUMENT = 1;
    public static final int KIND_ARRAY = 2;
    public static final int KIND_OBJECT = 3;

    /**
     * Read by throwIfError, which rethrows it; null means no error.
     */
    public Exception parseError;

    /**
     * Sets the encoding.
     *
     * @param val the encoding to be set.
     */
    public void setEncoding(String val) {
        encoding = val;
    }

    /**
     * Sets the expected markup.
     */
    public void setMarkup(String markup) {
        this.markup = StringUtils3.normalize(markup);
    }

    /**
     * Sets the root name.
     */
    public void setRootName(String val) {
        rootName = val;
    }

    /**
     * A ConnectorException is rethrown as is so its details survive, while any other exception is
     * wrapped with a generic message plus its own message.
     */
    public void throwIfError() throws ConnectorException {
        if (parseError != null) {
            if (parseError instanceof ConnectorException) {
                throw (ConnectorException) parseError;
            } else {
                throw new ConnectorException("JSON parsing error.",
                        StringUtils3.getMessage(parseError));
            }
        }
    }

    /**
     * True when the token just before idx is "["; idx 0 has no predecessor and returns false.
     */
    public static boolean isPrecededByArrayOpen(JsonReader parser, int idx) {
        if (idx < 1) return false;
        if (parser.tokenAt(idx - 1).equals("[")) {
            return true;
        }
        return false;
    }

    /**
     * Same check two tokens back; idx below 2 returns false.
     */
    public static boolean isTwoPrecededByArrayOpen(JsonReader parser, int idx) {
        if (idx < 2) return false;
        if (parser.tokenAt(idx - 2).equals("[")) {
            return true;
        }
        return false;
    }

    public static String toJsonPath(String input) {
        return toJsonPath(input, false);
    }

    /**
     * Converts a mapping key into a "/json/..." path.
     */
    public static String toJsonPath(String input, boolean escapePathChars) {
        // A null key becomes an empty string rather than a path.
        if (input == null) return "";
        // If toAbsolutePath fails, the failure is ignored and the key is converted as written.
        try {
            input = toAbsolutePath(input, true);
        } catch (Exception e2) {
        }
        ;

        final int ST_START = 1;
        final int ST_BARE = 2;
        final int ST_BRACKET = 3;
        final int ST_BRACKET_QUOTED = 4;
        final int ST_BRACKET_INDEX = 5;
        final int ST_CLOSED = 6;
        // START begins a segment and skips a leading '/' or '.'. BARE copies a plain name. CLOSED
        // follows a finished name or bracket. BRACKET copies an index together with its brackets.
        // ST_BRACKET_QUOTED and ST_BRACKET_INDEX copy a leading [name] or ['name'] without its
        // brackets.
        int state = ST_START;
        StringBuilder sb = new StringBuilder("/");
        // Position of the last '[' written from CLOSED state; it is used to escape that bracket
        // when a name continues right after it.
        int bracketPos = -1;

        for (int i = 0; i < input.length(); i++) {
            boolean hasNext = i + 1 < input.length();
            char ch = input.charAt(i);
            char chNext = hasNext ? input.charAt(i + 1) : '?';
            switch (state) {
                case ST_START:
                    // A segment opening with "['" also skips the quote, so "['x y']" yields the
                    // segment "x y".
                    if (hasNext && ch == '[' && chNext == '\'') {
                        state = ST_BRACKET_INDEX;
                        i++;
                    } else if (ch == '[') {
                        state = ST_BRACKET_QUOTED;
                    } else {
                        if (ch == '/' || ch == '.') {
                            continue;
                        } else {
                            state = ST_BARE;
                            sb.append(ch);
                        }
                    }
                    break;
                case ST_BARE:
                    if (ch == '[') {
                        state = ST_CLOSED;
                        // Stepping back makes CLOSED state reread the '[' and open a bracket.
                        i--;
                    } else if (ch == '/' || ch == '.') {
                        state = ST_START;
                        sb.append('/');
                    } else {
                        sb.append(ch);
                    }
                    break;
                case ST_BRACKET:
                    if (ch == ']') {
                        state = ST_CLOSED;
                        sb.append(']');
                    } else
                        sb.append(ch);
                    break;
                case ST_BRACKET_QUOTED:
                    if (ch == ']') {
                        state = ST_CLOSED;
                    } else if (escapePathChars && (ch == '\\' || ch == '/' || ch == '[')) {
                        sb.append("\\").append(ch);
                    } else
                        sb.append(ch);
                    break;
                case ST_BRACKET_INDEX:
                    // Only the two-character sequence "']" closes this segment, so a lone quote or
                    // ']' inside it stays part of the name.
                    if (hasNext && ch == '\'' && chNext == ']') {
                        state = ST_CLOSED;
                        i++;
                    } else if (escapePathChars && (ch == '\\' || ch == '/' || ch == '[')) {
                        sb.append("\\").append(ch);
                    } else
                        sb.append(ch);
                    break;
                case ST_CLOSED:
                    if (ch == '[') {
                        state = ST_BRACKET;
                        bracketPos = sb.length();
                        sb.append('[');
                    } else if (ch == '/' || ch == '.' || ch == '\\') {
                        state = ST_START;
                        sb.append("/");
                    } else {
                        // With escaping on, a bracket followed directly by more name text becomes
                        // literal: "a[0]b" turns into "/a\[0]b" and finally "/json/a\[0]b".
                        if (escapePathChars && bracketPos != -1) {
                            sb.insert(bracketPos, "\\");
                            bracketPos = -1;
                            state = ST_BARE;
                            sb.append(ch);
                        } else {
                            state = ST_BARE;
                            sb.append(ch);
                        }
                    }
                    break;
            }
        }
        // An unterminated bracket is closed, so "a[3" gives "/a[3]".
        if (state == ST_BRACKET) sb.append("]");
        String result = sb.toString();
        String lower = result.toLowerCase();
        // The root is added unless the path already begins with /json in any case; "a.b[0]"
        // becomes "/json/a/b[0]", while "json.a" stays "/json/a".
        if (!(lower.equals("/json") || lower.startsWith("/json/") || lower.startsWith("/json[")))
            result = "/json" + result;
        // Drops a trailing separator, so "a." gives "/json/a" and an empty key gives "/json".
        if (result.endsWith("/")) result = result.substring(0, result.length() - 1);
        return result.replaceAll("\\*", "%");
    }

    // Prime capacities for the converted mapping tables.
    static int[] HASH_SIZES = new int[]{11, 23, 31, 43, 61, 83, 101, 127, 149, 163, 181, 211, 233, 251, 271, 293, 313, 347, 373, 401};

    /**
     * Uses the instance lowercaseKeys setting and no path escaping.
     */
    public Hashtable convertKeys(Hashtable mappings) {
        return convertKeys(mappings, lowercaseKeys, false);
    }

    public Hashtable convertKeys(Hashtable mappings, boolean lowercase) {
        return convertKeys(mappings, lowercase, false);
    }

    public Hashtable convertKeys(Hashtable mappings, boolean lowercase, boolean escapePathChars) {
        // A null table yields an empty table, not null.
        if (mappings == null) return new Hashtable(1);
        // Capacity is the first listed prime above twice the entry count; for example, 10 mappings
        // give 20 and then 23. From 201 mappings on, no listed size is larger and the doubled
        // count is kept.
        int minHash = mappings.size() * 2;
        for (int i = 0; i < HASH_SIZES.length; i++) {
            if (HASH_SIZES[i] > minHash) {
                minHash = HASH_SIZES[i];
                break;
            }
        }
        Hashtable actual = new Hashtable(minHash);

        Enumeration enKeys = mappings.keys();
        while (enKeys.hasMoreElements()) {
            // Keys and values are cast to String. If two keys normalize to the same path, the one
            // enumerated later overwrites the other, in Hashtable enumeration order.
            String key = (String) enKeys.nextElement();
            String val = (String) mappings.get(key);
            if (lowercase) val = val.toLowerCase();
            actual.put(toJsonPath(key, escapePathChars), val);
        }
        return actual;
    }

    public static String toAbsolutePath(String path) throws ConnectorException {
        return toAbsolutePath(path, false);
    }

    /**
     * Converts a "$.a.b[0]" style path into "/a/b[0]"; other paths are returned unchanged.
     */
    public static String toAbsolutePath(String path, boolean escapePathChars) throws ConnectorException {
        // Only paths whose first character is '$' are rewritten; the '$' is dropped and each '.'
        // becomes '/', so "$.a.b[0]" gives "/a/b[0]".
        if (path.indexOf('$') == 0) {
            path = path.substring(1);
            final int ST_START = 1;
            final int ST_BARE = 2;
            final int ST_BRACKET = 3;
            final int ST_BRACKET_QUOTED = 4;
            final int ST_BRACKET_INDEX = 5;
            final int ST_CLOSED = 6;
            int state = ST_START;
            StringBuilder sb = new StringBuilder("/");

            for (int i = 0; i < path.length(); i++) {
                boolean hasNext = i + 1 < path.length();
                char ch = path.charAt(i);
                char chNext = hasNext ? path.charAt(i + 1) : '?';
                switch (state) {
                    case ST_START:
                        // Leading bracket forms are kept verbatim only when escapePathChars is
                        // set; otherwise '[' starts a plain name here.
                        if (escapePathChars && hasNext && ch == '[' && chNext == '\'') {
                            state = ST_BRACKET_INDEX;
                            sb.append("['");
                            i++;
                        } else if (escapePathChars && ch == '[') {
                            state = ST_BRACKET_QUOTED;
                            sb.append("[");
                        } else {
                            if (ch == '.')
                                ;
                            else {
                                state = ST_BARE;
                                sb.append(ch);
                            }
                        }
                        break;
                    case ST_BARE:
                        if (ch == '[') {
                            state = ST_CLOSED;
                            i--;
                        } else if (ch == '.') {
                            state = ST_START;
                            sb.append('/');
                        } else {
                            sb.append(ch);
                        }
                        break;
                    case ST_BRACKET:
                    case ST_BRACKET_QUOTED:
                        if (ch == ']') {
                            state = ST_CLOSED;
                            sb.append(']');
                        } else
                            sb.append(ch);
                        break;
                    case ST_BRACKET_INDEX:
                        if (hasNext && ch == '\'' && chNext == ']') {
                            state = ST_CLOSED;
                            i++;
                            sb.append("']");
                        } else
                            sb.append(ch);
                        break;
                    case ST_CLOSED:
                        if (ch == '[') {
                            state = ST_BRACKET;
                            sb.append('[');
                        } else if (ch == '.') {
                            state = ST_START;
                            sb.append("/");
                        } else {
                            state = ST_BARE;
                            sb.append(ch);
                        }
                        break;
                }
            }
            // An unterminated bracket is closed with "]" or "']" to match how it was opened.
            switch (state) {
                case ST_BRACKET:
                case ST_BRACKET_QUOTED:
                    sb.append("]");
                    break;
                case ST_BRACKET_INDEX:
                    sb.append("']");
                    break;
            }

            return sb.toString();
        } else {
            return path;
        }
    }

    /**
     * flag also serves as a token index. With a null value, the token at flag is used, and a blank
     * value right after a "{" token is reported as ValueType.EMPTY_OBJECT.
     */
    public static String resolveValue(JsonReader parser, int flag, String value) {
        if (flag == KIND_NONE) return value;
        if (value == null) value = parser.tokenAt(flag);
        if ("{".equals(parser.tokenAt(flag - 1))
                && StringUtils3.isBlank(value))
            return ValueType.EMPTY_OBJECT;

        return value;
    }

    protected void validateMarkup() throws ConnectorException {
        // The markup must contain the root name, or "json" as the default passed to
        // valueOrDefault; otherwise an exception is thrown.
        if (markup != null && !markup.contains(StringUtils3.valueOrDefault(rootName, "json")))
            throw ErrorMessages.createException("500",
                    "Invalid JSON markup. Expected json, but instead found [{0}].",
                    new Object[]{markup});

        // Clearing markup after a passing check means it is validated once per setMarkup call.
        if (markup != null) markup = null;
    }
}
