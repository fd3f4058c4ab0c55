/*
 * Connection-pool data source that reuses the parent data source's URL-based connection logic and
 * wraps each physical connection it opens in a JDBCODBCPooledConnection.
 */
package cdata.jdbc.jdbcodbc;

import JalraTor.SqlExceptions;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;

public class JDBCODBCConnectionPoolDataSource extends JDBCODBCDataSource implements ConnectionPoolDataSource {

  public JDBCODBCConnectionPoolDataSource() {
  }

  public JDBCODBCConnectionPoolDataSource(String url) {
    super(url);
  }

  @Override
  public PooledConnection getPooledConnection() throws SQLException {
    // Null user and password are both left out of the connection properties, so only the URL's own
    // settings reach the driver.
    return getPooledConnection(null, null);
  }
  
  @Override
  public PooledConnection getPooledConnection(String user, String password) throws SQLException {
    final Connection connection = getConnection(user, password);
    // A null connection from the driver becomes an error here, so callers never get a pooled
    // wrapper around null.
    if (connection == null) {
      throw SqlExceptions.createErrorException("Invalid physical connection.");
    } else {
      return new JDBCODBCPooledConnection(connection);
    }
  }
}
