package cdata.sql;

/**
 * Extension adding support for more data types.
 */
public interface IDataTypeExtension {
	/**
	 * Sets the data source type.
	 *
	 * @param type The data source type.
	 */
	void setPlatform(String type);

	/**
	 * Gets an array of data types that the extension supports for the current data source.
	 *
	 * @return Array of DataTypeInfo objects
	 */
	DataTypeInfo[] getSupportedDataTypes();

	/**
	 * Gets the data type name for the given column.
	 *
	 * @param column The current column.
	 * @return The data type name for the column.
	 */
	String getDataTypeName(ColumnInfo column);

	/**
	 * Indicates whether the extension can convert data into the specified data type.
	 *
	 * @param column         The current column.
	 * @param destDataType the data type in which the column needs to be converted into.
	 * @return True if the extension can convert data of the specified column into the given destination data type; otherwise, false.
	 */
	boolean canConvertTo(ColumnInfo column, int destDataType);

	/**
	 * Converts the data into the specified data type.
	 *
	 * @param value          The value that needs to be converted.
	 * @param column         The current column.
	 * @param destDataType The data type in which the column needs to be converted into.
	 * @return The value converted into the destination data type.
	 */
	Object convertTo(Object value, ColumnInfo column, int destDataType);
}
