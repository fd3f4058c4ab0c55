package JalraTor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A procedure that the parameter dialog offers, built from the parameter rows that
 * MetadataConnection.getProcedureInfo gives for it: its name, description and input parameters.
 */
class StoredProcedure {

	/**
	 * An input parameter: its name, default, allowed values (comma separated), whether it is
	 * required, its description and its type name.
	 */
	static class Parameter {
		final String name;
		final String defaultValue;
		final String values;
		final boolean required;
		final String description;
		final String dataTypeName;

		Parameter(String name, String defaultValue, String values, boolean required, String description, String dataTypeName) {
			this.name = name;
			this.defaultValue = defaultValue;
			this.values = values;
			this.required = required;
			this.description = description;
			this.dataTypeName = dataTypeName;
		}
	}

	private final String name;
	private final String description;
	private final List<Parameter> parameters = new ArrayList<Parameter>();

	private StoredProcedure(String name, String description) {
		this.name = name;
		this.description = description;
	}

	/**
	 * The procedure that the rows describe; null when they name none. Only input parameters
	 * (directions 1, 2 and 4) are kept.
	 */
	public static StoredProcedure fromMetadata(HashMap[] rows) {
		if (rows == null || rows.length == 0 || rows[0] == null) {
			return null;
		}
		String name = textOf(rows[0].get("ProcedureName"));
		if (name.length() == 0) {
			return null;
		}
		StoredProcedure procedure = new StoredProcedure(name, textOf(rows[0].get("ProcedureDescription")));
		for (HashMap row : rows) {
			if (row == null) {
				continue;
			}
			Object direction = row.get("Direction");
			int type = direction instanceof Number ? ((Number) direction).intValue() : 1;
			if (type != 1 && type != 2 && type != 4) {
				continue;
			}
			procedure.parameters.add(new Parameter(textOf(row.get("ColumnName")), textOf(row.get("Default")),
					textOf(row.get("Values")), Boolean.TRUE.equals(row.get("IsRequired")),
					textOf(row.get("Description")), textOf(row.get("DataTypeName"))));
		}
		return procedure;
	}

	private static String textOf(Object value) {
		return value == null ? "" : value.toString();
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public List<Parameter> getParameters() {
		return parameters;
	}

	@Override
	public String toString() {
		return name;
	}
}
