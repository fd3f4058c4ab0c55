package JalraTor;

/**
 * Stand-in for the licence types of the product's licence check, whose keys and licence files
 * cannot be had. Like LicenseManager it knows no licence, so it names no licence type for any
 * machine key and refuses every request.
 */
public final class LicenseTypes {

	private LicenseTypes() {
	}

	/**
	 * Always refuses: no licence is installed for any machine key.
	 */
	public static String LIC_TYPE_OF_LICENSE(String machineKey) {
		throw new IllegalStateException("No valid license was found for this driver: the license type of the machine key could not be verified.");
	}
}
