/*
 * Callback interface of eight methods through which an implementer receives table starts, column
 * definitions, index and foreign key entries, named values and completions, and blob values and
 * updates, each identified by an id and, for most, a name.
 */
package JalraTor;

public interface RowHandler
{
    void onTableBegin(int id, String name);

    void onColumnDefined(int id, String name, int type, String typeName, String schema, String table, String column, boolean flag, byte[] data, String text, int size);

    void onIndexEntry(String name, int id, int position, String value);

    void onForeignKeyEntry(String name, int id, int position, String value);

    void onNamedValue(String name, int id, String value);

    void onBlobValue(String name, int id, byte[] data, String schema, String table, String column, boolean[] flags);

    void onNamedDone(String name, int id, String value);

    void onBlobUpdate(String name, int id, byte[] data, String schema, String table, String column, boolean[] flags);
}
