package cdata.jdbc.jdbcodbc;

/**
 * A native handle or token that a native call fills in, such as a newly allocated ODBC handle.
 */
public class PointerRef {
	private long value;

	public PointerRef() {
	}

	public long getValue() {
		return value;
	}

	public void setValue(long value) {
		this.value = value;
	}
}
