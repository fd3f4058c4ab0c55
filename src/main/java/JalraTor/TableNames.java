package JalraTor;

import java.util.Locale;

/**
 * Names of the in-memory tables that statements write to: a "#TEMP" suffix, in any letter case,
 * only marks the table as temporary and is not part of its stored name.
 */
final class TableNames {
    private static final String TEMP_SUFFIX = "#TEMP";

    private TableNames() {
    }

    static String normalize(String name) {
        if (name.toUpperCase(Locale.ROOT).endsWith(TEMP_SUFFIX)) {
            return name.substring(0, name.length() - TEMP_SUFFIX.length());
        }
        return name;
    }
}
