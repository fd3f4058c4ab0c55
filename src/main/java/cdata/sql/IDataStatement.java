package cdata.sql;

/**
 * Provider statement interface.
 */
public interface IDataStatement {
	/**
	 * Gets the master connection associated with this statement.
	 *
	 * @return IDataConnection object
	 */
	IDataConnection getConnection();

	/**
	 * Gets the user-specified identifier associated with this statement.
	 *
	 * @return a String value of user statement Id
	 */
	String getUserStatementId();

	/**
	 * Gets the timeout of statement.
	 *
	 * @return an Integer value of timeout
	 */
	int getTimeout();

	/**
	 * Sets the timeout of statement.
	 *
	 * @param timeout a value of timeout
	 */
	void setTimeout(int timeout);

	/**
	 * Gets the specific behavior of query handling.
	 *
	 * @return a boolean flag for query pass through
	 */
	boolean getQueryPassThrough();

	/**
	 * Sets the specific behavior of query handling.
	 *
	 * @param allow Specifies whether the query handling can be passed through
	 */
	void setQueryPassThrough(boolean allow);

	/**
	 * Gets the SQL query associated with this statement.
	 *
	 * @return SQLQuery object
	 */
	SQLQuery getQuery();

	/**
	 * Assigns the SQL query associated with this statement.
	 *
	 * @param query SQLQuery object
	 */
	void setQuery(SQLQuery query);

	/**
	 * Gets query parameters of the current statement.
	 *
	 * @return QueryParameterCollection object
	 */
	QueryParameterCollection getQueryParameters();

	/**
	 * Assigns query parameters to the given statement for evaluations.
	 *
	 * @param params QueryParameterCollection object
	 */
	void setQueryParameters(QueryParameterCollection params);

	/**
	 * Close data statement.
	 */
	void close() throws Exception;

	/**
	 * Gets context-variable-names.
	 *
	 * @return names of context-variable
	 */
	String[] getContextVariableNames();

	/**
	 * Get the context variable value for the specified name.
	 *
	 * @param name name of variable
	 * @return value of context variable
	 */
	String getContextVariableValue(String name);

	/**
	 * Update the value of the specified context-variable.
	 *
	 * @param name  Name of the context-variable to set
	 * @param value Value of the context-variable to set
	 */
	void setContextVariable(String name, String value);

	/**
	 * Gets state-store.
	 *
	 * @return DataStatementStateStore object
	 */
	DataStatementStateStore getStateStore();
}
