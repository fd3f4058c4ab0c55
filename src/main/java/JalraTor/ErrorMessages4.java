/*
 * Holds error and status message texts as public string constants, with no behavior of its own.
 * The messages take two forms. Templates carry numbered placeholders such as {0} and {1}, to be
 * filled by position, as the StringUtils3.format calls in the cluster code do. Fixed prefixes end
 * in a colon, space, quote or open bracket and expect the caller to append the detail. Each
 * constant is a static final string initialized from a literal, so its value is inlined into every
 * class that reads it at compile time, and changing a text requires recompiling those classes.
 */
package JalraTor;

/**
 * Only a namespace: no fields besides the constants and no methods, though the implicit public
 * constructor still allows instances.
 */
public class ErrorMessages4 {
    /**
     * This pair is complete sentences with no placeholder, used as the whole message.
     */
    public static final String DRIVER_REQUIRED = "You must provide a driver to connect access.";
    public static final String DBQ_REQUIRED = "You must provide a DBQ to connect access.";
    /**
     * Ends with a colon and no space, so appended detail runs straight on unless the caller adds a
     * separator; for example appending timeout gives Error:timeout.
     */
    public static final String COMMIT_CLEANUP_FAILED = "Commit the cleanup actions is failed. Error:";
    /**
     * Fixed sentences that differ in the mode they report and in the outcome they say
     * DropExisting=true leads to.
     */
    public static final String HISTORY_OFF_REPLICATED = "This table has been previously replicated with History Mode off. Set DropExisting to true to start using history mode.";
    public static final String HISTORY_ON_REPLICATED = "This table has been previously replicated with History Mode on. Set DropExisting to true to use Incremental Replication.";
    /**
     * Two placeholders in order: {0} is the table and {1} the cache provider, so the arguments
     * must be passed in that order.
     */
    public static final String COLUMN_INFO_RETRIEVE_FAILED = "Unable to retrieve the column information of '{0}' table from '{1}' cache provider.";
    /**
     * Both take one argument, but TRUNCATE_FAILED expects the table name and TRUNCATE_ERROR the
     * error text.
     */
    public static final String TRUNCATE_FAILED = "Unable to truncate the table '{0}'.";
    public static final String TRUNCATE_ERROR = "Truncating table is failed, ERROR: {0}";
    /**
     * Fixed text with no placeholder.
     */
    public static final String CREATE_TABLE_INFO_MISSING = "Lack of table name or the column information for creating table.";
    /**
     * From here to DROP_COLUMN_FAILED, the column name is always {0}. The failed templates put the
     * detail in {1}. The mismatch templates take three values in order: column, current value,
     * cached value. For example COLUMN_SIZE_MISMATCH with id, 10 and 20 reads Column [id] size
     * (10) mismatches the column size found in the cache (20).
     */
    public static final String COLUMN_NOT_IN_CACHE = "Column [{0}] can't be found in the cache.";
    public static final String ADD_COLUMN_FAILED = "Unable to add the column [{0}] to the schema. {1}";
    /**
     * Here {0} is the name being checked and {1} the name found in the cache.
     */
    public static final String COLUMN_NAME_MISMATCH = "Column name [{0}] does not match the name [{1}] found in the cache.";
    public static final String MODIFY_COLUMN_FAILED = "Unable to modify the column [{0}] from the schema. {1}";
    public static final String COLUMN_TYPE_MISMATCH = "Column [{0}] data type ({1}) mismatches to the data type found in the cache ({2}).";
    public static final String MODIFY_COLUMN_TYPE_FAILED = "Unable to modify the column [{0}] data type from the schema. {1}";
    public static final String COLUMN_SIZE_MISMATCH = "Column [{0}] size ({1}) mismatches the column size found in the cache ({2}).";
    public static final String MODIFY_COLUMN_SIZE_FAILED = "Unable to modify the column [{0}] size from the schema. {1}";
    public static final String COLUMN_MISSING_IN_SCHEMA = "Column [{0}] in the cache can't be found from the schema.";
    public static final String DROP_COLUMN_FAILED = "Unable to drop the column [{0}] from the schema. {1}";
    /**
     * Fixed texts for calls that lack the table or column input they need.
     */
    public static final String ADD_COLUMN_INFO_MISSING = "Lack of table name or the column information for adding column.";
    public static final String CHANGE_COLUMN_TYPE_INFO_MISSING = "Lack of the table name or the column information for changing column data type or column size or scale.";
    public static final String RENAME_COLUMN_INFO_MISSING = "Lack of the table name or the column information for changing column name.";
    public static final String DROP_COLUMN_INFO_MISSING = "Lack of the table name or the column name for dropping column.";
    /**
     * {0} is the table name; the text reports a change of action rather than a failure.
     */
    public static final String OPTIMIZE_INSERT_ONLY = "Optimize the action to Insert Only since there's no primary key found in the table '{0}'";
    /**
     * Both are fixed texts that differ only in the quoted feature name.
     */
    public static final String BULK_WRITE_UNSUPPORTED = "Unable the transfer rows because the 'Bulk Write Mode' is not supported.";
    public static final String BULK_TRANSFER_UNSUPPORTED = "Unable the transfer rows because the 'Bulk Transfer Action' is not supported.";
    public static final String OPERATION_INTERRUPTED = "Operation interrupted.";
    /**
     * {0} takes the error and {1} the affected row count; the trailing space is part of the text.
     */
    public static final String UPDATE_ROW_FAILED = "Updating Row is failed. ERROR: {0}, AffectedCount: {1} ";
    /**
     * Opens a square bracket it does not close, so the caller must append the row and the closing
     * bracket.
     */
    public static final String CACHE_ROW_FAILED = "Failed to cache row [";
    /**
     * Ends in a plain space with no colon, unlike the prefixes that follow, which end in Error:
     * plus a space.
     */
    public static final String ROLLBACK_FAILED_PREFIX = "Failed to rollback transaction ";
    public static final String ROLLBACK_ERROR = "Unable to rollback transaction. Error: ";
    public static final String COMMIT_FAILED = "Failed to commit transaction. Error: ";
    public static final String CLEAR_BATCH_FAILED = "Failed to clear batch. Error: ";
    /**
     * Fixed texts for the two directions of the auto-commit change.
     */
    public static final String AUTOCOMMIT_SUSPEND_FAILED = "Unable to suspend the AutoCommit.";
    public static final String AUTOCOMMIT_RESUME_FAILED = "Unable to resume the AutoCommit.";
    /**
     * Prefix ending in a period and space, ready for the detail text.
     */
    public static final String TRANSFER_ROWS_FAILED = "Unable to transfer rows. ";
    /**
     * Two placeholders, table then error; the next entry takes the table only.
     */
    public static final String TEMP_TABLE_DELETE_FAILED = "Unable to delete the temporary table: {0}. Error: {1}";
    public static final String TEMP_TABLE_DROP_FAILED = "Unable to drop the temporary table {0}.";
    /**
     * {0} sits inside square brackets and {1} takes the error.
     */
    public static final String TEMP_TABLE_DROP_ERROR = "Unable to drop the temp table[{0}], error: {1}";
    /**
     * Prefix ending in a period and space.
     */
    public static final String TEMP_TABLE_DROP_PREFIX = "Drop temporary table failed. ";
    /**
     * The error follows Error: with no space between them.
     */
    public static final String DUPLICATE_ROW_UPDATE_FAILED = "Updating duplicate row is failed. Error:{0}";
    /**
     * From here to RESTORE_MERGE_FAILED each template takes the table as {0} and the error as {1},
     * always in that order.
     */
    public static final String BACKUP_TABLE_DROP_FAILED = "Unable to drop the backup table of '{0}'. Error: {1}";
    public static final String BACKUP_DROP_FAILED = "Unable to drop the table '{0}' for backup. Error: {1}";
    public static final String BACKUP_RENAME_FAILED = "Unable to rename the table '{0}' for backup. Error: {1}";
    public static final String RESTORE_DROP_FAILED = "Unable to drop the table '{0}' for restoration. Error: {1}";
    public static final String RESTORE_RENAME_FAILED = "Unable to rename the backup table back to the table '{0}' for restoration. Error: {1}";
    public static final String BACKUP_CREATE_FAILED = "Unable to create the backup table of the '{0}' for backup. Error: {1}";
    public static final String BACKUP_MERGE_FAILED = "Unable to merge the original table '{0}' to the backup table for backup. Error: {1}";
    public static final String ORIGINAL_CLEAR_FAILED = "Unable to clear rows of the original table '{0}'. Error: {1}";
    public static final String RESTORE_MERGE_FAILED = "Unable to merge the backup table back to the original table '{0}' for restoration. Error: {1}";
    /**
     * Holds one empty pair of parentheses and ends on an open one, so the caller must follow it
     * with the object type and a closing parenthesis.
     */
    public static final String COLUMN_OBJECT_TYPE_MISMATCH = "The column type() is not the same as the object type(";
    /**
     * Fixed texts for a missing server or port setting.
     */
    public static final String SERVER_REQUIRED = "You must provide a server to connect.";
    public static final String PORT_REQUIRED = "To connect please provide a value for port.";
    /**
     * Fixed texts for missing table names, column information or source schema.
     */
    public static final String TABLE_NAMES_MISSING = "Lack of the original table name or temp table name.";
    public static final String COLUMN_INFO_MISSING = "Lack of the column information.";
    public static final String SOURCE_SCHEMA_FAILED = "Failed to retrieve the source table schema";
    /**
     * Each takes the error text as {0}.
     */
    public static final String TABLE_TYPES_FAILED = "Unable to get the tabletypes from the acme driver. Error: {0}";
    public static final String CAPABILITIES_FAILED = "Unable to get the capabilities from the acme driver. Error: {0}";
    /**
     * Fixed texts for one driver that could not be created and two that do not support the called
     * method.
     */
    public static final String MARIADB_CREATE_FAILED = "[MariaDB] Creating CDATAMariaDBDataAccess is failed.";
    public static final String CDATMARIADB_UNSUPPORTED = "The CDatMariaDB could not invoked this method.";
    public static final String SINGLESTORE_UNSUPPORTED = "The SingleStore could not invoked this method.";
    /**
     * Both take the error as {0}, but one uses a comma and the other a period before ERROR, so the
     * two outputs differ in punctuation.
     */
    public static final String POST_WRITE_FAILED = "Invoking postWrite is failed, ERROR: {0}";
    public static final String PRE_WRITE_FAILED = "Invoking preWrite is failed. ERROR: {0}";
    /**
     * Fixed texts for change-capture prerequisites and for failed checks of log mode and version.
     */
    public static final String ORACLE_CDC_REQUIRED = "Please enable the Oracle LogMiner or Oracle Flashback Query when ReplicationType is set to ChangeDataCapture";
    public static final String DB_LOG_MODE_FAILED = "Failed to check the database log mode";
    public static final String DB_VERSION_FAILED = "Failed to check the database version";
    /**
     * {0} is the source table name; the text ends by advising a full replication.
     */
    public static final String LOGMINER_DICTIONARY_MISMATCH = "When analyzing logs with LogMiner, a dictionary mismatch issue was encountered due to metadata changes in the source table '{0}'. Please set DropExisting=true and perform a full replication.";
    /**
     * The next three each take a table name as {0}.
     */
    public static final String TABLE_NOT_EXIST = "The table {0} does not exist.";
    public static final String TABLE_SUPPLEMENTAL_LOG_REQUIRED = "The table {0} need to enable the ALL COLUMNS SUPPLEMENTAL LOG.";
    public static final String CDC_PRIMARY_KEY_REQUIRED = "The CDC does not support the table {0} without primary keys";
    /**
     * Fixed texts for required database logging settings and for failed log, start and end
     * position lookups.
     */
    public static final String ARCHIVELOG_REQUIRED = "It is necessary to enable the ARCHIVELOG";
    public static final String SUPPLEMENTAL_LOG_REQUIRED = "It is necessary to enable the SUPPLEMENTAL LOG";
    public static final String TABLE_SUPPLEMENTAL_CHECK_FAILED = "Failed to check the table-level SUPPLEMENTAL logging";
    public static final String LOGMINER_START_FAILED = "Failed to start the LogMiner";
    public static final String LOGMINER_END_FAILED = "Failed to end the LogMiner";
    public static final String REDO_LOG_FAILED = "Failed to get the redo log files";
    public static final String END_SCN_FAILED = "Failed to get the end SCN";
    public static final String START_SCN_FAILED = "Failed to get the start SCN";
    /**
     * {0} receives the detail after the period and space.
     */
    public static final String END_DELTA_TOKEN_FAILED = "Failed to get the end deltatoken. {0}";
    public static final String START_POSITION_FAILED = "Failed to get the Start Position";
    /**
     * Prefix ending in table: plus a space, so the table name is appended after it.
     */
    public static final String WILDCARD_COLUMN_CONFLICT = "Cannot support replicating both wildcard column and general columns, table: ";
    /**
     * Fixed texts for a disabled feature.
     */
    public static final String FEATURE_DISABLED = "The feature is disabled";
    /**
     * Prefixes ending in a comma and space or a period and space, for the detail that follows.
     */
    public static final String TEMP_TABLE_CREATE_FAILED_PREFIX = "Failed to create the temp table, ";
    public static final String TEMP_TABLE_CREATE_FAILED = "Create temporary table failed. ";
    public static final String TEMP_TABLE_PK_FAILED = "Failed to add primary key for the temp table, ";
    /**
     * Fixed prerequisite text for change capture on one database.
     */
    public static final String SQLSERVER_CDC_REQUIRED = "Please enable the SQL Server Change Data Capture or SQL Server Change Tracking When ReplicationType is set to ChangeDataCapture";
    /**
     * {0} follows Error: with no space.
     */
    public static final String SQLSERVER_VERSION_FAILED = "[Sql Server] Retrieveing server version is failed. Error:{0}";
    /**
     * Fixed texts covering a limit used without ordering and change-capture status lookups.
     */
    public static final String SQLSERVER_ORDERBY_REQUIRED = "SQL Server requires OrderBy clause to be set when Limit is used.";
    public static final String CDC_INFO_FAILED = "Get CDC info failed";
    public static final String CDC_DISABLED = "The CDC feature is disabled";
    public static final String UNSUPPORTED_STATUS = "Unsupported status value";
    public static final String END_POSITION_FAILED = "Failed to get the end position";
    public static final String OBJECT_ID_FAILED = "Failed to get the object id";
    /**
     * Fixed texts for missing table or database names.
     */
    public static final String TABLE_NAMES_REQUIRED = "Both the source table name and the temp table name are required.";
    public static final String DATABASE_REQUIRED = "You must provide a value for the database to connect to.";
    /**
     * Prefix that ends after a colon and space, for the database name.
     */
    public static final String DATABASE_NOT_FOUND = "The specified database could not be found: ";
    /**
     * {0} is the original table name.
     */
    public static final String CREATE_TABLE_INFO_FAILED = "Unable to retrieve the create table information for the original table '{0}'.";
    /**
     * Prefixes to which the file path is appended.
     */
    public static final String FILE_NOT_FOUND = "File not found, path: ";
    public static final String FILE_EMPTY = "This file is empty, path: ";
    /**
     * Fixed texts raised while reading binary log data from a buffer.
     */
    public static final String BUFFER_INSUFFICIENT = "Insufficient incoming buffer to read.";
    public static final String INVALID_LENGTH_INT = "Invalid length-encoded integer";
    public static final String NOT_BINLOG_FILE = "This is not a Binlog file.";
    /**
     * Prefixes ending in a space, for the offending value; for example appending 7 to
     * INVALID_EVENT_SIZE gives Invalid event size 7.
     */
    public static final String INVALID_EVENT_SIZE = "Invalid event size ";
    public static final String UNEXPECTED_FIRST_EVENT = "Unexpected first event ";
    public static final String UNKNOWN_EVENT_TYPE = "Unknown event type ";
    public static final String UNKNOWN_CHECKSUM = "Unknown binlog checksum ";
    public static final String SKIP_EVENT_UNSUPPORTED = "This binlog version does not support skipping event ";
    public static final String INVALID_BINARY_LENGTH = "Invalid binary length for type ";
    public static final String UNKNOWN_MYSQL_TYPE = "Unknown MySQL data type ";
    /**
     * Five placeholders in order: error, server id, file name, position, download folder; each
     * must be supplied or its marker stays in the output.
     */
    public static final String BINLOG_DUMP_FAILED = "Failed to call SYS_COM_BINLOG_DUMP, error: {0}. Parameters: server_id={1}, binlog_filename={2}, binlog_pos={3}, download_folder={4}.";
    /**
     * Fixed texts for an unknown row event and an unsupported lock type.
     */
    public static final String ROW_EVENT_UNKNOWN = "The type of ROW_EVENT is unknown.";
    public static final String LOCK_TYPE_UNSUPPORTED = "The lockType is not supported.";
    /**
     * Fixed or prefix texts for the binary log setting checks; the format prefix is followed by
     * the current value and the failure prefixes by the error.
     */
    public static final String LOG_BIN_DISABLED = "The variable 'log_bin' is not enabled.";
    public static final String BINLOG_VARIABLES_FAILED = "Binlog variables check failed, error: ";
    public static final String BINLOG_FORMAT_INVALID = "Only support 'binlog_format=ROW', current value is: ";
    public static final String BINLOG_LIST_EMPTY = "Binlog file list is empty.";
    public static final String BINLOG_LIST_FAILED = "Failed to get binlog file list, error: ";
    public static final String MASTER_STATUS_FAILED = "Failed to get Master Status, error: ";
    public static final String CDC_TARGET_NOT_FOUND = "Cannot find the target table in CDC Source, table: ";
    /**
     * Fixed texts for a missing start position or database name.
     */
    public static final String BINLOG_START_EMPTY = "The starting binlog name and position cannot be empty.";
    public static final String DATABASE_NAME_EMPTY = "The database name is empty.";
    /**
     * Fixed texts for missing connection settings.
     */
    public static final String HOST_REQUIRED = "To connect please provide a value for host.";
    public static final String PROTOCOL_REQUIRED = "To connect please provide a value for protocol.";
    public static final String SERVICE_NAME_REQUIRED = "To connect please provide a value for ServiceName or SID.";
    /**
     * Fixed text for a decimal value whose encoding does not match the expected layout.
     */
    public static final String ORACLE_DECIMAL_INVALID = "Invalid Oracle Decimal internal format was found.";
    /**
     * Three placeholders in order: expected item, item found, position.
     */
    public static final String POSITION_MISMATCH = "Expected {0} but found {1} instead at position {2}.";
    /**
     * Prefixes for the raw text that could not be parsed.
     */
    public static final String ORACLE_PARAMS_MALFORMED = "Malformed Oracle Parameters: ";
    public static final String LOG_PARSE_FAILED = "Failed to parse log data, raw value: ";
    public static final String UNKNOWN_OPERATION_TYPE = "Unknown operation type, data: ";
    /**
     * Ends with data and no separator, so appended text runs straight on.
     */
    public static final String WAL2JSON_PARSE_FAILED = "Failed to parse wal2json result, data";
    /**
     * Fixed texts for an empty slot name or plugin.
     */
    public static final String LOGICAL_SLOT_REQUIRED = "The 'LogicalReplicationSlot' property cannot be empty";
    /**
     * From here to SLOT_CONSUME_FAILED the prefixes end in a colon and space, ready for the error
     * or plugin name.
     */
    public static final String PLUGIN_FAILED = "Failed to get the plugin, error: ";
    public static final String DECODING_PLUGIN_REQUIRED = "The decoding plugin of slot cannot be empty";
    public static final String UNSUPPORTED_DECODING_PLUGIN = "Unsupported decoding plugin: ";
    public static final String CDC_INFO_ERROR = "Failed to get the CDC info, error: ";
    public static final String LOG_LSN_FAILED = "Failed to get the log lsn, error: ";
    public static final String CDC_REPLICATION_FAILED = "Failed to execute CDC replication, error: ";
    public static final String OLD_CHANGES_QUERY_FAILED = "Failed to query changes older than 5 days, error: ";
    public static final String SLOT_CONSUME_FAILED = "Failed to consume slot changes, error: ";
    /**
     * The error follows Error: with no space between them.
     */
    public static final String OPEN_CONNECTION_FAILED = "Opening connection is failed. Error:";
    /**
     * Status text rather than an error.
     */
    public static final String CONNECTION_OPENED = "The connection is opened.";
    public static final String CONNECTION_REQUIRED = "IDataConnection must be set.";
    /**
     * {0} is the driver name.
     */
    public static final String CONNECTION_NULL = "Create Connection failed. The connection is null. Driver: {0}.";
    /**
     * Ends in ERROR: with no space.
     */
    public static final String TEST_CONNECTION_FAILED = "Error testConnection. ERROR:";
    /**
     * Both take two arguments: {0} names the statement or action and {1} carries the detail.
     */
    public static final String EXECUTE_FAILED = "Failed to execute {0}, {1}.";
    public static final String STATEMENT_CLOSE_FAILED = "Failed to close statement {0}, {1}.";
    /**
     * Fixed text for use before the connection is open.
     */
    public static final String CONNECTION_NOT_OPEN = "The connection is not open.";
    /**
     * Opens a single quote that the caller must close after the table name.
     */
    public static final String DROP_TABLE_PREFIX = "Failed to drop table '";
    /**
     * {0} is the table and {1} the detail.
     */
    public static final String DROP_TABLE_FAILED = "Dropping '{0}' table is failed. {1}";
    /**
     * Prefixes ending in a colon and space, for the column name or the error.
     */
    public static final String COLUMN_NOT_FOUND_PREFIX = "Cannot find the column: ";
    public static final String MERGE_ROWS_FAILED = "Failed to merge table rows, error: ";
    public static final String MERGE_INSERT_UPDATE_FAILED = "Failed to merge the insert and update rows, error: ";
    public static final String MERGE_DELETE_FAILED = "Failed to merge the delete rows, error: ";
    /**
     * Fixed texts for unsupported locking and a wrong statement type.
     */
    public static final String LOCK_UNSUPPORTED = "Locking tables is not supported.";
    public static final String UNLOCK_UNSUPPORTED = "Unlocking tables is not supported.";
    public static final String STATEMENT_TYPE_INCORRECT = "Incorrect statement type.";
    /**
     * These begin with a closing quote, so they are suffixes: the caller writes an opening quote
     * and the value first, for example 'abc followed by NOT_VALID_BINARY.
     */
    public static final String NOT_VALID_BINARY = "' is not a valid binary data.";
    public static final String NOT_VALID_BLOB = "' is not a valid blob data.";
    /**
     * Prefix for the unsupported type name.
     */
    public static final String DATA_TYPE_UNSUPPORTED = "Does not support data type: ";
    /**
     * {0} sits inside escaped double quotes and {1} follows Error: with no space.
     */
    public static final String LAST_RESULT_SET_FAILED = "Getting \"{0}\" LastResultSet failed. Error:{1}";
    /**
     * Fixed texts for queries without results and missing columns; the driver information prefix
     * takes the error.
     */
    public static final String NO_RESULTS = "query does not return results";
    public static final String DATA_SOURCE_INFO_FAILED = "Failed to retrieve the driver's DataSourceInformation: ";
    public static final String ALL_COLUMNS_MISSING = "All columns can not be found in source.";
    /**
     * Fixed texts naming the capabilities each transfer mode or backup manager requires.
     */
    public static final String UPSERT_UNSUPPORTED = "The 'UPSERT' transfer mode cannot proceed as it requires upsert capabilities.";
    public static final String INSERT_UNSUPPORTED = "The 'INSERT' transfer mode cannot proceed as it requires insert capabilities.";
    public static final String TEMP_INSERT_UNSUPPORTED = "The 'TEMP TABLE INSERT' transfer mode cannot proceed as it requires create, drop, rename and insert capabilities.";
    public static final String TEMP_MERGE_UNSUPPORTED = "The 'TEMP TABLE MERGE' transfer mode cannot proceed as it requires create, drop and merge capabilities.";
    public static final String GET_DELETE_UNSUPPORTED = "The 'GET DELETE' transfer mode cannot proceed as it requires delete capabilities.";
    public static final String RENAME_BACKUP_UNSUPPORTED = "The 'RENAME BACKUP MANAGER' cannot proceed as it requires drop table and rename table capabilities.";
    public static final String ROWS_BACKUP_UNSUPPORTED = "The 'ROWS BACKUP MANAGER' cannot proceed as it requires create table, drop table and insert-select capabilities.";
    /**
     * Fixed text with no placeholder.
     */
    public static final String NOT_IMPLEMENTED = "Not implemented";
    /**
     * Both failure prefixes end in ConnectionType: with no space, so the type is appended
     * directly.
     */
    public static final String USER_CONNECTION_ID_FAILED = "Retrieving the userConnectionId is failed. ConnectionType:";
    /**
     * Fixed texts for a failed context creation and an empty connection string.
     */
    public static final String REALDB_CONTEXT_FAILED = "Creating the RealDb data context is failed.";
    public static final String CONNECTION_STRING_EMPTY = "The connection string is null or empty.";
    /**
     * Prefix that ends after a colon and space, for the connection type.
     */
    public static final String PROVIDER_NAME_NOT_FOUND = "The providerName is not found. Connection Type: ";
    public static final String PROVIDER_NAME_FAILED = "Retrieving the ProviderName is failed. ConnectionType:";
    /**
     * {0} takes the error and {1} the trace; the text has two periods before Error.
     */
    public static final String RESULT_SET_OBJECT_FAILED = "RealDbQueryResultSet.getObjectInternal is failed.. Error: {0}, Trace: {1}";
    /**
     * Prefix ending in Exception: and a space.
     */
    public static final String BULK_COPY_FAILED = "Creating the SQLServerBulkCopy is failed. Exception: ";
    /**
     * Fixed texts for version and edition limits.
     */
    public static final String SQLSERVER2005_OFFSET_UNSUPPORTED = "The SQLServer 2005 and below does not support OFFSET keyword.";
    public static final String SQLSERVER_EDITION_FAILED = "Unable to get SQLServer edition.";
    /**
     * {0} is the identity and {1} the error.
     */
    public static final String IDENTITY_ENCODE_FAILED = "Unable to encode identity '{0}' string. Error: {1}";
    /**
     * Fixed texts requiring exactly one column definition for alter and drop column actions.
     */
    public static final String ALTER_COLUMN_DEFINITION_REQUIRED = "Alter column action must have one column definition.";
    public static final String DROP_COLUMN_DEFINITION_REQUIRED = "Drop column action must have one column definition.";
    /**
     * Fixed texts for operations with no implementation.
     */
    public static final String CURSOR_NAME_UNSUPPORTED = "getCursorName() is not supported.";
    public static final String FEATURE_UNSUPPORTED = "Feature is not supported.";
    public static final String NOT_SUPPORTED_YET = "Not supported yet.";

    /**
     * Fixed texts for unsupported large-object operations, each naming its method.
     */
    public static final String POSITION_UNSUPPORTED = "position() is not supported.";
    public static final String SET_BYTES_UNSUPPORTED = "setBytes() is not supported.";
    public static final String SET_BINARY_STREAM_UNSUPPORTED = "setBinaryStream() is not supported.";
    public static final String TRUNCATE_UNSUPPORTED = "truncate() is not supported.";
    public static final String SET_STRING_UNSUPPORTED = "setString() is not supported.";
    public static final String SET_ASCII_STREAM_UNSUPPORTED = "setAsciiStream() is not supported.";
    public static final String SET_CHAR_STREAM_UNSUPPORTED = "setCharacterStream() is not supported.";
    /**
     * {0} carries the detail.
     */
    public static final String WRITE_TO_SERVER_FAILED = "Invoke WriteToServer is failed. {0}";
    /**
     * Fixed text with no placeholder.
     */
    public static final String PDB_NAME_MISSING = "Cannot get pdbName";
    /**
     * {0} carries the detail.
     */
    public static final String SESSION_CONTAINER_FAILED = "Alter session set container failed. {0}";
    /**
     * Fixed text about a parameter count mismatch.
     */
    public static final String PROCEDURE_PARAMS_MISMATCH = "The number of parameters specified does not match the number of required parameters to execute this procedure.";
}
