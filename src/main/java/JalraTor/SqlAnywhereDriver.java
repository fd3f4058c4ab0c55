package JalraTor;

import cdata.sql.Dialect;
import cdata.sql.RebuildOptions;

/**
 * Supplies no catalog queries, URL template or model script (all return null); it mainly provides
 * the driver class, dialect and rebuild options.
 */
class SqlAnywhereDriver extends DriverLoader{
  
  private static final String driverClassName = "sap.jdbc4.sqlanywhere.IDriver";
  private static final Dialect dialect = new SqlAnywhereDialect(); 
  /**
   * Shared with the dialect class, so both always use the same rebuild options.
   */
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
  
  @Override()
  public String getSchemaQuery() {
    return null;
  }
  
  @Override()
  public String getTablesQuery() {
    return null;
  }
  
  @Override()
  public String getColumnsQuery() {
    return null;
  }
  
  @Override()
  public String getIndexesQuery() {
    return null;
  }
  
  @Override
  public String getKeysQuery() {
    return null;
  }
  
  @Override()
  protected int getDefaultPort() {
    // Zero signals that no default port is defined for this driver.
    return 0;
  }
  
  @Override()
  public String getProceduresQuery() {
    return null;
  }
  
  @Override()
  public String getVersionQuery() {
    return null;
  }
  
  @Override()
  public String getUrlTemplate() {
    return null;
  }

  /**
   * Returns null for both create and alter, whatever the model version.
   */
  @Override()
  public String getModelScript(boolean isAlter, int modelVersion) {
    return null;    
  }

  
  @Override()
  public boolean supportsSchemas() {
    return false;
  }

  @Override()
  public boolean supportsCatalogs() {
    return false;
  }

  @Override()
  public boolean supportsTransactions() {
    return false;
  }
  
  @Override()
  public String getColumnDefault(String column, String table) throws Exception {
  	return null;
  }
  
  @Override()
  protected DriverLoader createInstance() {
    // Returns a new factory each time, so per-instance state is never shared between instances.
    return new SqlAnywhereDriver();
  }

}
