package JalraTor;

import cdata.sql.IDataConnection;

/**
 * CDS data access handle.
 *
 */
public class CdsDataAccess extends BaseConnector
{
	/**
	 * The driver class name.
	 */
	public static final String CDS_DRIVER_CLASS = "cdata.jdbc.cds.CDSDriver";

	/**
	 * The connection class name.
	 */
	public static final String CDS_CONNECTION_CLASS = "cdata.jdbc.cds.CDSConnection";


	/**
	 * Creates a new instance.
	 * @param Owner
	 */
	public CdsDataAccess(IDataConnection Owner)
	{
		super(Owner);
	}


	@Override
	public String getDataAccessName()
	{
		return "CDS";
	}


	@Override
	protected void openConnection(boolean IsPrepared) throws Exception
	{
		// The base connection must be open before the schema model is fetched and enabled.
		super.openConnection(IsPrepared);

		getBatchManager();
	}
	
	
	/**
	 * Determines whether the given string refers to the CDS driver.
	 */
	public static boolean parseKeyProperties(String connectionString)
	{
		// Null or empty text never matches; otherwise the check is a plain substring test, so any
		// text containing "CDS" matches, including the driver class name.
		if(StringUtils3.isNullOrEmpty(connectionString))
			return false;

		if(StringUtils3.contains(connectionString, "CDS"))
			return true;
		
		if(StringUtils3.contains(connectionString, CDS_DRIVER_CLASS))
			return true;
		
		return false;
	}


	private void getBatchManager()
	{
		capabilities = getSchemaModel();
		capabilities.enabled = true;
	}


	@Override
	public String getDefaultSchema()
	{
		return "CDATACDSDataAccess";
	}
}
