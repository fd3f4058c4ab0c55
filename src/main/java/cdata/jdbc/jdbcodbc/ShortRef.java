package cdata.jdbc.jdbcodbc;

/**
 * A short that a native call fills in, such as a parameter count.
 */
public class ShortRef {
	private short value;

	public ShortRef() {
	}

	public short getValue() {
		return value;
	}

	public void setValue(short value) {
		this.value = value;
	}
}
