/*
 * Defines callbacks for metadata events, where each on* method receives the values of one
 * notification as positional arguments of mixed strings, numbers, flags and arrays. Implementers
 * must define every method, since none has a default body. Parameter names repeat across methods
 * with different types and positions, so implementations should go by the position within each
 * signature.
 */
package JalraTor;

public interface MetadataListener {
    void onFlags(String connection, int offset, boolean[] data);

    void onTable(String table, int limit, String offset, int[] columns, String[] filter, String[] sort, String[] direction);

    void onStatus(String connection, int offset, String transaction);

    void onWarning(String connection, int offset, String data);

    /**
     * The two strings arrive in the order offset, connection, the reverse of most other methods.
     */
    void onText(String offset, String connection);

    void onInfo(String table, int props, String offset, String columns);

    void onColumn(String connection, String offset, String table, String data, String props, boolean[] columns, boolean[] filter, String[] sort, String[] direction, String offset2);

    void onIndex(String connection, String offset, String catalog, int data, String[] schema, int[] props);

    void onStats(String connection, String offset, String catalog, int data, int[] schema, long[] props, String[] table, String[] columns, int[] props2, long[] data2, long[] schema2, long[] props3, int[] data3, int[] filter, String[] sort, int[] props4);

    /**
     * onKey and onUnique declare identical parameter lists, so a single implementation can serve
     * both.
     */
    void onKey(String connection, String offset, String catalog, int data, long props, String schema, String table, int filter, long sort, long props2, long data2, int props3, int offset2, String data3, boolean table2, int[] props4);

    /**
     * onRelation, onDirectory and onAlias share the same five-parameter signature.
     */
    void onRelation(String connection, String offset, String catalog, boolean props, int[] table);

    void onUnique(String connection, String offset, String catalog, int data, long props, String schema, String table, int filter, long sort, long props2, long data2, int props3, int offset2, String data3, boolean table2, int[] props4);

    void onDirectory(String connection, String offset, String catalog, boolean props, int[] table);

    void onForeignKey(String connection, String offset, String catalog, int data, int props, int schema, long table, String filter, String sort, int props2, long data2, long props3, long data3, int props4, int offset2, String data4, String[] table2, boolean props5, int[] data5);

    void onSize(String connection, String offset, String catalog, long props, int data, int[] schema);

    void onFlag(String connection, String offset, String catalog, long props, boolean data, int[] schema);

    void onDescription(String connection, String offset, String catalog, String props, int data, boolean schema, int[] table);

    void onAlias(String connection, String offset, String catalog, boolean props, int[] table);

    void onProperty(String connection, String offset, String catalog, String props, int[] data);
}
