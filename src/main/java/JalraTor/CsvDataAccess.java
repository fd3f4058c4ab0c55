/*
 * Connector for the CSV JDBC driver, built on BaseConnector. The static check decides whether a
 * driver class name refers to this source. The schema model inherited from the base is adjusted so
 * that name matching ignores case and a set of statement keywords is excluded.
 */
package JalraTor;

import cdata.sql.IDataConnection;

public class CsvDataAccess extends BaseConnector
{
  public static final String DRIVER_CLASS_NAME = "cdata.jdbc.csv.CSVDriver";

  public CsvDataAccess(IDataConnection connection)
  {
    super(connection);
  }
  
  /**
   * Returns false for a null or empty name; otherwise true when the name matches either "csv" or
   * DRIVER_CLASS_NAME, as judged by StringUtils3.matches.
   */
  public static boolean parseKeyProperties(String className)
  {
    boolean result = false;
    if (!StringUtils3.isNullOrEmpty(className))
    {
      result = StringUtils3.matches(className, "csv") 
        || StringUtils3.matches(className, DRIVER_CLASS_NAME);
    }
    return result;
  }

  @Override
  public ParseSettings getSchemaModel()
  {
    // Starts from the base connector's settings and changes only two fields, so all other schema
    // options keep the base behaviour.
    ParseSettings settings = super.getSchemaModel();
    settings.ignoreCase = true;
    // These DDL and DML keywords are placed in the settings' excludedColumns array.
    settings.excludedColumns = new String[] { "CREATE", "DROP", "ALTER", "INSERT", "BULKINSERT" };
    return settings;
  }
  
  @Override
  public String getDefaultSchema()
  {
    return "CDATACSVDataAccess";
  }
  
  @Override
  public String getDataAccessName()
  {
    return "CDataCSV";
  }
}
