package JalraTor;

import cdata.sql.DbOptions;

/**
 * What the engine may do with the queries of one connection: read from the connection's
 * properties and options and from the session's settings.
 */
public class QueryOptions {
	public static final String DEDUP_COLUMNS_KEY = "QueryEngineDedupColumns";

	private final ExtendedDataConnection connection;
	private final LimitSettings settings;

	public QueryOptions(ExtendedDataConnection connection, LimitSettings settings) {
		this.connection = connection;
		this.settings = settings;
	}

	/**
	 * Whether a "*" expands a column of the same name and table alias only once.
	 */
	public boolean isDedupColumns() {
		return connection.getBooleanProperty(DEDUP_COLUMNS_KEY, false);
	}

	public boolean isMergeJoinAllowed() {
		return settings == null || !settings.isMergeDisabled();
	}

	/**
	 * Whether the NativeQuery table-valued function hands its text to the source as it stands.
	 */
	public boolean isNativeQueryEnabled() {
		return connection.isSupported("NativeQuery");
	}

	/**
	 * Whether the source takes the IS NOT NULL checks that the planner adds to join columns.
	 */
	public boolean supportsNullChecks() {
		return connection.isSupported("NullChecks");
	}

	/**
	 * Whether a constant compared to one side of a join condition is handed on to the other side;
	 * DisableEngineOptimization switches it off by the name VALUE_PROPAGATION.
	 */
	public boolean isValuePropagation() {
		String[] disabled = connection.getStringArrayOption(DbOptions.DisableEngineOptimization, null);
		if (disabled != null) {
			for (String name : disabled) {
				if (StringUtils3.equalsIgnoreCase(name, "VALUE_PROPAGATION")) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Whether the source holds one open result at a time, so that the bottom query of a UNION
	 * runs only once the rows of the top one are read.
	 */
	public boolean requiresRestart() {
		return !connection.isSupported("MultipleActiveResults");
	}
}
