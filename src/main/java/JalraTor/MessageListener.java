/*
 * Takes output one item per call: a code with its value, a column's catalog metadata, one column
 * of an index, a table's key columns, a foreign key column with its rules, or a comment. The shown
 * code sets no order for these calls.
 */
package JalraTor;

public interface MessageListener
{
	public abstract void writeValue(int code, String value);

	public abstract void writeColumn(String catalog, String schema, String table, String column, String typeName, String defaultValue, String description, int dataType, int size);

	public abstract void writeIndex(String catalog, String schema, String table, boolean unique, String indexName, int position, String column);

	public abstract void writeKeys(String schema, String table, String[] columns);

	public abstract void writeForeignKey(String schema, String table, String column, int position, String referencedTable, int keySequence, String referencedColumn, String updateRule, String deleteRule, boolean deferrable);

	public abstract void writeComment(String comment);
}
