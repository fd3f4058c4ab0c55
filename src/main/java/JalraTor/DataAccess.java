package JalraTor;

import cdata.sql.SqlColumn;
import cdata.sql.SqlColumnDefinition;
import cdata.sql.SqlCrossApply;

/**
 * Reads the rows that one CROSS APPLY table-valued function makes of the current row of the
 * query's result: rows are read with next, and reset starts over, optionally from a new source
 * value.
 */
interface DataAccess {
	void reset(boolean reload) throws Exception;

	boolean next() throws Exception;

	/**
	 * The value of the named column in the current row.
	 */
	String getValue(String columnName) throws Exception;

	SqlColumnDefinition getColumnDefinition(SqlColumn column);

	/**
	 * Whether this reader reads the rows of the given apply.
	 */
	boolean matches(SqlCrossApply apply);
}
