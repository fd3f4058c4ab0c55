/*
 * Supplies the SQLite JDBC driver class name to DriverLoader, and createInstance returns a new
 * SqliteDriver each time.
 */
package JalraTor;

class SqliteDriver extends DriverLoader {

	public  static final  String DRIVER_CLASS_NAME4 = "org.sqlite.JDBC";

	public SqliteDriver() {

	}

	/**
	 * 得到驱动的类名
	 *
	 * @return 驱动的类名
	 */
	@Override
	public String getDriverClassName() {
		return DRIVER_CLASS_NAME4;
	}

	@Override
	protected DriverLoader createInstance() {
		return new SqliteDriver();
	}
}
