/*
 * Turns column definitions into SQL Standard column text and table-constraint text for the Dialect
 * framework. buildColumnDefinition classifies the declared type by case-insensitive lookup in the
 * category lists. If no list matches, it falls back to the alias table, then writes the type with
 * size and scale as the category allows and adds DEFAULT and NOT NULL clauses.
 * buildTableConstraint gathers key and unique columns into PRIMARY KEY and UNIQUE clauses. Both
 * build methods quote names through the RebuildOptions given to setRebuildOptions, so it must be
 * set before either is called.
 */
package JalraTor;

import cdata.sql.Dialect;
import cdata.sql.RebuildOptions;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumnDefinition;

public class StandardSqlDialect extends Dialect {
	/**
	 * These are the category codes returned by typeCategory; TYPE_UNKNOWN triggers the alias
	 * lookup and, if the type is still unknown, an exception.
	 */
	private static final int TYPE_UNKNOWN = -1;
	private static final int TYPE_CHARACTER = 1;
	private static final int TYPE_INTEGER = 2;
	private static final int TYPE_DECIMAL = 3;
	private static final int TYPE_BIT = 4;
	private static final int TYPE_BINARY = 5;
	private static final int TYPE_DATETIME = 6;

	/**
	 * Supplies identifier normalization and quoting to both build methods; it is null until
	 * setRebuildOptions is called.
	 */
	private RebuildOptions rebuildOptions;

	private static final String[] CHARACTER_TYPE_NAMES = {"CHAR", "CHARACTER",
			"VARCHAR", "CHARACTER VARYING", "CHAR VARYING", "NCHAR",
			"NATIONAL CHAR", "NATIONAL CHARACTER", "NCHAR VARYING",
			"NATIONAL CHAR VARYING", "NATIONAL CHARACTER VARYING"};
	/**
	 * List membership decides formatting, not numeric kind: REAL and DOUBLE PRECISION here are
	 * written without a size, while FLOAT, in the decimal list, keeps size and scale.
	 */
	private static final String[] INTEGER_TYPE_NAMES = {"SMALLINT", "INT",
			"INTEGER", "REAL", "DOUBLE PRECISION", "BIGINT"};
	private static final String[] DECIMAL_TYPE_NAMES = {"FLOAT", "DEC",
			"DECIMAL", "NUMERIC"};
	private static final String[] BIT_TYPE_NAMES = {"BIT", "BIT VARYING"};
	private static final String[] BINARY_TYPE_NAMES = {"BLOB",
			"BINARY LARGE OBJECT"};
	private static final String[] DATETIME_TYPE_NAMES = {"DATE", "TIME",
			"TIMESTAMP"};

	// pairs of (alias, standard type name)
	private static final String[] TYPE_ALIASES = {"VARCHAR", "VARCHAR",
			"BIT", "BIT", "BINARY", "BLOB", "BIGINT", "BIGINT", "INTEGER",
			"INTEGER", "SMALLINT", "SMALLINT", "FLOAT", "FLOAT", "DOUBLE",
			"DOUBLE PRECISION", "DECIMAL", "DECIMAL", "DATE", "DATE", "TIME",
			"TIME", "TIMESTAMP", "TIMESTAMP"};

	public void setRebuildOptions(RebuildOptions ro) {
		rebuildOptions = ro;
	}

	@Override
	public RebuildOptions getRebuildOptions() {
		return rebuildOptions;
	}

	@Override
	public String buildColumnDefinition(SqlColumnDefinition colDef)
		throws Exception {
		// The name is normalized and then quoted by rebuildOptions before anything else is built.
		String columnName = rebuildOptions.quoteIdentifierWithDot(IdentifierQuoter.normalize(colDef.ColumnName, rebuildOptions));
		String dataType = colDef.DataType;
		String columnSize = colDef.ColumnSize;
		String scale = colDef.Scale;
		String sqlType = null;
		String defaultValue = "";
		String nullableStr = "";
		int dataTypeValue = TYPE_UNKNOWN;

		int columnSizeValue = 0;
		// A missing or non-numeric size becomes 0, which the character, bit and binary branches
		// treat as no size.
		columnSizeValue = StringUtils3.toInt(columnSize, 0);

		// Example: "DOUBLE" matches no list, findAlias maps it to "DOUBLE PRECISION", which is in
		// the integer list, so the type is written as DOUBLE PRECISION with no size.
		dataTypeValue = typeCategory(dataType);
		if (dataTypeValue == TYPE_UNKNOWN) {
			String resolvedType = findAlias(dataType);
			if (null != resolvedType) {
				dataType = resolvedType;
				dataTypeValue = typeCategory(dataType);
			}
		}

		// The input spelling is kept: "varchar" with size "20" is written as varchar(20), since
		// only the matching ignores case.
		if (TYPE_CHARACTER == dataTypeValue) {
			if (columnSizeValue > 0) {
				sqlType = formatType(dataType, columnSize, null);
			} else {
				sqlType = formatType(dataType, null, null);
			}
		} else if (TYPE_INTEGER == dataTypeValue) {
			sqlType = formatType(dataType, null, null);
		} else if (TYPE_DECIMAL == dataTypeValue) {
			// Decimal types always pass size and scale, and formatType drops empty parts: DECIMAL
			// with "10" and "2" gives DECIMAL(10, 2), and a scale without a size is dropped.
			sqlType = formatType(dataType, columnSize, scale);
		} else if (TYPE_BIT == dataTypeValue) {
			if (columnSizeValue > 0) {
				sqlType = formatType(dataType, columnSize, null);
			} else {
				sqlType = formatType(dataType, null, null);
			}
		} else if (TYPE_BINARY == dataTypeValue) {
			if (columnSizeValue > 0) {
				sqlType = formatType(dataType, columnSize, null);
			} else {
				sqlType = formatType(dataType, null, null);
			}
		} else if (TYPE_DATETIME == dataTypeValue) {
			sqlType = formatType(dataType, null, null);
		} else {
			// A type matched by neither the lists nor the aliases fails here, and the error
			// reports the type as declared.
			throw ErrorFactory4.createException("SQL Standard Dialect", "Unknown datatype: {0}.", 
				new Object[] {colDef.DataType});
		}

		// The default text is appended exactly as given, with no quoting.
		if (!StringUtils3.isEmpty(colDef.DefaultValue)) {
			defaultValue = "DEFAULT " + colDef.DefaultValue;
		}

		// Key columns never get NOT NULL here; only non-key columns marked not nullable do.
		if (!colDef.IsKey && !colDef.IsNullable) {
			nullableStr = "NOT NULL";
		}

		// Parts are joined by single spaces and empty ones are skipped, giving for example name
		// INTEGER DEFAULT 0 NOT NULL.
		StringBuilder sb = new StringBuilder();
		sb.append(columnName);
		sb.append(" ").append(sqlType);
		if (!StringUtils3.isEmpty(defaultValue)) {
			sb.append(" ").append(defaultValue);
		}
		if (!StringUtils3.isEmpty(nullableStr)) {
			sb.append(" ").append(nullableStr);
		}

		return sb.toString();
	}

	@Override
	public String buildTableConstraint(SqlCollection<SqlColumnDefinition> columnDefs)
		throws Exception {
		StringBuilder pkColumns = new StringBuilder();
		StringBuilder ukColumns = new StringBuilder();

		for(SqlColumnDefinition colDef : columnDefs) {
			// A column marked both key and unique appears in both clauses.
			if (colDef.IsKey || colDef.IsUnique) {
				String columnName = rebuildOptions.quoteIdentifierWithDot(IdentifierQuoter.normalize(colDef.ColumnName, rebuildOptions));
				if (colDef.IsKey) {
					if (pkColumns.length() > 0) {
						pkColumns.append(", ");
					}

					pkColumns.append(columnName);
				}
				if (colDef.IsUnique) {
					if (ukColumns.length() > 0) {
						ukColumns.append(", ");
					}

					ukColumns.append(columnName);
				}
			}
		}

		StringBuilder sb = new StringBuilder();
		if (pkColumns.length() > 0) {
			sb.append("PRIMARY KEY(").append(pkColumns.toString()).append(")");
		}
		if (ukColumns.length() > 0) {
			if (pkColumns.length() > 0) {
				sb.append(", ");
			}

			sb.append("UNIQUE(").append(ukColumns.toString()).append(")");
		}

		// Example: key id and unique email give PRIMARY KEY(id), UNIQUE(email) with the names
		// quoted; with no flagged column the result is null, not an empty string.
		return sb.length() > 0 ? sb.toString() : null;
	}

	/**
	 * Checks the lists in a fixed order and returns the first category that holds the name; null
	 * yields TYPE_UNKNOWN.
	 */
	private static int typeCategory(String dataType) {
		if (containsType(CHARACTER_TYPE_NAMES, dataType)) {
			return TYPE_CHARACTER;
		} else if (containsType(INTEGER_TYPE_NAMES, dataType)) {
			return TYPE_INTEGER;
		} else if (containsType(DECIMAL_TYPE_NAMES, dataType)) {
			return TYPE_DECIMAL;
		} else if (containsType(BIT_TYPE_NAMES, dataType)) {
			return TYPE_BIT;
		} else if (containsType(BINARY_TYPE_NAMES, dataType)) {
			return TYPE_BINARY;
		} else if (containsType(DATETIME_TYPE_NAMES, dataType)) {
			return TYPE_DATETIME;
		}

		return TYPE_UNKNOWN;
	}

	/**
	 * Scans the even positions of TYPE_ALIASES and returns the standard name after the first
	 * case-insensitive match; empty input or no match gives null.
	 */
	private static String findAlias(String typeName) {
		String result = null;
		if (!StringUtils3.isEmpty(typeName)) {
			for (int i = 0; i < TYPE_ALIASES.length; i += 2) {
				if (StringUtils3.equalsIgnoreCase(typeName, TYPE_ALIASES[i])) {
					result = TYPE_ALIASES[i + 1];
					break;
				}
			}
		}

		return result;
	}

	/**
	 * Adds the size in parentheses only when it is non-empty, and the scale only inside it; for
	 * example, ("CHAR", "5", null) gives CHAR(5).
	 */
	private static String formatType(String dataType, String columnSize,
		String scale) {
		StringBuilder result = new StringBuilder();
		result.append(dataType);
		if (!StringUtils3.isEmpty(columnSize)) {
			result.append("(").append(columnSize);
			if (!StringUtils3.isEmpty(scale)) {
				result.append(", ").append(scale);
			}
			result.append(")");
		}

		return result.toString();
	}

	/**
	 * A null list or item counts as no match.
	 */
	private static boolean containsType(String[] list, String item) {
		if (null != list && null != item) {
			for (String listItem : list) {
				if (StringUtils3.equalsIgnoreCase(listItem, item)) {
					return true;
				}
			}
		}

		return false;
	}
}
