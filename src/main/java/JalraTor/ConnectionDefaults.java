package JalraTor;

/**
 * Holds static connection defaults.
 */
class ConnectionDefaults {
	
	/**
	 * This is a mutable static shared by every user of the class.
	 */
	static public int defaultRetries = 4;

    // Intentionally leaves the settings unchanged.
    public static void applyDefaults(ConnectionSettings settings) {
    }

}
