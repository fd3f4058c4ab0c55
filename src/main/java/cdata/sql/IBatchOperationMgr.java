package cdata.sql;

/**
 * Batch Operation Manager interface.
 */
public interface IBatchOperationMgr {
	/**
	 * Adds a query to batch for bulk processing.
	 *
	 * @param stmt IDataStatement object representing a statement
	 * @param query SqlParser object representing a query
	 * @throws Exception
	 */
	void addBatch(IDataStatement stmt, SqlParser query) throws Exception;

	/**
	 * Adds a query to batch for bulk processing.
	 *
	 * @param stmt IDataStatement object representing a statement
	 * @param query SqlParser object representing a query
	 * @param parameterizedValues QueryParameterCollection object
	 * @throws Exception
	 */
	void addBatch(IDataStatement stmt, SqlParser query, QueryParameterCollection parameterizedValues) throws Exception;

	/**
	 * Clears all queries from batch.
	 *
	 * @throws Exception
	 */
	void clearBatch() throws Exception;

	/**
	 * Executes queries in batch in bulk processing.
	 *
	 * @return int array
	 * @throws Exception
	 */
	int[] executeBatch() throws Exception;

	/**
	 * Gets the affected rows of a query by index.
	 *
	 * @param queryIndex int
	 * @return number of affected rows
	 */
	int getBatchAffectedRows(int queryIndex);

	/**
	 * Gets the error of a query by index.
	 *
	 * @param queryIndex int
	 * @return Exception
	 */
	Exception getBatchError(int queryIndex);

	/**
	 * Gets count of batch.
	 *
	 * @return int
	 */
	int getBatchCount();

	/**
	 * Sets context variable.
	 *
	 * @param name String represents name of the variable
	 * @param value String represents value of the variable
	 */
	void setContextVariable(String name, String value);
}
