package JalraTor;

/**
 * Store of RowStateHandler entries keyed by string.
 */
public interface ObjectStore {
    void clear();

    RowStateHandler get(String str);

    void put(String str, RowStateHandler rowStateHandler);

    void remove(String str);
}
