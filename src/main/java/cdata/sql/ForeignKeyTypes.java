package cdata.sql;

/**
 * Constants.
 */
public class ForeignKeyTypes {
    /**
     * Gets all foreign keys referenced by the specified table.
     */
    public static final int IMPORT_KEY = 1;

    /**
     * Gets all foreign keys that may reference a key in the specified table.
     */
    public static final int EXPORT_KEY = 2;
}
