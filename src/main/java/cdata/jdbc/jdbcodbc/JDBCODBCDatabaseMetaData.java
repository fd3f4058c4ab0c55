/*
 * Database metadata for the bridge that inherits everything from AbstractDatabaseMetaData over the
 * ODBC connection, except the driver and product identity methods, which return fixed values.
 */
package cdata.jdbc.jdbcodbc;

import JalraTor.AbstractDatabaseMetaData;
import JalraTor.AbstractOdbcConnection;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;

public class JDBCODBCDatabaseMetaData extends AbstractDatabaseMetaData implements DatabaseMetaData {

	public JDBCODBCDatabaseMetaData(AbstractOdbcConnection con) {
		super(con);
	}
	
	@Override
	public String getDriverName() throws SQLException {
		return "CData JDBC-ODBC Bridge 2024";	
	}

	@Override
	public String getDatabaseProductName() throws SQLException {
		return "JDBC-ODBC Bridge";
	}
	@Override
	public String getDatabaseProductVersion() throws SQLException {
		return "24.0.9175";
	}

	/**
	 * These integers are the first two parts of the getDriverVersion string, 24 and 0 of
	 * 24.0.9175.0; changing one without the other makes them disagree.
	 */
	@Override
	public int getDriverMajorVersion() {
		return 24;
	}

	@Override
	public int getDriverMinorVersion() {
		return 0;
	}

	@Override
	public String getDriverVersion() throws SQLException {
		return "24.0.9175.0";
	}
}
