package JalraTor;

import cdata.sql.RebuildOptions;

/**
 * Brings an identifier to the case in which the database stores identifiers.
 */
public final class IdentifierQuoter {
    private IdentifierQuoter() {
    }

    public static String normalize(String identifier, RebuildOptions options) {
        if (StringUtils3.isNullOrEmpty(identifier) || options == null) {
            return identifier;
        }
        if (options.getStoresUpperCaseIdentifiers()) {
            return identifier.trim().toUpperCase();
        }
        if (options.getStoresLowercaseIdentifiers()) {
            return identifier.trim().toLowerCase();
        }
        return identifier;
    }
}
