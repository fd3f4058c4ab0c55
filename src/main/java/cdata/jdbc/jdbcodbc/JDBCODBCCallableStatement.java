/*
 * JDBC CallableStatement type for this driver; its only constructor hands the SQL text,
 * connection, result set type, concurrency and holdability to the inherited wrapper unchanged.
 */
package cdata.jdbc.jdbcodbc;

import JalraTor.AbstractOdbcConnection;
import JalraTor.CallableStatementWrapper;

import java.sql.CallableStatement;
import java.sql.SQLException;

public class JDBCODBCCallableStatement extends CallableStatementWrapper  implements CallableStatement {


	public JDBCODBCCallableStatement(String sql, AbstractOdbcConnection connection, int rsType, int rsConcur,
			int holdability) throws SQLException {
		super(sql, connection, rsType, rsConcur, holdability);
	}
}
