/*
 * Exposes procedure parameter metadata as JDBC ParameterMetaData by passing the
 * ProcedureParameters straight to the inherited base class, with no behaviour of its own.
 */
package cdata.jdbc.jdbcodbc;

import JalraTor.AbstractProcedureParameterMetaData;
import JalraTor.ProcedureParameters;

import java.sql.ParameterMetaData;
import java.sql.SQLException;

public class JDBCODBCCallableParameterMetaData extends AbstractProcedureParameterMetaData implements ParameterMetaData {

	public JDBCODBCCallableParameterMetaData(ProcedureParameters args) throws SQLException {
		super(args);
	}

}
