/*
 * Callback interface with seventeen abstract methods through which catalog items arrive one by
 * one: tables with their data and a finish signal, views, columns, blob columns, keys, indexes,
 * sequences, procedures and their parameters, plus names, types and entries set by numeric id.
 */
package JalraTor;

public interface SshEventListener  {

	public abstract void setKeyName(int keyId, String name);

	public abstract void addEntry(String catalog, int seq, String value);

	public abstract void setTableType(int tableId, String tableType);

	public abstract void setIndexName(int tableId, String indexName);

	public abstract void setEntry(int tableId, String key, String value);

	public abstract void addTable(String table);

	public abstract void addData(String table, byte[] keyIndexData);

	public abstract void finishTable(String table);

	public abstract void addView(String view);

	/**
	 * foundList is an array, so an implementation can write flags back that the caller then sees.
	 */
	public abstract void addColumn(String index, String name, byte[] data, boolean foundList[]);

	public abstract void addSequence(String sequence);

	public abstract void addParameter(String procedureId, String columnId, byte[] data, boolean foundList[]);

	public abstract void addKey(String index, String key, byte[] data);

	public abstract void addNames(String precision[]);

	public abstract void addProcedure(String procedureId, String procedureName, String type, String result[], boolean returnsTable);

	public abstract void addBlobColumn(byte[] data, String catalog, String index, String name, String dataType, String data2, boolean foundList[]);

	public abstract void addIndex(String indexName);

}
