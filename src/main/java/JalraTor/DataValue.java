package JalraTor;

/**
 * A value with the kind of data it holds; subclasses give the copy that keeps both.
 */
abstract class DataValue implements Cloneable {

	enum ValueType {
		Struct
	}

	protected Object value;
	protected ValueType type;

	protected DataValue(Object value, ValueType type) {
		this.value = value;
		this.type = type;
	}

	protected DataValue() {
	}

	public abstract DataValue copy();

	protected void copyFrom(DataValue other) {
		this.value = other.value;
		this.type = other.type;
	}
}
