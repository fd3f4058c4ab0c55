/*
 * Cursor over rows that moves forward, backward or to an absolute row, reads values by column
 * index (optionally as a given SQL type), and reports metadata, affected-row count and next-page
 * watchers.
 */
package cdata.sql;

public interface IResultSet
{
	boolean previous() throws Exception;
	boolean next() throws Exception;
	boolean absolute(int row) throws Exception;
	void close() throws Exception;
	ColumnInfo[] getMetadata() throws Exception;
	Object getValue(int column) throws Exception;
	Object getValue(int column, int sqlType) throws Exception;
	int getColumnCount();
	int getRowsAffected() throws Exception;
	void addNextPageWatcher(INextPageWatcher npw);
}
