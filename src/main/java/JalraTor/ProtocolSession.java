/*
 * Declares the operations a protocol session adds on top of SessionBase. These cover starting a
 * transfer, setting indexed values at session, local, global or user level, and declaring tables
 * and columns. They also cover fetching rows, ending batches, closing cursors, running inserts,
 * writing data blocks and setting auto-commit.
 */
package JalraTor;

public interface ProtocolSession extends SessionBase {
	public void beginTransfer(String transferType, int direction, String columnList);
	/**
	 * The session, local, global and user setters all take the same (int index, String value) pair
	 * and differ only in the level they name.
	 */
	public void setSessionValue(int paramIndex, String paramValue);
	public void setLocalValue(int paramIndex, String paramValue);
	public void clearPending();
	public void setGlobalValue(int paramIndex, String paramValue);
	public void setUserValue(int paramIndex, String paramValue);
	public void declareTable(String dbName, String tableName, String objectName,
							   String objectType, int objectId, String createSql,
							   String engineInfo, String charSet, String collation,
							   String commentText);
	/**
	 * declareColumn takes the same dbName, tableName, objectName and objectId parameters as
	 * declareTable, plus the column name.
	 */
	public void declareColumn(String dbName, String tableName, String objectName,
							   int objectId, String columnName);
	public void fetchRows(String columnList, String placeholders, boolean[] nullFlags);
	public void fetchRowsFiltered(String schemaName, String whereClause,
								   String orderClause, String cursorStatus, boolean[] sensitivity);
	public void endBatch();
	public void closeCursor(int cursorId);
	public void executeInsert(int cursorId, String catalogName, String cursorName,
							   String warnings, String statementId, String[] parameters,
							   String sqlText, long rowCount, boolean[] executionFlags);
	public void writeBlock(int paramIndex, String catalogName, String cursorName,
							long blockOffset, int dataLengthHint, byte[] rawData,
							boolean[] writeFlags);
	public void setAutoCommit(int paramIndex, String catalogName, String cursorName,
							   boolean autoCommitFlag);
}
