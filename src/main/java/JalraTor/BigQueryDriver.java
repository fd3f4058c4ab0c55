/*
 * Driver descriptor for one fixed driver class. Both constructors and getName use DRIVER_NAME,
 * createInstance builds a fresh instance, and identifiers are quoted with backticks through
 * getNameFormat.
 */
package JalraTor;

class BigQueryDriver extends SqliteDialect2 {
	public static final String DRIVER_NAME = "cdata.jdbc.googlebigquery.GoogleBigQueryDriver";

	public BigQueryDriver() {
		super(DRIVER_NAME);
	}

	public BigQueryDriver(String name) {
		super(DRIVER_NAME);
	}

	@Override
	public String getName() {
		return DRIVER_NAME;
	}

	@Override
	protected DriverLoader createInstance() {
		return new BigQueryDriver(DRIVER_NAME);
	}

	@Override
	public String getNameFormat() {
		return "`%s`";
	}
}
