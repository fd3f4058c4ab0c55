/*
 * Supplies the property table for the connection settings as one flat string array, built on the
 * first request and kept for later calls.
 */
package JalraTor;

class ConnectionParamMetadata implements ConfigSource
{
  public static ConnectionParamMetadata INSTANCE = new ConnectionParamMetadata();
  
  private String[] parameters = null;
  
  @Override
  public String[] getProperties()
  {
    // Later calls return the same cached array object, so a caller that changes an element changes
    // it for every other caller too.
    if (this.parameters != null) return this.parameters;
    // Each property takes 19 consecutive strings, giving 12 properties and 228 strings. Within a
    // group, the first string is the property name, the second a display name, the third a type
    // name such as String or boolean, and the sixth a description; Password and OEMKey carry
    // PASSWORD and SENSITIVE in the tenth slot. A new property must add exactly 19 strings, or
    // every later entry shifts out of place.
    this.parameters = new String[] { "Driver", "Driver", "String", "", "", "The ODBC Driver to connect to.", "true", "", "true", "", "", "", "", "", "", "Driver", "", "", "", "DSN", "DSN", "String", "", "", "The ODBC DSN to connect to.", "true", "", "true", "", "", "", "", "", "", "DSN", "", "", "", "Logfile", "Logfile", "String", "", "", "A path to the log file.", "false", "Logging", "true", "", "", "", "", "", "FILESELECTOR", "Logfile", "", "", "", "MaxLogFileSize", "Max Log File Size", "String", "20MB", "", "A string specifying the maximum size in bytes for a log file (ex: 10MB).  When the limit is hit, a new log is created in the same folder with the date and time appended to the end.", "false", "Logging", "true", "", "", "", "", "", "", "MaxLogFileSize", "", "", "", "Password", "Password", "String", "", "", "The database account password.", "true", "", "true", "PASSWORD", "", "", "", "", "", "Password", "", "", "", "User", "User", "String", "", "", "The database user account id.", "true", "", "true", "", "", "", "", "", "", "User", "", "", "", "Verbosity", "Verbosity", "String", "1", "", "The verbosity level that determines the amount of detail included in the log file.", "false", "Logging", "true", "", "", "", "", "", "", "Verbosity", "", "", "", "CharSet", "Char Set", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "CharSet", "", "", "", "Compatible", "Compatible", "boolean", "", "", "", "false", "", "false", "", "", "", "", "", "", "Compatible", "", "", "", "DatabaseName", "Database Name", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "DatabaseName", "", "", "", "OEMKey", "OEM Key", "String", "", "", "", "false", "", "false", "SENSITIVE", "", "", "", "", "", "OEMKey", "", "", "", "RTK", "RTK", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "RTK", "", "", "" };
    return this.parameters;
  }
}
