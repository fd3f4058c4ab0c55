/*
 * Supplies the driver's connection property table as one flat string array. The array is built on
 * the first getProperties call and returned from the cache afterwards, and instance is a shared
 * ready-made object.
 */
package JalraTor;

class DriverPropertyInfo2 implements ConfigSource {
	public static DriverPropertyInfo2 instance = new DriverPropertyInfo2();
	private java.lang.String[] propertyInfo;

	public DriverPropertyInfo2() {
		super();
	}

	@Override
	public java.lang.String[] getProperties() {
		if (this.propertyInfo != null) {
			return this.propertyInfo;
		}
		// Every branch assigns '1', so Verbosity defaults to '1' on any operating system.
		java.lang.String verbDef = "1";
		if (StringUtils3.matchesIgnoreCase("Unix", StringUtils3.getOsName())) {
			verbDef = "1";
		}
		if (StringUtils3.matchesIgnoreCase("Mac", StringUtils3.getOsName())) {
			verbDef = "1";
		}
		// Each property takes a block of 19 consecutive strings, and an entry's fields are found
		// by offset within its block. The offsets are name, display name, type and default, then a
		// slot that is empty in every entry, then the description. After that come true/false
		// flags at offsets 6 and 8 with a category such as 'Logging' between them. Some entries
		// carry a marker such as 'PASSWORD', 'SENSITIVE' or 'FILESELECTOR', and the name appears
		// again at offset 15.
		java.lang.String[] propertyInfo = {"Driver", "Driver", "String", "",
		"", "The ODBC Driver to connect to.", "true", "", "true", "",
		"", "", "", "", "", "Driver", "", "", "",

		"DSN", "DSN", "String", "", "",
		"The ODBC DSN to connect to.",
		"true", "", "true", "", "", "", "", "",
		"", "DSN", "", "", "",

		"Logfile", "Logfile", "String",
		"", "", "A path to the log file.", "false", "Logging", "true",
		"", "", "", "", "", "FILESELECTOR",
		"Logfile", "", "", "",

		"MaxLogFileSize", "Max Log File Size", "String", "20MB", "",
		"A string specifying the maximum size in bytes for a log file (ex: 10MB).  When the limit is hit, a new log is created in the same folder with the date and time appended to the end.",
		"false", "Logging", "true", "", "", "", "", "", "",
		"MaxLogFileSize", "", "", "",

		"Password", "Password", "String", "", "",
		"The database account password.", "true", "", "true", "PASSWORD",
		"", "", "", "", "", "Password", "", "", "",

		"User", "User", "String", "", "",
		"The database user account id.", "true", "", "true", "", "", "",
		"", "", "", "User", "", "", "",

		"Verbosity", "Verbosity", "String",
		verbDef, "",
		"The verbosity level that determines the amount of detail included in the log file.",
		"false", "Logging", "true", "", "", "", "", "", "",
		"Verbosity", "", "", "",

		"CharSet", "Char Set", "String", "", "", "", "false", "", "false",
		"", "", "", "", "", "", "CharSet", "", "", "",

		"Compatible", "Compatible", "boolean", "", "", "", "false", "",
		"false", "", "", "", "", "", "", "Compatible", "", "", "",

		"DatabaseName", "Database Name", "String", "", "", "", "false", "", "false",
		"", "", "", "", "", "", "DatabaseName", "", "", "",

		"OEMKey", "OEM Key", "String", "", "", "", "false", "", "false", "SENSITIVE", "", "", "", "", "",
		"OEMKey", "", "", "",
		"RTK", "RTK", "String", "", "", "", "false", "", "false", "", "", "", "",
		"", "", "RTK", "", "", ""};
		this.propertyInfo = propertyInfo;
		return this.propertyInfo;
	}
}
