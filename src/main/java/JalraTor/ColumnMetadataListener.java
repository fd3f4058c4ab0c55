/*
 * Declares the callbacks a metadata producer calls to report catalog items one at a time: columns,
 * tables, keys, types, schemas, procedures, foreign and primary keys, plain names, indexes and
 * functions, plus a parameterless flush. Numeric flag and type arguments are plain ints whose
 * meaning is left to the caller and the implementer.
 */
package JalraTor;

/** Interface for a listener to callback into in order to report metadata information
 * such as names.
 */
public interface ColumnMetadataListener
{
	public void addColumnInfo(String catalogName, String schemaName, int flags, String tableName);
	public void addTableInfo(String catalogName, String schemaName, String tableName);
	public void flush();

	public void addKeyInfo(String catalogName, String schemaName, int flags, String tableName);
	public void addTypeInfo(int dataType, String typeName);
	public void addSchemaInfo(String schemaName, String catalogName);
	public void addProcedureInfo(String procedureCatalog, String procedureSchema, String procedureName, String columnName);
	public void addForeignKeyInfo(String pkCatalog, String pkSchema, String pkTable);
	public void addPrimaryKeyInfo(String catalogName, String schemaName, String tableName);
	public void addName(String name);
	public void addIndexInfo(String indexCatalog, String indexSchema, String indexName, String tableName);
	/**
	 * addFunctionInfo is the only callback that carries function details such as language,
	 * version, library file and level.
	 */
	public void addFunctionInfo(int fwFlags, String functionName, int type, String dataType, String language, String version, String libraryFile, int level);
}
