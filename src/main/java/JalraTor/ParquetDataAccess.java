/*
 * Connector for Parquet data that recognizes its provider name, makes schema names
 * case-insensitive and names its default schema.
 */
package JalraTor;

import cdata.sql.IDataConnection;

public class ParquetDataAccess extends BaseConnector
{
    public static final String DRIVER_CLASS_NAME = "cdata.jdbc.parquet.ParquetDriver";

    public ParquetDataAccess(IDataConnection owner)
    {
        super(owner);
    }

    /**
     * Matches, ignoring case, either "parquet" or the driver class name; null or empty input gives
     * false, so "PARQUET" matches and "parquet2" does not.
     */
    public static boolean matchesUrl(String DataProvider)
    {
        DataProvider = !StringUtils3.isNullOrEmpty(DataProvider) ? DataProvider : null;
        if (DataProvider != null)
        {
            if (!StringUtils3.equalsIgnoreCase(DataProvider, "parquet") && !StringUtils3.equalsIgnoreCase(
                    DataProvider,
                    "cdata.jdbc.parquet.ParquetDriver"))
            {
                return false;
            }
            return true;
        }
        return false;
    }

    @Override
    public ParseSettings getSchemaModel()
    {
        // The base schema settings are reused with ignoreCase turned on.
        ParseSettings result = super.getSchemaModel();
        result.ignoreCase = true;
        return result;
    }

    @Override
    public String getDefaultSchema()
    {
        return "CDATAParquetDataAccess";
    }
}
