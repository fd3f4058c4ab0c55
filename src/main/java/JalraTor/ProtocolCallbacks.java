/*
 * Declares the callbacks through which a protocol reader hands over what it parses, one method for
 * each kind of result. The kinds are table and procedure descriptions, table status, column values
 * and flags, catalog and row descriptions, notices, server information, binary and blob data,
 * plain messages, schemas, key-value pairs, statement batches and raw results. An implementer
 * receives each result as plain arguments and arrays, with no return value expected.
 */
package JalraTor;

public interface ProtocolCallbacks
{

    void onTableDescription(String catalog, String schema, String name, int count, int[] types, boolean[] flags, int[] sizes, String[] names);

    void onProcedureDescription(String catalog, String schema, String name, String text, String kind, boolean[] flags, String[] names, boolean[] options, int[] types, String[] values);

    void onTableStatus(String name, String status, int code);

    void onColumnInfo(String name, int index, String value);

    void onFlagUpdate(String name, int index, boolean[] flags);

    void onStringValue(String name, int index, String value);

    void onCatalog(String name, String schema, String table, String column, String type, String comment, int size, String defaultValue, String[] options, String extra, int flags);

    void onRowDescription(String name, int index, String catalog, String schema, String table, String column, String type, int size, String defaultValue, long length, String extra, boolean[] flags);

    void onNotice(String name, int code, String message);

    void onServerInfo(String name, int code, String version, String info);

    void onBinaryData(String name, int index, byte[] data, int length, String type);

    void onMessage(String message);

    void onBlobRecord(String name, byte[] data, String type, String format, String source, boolean[] flags);

    void onSchema(String catalog, String schema, String table, int[] types, String[] names, String[] typeNames, String[] defaults);

    void onPair(String key, String value);

    void onBatch(String name, int count, String[] statements, String catalog, String schema, String table, String text);

    void onRawResult(String name, int index, String catalog, String schema, String table, String column, String type, long length, byte[] data);

}
