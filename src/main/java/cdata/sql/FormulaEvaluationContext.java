package cdata.sql;

import java.util.Hashtable;

/**
 * Formula evaluation context.
 */
public abstract class FormulaEvaluationContext {
	/**
	 * Row-state.
	 */
	public Hashtable<String, Object> rowState;
	/**
	 * These public fields exist alongside the abstract getters, and subclasses decide which values
	 * the getters return.
	 */
	public Hashtable<String, Object> preEvaluateValues;
	public boolean acceptSourceDateTimeString = false;

	/**
	 * Ctor.
	 */
	public FormulaEvaluationContext() {
	}

	/**
	 * Gets the connection object.
	 *
	 * @return IDataConnection object
	 */
	public abstract IDataConnection getConnection();

	/**
	 * Gets the server-side converter.
	 *
	 * @return IValueConverter object
	 */
	public abstract IValueConverter getConverter();

	/**
	 * Gets the client-side converter.
	 *
	 * @return IValueConverter object
	 */
	public abstract IValueConverter getClientConverter();

	/**
	 * Gets the client-agnostic type conversion interface.
	 *
	 * @return ICoreTypeConverter object
	 */
	public abstract ICoreTypeConverter getInvariantTypeConverter();

	/**
	 * Gets the Comparer interface.
	 *
	 * @return IValueComparer object
	 */
	public abstract IValueComparer getComparer();

	/**
	 * Gets the specified column metadata.
	 *
	 * @param column SqlColumn object
	 * @return ColumnInfo object
	 * @throws Exception
	 */
	public abstract ColumnInfo getMetadata(SqlColumn column) throws Exception;

	/**
	 * Gets the appropriate function.
	 *
	 * @param column SqlFormulaColumn object
	 * @return IFunction object
	 * @throws Exception
	 */
	public abstract IFunction getFunction(SqlFormulaColumn column) throws Exception;

	/**
	 * Gets the state by name. The state is defined for the currently evaluating row.
	 */
	public Object getRowState(String name) {
		if (this.rowState == null) {
			return (null);
		}

		return (this.rowState.get(name));
	}

	/**
	 * Updates the state by name. The state is defined for the currently evaluating row.
	 */
	public void setRowState(String name, Object value) {
		// The table is created lazily on first write; reads before that return null.
		if (this.rowState == null) {
			this.rowState = new Hashtable<String, Object>();
		}

		// Hashtable rejects null values, so null means removing the key instead.
		if (value == null) {
			if (this.rowState.containsKey(name)) {
				this.rowState.remove(name);
			}

			return;
		}

		this.rowState.put(name, value);
	}

	/**
	 * Clears the row-state.
	 */
	public void clearRowState() {
		// The table is kept and only emptied, so later writes reuse it.
		if (this.rowState != null) {
			this.rowState.clear();
		}
	}

	/**
	 * Gets whether source date-time strings are accepted.
	 *
	 * @return boolean AcceptSourceDateTimeString
	 */
	public abstract boolean getAcceptSourceDateTimeString();

	/**
	 * Gets the pre-evaluated-values.
	 *
	 * @return Hashtable of String and Object,PreEvaluateValues
	 */
	public abstract Hashtable<String, Object> getPreEvaluateValues();
}
