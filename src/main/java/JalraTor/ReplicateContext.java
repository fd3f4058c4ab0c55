package JalraTor;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

/**
 * The options of a REPLICATE statement and of the connection's cache: each option sets the field
 * of the same name, matched ignoring case. Flags take true/false (a flag given without a value is
 * true), numbers take integers and lists take comma-separated values.
 */
public class ReplicateContext implements Cloneable {
	public boolean alterSchema;
	public boolean appendMode;
	public boolean autoCommit = true;
	public boolean caseSensitive;
	public boolean continueOnError;
	public boolean convertTimestamps;
	public boolean dropTable;
	public boolean failOnError;
	public boolean forceAttachments;
	public boolean forceDownload;
	public boolean ghostColumns;
	public boolean ignoreDeleteErrors;
	public boolean initialLoad;
	public boolean keepVowels;
	public boolean lowerCase;
	public boolean mergeAlways;
	public boolean noIntervals;
	public boolean noStatus;
	public boolean noTransactions;
	public boolean recordStatus;
	public boolean skipDeleted;
	public boolean statusOnly;
	public boolean truncateTable;
	public boolean upperCase;

	public int batchSize;
	public int commandTimeout;
	/** Minutes per replicated time window; 0 or less replicates in one window. */
	public int interval;
	/** The longest cached column name; -1 for no limit. */
	public int maxColumnLength = -1;
	public int maxNameLength = -1;

	public String cacheConnection;
	public String cacheConnectionString;
	public String cacheDriver;
	public String cacheProvider;
	public String columnMappings;
	public String dataTypes;
	public String deleteMode;
	public String endDateText;
	public String errorTable;
	public String indexes;
	public String keyColumn;
	public String sourceConnectionString;
	public String sourceProvider;
	public String startDateText;
	public String tablePrefix;
	public String tempTableName;
	public String typeMappings;
	public String uniqueKeys;
	public String[] warnings;

	public int getInterval() {
		return this.interval;
	}

	/**
	 * Starts from the defaults (or a copy of them), then applies the options text, then the named
	 * options; a later value overrides an earlier one.
	 */
	public static ReplicateContext create(String optionsText, Hashtable<String, String> options,
			ReplicateContext defaults) throws Exception {
		ReplicateContext context = defaults == null ? new ReplicateContext() : (ReplicateContext) defaults.clone();
		if (!StringUtils3.isNullOrEmpty(optionsText)) {
			Hashtable<String, String> parsed = new Hashtable<String, String>();
			parseOptions(optionsText, parsed);
			context.apply(parsed);
		}
		if (options != null)
			context.apply(options);
		return context;
	}

	/**
	 * Reads "name=value" pairs separated by ',' or ';' into the table, names lower-cased; a name
	 * without a value stands for "true".
	 */
	public static void parseOptions(String text, Hashtable<String, String> data) {
		for (String option : text.split("[,;]")) {
			int eq = option.indexOf('=');
			String name = (eq < 0 ? option : option.substring(0, eq)).trim();
			if (name.length() > 0)
				data.put(name.toLowerCase(Locale.ROOT), eq < 0 ? "true" : option.substring(eq + 1).trim());
		}
	}

	private void apply(Map<String, String> options) throws Exception {
		for (Field field : ReplicateContext.class.getFields()) {
			if (Modifier.isStatic(field.getModifiers()))
				continue;
			String value = options.get(field.getName().toLowerCase(Locale.ROOT));
			if (value == null)
				continue;
			Class<?> type = field.getType();
			if (type == boolean.class)
				field.setBoolean(this, StringUtils3.parseBoolean(value, true));
			else if (type == int.class)
				field.setInt(this, StringUtils3.parseInt(value, field.getInt(this)));
			else if (type == String[].class)
				field.set(this, StringUtils3.split(value, true, ','));
			else
				field.set(this, value);
		}
	}

	@Override
	protected Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
