package JalraTor;

/**
 * Receives table, column, blob and name events from a result.
 */
public interface ResultListenerBase {
    void onTableInfo(String tag, String name, String type, String[] fields, boolean readOnly);
    void onTable(String name);
    void onColumn(int index, String name, String type);
    void onBlob(byte[] data, String type, String name, String path, String size, String continuation, boolean[] flags);
    void onNames(String[] names);
}
