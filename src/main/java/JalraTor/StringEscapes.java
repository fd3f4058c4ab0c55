package JalraTor;

/**
 * The quoted form of a connection property value, as a connection string holds it: the value
 * between a pair of double quotes, or of single quotes when it contains a double quote. For
 * example "a;b" stands for a;b.
 */
final class StringEscapes {
    private StringEscapes() {
    }

    static boolean isEncoded(String value) {
        if (value == null || value.length() < 2) {
            return false;
        }
        char first = value.charAt(0);
        return (first == '"' || first == '\'') && value.charAt(value.length() - 1) == first;
    }

    static boolean isEscaped(String value) {
        return isEncoded(value);
    }

    /**
     * The value inside the quotes; a value that is not quoted is returned as it is.
     */
    static String decode(String value) {
        return isEncoded(value) ? value.substring(1, value.length() - 1) : value;
    }

    static String unescape(String value) {
        return decode(value);
    }

    static String encode(String value) {
        char quote = value.indexOf('"') < 0 ? '"' : '\'';
        return quote + value + quote;
    }
}
