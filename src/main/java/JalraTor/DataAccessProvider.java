package JalraTor;

import cdata.sql.DataAccessOptions;
import cdata.sql.DbOptionBuilder;
import cdata.sql.DbOptions;
import cdata.sql.IDataAccess;
import cdata.sql.IDataConnection;

import java.util.Hashtable;

public class DataAccessProvider {
	/**
	 * Returns a DataAccess for the given connection.
	 */
	public static IDataAccess createDataAccess(IDataConnection connection, DataAccessOptions options)
	{
	    // The options argument is ignored; every call returns a ScriptDataAccess over the given
	    // connection with no options.
	    return new ScriptDataAccess(connection, null);
	}
	
	public static final Hashtable<String,Class> classRegistry = new Hashtable<String,Class>();
	public static final Hashtable<String, Class> nullClassRegistry = null;

	public static final DbOptionBuilder optionBuilder;
	/**
	 * Runs once at class load, so every user of optionBuilder sees multiple catalogs and schemas
	 * enabled.
	 */
	static
	{
		optionBuilder = new DbOptionBuilder();
		optionBuilder.config(DbOptions.SupportsMultipleCatalogs,true);
		optionBuilder.config(DbOptions.SupportsMultipleSchemas,true);
	}
}
