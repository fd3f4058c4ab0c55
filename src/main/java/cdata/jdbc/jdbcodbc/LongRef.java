package cdata.jdbc.jdbcodbc;

/**
 * A long that a native call fills in, such as a row count.
 */
public class LongRef {
	private long value;

	public LongRef() {
	}

	public long getValue() {
		return value;
	}

	public void setValue(long value) {
		this.value = value;
	}
}
