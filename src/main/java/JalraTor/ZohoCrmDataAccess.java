/*
 * Connector for one driver: it names its connection and driver classes, reports its access name
 * and default schema, and treats every date-time type spec as local.
 */
package JalraTor;

import cdata.sql.IDataConnection;

public class ZohoCrmDataAccess extends BaseConnector
{
    public static final String CONNECTION_CLASS_NAME = "cdata.jdbc.zohocrm.ZohoCRMConnection";
    public static final String DRIVER_CLASS_NAME = "cdata.jdbc.zohocrm.ZohoCRMDriver";

    public ZohoCrmDataAccess(IDataConnection connection)
    {
        super(connection);
    }

    @Override
    public String getDataAccessName()
    {
        return "ZohoCRM";
    }

    @Override
    protected boolean isLocalDateTimeType(String spec)
    {
        return true;
    }

    /**
     * True when the key equals, ignoring case, either the access name or the driver class name; an
     * empty key gives false.
     */
    public static boolean parseKeyProperties(String key)
    {
        return (!StringUtils3.isEmpty(key))&&
        (StringUtils3.equalsIgnoreCase(key, "ZohoCRM")||
        StringUtils3.equalsIgnoreCase(key, "cdata.jdbc.zohocrm.ZohoCRMDriver"));
    }
    
    @Override
    public String getDefaultSchema()
    {
        return "CDATAZohoCRMDataAccess";
    }
}
