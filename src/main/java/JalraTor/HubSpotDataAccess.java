package JalraTor;

import cdata.sql.IDataConnection;

public class HubSpotDataAccess extends BaseConnector {
	public static final String CONNECTION_CLASS = "cdata.jdbc.hubspot.HubSpotConnection";
	public static final String DRIVER_CLASS = "cdata.jdbc.hubspot.HubSpotDriver";


	public HubSpotDataAccess(IDataConnection connection) {
		super(connection);
	}


	/// Returns the data access name.
	@Override
	public String getDataAccessName() {
		return "HubSpot";
	}


	/**
	 * Reports local date-time handling for every argument.
	 */
	@Override
	protected boolean isLocalDateTimeType(String isolationLevel) {
		return true;
	}


	/// Returns true if the connection string refers to HubSpot or its driver class.
	public static boolean parseKeyProperties(String connectionString)
	{
		// Rejects empty input, then accepts any string that passes the w check with the name or
		// the driver class.
		return !StringUtils3.isNullOrEmpty(connectionString)
				&& (StringUtils3.startsWithIgnoreCase(connectionString, "HubSpot")
				|| StringUtils3.startsWithIgnoreCase(connectionString, DRIVER_CLASS));
	}

	/// Returns the schema of the data access.
	@Override
	public String getDefaultSchema()
	{
		return "CDATAHubSpotDataAccess";
	}
}
