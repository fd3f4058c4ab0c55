package JalraTor;

/**
 * Stand-in for the product's licence check, whose key format and validation cannot be had. It
 * refuses every runtime key and accepts no OEM key, so every statement a connection creates is
 * refused; no key is made for it and nothing passes it. Nothing is installed, so there is no
 * licence description, serial number or machine key, and no usage is reported.
 */
public class LicenseManager {

	private static final String NO_LICENSE = "No valid license was found for this driver: the runtime key (RTK) or OEM key could not be verified.";

	private LicenseManager() {
	}

	/**
	 * Always refuses, with or without a key.
	 */
	public static void checkRuntimeKey(int side, Class<?> caller, String runtimeKey, boolean hasOemKey, int[] flags) {
		throw new IllegalStateException(NO_LICENSE);
	}

	public static boolean checkOEMStack(String oemKey) {
		return false;
	}

	public static String getLicenseDesc() {
		return "Unlicensed";
	}

	public static String getSerialNumber(boolean[] trial, boolean[] expired, int[] daysLeft) {
		throw new IllegalStateException(NO_LICENSE);
	}

	public static UsageReporter getTelemetryInstance() {
		return null;
	}

	public static String GetMachineKey() {
		return "";
	}
}
