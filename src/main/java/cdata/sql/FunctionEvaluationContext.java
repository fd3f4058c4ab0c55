package cdata.sql;

/**
 * Function evaluation context.
 */
public abstract class FunctionEvaluationContext {	/**
	 * Function result data type.
	 */
	private ResultDataType functionResultDataType = null;

	/**
	 * Gets the connection object.
	 */
	public abstract IDataConnection getConnection();

	/**
	 * Gets the server-side converter.
	 */
	public abstract IValueConverter getConverter();

	/**
	 * Gets the client-side converter.
	 */
	public abstract IValueConverter getClientConverter();

	/**
	 * Gets the client-agnostic type conversion interface.
	 */
	public abstract ICoreTypeConverter getInvariantTypeConverter();

	/**
	 * Gets the Comparer interface.
	 */
	public abstract IValueComparer getComparer();

	/**
	 * Gets the function's result data type.
	 */
	public ResultDataType getFunctionResultDataType() {
		// Null until set; nothing here sets a value by default.
		return functionResultDataType;
	}

	/**
	 * Sets the function's result data type.
	 */
	public void setFunctionResultDataType(ResultDataType functionResultDataType) {
		this.functionResultDataType = functionResultDataType;
	}
}
