package JalraTor;

/**
 * Declares write callbacks, all returning void, through which protocol output is emitted piece by
 * piece: codes with text, headers, messages, warnings, records, columns, blobs, values, lists and
 * flags. Several take a boolean[] flags argument, and since nothing is returned, arrays are the
 * only way an implementation could pass data back.
 */
public interface ProtocolSink {
    void writeCode(int code, String text);

    void writeHeader(String name, int code, String text);

    void writeMessage(int code, String text);

    void writeWarning(int code, String text);

    void writeDetail(int code, String name, String text);

    void writeRecord(String name, int n1, int n2, int n3, int n4, int n5, int n6, int n7, boolean[] flags);

    void writeText(String text);

    void writeBytes(String name, byte[] data);

    void writeLine(String line);

    void writeName(String name);

    void writeColumn(String name, String value, String text, int size, String extra, int count, boolean[] flags);

    void writeTag(String tag);

    void writeBlob(String name, String value, byte[] data, boolean[] flags);

    void writeValue(String name, String value, byte[] data);

    void writeList(String[] values);

    void writeArgs(String name, String first, String second, String[] values, boolean flag);

    void writeEntry(byte[] data, String first, String second, String third, String fourth, String fifth, boolean[] flags);

    void writeFlag(String flag);
}
