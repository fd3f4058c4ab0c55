/*
 * Declares a set of output callbacks, each taking the values for one kind of metadata record as
 * plain arguments and returning nothing. The implementing class decides where and how the data is
 * written. The interface itself sets no order of calls, holds no shared state, and ties no array
 * argument's length to any other argument.
 */
package JalraTor;

public interface MetadataWriter {


	void writeText(String s);

	void writeData(int rowCount, byte[] cols, int dataTypes, String tableName);

	void writeRow(int iteration, String currentRow);

	/**
	 * This is the only method declared with an explicit public modifier, which in an interface
	 * changes nothing about its visibility.
	 */
	public void writeHeader(byte[] managementInfo, String productName, String deviceName, String versionNumber, boolean[] incremental);

	void writeField(int currentRow, String fileName, String columnName);

	void writeList(int colCount, String[] resultSet, String tableCatalog, String tableSchema, String tableName, String filterEnabled);

	void writeBinary(int row, String idx, String tableCatalog, String tableSchema, String tableName,
						   String quoteString, long fileLength, byte[] data);

	void writeParameter(int parameterCount, String parameterName, String name, String colType,
			   String sqlDataType, String sqlDatetimeSub, int dataType, String remarks, long precision, String exportedKeys, boolean[] arrangement);

	void writeKey(String pkCatalog, String pkSchema, String pkTable, String pkName, String fkCatalog,
						   int keyNameLength, String columnNameSize, String[] fkNameLength, String upperCasePos, int keySeq);

	void writeType(String tableType, int ordinal);

	void writeColumns(String tableName, String tableType, String markup, String currentCollation, boolean[] isNull, String[] defaultValue,
						 boolean[] requireSQLQuoteForLikeClause, int[] valueType, String[] mapName);
}
