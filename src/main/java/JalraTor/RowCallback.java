/*
 * Callback that receives a count with an index, and string values by index.
 */
package JalraTor;

public interface RowCallback {
    void onCount(long count, int index);

    void onValue(int index, String value);
}
