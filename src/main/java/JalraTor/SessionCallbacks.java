/*
 * Callback interface, extending BlobSink, for a session's notices, warnings, messages, events,
 * progress, results, rows, records, counts and data blocks.
 */
package JalraTor;

public interface SessionCallbacks extends BlobSink {
    void onNotice(int code, String message);
    void onEvent(String name, int code, String value);
    void onWarning(int code, String message);
    void onProgress(int value);
    void onMessage(int code, String message);
    void onResult(String name, String value);
    void onDetail(int code, String name, String value);
    void onFlags(String name, boolean[] flags);
    void onRecord(String id, String name, String type, String path, String text, boolean flag);
    void onRow(String name, int index, String value);
    void onCount(int count);
    void onBlock(int id, long offset, int length, byte[] data);
}
