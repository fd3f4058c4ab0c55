package JalraTor;

/**
 * The schema entry of the metadata tree: it holds the schema name, shown as it is.
 */
class SchemaNode3 extends ValueHolder2 {
	private String name;

	public SchemaNode3(String name) {
		this.name = name;
	}

	@Override
	public String getValue() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}
