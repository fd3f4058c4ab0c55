package JalraTor;

/**
 * Declares callbacks for a response: event logging, index-keyed flags, names, values, labels,
 * blobs and removals, plus named properties, a title and a raw block read.
 */
public interface ResponseHandler {

    void logEvent(String source, int code, String message);

    void setFlag(int i);

    void setNameAt(int i, String string);

    void putProperty(String name, String value);

    void setValueAt(int i, String string, int value);

    void setLabel(int i, String string);

    void readBlock(byte[] bytes, String first,
                   String second, String third, boolean[] bools);

    void setTitle(String string);

    void removeAt(int i);

    void writeBlobFlagged(int i, long l, int size, byte[] buf, boolean bool);
}
