package JalraTor;

/**
 * A forward cursor over the driver's connection property descriptors. Each value is read by its
 * metadata position: 0 the property key, 1 the display name, 2 the type, 3 the default, 4 the
 * values, 5 the short description, 6 required, 7 the category, 8 visible, 9 the sensitivity,
 * 10 the ordinal, 11 the category ordinal, 12 the hierarchy, 13 whether it is a session property,
 * 14 extra text, 15 the alias, 16 the display text, 17 the placeholder, 18 user credential.
 */
public class BaseDriverInfo {

	private static final String[] fields = {"PropertyName", "Name", "Type", "Default", "Values", "ShortDescription",
		"Required", "Category", null, "Sensitivity", "Ordinal", "CatOrdinal", "Hierarchy", "IsSessionProperty", null,
		"alias", "display", "placeholder", "usercredential"};

	private final PropertyDescriptors descriptors;

	private int position = -1;

	public BaseDriverInfo(PropertyDescriptors descriptors) {
		this.descriptors = descriptors;
	}

	/**
	 * The connection property descriptors of a platform, or null for a platform the driver does not
	 * describe; only the jdbc set ships.
	 */
	public static BaseDriverInfo getPropertyInfo(String platform) {
		if (!"jdbc".equalsIgnoreCase(platform)) {
			return null;
		}
		return new BaseDriverInfo(JdbcTypeNames.describeProperties());
	}

	public boolean next() {
		if (this.position < this.descriptors.size()) {
			this.position++;
		}
		return this.position < this.descriptors.size();
	}

	public String getValue(int index) throws ConnectorException {
		if (index == 8) {
			return isVisible() ? "true" : "false";
		}
		String field = fields[index];
		return field == null ? null : ((ResultRow) this.descriptors.getAt(this.position)).getAttribute(field);
	}

	/**
	 * A property is visible unless the driver names it among its hidden properties.
	 */
	public boolean isVisible() throws ConnectorException {
		return StringUtils3.indexOf(JdbcTypeNames.getHiddenProperties(), getValue(0)) == -1;
	}
}
