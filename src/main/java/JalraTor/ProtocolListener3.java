/*
 * Callbacks for channel messages, raw data and file listing records.
 */
package JalraTor;

public interface ProtocolListener3 {
    void onMessage(int channelId, String message);

    void onData(byte[] data);

    void onRecord(int type, String path, int length, String mode, String user, String group, int mtime);
}
