/*
 * Supplies the SQL Anywhere driver class name, a shared dialect and its rebuild options to
 * DriverLoader. The metadata queries, URL template, model script and column default all return
 * null, the default port is 0, and schemas, catalogs and transactions are reported as unsupported.
 */
package JalraTor;

import cdata.sql.Dialect;
import cdata.sql.RebuildOptions;

class SqlAnywhereDriver extends DriverLoader{
  
  private static final String driverClassName = "sap.jdbc4.sqlanywhere.IDriver";
  /**
   * One static dialect is shared by every instance.
   */
  private static final Dialect dialect = new SqlAnywhereDialect(); 
  public static final RebuildOptions rebuildOptions = SqlAnywhereDialect.REBUILD_OPTIONS;
  
  @Override
  public String getDriverClassName() {
    return driverClassName;
  }
  
  @Override
  public Dialect getDialect() {
    return dialect;
  }    

	@Override
  public RebuildOptions getRebuildOptions() {
    return rebuildOptions;
  }
  
  /**
   * Returns null, so no schema query text comes from this class; the other query getters below do
   * the same.
   */
  public String getSchemaQuery() {
    return null;
  }
  
  public String getTablesQuery() {
    return null;
  }
  
  public String getColumnsQuery() {
    return null;
  }
  
  public String getIndexesQuery() {
    return null;
  }
  
  public String getKeysQuery() {
    return null;
  }
  
  protected int getDefaultPort() {
    return 0;
  }
  
  public String getProceduresQuery() {
    return null;
  }
  
  public String getVersionQuery() {
    return null;
  }
  
  public String getUrlTemplate() {
    return null;
  }

  public String getModelScript(boolean isAlter, int modelVersion) {
    return null;    
  }

  
  public boolean supportsSchemas() {
    return false;
  }

  public boolean supportsCatalogs() {
    return false;
  }

  public boolean supportsTransactions() {
    return false;
  }
  
  public String getColumnDefault(String column, String table) throws Exception {
  	return null;
  }
  
  /**
   * Each call returns a fresh SqlAnywhereDriver.
   */
  @Override()
  protected DriverLoader createInstance() {
    return new SqlAnywhereDriver();
  }

}
