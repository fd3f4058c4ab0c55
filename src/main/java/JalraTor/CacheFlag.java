package JalraTor;

/**
 * Bits a metadata cache reports through getRowCount().
 */
public final class CacheFlag {
    public static final long DEFAULT = 0L;
    /** The cache may be read without taking the entry lock first. */
    public static final long ENABLED = 1L;
    public static final long ROW_COUNT = ENABLED;

    private CacheFlag() {
    }
}
