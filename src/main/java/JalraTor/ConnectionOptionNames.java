/*
 * Defines the string keys under which connection options are named, so code that reads or writes
 * an option shares one spelling of it.
 */
package JalraTor;

public class ConnectionOptionNames
{
	/**
	 * Each key is written in lowercase, with its words run together and no separators.
	 */
	public static final String TABLE_NAME_MAX_SIZE = "tablenamemaxsize";
	public static final String COMMAND_TIMEOUT = "commandtimeout";
	public static final String PROVIDER_NAME = "providername";
	public static final String EMPTY_VALUE = "";
	public static final String CONTEXT_ID = "contextid";
	public static final String PROVIDER_PATH = "providerpath";
	public static final String CONNECTION_STRING = "connectionstring";
	/**
	 * Upper- and lowercase identifier storage are two separate keys.
	 */
	public static final String STORE_UPPERCASE_IDENTIFIERS = "storesuppercaseidentifiers";
	public static final String STORE_LOWERCASE_IDENTIFIERS = "storeslowercaseidentifiers";
	public static final String CONVERT_DATETIME_TO_GMT = "convertdatetimetogmt";
	public static final String STORE_GMT_DATETIME = "storegmtdatetime";
	public static final String DATETIME_STRING_FORMAT = "datetimestringformat";
	public static final String BOOLEAN_AS_BIT = "booleanasbit";
	public static final String QUERY_PASSTHROUGH = "querypassthrough";
	public static final String IGNORE_TYPE_ERRORS = "ignoretypeerrors";
	public static final String REPLACE_INVALID_DATES_WITH_NULL = "replaceinvaliddateswithnull";
	public static final String BYTES_PER_CHARACTER = "bytespercharacter";
	public static final String VERBOSITY = "verbosity";	
	public static final String USER_CONNECTION_ID = "userconnectionid";	
	public static final String VALIDATE_STORED_PROCEDURE_PARAMETERS = "validatestoredprocedureparameters";	
	public static final String STORE_VALUE_AS_CASE_SENSITIVE = "storevalueascaesensitive";
	public static final String USE_UNICODE_STRING = "useunicodestring";
	public static final String LOGICAL_REPLICATION_SLOT = "logicalreplicationslot";
	public static final String POSTGRESQL_RETENTION_PERIOD_DAYS = "postgresqlretentionperioddays";	
	public static final String COLLATION = "collation";
}
