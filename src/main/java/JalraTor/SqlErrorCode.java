/*
 * Pairs a numeric error code with a SQLSTATE and a message. The static presets all have empty
 * messages; withMessage makes a new instance that keeps the code and state.
 */
package JalraTor;

public class SqlErrorCode {

    public static final int UNKNOWN_CODE = -1;

    /**
     * Several presets share a state: SYNTAX_ERROR, COMMAND_NOT_ALLOWED, INVALID_QUERY and
     * UNSUPPORTED_QUERY all use 42000, so only the code tells them apart.
     */
    public static SqlErrorCode GENERAL_ERROR = new SqlErrorCode(1003, "HY000", "");
    public static SqlErrorCode MEMORY_ALLOCATION_ERROR = new SqlErrorCode(1037, "HY001", "");
    public static SqlErrorCode COMMUNICATION_LINK_FAILURE = new SqlErrorCode(1043, "08S01", "");
    public static SqlErrorCode SYNTAX_ERROR = new SqlErrorCode(1064, "42000", "");
    public static SqlErrorCode COMMAND_NOT_ALLOWED = new SqlErrorCode(1148, "42000", "");
    public static SqlErrorCode CONNECTION_LOST = new SqlErrorCode(1047, "08S01", "");
    public static SqlErrorCode FEATURE_NOT_SUPPORTED = new SqlErrorCode(1314, "0A000", "");
    public static SqlErrorCode ACCESS_DENIED = new SqlErrorCode(1045, "28000", "");
    public static SqlErrorCode INVALID_QUERY = new SqlErrorCode(2001, "42000", "");
    public static SqlErrorCode UNSUPPORTED_QUERY = new SqlErrorCode(1149, "42000", "");

    private int code;

    private String sqlState;

    private String message;

    public SqlErrorCode(int code, String sqlState, String message) {
        this.code = code;
        this.sqlState = sqlState;
        this.message = message;
    }
    
    public int getCode() {
        return code;
    }

    public String getSqlState() {
        return sqlState;
    }

    public String getMessage() {
        return message;
    }

    /**
     * The receiver is left unchanged: SYNTAX_ERROR.withMessage("bad token") gives 1064, 42000,
     * "bad token" while the preset keeps its empty message.
     */
    public SqlErrorCode withMessage(String message) {
        return new SqlErrorCode(this.code, this.sqlState, message);
    }

    public static String messageOf(Exception e) {
        return e.getMessage();
    }
}
