package JalraTor;

/**
 * Tests on the behavior flags a page provider runs with: the flags of the command that asked for
 * the pages. Flag 2 (schema only) is QueryKind.SCHEMA_ONLY; flag 4 asks for the key and schema
 * details of the columns; flag 8 asks for the first row alone; flag 16 reads the rows once, in
 * order, so no page is kept for moving back.
 */
public class PagingModes {
    public static final int KEY_INFO = 4;
    public static final int SINGLE_ROW = 8;
    public static final int SEQUENTIAL_ACCESS = 16;

    public static boolean needsSchema(int behavior) {
        return (behavior & KEY_INFO) != 0;
    }

    /**
     * A single-row run fetches a page of one row.
     */
    public static boolean isFixed(int behavior) {
        return isSingleRow(behavior);
    }

    public static boolean isSingleRow(int behavior) {
        return (behavior & SINGLE_ROW) != 0;
    }

    public static boolean isCachingEnabled(int behavior) {
        return (behavior & SEQUENTIAL_ACCESS) == 0;
    }
}
