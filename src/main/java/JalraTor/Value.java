package JalraTor;

/**
 * A value that the query engine evaluates and compares: a constant, a column's value, a set or a
 * sub-query result. Its type is one of the ColumnTypes.TypeCode codes.
 */
public interface Value {
	Object getValue();

	void setValue(Object value);

	void setRawValue(Object value);

	boolean isNull();

	/**
	 * Compares this value with another under the context's conversion rules: negative, zero or
	 * positive as this value is less than, equal to or greater than the other.
	 */
	int compareTo(Value value, ExecutionContext context);

	int getTypeCode();

	int getExtendedType();

	/**
	 * The id of the query parameter the value was bound from; -99 when it is not a parameter.
	 */
	default int getParamID() {
		return -99;
	}

	default Object getObject() {
		return getValue();
	}

	default int compareValue(Value value, ExecutionContext context) {
		return compareTo(value, context);
	}

	default int getDataType() {
		return getTypeCode();
	}

	default int getType() {
		return getTypeCode();
	}

	default int getValueType() {
		return getTypeCode();
	}

	/**
	 * The number of digits after the decimal point; -99 when the value has no known scale.
	 */
	default int getScale() {
		return -99;
	}

	/**
	 * The number of rows the value holds: none for a null value, else one.
	 */
	default int getRowCount() {
		return isNull() ? 0 : 1;
	}
}
