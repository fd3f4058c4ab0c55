/*
 * Supplies a fixed table of connection-property metadata through ConfigSource, with entries for
 * the driver, DSN, logging, credentials and several unlabeled options; INSTANCE gives callers one
 * shared object.
 */
package JalraTor;

class OdbcConnectionProperties implements ConfigSource
{
    public static OdbcConnectionProperties INSTANCE = new OdbcConnectionProperties();
    
    private String[] properties;

    @Override
    public String[] getProperties()
    {
        // The array is built on the first call and cached, so every later call returns the same
        // array object, and any change a caller makes to it is seen by all callers.
        if (this.properties != null)
        {
            return this.properties;
        }
        
        // Flat array of 12 properties with 19 strings each, 228 entries in all, so readers must
        // step by 19. Known columns are the name, a display label, a type such as String or
        // boolean, a description in the sixth slot and a category such as Logging in the eighth;
        // Password and OEMKey carry a marker in the tenth.
        this.properties =   new String[] {                
           "Driver","Driver","String","","","The ODBC Driver to connect to.","true","","true","","","","","","","Driver","","","",
           "DSN","DSN","String","","","The ODBC DSN to connect to.","true","","true","","","","","","","DSN","","","",
           "Logfile","Logfile","String","","","A path to the log file.","false","Logging","true","","","","","","FILESELECTOR","Logfile","","","",
           "MaxLogFileSize","Max Log File Size","String","20MB","","A string specifying the maximum size in bytes for a log file (ex: 10MB).  When the limit is hit, a new log is created in the same folder with the date and time appended to the end.","false","Logging","true","","","","","","","MaxLogFileSize","","","",
           "Password","Password","String","","","The database account password.","true","","true","PASSWORD","","","","","","Password","","","",
           "User","User","String","","","The database user account id.","true","","true","","","","","","","User","","","",
           "Verbosity","Verbosity","String","1","","The verbosity level that determines the amount of detail included in the log file.","false","Logging","true","","","","","","","Verbosity","","","",
           "CharSet","Char Set","String","","","","false","","false","","","","","","","CharSet","","","",
           "Compatible","Compatible","boolean","","","","false","","false","","","","","","","Compatible","","","",
           "DatabaseName","Database Name","String","","","","false","","false","","","","","","","DatabaseName","","","",
           "OEMKey","OEM Key","String","","","","false","","false","SENSITIVE","","","","","","OEMKey","","","",
           "RTK","RTK","String","","","","false","","false","","","","","","","RTK","","",""
        };
        
        return this.properties;
    }
    

}
