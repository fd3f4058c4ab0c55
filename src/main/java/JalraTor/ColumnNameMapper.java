package JalraTor;

/**
 * Escapes names that the statement builders wrap in quote characters of their own.
 */
class ColumnNameMapper {

    /**
     * Doubles each closing quote in the name so that it stays inside the quotes the caller adds;
     * when the two quotes differ, an opening quote needs no escape.
     */
    public static String escapeIdentifier(String name, String openQuote, String closeQuote) {
        if (name == null || closeQuote == null || closeQuote.length() == 0) {
            return name;
        }
        return name.replace(closeQuote, closeQuote + closeQuote);
    }

    public static String escape(String name) {
        return escapeIdentifier(name, "[", "]");
    }
}
