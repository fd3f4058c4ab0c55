/*
 * Declares callbacks through which procedure metadata is pushed to an implementer one item at a
 * time. The items are procedure columns, schemas, tables, catalogs, types, blobs, indexes, keys,
 * nullability, privileges, roles, binary rows, and plain or full entries. Int flags and type codes
 * carry no meaning fixed by the interface.
 */
package JalraTor;

public interface ProcedureMetadataListener
{
	public void addProcedureColumn(String procedureCat, String procedureSchem, String procedureNa, int columnType, String columnName);
	public void addSchema(int catalogName, String schema);
	public void addTable(String schema, int type, String catalog);
	public void addCatalog(int flags, String catalog);
	public void addType(int facets, String name);
	/**
	 * Array arguments here and in addNullable and addBinaryRow are references, so an implementer
	 * that stores one sees later changes the caller makes to it.
	 */
	public void addBlob(int type, String name, int nullability, String definedType, String userType, byte[] constraints);
	public void addProcedure(String name, String schema, String catalogName);
	public void addColumnName(int columnFlag, String catalogName, String schemaName);
	public void addIndex(int scopeFlags, String columnName, int type, String schemaName);
	public void addKey(int columnFlags, String columnName, int dataType, String schemaName);
	public void addNullable(int columnFlag, String catalogName, int type, String schemaName, boolean[] nullBits);
	public void addPrivilege(int typeFlags, String columnName);
	public void addRole(int flags, String roleName);
	public void addBinaryRow(byte[] data, String name, String schemaName, String catalogName, boolean[] flags);
	public void addEntry(String ansiName);
	public void addFullEntry(String catalogName, String schemaName, String canonicalName, String remarks, String defaultValue);
}
