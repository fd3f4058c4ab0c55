package JalraTor;

/**
 * Receives column, index and blob data events while records are read.
 */
public interface RecordSink {
    void onColumnFlags(int index, boolean[] flags);
    void onColumnCount(int count);
    void onIndexRow(String uri, int offset, int size, String name, boolean[] asc);
    void onNames(String[] names, boolean[] hasTable);
    void onBlock(byte[] data, String uri, long offset, int length);
}
