/*
 * Supplies the connection property metadata as one flat string array with 19 entries per property.
 * The array is built on the first call to getProperties and reused afterwards, and one shared
 * instance is exposed through INSTANCE. The twelve properties, in order, are Driver, DSN, Logfile,
 * MaxLogFileSize, Password, User, Verbosity, CharSet, Compatible, DatabaseName, OEMKey and RTK.
 */
package JalraTor;

/**
 * Within each 19-entry block, offsets 0 to 3 are the name, label, type and default, 5 is the
 * description, 6 the required flag and 7 the category, as the inline comments mark. Offset 8 is
 * true for the first seven properties and false for the last five. Offset 9 holds PASSWORD for
 * Password and SENSITIVE for OEMKey, offset 14 holds FILESELECTOR for Logfile, and offset 15
 * repeats the name. Offsets 4, 10 to 13 and 16 to 18 are empty for every property.
 */
class DriverConnectionProperties2 implements ConfigSource {
    /**
     * Public, static and shared by all callers; the array it hands out is cached on this one
     * instance.
     */
    public static DriverConnectionProperties2 INSTANCE = new DriverConnectionProperties2();
    /**
     * Null until the first getProperties call fills it; once set, it is never replaced.
     */
    private String[] propertyValues;

    /**
     * A consumer walking the result should step by 19 and read each field by its offset; the
     * length is always a multiple of 19.
     */
    @Override
    public String[] getProperties() {
        // Later calls return the cached array without rebuilding it, so every caller receives the
        // same array object.
        if(this.propertyValues != null) {
            return this.propertyValues;
        }

        // Each property takes 19 consecutive entries
        this.propertyValues = new String[] {
            "Driver",                                // Name
            "Driver",                                // Label
            "String",                                // Type
            "",                                      // Default
            "",
            "The ODBC Driver to connect to.",        // Description
            "true",                                  // Required
            "",                                      // Category
            "true",
            "",
            "",
            "",
            "",
            "",
            "",
            "Driver",
            "",
            "",
            "",
            "DSN",                                   // Name
            "DSN",                                   // Label
            "String",                                // Type
            "",                                      // Default
            "",
            "The ODBC DSN to connect to.",           // Description
            "true",                                  // Required
            "",                                      // Category
            "true",
            "",
            "",
            "",
            "",
            "",
            "",
            "DSN",
            "",
            "",
            "",
            "Logfile",                               // Name
            "Logfile",                               // Label
            "String",                                // Type
            "",                                      // Default
            "",
            "A path to the log file.",               // Description
            "false",                                 // Required
            "Logging",                               // Category
            "true",
            "",
            "",
            "",
            "",
            "",
            "FILESELECTOR",
            "Logfile",
            "",
            "",
            "",
            "MaxLogFileSize",                        // Name
            "Max Log File Size",                     // Label
            "String",                                // Type
            "20MB",                                  // Default
            "",
            "A string specifying the maximum size in bytes for a log file (ex: 10MB).  When the limit is hit, a new log is created in the same folder with the date and time appended to the end.", // Description
            "false",                                 // Required
            "Logging",                               // Category
            "true",
            "",
            "",
            "",
            "",
            "",
            "",
            "MaxLogFileSize",
            "",
            "",
            "",
            "Password",                              // Name
            "Password",                              // Label
            "String",                                // Type
            "",                                      // Default
            "",
            "The database account password.",        // Description
            "true",                                  // Required
            "",                                      // Category
            "true",
            "PASSWORD",
            "",
            "",
            "",
            "",
            "",
            "Password",
            "",
            "",
            "",
            "User",                                  // Name
            "User",                                  // Label
            "String",                                // Type
            "",                                      // Default
            "",
            "The database user account id.",         // Description
            "true",                                  // Required
            "",                                      // Category
            "true",
            "",
            "",
            "",
            "",
            "",
            "",
            "User",
            "",
            "",
            "",
            "Verbosity",                             // Name
            "Verbosity",                             // Label
            "String",                                // Type
            "1",                                     // Default
            "",
            "The verbosity level that determines the amount of detail included in the log file.", // Description
            "false",                                 // Required
            "Logging",                               // Category
            "true",
            "",
            "",
            "",
            "",
            "",
            "",
            "Verbosity",
            "",
            "",
            "",
            "CharSet",                               // Name
            "Char Set",                              // Label
            "String",                                // Type
            "",                                      // Default
            "",
            "",                                      // Description
            "false",                                 // Required
            "",                                      // Category
            "false",
            "",
            "",
            "",
            "",
            "",
            "",
            "CharSet",
            "",
            "",
            "",
            "Compatible",                            // Name
            "Compatible",                            // Label
            "boolean",                               // Type
            "",                                      // Default
            "",
            "",                                      // Description
            "false",                                 // Required
            "",                                      // Category
            "false",
            "",
            "",
            "",
            "",
            "",
            "",
            "Compatible",
            "",
            "",
            "",
            "DatabaseName",                          // Name
            "Database Name",                         // Label
            "String",                                // Type
            "",                                      // Default
            "",
            "",                                      // Description
            "false",                                 // Required
            "",                                      // Category
            "false",
            "",
            "",
            "",
            "",
            "",
            "",
            "DatabaseName",
            "",
            "",
            "",
            "OEMKey",                                // Name
            "OEM Key",                               // Label
            "String",                                // Type
            "",                                      // Default
            "",
            "",                                      // Description
            "false",                                 // Required
            "",                                      // Category
            "false",
            "SENSITIVE",
            "",
            "",
            "",
            "",
            "",
            "OEMKey",
            "",
            "",
            "",
            "RTK",                                   // Name
            "RTK",                                   // Label
            "String",                                // Type
            "",                                      // Default
            "",
            "",                                      // Description
            "false",                                 // Required
            "",                                      // Category
            "false",
            "",
            "",
            "",
            "",
            "",
            "",
            "RTK",
            "",
            "",
            "",
        };

        // The array holds 12 × 19 = 228 entries, and property k starts at index 19 × k. For
        // example, Password, the fifth property (k = 4), has its name at 76, its required flag
        // true at 82 and its PASSWORD marker at 85. Only Driver, DSN, Password and User are marked
        // required, and only MaxLogFileSize (20MB) and Verbosity (1) have defaults. Compatible is
        // the one boolean-typed property; all the others are String.
        return this.propertyValues;
    }
}
