package JalraTor;

/**
 * A reference to a table in a SQL query
 */
public class TableReference  implements Cloneable {
	/**
	 * Each part is held in a reusable buffer so that reset() can clear the reference for another
	 * use without allocating new objects.
	 */
	private TextBuffer catalog = new TextBuffer();
	private TextBuffer schema = new TextBuffer();
	private TextBuffer table = new TextBuffer();
	private int flags;
	private int position;

	public TableReference() {
		reset();
	}

	/** Resets reference for re-use. */
	public void reset() {
		flags = 0;
		position = 0;
		catalog.clear();
		schema.clear();
		table.clear();
	}

	/** Returns catalog */
	public String getCatalog() {
		return catalog.getText();
	}

	/** Sets catalog */
	public void setCatalog(String value) {
		catalog.setText(value);
	}

	/** Returns schema */
	public String getSchema() {
		return schema.getText();
	}

	/** Sets schema */
	public void setSchema(String value) {
		schema.setText(value);
	}

	/** Returns table */
	public String getTable() {
		return table.getText();
	}

	/** Sets table */
	public void setTable(String value) {
		table.setText(value);
	}

	/** Returns flags */
	public int getFlags() {
		return flags;
	}

	/** Sets flags */
	public void setFlags(int value) {
		flags = value;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int value) {
		position = value;
	}

	/** Makes a copy */
	@Override
	public Object clone() throws CloneNotSupportedException {
		TableReference copy = (TableReference) super.clone();
		copy.catalog = new TextBuffer();
		copy.catalog.setText(catalog.getText());
		copy.schema = new TextBuffer();
		copy.schema.setText(schema.getText());
		copy.table = new TextBuffer();
		copy.table.setText(table.getText());
		return copy;
	}

}
