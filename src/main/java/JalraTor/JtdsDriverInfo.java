package JalraTor;

/**
 * SQL Server dialect bound to the jTDS driver class.
 */
class JtdsDriverInfo extends SqlServerDialect {
	/** Classname of the default driver. */
	public static final String DRIVER_CLASS_NAME = "net.sourceforge.jtds.jdbc.Driver";
	

	/**
	 * Default constructor.
	 * Creates an instance with driver class name
	 */
	public JtdsDriverInfo() {
		super.setDriverClassName(DRIVER_CLASS_NAME);
	}


	/**
	 * Returns the driver class name.
	 * 
	 * @return The class name.
	 */
	@Override
	public String getDriverClassName() {
		// Always the jTDS class, whatever the superclass holds.
		return DRIVER_CLASS_NAME;
	}


	@Override
	protected DriverLoader createInstance() {
		// Copies made through createInstance keep the same driver class.
		return new JtdsDriverInfo();
	}
}
