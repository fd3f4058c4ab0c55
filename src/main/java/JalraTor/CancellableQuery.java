/*
 * Data statement that can hold a JDBC Statement so a later nextId call cancels it.
 */
package JalraTor;

import cdata.sql.IDataConnection;
import cdata.sql.SQLQuery;

import java.sql.SQLException;
import java.sql.Statement;

public class CancellableQuery extends DataStatement {

	/**
	 * Null until setStatement is called, and nextId does nothing while it is null.
	 */
	private Statement statement;

	public CancellableQuery(IDataConnection connection, SQLQuery query) {
		super(connection, query);
	}

	public void setStatement(Statement statement) {
		this.statement = statement;
	}

	// Cancels the underlying JDBC statement, if one is set.
	public void nextId() throws SQLException {
		if (statement != null) {
			statement.cancel();
		}
	}
}
