package JalraTor;

/**
 * Receives result-set output as void callbacks: a status, a count, column descriptions, rows and
 * raw data chunks.
 */
public interface ResultSetSink {
    void writeStatus(int code, boolean[] flags);

    void writeCount(int count);

    void writeColumn(String name, int first, int second, String text, boolean[] flags);

    void writeRow(String[] values, boolean[] flags);

    void writeData(byte[] data, String name, long offset, int length);
}
