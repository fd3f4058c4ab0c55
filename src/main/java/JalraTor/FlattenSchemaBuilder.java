/*
 * Flattens a table's top-level schema nodes, supplied by subclasses through getColumnCount and
 * getNode, into one list of ColumnInfo. Object nodes expand recursively into their children when
 * FlattenObjects is on; array nodes expand into a configured or natural number of children when
 * flattenArrays is set. Every other node becomes one column named by joining its path. Settings
 * come from setProperty before building, and ordinals are renumbered at the end.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.InfoUtilities;
import cdata.sql.SqlTable;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public abstract class FlattenSchemaBuilder {
	class FlattenSettings {
		public String nameSyntax = "PERIOD";	 //"JSONPATH", "PERIOD"
		public String periodSeparator = ".";

		public boolean flattenObjects = false;
		/**
		 * Null turns array flattening off; otherwise keys are lowercased column names and values
		 * element counts.
		 */
		public Hashtable<String, Integer> flattenArrays = null;
	}

	private FlattenSettings settings = new FlattenSettings();

	protected abstract int getColumnCount(SqlTable table);
	protected abstract SchemaNode getNode(SqlTable table, int ordinal);

	/**
	 * Names compare case-insensitively and unknown ones are ignored; empty separator or syntax
	 * values fall back to defaults.
	 */
	public void setProperty(String propertyName, String propertyValue) throws ConnectorException {
		if (StringUtils3.equalsIgnoreCase("PeriodsSeparator", propertyName)) {
            settings.periodSeparator = StringUtils3.defaultIfEmpty(propertyValue, ".");
        }
        else if (StringUtils3.equalsIgnoreCase("FlattenObjects", propertyName)) {
            settings.flattenObjects = StringUtils3.toBoolean(propertyValue, false);
        }
        else if (StringUtils3.equalsIgnoreCase("FlattenArrays", propertyName)) {
            settings.flattenArrays = parseFlattenArrays(propertyValue);
        }
        else if (StringUtils3.equalsIgnoreCase("FullNameSyntax", propertyName)) {
        	settings.nameSyntax = StringUtils3.defaultIfEmpty(propertyValue, "Period");
        }
	}

	public ColumnInfo[] getColumns() {
		// A null table is passed, so subclass lookups must accept null.
		return buildColumns(null);
	}

	public ColumnInfo[] buildColumns(SqlTable table) {
		// Build all columns
		int columnCount = getColumnCount(table);

		List<ColumnInfo> columns = new ArrayList<ColumnInfo>();

		// Enumerate all columns
		for (int i = 0; i < columnCount; i++) {
			// Leaves are built with ordinal -1 and renumbered by position afterwards; top nodes
			// yielding three and one columns get ordinals 0 to 3.
			addAllColumns(columns, buildColumnsAt(table, i));
		}

		// Fixup ordinals, so they are linear
		for (int i = 0; i < columns.size(); i++) {
			// Copy column info
			columns.set(i, new ColumnInfo(i, columns.get(i)));
		}

		return columns.toArray(new ColumnInfo[columns.size()]);
	}

	private ColumnInfo[] buildColumnsAt(SqlTable table, int ordinal) {
		 SchemaNode topNode = getNode(table, ordinal);

		return buildColumnsFor(new Object[0], topNode);
	}

	private ColumnInfo[] buildColumnsFor(Object[] parentPath, SchemaNode node) {
		List<ColumnInfo> columns = new ArrayList<ColumnInfo>();

		// Child "id" of top-level "user" gets path ["user","id"], plainly named "user.id".
		Object[] propertyPath = appendElement(parentPath, node.getName());

		// Whether we expand objects and it is object
		if (settings.flattenObjects && node.isObject()) {
			int childCount = node.getChildCount();

			for (int i = 0; i < childCount; i++) {
				addAllColumns(columns, buildColumnsFor(propertyPath, node.getChild(i)));
			}
		}
		else if (settings.flattenArrays != null && node.isArray()) {
			int childCount = getFlattenedCount(propertyPath, node);

			for (int i = 0; i < childCount; i++) {
				addAllColumns(columns, buildColumnsFor(propertyPath, node.getChild(i)));
			}
		}
		else {
			// A leaf keeps the node's metadata but gets ordinal -1 and the path-derived name.
			ColumnInfo column = node.getColumnInfo();

			columns.add(new ColumnInfo(
				-1,
				column.getCatalogName(),
				column.getSchemaName(),
				column.getTableName(),
				getColumnName(propertyPath),
				column.getDataType(),
				column.getBinaryDataType(),
				column.getColumnSize(),
				column.getPrecision(),
				column.getScale(),
				column.getIsDbGenerated(),
				column.getIsOwnedByDB(),
				column.getIsHidden(),
				column.getIsNullable(),
				column.getIsReadonly(),
				column.getIsKey(),
				column.getIsAutoIncrement(),
				column.getDescription(),
				column.getReference(),
				InfoUtilities.cloneExtraInfo(column)
			));
		}

		return columns.toArray(new ColumnInfo[columns.size()]);
	}

	private int getFlattenedCount(Object[] propertyPath, SchemaNode node) {
		// "Tags" matches a "tags=3" setting and yields 3. A missing key, or a configured -1, falls
		// back to the node's child count; a negative result becomes 0.
		String propertyName = getColumnName(propertyPath).toLowerCase();

		int childCount = -1;

		if (settings.flattenArrays != null && settings.flattenArrays.containsKey(propertyName)) {
			childCount = settings.flattenArrays.get(propertyName);
		}

		// Fall back to the node's child count
		if (childCount == -1) {
			childCount = node.getChildCount();
		}

		if (childCount < 0) {
			childCount = 0;
		}

		return childCount;
	}

	private String getColumnName(Object[] propertyPath) {
		String nameSyntax = settings.nameSyntax;
		// Only JSONPATH, in any case, brackets indexes; any other value joins plainly.
		if (nameSyntax != null && nameSyntax.equalsIgnoreCase("JSONPATH")) {
			return joinPath(propertyPath, settings.periodSeparator);
		}
		else {
			return joinPlain(propertyPath, settings.periodSeparator);
		}
	}

	/**
	 * The separator still precedes brackets: ["items", 0, "id"] with "." gives "items.[0].id",
	 * where joinPlain gives "items.0.id".
	 */
	private static String joinPath(Object[] parts, String separator) {
		StringBuilder sb = new StringBuilder();

		for (Object part : parts) {
			if (sb.length() > 0) {
				sb.append(separator);
			}

			if (part instanceof Integer) {
				sb.append("[").append(part).append("]");
			}
			else {
				sb.append(part);
			}
		}

		return sb.toString();
	}

	private static String joinPlain(Object[] parts, String delimiter) {
		StringBuilder sb = new StringBuilder();

		for (Object part : parts) {
			if (sb.length() > 0) {
				sb.append(delimiter);
			}

			sb.append(part);
		}

		return sb.toString();
	}

	private static Object[] appendElement(Object[] parentArray, Object element) {
		Object[] result = new Object[parentArray.length + 1];

		System.arraycopy(parentArray, 0, result, 0, parentArray.length);

		result[result.length - 1] = element;

		return result;
	}

	private static void addAllColumns(List<ColumnInfo> list, ColumnInfo[] columns) {
		for (ColumnInfo column : columns) {
            list.add(column);
        }
	}

	/**
	 * Null or empty yields an empty table, enabling array flattening with node child counts. A
	 * value for which toInt returns -1, or toBoolean returns false, yields null; exceptions from
	 * those probes are ignored. The rest is parsed as comma-separated name=value pairs.
	 */
	public static Hashtable<String, Integer> parseFlattenArrays(String arg) throws ConnectorException {
		Hashtable<String, Integer> result = new Hashtable<String, Integer>();

		// Nothing configured
		if (StringUtils3.isNullOrEmpty(arg)) return result;

		// Disable.
		try {
			if (StringUtils3.toInt(arg, -1) == -1) return null;
		}
		catch (Exception err) {}


		try {
			if (!StringUtils3.toBoolean(arg, false)) return null;
		}
		catch (Exception err) {}

		// Test for correct form
		String[] namesAndValues = StringUtils3.split(arg, ",");

		if (namesAndValues.length == 0)
			throw ErrorFactory4.create(
				"FlattenSchemaBuilder", "The value of the Flatten Array connection property is invalid",
				new Object[0]);

		for (String item : namesAndValues) {
			// String.split drops trailing empty parts, so "tags=" gives one part and "a=b=c"
			// three; both are rejected.
			String[] nameAndValue = item.split("=");

			if (nameAndValue.length != 2)
				throw ErrorFactory4.create(
					"FlattenSchemaBuilder", "The value of the Flatten Array connection property is invalid",
					new Object[0]);

			// Verify integral number
			try {
				// Names are trimmed and lowercased to match getFlattenedCount's key; values
				// default to 0, and exceptions become the invalid-property error.
				result.put(nameAndValue[0].trim().toLowerCase(), StringUtils3.toInt(nameAndValue[1].trim(), 0));
			}
			catch (Exception err) {
				throw ErrorFactory4.create(
					"FlattenSchemaBuilder", "The value of the Flatten Array connection property is invalid",
					new Object[0]);
			}
		}

		return result;
	}
}
