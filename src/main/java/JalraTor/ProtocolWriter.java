/*
 * Declares an output sink for log messages, named records, and index-keyed string, null, text and
 * blob values, with finishRow taking an index.
 */
package JalraTor;

public interface ProtocolWriter extends BlobSink {

    void logMessage(String source, int code, String message);

    void writeRecord(String name, String value, boolean flag,
                     long l, String extra);

    void setString(int i, String string);

    void setNull(int i);

    void writeBlob(int i, long l, int length, byte[] data);

    void finishRow(int i);

    void setText(int i, String string);
}
