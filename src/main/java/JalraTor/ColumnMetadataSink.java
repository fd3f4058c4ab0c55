/*
 * Declares callbacks that receive metadata results: indexed setters for catalog, schema and table
 * names, and add methods that each carry the fields of one entry of a kind such as a table,
 * column, key or privilege, or a remark.
 */
package JalraTor;

public interface ColumnMetadataSink
{
    void setCatalogAt(int index, String value);
    void addTableEntry(String tableName, int tableType, String description);
    void setSchemaAt(int index, String value);
    void setTableAt(int index, String value);
    void addTypeEntry(String typeName, int typeId);
    void addColumnEntry(int tableId, String columnName, String typeName);
    void addProcedureEntry(String funcName, int catId, String desc, int req, String rol, int[] ids);
    void addIndexEntry(String columnName, int ordinalPos, String descending, int type, String steamsId);
    void addKeyEntry(String tableName, int keySeq, String pkName, int updateRule, String fkName, int deleteRule, int deferrability);
    void addPrivilegeEntry(byte[] oldstate, String who, String grantor, String columnName, boolean[] hasGrantor);
    void addRemark(String remark);
}
