/*
 * Receives warnings and byte buffers tagged with field name, MIME type and encoding.
 */
package JalraTor;

public interface BlobSink {

    void reportWarning(String message);

    void transferBytes(byte[] buffer, String fieldName, String mimeType,
            String encoding, boolean[] cancelFlag);

}
