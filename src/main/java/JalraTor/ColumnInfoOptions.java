package JalraTor;

/**
 * What a column metadata request asks for: whether the cache may answer it or must be refreshed,
 * which kinds of columns come back, and whether a missing table is an error.
 */
public class ColumnInfoOptions {
    public boolean useCache = true;
    public boolean refresh;
    public boolean throwIfMissing = true;
    public boolean resolveTypes;
    public boolean loadDescriptions;
    public boolean includeHidden;
    public boolean includeKeys;
    public boolean includeReadOnly;
    public boolean includeComputed = true;
    public boolean includePseudoColumns;
    public boolean showApiCallColumn;
}
