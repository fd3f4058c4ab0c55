package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.IResultSet;

import java.util.List;

/**
 * The rows that a recursive query has produced so far, which its next pass reads.
 */
public interface Variable extends IResultSet {
	boolean isEmpty();

	void addRows(List<ValueList> rows);

	/**
	 * Marks that the next read starts a new pass of the recursion.
	 */
	void restart();

	void setColumns(ColumnInfo[] columns);
}
