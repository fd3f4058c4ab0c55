/*
 * Mutable holder of public settings with their defaults, plus integer and string constants. The
 * has...Flag methods test bits of an int field, and copy builds a new instance field by field;
 * clone delegates to copy.
 */
package JalraTor;

public class WriteOptions
{
	/**
	 * Bit values that are combined into queryMode and tested with hasQueryFlag.
	 */
	public static final int FLAG_BASIC = 1;
	public static final int FLAG_EXTENDED = 2;
	public static final int FLAG_FULL = 4;

	public static final int CODE_0 = 0;
	public static final int CODE_1 = 1;
	public static final int CODE_2 = 2;
	public static final int CODE_3 = 3;
	public static final int CODE_4 = 4;
	public static final int CODE_5 = 5;
	public static final int CODE_6 = 6;
	public static final int CODE_7 = 7;

	public static final int FLAG_1 = 1;
	public static final int FLAG_2 = 2;
	public static final int FLAG_4 = 4;
	public static final int FLAG_8 = 8;
	public static final int FLAG_16 = 16;
	public static final int FLAG_32 = 32;

	public static final int OPTION_1 = 1;
	public static final int OPTION_2 = 2;
	public static final int OPTION_4 = 4;
	public static final int OPTION_8 = 8;

	public static final int VALUE_0 = 0;
	public static final int VALUE_1 = 1;

	public static final int TYPE_1 = 1;
	public static final int TYPE_2 = 2;
	public static final int TYPE_0 = 0;

	public static final int SYNC_ON = 1;
	public static final int SYNC_OFF = 0;
	public static final int SYNC_ASYNC = 1;

	// Format
	public static final String DATETIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.fffzzz";
	public static final String DATE_FORMAT = "yyyy-MM-dd";
	public static final String TIME_FORMAT = "HH:mm:ss.fff";

	/**
	 * String values for a delete mode; deleteMode itself defaults to null and is not checked
	 * against them here.
	 */
	public static final String SKIP_DELETE = "SkipDelete";
	public static final String SOFT_DELETE = "SoftDelete";
	public static final String HARD_DELETE = "HardDelete";

	public static final int LEVEL_NONE = 0;
	public static final int LEVEL_ONE = 1;
	public static final int LEVEL_TWO = 2;

	/**
	 * Defaults to 3 (1|2): hasQueryFlag(FLAG_BASIC) and hasQueryFlag(FLAG_EXTENDED) are true,
	 * while hasQueryFlag(FLAG_FULL) is false.
	 */
	public int queryMode = FLAG_BASIC | FLAG_EXTENDED;

	public int flags = 0;
	/**
	 * hasDelimiterFlag tests the bits of this value. Since 58 is 32+16+8+2, hasDelimiterFlag(2) is
	 * true and hasDelimiterFlag(1) or hasDelimiterFlag(4) is false.
	 */
	public int delimiterChar = 58;

	public boolean usePaging = false;
	public int retryCount = 0;
	public int pageSize = 100;
	public int timeoutSeconds = -1;
	public int cacheTimeout = 300;

	/**
	 * Starts as TYPE_1, so hasModeFlag(TYPE_1) is true and hasModeFlag(TYPE_2) is false.
	 */
	public int mode = TYPE_1;

	public String catalogName = null;
	public String schemaName = null;
	public int offset = 0;

	public boolean verbose = false;
	public int maxRows = -1;
	public boolean autoCommit = true;

	public int batchSize = 1;
	public boolean readOnly = false;
	public boolean enabled = true;

	public int limit = -1;
	public int offsetLimit = -1;
	public int count = 0;

	public int fetchSize = 1;
	public boolean useCache = true;

	public String hostName = null;
	public int featureFlags = 0;
	public boolean secure = false;

	// Credentials
	public String userName = null;
	public String password = null;

	public boolean debug = false;
	public String url = null;
	public boolean useSsl = false;

	public int level = LEVEL_NONE;

	public boolean strict = true;
	public boolean transactional = true;

	public boolean compressed = false;

	public boolean ignoreCase = false;
	public boolean sorted = false;
	public boolean quoted = true;
	public String separator = null;
	public int lineNumber = 0;

	/**
	 * copy shares this array by reference, so a change to an element shows in both instances.
	 */
	public String columnNames[] = null;

	public boolean locked = false;

	// Charset
	public String charset = null;

	public boolean enableNull = true;

	public boolean pooled = false;
	public boolean persistent = true;

	public boolean logged = false;

	public String homeDir = null;
	public String tempDir = null;

	public boolean closed = false;

	public String transactionId = null;
	public boolean incremental = false;
	public boolean replication = false;
	public boolean appendMode = false;
	public boolean dryRun = false;
	public boolean errorHandling = false;
	public int insertErrorMode = 0;
	public String errorTable = null;
	public int commandTimeout = 0;
	public int timeoutFactor = 0;
	public boolean useTransactions = true;
	public boolean useTempTable = false;
	public String tempTableName = null;
	public boolean mergeAlways = false;
	public boolean checkDuplicateKeys = false;
	public boolean recordStatus = false;
	public String deleteMode = null;
	public int columnCase = 0;
	public int warningFlags = 0;
	public int rowOffset = 0;
	public String timeCheckColumn = null;
	public String indexes = null;
	public String uniqueKeys = null;
	public String columnMappings = null;
	public String typeMappings = null;
	public String dataTypes = null;
	public boolean disableOracleIndexesOnInsert = false;

	/**
	 * Every default comes from the field initializers above.
	 */
	public WriteOptions()
	{

	}

	/**
	 * True when any bit of bitFlag is set in queryMode, so a mask of 3 passes if either bit is on.
	 * A zero mask always gives false, and an AND that leaves only the sign bit is negative, so it
	 * also gives false.
	 */
	public boolean hasQueryFlag(int bitFlag)
	{
		return (queryMode & bitFlag) > 0;
	}

	public boolean hasDelimiterFlag(int bitFlag)
	{
		return (delimiterChar & bitFlag) > 0;
	}

	/**
	 * hasOptionFlag and hasFeatureFlag read flags and featureFlags, which start at 0, so both
	 * report false until a caller sets bits.
	 */
	public boolean hasOptionFlag(int bitFlag)
	{
		return (flags & bitFlag) > 0;
	}

	public boolean hasFeatureFlag(int bitFlag)
	{
		return (featureFlags & bitFlag) > 0;
	}

	public boolean hasModeFlag(int bitFlag)
	{
		return (mode & bitFlag) > 0;
	}

	/**
	 * Each field is assigned one by one, so a new field must be added here as well or copies will
	 * carry its default. Strings and the columnNames array are shared, not duplicated.
	 */
	public WriteOptions copy()
	{
		WriteOptions result = new WriteOptions();

		result.queryMode = queryMode;

		result.flags = flags;
		result.delimiterChar = delimiterChar;

		result.usePaging = usePaging;
		result.retryCount = retryCount;
		result.pageSize = pageSize;
		result.timeoutSeconds = timeoutSeconds;
		result.cacheTimeout = cacheTimeout;

		result.catalogName = catalogName;
		result.schemaName = schemaName;
		result.offset = offset;

		result.verbose = verbose;
		result.maxRows = maxRows;
		result.autoCommit = autoCommit;

		result.batchSize = batchSize;
		result.readOnly = readOnly;
		result.enabled = enabled;

		result.limit = limit;
		result.offsetLimit = offsetLimit;

		result.fetchSize = fetchSize;
		result.useCache = useCache;

		result.hostName = hostName;
		result.featureFlags = featureFlags;
		result.secure = secure;

		// Credentials
		result.userName = userName;
		result.password = password;

		result.debug = debug;
		result.url = url;
		result.useSsl = useSsl;

		result.level = level;

		result.strict = strict;
		result.transactional = transactional;

		result.compressed = compressed;

		result.ignoreCase = ignoreCase;
		result.sorted = sorted;
		result.quoted = quoted;
		result.separator = separator;
		result.lineNumber = lineNumber;

		result.count = count;

		result.locked = locked;

		result.enableNull = enableNull;

		// Charset
		result.charset = charset;

		result.pooled = pooled;
		result.columnNames = columnNames;

		result.logged = logged;
		result.homeDir = homeDir;
		result.tempDir = tempDir;

		result.mode = mode;
		result.closed = closed;
		result.persistent = persistent;

		result.transactionId = transactionId;
		result.incremental = incremental;
		result.replication = replication;
		result.appendMode = appendMode;
		result.dryRun = dryRun;
		result.errorHandling = errorHandling;
		result.insertErrorMode = insertErrorMode;
		result.errorTable = errorTable;
		result.commandTimeout = commandTimeout;
		result.timeoutFactor = timeoutFactor;
		result.useTransactions = useTransactions;
		result.useTempTable = useTempTable;
		result.tempTableName = tempTableName;
		result.mergeAlways = mergeAlways;
		result.checkDuplicateKeys = checkDuplicateKeys;
		result.recordStatus = recordStatus;
		result.deleteMode = deleteMode;
		result.columnCase = columnCase;
		result.warningFlags = warningFlags;
		result.rowOffset = rowOffset;
		result.timeCheckColumn = timeCheckColumn;
		result.indexes = indexes;
		result.uniqueKeys = uniqueKeys;
		result.columnMappings = columnMappings;
		result.typeMappings = typeMappings;
		result.dataTypes = dataTypes;
		result.disableOracleIndexesOnInsert = disableOracleIndexesOnInsert;

		return result;
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// Object.clone is never called, so this body does not throw the declared
		// CloneNotSupportedException, and the class need not implement Cloneable.
		return copy();
	}
}
