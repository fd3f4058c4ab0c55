package JalraTor;

/**
 * What a request for a table's indexes asks for: only unique ones or all, whether statistics may be
 * approximate, and whether index columns and primary keys are listed.
 */
public class IndexQueryOptions {
    public boolean uniqueOnly;
    public boolean approximate;
    public boolean includeColumns;
    public boolean includePrimaryKeys;
}
