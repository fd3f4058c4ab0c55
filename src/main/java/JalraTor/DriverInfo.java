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

	/** The contexts of the connection hierarchy: none, as this driver's properties form one flat set. */
	public static final String[] connectionContexts = new String[0];

}
