/*
 * Declares the callbacks, on top of those of ValueCallback, through which schema metadata is
 * handed to a receiver one item at a time. Most callbacks carry a catalog or schema string and a
 * table name plus, in differing combinations, arrays of names, type strings, int codes or
 * booleans. The rest report single named entries and their removal, schemas, counts, blobs and
 * codes. None returns a value, so a receiver can only record or act on what it is given.
 */
package JalraTor;

public interface SchemaEventSink extends ValueCallback {

	void onNamedEntry(String catalog, int type, String name);

	void onNamedEntryWithType(String catalog, int type, String name, String val);

	void onRemovedEntry(String catalog, int type, String val);

	void onTable(String catalog, String type, String tableName, String[] names);

	void onTableWithFlags(String catalog, String type, String tableName, boolean hasObjId, int[] idx, String[] names);


	void onIndexedTable(String catalog, String tableName, boolean isphysical, int[] dtypes, String[] types);

	void onDetailedTable(String catalog, String schemaName, String tableName, boolean isphysical, String[] names, String[] typeName, int[] dtypes, String[] types);

	void onRemovedTable(String catalog, String type, boolean isKeepable, int[] dtypes, String[] types);

	void onChangedTable(String catalog, String tableName, boolean hasObjId, int[] dtypes, String[] types);

	void onSizedTable(String catalog, String schemaName, long totalTime, boolean cached, String[] types, int[] alternates, String[] dtypes);

	void onSpecTable(String catalog, String tableName, boolean modified, String[] types, int[] alternates, String[] dtypes);

	void onRemovedSpecTable(String catalog, String tableName, boolean modified, String[] types, int[] alternates, String[] dtypes);

	void onRemovedNamedTable(String catalog, String tableName, String name, boolean modified, int[] alternates, String[] dtypes);

	void onFullTable(String catalog, String tableName, long rows, boolean modified, boolean read, boolean added, String[] dtypes, int[] alternates, String[] types);

	void onColumnSet(String catalog, String tableName, int flags, String name, String typeName, String[] dtypes, String[] types, boolean[] nulls);

	/**
	 * The schema-level callbacks each carry a single string, unlike the table callbacks around
	 * them.
	 */
	void onSchema(String catalog);
	void onDropSchema(String type);

	void onFlagged(String tableName, int encoding, boolean[] signedValues);

	void onCount(String catalog, String tableName, int value);

	/**
	 * The only callback here that carries raw bytes.
	 */
	void onBlob(String catalogName, String name, int type, long defTableId, byte[] value);

	void onCode(String schema, String tableName, int kind, int value, String subtype);
}
