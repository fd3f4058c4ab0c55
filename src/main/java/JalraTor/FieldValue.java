package JalraTor;

/**
 * One named value of an updategram row, with the type name that its element declares ("" when it
 * declares none).
 */
class FieldValue {
	public final String name;
	public final String value;
	public final String type;

	FieldValue(String name, String value, String type) {
		this.name = name;
		this.value = value;
		this.type = type;
	}
}
