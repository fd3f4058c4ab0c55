package cdata.jdbc.jdbcodbc;

import JalraTor.AbstractOdbcConnection;
import JalraTor.CachedColumns;
import JalraTor.OdbcPreparedStatement;
import JalraTor.OdbcStatement;
import JalraTor.ProcedureParameters;
import JalraTor.ResultSetAdapter;
import JalraTor.StatementFactory2;

import cdata.sql.ColumnInfo;
import cdata.sql.IResultSet;
import cdata.sql.QueryParameter;
import cdata.sql.SqlStatement;

import java.sql.CallableStatement;
import java.sql.DatabaseMetaData;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.List;

/**
 * The JDBC objects of this driver. Statements run on ODBC handles; the metadata of parsed
 * statements and of engine parameters has no ODBC counterpart in this bridge.
 */
public class JDBCODBCJDBCClassFactory implements StatementFactory2 {

	@Override
	public Statement createStatement(AbstractOdbcConnection connection, int scrollType, int cursorConcurrency, int allowHoldingCursorsOverCommit) throws SQLException {
		return new OdbcStatement(connection, 0, scrollType, cursorConcurrency, allowHoldingCursorsOverCommit);
	}

	@Override
	public PreparedStatement createPreparedStatement(String rewrittenSql, AbstractOdbcConnection connection, int ignored, int scrollType, int cursorConcurrency, int allowHoldingCursorsOverCommit) throws SQLException {
		return new OdbcPreparedStatement(rewrittenSql, connection, ignored, scrollType, cursorConcurrency, allowHoldingCursorsOverCommit);
	}

	@Override
	public CallableStatement createCallableStatement(String rewrittenSql, AbstractOdbcConnection connection, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		return new JDBCODBCCallableStatement(rewrittenSql, connection, resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	@Override
	public DatabaseMetaData createDatabaseMetaData(AbstractOdbcConnection connection) throws SQLException {
		return new JDBCODBCDatabaseMetaData(connection);
	}

	@Override
	public ResultSetMetaData createResultSetMetaData(AbstractOdbcConnection connection, ColumnInfo[] columnInfo, SqlStatement poSql) throws SQLException {
		throw new SQLFeatureNotSupportedException("Result set metadata of parsed statements is not available through the ODBC bridge.");
	}

	@Override
	public ResultSet createResultSet(IResultSet resultSet, AbstractOdbcConnection connection) throws SQLException {
		return new ResultSetAdapter(resultSet, connection);
	}

	@Override
	public ResultSet createSPResultSet(IResultSet resultSet, AbstractOdbcConnection connection) throws SQLException {
		return new ResultSetAdapter(resultSet, connection);
	}

	@Override
	public ParameterMetaData createPreparedParameterMetaData(List<QueryParameter> loParameterItems, CachedColumns adapter) throws SQLException {
		throw new SQLFeatureNotSupportedException("Parameter metadata of parsed statements is not available through the ODBC bridge.");
	}

	@Override
	public ParameterMetaData createCallableParameterMetaData(ProcedureParameters poProcedureParams) throws SQLException {
		return new JDBCODBCCallableParameterMetaData(poProcedureParams);
	}
}
