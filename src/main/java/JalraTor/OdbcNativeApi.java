/*
 * Declares calls for executing and describing statements, binding strings, fetching rows into a
 * Processor, closing cursors, freeing handles, reading and writing bytes, and setting connection
 * attributes and transactions. Every method except setAutoCommit reports its status through an
 * int[] errorState argument, and writeBytes also returns an int.
 */
package JalraTor;

interface OdbcNativeApi {
	void executeWithOptions(String statementText, boolean resultsExpected, int maximumRows, Processor processor, int[] errorState);
	void executeQuery(String statementText, boolean resultsExpected, Processor processor, int[] errorState);
	void describeColumns(String statementText, Processor processor, int[] errorState);
	void closeCursor(String cursorId, int[] errorState);
	void bindStrings(String values, String[] types, int[] errorState);
	void fetchRows(String cursorId, int columnCount, int rowsFetched, Processor processor, String[] sizes, int[] errorState);
	void freeHandle(String handleId, int[] errorState);
	int writeBytes(String handle, long column, int chunkSize, byte[] writeBuffer, int[] errorState);
	void readBytes(String handle, byte[] outputBuffer, long column, int[] errorState);
	void setAttribute(String connectionId, String valueString, int valueInt, int[] errorState);
	void endTransaction(String connectionId, int[] errorState);
	void setAutoCommit(Buffer connectionId, boolean valueInt);
}
