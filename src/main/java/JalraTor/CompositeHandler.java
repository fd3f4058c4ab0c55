package JalraTor;

/**
 * Combines ValueList and Value in one type.
 */
interface CompositeHandler extends ValueList, Value {
	/**
	 * Adds the value of the next column.
	 */
	void addValue(Value value);
}
