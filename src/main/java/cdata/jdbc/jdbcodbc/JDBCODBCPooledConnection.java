package cdata.jdbc.jdbcodbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;

/**
 * One physical connection handed to a pool. close() closes the physical connection and tells the
 * listeners that it is gone.
 */
public class JDBCODBCPooledConnection implements PooledConnection {

	private final Connection connection;
	private final List<ConnectionEventListener> connectionListeners = new ArrayList<ConnectionEventListener>();
	private final List<StatementEventListener> statementListeners = new ArrayList<StatementEventListener>();

	public JDBCODBCPooledConnection(Connection connection) {
		this.connection = connection;
	}

	@Override
	public Connection getConnection() throws SQLException {
		if (connection.isClosed())
			throw new SQLException("The pooled connection is closed.");
		return connection;
	}

	@Override
	public void close() throws SQLException {
		connection.close();
		ConnectionEvent event = new ConnectionEvent(this);
		for (ConnectionEventListener listener : new ArrayList<ConnectionEventListener>(connectionListeners)) {
			listener.connectionClosed(event);
		}
	}

	@Override
	public void addConnectionEventListener(ConnectionEventListener listener) {
		connectionListeners.add(listener);
	}

	@Override
	public void removeConnectionEventListener(ConnectionEventListener listener) {
		connectionListeners.remove(listener);
	}

	@Override
	public void addStatementEventListener(StatementEventListener listener) {
		statementListeners.add(listener);
	}

	@Override
	public void removeStatementEventListener(StatementEventListener listener) {
		statementListeners.remove(listener);
	}
}
