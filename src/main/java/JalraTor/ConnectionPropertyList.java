/*
 * Supplies a fixed table of twelve connection properties, from Driver and DSN through the logging
 * settings to RTK, as one flat string array returned by getProperties. The array is built on the
 * first call and kept in propertyCache, so every later call returns that same array object.
 */
package JalraTor;

class ConnectionPropertyList implements ConfigSource {

	/**
	 * Shared instance, so callers going through it share one cached table.
	 */
	static public ConnectionPropertyList INSTANCE = new ConnectionPropertyList();

	/**
	 * Null until getProperties first runs, then holds 228 strings: 12 properties of 19 strings
	 * each.
	 */
	private String [] propertyCache;
	
	/**
	 * Returns the connection property descriptors, 19 strings per property.
	 *
	 * @return	Array of property descriptor strings.
	 */
	@Override
	public String[] getProperties() {

		// The cached array itself is returned, not a copy, so a caller that writes into it changes
		// the table for every later caller.
		if (propertyCache != null)
			return propertyCache;
		
		// Property k starts at index 19 * k; MaxLogFileSize, the fourth block, starts at 57.
		// Offsets 0 and 15 repeat the name, offset 1 holds a spaced form such as "Max Log File
		// Size", offset 2 a type name, offset 3 a value such as "20MB", offset 5 the description
		// and offset 7 a group such as "Logging". Every block must keep exactly 19 strings or all
		// later blocks shift.
		propertyCache = new String [] {
						"Driver","Driver","String","","","The ODBC Driver to connect to.","true","","true","","","","","","","Driver","","","",
						"DSN","DSN","String","","","The ODBC DSN to connect to.","true","","true","","","","","","","DSN","","","",
						
			"Logfile",
			"Logfile",
			"String",
			"",
			"",
			"A path to the log file.",
			"false",
			"Logging",
			"true",
			"",
			"",
			"",
			"",
			"",
			"FILESELECTOR",
			"Logfile",
			"", "", "",
			
			"MaxLogFileSize",
			"Max Log File Size",
			"String",
			"20MB",
			"",
			"A string specifying the maximum size in bytes for a log file (ex: 10MB).  When the limit is hit, a new log is created in the same folder with the date and time appended to the end.",
			"false",
			"Logging",
			"true",
			"",
			"",
			"",
			"",
			"",
			"",
			"MaxLogFileSize",
			"", "", "",
						
			"Password",
			"Password",
			"String",
			"",
			"",
			"The database account password.",
			"true",
			"",
			"true",
			"PASSWORD",
			"",
			"",
			"",
			"",
			"",
			"Password",
			"", "", "",
				
			"User",
			"User",
			"String",
			"",
			"",
			"The database user account id.",
			"true",
			"",
			"true",
			"",
			"",
			"",
			"",
			"",
			"",
			"User",
			"", "", "",
			
			"Verbosity",
			"Verbosity",
			"String",
			"1",
			"",
			"The verbosity level that determines the amount of detail included in the log file.",
			"false",
			"Logging",
			"true",
			"",
			"",
			"",
			"",
			"",
			"",
			"Verbosity",
			"", "", "",
			
			"CharSet",
			"Char Set",
			"String",
			"",
			"",
			"",
			"false",
			"",
			"false",
			"",
			"",
			"",
			"",
			"",
			"",
			"CharSet",
			"", "", "",
			
						
			"Compatible",
			"Compatible",
			"boolean",
			"",
			"",
			"",
			"false",
			"",
			"false",
			"",
			"",
			"",
			"",
			"",
			"",
			"Compatible",
			"", "", "",
			
			"DatabaseName",
			"Database Name",
			"String",
			"",
			"",
			"",
			"false",
			"",
			"false",
			"",
			"",
			"",
			"",
			"",
			"",
			"DatabaseName",
			"", "", "",
			
			"OEMKey",
			"OEM Key",
			"String",
			"",
			"",
			"",
			"false",
			"",
			"false",
			"SENSITIVE",
			"",
			"",
			"",
			"",
			"",
			"OEMKey",
			"", "", "",
			
			"RTK",
			"RTK",
			"String",
			"",
			"",
			"",
			"false",
			"",
			"false",
			"",
			"",
			"",
			"",
			"",
			"",
			"RTK",
			"", "", "",
			
			};
			
		return propertyCache;
	}
}
