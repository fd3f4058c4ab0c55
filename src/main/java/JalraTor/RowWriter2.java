/*
 * Receiver for row output as calls: records per table, blocks opened and closed with a column
 * count, fields, labels, text and byte data. Nothing is returned to the caller.
 */
package JalraTor;

public interface RowWriter2 {

	void writeRecord(String tableName, int colCount, String row);
	void beginBlock(int colCount);
	void writeField(int colCount, String columnName);
	void writeLabel(int colCount, String aliasedName);
	void writeBytes(byte[] rows, String columnName, String column2, String column3, boolean[] scrollable);
	void writeText(String rows);
	void endBlock(int colCount);
	void writeBinary(int pagesize, long row, int colCount, byte[] rows);

}
