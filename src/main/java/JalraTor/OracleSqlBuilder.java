/*
 * A SqlBuilder fixed to OracleDialect with a clone of the Oracle rebuild options; clone returns a
 * new builder and does not copy this one's state.
 */
package JalraTor;

import cdata.sql.OracleDialect;
import cdata.sql.RebuildOptions;
import cdata.sql.SqlBuilder;

class OracleSqlBuilder extends SqlBuilder {

	public OracleSqlBuilder() {
		super(new OracleDialect());
		this.setBuildOptions( RebuildOptions.Oracle.clone() );
	}

	@Override
	public String getDialect() {
		return "Oracle";
	}
	
	@Override
	public SqlBuilder clone() {
		return new OracleSqlBuilder();
	}

}
