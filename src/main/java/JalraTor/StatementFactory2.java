/*
 * Declares the factory methods that create the JDBC objects for an AbstractOdbcConnection:
 * statements, metadata, result sets and parameter metadata. Each method takes the connection or
 * the source data it wraps, and each may throw SQLException.
 */
package JalraTor;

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
import java.sql.Statement;
import java.util.List;

public interface StatementFactory2 
{    
    /**
     * The three int arguments come in the same order as createCallableStatement's resultSetType,
     * resultSetConcurrency and resultSetHoldability.
     */
    Statement createStatement(AbstractOdbcConnection connection, int scrollType, int cursorConcurrency, int allowHoldingCursorsOverCommit) throws SQLException;    
    
    /**
     * The SQL is passed in already rewritten; the third argument is handed on to the prepared
     * statement, which ignores it.
     */
    PreparedStatement createPreparedStatement(String rewrittenSql, AbstractOdbcConnection connection, int ignored, int scrollType, int cursorConcurrency, int allowHoldingCursorsOverCommit) throws SQLException;
    
    CallableStatement createCallableStatement(String rewrittenSql, AbstractOdbcConnection connection, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException;
    
    DatabaseMetaData createDatabaseMetaData(AbstractOdbcConnection connection) throws SQLException;
    
    /**
     * Column metadata is built from the given ColumnInfo array together with the SqlStatement.
     */
    ResultSetMetaData createResultSetMetaData(AbstractOdbcConnection connection, ColumnInfo[] columnInfo, SqlStatement poSql) throws SQLException;
    
    /**
     * Wraps an IResultSet as a JDBC ResultSet; createSPResultSet below has the same signature as a
     * separate entry point.
     */
    ResultSet createResultSet(IResultSet resultSet, AbstractOdbcConnection connection) throws SQLException;
    
    ResultSet createSPResultSet(IResultSet resultSet, AbstractOdbcConnection connection) throws SQLException;
    
    /**
     * Prepared and callable statements get parameter metadata from different sources: query
     * parameters with cached columns, or procedure parameters.
     */
    ParameterMetaData createPreparedParameterMetaData(List<QueryParameter> loParameterItems, CachedColumns adapter) throws SQLException;

    ParameterMetaData createCallableParameterMetaData(ProcedureParameters poProcedureParams) throws SQLException;
}
