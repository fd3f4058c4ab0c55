package JalraTor;

/**
 * Tests on the execution mode flags of a statement. Mode 2 runs a query for its schema only: the
 * columns are described and no rows are read. Flag 16 reads the rows in sequence, the mode that
 * block fetches run with.
 */
public class QueryKind {
    public static final int SCHEMA_ONLY = 2;
    public static final int SEQUENTIAL = 16;

    public static boolean isSchemaOnly(int executionMode) {
        return (executionMode & SCHEMA_ONLY) != 0;
    }

    /**
     * A schema-only run reads no rows, so its parameters need no values.
     */
    public static boolean skipsParameterBinding(int executionMode) {
        return isSchemaOnly(executionMode);
    }

    /**
     * A single-row run whose limit the source may take as its own.
     */
    public static boolean isPushdownLimit(int executionMode) {
        return PagingModes.isSingleRow(executionMode);
    }

    public static boolean isSupported(int executionMode) {
        return (executionMode & SEQUENTIAL) != 0;
    }
}
