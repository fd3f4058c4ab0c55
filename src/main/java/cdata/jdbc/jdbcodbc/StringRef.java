package cdata.jdbc.jdbcodbc;

/**
 * A string that a native call fills in, such as an out connection string or an info text.
 */
public class StringRef {
	private String value;

	public StringRef() {
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void clear() {
		value = null;
	}
}
