/*
 * Declares callbacks through which response data is reported: status, row count, paging range,
 * results, messages and warnings, parameters and properties, and metadata on tables, indexes and
 * columns, plus blob and binary data. Each value arrives as its own call; the interface itself
 * fixes no call order.
 */
package JalraTor;

/**
 * A sink for response data
 *
 */
public interface MetadataSink2 {
	void setStatus(int result);

	void setRowCount(int rowCount);

	void setRange(int offset, long startOfNextPage, long pageStart, int pageSize);

	void setFlags(int __flags, int __columnOffset, boolean[] server_included);

	void addResult(String name, String value, String type, String unit);

	void addMessage(int category, String message);

	void addWarning(String message);

	void addParameter(String name, String internalValue);

	void addProperty(String name, String value);

	void addIndex(int type, String table, String column, long cardinality, String order, String filter, String name);

	void addTable(String catalog, String schema, String table, long rowCount, String type, String properties, String bestRowId,
			String remarks, String omitColumns, boolean exactResult, boolean fast);

	void addColumnInfo(int ordinal, String name, String value);

	void addBlob(int columnIndex, long rowIndex, int size, byte[] buf);

	void addBinary(byte[] buf, String scrambledXML, String sourceMethod, String database, boolean[] filtered);

	void setOption(String name, String value);
}
