/*
 * Declares the callbacks through which metadata rows are handed to a receiver: beginRows with a
 * count and endRows, add methods per kind of row (tables, columns, schemas, procedures, functions,
 * type info, version columns), indexed setters for names, and flush.
 */
package JalraTor;

public interface MetaDataSink {
    void flush();

    void setIndexName(int index, String name);

    void endRows();

    void beginRows(int count);

    void setFunctionName(int index, String name);

    void addIndexEntry(int index, String name, String value, boolean flag);

    void addSchema(String schema, String catalog, boolean[] nullFlags);

    /**
     * Size and scale arrive here as strings, unlike the long size taken by addUdtColumn and
     * addVersionColumn.
     */
    void addColumn(String catalog, String schema, String table, String column, int type, String typeName, String size, String scale, String remarks, String defaultValue);

    void addUdtColumn(int index, String catalog, String schema, String table, String column, String[] values, String typeName, long size, boolean[] nullFlags);

    void addTable(String name);

    void addBlobColumn(byte[] data, String catalog, String schema, String table, boolean[] nullFlags);

    void addFunction(String catalog, String schema, String name, int type, String remarks);

    void addProcedure(String catalog, String schema, String name, String remarks, boolean[] nullFlags);

    void addVersionColumn(int scope, String name, String typeName, long size, int type, byte[] data, boolean[] nullFlags);

    void addTypeInfo(String name, int type, String text);

    void setTableType(int index, String type);

    void setKeyName(int index, String name);
}
