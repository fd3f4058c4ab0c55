package JalraTor;

/**
 * Metadata of the driver's connection properties, 19 entries per property.
 */
class ConnectionPropertyCatalog implements ConfigSource {
  
  /**
   * The shared instance is filled in lazily on the first call and is not synchronized.
   */
  public static ConnectionPropertyCatalog INSTANCE = new ConnectionPropertyCatalog();
  
  private String[] metadata;

  @Override
  public String[] getProperties() {
    if(metadata != null)
      return metadata;
    
    // Each property takes exactly 19 strings in order, starting with the key, the display name,
    // the type, the default value, an empty field and the description; adding or removing a field
    // shifts every later property.
    metadata = new String[] {
        "Driver", "Driver", "String", "", "", "The ODBC Driver to connect to.", "true", "", "true", "", "", "", "", "", "", "Driver", "", "", "",
        "DSN", "DSN", "String", "", "", "The ODBC DSN to connect to.", "true", "", "true", "", "", "", "", "", "", "DSN", "", "", "",
        "Logfile", "Logfile", "String", "", "", "A path to the log file.", "false", "Logging", "true", "", "", "", "", "", "FILESELECTOR", "Logfile", "", "", "",
        "MaxLogFileSize", "Max Log File Size", "String", "20MB", "",
        "A string specifying the maximum size in bytes for a log file (ex: 10MB).  When the limit is hit, a new log is created in the same folder with the date and time appended to the end.",
        "false", "Logging", "true", "", "", "", "", "", "", "MaxLogFileSize", "", "", "",
        "Password", "Password", "String", "", "", "The database account password.", "true", "", "true", "PASSWORD", "", "", "", "", "", "Password", "", "", "",
        "User", "User", "String", "", "", "The database user account id.", "true", "", "true", "", "", "", "", "", "", "User", "", "", "",
        "Verbosity", "Verbosity", "String", "1", "", "The verbosity level that determines the amount of detail included in the log file.", "false",
        "Logging", "true", "", "", "", "", "", "", "Verbosity", "", "", "",
        "CharSet", "Char Set", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "CharSet", "", "", "",
        "Compatible", "Compatible", "boolean", "", "", "", "false", "", "false", "", "", "", "", "", "", "Compatible", "", "", "",
        "DatabaseName", "Database Name", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "DatabaseName", "", "", "",
        "OEMKey", "OEM Key", "String", "", "", "", "false", "", "false", "SENSITIVE", "", "", "", "", "", "OEMKey", "", "", "",
        "RTK", "RTK", "String", "", "", "", "false", "", "false", "", "", "", "", "", "", "RTK", "", "", ""};
    return metadata;
  }
}
