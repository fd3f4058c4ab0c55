/*
 * Driver descriptor bound to one JDBC driver class name, which it reports as its name and passes
 * to every instance it creates.
 */
package JalraTor;

class DatabricksDriverInfo extends SqliteDialect2 {
    
	
	public static final String DRIVER_CLASS_NAME = "cdata.jdbc.databricks.DatabricksDriver";
	
    public DatabricksDriverInfo() {
        super(DRIVER_CLASS_NAME);
    }

    public DatabricksDriverInfo(String driverClass) {
        // driverClass is ignored.
        super(DRIVER_CLASS_NAME);
    }

    @Override
    public String getName() {
        return DRIVER_CLASS_NAME;
    }
    
    @Override
    protected DriverLoader createInstance() {
        return new DatabricksDriverInfo(DRIVER_CLASS_NAME);
    }
    
	@Override
	public String getNameFormat() {
		// Format pattern that quotes identifiers in backticks, e.g. orders becomes `orders`.
		return "`%s`";
	}
   
}
