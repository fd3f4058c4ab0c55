package JalraTor;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A JDBC connection to one SQLite file with a single current statement: prepare, bind parameters
 * in order, then execute and step through the rows.
 */
public class SqliteConnection {
    private final Connection connection;
    private PreparedStatement statement;
    private ResultSet resultSet;
    private int parameterCount;

    public SqliteConnection(String location) throws ClassNotFoundException, SQLException {
        Class.forName("org.sqlite.JDBC");
        this.connection = DriverManager.getConnection("jdbc:sqlite:" + (location == null ? "" : location));
    }

    public void prepare(String sql) throws SQLException {
        closeStatement();
        this.statement = this.connection.prepareStatement(sql);
        this.parameterCount = 0;
    }

    public void addParameter(Object value) throws SQLException {
        this.statement.setObject(++this.parameterCount, value);
    }

    public void executeQuery() throws SQLException {
        this.resultSet = this.statement.executeQuery();
    }

    public int executeUpdate() throws SQLException {
        return this.statement.executeUpdate();
    }

    public boolean next() throws SQLException {
        return this.resultSet != null && this.resultSet.next();
    }

    public boolean hasStatement() {
        return this.statement != null;
    }

    public void closeStatement() throws SQLException {
        try {
            if (this.resultSet != null) {
                this.resultSet.close();
            }
            if (this.statement != null) {
                this.statement.close();
            }
        } finally {
            this.resultSet = null;
            this.statement = null;
        }
    }

    public void close() throws SQLException {
        try {
            closeStatement();
        } finally {
            this.connection.close();
        }
    }
}
