package JalraTor;

/**
 * Declares writes against a store where every method takes a string key as its first argument.
 * They cover single entries and numbers, blobs, boolean and flag arrays, index and table
 * descriptions, and removal, clearing, deletion or renaming of entries. No behaviour is defined
 * here.
 */
public interface MetadataWriter3 {
    void writeBoolColumn(String key, int size, boolean[] values);
    void writeIndex(String key, int version, String name, int[] keys, String[] directions, String[] nullOrders, String[] collation);
    void writeStringAt(String key, int index, String value);
    void writeEntry(String key, String value);
    void writeBlob(String key, String entryName, byte[] data);
    void removeEntry(String key, String value);
    /**
     * Has the same parameter list as writeEncryptedBlob: key, value and name strings, a byte array
     * and a boolean array.
     */
    void writeSecureBlob(String key, String value, String name, byte[] entry, boolean[] ivAndData);
    void writeEncryptedBlob(String key, String value, String name, byte[] entry, boolean[] ivAndData);
    void writeKeyedBlob(String key, String value, String name, byte[] entry);
    void clearEntry(String key, String value);
    void deleteEntry(String key, String value);
    void writeFlagArray(String key, String value, boolean[] bytes);
    void renameEntry(String key, String value);
    void writeTyped(String key, int index, String value1, String value2);
    void writeTable(String key, String schemaName, String tableName, String description1, String description2, boolean[] flag1, boolean[] flag2, String[] values1, String values2);
    void writeIndexFlags(String key, int version, String name, int[] indexes, boolean[] flags);
    void writeNumber(String key, String entryName, int entry);
}
