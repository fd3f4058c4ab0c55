/*
 * Holds parser and dialect options as public mutable fields with no logic of its own. The
 * constructor sets a few values, and every field it does not touch keeps its initializer or Java's
 * default of false, zero or null.
 */
package JalraTor;

public final class ParseSettings
{
	public boolean enabled = true;
	public String [] excludedColumns = null;
    public boolean strictMode;
    public boolean ignoreCase;
    public boolean trimValues;
    /**
     * Starts as an empty array rather than null, unlike the other column lists.
     */
    public String[] groupByColumns = new String [0];
    public boolean quoted;
    public boolean nullable;
    public boolean ordered;
    public String[] orderByColumns;
    public String whereClause;
    public String havingClause;
    public String fromClause;
    public String aliasName;
    public String limitClause;
    public String[] sortColumns;
    public boolean descending;
    public String[] selectColumns;
    public boolean forUpdate;
    public boolean explicitJoin;
    /**
     * The mode constants are plain static ints, not final, numbered 0 to 4 and stored in mode.
     */
    public static int MODE_NONE = 0;
    public static int MODE_BASIC = 1;
    public static int MODE_EXTENDED = 2;
    public static int MODE_STRICT = 3;
    public static int MODE_LEGACY = 4;
    public int mode;
    public boolean distinct;
    public boolean ascending;
    public boolean caseSensitive;
    public static int CATALOG_MODE_DATABASE = 1;
    /**
     * Not set by the constructor, so it starts at 0 rather than CATALOG_MODE_DATABASE.
     */
    public int catalogMode;
    public boolean proceduresAsStatements;
    public boolean ddlStatementCompatible;
    public boolean rawNames;
    public boolean needsConnect;
    public boolean hasSystemInfo;
    public boolean aggregate;
    public boolean alterTableEnabled;
    public boolean columnAlterationEnabled;
    public boolean recreateTableOnAlter;
    public boolean mergeSupported;
    public boolean supportsCreateFrom;
    public boolean supportsTempTables;
    public boolean featureEnabled;
    public boolean extendedFeatureEnabled;
    public boolean useNativeDialect;
    public boolean supportsAlterTable;
    public boolean supportsRename;

    public ParseSettings()
    {
        ignoreCase = false;
        trimValues = false;
        quoted = false;
        nullable = false;
        ordered = false;
        orderByColumns = null;
        whereClause = null;
        havingClause = null;
        fromClause = null;
        aliasName = null;
        limitClause = null;
        sortColumns = null;
        descending = false;
        selectColumns = null;
        forUpdate = false;
        explicitJoin = false;
        mode = MODE_NONE;
        distinct = false;
        ascending = false;
        // caseSensitive and strictMode are the only fields the constructor turns on; enabled
        // starts true through its initializer.
        caseSensitive = true;
        strictMode = true;
    }
}
