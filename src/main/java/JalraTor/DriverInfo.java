package JalraTor;

/**
 * Fixed product, provider, version and build identifiers.
 */
public class DriverInfo {

	public static final String PRODUCT_NAME = "Northwind";
	
	public static final String PROVIDER_NAME = "JDBCODBC";
	
	public static final String PRODUCT_VERSION = "24.0.9175.0";
	
	/** The prefix of the names of the telemetry spans that the driver opens. */
	public static final String PREFIX = PROVIDER_NAME.toLowerCase();

	public static final String BUILD_HASH = "671f3e04809e5b1d6f193d4a66a86c7b633c3a05";

	/** The contexts of the connection hierarchy; this driver's properties stand in none. */
	public static final String[] connectionContexts = new String[0];

	/**
	 * The connection property descriptors of a platform, or null for a platform the driver does not
	 * describe; only the jdbc set ships.
	 */
	public static BaseDriverInfo getPropertyInfo(String platform) {
		if (!"jdbc".equalsIgnoreCase(platform)) {
			return null;
		}
		return new BaseDriverInfo(JdbcTypeNames.describeProperties());
	}

}
