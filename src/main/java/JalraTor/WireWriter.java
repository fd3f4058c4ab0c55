/*
 * Declares the calls a structured protocol writer accepts, from single codes, lengths and labels
 * through key/value pairs and triples to records, blobs and long blocks with payload bytes; the
 * encoding of each is left to implementations.
 */
package JalraTor;

/**
 * Dispatch interface for structured protocol writing.
 */
public interface WireWriter {

    void writeCodeText(int code, String statusText);

    void writeNamedCount(String name, int count, String unit);

    void writeIndexedText(int id, String text);

    void writeCode(int tag);

    void writeStatusText(int code, String message);

    void writePair(String key, String value);

    void writeTriple(int code, String key, String value);

    void writeFlagged(String name, boolean[] flags);

    void writeRecord(String tag, String label, String value, String version, String text, boolean flag);

    void writeBlob(byte[] data, String label, String version, String text, boolean[] flags);

    void writeLabel(String label);

    void writeLength(int length);

    void writeNamedIndex(String name, int id, String code);

    void writeLongBlock(int code, long flag, int index, byte[] payload);
}
