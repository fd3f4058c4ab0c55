/*
 * Mutable holder of metadata lookup settings: a state code, an enabled flag, a timeout, a level
 * and ten text fields. Each text field lives in its own TextBuffer, which is read through getValue
 * and written through setValue. The constructor calls reset, so a new object and a reset one start
 * out the same. copyFrom copies each value through the accessors, while clone relies on
 * Object.clone.
 */
package JalraTor;

public class MetadataSettings implements Cloneable {

	private int state;

	/**
	 * Each text buffer is created once with the object; setters write into the existing buffer
	 * instead of replacing it.
	 */
	private TextBuffer name = new TextBuffer();

	private boolean enabled;

	private TextBuffer alias = new TextBuffer();

	private TextBuffer catalog = new TextBuffer();

	private TextBuffer schema = new TextBuffer();

	private TextBuffer table = new TextBuffer();

	private TextBuffer column = new TextBuffer();

	private TextBuffer owner = new TextBuffer();

	private TextBuffer key = new TextBuffer();

	private TextBuffer pattern = new TextBuffer();

	private TextBuffer filter = new TextBuffer();

	private long timeout;

	private int level;

	public MetadataSettings() {
		this.reset();
	}

	/**
	 * Clears buffers in place and zeroes the numbers, so the object can be reused without new
	 * allocations.
	 */
	public void reset() {
		this.state = 0;
		this.enabled = false;
		this.timeout = 0;
		this.level = 0;
		this.name.clear();
		this.alias.clear();
		this.catalog.clear();
		this.schema.clear();
		this.table.clear();
		this.column.clear();
		this.owner.clear();
		this.key.clear();
		this.pattern.clear();
		this.filter.clear();
	}

	public int getState() {
		return this.state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getName() {
		return this.name.getValue();
	}

	public void setName(String name) {
		this.name.setValue(name);
	}

	public boolean isEnabled() {
		return this.enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getAlias() {
		return this.alias.getValue();
	}

	public void setAlias(String alias) {
		this.alias.setValue(alias);
	}

	public String getCatalog() {
		return this.catalog.getValue();
	}

	public void setCatalog(String catalog) {
		this.catalog.setValue(catalog);
	}

	public String getSchema() {
		return this.schema.getValue();
	}

	public void setSchema(String schema) {
		this.schema.setValue(schema);
	}

	public String getTable() {
		return this.table.getValue();
	}

	public void setTable(String table) {
		this.table.setValue(table);
	}

	public String getColumn() {
		return this.column.getValue();
	}

	public void setColumn(String column) {
		this.column.setValue(column);
	}

	public String getOwner() {
		return this.owner.getValue();
	}

	public void setOwner(String owner) {
		this.owner.setValue(owner);
	}

	public String getKey() {
		return this.key.getValue();
	}

	public void setKey(String key) {
		this.key.setValue(key);
	}

	public String getPattern() {
		return this.pattern.getValue();
	}

	public void setPattern(String pattern) {
		this.pattern.setValue(pattern);
	}

	public String getFilter() {
		return this.filter.getValue();
	}

	public void setFilter(String filter) {
		this.filter.setValue(filter);
	}

	public long getTimeout() {
		return this.timeout;
	}

	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	public int getLevel() {
		return this.level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	/**
	 * Object.clone copies field references, so the copy shares its TextBuffer instances with this
	 * object, and a setter on one changes the text seen by the other; copyFrom copies the text
	 * values instead.
	 */
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	/**
	 * Every field goes through a getter and setter, so text lands in this object's own buffers and
	 * the source object itself is never modified.
	 */
	public void copyFrom(MetadataSettings source) {
		this.setState(source.getState());
		this.setName(source.getName());
		this.setEnabled(source.isEnabled());
		this.setAlias(source.getAlias());
		this.setCatalog(source.getCatalog());
		this.setSchema(source.getSchema());
		this.setTable(source.getTable());
		this.setColumn(source.getColumn());
		this.setOwner(source.getOwner());
		this.setKey(source.getKey());
		this.setPattern(source.getPattern());
		this.setFilter(source.getFilter());
		this.setTimeout(source.getTimeout());
		this.setLevel(source.getLevel());
	}
}
