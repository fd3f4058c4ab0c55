/*
 * Write-side session contract that extends SessionBase. It declares operations to create tables,
 * indexes and procedures, add columns, set session and column values, set a per-statement query
 * timeout, and write binary data either as a blob tied to a table and column or as a raw byte run.
 * Each method returns void, so an implementation reports failure only by throwing unchecked
 * exceptions.
 */
package JalraTor;

public interface DataWriter2 extends SessionBase
{
  void createTable(String catalog, String schema, String name, String type, String path, int flags, String file, String[] primaryKeys, String options, int columnCount);

  void setSessionValue(int type, String value);

  void addColumn(int column, String catalog, String schema, String table, String name, String comment, int length, String dataType, long typeName, String scale,
    boolean[] radix);

  void createIndex(int table, String[] columns, String catalog, String schema, String name, String file);

  /**
   * Pairs a timeout with a specific SQL text rather than setting one value for the whole session.
   */
  void setQueryTimeout(String sql, int timeout);

  void writeBlob(int column, String mapType, String udtName, String tableName, String columnName, String catalog, long value, byte[] buffer);

	void createProcedure(String catalog, String schema, String name, String type, boolean[] columnTypes, String[] columnLengths, boolean[] columnRequired, int[] columnDependency, String[] params);

  /**
   * The length parameter is passed separately from the buffer, so it can describe how much of the
   * buffer the implementation should treat as data.
   */
  void writeBytes(int column, byte[] buffer, int length, String udtName);

  void setColumnValue(int column, String udtName, String index);
}
