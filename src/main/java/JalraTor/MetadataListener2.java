/*
 * Callback contract for metadata change notices, mostly keyed by table name. It covers table begin
 * and end, column add and update, drop, rename, truncate, index creation, reference add and
 * remove, and values. Every method returns void, so a listener can observe a change but not refuse
 * it.
 */
package JalraTor;

/**
 * MetadataListener2 is an interface for watching as Metadata changes.
 */

public interface MetadataListener2 {

	public void beginTable(String tablename);
	public void endTable(String tablename);
	public void addColumn(String tablename,String columnname,String datatype,boolean isMetadata);
	public void dropTable(String tablename);
	public void setValue(int field, String value);
	public void setValues(String tablename, String values[]);
	public void renameTable(String tablename);
	public void truncateTable(String tablename);
	public void createIndex(String tableName);
	public void addReference(String tableName, String referenceName);
	public void updateColumn(String tableName, String columnName, String dataType, boolean isReadOnly);
	public void removeReference(String tableName, String referenceName);
}
