/*
 * Static helpers around SqliteConnection for a file-based cache. open turns a directory into a
 * path to cache.db. Most other helpers build SQL text and run it through prepare, optional
 * addParameter calls and an execute call on the same connection. Tables are created with
 * bracket-quoted names and all-TEXT columns, and buildInsertSql produces the matching
 * parameterised insert.
 */
package JalraTor;

import java.io.File;
import java.sql.SQLException;
import java.util.Vector;

public class SqliteCacheUtil {
    private static final String CACHE_FILE_NAME = "cache.db";
    private static final String MASTER_TABLE_NAME = "sqlite_master";

    /**
     * Only static helpers; instances cannot be created.
     */
    private SqliteCacheUtil() {
    }

    public static SqliteConnection open(String configuredLocation) throws ClassNotFoundException, SQLException {
        String location = configuredLocation;
        // A directory path gets the separator if needed and then "cache.db", so "/tmp/c" becomes
        // "/tmp/c/cache.db"; any other value, including null, is passed through unchanged.
        if (location != null && new File(location).isDirectory()) {
            if (!location.endsWith(File.separator)) {
                location += File.separator;
            }
            location += CACHE_FILE_NAME;
        }

        return new SqliteConnection(location);
    }

    public static boolean tableExists(SqliteConnection connection, String tableName) throws SQLException {
        // Uses a bound parameter for the name and reports whether sqlite_master has any row with
        // it.
        connection.prepare(buildSelectSql(MASTER_TABLE_NAME, "[name]=?"));
        connection.addParameter(tableName);
        connection.executeQuery();
        return connection.next();
    }

    public static String buildSelectSql(String tableName, String whereClause) {
        String sql = "SELECT * FROM " + tableName;
        // A null or empty clause leaves out WHERE: buildSelectSql("t", null) gives "SELECT * FROM
        // t;".
        if (whereClause != null && !whereClause.equals("")) {
            sql += " WHERE " + whereClause;
        }
        return sql + ";";
    }

    public static void dropTable(SqliteConnection connection, String tableName) throws SQLException {
        // IF EXISTS makes dropping a missing table a no-op.
        connection.prepare("DROP TABLE IF EXISTS "+tableName+" ;");
        connection.executeUpdate();
    }

    public static void executeStatement(SqliteConnection connection, String sql) throws SQLException {
        // Any open statement is closed before a new one is prepared on the same connection.
        if (connection.hasStatement()) {
            connection.closeStatement();
        }
        connection.prepare(sql);
        connection.executeUpdate();
    }

    public static void insertRows(SqliteConnection connection, String sql, Vector rows) throws SQLException {
        connection.prepare(sql);
        for (int i = 0; i < rows.size(); ++i) {
            // Each element binds to the next ? in order, so rows must hold exactly one value per
            // placeholder.
            connection.addParameter(rows.get(i));
        }
        connection.executeUpdate();
    }

    /**
     * Errors on close are ignored, so this can be used in cleanup paths.
     */
    public static void closeQuietly(SqliteConnection connection) {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (Exception ex) {
        }
    }

    public static void applyPragmas(SqliteConnection connection) throws SQLException {
        if (connection == null) {
            return;
        }

        // Journaling and synchronous writes are off (faster writes, no crash durability), and
        // auto_vacuum 1 selects full auto-vacuum.
        executeStatement(connection, "PRAGMA journal_mode = OFF;");
        executeStatement(connection, "PRAGMA synchronous = OFF;");
        executeStatement(connection, "PRAGMA auto_vacuum = 1;");
        executeStatement(connection, "PRAGMA count_changes = 0;");
    }

    public static void createTable(SqliteConnection connection, Vector columnList, String tableName) throws SQLException {
        // A null or empty column list creates nothing.
        if (columnList == null || columnList.size() <= 0) {
            return;
        }

        StringBuffer ddl = new StringBuffer();
        ddl.append("CREATE TABLE [" + tableName + "] (");
        for (int col = 0; col < columnList.size(); ++col) {
            String column = (String) columnList.get(col);
            if (col > 0) {
                ddl.append(",");
            }
            // Columns "a" and "b" in table t give "CREATE TABLE [t] ([a] TEXT,[b] TEXT);".
            ddl.append("[" + column + "] TEXT");
        }
        ddl.append(");");

        executeStatement(connection, ddl.toString());
    }

    public static String buildInsertSql(String tableName, Vector columnList) {
        // Null for no columns, so callers must check before preparing.
        if (columnList == null || columnList.size() <= 0) {
            return null;
        }

        StringBuffer sql = new StringBuffer();
        sql.append("INSERT INTO [" + tableName + "] (");
        for (int col = 0; col < columnList.size(); ++col) {
            String column = (String) columnList.get(col);
            if (col > 0) {
                sql.append(",");
            }
            sql.append("[" + column + "]");
        }
        sql.append(") VALUES (");
        int position = 1;
        // One placeholder per column: "INSERT INTO [t] ([a],[b]) VALUES (?,?);".
        for (int col = 0; col < columnList.size(); ++col) {
            if (col > 0) {
                sql.append(",");
            }
            sql.append("?");
        }
        sql.append(");");

        return sql.toString();
    }
}
