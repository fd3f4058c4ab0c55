/*
 * Adds one callback to ParameterSink2 that reports status details for a file.
 */
package JalraTor;

public interface EncryptionEventListener extends ParameterSink2 {
    void onFileStatus(String id, String name, int kind, long offset, long length, long timestamp, String text, String detail, String extra, int flags);
}
