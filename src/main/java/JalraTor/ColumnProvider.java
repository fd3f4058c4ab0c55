package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.IResultSet;

/**
 * One output column of a table-valued function's result: its metadata, and how its value is read
 * from the row the function produced, either as a native value or as text to convert.
 */
interface ColumnProvider {
	/**
	 * True when readValue gives the value itself; false when readString gives text to convert.
	 */
	boolean hasNativeValue();

	Object readValue(IResultSet resultSet, int dataType) throws Exception;

	String readString(IResultSet resultSet) throws Exception;

	ColumnInfo getColumnInfo() throws Exception;
}
