package JalraTor;

/**
 * Told of each value that ParameterCellEditor commits, by the entry's key.
 */
interface ParameterChangeListener {

	void parameterChanged(String key, String value);
}
