package JalraTor;

/**
 * Receives the column values and index entries of the rows a listing reads.
 */
interface RowEventSink {

    void onColumnValue(String catalog, String schema, String table, int crdType,
                       String column, long columnType, int columnSize, String columnValue,
                       String value3, boolean hasRows);

    void onIndexEntry(String catalog, String schema, String table,
                      String column, int symbolId, int keyPart, String value);
}
