/*
 * Holds four string key constants: type, database, script and data.
 */
package JalraTor;

class ConfigKeys4 {
    public static final String TYPE_KEY = "type";
    public static final String DATABASE_KEY = "database";
    public static final String SCRIPT_KEY = "script";
    public static final String DATA_KEY = "data";
}
