package cdata.jdbc.jdbcodbc;

/**
 * An int that a native call fills in, such as a count or an info value.
 */
public class IntegerRef {
	private int value;

	public IntegerRef() {
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}
}
