package JalraTor;

/**
 * A header or query parameter: a name and its value.
 */
public class HeaderEntry {
	private String name;
	private String value;

	public HeaderEntry() {
		this("", "");
	}

	public HeaderEntry(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return this.value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void appendValue(String text) {
		this.value += text;
	}

	/**
	 * Takes the name from a header line, up to the separator at index sep, trimmed.
	 */
	public void setNameFrom(String line, int sep) {
		this.name = line.substring(0, sep).trim();
	}

	/**
	 * Replaces the first occurrence of from in the name; an empty from puts to before the name.
	 */
	public void replaceInName(String from, String to) {
		int pos = this.name.indexOf(from);
		if (pos >= 0) {
			this.name = this.name.substring(0, pos) + to + this.name.substring(pos + from.length());
		}
	}
}
