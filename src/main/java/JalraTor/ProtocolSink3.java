/*
 * Callbacks for raw data, messages with severity, and file listing records.
 */
package JalraTor;

public interface ProtocolSink3 {
    void onData(byte[] data);

    void onMessage(int severity, String text);

    void onRecord(int recordType, String name, int fileSize, String permissions, String owner, String group, int mtime);
}
