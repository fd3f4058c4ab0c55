/*
 * String-keyed storage of RowStateHandler values, with get, put, remove and clear.
 */
package JalraTor;

public interface ObjectStore {
    void clear();

    RowStateHandler get(String key);

    void put(String key, RowStateHandler rowStateHandler);

    void remove(String key);
}
