/*
 * Base for handlers that each serve one table: subclasses report readiness and column
 * compatibility, create a handler bound to a table and contexts through forTable, and read values
 * by service name and status row. open, close and the status-row hooks default to doing nothing,
 * with queryStatus returning null. Static helpers give subclasses a name-based column comparison,
 * a comma-joined column list and a single-row query over an IDataAccess.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.IDataAccess;
import cdata.sql.IDataStatement;
import cdata.sql.IResultSet;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SQLQuery;
import cdata.sql.SqlParser;
import cdata.sql.SqlReplicateStatement;
import cdata.sql.SqlTable;

abstract class TableHandler {

	/**
	* True when the handler is ready.
	*/
	public abstract boolean isReady();

	/**
	* Verifies if the provided columns match this handler.
	*/
	public abstract boolean matchesColumns(ColumnInfo[] columns);

	public abstract TableHandler forTable(ConnectionContext context, IDataAccess parentAccess, SqlTable table, ReplicateContext replicateContext);

	public abstract Object readValue(String service, StatusRow status) throws Exception;

		
	/**
	* Opens the table
	*/
	public void open() throws Exception {}
	
	/**
	* Closes the table
	*/
	public void close() throws Exception {}

	public StatusRow queryStatus(SqlReplicateStatement parserSnapshot, String fileTime, String key) throws Exception {
		return null;
	}
	
	public void insertStatus(StatusRow status) throws Exception {}
	
	public void release(StatusRow status) throws Exception {}
	
	/**
	 * Only the lengths are compared directly; then each name in columns2 must pass hasColumn on a
	 * CachedColumns built from columns1, so names are not matched position by position.
	 */
	protected static boolean sameColumns(ColumnInfo[] columns1, ColumnInfo[] columns2) {

		if (columns1.length != columns2.length)
			return false;

		CachedColumns nameList = new CachedColumns(columns1);
		for (int i = 0; i < columns1.length; i++) {
			if (!nameList.hasColumn(columns2[i].getColumnName()))
				return false;
		}

		return true;
	}

	/**
	 * Names are joined with ", ": columns Id and Name give "Id, Name", and an empty array gives
	 * "".
	 */
	protected static String joinColumnNames(ColumnInfo[] columns) {
		StringBuilder s = new StringBuilder();
		for (ColumnInfo col : columns) {
			if (s.length() > 0)
				s.append(", ");
			s.append(col.getColumnName());
		}
		return s.toString();
	}

	/**
	 * Returns the values of the single row the query yields, sized from the result metadata, or
	 * null when it yields none.
	 */
	protected static Object[] queryOne(IDataAccess conn, String sql, QueryParameterCollection parameters) throws Exception {

		IDataStatement stmt = null;
		IResultSet rs = null;
		
		try {
			stmt = conn.createStatement(new SQLQuery(SqlParser.Parse(sql), 1));
			rs = conn.executeQuery(stmt, parameters, 0);

			if (rs.next()) {

				Object[] row = new Object[rs.getMetadata().length];
				for (int i = 0; i < row.length; i++)
					row[i] = rs.getValue(i);

				// A second row is read only to enforce the one-row rule; its presence raises an
				// exception instead of returning the first row.
				if (rs.next())
					throw new Exception("More than one record retrieved from Server.");

				return row;
			}

			return null;
		}
		finally {
			// Result set is closed before the statement, and close errors are swallowed so they
			// cannot replace the returned row or the exception already in flight.
			if (rs != null) {
				try { rs.close(); } catch (Exception e) { }
			}
			if (stmt != null) {
				try { stmt.close(); } catch (Exception e) { }
			}
		}
	}
}
