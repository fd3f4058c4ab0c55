/*
 * Rewrites query text that contains any of the sixteen fixed system queries, replacing each one
 * with the text a subclass's mapQueryName gives for it. map works through SYSTEM_QUERIES in order,
 * always on the text as it stands after earlier replacements. quoteList is a helper for building
 * quoted, comma-separated lists. Subclasses receive the connection context through the
 * constructor.
 */
package JalraTor;

abstract class SystemQueryRewriter implements StringMapper {
    protected static final String TABLES_QUERY = "SELECT * FROM ASYS_TABLES";
    protected static final String VIEWS_QUERY = "SELECT * FROM ASYS_VIEWS";
    protected static final String TABLE_COLUMNS_QUERY = "SELECT * FROM ASYS_TABLECOLUMNS";
    protected static final String VIEW_COLUMNS_QUERY = "SELECT * FROM ASYS_VIEWCOLUMNS";
    protected static final String PROCEDURES_QUERY = "SELECT * FROM ASYS_PROCEDURES";
    protected static final String FUNCTIONS_QUERY = "SELECT * FROM ASYS_FUNCTIONS";
    protected static final String PROCEDURE_PARAMETERS_QUERY = "SELECT * FROM ASYS_PROCEDUREPARAMETERS";
    protected static final String FUNCTION_PARAMETERS_QUERY = "SELECT * FROM ASYS_FUNCTIONPARAMETERS";
    protected static final String CONSTRAINTS_QUERY = "SELECT * FROM ASYS_CONSTRAINTS";
    protected static final String CHECK_CONSTRAINTS_QUERY = "SELECT * FROM ASYS_CHECKCONSTRAINTS";
    protected static final String CONSTRAINT_COLUMNS_QUERY = "SELECT * FROM ASYS_CONSTRAINTCOLUMNS";
    protected static final String FOREIGN_KEY_CONSTRAINTS_QUERY = "SELECT * FROM ASYS_FOREIGNKEYCONSTRAINTS";
    protected static final String FOREIGN_KEYS_QUERY = "SELECT * FROM ASYS_FOREIGNKEYS";
    protected static final String VIEW_CONSTRAINTS_QUERY = "SELECT * FROM ASYS_VIEWCONSTRAINTS";
    protected static final String VIEW_CONSTRAINT_COLUMNS_QUERY = "SELECT * FROM ASYS_VIEWCONSTRAINTCOLUMNS";
    protected static final String VIEW_FOREIGN_KEYS_QUERY = "SELECT * FROM ASYS_VIEWFOREIGNKEYS";
    /**
     * Kept for subclasses; this class itself never reads it.
     */
    protected ConnectionContext connection;
    /**
     * The same sixteen texts as the constants above, in the order map applies them. None is a
     * prefix of another, so one replacement cannot consume the start of a longer query.
     */
    private static final String[] SYSTEM_QUERIES = {"SELECT * FROM ASYS_TABLES", "SELECT * FROM ASYS_VIEWS", "SELECT * FROM ASYS_TABLECOLUMNS", "SELECT * FROM ASYS_VIEWCOLUMNS", "SELECT * FROM ASYS_PROCEDURES", "SELECT * FROM ASYS_FUNCTIONS", "SELECT * FROM ASYS_PROCEDUREPARAMETERS", "SELECT * FROM ASYS_FUNCTIONPARAMETERS", "SELECT * FROM ASYS_CONSTRAINTS", "SELECT * FROM ASYS_CHECKCONSTRAINTS", "SELECT * FROM ASYS_CONSTRAINTCOLUMNS", "SELECT * FROM ASYS_FOREIGNKEYCONSTRAINTS", "SELECT * FROM ASYS_FOREIGNKEYS", "SELECT * FROM ASYS_VIEWCONSTRAINTS", "SELECT * FROM ASYS_VIEWCONSTRAINTCOLUMNS", "SELECT * FROM ASYS_VIEWFOREIGNKEYS"};

    /**
     * Returns the text that replaces one system query; map calls it with each listed query found
     * in the text.
     */
    protected abstract String mapQueryName(String str);

    public SystemQueryRewriter(ConnectionContext connectionContext) {
        this.connection = connectionContext;
    }

    @Override
    public String map(String str) {
        // Substitute each system query found in the text with its mapped form
        for (int i = 0; i < SYSTEM_QUERIES.length; i++) {
            // mapQueryName is called once for each query found. The text is updated before the
            // next query is looked up, so a replacement that contains a later query's text is
            // rewritten again.
            if (StringUtils3.contains(str, SYSTEM_QUERIES[i], true)) {
                str = StringUtils3.replace(str, SYSTEM_QUERIES[i], mapQueryName(SYSTEM_QUERIES[i]));
            }
        }
        return str;
    }

    protected static String quoteList(String[] strArr) {
        if (strArr == null || strArr.length == 0) {
            // Null or empty input gives null rather than an empty string.
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < strArr.length; i++) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            // Each item is wrapped in single quotes as it is: {"a", "b"} gives 'a', 'b'.
            sb.append("'").append(strArr[i]).append("'");
        }
        return sb.toString();
    }
}
