/*
 * Describes the ODBC connection properties as one flat string array, built on the first call to
 * getProperties and returned as that same array afterwards.
 */
package JalraTor;

class OdbcConnectionParameters implements ConfigSource
{
    public static OdbcConnectionParameters INSTANCE = new OdbcConnectionParameters();
    /**
     * Null until getProperties first runs.
     */
    private String[] parameters;

    @Override
    public String[] getProperties()
    {
      if (this.parameters != null)
        return this.parameters;
      // Each property takes 19 consecutive entries, for 12 properties and 228 entries in all. In
      // order, the entries are the name, a display name, a type name, a default value, an empty
      // slot, a description, a true/false flag, a category, another flag, and a marker such as
      // PASSWORD or SENSITIVE; the name repeats at the 16th entry, and the remaining slots are
      // mostly empty, though Logfile carries FILESELECTOR. Example: MaxLogFileSize has type
      // String, default 20MB and category Logging. A property's data starts at a multiple of 19.
      this.parameters = new String[] { "Driver", "Driver", "String", "", "", "The ODBC Driver to connect to.", "true", "", "true", "", "", "", "", "", "", "Driver", "", "", "", "DSN", "DSN", "String", "", "", "The ODBC DSN to connect to.", "true", "", "true", "", "", "", "", "", "", "DSN", "", "", "", "Logfile", "Logfile", "String", "", "", "A path to the log file.", "false", "Logging", "true", "", "", "", "", "", "FILESELECTOR", "Logfile", "", "", "", "MaxLogFileSize", "Max Log File Size", "String", "20MB", "", "A string specifying the maximum size in bytes for a log file (ex: 10MB).  When the limit is hit, a new log is created in the same folder with the date and time appended to the end.", "false", "Logging", "true", "", "", "", "", "", "", "MaxLogFileSize", "", "", "", "Password", "Password", "String", "", "", "The database account password.", "true", "", "true", "PASSWORD", "", "", "", "", "", "Password", "", "", "", "User", "User", "String", "", "", "The database user account id.", "true", "", "true", "", "", "", "", "", "", "User", "", "", "", "Verbosity", "Verbosity", "String", "1", "", "The verbosity level that determines the amount of detail included in the log file.", "false", "Logging", "true", "", "", "", "", "", "", "Verbosity", "", "", "", "CharSet", "Char Set", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "CharSet", "", "", "", "Compatible", "Compatible", "boolean", "", "", "", "false", "", "false", "", "", "", "", "", "", "Compatible", "", "", "", "DatabaseName", "Database Name", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "DatabaseName", "", "", "", "OEMKey", "OEM Key", "String", "", "", "", "false", "", "false", "SENSITIVE", "", "", "", "", "", "OEMKey", "", "", "", "RTK", "RTK", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "RTK", "", "", "" };

      return this.parameters;
    }
}
