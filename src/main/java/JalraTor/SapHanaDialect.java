/*
 * Connector for SAP HANA data access that builds on BaseConnector with its own default schema and
 * table-dropping rule. A static check tells whether a data access name refers to this connector.
 * Dropping a table first asks for the table's columns, and it issues a generated DROP statement
 * only when that lookup returns at least one column. Requests to drop a table that is missing are
 * therefore skipped without an error.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.IDataConnection;
import cdata.sql.SQLQuery;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlDropStatement;
import cdata.sql.SqlParser;
import cdata.sql.SqlTable;

public class SapHanaDialect extends BaseConnector {
	public static final String connectionClassName = "cdata.jdbc.saphana.SAPHANAConnection";
	public static final String driverClassName = "cdata.jdbc.saphana.SAPHANADriver";

	public SapHanaDialect(IDataConnection c) {
		super(c);
	}

	@Override
	public String getDataAccessName() {
		return "SAPHana";
	}

	public static boolean parseKeyProperties(final String dataAccessName) {
		// A null or empty name returns false; otherwise the name must match either the short
		// access name or the driver class name.
		return !StringUtils3.isNullOrEmpty(dataAccessName) && (StringUtils3.matchesIgnoreCase(dataAccessName, "SAPHana") || StringUtils3.matchesIgnoreCase(dataAccessName, "" + driverClassName + ""));
	}

	@Override
	public String getDefaultSchema() {
		return "CDATASAPHanaDataAccess";
	}

	@Override
	public String getTempKeyword(boolean temp) throws Exception {
		return "";
	}

	@Override
	public void dropTable(SqlTable table, boolean temp) throws Exception {
		// need to detect if the table exists or not
		boolean exists = false;
		// Any exception from the column lookup leaves exists false, so a failed lookup is treated
		// the same as an absent table.
		try {
			ColumnInfo[] schema = getColumns(table.getCatalog(), table.getSchema(), table.getName(), null);
			if (schema != null && schema.length > 0)
				exists = true;
		} catch (Exception ex) {

		}

		// if the table exists, drop it
		if (exists) {
			// The DROP text is produced by SqlBuilder from the table object, then parsed and run
			// with no parameters.
			SqlDropStatement drop = new SqlDropStatement(null);
			drop.setTable(table);

			SqlBuilder builder = SqlBuilder.createBuilder();
			builder.setStatement(drop);
			runQuery(new SQLQuery(SqlParser.Parse(builder.build()), 1), null, 0);
		}
	}
}
