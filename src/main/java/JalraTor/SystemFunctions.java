/*
 * Recognizes a fixed set of seven system function names and finds the first such formula column in
 * a SELECT statement.
 */
package JalraTor;

import cdata.sql.SqlColumn;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlStatement;

class SystemFunctions {
   
    public static String CONNECTION_ID_FUNCTION = "CONNECTION_ID";
    public static String CURRENT_USER_FUNCTION = "CURRENT_USER";
    public static String DATABASE_FUNCTION = "DATABASE";
    public static String VERSION_FUNCTION = "VERSION";
    public static String SCOPE_IDENTITY_FUNCTION = "SCOPE_IDENTITY";
    public static String LAST_INSERT_ID_FUNCTION = "LAST_INSERT_ID";
    public static String USER_FUNCTION = "USER";
    
   
    /**
     * The input is uppercased and then compared exactly, so version and Version match, but
     * VERSION() or a padded name do not. Null is treated as an empty string and returns false.
     */
    public static boolean isSystemFunction(String command) {
        if(command == null) {
            command = "";
        }
        command = command.toUpperCase();
        if(command.equals(CONNECTION_ID_FUNCTION)) {
            return true;
        }
        if(command.equals(CURRENT_USER_FUNCTION)) {
            return true;
        }
        if(command.equals(DATABASE_FUNCTION)) {
            return true;
        }
        if(command.equals(VERSION_FUNCTION)) {
            return true;
        }
        if(command.equals(SCOPE_IDENTITY_FUNCTION)) {
            return true;
        }
        if(command.equals(LAST_INSERT_ID_FUNCTION)) {
            return true;
        }
        if(command.equals(USER_FUNCTION)) {
            return true;
        }
        return false;
    }
    
    /**
     * Only SqlSelectStatement instances are scanned. The first formula column whose name is a
     * system function wins, and its name is returned as the statement spells it; otherwise the
     * result is null.
     */
    public static String findSystemFunctionColumn(SqlStatement statement) {
        if(statement instanceof SqlSelectStatement) {
            for(SqlColumn column: statement.getColumns()) {
                if (column instanceof SqlFormulaColumn && isSystemFunction(column.getColumnName())) {
                    return column.getColumnName();
                }
            }
        }
        return null;
    }
}
