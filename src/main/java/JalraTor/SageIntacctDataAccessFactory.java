/*
 * Connector settings for one driver. parseKeyProperties recognizes values that start, ignoring
 * case, with either of two prefixes. The overrides turn on case-insensitive schema parsing and
 * return fixed default schema and data access names.
 */
package JalraTor;

import cdata.sql.IDataConnection;

public class SageIntacctDataAccessFactory extends BaseConnector {
	public static final String DRIVER_CLASS_NAME = "cdata.jdbc.sageintacct.SageIntacctDriver";

	public SageIntacctDataAccessFactory(IDataConnection conn) {
		super(conn);
	}

	public static boolean parseKeyProperties(String value) {
		if (StringUtils3.isNullOrEmpty(value)) {
			return false;
		}
		
		// Null or empty input returns false before any prefix check. The second check matches the
		// full driver class name, which does not begin with the first prefix.
		return StringUtils3.startsWithIgnoreCase(value, "sageintacct") || StringUtils3.startsWithIgnoreCase(value, "cdata.jdbc.sageintacct.SageIntacctDriver");
	}
	
	@Override
	public ParseSettings getSchemaModel() {
		ParseSettings cs = super.getSchemaModel();
		// ignoreCase is set on the settings object the base returns, and that same object is
		// returned.
		cs.ignoreCase = true;
		return cs;
	}
	
	@Override
	public String getDefaultSchema() {
		return "CDATASageIntacctDataAccess";
	}
	
	@Override
	public String getDataAccessName() {
		return "SageIntacct";
	}
}
