/*
 * Opens a JDBC connection from connection properties, turns java.sql.DatabaseMetaData result sets
 * into catalog, table, column, key and procedure info objects, runs parsed SQL and procedure
 * calls, and copies or merges rows into destination tables. Most public methods first check
 * getParent() and hand the whole call to the parent when one is set, so chained instances share
 * one connection, logger and settings. openConnection, reached through connect or lazily through
 * checkConnection, fills the driver, rebuild options, query modifier and type list that later
 * calls read without checking. Merge helpers stage rows in generated temporary tables and drop
 * them afterwards, and the nested BatchManager sends repeated parameter sets as one prepared
 * batch.
 */
package JalraTor;

import cdata.sql.CatalogInfo;
import cdata.sql.ColumnInfo;
import cdata.sql.ComparisonType;
import cdata.sql.DbOptions;
import cdata.sql.ForeignKeyInfo;
import cdata.sql.IBatchOperationMgr;
import cdata.sql.IDataAccess;
import cdata.sql.IDataConnection;
import cdata.sql.IDataStatement;
import cdata.sql.ILogModule;
import cdata.sql.ILogger;
import cdata.sql.IResultSet;
import cdata.sql.ITransformEvents;
import cdata.sql.IndexInfo;
import cdata.sql.MetaInfo;
import cdata.sql.PreparedResult;
import cdata.sql.PrimaryKeyInfo;
import cdata.sql.QueryParameter;
import cdata.sql.QueryParameterCollection;
import cdata.sql.RebuildOptions;
import cdata.sql.SQLQuery;
import cdata.sql.SchemaInfo;
import cdata.sql.SourceDataTimeFormats;
import cdata.sql.SpInfo;
import cdata.sql.SpParameterInfo;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlDropStatement;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlParser;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlTokenizer;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;
import cdata.sql.SqlWildcardColumn;
import cdata.sql.StatementType;
import cdata.sql.TableInfo;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Subclasses supply the driver loader, the connection string, the query modifier, the display name
 * and the local-date-time test through the abstract methods. They may also override the protected
 * read*, conversion and SQL-text hooks to match a given database's metadata layout.
 */
public abstract class JdbcDataAccess implements AlterHelper, CacheConnection, IBatchOperationMgr, IDataAccess {
   /**
    * These are this layer's own isolation codes. getIsolationLevel and setIsolationLevel translate
    * 256, 4096, 65536 and 1048576 to and from the java.sql.Connection levels 1, 2, 4 and 8.
    * ISOLATION_CHAOS and ISOLATION_SNAPSHOT have no case there, so setIsolationLevel passes 0 for
    * them. -1 is the unset state of the isolationLevel field.
    */
   public static final int ISOLATION_UNSPECIFIED = -1;
   public static final int ISOLATION_CHAOS = 16;
   public static final int ISOLATION_READ_UNCOMMITTED = 256;
   public static final int ISOLATION_READ_COMMITTED = 4096;
   public static final int ISOLATION_REPEATABLE_READ = 65536;
   public static final int ISOLATION_SERIALIZABLE = 1048576;
   public static final int ISOLATION_SNAPSHOT = 16777216;
   // How a saved change-capture offset compares with the server's log: gone, still readable, or
   // the current position.
   public static final int OFFSET_INVALID = 0;
   public static final int OFFSET_VALID = 1;
   public static final int OFFSET_CURRENT = 2;
   /**
    * Type codes outside java.sql.Types for unsigned integers. mapTypeNameToCode and getTypeName
    * convert them to and from their names, and mapUnsignedType swaps them with the signed
    * java.sql.Types codes. isNumericType counts them as numeric, so findDataType sizes them by
    * precision.
    */
   public static final int TYPE_UNSIGNED_TINYINT_CODE = 994;
   public static final int TYPE_UNSIGNED_SMALLINT_CODE = 1005;
   public static final int TYPE_UNSIGNED_INTEGER_CODE = 1004;
   public static final int TYPE_UNSIGNED_BIGINT_CODE = 995;
   /**
    * Codes for semi-structured types. When findDataType finds no JSON or XML entry it retries with
    * the VARIANT code, and when no VARIANT entry exists it retries with VARCHAR (12).
    */
   public static final int TYPE_VARIANT_CODE = 65536;
   public static final int TYPE_XML_CODE = 65537;
   public static final int TYPE_JSON_CODE = 65538;
   /**
    * These type names are the same strings that mapTypeNameToCode recognises and getTypeName
    * returns for the codes above.
    */
   public static final String TINYINT_NAME = "TINYINT";
   public static final String UNSIGNED_TINYINT_NAME = "UNSIGNED TINYINT";
   public static final String UNSIGNED_SMALLINT_NAME = "UNSIGNED SMALLINT";
   public static final String UNSIGNED_INTEGER_NAME = "UNSIGNED INTEGER";
   public static final String UNSIGNED_BIGINT_NAME = "UNSIGNED BIGINT";
   public static final String VARBINARY_NAME = "VARBINARY";
   public static final String CHAR_NAME = "CHAR";
   public static final String VARIANT_NAME = "VARIANT";
   public static final String XML_NAME = "XML";
   public static final String JSON_NAME = "JSON";
   /**
    * Code for a time-zone-aware timestamp. findDataType alternates between this code and TIMESTAMP
    * (93) when the requested one has no entry in the type list. mapTypeNameToCode returns it for
    * the name TIMESTAMP_TZ.
    */
   public static final int TYPE_TIMESTAMP_TZ_CODE = 132184;
   public static final String TIMESTAMP_TZ_NAME = "TIMESTAMP_TZ";
   /**
    * Lower-case names of the sys_tablecolumns columns that readCDataColumnInfo reads itself.
    * readCDataColumns compares each result column against this list case-insensitively. Every
    * column not listed is copied into each column's extended properties as an extra name and value
    * pair.
    */
   public static final String[] KNOWN_COLUMN_NAMES = new String[]{"catalogname", "schemaname", "tablename", "columnname", "datatype", "length", "datatype", "IsPseudoColumn".toLowerCase(), "ordinal", "numericprecision", "numericscale", "isgeneratedcolumn", "ishidden", "isnullable", "isreadonly", "iskey", "isautoincrement", "description"};
   /**
    * readColumnInfo, readResultMetaInfo and readCDataColumnInfo write the extended-type key as a
    * literal string rather than through this constant, so editing the constant alone does not
    * change their output.
    */
   public static final String EXTENDED_DATA_TYPE_KEY = "RealDbExtendDataType";
   public static final String STORED_CHARSET_KEY = "StoredCharset";
   /**
    * Single-bit values. supportsDml decodes the same bit values from its argument: 1 INSERT, 2
    * UPDATE, 4 DELETE, 8 BULKUPSERT and 16 MERGE.
    */
   public static final int FLAG_BIT1 = 1;
   public static final int FLAG_BIT2 = 2;
   public static final int FLAG_BIT4 = 4;
   public static final int FLAG_BIT8 = 8;
   public static final int FLAG_BIT16 = 16;
   /**
    * These bit values match the decoding in supportsDdl: 1 CREATE, 2 ALTER and 4 DROP. A combined
    * value such as 5 asks for CREATE and DROP together.
    */
   public static final int MODE_FLAG_1 = 1;
   public static final int MODE_FLAG_2 = 2;
   public static final int MODE_FLAG_4 = 4;
   protected static final String TO_UPPER = "ToUpper";
   protected static final String TO_LOWER = "ToLower";
   /**
    * The UTC zone and calendar are created once per instance. adjustTimestamp sets UTC_CALENDAR's
    * time and reads its fields back, and getTimestampValue hands the same calendar object to the
    * driver, so both methods share its mutable state.
    */
   protected final TimeZone UTC_ZONE;
   protected final Calendar UTC_CALENDAR;
   public static final int OPTION_1 = 1;
   public static final int OPTION_2 = 2;
   public static final int OPTION_4 = 4;
   public static final int SETTING_1 = 1;
   public static final int SETTING_2 = 2;
   public static final int SETTING_5 = 5;
   public static final int SETTING_0 = 0;
   public static final int SETTING_1B = 1;
   public static final int SETTING_2B = 2;
   public static final int SETTING_4B = 4;
   public static final int SETTING_1C = 1;
   public static final int SETTING_2C = 2;
   public static int SCOPE_1 = 1;
   public static int SCOPE_2 = 2;
   public static int SCOPE_3 = 3;
   public static final String MYSQL_DATA_ACCESS = "MySQLDataAccess";
   public static final String ACCESS_DATA_ACCESS = "AccessDataAccess";
   public static final String CSV_REAL_DB_DATA_ACCESS = "CSVRealDbDataAccess";
   public static final String CDATA_CSV_DATA_ACCESS = "CDATACSVDataAccess";
   public static final String DB2_DATA_ACCESS = "DB2DataAccess";
   public static final String DERBY_DATA_ACCESS = "DerbyDataAccess";
   public static final String INFORMIX_DATA_ACCESS = "InformixDataAccess";
   public static final String MARIADB_DATA_ACCESS = "MariaDBDataAccess";
   public static final String OFFICIAL_POSTGRESQL_DATA_ACCESS = "OfficialPostgreSQLDataAccess";
   public static final String ORACLE_DATA_ACCESS = "OracleDataAccess";
   public static final String POSTGRESQL_DATA_ACCESS = "PostgreSQLDataAccess";
   public static final String REDSHIFT_DATA_ACCESS = "RedShiftDataAccess";
   public static final String SQL_ANYWHERE_DATA_ACCESS = "SQLAnywhereDataAccess";
   public static final String SQL_SERVER_DATA_ACCESS = "SQLServerDataAccess";
   public static final String SQL_STANDARD_DATA_ACCESS = "SQLStandardDataAccess";
   public static final String SQLITE_DATA_ACCESS = "SQLiteDataAccess";
   public static final String SINGLESTORE_DATA_ACCESS = "SingleStoreDataAccess";
   public static final String VERTICA_DATA_ACCESS = "VerticaDataAccess";
   public static final String CDATA_ALLOYDB_DATA_ACCESS = "CDATAAlloyDBDataAccess";
   public static final String CDATA_DATABRICKS_DATA_ACCESS = "CDATADatabricksDataAccess";
   public static final String CDATA_DRIVER_DATA_ACCESS = "CDATADriverDataAccess";
   public static final String CDATA_GOOGLE_BIGQUERY_DATA_ACCESS = "CDATAGoogleBigQueryDataAccess";
   public static final String CDATA_KAFKA_DATA_ACCESS = "CDATAKafkaDataAccess";
   public static final String CDATA_SYBASE_DATA_ACCESS = "CDATASyBaseDataAccess";
   public static final String CDATA_MARIADB_DATA_ACCESS = "CDATAMariaDBDataAccess";
   public static final String CDATA_SNOWFLAKE_DATA_ACCESS = "CDATASnowflakeDataAccess";
   public static final String CDATA_SYNAPSE_DATA_ACCESS = "CDATASynapseDataAccess";
   public static final String CDATA_DB2_DATA_ACCESS = "CDataDB2DataAccess";
   public static final String CDATA_ORACLE_DATA_ACCESS = "CDataOracleDataAccess";
   public static final String CDATA_SQLSERVER_DATA_ACCESS = "CDataSQLServerDataAccess";
   public static final String CDATA_TERADATA_DATA_ACCESS = "CDataTeradataDataAccess";
   public static final String CDATA_SALESFORCE_DATA_ACCESS = "CDataSalesforceDataAccess";
   public static final String CDATA_DYNAMICS365_DATA_ACCESS = "CDATADynamics365DataAccess";
   public static final String CDATA_CDS_DATA_ACCESS = "CDATACDSDataAccess";
   public static final String CDATA_AVRO_DATA_ACCESS = "CDATAAvroDataAccess";
   public static final String CDATA_PARQUET_DATA_ACCESS = "CDATAParquetDataAccess";
   public static final String CDATA_DYNAMICS_CRM_DATA_ACCESS = "CDATADynamicsCRMDataAccess";
   public static final String CDATA_SYNC_COUCHBASE_DATA_ACCESS = "CDATASyncCouchbaseDataAccess";
   public static final String CDATA_SAGE_INTACCT_DATA_ACCESS = "CDATASageIntacctDataAccess";
   public static final String CDATA_SAP_HANA_DATA_ACCESS = "CDATASAPHanaDataAccess";
   public static final String CDATA_HUBSPOT_DATA_ACCESS = "CDATAHubSpotDataAccess";
   public static final String CDATA_ZOHO_CRM_DATA_ACCESS = "CDATAZohoCRMDataAccess";
   public static final String POOLING_URL_PREFIX = "pooling://";
   /**
    * Lazily created by getSchemaModel. supportsDdl, supportsDml and writeResultSet treat an
    * operation keyword's presence in its excludedColumns array as meaning the operation is
    * supported. A null array means every operation is supported.
    */
   protected ParseSettings capabilities;
   /**
    * Source of connection properties and the logger. openConnection replaces it with a
    * property-table wrapper when it is a ConnectionContext, so after connecting it may not be the
    * object passed to the constructor.
    */
   protected IDataConnection dataConnection;
   /**
    * Read from storegmtdatetime in openConnection. convertValue shifts DateTimeValue and Timestamp
    * values to UTC wall-clock time only when this is true and the target type is neither DATE nor
    * TIME.
    */
   protected boolean storeGmtDateTime;
   /**
    * Cached auto-commit flag. getAutoCommit asks the driver only while autoCommitLoaded is false.
    * setAutoCommit updates the cached value without setting autoCommitLoaded.
    */
   protected boolean autoCommit;
   protected boolean autoCommitLoaded;
   /**
    * Built by createQueryModifier during openConnection. modifyStatement lets it edit each parsed
    * statement before the SQL text is rebuilt, and skips that step when it is null.
    */
   protected DataAccessHelper queryModifier;
   protected boolean storeValueAsCaseSensitive;
   protected boolean useUnicodeString;
   /**
    * Behaviour bits set through setBehavior. readCDataColumns looks up primary key names only when
    * bit 1 is set.
    */
   protected int operationFlags;
   /**
    * Longest allowed table name. The constructor's -1, or any value of 0 or less, makes
    * truncateTableName return tables unchanged.
    */
   protected int maxNameLength;
   /**
    * Type catalogue built in openConnection by createDataTypeList and then fixDecimalTypes.
    * findDataType picks DDL types from it, and a SELECT * FROM sys_datatypes query returns its
    * rows.
    */
   protected Vector dataTypes;
   /**
    * Statement timeout in seconds, as passed to Statement.setQueryTimeout. openConnection
    * overwrites it from commandtimeout, with a default of 30.
    */
   protected int defaultTimeout;
   /**
    * Set in openConnection from supportnativedatatype in the parsed connection properties. Failing
    * that, it is read from the same key inside the other property.
    */
   protected boolean supportsNativeDataType;
   /**
    * Last value given to setIsolationLevel, -1 before any call. getIsolationLevel returns it when
    * the driver reports a JDBC level that it does not translate.
    */
   private int isolationLevel;
   /**
    * Row writer created on the first writeResultSet call. writeResultSet casts it to
    * CacheTableWriter, so overrides of createTransferHandler must return that type.
    */
   private AlterHelper transferHandler;
   /**
    * Created on first use by getBatchManager. disconnect clears the batch but keeps the object for
    * reuse.
    */
   private IBatchOperationMgr batchManager;
   /**
    * Optional hook consulted by openConnection before a new connection is made. It may supply an
    * existing JDBC connection and say whether this instance owns it.
    */
   private ConnectionInterceptor connectionInterceptor;
   /**
    * Properties parsed from the connection string on the first openConnection and kept across
    * reconnects. getOptions returns this table itself.
    */
   private Hashtable connectionProperties;
   private StringBuilder messageBuffer;
   /**
    * Server major and minor version, read from the connection metadata once and then cached.
    */
   protected IntRange serverVersion;
   /**
    * True when this instance opened the JDBC connection itself. When false, the failure path of
    * connect and disconnect both leave the connection open and only drop the reference.
    */
   protected boolean ownsConnection;
   /**
    * Taken from the interceptor's context, or set to true when there is no interceptor.
    * openConnection logs driver details only for a new connection.
    */
   protected boolean connectionNew;
   protected String catalogFilter;
   /**
    * Table of the last data-changing statement run while auto-commit was on. A parsed select whose
    * getFromLast() is true is answered from this table's identity column.
    */
   private SqlTable lastTable;
   /**
    * When set, most public methods forward to this instance instead of using their own state.
    */
   private JdbcDataAccess parent;
   /**
    * Both objects are passed to driver.connect, as the CustomizedLog and TokenStoreFactory
    * properties, and only when the schema model's distinct flag is true.
    */
   private Object customLog;
   private Object tokenStoreFactory;
   /**
    * Cache holding the default catalog at index 0 and the default schema at index 1. It is filled
    * on the first getDefaultCatalog or getDefaultSchema call.
    */
   private String[] defaultCatalogAndSchema;
   /**
    * Lazily built by getSourceDataTimeFormats from the format hooks. Once it is built, later
    * overrides of those hooks do not change it.
    */
   private SourceDataTimeFormats sourceTimeFormats;
   /**
    * Identifier and quoting rules created in openConnection. buildTableName, quoteName,
    * normalizeIdentifier and modifyStatement read it without a null check, so they need an opened
    * connection.
    */
   protected RebuildOptions rebuildOptions;
   /**
    * Driver loader created in openConnection on every open, including when the interceptor
    * supplies the connection.
    */
   protected DriverLoader driver;
   /**
    * Applied to the driver right after it is created, so it must be set before connect to take
    * effect.
    */
   protected String driverSetting;
   /**
    * Live JDBC connection; it is null before the first open and after disconnect. openConnection
    * refuses to run while it is non-null.
    */
   public Connection jdbcConnection;

   /**
    * Name of the concrete data access. It is used as the log prefix and as the source tag of
    * errors this class creates.
    */
   public abstract String getDataAccessName();

   /**
    * Builds a connection string from lower-cased property names. wrapConnection calls it when the
    * data connection is a ConnectionContext.
    */
   protected abstract String buildConnectionString(HashMap<String, String> properties) throws Exception;

   /**
    * Creates the driver loader; openConnection always passes null for properties.
    */
   protected abstract DriverLoader createDriver(String providerName, String connectionString, HashMap<String, String> properties) throws Exception;

   /**
    * Supplies the statement modifier that modifyStatement applies; a null result skips that step.
    */
   protected abstract DataAccessHelper createQueryModifier();

   /**
    * Tells whether a TIMESTAMP column type should carry the IsLocalDateTime=true extended
    * property.
    */
   protected abstract boolean isLocalDateTimeType(String typeName);

   /**
    * Prepares a value for binding. A TimeValue2 becomes a java.sql.Time built from its hour,
    * minute and second. A DateTimeValue for a TIME target is first moved to UTC. Other
    * DateTimeValue and Timestamp values go through convertDateTimeValue or adjustTimestamp, which
    * shift to UTC only when storeGmtDateTime is on and the target is neither DATE (91) nor TIME
    * (92). Anything else is returned unchanged: Boolean.TRUE stays TRUE, which buildUpdateFromSql
    * appends as the text true.
    */
   public Object convertValue(Object value, int dataType, int options) throws Exception {
      if (value instanceof TimeValue2) {
         TimeValue2 time = (TimeValue2)value;
         // The deprecated Time field constructor reads the fields in the JVM default zone and
         // drops any fraction of a second.
         return new Time(time.getHour(), time.getMinute(), time.getSecond());
      } else if (dataType == Types.TIME && value instanceof DateTimeValue) {
         DateTimeValue dateTime = ((DateTimeValue)value).toUtc();
         return new Time(dateTime.getHour(), dateTime.getMinute(), dateTime.getSecond());
      } else if (value instanceof DateTimeValue) {
         // DATE and TIME targets keep local wall-clock time, so the zone offset does not move the
         // calendar day or the clock reading.
         if (dataType != Types.TIME && dataType != Types.DATE) {
            return this.convertDateTimeValue((DateTimeValue)value, this.storeGmtDateTime);
         } else {
            return this.convertDateTimeValue((DateTimeValue)value, false);
         }
      } else if (value instanceof Timestamp) {
         if (dataType != Types.TIME && dataType != Types.DATE) {
            return this.adjustTimestamp((Timestamp)value, this.storeGmtDateTime);
         } else {
            return this.adjustTimestamp((Timestamp)value, false);
         }
      } else {
         return value;
      }
   }

   /**
    * Only stores the data connection and sets defaults. No JDBC connection is opened until connect
    * or the first checkConnection.
    */
   protected JdbcDataAccess(IDataConnection dataConnection) {
      this.UTC_ZONE = TimeZone.getTimeZone("UTC");
      this.UTC_CALENDAR = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
      this.capabilities = null;
      this.dataConnection = null;
      this.autoCommit = false;
      this.autoCommitLoaded = false;
      this.queryModifier = null;
      this.useUnicodeString = true;
      this.operationFlags = 0;
      this.maxNameLength = -1;
      // Default of 30 seconds, replaced by commandtimeout when openConnection runs.
      this.defaultTimeout = 30;
      this.supportsNativeDataType = false;
      this.isolationLevel = -1;
      this.connectionProperties = null;
      this.catalogFilter = null;
      this.defaultCatalogAndSchema = null;
      this.rebuildOptions = null;
      this.driver = null;
      this.driverSetting = null;
      this.jdbcConnection = null;
      this.dataConnection = dataConnection;
   }

   /**
    * Walks up the parent chain and returns the root instance's data connection.
    */
   public IDataConnection getDataConnection() {
      JdbcDataAccess parentAccess = this.getParent();
      return parentAccess != null ? parentAccess.getDataConnection() : this.dataConnection;
   }

   public int getMaxNameLength() {
      return this.maxNameLength;
   }

   /**
    * Reads the catalog of a getSchemas row. That JDBC column is TABLE_CATALOG, not the TABLE_CAT
    * used by table and column rows.
    */
   protected String readTableCatalog(ResultSetReader reader) throws Exception {
      return reader.getString("TABLE_CATALOG");
   }

   /**
    * Returns null while no message buffer exists.
    */
   public String getLogText() {
      return this.messageBuffer == null ? null : this.messageBuffer.toString();
   }

   /**
    * Hook applied to a parameter's data type before it is bound; the base returns the type
    * unchanged.
    */
   protected int normalizeType(int dataType) {
      return dataType;
   }

   /**
    * Hooks for the catalog and schema columns of metadata rows, so subclasses can read rows whose
    * drivers use other column names or that need computed values.
    */
   protected String readTableCat(ResultSetReader reader) throws Exception {
      return reader.getString("TABLE_CAT");
   }

   protected String readTableSchem(ResultSetReader reader) throws Exception {
      return reader.getString("TABLE_SCHEM");
   }

   /**
    * Hook for the catalog column of getProcedures and getProcedureColumns rows.
    */
   protected String readProcedureCat(ResultSetReader reader) throws Exception {
      return reader.getString("PROCEDURE_CAT");
   }

   /**
    * Folds driver type codes into the set the rest of the class handles. Listed codes pass through
    * unchanged, including 66647, which getTypeName names UUID. NUMERIC (2) becomes DECIMAL (3) and
    * REAL (7) becomes FLOAT (6). Everything else becomes VARCHAR (12), for example LONGVARCHAR
    * (-1), CLOB (2005) and the default -99 used when DATA_TYPE is absent.
    */
   protected int mapJdbcType(int jdbcType) {
      switch (jdbcType) {
         case -6:
         case -5:
         case -4:
         case -3:
         case -2:
         case 1:
         case 3:
         case 4:
         case 5:
         case 6:
         case 8:
         case 12:
         case 16:
         case 91:
         case 92:
         case 93:
         case 2000:
         case 2004:
         case 66647:
            return jdbcType;
         case 2:
            return 3;
         case 7:
            return 6;
         default:
            return 12;
      }
   }

   /**
    * Value stored under isSearchable in column extended properties. The base reports every type as
    * searchable, with the text true.
    */
   protected String getBooleanTrueLiteral(int dataType, String typeName) {
      return "true";
   }

   /**
    * Both date-time slots get getDateTimeFormat. The object is built once, on the first call.
    */
   protected SourceDataTimeFormats getSourceDataTimeFormats() {
      if (this.sourceTimeFormats == null) {
         this.sourceTimeFormats = new SourceDataTimeFormats(this.getDateTimeFormat(), this.getDateTimeFormat(), this.getDateFormat(), this.getTimeFormat());
      }

      return this.sourceTimeFormats;
   }

   /**
    * Default date-time pattern used by getSourceDataTimeFormats, with millisecond precision.
    */
   protected String getDateTimeFormat() {
      return "yyyy-MM-dd HH:mm:ss.SSS";
   }

   protected String getUsDateTimeFormat() {
      return "MM/dd/yyyy HH:mm:ss";
   }

   /**
    * Date-only pattern for the same format set; getTimeFormat supplies the time-only one.
    */
   protected String getDateFormat() {
      return "yyyy-MM-dd";
   }

   protected String getTimeFormat() {
      return "HH:mm:ss";
   }

   /**
    * Hook so subclasses can set timeouts differently. JDBC treats a timeout of 0 as no limit.
    */
   public void setStatementTimeout(Statement statement, int timeout) throws Exception {
      statement.setQueryTimeout(timeout);
   }

   /**
    * Maps direction text to codes: IN to 1, OUT to 4, INOUT or IN/OUT to 2, and any other text to
    * 0. This is the same numbering that getParamDirectionName names.
    */
   protected int parseParameterDirection(String direction) {
      if (StringUtils3.equalsKeyword("IN", direction)) {
         return 1;
      } else if (StringUtils3.equalsKeyword("OUT", direction)) {
         return 4;
      } else if (!StringUtils3.equalsKeyword("INOUT", direction) && !StringUtils3.equalsKeyword("IN/OUT", direction)) {
         return 0;
      } else {
         return 2;
      }
   }

   /**
    * Wraps a procedure call in JDBC escape braces. A name already starting with ? or call, in any
    * case, is wrapped as it is. Otherwise a parameter with direction 3 adds a leading "? =" and
    * each other parameter adds one ? to the argument list. For proc with directions [3, 0, 0] the
    * result is {? = CALL proc(?,?)}, and with no parameters it is {CALL proc}.
    */
   protected String buildCallSql(String procedure, QueryParameterCollection parameters) {
      // The lower-cased copy is used only for the prefix test; the original procedure text goes
      // into the result.
      String lowerProcedure = StringUtils3.toLower(procedure.trim());
      String callSql;
      if (!lowerProcedure.startsWith("?") && !lowerProcedure.startsWith("call")) {
         String returnPart = "";
         String arguments = "";
         if (parameters != null) {
            for(int i = 0; i < parameters.size(); ++i) {
               if (parameters.get(i).getDirection() == 3) {
                  returnPart = "? = ";
               } else {
                  arguments = arguments + "?,";
               }
            }

            // Drops the trailing comma left by the loop before adding parentheses. An empty
            // argument list adds no parentheses.
            if (!StringUtils3.isNullOrEmpty(arguments)) {
               arguments = "(" + arguments.substring(0, arguments.length() - 1) + ")";
            }
         }

         callSql = returnPart + "CALL " + procedure + arguments;
      } else {
         callSql = procedure;
      }

      return "{" + callSql + "}";
   }

   /**
    * Returns null for rows outside the requested catalog, compared case-insensitively, and
    * readSchemas skips those nulls. A null filter keeps every row.
    */
   protected SchemaInfo readSchemaInfo(ResultSetReader reader, String catalogFilter) throws Exception {
      String catalog = this.readTableCatalog(reader);
      String schema = this.readTableSchem(reader);
      if (catalogFilter != null && !StringUtils3.equalsIgnoreCase(catalogFilter, catalog)) {
         return null;
      } else {
         return new SchemaInfo(catalog, schema, null);
      }
   }

   /**
    * Builds a TableInfo from the standard getTables columns, reading catalog and schema through
    * the overridable hooks.
    */
   protected TableInfo readTableInfo(ResultSetReader reader, String catalog, String schema, boolean isTable) throws Exception {
      String tableCatalog = this.readTableCat(reader);
      String tableSchema = this.readTableSchem(reader);
      return new TableInfo(tableCatalog, tableSchema, reader.getString("TABLE_NAME"), reader.getString("TABLE_TYPE"), null, reader.getString("REMARKS"), false, null);
   }

   /**
    * Hook for the column name of a getPrimaryKeys row, used by readPrimaryKeyNames.
    */
   protected String readColumnName(ResultSetReader reader, String catalog, String schema, String table) throws Exception {
      return reader.getString("COLUMN_NAME");
   }

   /**
    * Turns one getColumns row into a ColumnInfo. Missing catalog, schema and table values fall
    * back to the arguments. DATA_TYPE defaults to -99, which mapJdbcType turns into VARCHAR, and
    * COLUMN_SIZE defaults to 2000. Nullability comes from the IS_NULLABLE text, falling back to
    * NULLABLE == 1. The key flag is set by exact, case-sensitive membership of the column name in
    * primaryKeys.
    */
   protected ColumnInfo readColumnInfo(ResultSetReader reader, List<String> primaryKeys, String catalog, String schema, String table) throws Exception {
      String columnCatalog = reader.getString("TABLE_CAT", catalog);
      String columnSchema = reader.getString("TABLE_SCHEM", schema);
      String tableName = reader.getString("TABLE_NAME", table);
      String columnName = reader.getString("COLUMN_NAME");
      String typeName = reader.getString("TYPE_NAME");
      int jdbcType = reader.getInt("DATA_TYPE", -99);
      int dataType = this.mapJdbcType(jdbcType);
      int columnSize = reader.getInt("COLUMN_SIZE", 2000);
      String searchable = this.getBooleanTrueLiteral(jdbcType, "");
      // Extended properties are a flat list of alternating keys and values: SystemDataType with
      // the driver's type name, the extended-type key with passThroughType's code, and
      // isSearchable.
      List<String> extendedProperties = new ArrayList<>();
      extendedProperties.add("SystemDataType");
      extendedProperties.add(typeName);
      extendedProperties.add("RealDbExtendDataType");
      extendedProperties.add(this.passThroughType(typeName, dataType) + "");
      extendedProperties.add("isSearchable");
      extendedProperties.add(searchable);
      // Only TIMESTAMP (93) columns can be flagged as local date-time.
      if (dataType == 93 && this.isLocalDateTimeType(typeName)) {
         extendedProperties.add("IsLocalDateTime");
         extendedProperties.add("true");
      }

      // The IS_GENERATEDCOLUMN text is parsed with false as the fallback.
      boolean generated = StringUtils3.parseBoolean(reader.getString("IS_GENERATEDCOLUMN"), false);
      return new ColumnInfo(reader.getInt("ORDINAL_POSITION"), columnCatalog, columnSchema, tableName, columnName, dataType, 0, columnSize, JdbcTypes.getSizeAdjusted(dataType, columnSize), reader.getInt("DECIMAL_DIGITS"), generated, true, false, StringUtils3.parseBoolean(reader.getString("IS_NULLABLE"), reader.getInt("NULLABLE") == 1), reader.getBoolean("ISREADONLY"), primaryKeys.contains(columnName), StringUtils3.parseBoolean(reader.getString("IS_AUTOINCREMENT"), false), reader.getString("REMARKS"), null, extendedProperties);
   }

   /**
    * Each of PROCEDURE_NAME and SPECIFIC_NAME is filled from the other when empty, so both are set
    * whenever either one is. An empty PROCEDURE_SCHEM falls back to the schema argument.
    */
   protected SpInfo readProcedureInfo(ResultSetReader reader, String catalog, String schema) throws Exception {
      String procedureName = reader.getString("PROCEDURE_NAME");
      String specificName = reader.getString("SPECIFIC_NAME");
      if (StringUtils3.isNullOrEmpty(procedureName)) {
         procedureName = specificName;
      }

      if (StringUtils3.isNullOrEmpty(specificName)) {
         specificName = procedureName;
      }

      return new SpInfo(catalog, StringUtils3.ifEmpty(reader.getString("PROCEDURE_SCHEM"), schema), procedureName, specificName, reader.getString("PROCEDURE_TYPE"), false, reader.getString("REMARKS"), null);
   }

   protected SpParameterInfo readProcedureParameterInfo(ResultSetReader reader, String catalog, String schema, String procedure) throws Exception {
      String procedureName = reader.getString("PROCEDURE_NAME");
      String specificName = reader.getString("SPECIFIC_NAME");
      if (StringUtils3.isNullOrEmpty(procedureName)) {
         procedureName = specificName;
      }

      if (StringUtils3.isNullOrEmpty(specificName)) {
         specificName = procedureName;
      }

      String procedureSchema = reader.getString("PROCEDURE_SCHEM", schema);
      String columnName = reader.getString("COLUMN_NAME");
      int dataType = this.mapJdbcType(reader.getInt("DATA_TYPE", -99));
      int columnSize = reader.getInt("COLUMN_SIZE", 2000);
      int columnType = reader.getInt("COLUMN_TYPE", 0);
      return new SpParameterInfo(reader.getInt("ORDINAL_POSITION"), StringUtils3.format("[{0}].[{1}].[{2}].[@{3}]", new String[]{catalog, procedureSchema, procedureName, columnName}), catalog, procedureSchema, procedureName, specificName, columnName, columnType, dataType, columnSize, JdbcTypes.getSizeAdjusted(dataType, columnSize), reader.getInt("SCALE"), StringUtils3.parseBoolean(reader.getString("IS_NULLABLE"), reader.getInt("NULLABLE") == 1), false, getTypeNameLower(dataType), reader.getString("REMARKS"), null);
   }

   /**
    * Hook returning SQL that selects the last identity value of a column. The base returns null,
    * so getIdentityResultSet yields null.
    */
   protected String getIdentityValueSql(String columnName, String catalog, String schema, String table) throws Exception {
      return null;
   }

   /**
    * Binds one positional parameter of a plain statement. The value is converted with the
    * parameter's own data type, while the binding type passes through normalizeType.
    * bindProcedureParameter uses the normalized type for both.
    */
   protected void bindQueryParameter(PreparedStatement statement, QueryParameter parameter, int index) throws Exception {
      this.logMessage(StringUtils3.format("Invoking addQueryParam. Name:{0}, Value:{1}", new String[]{parameter.getName(), parameter.getValueAsString()}), 5);
      this.setStatementParameter(statement, index, null, this.normalizeType(parameter.getDataType()), this.convertOriginalValue(parameter, parameter.getDataType()), parameter.getDirection());
   }

   /**
    * Binds one procedure parameter. The name comes from the parameter, then from the metadata
    * entry (null when validation is off), then from p plus the position, for example p3 for the
    * third. The name is written back to the parameter only when it had none.
    */
   protected void bindProcedureParameter(PreparedStatement statement, QueryParameter parameter, SpParameterInfo info, int index) throws Exception {
      this.logMessage(StringUtils3.format("Invoking addSPParam. Name:{0}, Value:{1}", new String[]{parameter.getName(), parameter.getValueAsString()}), 5);
      String name = parameter.getName();
      if (StringUtils3.isNullOrEmpty(name) && info != null) {
         name = info.getParameterName();
      }

      if (StringUtils3.isNullOrEmpty(name)) {
         name = "p" + index;
      }

      if (StringUtils3.isNullOrEmpty(parameter.getName())) {
         parameter.setName(name);
      }

      int dataType = this.normalizeType(parameter.getDataType());
      this.setStatementParameter(statement, index, null, dataType, this.convertOriginalValue(parameter, dataType), parameter.getDirection());
   }

   /**
    * Once this is set, most public methods forward to the parent, so the chain works on the root
    * instance's connection.
    */
   protected void setParent(JdbcDataAccess parent) {
      this.parent = parent;
   }

   protected JdbcDataAccess getParent() {
      return this.parent;
   }

   /**
    * Opens the connection through the root of the parent chain. On failure, an owned connection is
    * closed and the field nulled before rethrowing. openConnection refuses to run while
    * jdbcConnection is non-null, so without this step a later retry would fail.
    */
   @Override
   public void connect() throws Exception {
      JdbcDataAccess parentAccess = this.getParent();
      if (parentAccess != null) {
         parentAccess.connect();
      } else {
         try {
            this.openConnection(true);
         } catch (Exception ex) {
            this.log2(1, "Opening connection is failed. Error:", new Object[]{StringUtils3.getMessage(ex)});
            if (this.ownsConnection && this.jdbcConnection != null) {
               try {
                  this.jdbcConnection.close();
               } catch (Exception ignored) {
               } finally {
                  this.jdbcConnection = null;
               }
            }

            throw ex;
         }
      }
   }

   /**
    * Opens or adopts the JDBC connection, then derives the state that depends on it. The driver
    * must exist before createRebuildOptions asks it for base options. connectionProperties must be
    * parsed before the native-type check reads it. logDriverInfo is true when called from connect
    * and false for the lazy open in checkConnection.
    */
   protected void openConnection(boolean logDriverInfo) throws Exception {
      // Guards against opening twice; callers must disconnect first.
      if (this.jdbcConnection != null) {
         throw new Exception("The connection is opened.");
      }

      // The interceptor sees a context built from the current, still null, connection. It may fill
      // in an existing connection together with its ownership and newness. Without an interceptor,
      // this instance owns a new connection.
      if (this.connectionInterceptor != null) {
         ConnectionContext context = new ConnectionContext(this.jdbcConnection);
         this.connectionInterceptor.intercept(context);
         this.jdbcConnection = context.connection;
         this.ownsConnection = context.ownsConnection;
         this.connectionNew = context.isNew;
      } else {
         this.ownsConnection = true;
         this.connectionNew = true;
      }

      if (this.dataConnection == null) {
         throw this.createException("IDataConnection must be set.");
      }

      // A ConnectionContext is replaced by a property table. Its connection string comes from
      // buildConnectionString, and its keys use the names read below.
      if (this.dataConnection instanceof ConnectionContext) {
         this.dataConnection = this.wrapConnection((ConnectionContext)this.dataConnection);
      }

      // Timeout, provider and connection string each try a primary property name and then a
      // fallback name. A missing commandtimeout gives 30.
      this.defaultTimeout = StringUtils3.parseInt(this.dataConnection.getConnectionProperty("commandtimeout"), 30);
      String providerName = this.dataConnection.getConnectionProperty("providername");
      if (StringUtils3.isNullOrEmpty(providerName)) {
         providerName = this.dataConnection.getConnectionProperty("cacheprovider");
      }

      String connectionString = this.dataConnection.getConnectionProperty("connectionstring");
      if (StringUtils3.isNullOrEmpty(connectionString)) {
         connectionString = this.dataConnection.getConnectionProperty("cacheconnection");
      }

      // The driver is created even when the interceptor already supplied a connection, because
      // later steps read its rebuild options and dialect.
      this.driver = this.createDriver(providerName, connectionString, null);
      if (!StringUtils3.isNullOrEmpty(this.driverSetting)) {
         this.driver.applySetting(this.driverSetting);
      }
      this.driver.setIgnoreOutOfRangeValues(StringUtils3.toBoolean(this.dataConnection.getConnectionProperty("ignoreoutofrangevalues"), false));

      // Alternate query processors come from a global option and are passed on as a
      // semicolon-separated list.
      String altQueryProcessors = DataAccessProvider.optionBuilder.getConfigAsString(DbOptions.AltQueryProcessor);
      if (altQueryProcessors.length() > 0) {
         String[] processors = StringUtils3.split(altQueryProcessors, true, ';');
         this.driver.setAltQueryProcessors(processors);
      }

      // Connects only when the interceptor supplied no connection.
      if (this.jdbcConnection == null) {
         ProviderPath providerPath = null;
         String providerPathValue = this.dataConnection.getConnectionProperty("providerpath");
         if (!StringUtils3.isNullOrEmpty(providerPathValue)) {
            providerPath = ProviderPath.parse(providerPathValue);
         }

         Properties properties = new Properties();
         // Custom log and token store objects are passed to the driver only when the schema
         // model's distinct flag is set.
         if (this.getSchemaModel().distinct) {
            if (null != this.customLog) {
               properties.put("CustomizedLog", this.customLog);
            }

            if (null != this.tokenStoreFactory) {
               properties.put("TokenStoreFactory", this.tokenStoreFactory);
            }
         }

         this.jdbcConnection = this.driver.connect(connectionString, providerPath, properties);
         // A driver that returns null instead of throwing is turned into an error here, after
         // logging when a logger exists.
         if (this.jdbcConnection == null) {
            if (this.dataConnection != null && this.dataConnection.getLogger() != null) {
               this.log2(1, "Create Connection failed. The connection is null. Driver: {0}.", new Object[]{this.driver.getDriverName()});
            }

            throw this.createException(StringUtils3.format("Create Connection failed. The connection is null. Driver: {0}.", new String[]{this.driver.getDriverName()}));
         }

         this.log2(1, "The connection is open.", new Object[0]);
         this.onConnectionOpened(this.jdbcConnection);
         // Driver details are logged once per new connection, and only for opens that asked for
         // them.
         if (logDriverInfo && this.connectionNew) {
            this.logConnectionInfo();
         }
      } else {
         // For an adopted connection with no configured string, the metadata URL is used as the
         // connection string, so property parsing below still has input.
         if (StringUtils3.isNullOrEmpty(connectionString)) {
            connectionString = this.jdbcConnection.getMetaData().getURL();
         }

         this.log2(1, "The connection is reused.", new Object[0]);
      }

      // Parsed only once per instance. An empty string gives an empty table rather than calling
      // the parser.
      if (this.connectionProperties == null) {
         if (StringUtils3.isNullOrEmpty(connectionString)) {
            this.connectionProperties = new Hashtable();
         } else {
            this.connectionProperties = this.parseConnectionProperties(connectionString);
         }
      }

      // The native-type flag comes from supportnativedatatype, or else from the other property
      // parsed as a connection string of its own. With the base parseConnectionProperties, which
      // returns an empty table, both give false.
      this.supportsNativeDataType = StringUtils3.parseBoolean((String)this.connectionProperties.get("supportnativedatatype"), false);
      if (!this.supportsNativeDataType) {
         this.supportsNativeDataType = this.supportsNativeDataType(StringUtils3.ifEmpty((String)this.connectionProperties.get("other"), null));
      }

      // These objects are rebuilt on every open, replacing values from an earlier connection.
      this.queryModifier = this.createQueryModifier();
      this.rebuildOptions = this.createRebuildOptions();
      this.dataTypes = this.createDataTypeList();
      this.dataTypes = this.fixDecimalTypes(this.dataTypes);
      // The GMT, case and Unicode flags come from the raw connection properties, not the parsed
      // table. Case sensitivity and Unicode default to true, and GMT storage defaults to false.
      this.storeGmtDateTime = StringUtils3.parseBoolean(this.getConnectionProperty("storegmtdatetime"), false);
      this.storeValueAsCaseSensitive = StringUtils3.parseBoolean(this.getConnectionProperty("storevalueascaesensitive"), true);
      this.useUnicodeString = StringUtils3.parseBoolean(this.getConnectionProperty("useunicodestring"), true);
   }

   /**
    * Parses the given string with parseConnectionProperties and reads its supportnativedatatype
    * flag. An empty or null string gives false.
    */
   public boolean supportsNativeDataType(String connectionString) throws Exception {
      if (!StringUtils3.isNullOrEmpty(connectionString)) {
         return StringUtils3.parseBoolean((String)this.parseConnectionProperties(connectionString).get("supportnativedatatype"), false);
      } else {
         return false;
      }
   }

   /**
    * Disconnects the root of the parent chain. Any pending batch is cleared first, so its prepared
    * statement closes while the connection is still open. Only an owned, still-open connection is
    * closed, but the field is always nulled so a later connect can run. Errors are held until
    * after the disconnect log line, and a close error replaces a batch error.
    */
   @Override
   public void disconnect() throws Exception {
      JdbcDataAccess parentAccess = this.getParent();
      if (parentAccess != null) {
         parentAccess.disconnect();
      } else {
         Exception error = null;
         if (this.batchManager != null) {
            try {
               this.batchManager.clearBatch();
            } catch (Exception ex) {
               this.logMessage("Failed to clear batch. Error: " + StringUtils3.getMessage(ex), 2);
               error = ex;
            }
         }

         try {
            if (this.ownsConnection && this.jdbcConnection != null && !this.jdbcConnection.isClosed()) {
               this.jdbcConnection.close();
            }
         } catch (Exception ex) {
            error = ex;
         } finally {
            this.jdbcConnection = null;
         }

         this.log2(1, "The connection is disconnected.", new Object[0]);
         if (error != null) {
            throw error;
         }
      }
   }

   /**
    * Checks the connection through the root instance. If the driver's connection class has a
    * public no-argument testConnection method, it is invoked by reflection; otherwise the test is
    * only ensureConnected. Reflection wraps the method's own exception in
    * InvocationTargetException, so the cause is unwrapped before being rethrown as a
    * DataFormatException.
    */
   @Override
   public void testConnection() throws Exception {
      JdbcDataAccess parentAccess = this.getParent();
      if (parentAccess != null) {
         parentAccess.testConnection();
      } else {
         Throwable error = null;

         try {
            this.ensureConnected();
            this.logMessage("Invoking testConnection", 5);
            Method testMethod = null;

            try {
               // Lookup failures are ignored, because a missing method just means there is no
               // driver-level test.
               testMethod = this.jdbcConnection.getClass().getMethod("testConnection");
            } catch (Throwable ignored) {
            }

            if (testMethod != null) {
               testMethod.invoke(this.jdbcConnection);
            }

            this.logMessage("Success testConnection. ", 5);
         } catch (Throwable ex) {
            if (ex instanceof InvocationTargetException) {
               error = ex.getCause();
            } else {
               error = ex;
            }
         } finally {
            // Errors from both the connection check and the invoked test leave through this one
            // throw with the same message prefix.
            if (error != null) {
               this.logMessage("Error testConnection. ERROR:" + StringUtils3.getMessage(error), 5);
               throw new DataFormatException("Test Connection: " + StringUtils3.getMessage(error));
            }
         }
      }
   }

   /**
    * Returns the cached default catalog, loading catalog and schema together on first use. The
    * same array serves getDefaultSchema.
    */
   public String getDefaultCatalog() throws Exception {
      if (this.defaultCatalogAndSchema == null) {
         this.defaultCatalogAndSchema = this.loadCatalogAndSchema();
      }

      return this.defaultCatalogAndSchema[0];
   }

   public String getDefaultSchema() throws Exception {
      if (this.defaultCatalogAndSchema == null) {
         this.defaultCatalogAndSchema = this.loadCatalogAndSchema();
      }

      return this.defaultCatalogAndSchema[1];
   }

   /**
    * Only models with the distinct flag query the server. Others cache two nulls, so both getters
    * return null without any query.
    */
   protected String[] loadCatalogAndSchema() throws Exception {
      return this.getSchemaModel().distinct ? this.queryCatalogAndSchema() : new String[]{null, null};
   }

   /**
    * Finds the default catalog and schema in two passes. sys_options gives the names of the
    * connection properties that hold them, defaulting to catalog and schema.
    * sys_connection_properties is then scanned for rows with those names. For example, a
    * sys_options row CatalogProperty=Database makes the value of the Database row the catalog.
    * Empty values become null, and a name that matches both goes to the catalog only.
    */
   protected String[] queryCatalogAndSchema() throws Exception {
      Connection connection = this.getJdbcConnection();
      String catalogProperty = "catalog";
      String schemaProperty = "schema";
      String sql = "select * from sys_options";
      Statement statement = null;
      ResultSet resultSet = null;

      try {
         statement = connection.createStatement();
         resultSet = statement.executeQuery(sql);

         // Later rows override earlier ones, and an empty value keeps the current name.
         while(resultSet.next()) {
            if (StringUtils3.equalsIgnoreCase(resultSet.getString("Name"), "CatalogProperty")) {
               catalogProperty = StringUtils3.ifEmpty(resultSet.getString("Value"), catalogProperty);
            }

            if (StringUtils3.equalsIgnoreCase(resultSet.getString("Name"), "SchemaProperty")) {
               schemaProperty = StringUtils3.ifEmpty(resultSet.getString("Value"), schemaProperty);
            }
         }
      } catch (Exception ex) {
         this.logMessage("Failed to get the sys_options info, error message: " + StringUtils3.getMessage(ex), 3);
         throw ex;
      } finally {
         try {
            if (resultSet != null) {
               resultSet.close();
            }

            if (statement != null) {
               statement.close();
            }
         } catch (Exception ex) {
            this.logMessage("Failed to close the result set after getting the sys_options info, error message: " + StringUtils3.getMessage(ex), 3);
         }
      }

      // The statement variable is reused; the first statement was already closed in the finally
      // block above.
      sql = "select * from sys_connection_properties";

      try {
         statement = connection.createStatement();
         resultSet = statement.executeQuery(sql);
         String catalog = null;
         String schema = null;

         while(resultSet.next()) {
            if (StringUtils3.equalsIgnoreCase(resultSet.getString("Name"), catalogProperty)) {
               catalog = StringUtils3.ifEmpty(resultSet.getString("Value"), null);
            } else if (StringUtils3.equalsIgnoreCase(resultSet.getString("Name"), schemaProperty)) {
               schema = StringUtils3.ifEmpty(resultSet.getString("Value"), null);
            }
         }

         return new String[]{catalog, schema};
      } catch (Exception ex) {
         this.logMessage("Failed to get the sys_connection_properties info, error message: " + StringUtils3.getMessage(ex), 3);
         throw ex;
      } finally {
         try {
            if (resultSet != null) {
               resultSet.close();
            }

            if (statement != null) {
               statement.close();
            }
         } catch (Exception ex) {
            this.logMessage("Failed to close the result set after getting the sys_connection_properties info, error message: " + StringUtils3.getMessage(ex), 3);
         }
      }
   }

   /**
    * Without a parent the base returns null. readCatalogs is available for overrides that read
    * catalogs from metadata.
    */
   @Override
   public CatalogInfo[] getCatalogs() throws Exception {
      JdbcDataAccess parentAccess = this.getParent();
      return parentAccess != null ? parentAccess.getCatalogs() : null;
   }

   @Override
   public SchemaInfo[] getSchemas(String catalog) throws Exception {
      JdbcDataAccess parentAccess = this.getParent();
      return parentAccess != null ? parentAccess.getSchemas(catalog) : null;
   }

   /**
    * Lists tables and views. A null type list means both, each requested type is read by a
    * separate getTablesInternal call, and unknown type names are ignored. The table argument is a
    * JDBC name pattern in which _ and % are wildcards. The result is therefore filtered again for
    * an exact, case-insensitive match, and at most one entry is returned; a request for a_b does
    * not return axb.
    */
   @Override
   public TableInfo[] getTables(String catalog, String schema, String table, String[] tableTypes) throws Exception {
      JdbcDataAccess parentAccess = this.getParent();
      if (parentAccess != null) {
         return parentAccess.getTables(catalog, schema, table, tableTypes);
      } else {
         this.ensureConnected();
         this.logMessage(StringUtils3.format("Invoking getTables({0}, {1})", new String[]{catalog, schema}), 5);
         TableInfo[] tables = new TableInfo[0];
         TableInfo[] views = new TableInfo[0];
         if (tableTypes == null) {
            tableTypes = new String[]{"TABLE", "VIEW"};
         }

         for(int i = 0; i < tableTypes.length; ++i) {
            if (StringUtils3.equalsIgnoreCase("TABLE", tableTypes[i])) {
               tables = this.getTablesInternal(catalog, schema, table, true);
            }

            if (StringUtils3.equalsIgnoreCase("VIEW", tableTypes[i])) {
               views = this.getTablesInternal(catalog, schema, table, false);
            }
         }

         TableInfo[] allTables = this.concatTables(tables, views);
         if (!StringUtils3.isNullOrEmpty(table)) {
            for(TableInfo info : allTables) {
               if (StringUtils3.equalsIgnoreCase(info.getTableName(), table)) {
                  return new TableInfo[]{info};
               }
            }

            return new TableInfo[0];
         } else {
            return allTables;
         }
      }
   }

   /**
    * Reads primary key names first so readColumnInfo can set each column's key flag. The JDBC call
    * passes a null column pattern, so every column of the table is read.
    */
   @Override
   public ColumnInfo[] getColumns(String catalog, String schema, String table, String column) throws Exception {
      JdbcDataAccess parentAccess = this.getParent();
      if (parentAccess != null) {
         return parentAccess.getColumns(catalog, schema, table, column);
      } else {
         this.ensureConnected();
         this.logMessage(StringUtils3.format("Invoking getColumns({0}, {1}, {2})", new String[]{catalog, schema, table}), 2);
         List<String> primaryKeys = this.getPrimaryKeyNames(catalog, schema, table);
         return this.readColumns(new ResultSetReader(this.jdbcConnection.getMetaData().getColumns(catalog, schema, table, null)), primaryKeys, catalog, schema, table);
      }
   }

   /**
    * Reads getPrimaryKeys rows through readPrimaryKeys. Unlike getColumns it does not call
    * ensureConnected, so the connection must already be open.
    */
   @Override
   public PrimaryKeyInfo[] getPrimaryKeys(String catalog, String schema, String table) throws Exception {
      JdbcDataAccess parentAccess = this.getParent();
      if (parentAccess != null) {
         return parentAccess.getPrimaryKeys(catalog, schema, table);
      } else {
         return this.readPrimaryKeys(new ResultSetReader(this.jdbcConnection.getMetaData().getPrimaryKeys(catalog, schema, table)), catalog, schema);
      }
   }

   /**
    * Direction 1 reads imported keys, the foreign keys declared on this table. Any other value
    * reads exported keys, the foreign keys of other tables that reference it. Like getPrimaryKeys,
    * this needs an open connection.
    */
   @Override
   public ForeignKeyInfo[] getForeignKeys(String catalog, String schema, String table, int direction) throws Exception {
      JdbcDataAccess parentAccess = this.getParent();
      if (parentAccess != null) {
         return parentAccess.getForeignKeys(catalog, schema, table, direction);
      } else {
         ResultSetReader reader;
         if (direction == 1) {
            reader = new ResultSetReader(this.jdbcConnection.getMetaData().getImportedKeys(catalog, schema, table));
         } else {
            reader = new ResultSetReader(this.jdbcConnection.getMetaData().getExportedKeys(catalog, schema, table));
         }

         return this.readForeignKeys(reader, catalog, schema);
      }
   }

   /**
    * Asks for all indexes, not only unique ones, and allows approximate statistics, which the JDBC
    * call permits to come from cached values.
    */
   @Override
   public IndexInfo[] getIndexes(String catalog, String schema, String table) throws Exception {
      JdbcDataAccess parentAccess = this.getParent();
      if (parentAccess != null) {
         return parentAccess.getIndexes(catalog, schema, table);
      } else {
         this.ensureConnected();
         this.logMessage(StringUtils3.format("Invoking getIndexes({0}, {1}, {2})", new String[]{catalog, schema, table}), 5);
         ResultSetReader reader = new ResultSetReader(this.jdbcConnection.getMetaData().getIndexInfo(catalog, schema, table, false, true));
         if (reader == null) {
            this.logMessage("Success getIndexes. Count: <Empty>.", 5);
            return null;
         } else {
            return this.readIndexes(reader, catalog, schema);
         }
      }
   }

   /**
    * The JDBC call uses a null procedure pattern, and readProcedures filters by exact,
    * case-insensitive name. Pattern characters in the procedure name are therefore taken
    * literally.
    */
   @Override
   public SpInfo[] getProcedures(String catalog, String schema, String procedure) throws Exception {
      JdbcDataAccess parentAccess = this.getParent();
      if (parentAccess != null) {
         return parentAccess.getProcedures(catalog, schema, procedure);
      } else {
         this.ensureConnected();
         this.logMessage(StringUtils3.format("Invoking getProcedures({0}, {1}, {2})", new String[]{catalog, schema, procedure}), 5);
         return this.readProcedures(new ResultSetReader(this.jdbcConnection.getMetaData().getProcedures(catalog, schema, null)), catalog, schema, procedure);
      }
   }

   /**
    * Here the procedure name is passed to the JDBC call as a pattern, with a null column pattern
    * so all parameters are returned.
    */
   @Override
   public SpParameterInfo[] getProcedureParameters(String catalog, String schema, String procedure) throws Exception {
      JdbcDataAccess parentAccess = this.getParent();
      if (parentAccess != null) {
         return parentAccess.getProcedureParameters(catalog, schema, procedure);
      } else {
         this.ensureConnected();
         this.logMessage(StringUtils3.format("Invoking getProcedureParameters({0}, {1}, {2})", new String[]{catalog, schema, procedure}), 5);
         return this.readProcedureParameters(new ResultSetReader(this.jdbcConnection.getMetaData().getProcedureColumns(catalog, schema, procedure, null)), catalog, schema, procedure);
      }
   }

   /**
    * Functions and their parameters are read through their own JDBC metadata calls and row
    * readers.
    */
   @Override
   public SpInfo[] getFunctions(String catalog, String schema, String function) throws Exception {
      JdbcDataAccess parentAccess = this.getParent();
      if (parentAccess != null) {
         return parentAccess.getFunctions(catalog, schema, function);
      } else {
         this.ensureConnected();
         this.logMessage(StringUtils3.format("Invoking getFunctions({0}, {1}, {2})", new String[]{catalog, schema, function}), 5);
         return this.readFunctions(new ResultSetReader(this.jdbcConnection.getMetaData().getFunctions(catalog, schema, function)), catalog, schema, function);
      }
   }

   @Override
   public SpParameterInfo[] getFunctionParameters(String catalog, String schema, String function) throws Exception {
      JdbcDataAccess parentAccess = this.getParent();
      if (parentAccess != null) {
         return parentAccess.getFunctionParameters(catalog, schema, function);
      } else {
         this.ensureConnected();
         this.logMessage(StringUtils3.format("Invoking getFunctionParameters({0}, {1}, {2})", new String[]{catalog, schema, function}), 5);
         return this.readFunctionParameters(new ResultSetReader(this.jdbcConnection.getMetaData().getFunctionColumns(catalog, schema, function, null)), catalog, schema, function);
      }
   }

   /**
    * Runs one statement through the root instance. resolveSqlText rebuilds the SQL unless
    * passthrough is on. sys_datatypes and last-identity selects are answered without running SQL.
    * Otherwise a Statement, PreparedStatement or CallableStatement is chosen, parameters are bound
    * and the statement runs. Data-changing statements return an update count and are closed at
    * once, queries return a DbQueryResultSet that keeps the statement open, and procedure calls
    * return a CallableResultSet.
    */
   @Override
   public IResultSet executeQuery(IDataStatement statement, QueryParameterCollection parameters, int behavior) throws Exception {
      JdbcDataAccess parentAccess = this.getParent();
      if (parentAccess != null) {
         return parentAccess.executeQuery(statement, parameters, behavior);
      }

      // The target table lets checkConnection skip its closed-connection check for system tables.
      SQLQuery query = statement.getQuery();
      SqlTable table = null;
      if (query.getQuery() != null && query.getQuery().getStatement() != null) {
         table = query.getQuery().getStatement().getTable();
      }

      this.checkConnection(table);
      String sql;
      if (!statement.getQueryPassThrough() && !StringUtils3.parseBoolean(this.dataConnection.getConnectionProperty("QueryPassthrough"), false)) {
         sql = this.resolveSqlText(query);
         // Command type 4 marks a procedure call given by name. When validation is on, which is
         // the default, the supplied parameters are replaced by a list built from the procedure's
         // metadata before the call text is generated.
         if (query.getCommandType() == 4) {
            if (StringUtils3.parseBoolean(this.getConnectionProperty("validatestoredprocedureparameters"), true)) {
               parameters = this.buildProcedureCollection(sql, parameters);
            }

            sql = this.buildCallSql(sql, parameters);
         }
      } else {
         // Passthrough sends the original text unchanged, so an empty text leaves nothing to run.
         if (StringUtils3.isNullOrEmpty(query.getQuery().getOriginal())) {
            throw ErrorFactory4.formatError(this.getDataAccessName(), "The query string is empty.", new Object[0]);
         }

         sql = query.getQuery().getOriginal();
         this.logMessage("Invoking PassThrough query. SQL: " + sql, 5);
      }

      // Both short cuts look only at the parsed select, so they apply even in passthrough mode.
      if (query.getQuery() != null && query.getQuery().getSelect() != null) {
         SqlQueryStatement select = query.getQuery().getSelect();
         if (this.isMetadataTable(select.getTableName())) {
            return this.executeMetadataQuery(query.getQuery(), parameters, behavior);
         }

         // The identity of lastTable is returned. When no data-changing statement ran under
         // auto-commit, lastTable is null and an empty result comes back.
         if (select.getFromLast()) {
            return this.getIdentityResultSet(this.lastTable);
         }
      }

      Statement jdbcStatement;
      // Plain statements use prepareStatement only when parameters exist, and otherwise
      // createStatement with execute(sql). Procedure calls use prepareCall, as do statements the
      // parser marks as stored procedures unless proceduresAsStatements is set. The same test is
      // repeated below for binding and execution.
      if (query.getCommandType() != 4 && (!query.getQuery().IsStoredProcedure() || this.getSchemaModel().proceduresAsStatements)) {
         if (parameters != null && parameters.size() > 0) {
            jdbcStatement = this.jdbcConnection.prepareStatement(sql);
         } else {
            jdbcStatement = this.jdbcConnection.createStatement();
         }
      } else {
         jdbcStatement = this.jdbcConnection.prepareCall(sql);
      }

      // A CancellableQuery keeps a reference to the JDBC statement it now runs.
      if (statement instanceof CancellableQuery) {
         ((CancellableQuery)statement).setStatement(jdbcStatement);
      }

      // A positive statement timeout wins; zero or a negative value falls back to defaultTimeout.
      if (statement.getTimeout() > 0) {
         this.setStatementTimeout(jdbcStatement, statement.getTimeout());
      } else {
         this.setStatementTimeout(jdbcStatement, this.defaultTimeout);
      }

      // JDBC positions are 1-based, so parameter i binds at i + 1. Procedure binding pairs
      // parameter i with metadata entry i, so the metadata array needs at least as many entries as
      // there are parameters.
      if (parameters != null && parameters.size() > 0) {
         if (query.getCommandType() != 4 && (!query.getQuery().IsStoredProcedure() || this.getSchemaModel().proceduresAsStatements)) {
            for(int i = 0; i < parameters.size(); ++i) {
               this.bindQueryParameter((PreparedStatement)jdbcStatement, parameters.get(i), i + 1);
            }
         } else {
            SpParameterInfo[] infos = this.getProcedureParameterInfos(query, parameters);

            for(int i = 0; i < parameters.size(); ++i) {
               QueryParameter parameter = parameters.get(i);
               this.bindProcedureParameter((PreparedStatement)jdbcStatement, parameter, infos[i], i + 1);
            }
         }
      }

      if (query.getCommandType() != 4 && (!query.getQuery().IsStoredProcedure() || this.getSchemaModel().proceduresAsStatements)) {
         StatementType statementType = query.getQuery().getStatementType();
         // DML, DDL and the replicate and cache statement types are answered with an update count
         // only.
         boolean modifiesData = statementType == StatementType.INSERT || statementType == StatementType.UPDATE || statementType == StatementType.UPSERT || statementType == StatementType.DELETE || statementType == StatementType.CREATE || statementType == StatementType.ALTERTABLE || statementType == StatementType.DROP || statementType == StatementType.REPLICATE || statementType == StatementType.CACHE || statementType == StatementType.CHECKCACHE;
         if (modifiesData) {
            int updateCount;
            try {
               if (jdbcStatement instanceof PreparedStatement) {
                  ((PreparedStatement)jdbcStatement).execute();
               } else {
                  // A plain Statement has no SQL of its own, so the text is passed to execute.
                  jdbcStatement.execute(sql);
               }

               // getUpdateCount returns -1 when the statement produced a result set or no count.
               updateCount = jdbcStatement.getUpdateCount();
            } catch (Exception ex) {
               this.logMessage(StringUtils3.format("Failed to execute {0}, {1}.", new String[]{sql, StringUtils3.getMessage(ex)}), 1);
               throw ex;
            } finally {
               if (jdbcStatement != null) {
                  try {
                     jdbcStatement.close();
                  } catch (Exception ex) {
                     this.logMessage(StringUtils3.format("Failed to close statement {0}, {1}.", new String[]{sql, StringUtils3.getMessage(ex)}), 1);
                  }
               }
            }

            // Recorded only under auto-commit; with auto-commit off, lastTable keeps its previous
            // value.
            if (query.getQuery().getStatement() != null && this.getAutoCommit()) {
               this.lastTable = statement.getQuery().getQuery().getStatement().getTable();
            }

            this.logMessage(StringUtils3.format("Succeed to execute {0}, RowsAffected: {1}.", new String[]{sql, updateCount + ""}), 5);
            return new ResultSetWrapper(updateCount, null);
         }

         // For queries the statement is not closed on success, because DbQueryResultSet receives
         // it together with its result set.
         try {
            if (jdbcStatement instanceof PreparedStatement) {
               ((PreparedStatement)jdbcStatement).execute();
            } else {
               jdbcStatement.execute(sql);
            }

            ResultSet resultSet = jdbcStatement.getResultSet();
            // A statement that produced no result set returns an empty wrapper with count -1 and
            // is closed in the finally block.
            if (resultSet == null) {
               try {
                  return new ResultSetWrapper(-1, null);
               } finally {
                  if (jdbcStatement != null) {
                     try {
                        jdbcStatement.close();
                     } catch (Exception ex) {
                        this.logMessage(StringUtils3.format("Failed to close statement {0}, {1}.", new String[]{sql, StringUtils3.getMessage(ex)}), 1);
                     }

                     jdbcStatement = null;
                  }
               }
            }

            this.logMessage(StringUtils3.format("Succeed to execute {0}.", new String[]{sql}), 5);
            return new DbQueryResultSet(jdbcStatement, resultSet, query.getQuery().getStatement(), -1, this);
         } catch (Exception ex) {
            this.logMessage(StringUtils3.format("Failed to execute {0}, {1}.", new String[]{sql, StringUtils3.getMessage(ex)}), 1);
            // On failure the statement is closed here before rethrowing, since no result set will
            // own it.
            if (jdbcStatement != null) {
               try {
                  jdbcStatement.close();
               } catch (Exception closeError) {
                  this.logMessage(StringUtils3.format("Failed to execute {0}, {1}.", new String[]{sql, StringUtils3.getMessage(ex)}), 1);
               }
            }

            throw ex;
         }
      }

      // No execute call is made on this path; the callable statement and the bound parameters are
      // handed to CallableResultSet.
      return new CallableResultSet((CallableStatement)jdbcStatement, parameters, this);
   }

   /**
    * Rebuilds the parameter list from the procedure's metadata, with one entry per metadata row in
    * metadata order. Each entry takes the metadata's name, its data type, and a direction from
    * mapParamDirection. Values come from the supplied parameters, by position when none of them
    * has a name and by name otherwise. Rows that are neither IN (1) nor INOUT (2), such as OUT or
    * RETURN, get null values.
    */
   private QueryParameterCollection buildProcedureCollection(String sql, QueryParameterCollection parameters) throws Exception {
      SqlTable table = SqlParser.parseTableName(new SqlTokenizer(sql));
      SpParameterInfo[] procedureParameters = this.getProcedureParameters(table.getCatalog(), table.getSchema(), table.getName());
      // When the first row's specific name differs from its parameter name, rows may belong to
      // overloads, which are told apart by specific name.
      if (procedureParameters.length > 0 && !StringUtils3.equalsIgnoreCase(procedureParameters[0].getSpecificName(), procedureParameters[0].getParameterName())) {
         // group the parameters of overloaded procedures by their specific name
         Hashtable<String, List<SpParameterInfo>> overloads = new Hashtable<>();

         for(int i = 0; i < procedureParameters.length; ++i) {
            SpParameterInfo info = procedureParameters[i];
            List<SpParameterInfo> overload;
            if (overloads.containsKey(info.getSpecificName())) {
               overload = overloads.get(info.getSpecificName());
            } else {
               overload = new ArrayList<>();
               overloads.put(info.getSpecificName(), overload);
            }

            overload.add(info);
         }

         // With several overloads, the first group visited whose row count equals the supplied
         // parameter count is used. Counts include OUT and RETURN rows, and groups are visited in
         // Hashtable enumeration order. No match is an error.
         if (overloads.size() > 1) {
            boolean found = false;
            Enumeration<String> names = overloads.keys();

            while(names.hasMoreElements()) {
               List<SpParameterInfo> overload = overloads.get(names.nextElement());
               if (overload.size() == (parameters == null ? 0 : parameters.size())) {
                  procedureParameters = overload.toArray(new SpParameterInfo[0]);
                  found = true;
                  break;
               }
            }

            if (!found) {
               throw new ConnectorException("RealDbDataAccess", "All columns can not be found in source.");
            }
         }
      }

      // Positional matching is used only when every supplied parameter is unnamed. A single named
      // parameter switches all lookups to names.
      boolean positional = true;
      if (parameters != null) {
         Iterator<?> iterator = parameters.iterator();

         while(iterator.hasNext()) {
            QueryParameter parameter = (QueryParameter)iterator.next();
            if (!StringUtils3.isNullOrEmpty(parameter.getName())) {
               positional = false;
               break;
            }
         }
      }

      boolean hasReturnValue = false;
      // A leading RETURN row (type 5) has no supplied value, so positions shift by one. With
      // metadata [RETURN, IN a, IN b] and unnamed values [10, 20], a gets 10 and b gets 20.
      if (procedureParameters.length > 0) {
         hasReturnValue = procedureParameters[0].getParamType() == 5;
      }

      QueryParameterCollection result = new QueryParameterCollection();

      for(int i = 0; i < procedureParameters.length; ++i) {
         SpParameterInfo info = procedureParameters[i];
         Object value = null;
         if (info.getParamType() == 2 || info.getParamType() == 1) {
            QueryParameter source;
            if (positional) {
               int position = i;
               if (hasReturnValue) {
                  position = i - 1;
               }

               // Positions outside the supplied list, including -1 for the RETURN row, give a null
               // source and so a null value.
               int count = parameters == null ? 0 : parameters.size();
               source = position >= 0 && position < count ? parameters.get(position) : null;
            } else {
               source = this.findParameterByName(parameters, info.getParameterName());
            }

            value = source == null ? null : source.getOriginalValue();
         }

         QueryParameter parameter = new QueryParameter(info.getParameterName(), value);
         parameter.setDirection(mapParamDirection(info.getParamType()));
         parameter.setDataType(info.getDataType());
         result.add(parameter);
      }

      return result;
   }

   private QueryParameter findParameterByName(QueryParameterCollection parameters, String name) {
      for(int i = 0; i < parameters.size(); ++i) {
         QueryParameter parameter = parameters.get(i);
         String parameterName = parameter.getName();
         if (StringUtils3.equalsIgnoreCase(parameterName, name)) {
            return parameter;
         }

         if (!StringUtils3.isNullOrEmpty(parameterName) && parameterName.startsWith("@") && StringUtils3.equalsIgnoreCase(StringUtils3.trimLeading(parameterName, '@'), name)) {
            return parameter;
         }
      }

      return null;
   }

   /**
    * Statements are CancellableQuery objects tied to the data connection; cancelQuery and
    * executeQuery both recognise that type.
    */
   @Override
   public IDataStatement createStatement(SQLQuery query) throws Exception {
      JdbcDataAccess parentAccess = this.getParent();
      if (parentAccess != null) {
         return parentAccess.createStatement(query);
      } else {
         return new CancellableQuery(this.dataConnection, query);
      }
   }

   /**
    * Without a parent, preparing is not supported and null is returned.
    */
   @Override
   public PreparedResult prepareQuery(IDataStatement statement) throws Exception {
      JdbcDataAccess parentAccess = this.getParent();
      return parentAccess != null ? parentAccess.prepareQuery(statement) : null;
   }

   @Override
   public String getDisplayName() {
      return "RealDbDataAccess";
   }

   /**
    * Write hooks that do nothing unless a parent exists.
    */
   public void beforeTableWrite(SqlTable table, WriteOptions options) throws Exception {
      JdbcDataAccess parentAccess = this.getParent();
      if (parentAccess != null) {
         parentAccess.beforeTableWrite(table, options);
      }
   }

   public void afterTableWrite(SqlTable table, WriteOptions options) throws Exception {
      JdbcDataAccess parentAccess = this.getParent();
      if (parentAccess != null) {
         parentAccess.afterTableWrite(table, options);
      }
   }

   /**
    * The base provides no transform events.
    */
   public ITransformEvents getTransformEvents() {
      return null;
   }

   /**
    * Writes rows through the transfer handler using a copy of the options, so the caller's object
    * is not changed. The copy's enabled flag says whether bulk delete (for delete writes) or bulk
    * insert is allowed. Without the cache option, mode 4 is tried first; if its check fails, the
    * copy switches to cache mode and a warning is logged. Otherwise the mode read back after
    * applying options.level must pass its own check, or its error is thrown.
    */
   @Override
   public BatchResult writeResultSet(IResultSet resultSet, SqlTable table, WriteOptions options) throws Exception {
      JdbcDataAccess parentAccess = this.getParent();
      if (parentAccess != null) {
         return parentAccess.writeResultSet(resultSet, table, options);
      }

      if (this.transferHandler == null) {
         this.transferHandler = this.createTransferHandler();
      }

      WriteOptions writeOptions = options.copy();
      ParseSettings settings = this.getSchemaModel();
      // Query flag 4 marks a delete write; the same flag makes checkTransferCapabilities require
      // delete support.
      if (writeOptions.hasQueryFlag(4)) {
         writeOptions.enabled = settings.excludedColumns == null || StringUtils3.indexOfIgnoreCase(settings.excludedColumns, "bulkdelete") > -1;
      } else {
         writeOptions.enabled = settings.excludedColumns == null || StringUtils3.indexOfIgnoreCase(settings.excludedColumns, "bulkinsert") > -1;
      }

      boolean tempTableInsert = false;
      ((CacheTableWriter)this.transferHandler).setOverrideMode(options.level);
      // The mode is read right after the override is set to options.level, before it may change to
      // 4 or 0 below.
      int mode = ((CacheTableWriter)this.transferHandler).getMode();
      if (!writeOptions.useCache) {
         Exception error = this.checkTransferCapabilities(4, writeOptions);
         if (error == null) {
            ((CacheTableWriter)this.transferHandler).setOverrideMode(4);
            tempTableInsert = true;
         } else {
            writeOptions.useCache = true;
            this.logWithModule(2, LogCategory.EXECUTION.withConnId(this.getConnectionId()), "Forced to apply the 'INCREMENTAL MODE' option. {0}", new Object[]{StringUtils3.getMessage(error)});
         }
      } else {
         ((CacheTableWriter)this.transferHandler).setOverrideMode(0);
      }

      if (!tempTableInsert) {
         Exception error = this.checkTransferCapabilities(mode, writeOptions);
         if (error != null) {
            throw error;
         }
      }

      return this.transferHandler.writeResultSet(resultSet, table, writeOptions);
   }

   /**
    * Asks the driver once and then returns the cached value. The connection must be open for that
    * first call.
    */
   @Override
   public boolean getAutoCommit() throws Exception {
      JdbcDataAccess parentAccess = this.getParent();
      if (parentAccess != null) {
         return parentAccess.getAutoCommit();
      } else {
         if (!this.autoCommitLoaded) {
            this.autoCommit = this.jdbcConnection.getAutoCommit();
            this.autoCommitLoaded = true;
         }

         return this.autoCommit;
      }
   }

   /**
    * Sets auto-commit on the root connection. A SQLException with SQL state S1011 is ignored and
    * the cached flag is still updated. Any other SQL state is rethrown before the cache changes.
    */
   @Override
   public void setAutoCommit(boolean autoCommit) throws Exception {
      JdbcDataAccess parentAccess = this.getParent();
      if (parentAccess != null) {
         parentAccess.setAutoCommit(autoCommit);
      } else {
         this.ensureConnected();

         try {
            this.jdbcConnection.setAutoCommit(autoCommit);
         } catch (SQLException ex) {
            if (!"S1011".equals(ex.getSQLState())) {
               throw ex;
            }
         }

         this.autoCommit = autoCommit;
      }
   }

   /**
    * No JDBC call is made here. With auto-commit off, a transaction starts implicitly with the
    * next statement, so this only checks the connection and logs.
    */
   @Override
   public void beginTransaction() throws Exception {
      JdbcDataAccess parentAccess = this.getParent();
      if (parentAccess != null) {
         parentAccess.beginTransaction();
      } else {
         this.ensureConnected();
         this.logMessage("Invoking beginTransaction. SQL: ", 5);
      }
   }

   /**
    * Commits on the root connection. beginTransaction made no JDBC call, so this commits
    * everything that ran since the last commit.
    */
   @Override
   public void commitTransaction() throws Exception {
      JdbcDataAccess parentAccess = this.getParent();
      if (parentAccess != null) {
         parentAccess.commitTransaction();
      } else {
         this.ensureConnected();
         this.logMessage("Invoking commitTransaction. ", 5);
         this.jdbcConnection.commit();
      }
   }

   @Override
   public void rollbackTransaction() throws Exception {
      JdbcDataAccess parentAccess = this.getParent();
      if (parentAccess != null) {
         parentAccess.rollbackTransaction();
      } else {
         this.ensureConnected();
         this.logMessage("Invoking rollbackTransaction. ", 5);
         this.jdbcConnection.rollback();
      }
   }

   /**
    * Translates the driver's JDBC level back to this class's codes: 1, 2, 4 and 8 become 256,
    * 4096, 65536 and 1048576. Any other level, such as TRANSACTION_NONE (0), returns the last
    * value passed to setIsolationLevel, or -1 if there was none.
    */
   @Override
   public int getIsolationLevel() throws Exception {
      JdbcDataAccess parentAccess = this.getParent();
      if (parentAccess != null) {
         return parentAccess.getIsolationLevel();
      } else {
         this.ensureConnected();
         switch (this.jdbcConnection.getTransactionIsolation()) {
            case 1:
               return 256;
            case 2:
               return 4096;
            case 4:
               return 65536;
            case 8:
               return 1048576;
            default:
               return this.isolationLevel;
         }
      }
   }

   /**
    * Stores the requested code first, then passes its JDBC equivalent. Codes without a case, such
    * as ISOLATION_SNAPSHOT, are passed as 0.
    */
   @Override
   public void setIsolationLevel(int isolationLevel) throws Exception {
      JdbcDataAccess parentAccess = this.getParent();
      if (parentAccess != null) {
         parentAccess.setIsolationLevel(isolationLevel);
      } else {
         this.ensureConnected();
         this.isolationLevel = isolationLevel;
         int jdbcLevel = 0;
         switch (isolationLevel) {
            case 256:
               jdbcLevel = 1;
               break;
            case 4096:
               jdbcLevel = 2;
               break;
            case 65536:
               jdbcLevel = 4;
               break;
            case 1048576:
               jdbcLevel = 8;
               break;
            default:
               break;
         }

         this.jdbcConnection.setTransactionIsolation(jdbcLevel);
      }
   }

   /**
    * The base does nothing without a parent.
    */
   @Override
   public void reset() throws Exception {
      JdbcDataAccess parentAccess = this.getParent();
      if (parentAccess != null) {
         parentAccess.reset();
      }
   }

   /**
    * No cancel is sent to the JDBC statement here; a CancellableQuery only has nextId() called on
    * it.
    */
   @Override
   public void cancelQuery(IDataStatement statement) throws Exception {
      JdbcDataAccess parentAccess = this.getParent();
      if (parentAccess != null) {
         parentAccess.cancelQuery(statement);
      } else {
         if (statement instanceof CancellableQuery) {
            ((CancellableQuery)statement).nextId();
         }
      }
   }

   /**
    * Returns the root's settings, creating them on first use. The new settings list every DDL,
    * DML, bulk, ordering and limit keyword in excludedColumns, which supportsDdl and supportsDml
    * read as those operations being available. The same object is returned each time, so changes
    * to it are seen by later checks.
    */
   @Override
   public ParseSettings getSchemaModel() {
      JdbcDataAccess parentAccess = this.getParent();
      if (parentAccess != null) {
         return parentAccess.getSchemaModel();
      } else {
         if (this.capabilities == null) {
            this.capabilities = new ParseSettings();
            this.capabilities.excludedColumns = new String[]{"CREATE", "ALTER", "DROP", "INSERT", "UPDATE", "DELETE", "MERGE", "BULKINSERT", "BULKUPDATE", "BULKDELETE", "ORDERBY", "LIMIT"};
         }

         return this.capabilities;
      }
   }

   @Override
   public IDataAccess getNext() throws Exception {
      return null;
   }

   /**
    * Returns the parsed connection properties table itself. Before the first open, each call
    * returns a new empty table.
    */
   @Override
   public Hashtable getOptions() {
      JdbcDataAccess parentAccess = this.getParent();
      if (parentAccess != null) {
         return parentAccess.getOptions();
      } else {
         return this.connectionProperties == null ? new Hashtable() : this.connectionProperties;
      }
   }

   /**
    * Needs an open connection. The version is read from metadata once and cached for later calls.
    */
   public IntRange getServerVersion() throws Exception {
      JdbcDataAccess parentAccess = this.getParent();
      if (parentAccess != null) {
         return parentAccess.getServerVersion();
      } else if (this.jdbcConnection == null) {
         throw new ConnectorException("RealDBException", "The connection is not open.");
      } else {
         if (this.serverVersion == null) {
            this.serverVersion = new IntRange(this.jdbcConnection.getMetaData().getDatabaseMajorVersion(), this.jdbcConnection.getMetaData().getDatabaseMinorVersion());
         }

         return this.serverVersion;
      }
   }

   /**
    * Both ids come from the root's connection properties. The connection id is never null; an
    * absent value gives an empty string for log tags.
    */
   public String getContextId() {
      JdbcDataAccess parentAccess = this.getParent();
      return parentAccess != null ? parentAccess.getContextId() : this.getConnectionProperty("contextid");
   }

   public String getConnectionId() {
      JdbcDataAccess parentAccess = this.getParent();
      if (parentAccess != null) {
         return parentAccess.getConnectionId();
      } else {
         String connectionId = this.getConnectionProperty("userconnectionid");
         return connectionId == null ? "" : connectionId;
      }
   }

   public int getOperationFlags() {
      JdbcDataAccess parentAccess = this.getParent();
      return parentAccess != null ? parentAccess.getOperationFlags() : this.operationFlags;
   }

   /**
    * Stores the flags on the root instance; readCDataColumns reads them back through
    * getOperationFlags.
    */
   @Override
   public void setBehavior(int operationFlags) {
      JdbcDataAccess parentAccess = this.getParent();
      if (parentAccess != null) {
         parentAccess.setBehavior(operationFlags);
      } else {
         this.operationFlags = operationFlags;
      }
   }

   /**
    * Stores the custom log on this instance only, unlike setTokenStoreFactory, which forwards to a
    * parent. openConnection reads the field of the instance that connects.
    */
   @Override
   public void setParameter(Object customLog) {
      this.customLog = customLog;
   }

   /**
    * Stored on the root. It must be set before connecting to reach driver.connect.
    */
   public void setTokenStoreFactory(Object tokenStoreFactory) {
      JdbcDataAccess parentAccess = this.getParent();
      if (null != parentAccess) {
         parentAccess.setTokenStoreFactory(tokenStoreFactory);
      } else {
         this.tokenStoreFactory = tokenStoreFactory;
      }
   }

   /**
    * Must be set before connect, because openConnection applies it to the newly created driver.
    */
   public void setDriverSetting(String driverSetting) {
      this.driverSetting = driverSetting;
   }

   /**
    * Set on the root and consulted only when a connection is opened.
    */
   public void setConnectionInterceptor(ConnectionInterceptor connectionInterceptor) {
      JdbcDataAccess parentAccess = this.getParent();
      if (parentAccess != null) {
         parentAccess.setConnectionInterceptor(connectionInterceptor);
      } else {
         this.connectionInterceptor = connectionInterceptor;
      }
   }

   /**
    * openConnection overwrites this from commandtimeout, so a value set before connecting does not
    * survive the open.
    */
   public void setDefaultTimeout(int defaultTimeout) {
      this.defaultTimeout = defaultTimeout;
   }

   @Override
   public TableSource createStatement2(WriteOptions options) {
      JdbcDataAccess parentAccess = this.getParent();
      return parentAccess != null ? parentAccess.createStatement2(options) : null;
   }

   public BinlogSource createTransferContext(boolean first, boolean second, boolean third) {
      JdbcDataAccess parentAccess = this.getParent();
      if (parentAccess != null) {
         return parentAccess.createTransferContext(first, second, third);
      } else {
         return null;
      }
   }

   /**
    * Checks the connection with no target table. The system-table exception does not apply, so a
    * closed connection is an error.
    */
   public void ensureConnected() throws Exception {
      this.checkConnection((SqlTable)null);
   }

   /**
    * With no JDBC connection yet, opens one lazily without logging driver details. With a
    * connection present, throws if it has been closed, except for the listed system tables.
    */
   public void checkConnection(SqlTable table) throws Exception {
      JdbcDataAccess parentAccess = this.getParent();
      if (parentAccess != null) {
         parentAccess.checkConnection(table);
      } else if (this.dataConnection == null) {
         // A null data connection means no connection can be opened.
         throw ErrorFactory4.formatError(this.getDataAccessName(), "The '{0}' connection is not opened", new Object[]{this.getDataAccessName()});
      } else if (this.jdbcConnection == null) {
         this.openConnection(false);
      } else {
         // system tables are answered without a live connection
         if (table != null && (StringUtils3.equalsIgnoreCase(table.getName(), "sys_connection_props") || StringUtils3.equalsIgnoreCase(table.getName(), "sys_connection_hierarchy") || StringUtils3.equalsIgnoreCase(table.getName(), "sys_connection_properties") || StringUtils3.equalsIgnoreCase(table.getName(), "sys_sqlinfo") || StringUtils3.equalsIgnoreCase(table.getName(), "sys_information") || StringUtils3.equalsIgnoreCase(table.getName(), "sys_options"))) {
            return;
         }

         if (this.jdbcConnection.isClosed()) {
            throw ErrorFactory4.formatError(this.getDataAccessName(), "The '{0}' connection is not opened", new Object[]{this.getDataAccessName() + "(internal)"});
         }
      }
   }

   /**
    * Batch calls go to the root's BatchManager, which is created on first use.
    */
   @Override
   public void addBatch(IDataStatement statement, SqlParser parser) throws Exception {
      this.getBatchManager().addBatch(statement, parser);
   }

   @Override
   public void addBatch(IDataStatement statement, SqlParser parser, QueryParameterCollection parameters) throws Exception {
      this.getBatchManager().addBatch(statement, parser, parameters);
   }

   @Override
   public void clearBatch() throws Exception {
      this.getBatchManager().clearBatch();
   }

   @Override
   public int[] executeBatch() throws Exception {
      return this.getBatchManager().executeBatch();
   }

   @Override
   public int getBatchAffectedRows(int index) {
      return this.getBatchManager().getBatchAffectedRows(index);
   }

   @Override
   public Exception getBatchError(int index) {
      return this.getBatchManager().getBatchError(index);
   }

   @Override
   public int getBatchCount() {
      return this.getBatchManager().getBatchCount();
   }

   @Override
   public void setContextVariable(String name, String value) {
   }

   /**
    * Returns the root's connection, or null when it is not open.
    */
   public Connection getJdbcConnection() {
      JdbcDataAccess parentAccess = this.getParent();
      return parentAccess != null ? parentAccess.getJdbcConnection() : this.jdbcConnection;
   }

   public DriverLoader getDriver() {
      JdbcDataAccess parentAccess = this.getParent();
      return parentAccess != null ? parentAccess.getDriver() : this.driver;
   }

   /**
    * Tests DDL bits one at a time, lowest first, clearing each after its check. For 5, CREATE is
    * checked and then DROP, and the result is true only if both keywords are in the list. The loop
    * stops at the first missing keyword. Any bit above 4, such as 8, makes the result false. A
    * null list means everything is supported, and 0 gives true.
    */
   public boolean supportsDdl(int operations) {
      JdbcDataAccess parentAccess = this.getParent();
      if (parentAccess != null) {
         return parentAccess.supportsDdl(operations);
      }

      ParseSettings settings = this.getSchemaModel();
      if (settings.excludedColumns == null) {
         return true;
      }

      boolean supported = true;

      while(supported && operations > 0) {
         if ((operations & 1) > 0) {
            supported = StringUtils3.indexOfIgnoreCase(settings.excludedColumns, "CREATE") > -1;
            operations &= ~1;
         } else if ((operations & 2) > 0) {
            supported = StringUtils3.indexOfIgnoreCase(settings.excludedColumns, "ALTER") > -1;
            operations &= ~2;
         } else if ((operations & 4) > 0) {
            supported = StringUtils3.indexOfIgnoreCase(settings.excludedColumns, "DROP") > -1;
            operations &= ~4;
         } else {
            supported = false;
         }
      }

      return supported;
   }

   /**
    * Uses the same bit walk as supportsDdl for DML: 1 INSERT, 2 UPDATE, 4 DELETE, 8 BULKUPSERT and
    * 16 MERGE. The first missing keyword ends the loop with false.
    */
   public boolean supportsDml(int operations) {
      JdbcDataAccess parentAccess = this.getParent();
      if (parentAccess != null) {
         return parentAccess.supportsDml(operations);
      }

      ParseSettings settings = this.getSchemaModel();
      if (settings.excludedColumns == null) {
         return true;
      }

      boolean supported = true;

      while(supported && operations > 0) {
         if ((operations & 1) > 0) {
            supported = StringUtils3.indexOfIgnoreCase(settings.excludedColumns, "INSERT") > -1;
            operations &= ~1;
         } else if ((operations & 2) > 0) {
            supported = StringUtils3.indexOfIgnoreCase(settings.excludedColumns, "UPDATE") > -1;
            operations &= ~2;
         } else if ((operations & 4) > 0) {
            supported = StringUtils3.indexOfIgnoreCase(settings.excludedColumns, "DELETE") > -1;
            operations &= ~4;
         } else if ((operations & 8) > 0) {
            supported = StringUtils3.indexOfIgnoreCase(settings.excludedColumns, "BULKUPSERT") > -1;
            operations &= ~8;
         } else if ((operations & 16) > 0) {
            supported = StringUtils3.indexOfIgnoreCase(settings.excludedColumns, "MERGE") > -1;
            operations &= ~16;
         } else {
            supported = false;
         }
      }

      return supported;
   }

   /**
    * Shortens the table name to maxNameLength through shortenName. The table is rebuilt with its
    * alias, joins, query, table-valued function, cross apply and pivot. A non-positive limit, or a
    * name within it, returns the same table object.
    */
   public SqlTable truncateTableName(SqlTable table, boolean temporary) {
      String name = table.getName();
      if (this.maxNameLength > 0 && name.length() > this.maxNameLength) {
         String shortName = shortenName(name, this.maxNameLength);
         return table.hasAlias() ? SqlTable.createBuilder(table.getCatalog(), table.getSchema(), shortName).setAlias(table.getAlias()).setJoin(table.getJoin()).setNestedJoin(table.getNestedJoin()).setQuery(table.getQuery()).setTableValueFunction(table.getTableValueFunction()).setCrossApply(table.getCrossApply()).setPivot(table.getPivot()).build() : SqlTable.createBuilder(table.getCatalog(), table.getSchema(), shortName).setAlias(null).setJoin(table.getJoin()).setNestedJoin(table.getNestedJoin()).setQuery(table.getQuery()).setTableValueFunction(table.getTableValueFunction()).setCrossApply(table.getCrossApply()).setPivot(table.getPivot()).build();
      } else {
         return table;
      }
   }

   /**
    * The base cannot merge, so merge-based write paths need a subclass or parent that implements
    * this.
    */
   public void mergeTables(SqlTable source, SqlTable target, WriteOptions options) throws Exception {
      JdbcDataAccess parentAccess = this.getParent();
      if (parentAccess != null) {
         parentAccess.mergeTables(source, target, options);
      } else {
         throw new MergeNotSupportedException(ErrorFactory4.formatMessage("The merge operation is not supported in {0} data base.", new Object[]{this.getDataAccessName()}));
      }
   }

   public void mergeTablesWithColumns(SqlTable source, SqlTable target, ColumnInfo[] sourceColumns, ColumnInfo[] targetColumns, WriteOptions options) throws Exception {
      JdbcDataAccess parentAccess = this.getParent();
      if (parentAccess != null) {
         parentAccess.mergeTablesWithColumns(source, target, sourceColumns, targetColumns, options);
      } else {
         throw new MergeNotSupportedException(ErrorFactory4.formatMessage("The merge operation is not supported in {0} data base.", new Object[]{this.getDataAccessName()}));
      }
   }

   public void mergeInsertedRows(SqlTable source, SqlTable target, WriteOptions options) throws Exception {
      JdbcDataAccess parentAccess = this.getParent();
      if (parentAccess != null) {
         parentAccess.mergeInsertedRows(source, target, options);
      } else {
         throw new MergeNotSupportedException(ErrorFactory4.formatMessage("The merge operation is not supported in {0} data base.", new Object[]{this.getDataAccessName()}));
      }
   }

   /**
    * Builds DROP TABLE [IF EXISTS] name with the driver's dialect and runs it through runQuery,
    * which closes the statement. Errors are wrapped with the table name.
    */
   public void dropTable(SqlTable table, boolean ifExists) throws Exception {
      String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + this.buildTableName(table);
      SqlDropStatement dropStatement = new SqlDropStatement(new SqlTokenizer(sql), this.driver.getDialect());
      SQLQuery query = new SQLQuery(new SqlParser(dropStatement), 1);

      try {
         this.runQuery(query, null, 0);
      } catch (Exception ex) {
         throw new ConnectorException("[CDC Destination]", "Failed to drop table '" + this.buildTableName(table) + "', error: " + StringUtils3.getMessage(ex), ex);
      }
   }

   /**
    * Keyword placed after CREATE for temporary tables; subclasses can override it.
    */
   public String getTempKeyword(boolean temporary) throws Exception {
      return "TEMPORARY";
   }

   /**
    * Creates a table from a select as CREATE <keyword> TABLE name AS (select). For a non-temporary
    * table the keyword is empty. A temporary table t built from SELECT 1 gives CREATE TEMPORARY
    * TABLE t AS (SELECT 1).
    */
   public void createTempTable(SqlTable table, String selectSql, String keyColumns, boolean temporary) throws Exception {
      String tableName = this.buildTableName(table);
      String keyword = temporary ? this.getTempKeyword(true) : "";
      String sql = "CREATE " + keyword + " TABLE " + tableName + " AS (" + selectSql + ")";

      try {
         this.runQuery(new SQLQuery(new SqlParser(sql, null, StatementType.UNKNOWN), 1), null, 0);
      } catch (Exception ex) {
         throw new ConnectorException("[CDC Destination]", "Failed to create the temp table, table: '" + tableName + "', error: " + StringUtils3.getMessage(ex), ex);
      }
   }

   /**
    * Builds an UPDATE ... FROM that sets one column to true on rows matching a source. With table
    * T, column D and keys k1 and k2 it yields UPDATE T SET D = true FROM (source) DR WHERE T.k1 =
    * DR.k1 AND T.k2 = DR.k2. Here true is convertValue's form of Boolean true, and the source may
    * be a select or a table name.
    */
   public String buildUpdateFromSql(SqlTable table, String column, String sourceSql, ArrayList<String> keyColumns) throws Exception {
      String tableName = this.buildTableName(table);
      StringBuilder builder = (new StringBuilder()).append("UPDATE ").append(tableName).append(" SET ").append(column).append(" = ").append(this.convertValue(Boolean.valueOf(true), 16, 0)).append(" FROM (").append(sourceSql).append(") DR WHERE ");

      for(int i = 0; i < keyColumns.size(); ++i) {
         String keyColumn = keyColumns.get(i);
         if (i > 0) {
            builder.append(" AND ");
         }

         builder.append(tableName).append(".").append(keyColumn).append(" = DR.").append(keyColumn);
      }

      return builder.toString();
   }

   /**
    * Hook for materialising key rows into a table. The base returns null, so callers embed the
    * select directly in the update.
    */
   public SqlTable createTempKeyTable(SqlTable table, String selectSql, ArrayList<String> keyColumns) throws Exception {
      return null;
   }

   /**
    * Derives a numeric suffix from the hash of catalog_schema_table, with the sign removed; a null
    * part contributes the text null. The same target always gets the same name, so the merge
    * helpers drop any table of that name before creating it.
    */
   public String generateTempName(String catalog, String schema, String table) {
      int hashCode = (catalog + "_" + schema + "_" + table).hashCode();
      return "" + (hashCode > 0 ? hashCode : -hashCode);
   }

   /**
    * Keeps the newest version of each key and merges it into the target. Keys come from
    * options.columnNames when options.lineNumber is 1 and names are given, and otherwise from the
    * target's key columns. For columns id, name and ver, with version ver and key id, the staged
    * select is SELECT B.id, B.name FROM (SELECT MAX(ver) ver FROM src GROUP BY id) A INNER JOIN
    * src B ON A.ver = B.ver, with names quoted by quoteName.
    */
   public void mergeNewestRows(SqlTable sourceTable, ColumnInfo[] columns, String versionColumn, SqlTable targetTable, WriteOptions options) throws Exception {
      StringBuilder keyColumns = new StringBuilder();
      if (options.lineNumber == 1 && options.columnNames != null) {
         for(String columnName : options.columnNames) {
            if (keyColumns.length() > 0) {
               keyColumns.append(", ");
            }

            keyColumns.append(this.quoteName(columnName));
         }
      } else {
         for(ColumnInfo info : this.getColumns(targetTable.getCatalog(), targetTable.getSchema(), targetTable.getName(), null)) {
            if (info.getIsKey()) {
               if (keyColumns.length() > 0) {
                  keyColumns.append(", ");
               }

               keyColumns.append(this.quoteName(info.getColumnName()));
            }
         }
      }

      String sourceName = this.buildTableName(sourceTable);
      String quotedVersion = this.quoteName(versionColumn);
      StringBuilder newestRows = (new StringBuilder()).append("SELECT MAX(").append(quotedVersion).append(") ").append(quotedVersion).append(" FROM ").append(sourceName).append(" GROUP BY ").append(keyColumns.toString());
      StringBuilder selectSql = new StringBuilder();
      selectSql.append("SELECT ");

      for(int i = 0; i < columns.length; ++i) {
         // The version column is left out of the select. A comma is added only after the first
         // selected column.
         if (!columns[i].getColumnName().equals(versionColumn)) {
            if (selectSql.length() > "SELECT ".length()) {
               selectSql.append(", ");
            }

            selectSql.append("B.").append(this.quoteName(columns[i].getColumnName()));
         }
      }

      selectSql.append(" FROM (").append(newestRows).append(") A INNER JOIN ").append(sourceName).append(" B ON A.").append(quotedVersion).append(" = B.").append(quotedVersion);
      // The staging table is dropped first in case an earlier run left it. It is dropped again
      // after the merge whatever the outcome, and errors from that final drop are ignored.
      String tempName = "t_temp_all_rows_" + this.generateTempName(targetTable.getCatalog(), targetTable.getSchema(), targetTable.getName());
      SqlTable tempTable = SqlTable.createBuilder(targetTable.getCatalog(), targetTable.getSchema(), tempName).build();
      this.dropTable(tempTable, true);
      this.createTempTable(tempTable, selectSql.toString(), keyColumns.toString(), options.useTempTable);

      try {
         this.mergeTables(tempTable, targetTable, options);
      } catch (Exception ex) {
         throw new ConnectorException("[CDC Destination]", "Failed to merge table rows, error: " + StringUtils3.getMessage(ex), ex);
      } finally {
         try {
            this.dropTable(tempTable, true);
         } catch (Exception ignored) {
         }
      }
   }

   /**
    * Works like mergeNewestRows, but the newest version per key is taken only among rows whose
    * deleted-flag column equals convertValue's false. The staging table name is also passed
    * through truncateTableName.
    */
   public void mergeInsertOrUpdate(SqlTable sourceTable, ColumnInfo[] columns, String versionColumn, SqlTable targetTable, WriteOptions options) throws Exception {
      StringBuilder keyColumns = new StringBuilder();
      if (options.lineNumber == 1 && options.columnNames != null) {
         for(String columnName : options.columnNames) {
            if (keyColumns.length() > 0) {
               keyColumns.append(", ");
            }

            keyColumns.append(this.quoteName(columnName));
         }
      } else {
         for(ColumnInfo info : this.getColumns(targetTable.getCatalog(), targetTable.getSchema(), targetTable.getName(), null)) {
            if (info.getIsKey()) {
               if (keyColumns.length() > 0) {
                  keyColumns.append(", ");
               }

               keyColumns.append(this.quoteName(info.getColumnName()));
            }
         }
      }

      String sourceName = this.buildTableName(sourceTable);
      String quotedVersion = this.quoteName(versionColumn);
      StringBuilder newestRows = (new StringBuilder()).append("SELECT MAX(").append(quotedVersion).append(") ").append(quotedVersion).append(" FROM ").append(sourceName).append(" S WHERE S.").append(this.quoteName("_cdatasync_deleted")).append(" = ").append(this.convertValue(Boolean.valueOf(false), 16, 0).toString()).append(" GROUP BY ").append(keyColumns.toString());
      StringBuilder selectSql = new StringBuilder();
      selectSql.append("SELECT ");

      for(int i = 0; i < columns.length; ++i) {
         if (!columns[i].getColumnName().equals(versionColumn)) {
            if (selectSql.length() > "SELECT ".length()) {
               selectSql.append(", ");
            }

            selectSql.append("B.").append(this.quoteName(columns[i].getColumnName()));
         }
      }

      selectSql.append(" FROM (").append(newestRows).append(") A INNER JOIN ").append(sourceName).append(" B ON A.").append(quotedVersion).append(" = B.").append(quotedVersion);
      String tempName = "t_temp_insert_update_" + this.generateTempName(targetTable.getCatalog(), targetTable.getSchema(), targetTable.getName());
      // truncateTableName keeps the generated name within maxNameLength.
      SqlTable tempTable = this.truncateTableName(SqlTable.createBuilder(targetTable.getCatalog(), targetTable.getSchema(), tempName).build(), true);
      this.dropTable(tempTable, true);
      this.createTempTable(tempTable, selectSql.toString(), keyColumns.toString(), options.useTempTable);

      try {
         this.mergeTables(tempTable, targetTable, options);
      } catch (Exception ex) {
         throw new ConnectorException("[CDC Destination]", "Failed to merge the insert and update rows, error: " + StringUtils3.getMessage(ex), ex);
      } finally {
         try {
            this.dropTable(tempTable, true);
         } catch (Exception ignored) {
         }
      }
   }

   /**
    * Marks target rows as deleted. The newest row of each key whose deleted flag is true is
    * selected, with all columns. If createTempKeyTable materialises that select, the update reads
    * the resulting table; otherwise it embeds the select. The update sets the target's deleted
    * flag to true for matching keys, and any key table is dropped afterwards.
    */
   public void mergeDeletedRows(SqlTable sourceTable, ColumnInfo[] columns, String versionColumn, SqlTable targetTable, WriteOptions options) throws Exception {
      StringBuilder keyColumns = new StringBuilder();
      // keyNames holds quoted names for the update's join condition, and keyColumns holds the same
      // names comma-joined for GROUP BY.
      ArrayList<String> keyNames = new ArrayList<>();
      if (options.lineNumber == 1 && options.columnNames != null) {
         for(String columnName : options.columnNames) {
            if (keyColumns.length() > 0) {
               keyColumns.append(", ");
            }

            keyColumns.append(this.quoteName(columnName));
            keyNames.add(this.quoteName(columnName));
         }
      } else {
         for(ColumnInfo info : this.getColumns(targetTable.getCatalog(), targetTable.getSchema(), targetTable.getName(), null)) {
            if (info.getIsKey()) {
               if (keyColumns.length() > 0) {
                  keyColumns.append(", ");
               }

               keyColumns.append(this.quoteName(info.getColumnName()));
               keyNames.add(this.quoteName(info.getColumnName()));
            }
         }
      }

      String sourceName = this.buildTableName(sourceTable);
      String quotedVersion = this.quoteName(versionColumn);
      StringBuilder newestRows = (new StringBuilder()).append("SELECT MAX(").append(quotedVersion).append(") ").append(quotedVersion).append(" FROM ").append(sourceName).append(" GROUP BY ").append(keyColumns.toString());
      StringBuilder selectSql = new StringBuilder();
      selectSql.append("SELECT ");

      for(int i = 0; i < columns.length; ++i) {
         if (i > 0) {
            selectSql.append(", ");
         }

         selectSql.append("B.").append(this.quoteName(columns[i].getColumnName()));
      }

      String deletedColumn = this.quoteName("_cdatasync_deleted");
      selectSql.append(" FROM (").append(newestRows).append(") A INNER JOIN ").append(sourceName).append(" B ON A.").append(quotedVersion).append(" = B.").append(quotedVersion).append(" AND B.").append(deletedColumn).append(" = ").append(this.convertValue(Boolean.valueOf(true), 16, 0).toString());
      SqlTable keyTable = this.createTempKeyTable(targetTable, selectSql.toString(), keyNames);
      if (keyTable != null) {
         keyTable = this.truncateTableName(keyTable, true);
      }

      String updateSql = this.buildUpdateFromSql(targetTable, deletedColumn, keyTable != null ? this.buildTableName(keyTable) : selectSql.toString(), keyNames);

      try {
         this.runQuery(new SQLQuery(new SqlParser(updateSql, null, StatementType.UNKNOWN), 1), null, 0);
      } catch (Exception ex) {
         throw new ConnectorException("[CDC Destination]", "Failed to merge the delete rows, error: " + StringUtils3.getMessage(ex), ex);
      } finally {
         try {
            if (keyTable != null) {
               this.dropTable(keyTable, true);
            }
         } catch (Exception ignored) {
         }
      }
   }

   /**
    * Copies every source row whose deleted flag is false into a staging table built with the
    * driver's dialect, then merges it into the target. No newest-version selection is done here.
    */
   public void mergeAllRows(SqlTable sourceTable, SqlTable targetTable, WriteOptions options) throws Exception {
      SqlSelectStatement select = new SqlSelectStatement(this.driver.getDialect());
      SqlCollection columns = new SqlCollection();
      columns.add(new SqlWildcardColumn());
      select.setColumns(columns);
      select.setTable(sourceTable);
      select.setCriteria(new SqlCriteria(new SqlGeneralColumn("_cdatasync_deleted"), ComparisonType.EQUAL, new SqlValueExpression(SqlValueType.BOOLEAN, StringUtils3.asString(this.convertValue(Boolean.valueOf(false), 16, 0)))));
      SqlBuilder builder = SqlBuilder.createBuilder(this.driver.getDialect());
      builder.setStatement(select);
      String selectSql = builder.build();
      StringBuilder keyColumns = new StringBuilder();
      if (options.lineNumber == 1 && options.columnNames != null) {
         for(String columnName : options.columnNames) {
            if (keyColumns.length() > 0) {
               keyColumns.append(", ");
            }

            keyColumns.append(this.quoteName(columnName));
         }
      } else {
         for(ColumnInfo info : this.getColumns(targetTable.getCatalog(), targetTable.getSchema(), targetTable.getName(), null)) {
            if (info.getIsKey()) {
               if (keyColumns.length() > 0) {
                  keyColumns.append(", ");
               }

               keyColumns.append(this.quoteName(info.getColumnName()));
            }
         }
      }

      String tempName = "t_temp_insert_update_" + this.generateTempName(targetTable.getCatalog(), targetTable.getSchema(), targetTable.getName());
      SqlTable tempTable = this.truncateTableName(SqlTable.createBuilder(targetTable.getCatalog(), targetTable.getSchema(), tempName).build(), true);
      this.dropTable(tempTable, true);
      this.createTempTable(tempTable, selectSql, keyColumns.toString(), options.useTempTable);

      try {
         this.mergeTables(tempTable, targetTable, options);
      } catch (Exception ex) {
         throw new ConnectorException("[CDC Destination]", "Failed to merge the insert and update rows, error: " + StringUtils3.getMessage(ex), ex);
      } finally {
         try {
            this.dropTable(tempTable, true);
         } catch (Exception ignored) {
         }
      }
   }

   /**
    * Selects the key columns of source rows flagged deleted and sets the target's deleted flag on
    * rows with those keys. It goes through a key table when createTempKeyTable provides one.
    */
   public void deleteMissingRows(SqlTable sourceTable, SqlTable targetTable, WriteOptions options) throws Exception {
      ColumnInfo[] targetColumns = this.getColumns(targetTable.getCatalog(), targetTable.getSchema(), targetTable.getName(), null);
      SqlCollection keyColumns = new SqlCollection();
      ArrayList<String> keyNames = new ArrayList<>();
      if (options.lineNumber == 1 && options.columnNames != null) {
         for(String columnName : options.columnNames) {
            // Key columns go into the select unquoted, while keyNames are quoted by quoteName for
            // the update text.
            keyColumns.add(new SqlGeneralColumn(columnName));
            keyNames.add(this.quoteName(columnName));
         }
      } else {
         for(ColumnInfo info : targetColumns) {
            if (info.getIsKey()) {
               keyColumns.add(new SqlGeneralColumn(info.getColumnName()));
               keyNames.add(this.quoteName(info.getColumnName()));
            }
         }
      }

      SqlSelectStatement select = new SqlSelectStatement(this.driver.getDialect());
      select.setColumns(keyColumns);
      select.setTable(sourceTable);
      select.setCriteria(new SqlCriteria(new SqlGeneralColumn("_cdatasync_deleted"), ComparisonType.EQUAL, new SqlValueExpression(SqlValueType.BOOLEAN, StringUtils3.asString(this.convertValue(Boolean.valueOf(true), 16, 0)))));
      SqlBuilder builder = SqlBuilder.createBuilder(this.driver.getDialect());
      builder.setStatement(select);
      String selectSql = builder.build();
      SqlTable keyTable = this.createTempKeyTable(targetTable, selectSql, keyNames);
      if (keyTable != null) {
         keyTable = this.truncateTableName(keyTable, true);
      }

      String updateSql = this.buildUpdateFromSql(targetTable, "_cdatasync_deleted", keyTable != null ? this.buildTableName(keyTable) : selectSql, keyNames);

      try {
         this.runQuery(new SQLQuery(new SqlParser(updateSql, null, StatementType.UNKNOWN), 1), null, 0);
      } catch (Exception ex) {
         throw new ConnectorException("[CDC Destination]", "Failed to merge the delete rows, error: " + StringUtils3.getMessage(ex), ex);
      } finally {
         try {
            if (keyTable != null) {
               this.dropTable(keyTable, true);
            }
         } catch (Exception ignored) {
         }
      }
   }

   /**
    * Without a parent, creating a staging table from another table is not supported.
    */
   public SqlTable createTempTableFrom(SqlTable source, SqlTable target, boolean temporary, WriteOptions options) throws Exception {
      JdbcDataAccess parentAccess = this.getParent();
      if (parentAccess != null) {
         return parentAccess.createTempTableFrom(source, target, temporary, options);
      } else {
         throw new MergeNotSupportedException(ErrorFactory4.formatMessage("The create temp table operation is not supported in {0} data base.", new Object[]{this.getDataAccessName()}));
      }
   }

   /**
    * Upsert statements are not supported without a parent; setUpsertParameters below follows the
    * same rule.
    */
   public PreparedStatement prepareUpsertStatement(SqlTable table, ColumnInfo[] columns, Integer[] mapping) throws Exception {
      JdbcDataAccess parentAccess = this.getParent();
      if (parentAccess != null) {
         return parentAccess.prepareUpsertStatement(table, columns, mapping);
      } else {
         throw new MergeNotSupportedException(ErrorFactory4.formatMessage("'{0}' operation is not supported in '{1}' database.", new Object[]{"Prepare Upsert Statement", this.getDataAccessName()}));
      }
   }

   public void setUpsertParameters(PreparedStatement statement, Object[] values) throws Exception {
      JdbcDataAccess parentAccess = this.getParent();
      if (parentAccess != null) {
         parentAccess.setUpsertParameters(statement, values);
      } else {
         throw new MergeNotSupportedException(ErrorFactory4.formatMessage("'{0}' operation is not supported in '{1}' database.", new Object[]{"Set Upsert Statement Parameters", this.getDataAccessName()}));
      }
   }

   /**
    * Turns a parsed statement into driver SQL. The query modifier edits the statement, SqlBuilder
    * rebuilds the text, and the text is parsed again with the builder's dialect processor so
    * driver.buildSql produces the final form.
    */
   public String modifyStatement(SqlStatement statement) throws Exception {
      JdbcDataAccess parentAccess = this.getParent();
      if (parentAccess != null) {
         return parentAccess.modifyStatement(statement);
      } else {
         SqlParser parser = new SqlParser(statement);
         if (this.queryModifier != null) {
            this.queryModifier.modify(parser);
         }

         SqlBuilder builder = SqlBuilder.createBuilder();
         // A clone is changed, so the shared rebuildOptions used by buildTableName and quoteName
         // keep their own LIMIT and OFFSET settings.
         RebuildOptions options = this.rebuildOptions.clone();
         options.setUseLimit(true);
         options.setUseOffset(true);
         builder.setBuildOptions(options);
         builder.setStatement(parser.getStatement());
         String sql = builder.build();
         return this.driver.buildSql(SqlParser.Parse(sql, builder.GetDialectProcessor()));
      }
   }

   /**
    * Per-table hook with no base behaviour.
    */
   public void onTable(SqlTable table) throws ConnectorException {
   }

   /**
    * Logs through the root, with a prefix naming this data access and a category tagged with the
    * connection id.
    */
   public void logMessage(String message, int level) {
      JdbcDataAccess parentAccess = this.getParent();
      if (parentAccess != null) {
         parentAccess.logMessage(message, level);
      } else {
         this.logWithModule(level, LogCategory.REAL_DB.withConnId(this.getConnectionId()), "[RealDB:" + this.getDataAccessName() + "]" + message, new Object[0]);
      }
   }

   public void log2(int level, String message, Object... arguments) {
      JdbcDataAccess parentAccess = this.getParent();
      if (parentAccess != null) {
         parentAccess.log2(level, message, arguments);
      } else {
         this.logWithModule(level, LogCategory.REAL_DB.withConnId(this.getConnectionId()), "[RealDB:" + this.getDataAccessName() + "]" + message, arguments);
      }
   }

   /**
    * Messages are dropped silently when there is no data connection or no logger.
    */
   public void logWithModule(int level, ILogModule module, String message, Object... arguments) {
      JdbcDataAccess parentAccess = this.getParent();
      if (parentAccess != null) {
         parentAccess.logWithModule(level, module, message, arguments);
      } else if (this.dataConnection != null && this.dataConnection.getLogger() != null) {
         this.dataConnection.getLogger().log(level, module, message, arguments);
      }
   }

   /**
    * Table locking needs a parent or a subclass that supports it.
    */
   public void lockTables(List<SqlTable> tables, int mode) throws Exception {
      JdbcDataAccess parentAccess = this.getParent();
      if (parentAccess != null) {
         parentAccess.lockTables(tables, mode);
      } else {
         throw new MergeNotSupportedException("Locking tables is not supported.");
      }
   }

   public void unlockTables() throws Exception {
      JdbcDataAccess parentAccess = this.getParent();
      if (parentAccess != null) {
         parentAccess.unlockTables();
      } else {
         throw new MergeNotSupportedException("Unlocking tables is not supported.");
      }
   }

   /**
    * Returns the primary key column names of one table. When no table is named, it returns an
    * empty list without touching the connection.
    */
   List<String> getPrimaryKeyNames(String catalog, String schema, String table) throws Exception {
      this.logMessage(StringUtils3.format("Invoking GetPrimaryKeysInternal({0}, {1}, {2})", new String[]{catalog, schema, table}), 5);
      List<String> keys = new ArrayList<>();
      if (StringUtils3.isNullOrEmpty(table)) {
         return keys;
      } else {
         this.ensureConnected();
         return this.readPrimaryKeyNames(new ResultSetReader(this.jdbcConnection.getMetaData().getPrimaryKeys(catalog, schema, table)), catalog, schema, table);
      }
   }

   /**
    * Runs one SQL text with the default timeout and returns a reader that owns both the prepared
    * statement and its result set; callers close the reader. The SQL is parsed only to find its
    * table for checkConnection.
    */
   public ResultSetReader executeSimpleQuery(String sql, QueryParameterCollection parameters) throws Exception {
      JdbcDataAccess parentAccess = this.getParent();
      if (parentAccess != null) {
         return parentAccess.executeSimpleQuery(sql, parameters);
      } else {
         SqlParser parser = SqlParser.Parse(sql);
         SqlTable table = null;
         if (parser.getStatement() != null) {
            table = parser.getStatement().getTable();
         }

         this.checkConnection(table);
         PreparedStatement statement = this.jdbcConnection.prepareStatement(sql);
         this.setStatementTimeout(statement, this.defaultTimeout);
         if (parameters != null && parameters.size() > 0) {
            for(int i = 0; i < parameters.size(); ++i) {
               this.bindQueryParameter(statement, parameters.get(i), i + 1);
            }
         }

         this.logMessage("Invoking executeSimpleQuery. SQL: " + sql, 5);
         ResultSet resultSet = statement.executeQuery();
         return new ResultSetReader(statement, resultSet);
      }
   }

   /**
    * Reads one table type per call; getTables merges the two lists.
    */
   protected TableInfo[] getTablesInternal(String catalog, String schema, String table, boolean isTable) throws Exception {
      return this.readTables(new ResultSetReader(this.jdbcConnection.getMetaData().getTables(catalog, schema, table, new String[]{isTable ? "TABLE" : "VIEW"})), catalog, schema, isTable);
   }

   /**
    * Returns the entries of first followed by those of second, so two tables and one view give
    * three entries with the tables first.
    */
   protected TableInfo[] concatTables(TableInfo[] first, TableInfo[] second) {
      TableInfo[] result = new TableInfo[first.length + second.length];

      for(int i = 0; i < first.length; ++i) {
         result[i] = first[i];
      }

      for(int i = 0; i < second.length; ++i) {
         result[first.length + i] = second[i];
      }

      return result;
   }

   /**
    * Reads the 0-based column index at JDBC position index + 1, choosing the getter by type.
    * LONGVARBINARY is read as a stream, LONGVARCHAR and CLOB as a Clob, and LONGNVARCHAR and NCLOB
    * as an NClob. TIME is read as text, passed through ColumnUtils.normalizeOffset and parsed into
    * a TimeValue2, so a null column stays null. Other types use getObject.
    */
   protected Object readResultValue(ResultSet resultSet, int index, int dataType) throws Exception {
      Object value;
      if (dataType == Types.LONGVARBINARY) {
         value = resultSet.getBinaryStream(index + 1);
      } else if (dataType == Types.LONGVARCHAR) {
         value = resultSet.getClob(index + 1);
      } else if (dataType == Types.CLOB) {
         value = resultSet.getClob(index + 1);
      } else if (dataType == Types.LONGNVARCHAR || dataType == Types.NCLOB) {
         value = resultSet.getNClob(index + 1);
      } else if (dataType == Types.DATE) {
         value = resultSet.getDate(index + 1);
      } else if (dataType == Types.TIME) {
         String text = ColumnUtils.normalizeOffset(resultSet.getString(index + 1));
         value = text == null ? null : TimeValue2.parse(text);
      } else if (dataType == Types.TIMESTAMP) {
         value = resultSet.getTimestamp(index + 1);
      } else if (dataType == Types.VARCHAR) {
         value = resultSet.getString(index + 1);
      } else {
         value = resultSet.getObject(index + 1);
      }

      return value;
   }

   /**
    * Takes the driver's base options and applies the lower-case and upper-case identifier flags
    * from the connection properties, both false by default.
    */
   public RebuildOptions createRebuildOptions() throws Exception {
      JdbcDataAccess parentAccess = this.getParent();
      if (parentAccess != null) {
         return parentAccess.createRebuildOptions();
      } else {
         RebuildOptions options = this.driver.createRebuildOptions();
         options.setStoresLowercaseIdentifiers(StringUtils3.parseBoolean(this.getConnectionProperty("storeslowercaseidentifiers"), false));
         options.setStoresUpperCaseIdentifiers(StringUtils3.parseBoolean(this.getConnectionProperty("storesuppercaseidentifiers"), false));
         return options;
      }
   }

   /**
    * Cuts value to maxLength characters and sets truncated[0] to true when it does. The flag is
    * never cleared, so callers must start it as false. For abcdef with limit 4 the result is abcd.
    */
   public String truncateString(String value, int maxLength, boolean[] truncated) {
      JdbcDataAccess parentAccess = this.getParent();
      if (parentAccess != null) {
         return parentAccess.truncateString(value, maxLength, truncated);
      } else if (value.length() > maxLength) {
         truncated[0] = true;
         return value.substring(0, maxLength);
      } else {
         return value;
      }
   }

   /**
    * Builds column descriptions for a result set. A column's table comes from the parsed statement
    * only when its column count equals the result's, since only then do positions line up;
    * otherwise it comes from driver metadata, with null shown as empty text. Columns typed
    * uniqueidentifier or UUID get code 66647 and type name UUID. Ordinals are 0-based and the key
    * flag is always false. Any nullability other than columnNoNulls (0), including unknown, counts
    * as nullable.
    */
   protected List<MetaInfo> readResultMetaInfo(ResultSet resultSet, SqlStatement statement) throws Exception {
      List<MetaInfo> metaInfos = new ArrayList<>();
      ResultSetMetaData metaData = resultSet.getMetaData();
      int columnCount = resultSet.getMetaData().getColumnCount();

      for(int i = 0; i < columnCount; ++i) {
         int column = i + 1;
         String catalog = null;

         try {
            // A driver that throws for catalog names leaves catalog null instead of failing the
            // whole description.
            catalog = metaData.getCatalogName(column);
         } catch (Throwable ignored) {
         }

         String schema = metaData.getSchemaName(column);
         String tableName = null;
         String tableAlias = null;
         if (statement != null && statement.getColumns() != null && statement.getColumns().size() == columnCount) {
            SqlTable table = getColumnTable(statement, i);
            if (table != null) {
               tableName = table.getName();
               tableAlias = table.getAlias();
            }
         }

         if (tableName == null) {
            tableName = metaData.getTableName(column) == null ? "" : metaData.getTableName(column);
            tableAlias = tableName;
         }

         String columnLabel = metaData.getColumnLabel(column);
         boolean isKey = false;
         int dataType = this.mapJdbcType(metaData.getColumnType(column));
         String typeName = metaData.getColumnTypeName(column);
         if (StringUtils3.equalsIgnoreCase("uniqueidentifier", metaData.getColumnTypeName(column)) || StringUtils3.equalsIgnoreCase("UUID", metaData.getColumnTypeName(column))) {
            typeName = "UUID";
            dataType = 66647;
         }

         List<String> extendedProperties = new ArrayList<>();
         extendedProperties.add("SystemDataType");
         extendedProperties.add(typeName);
         if (dataType == Types.TIMESTAMP && this.isLocalDateTimeType(typeName)) {
            extendedProperties.add("IsLocalDateTime");
            extendedProperties.add("true");
         }

         extendedProperties.add("RealDbExtendDataType");
         extendedProperties.add(this.passThroughType(typeName, dataType) + "");
         metaInfos.add(new MetaInfo(column - 1, catalog, schema, tableName, tableAlias, columnLabel, columnLabel, dataType, 0, metaData.getColumnDisplaySize(column), metaData.getPrecision(column), metaData.getScale(column), false, false, false, metaData.isNullable(column) != 0, metaData.isReadOnly(column), isKey, metaData.isAutoIncrement(column), null, null, extendedProperties));
      }

      return metaInfos;
   }

   /**
    * Rebuilds the SQL text for execution. A parser without a statement has its original text split
    * into separate statements. Each statement is rebuilt by modifyStatement, and the pieces are
    * joined with semicolons. For command type 4 only the procedure's qualified name is kept,
    * rendered by buildTableName. Text that failed to parse, or parsed with no statement, is kept
    * verbatim. Stored-procedure statements are wrapped in braces unless proceduresAsStatements is
    * set.
    */
   protected String resolveSqlText(SQLQuery query) throws Exception {
      StringBuilder builder = new StringBuilder();
      SqlParser parser = query.getQuery();
      SqlParser[] parsers;
      if (parser.getStatement() != null) {
         parsers = new SqlParser[]{parser};
      } else {
         parsers = SqlParser.ParseAll(parser.getOriginal());
      }

      this.logMessage("Invoking resolveSQLText. SQL: " + parser.getOriginal(), 5);

      for(int i = 0; i < parsers.length; ++i) {
         String sql;
         if (query.getCommandType() == 4) {
            String original = parsers[i].getOriginal();
            SqlTable table = SqlParser.parseTableName(new SqlTokenizer(original));
            sql = this.buildTableName(SqlTable.createBuilder(table.getCatalog(), table.getSchema(), table.getName()).build());
         } else if (parsers[i].getFailedParseException() == null) {
            if (parsers[i].getStatement() != null) {
               sql = this.modifyStatement(parsers[i].getStatement());
               if (parsers[i].IsStoredProcedure() && !this.getSchemaModel().proceduresAsStatements) {
                  sql = "{" + sql + "}";
               }
            } else {
               sql = parsers[i].getOriginal();
            }
         } else {
            sql = parsers[i].getOriginal();
         }

         if (i != 0) {
            builder.append(";");
         }

         builder.append(sql);
      }

      this.logMessage("Success build query string. SQL:" + builder.toString(), 5);
      return builder.toString();
   }

   /**
    * Trims and upper-cases the identifier when the rules store upper-case identifiers, or else
    * trims and lower-cases it when they store lower-case ones. Upper case wins if both are set.
    * With neither set, the identifier is returned untrimmed.
    */
   public String normalizeIdentifier(String identifier) {
      JdbcDataAccess parentAccess = this.getParent();
      if (parentAccess != null) {
         return parentAccess.normalizeIdentifier(identifier);
      } else {
         if (!StringUtils3.isNullOrEmpty(identifier)) {
            if (this.rebuildOptions.getStoresUpperCaseIdentifiers()) {
               identifier = identifier.trim().toUpperCase();
            } else if (this.rebuildOptions.getStoresLowercaseIdentifiers()) {
               identifier = identifier.trim().toLowerCase();
            }
         }

         return identifier;
      }
   }

   /**
    * Returns null when no data connection is set.
    */
   protected String getConnectionProperty(String name) {
      return this.dataConnection != null ? this.dataConnection.getConnectionProperty(name) : null;
   }

   /**
    * Collects distinct, non-empty catalog names in the order they appear. The reader is closed
    * even when reading fails, and close errors are ignored.
    */
   protected CatalogInfo[] readCatalogs(ResultSetReader reader) throws Exception {
      List<String> catalogs = new ArrayList<>();
      if (reader != null) {
         try {
            while(reader.next()) {
               String catalog = this.readTableCat(reader);
               if (!StringUtils3.isNullOrEmpty(catalog) && !catalogs.contains(catalog)) {
                  this.logMessage(StringUtils3.format("CatalogInfo Catalog:{0}", new String[]{catalog}), 5);
                  catalogs.add(catalog);
               }
            }
         } finally {
            try {
               reader.close();
            } catch (Exception ignored) {
            }
         }
      }

      this.logMessage("Success getCatalogs. CatalogCount:" + catalogs.size(), 5);
      return CatalogInfo.build(catalogs.toArray(new String[catalogs.size()]));
   }

   /**
    * Keeps the first of any rows with the same catalog and schema, compared case-insensitively.
    * Rows that readSchemaInfo rejects with null are skipped.
    */
   protected SchemaInfo[] readSchemas(ResultSetReader reader, String catalog) throws Exception {
      List<SchemaInfo> schemas = new ArrayList<>();
      if (reader != null) {
         try {
            while(reader.next()) {
               SchemaInfo info = this.readSchemaInfo(reader, catalog);
               if (info != null) {
                  boolean duplicate = false;

                  for(int i = 0; i < schemas.size(); ++i) {
                     SchemaInfo existing = schemas.get(i);
                     if (StringUtils3.equalsIgnoreCase(info.getCatalogName(), existing.getCatalogName()) && StringUtils3.equalsIgnoreCase(info.getSchemaName(), existing.getSchemaName())) {
                        this.logMessage(StringUtils3.format("SchemaInfo Catalog:{0}, Schema:{1}", new String[]{info.getCatalogName(), info.getSchemaName()}), 5);
                        duplicate = true;
                     }
                  }

                  if (!duplicate) {
                     schemas.add(info);
                  }
               }
            }
         } finally {
            try {
               reader.close();
            } catch (Exception ignored) {
            }
         }
      }

      this.logMessage("Success getSchemas. SchemaCount:" + schemas.size(), 5);
      return schemas.toArray(new SchemaInfo[schemas.size()]);
   }

   /**
    * Each row's own catalog and schema, read through the hooks, are passed to readTableInfo in
    * place of the arguments.
    */
   protected TableInfo[] readTables(ResultSetReader reader, String catalog, String schema, boolean isTable) throws Exception {
      this.logMessage(StringUtils3.format("Invoking getTables({0}, {1}, {2})", new String[]{catalog, schema, isTable + ""}), 5);
      List<TableInfo> tables = new ArrayList<>();
      if (reader != null) {
         try {
            while(reader.next()) {
               TableInfo info = this.readTableInfo(reader, this.readTableCat(reader), this.readTableSchem(reader), isTable);
               if (info != null) {
                  this.logMessage(StringUtils3.format("TableInfo Catalog:{0}, Schema:{1}, Name:{2}", new String[]{info.getCatalogName(), info.getSchemaName(), info.getTableName()}), 5);
                  tables.add(info);
               }
            }
         } finally {
            try {
               reader.close();
            } catch (Exception ignored) {
            }
         }
      }

      this.logMessage("Success getTables. tableCount:" + tables.size(), 5);
      return tables.toArray(new TableInfo[tables.size()]);
   }

   /**
    * Passes each row's catalog and schema, but the requested table name, to readColumnInfo, which
    * uses them only as fallbacks.
    */
   protected ColumnInfo[] readColumns(ResultSetReader reader, List<String> primaryKeys, String catalog, String schema, String table) throws Exception {
      List<ColumnInfo> columns = new ArrayList<>();
      if (reader != null) {
         try {
            while(reader.next()) {
               ColumnInfo info = this.readColumnInfo(reader, primaryKeys, this.readTableCat(reader), this.readTableSchem(reader), table);
               if (info != null) {
                  this.logMessage(StringUtils3.format("ColumnInfo Catalog:{0}, Schema:{1}, Name:{2}, TypeName:{3}, TypeCode:{4}, Size:{5}, Precision:{6}, Scale:{7}, IsKey:{8}", new String[]{info.getCatalogName(), info.getSchemaName(), info.getColumnName(), info.getDataTypeName(), info.getDataType() + "", info.getColumnSize() + "", info.getPrecision() + "", info.getScale() + "", info.getIsKey() + ""}), 2);
                  columns.add(info);
               }
            }
         } finally {
            try {
               reader.close();
            } catch (Exception ignored) {
            }
         }
      }

      this.logMessage("Success getColumns. columnCount:" + columns.size(), 5);
      return columns.toArray(new ColumnInfo[columns.size()]);
   }

   /**
    * Keeps every procedure when no name is given, and otherwise only exact, case-insensitive name
    * matches.
    */
   protected SpInfo[] readProcedures(ResultSetReader reader, String catalog, String schema, String procedure) throws Exception {
      List<SpInfo> procedures = new ArrayList<>();
      if (reader != null) {
         try {
            while(reader.next()) {
               SpInfo info = this.readProcedureInfo(reader, this.readProcedureCat(reader), schema);
               if (info != null && (StringUtils3.isNullOrEmpty(procedure) || StringUtils3.equalsIgnoreCase(info.getProcedureName(), procedure))) {
                  this.logMessage(StringUtils3.format("SpInfo Catalog:{0}, Schema:{1}, Name:{2}", new String[]{info.getCatalogName(), info.getSchemaName(), info.getProcedureName()}), 5);
                  procedures.add(info);
               }
            }
         } finally {
            try {
               reader.close();
            } catch (Exception ignored) {
            }
         }
      }

      this.logMessage("Success getProcedures. Count:" + procedures.size(), 5);
      return procedures.toArray(new SpInfo[procedures.size()]);
   }

   /**
    * Builds one parameter entry per getProcedureColumns row through readProcedureParameterInfo.
    * The catalog comes from the readProcedureCat hook.
    */
   protected SpParameterInfo[] readProcedureParameters(ResultSetReader reader, String catalog, String schema, String procedure) throws Exception {
      List<SpParameterInfo> parameters = new ArrayList<>();
      if (reader != null) {
         try {
            while(reader.next()) {
               SpParameterInfo info = this.readProcedureParameterInfo(reader, this.readProcedureCat(reader), schema, procedure);
               if (info != null) {
                  this.logMessage(StringUtils3.format("SpParameterInfo SpName:{0}, Name:{1}, TypeName:{2}, TypeCode:{3}", new String[]{info.getProcedureName(), info.getParameterName(), info.getDataTypeName(), info.getDataType() + ""}), 5);
                  parameters.add(info);
               }
            }
         } finally {
            try {
               reader.close();
            } catch (Exception ignored) {
            }
         }
      }

      this.logMessage("Success getProcedureParameters. Count:" + parameters.size(), 5);
      return parameters.toArray(new SpParameterInfo[parameters.size()]);
   }

   /**
    * Collects primary key entries through readPrimaryKeyInfo and always closes the reader.
    */
   protected PrimaryKeyInfo[] readPrimaryKeys(ResultSetReader reader, String catalog, String schema) throws Exception {
      List<PrimaryKeyInfo> keys = new ArrayList<>();
      if (reader != null) {
         try {
            while(reader.next()) {
               PrimaryKeyInfo info = this.readPrimaryKeyInfo(reader, catalog, schema);
               if (info != null) {
                  this.logMessage(StringUtils3.format("PrimaryKeyInfo Catalog:{0}, Schema:{1}, TableName:{2}, ColumnName: {3}, PKName: {4}, KeySeq: {5}. ", new String[]{info.getCatalogName(), info.getSchemaName(), info.getTableName(), info.getColumnName(), info.getKeyName(), info.getKeySeq() + ""}), 5);
                  keys.add(info);
               }
            }
         } finally {
            try {
               reader.close();
            } catch (Exception ignored) {
            }
         }
      }

      this.logMessage("Success getPrimaryKeysFromResultSet. Count:" + keys.size(), 5);
      return keys.toArray(new PrimaryKeyInfo[keys.size()]);
   }

   /**
    * Collects foreign key entries through readForeignKeyInfo and always closes the reader.
    */
   protected ForeignKeyInfo[] readForeignKeys(ResultSetReader reader, String catalog, String schema) throws Exception {
      List<ForeignKeyInfo> keys = new ArrayList<>();
      if (reader != null) {
         try {
            while(reader.next()) {
               ForeignKeyInfo info = this.readForeignKeyInfo(reader, catalog, schema);
               if (info != null) {
                  this.logMessage(StringUtils3.format("ForeignKeyInfo KeySeq: {0}, PKCatalog: {1}, PKSchema: {2}, PKTable: {3}, PKColumn: {4}, FKCatalog: {5}, FKSchema: {6}, FKTable: {7}, FKColumn: {8}, PKName: {9}, FKName: {10}", new String[]{info.getKeySeq() + "", info.getPkCatalogName(), info.getPkSchemaName(), info.getPkTableName(), info.getPkColumnName(), info.getFkCatalogName(), info.getFkSchemaName(), info.getPkTableName(), info.getFkColumnName(), info.getPkName(), info.getFkName()}), 5);
                  keys.add(info);
               }
            }
         } finally {
            try {
               reader.close();
            } catch (Exception ignored) {
            }
         }
      }

      this.logMessage("Success getPrimaryKeysFromResultSet. Count:" + keys.size(), 5);
      return keys.toArray(new ForeignKeyInfo[keys.size()]);
   }

   /**
    * Unlike the other readers, this one needs a non-null reader. NON_UNIQUE is inverted into the
    * unique flag, and TYPE and ORDINAL_POSITION are copied as the driver reports them.
    */
   protected IndexInfo[] readIndexes(ResultSetReader reader, String catalog, String schema) throws Exception {
      List<IndexInfo> indexes = new ArrayList<>();

      try {
         while(reader.next()) {
            indexes.add(new IndexInfo(reader.getString("TABLE_CAT"), reader.getString("TABLE_SCHEM"), reader.getString("TABLE_NAME"), reader.getString("INDEX_NAME"), reader.getString("COLUMN_NAME"), !reader.getBoolean("NON_UNIQUE"), true, reader.getShort("TYPE"), reader.getString("ASC_OR_DESC"), reader.getInt("ORDINAL_POSITION"), null));
         }
      } finally {
         try {
            reader.close();
         } catch (Exception ignored) {
         }
      }

      this.logMessage("Success getIndexes. Count:" + indexes.size(), 5);
      return indexes.toArray(new IndexInfo[indexes.size()]);
   }

   /**
    * Collects function entries through readFunctionInfo and always closes the reader.
    */
   protected SpInfo[] readFunctions(ResultSetReader reader, String catalog, String schema, String function) throws Exception {
      List<SpInfo> functions = new ArrayList<>();
      if (reader != null) {
         try {
            while(reader.next()) {
               SpInfo info = this.readFunctionInfo(reader, catalog, schema, function);
               if (info != null) {
                  this.logMessage(StringUtils3.format("FunctionInfo Catalog:{0}, Schema:{1}, FunctionName:{2}, SpecificName : {3}, Type: {4}, KeySeq: {5}. ", new String[]{info.getCatalogName(), info.getSchemaName(), info.getProcedureName(), info.getSpecificName(), info.getProcedureType(), info.getDescription()}), 5);
                  functions.add(info);
               }
            }
         } finally {
            try {
               reader.close();
            } catch (Exception ignored) {
            }
         }
      }

      this.logMessage("Success getFunctionsFromResultSet. Count:" + functions.size(), 5);
      return functions.toArray(new SpInfo[functions.size()]);
   }

   protected SpParameterInfo[] readFunctionParameters(ResultSetReader reader, String catalog, String schema, String function) throws Exception {
      List<SpParameterInfo> parameters = new ArrayList<>();
      if (reader != null) {
         try {
            while(reader.next()) {
               SpParameterInfo info = this.readFunctionParameterInfo(reader, catalog, schema, function);
               if (info != null) {
                  this.logMessage(StringUtils3.format("FunctionParameter Catalog:{0}, Schema:{1}, FunctionName:{2}, SpecificName : {3}, Column: {4}, KeySeq: {5}. ", new String[]{info.getCatalogName(), info.getSchemaName(), info.getProcedureName(), info.getSpecificName(), info.getParameterName(), info.getDescription()}), 5);
                  parameters.add(info);
               }
            }
         } finally {
            try {
               reader.close();
            } catch (Exception ignored) {
            }
         }
      }

      this.logMessage("Success getFunctionParametersFromResultSet. Count:" + parameters.size(), 5);
      return parameters.toArray(new SpParameterInfo[parameters.size()]);
   }

   /**
    * Builds a key entry from the getPrimaryKeys columns, with KEY_SEQ as the column's position in
    * the key.
    */
   protected PrimaryKeyInfo readPrimaryKeyInfo(ResultSetReader reader, String catalog, String schema) throws Exception {
      return new PrimaryKeyInfo(reader.getShort("KEY_SEQ"), reader.getString("PK_NAME"), reader.getString("TABLE_CAT"), reader.getString("TABLE_SCHEM"), reader.getString("TABLE_NAME"), reader.getString("COLUMN_NAME"), null);
   }

   /**
    * Copies a getImportedKeys or getExportedKeys row: the primary-key side first, then the
    * foreign-key side, the key names and the deferrability.
    */
   protected ForeignKeyInfo readForeignKeyInfo(ResultSetReader reader, String catalog, String schema) throws Exception {
      return new ForeignKeyInfo(reader.getShort("KEY_SEQ"), reader.getString("PKTABLE_CAT"), reader.getString("PKTABLE_SCHEM"), reader.getString("PKTABLE_NAME"), reader.getString("PKCOLUMN_NAME"), reader.getString("FKTABLE_CAT"), reader.getString("FKTABLE_SCHEM"), reader.getString("FKTABLE_NAME"), reader.getString("FKCOLUMN_NAME"), reader.getString("PK_NAME"), reader.getString("FK_NAME"), reader.getInt("DEFERRABILITY"), null);
   }

   /**
    * Only FUNCTION_NAME falls back to SPECIFIC_NAME here; an empty SPECIFIC_NAME stays empty.
    * Catalog and schema come from the row with no fallback.
    */
   protected SpInfo readFunctionInfo(ResultSetReader reader, String catalog, String schema, String function) throws Exception {
      String functionName = reader.getString("FUNCTION_NAME");
      String specificName = reader.getString("SPECIFIC_NAME");
      if (StringUtils3.isNullOrEmpty(functionName)) {
         functionName = specificName;
      }

      return new SpInfo(reader.getString("FUNCTION_CAT"), reader.getString("FUNCTION_SCHEM"), functionName, specificName, reader.getString("FUNCTION_TYPE"), true, reader.getString("REMARKS"), null);
   }

   /**
    * Mirrors readProcedureParameterInfo for getFunctionColumns rows. Catalog and schema fall back
    * to the arguments when the row lacks them, and the qualified name uses the row's values.
    */
   protected SpParameterInfo readFunctionParameterInfo(ResultSetReader reader, String catalog, String schema, String function) throws Exception {
      String functionName = reader.getString("FUNCTION_NAME");
      String specificName = reader.getString("SPECIFIC_NAME");
      if (StringUtils3.isNullOrEmpty(functionName)) {
         functionName = specificName;
      }

      if (StringUtils3.isNullOrEmpty(specificName)) {
         specificName = functionName;
      }

      String functionCatalog = reader.getString("FUNCTION_CAT", catalog);
      String functionSchema = reader.getString("FUNCTION_SCHEM", schema);
      String columnName = reader.getString("COLUMN_NAME");
      int dataType = this.mapJdbcType(reader.getInt("DATA_TYPE", -99));
      int columnSize = reader.getInt("COLUMN_SIZE", 2000);
      int columnType = reader.getInt("COLUMN_TYPE", 0);
      return new SpParameterInfo(reader.getInt("ORDINAL_POSITION"), StringUtils3.format("[{0}].[{1}].[{2}].[@{3}]", new String[]{functionCatalog, functionSchema, functionName, columnName}), functionCatalog, functionSchema, functionName, specificName, columnName, columnType, dataType, columnSize, JdbcTypes.getSizeAdjusted(dataType, columnSize), reader.getInt("SCALE"), StringUtils3.parseBoolean(reader.getString("IS_NULLABLE"), reader.getInt("NULLABLE") == 1), false, getTypeNameLower(dataType), reader.getString("REMARKS"), null);
   }

   /**
    * Collects non-empty key column names through the readColumnName hook and closes the reader
    * afterwards.
    */
   protected List<String> readPrimaryKeyNames(ResultSetReader reader, String catalog, String schema, String table) throws Exception {
      List<String> keys = new ArrayList<>();
      if (reader != null) {
         try {
            while(reader.next()) {
               String columnName = this.readColumnName(reader, catalog, schema, table);
               if (!StringUtils3.isNullOrEmpty(columnName)) {
                  this.logMessage("PrimaryKey: " + columnName, 5);
                  keys.add(columnName);
               }
            }
         } finally {
            try {
               reader.close();
            } catch (Exception ignored) {
            }
         }
      }

      this.logMessage("Success getPrimaryKeys. Count:" + keys.size(), 5);
      return keys;
   }

   /**
    * Returns the same codes as parseParameterDirection: 1 for IN, 4 for OUT, 2 for INOUT or
    * IN/OUT, and 0 otherwise.
    */
   protected int parseInOutType(String direction) {
      if (StringUtils3.equalsKeyword("IN", direction)) {
         return 1;
      } else if (StringUtils3.equalsKeyword("OUT", direction)) {
         return 4;
      } else if (!StringUtils3.equalsKeyword("INOUT", direction) && !StringUtils3.equalsKeyword("IN/OUT", direction)) {
         return 0;
      } else {
         return 2;
      }
   }

   /**
    * Decides whether merge can be used. If the driver builds an empty merge statement for dummy
    * names, merge is unsupported. Otherwise the server's major.minor version must be at least the
    * driver's getVersion: server 12.1 against 11.5 passes on the major number, while 11.4 against
    * 11.5 fails on the minor. A null minimum gives false, as does any exception, such as a minimum
    * with no minor part when the majors are equal.
    */
   protected boolean isServerVersionSupported() throws Exception {
      if (StringUtils3.isNullOrEmpty(this.driver.buildMergeStatement("dummy", "dummy", new ArrayList(), new int[0]))) {
         return false;
      }

      try {
         String minimumVersion = this.driver.getVersion();
         if (minimumVersion == null) {
            return false;
         }

         String[] serverParts = StringUtils3.split(this.jdbcConnection.getMetaData().getDatabaseMajorVersion() + "." + this.jdbcConnection.getMetaData().getDatabaseMinorVersion(), true, ".");
         String[] minimumParts = StringUtils3.split(minimumVersion, true, ".");
         int serverMajor = StringUtils3.toInt(serverParts[0]);
         int minimumMajor = StringUtils3.toInt(minimumParts[0]);
         if (serverMajor > minimumMajor) {
            return true;
         } else if (serverMajor != minimumMajor) {
            return false;
         } else {
            return StringUtils3.toInt(serverParts[1]) >= StringUtils3.toInt(minimumParts[1]);
         }
      } catch (Exception ex) {
         return false;
      }
   }

   /**
    * Renders a qualified, quoted table name with the current rebuild options, so it needs an
    * opened connection.
    */
   public String buildTableName(SqlTable table) throws Exception {
      JdbcDataAccess parentAccess = this.getParent();
      if (parentAccess != null) {
         return parentAccess.buildTableName(table);
      } else {
         SqlBuilder builder = SqlBuilder.createBuilder();
         builder.setBuildOptions(this.rebuildOptions);
         return builder.buildTable(table);
      }
   }

   /**
    * Normalises the name's case with IdentifierQuoter and the rebuild options, then quotes it with
    * quoteIdentifierWithDot.
    */
   public String quoteName(String name) {
      JdbcDataAccess parentAccess = this.getParent();
      return parentAccess != null ? parentAccess.quoteName(name) : this.rebuildOptions.quoteIdentifierWithDot(IdentifierQuoter.normalize(name, this.rebuildOptions));
   }

   /**
    * Verbosity defaults to 1, and a value that fails to parse with a ConnectorException keeps 1.
    */
   protected AlterHelper createTransferHandler() {
      String verbosityValue = this.dataConnection.getConnectionProperty("Verbosity");
      int verbosity = 1;
      if (!StringUtils3.isNullOrEmpty(verbosityValue)) {
         try {
            verbosity = StringUtils3.parseInt(verbosityValue, verbosity);
         } catch (ConnectorException ignored) {
         }
      }

      return new CacheTableWriter(this, this.dataConnection.getLogger(), verbosity);
   }

   /**
    * Only sys_datatypes is answered from local data.
    */
   protected boolean isMetadataTable(String tableName) {
      return StringUtils3.equalsIgnoreCase(tableName, "sys_datatypes");
   }

   /**
    * Accepts only SELECT * FROM sys_datatypes with no join or nested query, and returns the type
    * list built at open. Any other column list or query shape is an error.
    */
   protected IResultSet executeMetadataQuery(SqlParser parser, QueryParameterCollection parameters, int behavior) throws Exception {
      SqlQueryStatement select = parser.getSelect();
      if (select == null) {
         throw ErrorFactory4.formatError(this.getDataAccessName(), "The '{0}' metadata query does not support. Such as SELECT * FROM sys_datatypes.", new Object[]{parser.getOriginal()});
      }

      SqlTable table = select.getTable();
      if (!table.isNestedQueryTable() && table.getJoin() == null) {
         SqlCollection columns = select.getColumns();
         if (columns.size() != 1) {
            throw ErrorFactory4.formatError(this.getDataAccessName(), "The '{0}' metadata query does not support. Such as SELECT * FROM sys_datatypes.", new Object[]{parser.getOriginal()});
         } else if (!((SqlColumn)columns.get(0) instanceof SqlWildcardColumn)) {
            throw ErrorFactory4.formatError(this.getDataAccessName(), "The '{0}' metadata query does not support. Such as SELECT * FROM sys_datatypes.", new Object[]{parser.getOriginal()});
         } else if (StringUtils3.equalsIgnoreCase(table.getName(), "sys_datatypes")) {
            return this.createTypeResultSet(this.dataTypes);
         } else {
            throw ErrorFactory4.formatError(this.getDataAccessName(), "The '{0}' system table does not support.", new Object[]{table.getName()});
         }
      } else {
         throw ErrorFactory4.formatError(this.getDataAccessName(), "The '{0}' metadata query does not support. Such as SELECT * FROM sys_datatypes.", new Object[]{parser.getOriginal()});
      }
   }

   /**
    * Default type catalogue for DDL: fourteen types, each with its JDBC code, largest size, create
    * format and size parameters. buildTypeArgs reads createParams, supportsMax and useMaxSize to
    * fill the format's {0} and {1}. Subclasses with other type systems override this method.
    */
   protected Vector createDataTypeList() throws SQLException {
      JdbcDataAccess parentAccess = this.getParent();
      if (parentAccess != null) {
         return parentAccess.createDataTypeList();
      } else {
         Vector types = new Vector();
         TypeInfo2 varcharType = new TypeInfo2();
         varcharType.typeName = "VARCHAR";
         varcharType.dataType = 12;
         varcharType.maxPrecision = 4000;
         varcharType.createFormat = "VARCHAR";
         varcharType.createParams = null;
         varcharType.providerType = "VARCHAR";
         varcharType.supportsMax = true;
         varcharType.useMaxSize = true;
         varcharType.defaultPrecision = null;
         varcharType.defaultScale = null;
         types.add(varcharType);
         TypeInfo2 charType = new TypeInfo2();
         charType.typeName = "CHAR";
         charType.dataType = 1;
         charType.maxPrecision = 4000;
         charType.createFormat = "CHAR";
         charType.createParams = null;
         charType.providerType = "CHAR";
         charType.supportsMax = true;
         charType.useMaxSize = true;
         charType.defaultPrecision = null;
         charType.defaultScale = null;
         types.add(charType);
         // BIT is stored under BOOLEAN (16), the code mapTypeNameToCode gives for the name BIT.
         TypeInfo2 bitType = new TypeInfo2();
         bitType.typeName = "BIT";
         bitType.dataType = 16;
         bitType.maxPrecision = 1;
         bitType.createFormat = "BIT";
         bitType.createParams = null;
         bitType.providerType = "BIT";
         bitType.supportsMax = true;
         bitType.useMaxSize = true;
         bitType.defaultPrecision = null;
         bitType.defaultScale = null;
         types.add(bitType);
         // Binary types accept a length up to Integer.MAX_VALUE. With supportsMax false,
         // buildTypeArgs uses the requested length when it is between 1 and that maximum.
         TypeInfo2 binaryType = new TypeInfo2();
         binaryType.typeName = "BINARY";
         binaryType.dataType = -2;
         binaryType.maxPrecision = Integer.MAX_VALUE;
         binaryType.createFormat = "BINARY({0})";
         binaryType.createParams = "length";
         binaryType.providerType = "BINARY";
         binaryType.supportsMax = false;
         binaryType.useMaxSize = true;
         binaryType.defaultPrecision = null;
         binaryType.defaultScale = null;
         types.add(binaryType);
         TypeInfo2 bigintType = new TypeInfo2();
         bigintType.typeName = "BIGINT";
         bigintType.dataType = -5;
         bigintType.maxPrecision = 19;
         bigintType.createFormat = "BIGINT";
         bigintType.createParams = null;
         bigintType.providerType = "BIGINT";
         bigintType.supportsMax = true;
         bigintType.useMaxSize = true;
         bigintType.defaultPrecision = null;
         bigintType.defaultScale = null;
         types.add(bigintType);
         TypeInfo2 varbinaryType = new TypeInfo2();
         varbinaryType.typeName = "VARBINARY";
         varbinaryType.dataType = -3;
         varbinaryType.maxPrecision = Integer.MAX_VALUE;
         varbinaryType.createFormat = "VARBINARY({0})";
         varbinaryType.createParams = "length";
         varbinaryType.providerType = "VARBINARY";
         varbinaryType.supportsMax = false;
         varbinaryType.useMaxSize = true;
         varbinaryType.defaultPrecision = null;
         varbinaryType.defaultScale = null;
         types.add(varbinaryType);
         TypeInfo2 integerType = new TypeInfo2();
         integerType.typeName = "INTEGER";
         integerType.dataType = 4;
         integerType.maxPrecision = 10;
         integerType.createFormat = "INTEGER";
         integerType.createParams = null;
         integerType.providerType = "INTEGER";
         integerType.supportsMax = true;
         integerType.useMaxSize = true;
         integerType.defaultPrecision = null;
         integerType.defaultScale = null;
         types.add(integerType);
         TypeInfo2 smallintType = new TypeInfo2();
         smallintType.typeName = "SMALLINT";
         smallintType.dataType = 5;
         smallintType.maxPrecision = 5;
         smallintType.createFormat = "SMALLINT";
         smallintType.createParams = null;
         smallintType.providerType = "SMALLINT";
         smallintType.supportsMax = true;
         smallintType.useMaxSize = true;
         smallintType.defaultPrecision = null;
         smallintType.defaultScale = null;
         types.add(smallintType);
         TypeInfo2 floatType = new TypeInfo2();
         floatType.typeName = "FLOAT";
         floatType.dataType = 6;
         floatType.maxPrecision = 24;
         floatType.createFormat = "FLOAT";
         floatType.createParams = null;
         floatType.providerType = "FLOAT";
         floatType.supportsMax = true;
         floatType.useMaxSize = true;
         floatType.defaultPrecision = null;
         floatType.defaultScale = null;
         types.add(floatType);
         TypeInfo2 doubleType = new TypeInfo2();
         doubleType.typeName = "DOUBLE";
         doubleType.dataType = 8;
         doubleType.maxPrecision = 53;
         doubleType.createFormat = "DOUBLE";
         doubleType.createParams = null;
         doubleType.providerType = "DOUBLE";
         doubleType.supportsMax = true;
         doubleType.useMaxSize = true;
         doubleType.defaultPrecision = null;
         doubleType.defaultScale = null;
         types.add(doubleType);
         // DECIMAL is the only default type with useMaxSize false, so buildTypeArgs honours the
         // requested precision and scale. fixDecimalTypes copies its defaults, 38 and 0, into
         // precision and scale.
         TypeInfo2 decimalType = new TypeInfo2();
         decimalType.typeName = "DECIMAL";
         decimalType.dataType = 3;
         decimalType.maxPrecision = 38;
         decimalType.createFormat = "DECIMAL({0},{1})";
         decimalType.createParams = "precision, scale";
         decimalType.providerType = "DECIMAL";
         decimalType.supportsMax = true;
         decimalType.useMaxSize = false;
         decimalType.defaultPrecision = "38";
         decimalType.defaultScale = "0";
         types.add(decimalType);
         TypeInfo2 dateType = new TypeInfo2();
         dateType.typeName = "DATE";
         dateType.dataType = 91;
         dateType.maxPrecision = 3;
         dateType.createFormat = "DATE";
         dateType.createParams = null;
         dateType.providerType = "DATE";
         dateType.supportsMax = true;
         dateType.useMaxSize = true;
         dateType.defaultPrecision = null;
         dateType.defaultScale = null;
         types.add(dateType);
         TypeInfo2 timeType = new TypeInfo2();
         timeType.typeName = "TIME";
         timeType.dataType = 92;
         timeType.maxPrecision = 5;
         timeType.createFormat = "TIME";
         timeType.createParams = null;
         timeType.providerType = "TIME";
         timeType.supportsMax = true;
         timeType.useMaxSize = true;
         timeType.defaultPrecision = null;
         timeType.defaultScale = null;
         types.add(timeType);
         TypeInfo2 timestampType = new TypeInfo2();
         timestampType.typeName = "TIMESTAMP";
         timestampType.dataType = 93;
         timestampType.maxPrecision = 8;
         timestampType.createFormat = "TIMESTAMP";
         timestampType.createParams = null;
         timestampType.providerType = "TIMESTAMP";
         timestampType.supportsMax = true;
         timestampType.useMaxSize = true;
         timestampType.defaultPrecision = null;
         timestampType.defaultScale = null;
         types.add(timestampType);
         return types;
      }
   }

   /**
    * Binds one parameter according to its direction code. Codes 0 (input) and 2 (in/out) bind a
    * value, and codes 1 (output), 2 and 3 (return) register an output. These are the codes
    * mapParamDirection produces, not the text codes of parseParameterDirection. A null value binds
    * setNull with the declared type. Otherwise the typed setter is used when the Java class
    * matches, such as Integer for INTEGER (4), and setObject is used when it does not, such as a
    * Long for INTEGER.
    */
   protected void setStatementParameter(PreparedStatement statement, int index, String name, int dataType, Object value, int direction) throws Exception {
      if (direction == 0 || direction == 2) {
         if (value == null) {
            statement.setNull(index, dataType);
         } else {
            boolean bound = false;
            switch (dataType) {
               case -4:
               case -3:
               case -2:
                  if (value instanceof byte[]) {
                     bound = true;
                     statement.setBytes(index, (byte[])value);
                  }
                  break;
               case 1:
               case 12:
                  if (value instanceof String) {
                     bound = true;
                     statement.setString(index, (String)value);
                  }
                  break;
               case 3:
                  if (value instanceof BigDecimal) {
                     bound = true;
                     statement.setBigDecimal(index, (BigDecimal)value);
                  }
                  break;
               case 4:
                  if (value instanceof Integer) {
                     bound = true;
                     statement.setInt(index, (Integer)value);
                  }
                  break;
               case 5:
                  if (value instanceof Short) {
                     bound = true;
                     statement.setShort(index, (Short)value);
                  }
                  break;
               case 6:
                  if (value instanceof Float) {
                     bound = true;
                     statement.setFloat(index, (Float)value);
                  }
                  break;
               case 8:
                  if (value instanceof Double) {
                     bound = true;
                     statement.setDouble(index, (Double)value);
                  }
                  break;
               case 16:
                  if (value instanceof Boolean) {
                     bound = true;
                     statement.setBoolean(index, (Boolean)value);
                  }
                  break;
               case 91:
                  if (value instanceof Date) {
                     bound = true;
                     statement.setDate(index, (Date)value);
                  }
                  break;
               case 92:
                  if (value instanceof Time) {
                     bound = true;
                     statement.setTime(index, (Time)value);
                  }
                  break;
               case 93:
                  if (value instanceof Timestamp) {
                     bound = true;
                     statement.setTimestamp(index, (Timestamp)value);
                  }
                  break;
               default:
                  break;
            }

            if (!bound) {
               statement.setObject(index, value);
            }
         }
      }

      // Output registration needs a CallableStatement, so a plain prepared statement with an
      // output direction is an error.
      if (direction == 1 || direction == 2 || direction == 3) {
         if (!(statement instanceof CallableStatement)) {
            throw this.createException("Incorrect statement type.");
         }

         ((CallableStatement)statement).registerOutParameter(index, dataType);
      }
   }

   /**
    * Called right after a new connection opens, not for adopted ones.
    */
   protected void onConnectionOpened(Connection connection) {
   }

   protected boolean isUnsupportedType(String typeName) {
      return false;
   }

   /**
    * Hook for reading output values; the base returns getObject.
    */
   protected Object getOutParameterValue(CallableStatement statement, int index) throws SQLException {
      return statement.getObject(index);
   }

   /**
    * Picks the DDL type for a requested type name and size. Candidates are first the entries whose
    * alias equals the name. Failing that, entries with the name's code, adjusted for unsigned, are
    * used, then fallback codes, and for numeric codes the code from ColumnUtils.mapSqlType. The
    * first candidate is kept unless a later one fits the size and either the kept one does not fit
    * or the later one is smaller. No candidate is an error.
    */
   public TypeInfo2 findDataType(String typeName, int length, int precision, int scale, boolean unsigned) throws ConnectorException {
      JdbcDataAccess parentAccess = this.getParent();
      if (parentAccess != null) {
         return parentAccess.findDataType(typeName, length, precision, scale, unsigned);
      }

      Vector candidates = new Vector();
      int typeCode = mapUnsignedType(mapTypeNameToCode(typeName), unsigned);

      for(int i = 0; i < this.dataTypes.size(); ++i) {
         TypeInfo2 type = (TypeInfo2)this.dataTypes.get(i);
         if (type.aliases != null) {
            for(String alias : type.aliases) {
               if (StringUtils3.equalsIgnoreCase(alias, typeName)) {
                  candidates.add(type);
                  break;
               }
            }
         }
      }

      if (candidates.size() == 0) {
         for(int i = 0; i < this.dataTypes.size(); ++i) {
            TypeInfo2 type = (TypeInfo2)this.dataTypes.get(i);
            if (type.dataType == typeCode) {
               candidates.add(type);
            }
         }
      }

      // fall back to related types when the exact type is not available
      int fallbackCode = typeCode;

      // TIMESTAMP_TZ and TIMESTAMP try each other, VARIANT tries VARCHAR, and JSON or XML try
      // VARIANT before VARCHAR; any other code stops the search.
      while(candidates.size() == 0) {
         if (fallbackCode == 132184) {
            fallbackCode = 93;
         } else if (fallbackCode == 93) {
            fallbackCode = 132184;
         } else if (fallbackCode == 65536) {
            fallbackCode = 12;
         } else {
            if (fallbackCode != 65538 && fallbackCode != 65537) {
               break;
            }

            fallbackCode = 65536;
         }

         for(int i = 0; i < this.dataTypes.size(); ++i) {
            TypeInfo2 type = (TypeInfo2)this.dataTypes.get(i);
            if (type.dataType == fallbackCode) {
               candidates.add(type);
               typeCode = fallbackCode;
            }
         }
      }

      // Numeric codes still without a candidate are mapped through ColumnUtils.mapSqlType and
      // searched once more.
      if (candidates.size() == 0 && isNumericType(typeCode)) {
         typeCode = ColumnUtils.mapSqlType(typeCode);

         for(int i = 0; i < this.dataTypes.size(); ++i) {
            TypeInfo2 type = (TypeInfo2)this.dataTypes.get(i);
            if (type.dataType == typeCode) {
               candidates.add(type);
            }
         }
      }

      if (candidates != null && candidates.size() != 0) {
         int size;
         // Size means precision for numeric types, scale for temporal types and length otherwise;
         // -1 means unlimited.
         if (isNumericType(typeCode)) {
            size = precision;
         } else if (isTemporalType(typeCode)) {
            size = scale;
         } else {
            size = length;
         }

         if (size == -1) {
            size = Integer.MAX_VALUE;
         }

         TypeInfo2 best = null;

         // Suppose candidates with maxPrecision 4000 and Integer.MAX_VALUE come in that order.
         // Length 100 keeps the first, which fits and is smaller. Length 10000 switches to the
         // second, because the first cannot hold it.
         for(int i = 0; i < candidates.size(); ++i) {
            if (best == null) {
               best = (TypeInfo2)candidates.get(i);
            } else {
               TypeInfo2 candidate = (TypeInfo2)candidates.get(i);
               if (size <= candidate.maxPrecision && (size > best.maxPrecision || candidate.maxPrecision < best.maxPrecision)) {
                  best = candidate;
               }
            }
         }

         return best;
      } else {
         throw ErrorFactory4.formatError("RealDbDataAccess", "The data type {0} is not supported in DDL statement.", new Object[]{typeName});
      }
   }

   /**
    * Converts a parameter's original value for binding. convertValue handles time zones, then the
    * value is coerced by type. A value of the wrong Java class is reparsed from getValueAsString,
    * and empty text gives null; INTEGER with Boolean true becomes 1, and TINYINT or SMALLINT
    * become Short. CHAR and VARCHAR always use the string form. Binary and blob types require
    * byte[] and throw otherwise, as do types with no case, such as CLOB (2005). A null parameter
    * or original value gives null.
    */
   protected Object convertOriginalValue(QueryParameter parameter, int dataType) throws Exception {
      if (parameter != null && parameter.getOriginalValue() != null) {
         Object originalValue = parameter.getOriginalValue();
         int options = 0;
         // replaceinvaliddateswithnull sets option 1 for convertValue.
         if (StringUtils3.parseBoolean(this.getConnectionProperty("replaceinvaliddateswithnull"), false)) {
            options = 1;
         }

         Object value = this.convertValue(originalValue, dataType, options);
         switch (dataType) {
            case -6:
            case 5:
               if (!(value instanceof Short)) {
                  String text = parameter.getValueAsString();
                  if (StringUtils3.isNullOrEmpty(text)) {
                     value = null;
                     break;
                  }

                  value = StringUtils3.parseShort(text, (short)0);
               }
               break;
            case -5:
               if (!(value instanceof Long)) {
                  String text = parameter.getValueAsString();
                  if (StringUtils3.isNullOrEmpty(text)) {
                     value = null;
                     break;
                  }

                  value = StringUtils3.parseLong(text, 0L);
               }
               break;
            case -4:
            case -3:
            case -2:
               if (!(value instanceof byte[])) {
                  throw this.createException("The value of parameter '" + parameter.getName() + "' is not a valid binary data.");
               }
               break;
            case 1:
            case 12:
               value = parameter.getValueAsString();
               break;
            case 3:
               if (!(value instanceof BigDecimal)) {
                  String text = parameter.getValueAsString();
                  if (StringUtils3.isNullOrEmpty(text)) {
                     value = null;
                     break;
                  }

                  value = StringUtils3.parseDecimal(text, new BigDecimal(0));
               }
               break;
            case 4:
               if (value instanceof Boolean) {
                  value = (Boolean)value ? 1 : 0;
                  break;
               }

               if (!(value instanceof Integer)) {
                  String text = parameter.getValueAsString();
                  if (StringUtils3.isNullOrEmpty(text)) {
                     value = null;
                     break;
                  }

                  value = StringUtils3.parseInt(text, 0);
               }
               break;
            case 6:
               if (!(value instanceof Float)) {
                  String text = parameter.getValueAsString();
                  if (StringUtils3.isNullOrEmpty(text)) {
                     value = null;
                     break;
                  }

                  value = StringUtils3.parseFloat(text, 0.0F);
               }
               break;
            case 8:
               if (!(value instanceof Double)) {
                  String text = parameter.getValueAsString();
                  if (StringUtils3.isNullOrEmpty(text)) {
                     value = null;
                     break;
                  }

                  value = StringUtils3.parseDouble(text, 0.0D);
               }
               break;
            case 16:
               if (!(value instanceof Boolean)) {
                  value = StringUtils3.parseBoolean(parameter.getValueAsString(), false);
               }
               break;
            case 91:
               if (!(value instanceof Date)) {
                  // Source date-time formats are attached to the parameter before its string form
                  // is read. The text must then be in the java.sql.Date.valueOf form
                  // yyyy-[m]m-[d]d.
                  parameter.setSourceDateTimeFormats(this.getSourceDataTimeFormats());
                  String text = parameter.getValueAsString();
                  value = StringUtils3.isNullOrEmpty(text) ? null : Date.valueOf(text);
               }
               break;
            case 92:
               if (!(value instanceof Time)) {
                  parameter.setSourceDateTimeFormats(this.getSourceDataTimeFormats());
                  String text = parameter.getValueAsString();
                  value = StringUtils3.isNullOrEmpty(text) ? null : Time.valueOf(text);
               }
               break;
            case 93:
               // A Long for TIMESTAMP is taken as epoch milliseconds and returned directly.
               if (value instanceof Long) {
                  return new Timestamp((Long)value);
               }

               if (!(value instanceof Timestamp)) {
                  parameter.setSourceDateTimeFormats(this.getSourceDataTimeFormats());
                  String text = parameter.getValueAsString();
                  value = StringUtils3.isNullOrEmpty(text) ? null : Timestamp.valueOf(text);
               }
               break;
            case 2000:
            case 2004:
               if (!(value instanceof byte[])) {
                  throw this.createException("The value of parameter '" + parameter.getName() + "' is not a valid blob data.");
               }
               break;
            // Values of type 66647 are bound as their string form, and values of type 132183 pass
            // through unchanged.
            case 66647:
               value = this.toStringValue(parameter.getOriginalValue());
               break;
            case 132183:
               value = parameter.getOriginalValue();
               break;
            default:
               throw this.createException("Does not support data type: " + parameter.getDataType() + ".");
         }

         return value;
      } else {
         return null;
      }
   }

   /**
    * Hook for the string form of 66647 values; the base uses toString.
    */
   protected Object toStringValue(Object value) {
      return value.toString();
   }

   /**
    * Answers a last-identity select for the given table. With no table the result is empty.
    * Otherwise the SQL for the first auto-increment column, from getIdentityValueSql, is run
    * through executeQuery. No such column or no SQL gives null, and failures are logged and also
    * give null.
    */
   protected IResultSet getIdentityResultSet(SqlTable table) throws Exception {
      if (table == null) {
         return new ListResultSet(new ColumnInfo[0], ((ExtendedDataConnection)this.dataConnection).getDefaultConverter());
      }

      try {
         ColumnInfo[] columns = this.getColumns(table.getCatalog(), table.getSchema(), table.getName(), null);
         String identityColumn = null;

         for(int i = 0; columns != null && i < columns.length; ++i) {
            if (columns[i].getIsAutoIncrement()) {
               identityColumn = columns[i].getColumnName();
               break;
            }
         }

         if (!StringUtils3.isNullOrEmpty(identityColumn)) {
            String sql = this.getIdentityValueSql(identityColumn, table.getCatalog(), table.getSchema(), table.getName());
            this.logMessage("getIdentityValueSql: " + sql, 5);
            if (!StringUtils3.isNullOrEmpty(sql)) {
               return this.executeQuery(this.createStatement(new SQLQuery(SqlParser.Parse(sql), 1)), null, 0);
            }
         }

         return null;
      } catch (Exception ex) {
         this.logWithModule(4, LogCategory.EXECUTION.withConnId(this.getConnectionId()).withCode("[Execute GetLastResultSet]"), "Getting \"{0}\" LastResultSet failed. Error:{1}", new Object[]{table.getFullName(), StringUtils3.getMessage(ex)});
         return null;
      }
   }

   /**
    * Runs a statement and discards its result, using the default timeout and the connection's
    * passthrough setting.
    */
   public void runQuery(SQLQuery query, QueryParameterCollection parameters, int behavior) throws Exception {
      this.runQueryWithTimeout(query, parameters, behavior, this.defaultTimeout);
   }

   public void runQueryWithTimeout(SQLQuery query, QueryParameterCollection parameters, int behavior, int timeout) throws Exception {
      this.runQueryFull(query, parameters, behavior, timeout, StringUtils3.parseBoolean(this.dataConnection.getConnectionProperty("QueryPassthrough"), false));
   }

   /**
    * Creates, configures and runs a statement, then always closes the result and the statement. It
    * therefore suits only statements whose results are not needed.
    */
   public void runQueryFull(SQLQuery query, QueryParameterCollection parameters, int behavior, int timeout, boolean passThrough) throws Exception {
      IDataStatement statement = null;
      IResultSet resultSet = null;

      try {
         statement = this.createStatement(query);
         statement.setTimeout(timeout);
         statement.setQueryPassThrough(passThrough);
         resultSet = this.executeQuery(statement, parameters, behavior);
      } finally {
         if (resultSet != null) {
            resultSet.close();
         }

         if (statement != null) {
            statement.close();
         }
      }
   }

   /**
    * Hook for parsing a connection string into properties; the base returns an empty table.
    */
   protected Hashtable parseConnectionProperties(String connectionString) throws Exception {
      return new Hashtable();
   }

   protected String stripPrefix(String value, String[] prefixes) {
      if (value == null) {
         return value;
      } else {
         if (prefixes != null) {
            for(int i = 0; i < prefixes.length; ++i) {
               if (StringUtils3.startsWith(value, prefixes[i], true)) {
                  return value.substring(prefixes[i].length());
               }
            }
         }

         return value;
      }
   }

   /**
    * Parses key=value pairs after skipping a colon-separated scheme prefix that ends before the
    * first =. For jdbc:x:Server=a;Port=1 the prefix ends at the second colon, so Server=a;Port=1
    * is parsed. Colons after the first =, as in Server=a:b, are kept. Text with no = at all is
    * parsed whole.
    */
   public Hashtable parseConnectionString(String connectionString) throws Exception {
      if (StringUtils3.isNullOrEmpty(connectionString)) {
         return new Hashtable();
      }

      String trimmed = connectionString.trim();
      int equalsIndex = trimmed.indexOf("=");
      int colonIndex = trimmed.indexOf(":");
      int prefixEnd = -1;
      // skip a scheme prefix such as "jdbc:driver:" that ends before the first '='
      if (colonIndex > -1) {
         while(colonIndex < equalsIndex) {
            prefixEnd = colonIndex;
            colonIndex = trimmed.indexOf(':', colonIndex + 1);
            if (colonIndex == -1 || colonIndex > equalsIndex && equalsIndex != -1) {
               break;
            }
         }
      }

      String properties;
      if (prefixEnd > 0) {
         if (prefixEnd + 1 >= trimmed.length()) {
            return new Hashtable();
         }

         properties = trimmed.substring(prefixEnd + 1);
      } else {
         properties = trimmed;
      }

      return CriteriaUtil.parse(properties);
   }

   /**
    * Finds metadata for a procedure call's parameters, returning null when there are none. With
    * validation off, or when no procedure name can be found, it returns an array of nulls of the
    * same length, and bindProcedureParameter then makes up its own names. The name comes from the
    * original text for command type 4, or from the parsed EXEC or callable statement.
    */
   private SpParameterInfo[] getProcedureParameterInfos(SQLQuery query, QueryParameterCollection parameters) throws Exception {
      if (parameters != null && parameters.size() != 0) {
         if (!StringUtils3.parseBoolean(this.getConnectionProperty("validatestoredprocedureparameters"), true)) {
            return new SpParameterInfo[parameters.size()];
         }

         String catalog = null;
         String schema = null;
         String procedure = null;
         SqlParser parser = query.getQuery();
         if (query.getCommandType() == 4) {
            SqlTable table = SqlParser.parseTableName(new SqlTokenizer(parser.getOriginal()));
            catalog = table.getCatalog();
            schema = table.getSchema();
            procedure = table.getName();
         } else if (query.getQuery().getExec() != null) {
            SqlTable table = parser.getExec().getTable();
            catalog = table.getCatalog();
            schema = table.getSchema();
            procedure = table.getName();
         } else if (parser.getCallable() != null) {
            SqlTable table = parser.getCallable().getTable();
            catalog = table.getCatalog();
            schema = table.getSchema();
            procedure = table.getName();
         }

         if (procedure != null) {
            return this.getProcedureParameters(catalog, schema, procedure);
         } else {
            return new SpParameterInfo[parameters.size()];
         }
      } else {
         return null;
      }
   }

   /**
    * Root-level, and created on first use with the data connection's logger.
    */
   private IBatchOperationMgr getBatchManager() {
      JdbcDataAccess parentAccess = this.getParent();
      if (parentAccess != null) {
         return parentAccess.getBatchManager();
      }

      if (this.batchManager == null) {
         this.batchManager = new BatchManager(this, this.dataConnection.getLogger());
      }

      return this.batchManager;
   }

   /**
    * Maps a type name, case-insensitively, to a code. Standard names map to java.sql.Types, BIT to
    * BOOLEAN (16) and UUID to 66647. The unsigned, JSON, XML, VARIANT and TIMESTAMP_TZ names map
    * to this class's codes. Any other name, such as TEXT, becomes VARCHAR (12).
    */
   protected static int mapTypeNameToCode(String typeName) {
      if (StringUtils3.equalsIgnoreCase(typeName, "BINARY")) {
         return Types.BINARY;
      } else if (StringUtils3.equalsIgnoreCase(typeName, "VARBINARY")) {
         return Types.VARBINARY;
      } else if (StringUtils3.equalsIgnoreCase(typeName, "BIT")) {
         return Types.BOOLEAN;
      } else if (StringUtils3.equalsIgnoreCase(typeName, "DATE")) {
         return Types.DATE;
      } else if (StringUtils3.equalsIgnoreCase(typeName, "TIMESTAMP")) {
         return Types.TIMESTAMP;
      } else if (StringUtils3.equalsIgnoreCase(typeName, "TIME")) {
         return Types.TIME;
      } else if (StringUtils3.equalsIgnoreCase(typeName, "DECIMAL")) {
         return Types.DECIMAL;
      } else if (StringUtils3.equalsIgnoreCase(typeName, "DOUBLE")) {
         return Types.DOUBLE;
      } else if (StringUtils3.equalsIgnoreCase(typeName, "TINYINT")) {
         return Types.TINYINT;
      } else if (StringUtils3.equalsIgnoreCase(typeName, "SMALLINT")) {
         return Types.SMALLINT;
      } else if (StringUtils3.equalsIgnoreCase(typeName, "INTEGER")) {
         return Types.INTEGER;
      } else if (StringUtils3.equalsIgnoreCase(typeName, "BIGINT")) {
         return Types.BIGINT;
      } else if (StringUtils3.equalsIgnoreCase(typeName, "FLOAT")) {
         return Types.FLOAT;
      } else if (StringUtils3.equalsIgnoreCase(typeName, "UUID")) {
         return 66647;
      } else if (StringUtils3.equalsIgnoreCase(typeName, "VARCHAR")) {
         return Types.VARCHAR;
      } else if (StringUtils3.equalsIgnoreCase(typeName, "JSON")) {
         return TYPE_JSON_CODE;
      } else if (StringUtils3.equalsIgnoreCase(typeName, "XML")) {
         return TYPE_XML_CODE;
      } else if (StringUtils3.equalsIgnoreCase(typeName, "VARIANT")) {
         return TYPE_VARIANT_CODE;
      } else if (StringUtils3.equalsIgnoreCase(typeName, "UNSIGNED TINYINT")) {
         return TYPE_UNSIGNED_TINYINT_CODE;
      } else if (StringUtils3.equalsIgnoreCase(typeName, "UNSIGNED SMALLINT")) {
         return TYPE_UNSIGNED_SMALLINT_CODE;
      } else if (StringUtils3.equalsIgnoreCase(typeName, "UNSIGNED INTEGER")) {
         return TYPE_UNSIGNED_INTEGER_CODE;
      } else if (StringUtils3.equalsIgnoreCase(typeName, "UNSIGNED BIGINT")) {
         return TYPE_UNSIGNED_BIGINT_CODE;
      } else if (StringUtils3.equalsIgnoreCase(typeName, "CHAR")) {
         return Types.CHAR;
      } else {
         return StringUtils3.equalsIgnoreCase(typeName, "TIMESTAMP_TZ") ? 132184 : Types.VARCHAR;
      }
   }

   /**
    * Chooses the signed or unsigned code of an integer type. INTEGER with unsigned true gives
    * 1004, and 1004 with unsigned false gives INTEGER (4). Other codes are returned unchanged.
    */
   public static int mapUnsignedType(int dataType, boolean unsigned) {
      switch (dataType) {
         case Types.TINYINT:
         case TYPE_UNSIGNED_TINYINT_CODE:
            return unsigned ? TYPE_UNSIGNED_TINYINT_CODE : Types.TINYINT;
         case Types.BIGINT:
         case TYPE_UNSIGNED_BIGINT_CODE:
            return unsigned ? TYPE_UNSIGNED_BIGINT_CODE : Types.BIGINT;
         case Types.INTEGER:
         case TYPE_UNSIGNED_INTEGER_CODE:
            return unsigned ? TYPE_UNSIGNED_INTEGER_CODE : Types.INTEGER;
         case Types.SMALLINT:
         case TYPE_UNSIGNED_SMALLINT_CODE:
            return unsigned ? TYPE_UNSIGNED_SMALLINT_CODE : Types.SMALLINT;
         default:
            return dataType;
      }
   }

   public static boolean isUnsignedType(int dataType) {
      return dataType == TYPE_UNSIGNED_TINYINT_CODE || dataType == TYPE_UNSIGNED_SMALLINT_CODE || dataType == TYPE_UNSIGNED_INTEGER_CODE || dataType == TYPE_UNSIGNED_BIGINT_CODE;
   }

   /**
    * Marks which target columns have a same-named source column. Each entry holds the target
    * column's own index, not its source position, or -1; targets id, name and extra against
    * sources id and name give [0, 1, -1]. For delete writes (flag 4), the column named by
    * options.schemaName is left out. If nothing maps, an error is thrown.
    */
   public Integer[] createColumnMapping(ColumnInfo[] sourceColumns, ColumnInfo[] targetColumns, WriteOptions options) throws Exception {
      Integer[] mapping = new Integer[targetColumns.length];
      boolean deleteMode = options.hasQueryFlag(4);

      for(int i = 0; i < targetColumns.length; ++i) {
         ColumnInfo column = targetColumns[i];
         if (ColumnUtils.indexOfColumn(sourceColumns, column.getColumnName(), options.usePaging) != -1) {
            boolean mapped = true;
            if (deleteMode && options.schemaName != null && StringUtils3.equalsIgnoreCase(options.schemaName, column.getColumnName())) {
               mapped = false;
            }

            if (mapped) {
               mapping[i] = i;
            } else {
               mapping[i] = -1;
            }
         } else {
            mapping[i] = -1;
         }
      }

      for(int i = 0; i < mapping.length; ++i) {
         if (mapping[i] != -1) {
            return mapping;
         }
      }

      throw new ConnectorException("createUpdateMapping", "All columns can not be found in source.");
   }

   /**
    * Lower-case type names for parameter metadata. CHAR and VARCHAR both give string, TIMESTAMP
    * gives datetime, 66647 gives UUID, and unknown codes give an empty string.
    */
   public static String getTypeNameLower(int dataType) {
      switch (dataType) {
         case Types.TINYINT:
            return "tinyint";
         case Types.BIGINT:
            return "bigint";
         case Types.LONGVARBINARY:
         case Types.VARBINARY:
            return "varbinary";
         case Types.BINARY:
            return "binary";
         case Types.CHAR:
            return "string";
         case Types.DECIMAL:
            return "decimal";
         case Types.INTEGER:
            return "integer";
         case Types.SMALLINT:
            return "smallint";
         case Types.FLOAT:
            return "float";
         case Types.DOUBLE:
            return "double";
         case Types.VARCHAR:
            return "string";
         case Types.BOOLEAN:
            return "boolean";
         case Types.DATE:
            return "date";
         case Types.TIME:
            return "time";
         case Types.TIMESTAMP:
            return "datetime";
         case Types.JAVA_OBJECT:
            return "object";
         case Types.BLOB:
            return "blob";
         case 66647:
            return "UUID";
         default:
            return "";
      }
   }

   /**
    * Upper-case names for DDL, mostly the inverse of mapTypeNameToCode. LONGVARBINARY and BLOB
    * give VARBINARY, BOOLEAN gives BIT, and any code not listed gives VARCHAR.
    */
   public static String getTypeName(int dataType) {
      if (dataType == Types.BINARY) {
         return "BINARY";
      } else if (dataType == Types.VARBINARY) {
         return "VARBINARY";
      } else if (dataType == Types.LONGVARBINARY) {
         return "VARBINARY";
      } else if (dataType == Types.BLOB) {
         return "VARBINARY";
      } else if (dataType == Types.BOOLEAN) {
         return "BIT";
      } else if (dataType == Types.DATE) {
         return "DATE";
      } else if (dataType == Types.TIMESTAMP) {
         return "TIMESTAMP";
      } else if (dataType == Types.TIME) {
         return "TIME";
      } else if (dataType == Types.DECIMAL) {
         return "DECIMAL";
      } else if (dataType == Types.DOUBLE) {
         return "DOUBLE";
      } else if (dataType == Types.TINYINT) {
         return "TINYINT";
      } else if (dataType == Types.SMALLINT) {
         return "SMALLINT";
      } else if (dataType == Types.INTEGER) {
         return "INTEGER";
      } else if (dataType == Types.BIGINT) {
         return "BIGINT";
      } else if (dataType == Types.FLOAT) {
         return "FLOAT";
      } else if (dataType == Types.VARCHAR) {
         return "VARCHAR";
      } else if (dataType == Types.CHAR) {
         return "CHAR";
      } else if (dataType == 66647) {
         return "UUID";
      } else if (dataType == TYPE_UNSIGNED_TINYINT_CODE) {
         return "UNSIGNED TINYINT";
      } else if (dataType == TYPE_UNSIGNED_SMALLINT_CODE) {
         return "UNSIGNED SMALLINT";
      } else if (dataType == TYPE_UNSIGNED_INTEGER_CODE) {
         return "UNSIGNED INTEGER";
      } else if (dataType == TYPE_UNSIGNED_BIGINT_CODE) {
         return "UNSIGNED BIGINT";
      } else if (dataType == TYPE_JSON_CODE) {
         return "JSON";
      } else if (dataType == TYPE_XML_CODE) {
         return "XML";
      } else if (dataType == TYPE_VARIANT_CODE) {
         return "VARIANT";
      } else {
         return "VARCHAR";
      }
   }

   /**
    * Re-labels a timestamp so the UTC fields of its instant are read as local fields. In a JVM
    * zone of UTC+8, local 08:00 is 00:00 UTC, so the result reads 00:00 local. Milliseconds are
    * carried into nanoseconds.
    */
   protected Timestamp toUtcCalendarTimestamp(Timestamp timestamp) {
      Calendar calendar = new GregorianCalendar();
      calendar.setTimeInMillis(timestamp.getTime());
      calendar.setTimeZone(this.UTC_ZONE);
      int year = calendar.get(1);
      int month = calendar.get(2);
      int day = calendar.get(5);
      int hour = calendar.get(11);
      int minute = calendar.get(12);
      int second = calendar.get(13);
      int millisecond = calendar.get(14);
      return new Timestamp(year - 1900, month, day, hour, minute, second, millisecond * 1000000);
   }

   /**
    * Reverses toUtcCalendarTimestamp by reading the timestamp's local fields as UTC fields. Local
    * 00:00 becomes the instant 00:00 UTC, which reads 08:00 in a UTC+8 zone.
    */
   protected Timestamp fromUtcTimestamp(Timestamp timestamp) {
      Calendar calendar = new GregorianCalendar(this.UTC_ZONE);
      calendar.set(1, timestamp.getYear() + 1900);
      calendar.set(2, timestamp.getMonth());
      calendar.set(5, timestamp.getDate());
      calendar.set(11, timestamp.getHours());
      calendar.set(12, timestamp.getMinutes());
      calendar.set(13, timestamp.getSeconds());
      calendar.set(14, (int)(timestamp.getTime() % 1000L));
      return new Timestamp(calendar.getTime().getTime());
   }

   /**
    * Builds a Timestamp from the DateTimeValue's instant, or from its UTC form, then copies its
    * nanoseconds, since the millisecond constructor keeps only milliseconds.
    */
   protected Object convertDateTimeValue(DateTimeValue value, boolean toGmt) {
      if (toGmt) {
         Timestamp timestamp = new Timestamp(value.toUtc().toDate().getTime());
         timestamp.setNanos(value.getNanos());
         return timestamp;
      } else {
         Timestamp timestamp = new Timestamp(value.toDate().getTime());
         timestamp.setNanos(value.getNanos());
         return timestamp;
      }
   }

   /**
    * Applies the same UTC re-labelling as toUtcCalendarTimestamp through the shared UTC_CALENDAR,
    * keeping the original nanoseconds. Without toGmt the timestamp is returned as it is.
    */
   protected Object adjustTimestamp(Timestamp timestamp, boolean toGmt) {
      if (toGmt) {
         this.UTC_CALENDAR.setTimeInMillis(timestamp.getTime());
         Timestamp adjusted = new Timestamp(this.UTC_CALENDAR.get(1) - 1900, this.UTC_CALENDAR.get(2), this.UTC_CALENDAR.get(5), this.UTC_CALENDAR.get(11), this.UTC_CALENDAR.get(12), this.UTC_CALENDAR.get(13), this.UTC_CALENDAR.get(14) * 1000000);
         adjusted.setNanos(timestamp.getNanos());
         return adjusted;
      } else {
         return timestamp;
      }
   }

   protected static Time toTime(DateTimeValue value) {
      return new Time(value.getHour(), value.getMinute(), value.getSecond());
   }

   /**
    * With utc set, the driver builds the timestamp using the UTC calendar. The index is 0-based.
    */
   protected Object getTimestampValue(ResultSet resultSet, int index, boolean utc) throws SQLException {
      return utc ? resultSet.getTimestamp(index + 1, this.UTC_CALENDAR) : resultSet.getTimestamp(index + 1);
   }

   /**
    * Resolves a select column's table through the statement's qualifier lookup. Returns null when
    * the index is beyond the column list.
    */
   protected static SqlTable getColumnTable(SqlStatement statement, int index) {
      if (statement != null && index < statement.getColumns().size()) {
         SqlColumn column = statement.getColumns().get(index);
         return statement.getResolvedTable(column.getTable() == null ? null : column.getTable().getName());
      } else {
         return null;
      }
   }

   /**
    * Returns the first capability problem for a write, or null, so writeResultSet can fall back
    * instead of failing. With query flag 2, mode 2 needs BULKUPSERT, mode 3 needs INSERT, mode 4
    * needs CREATE, ALTER, DROP and INSERT, and other modes need CREATE, DROP and MERGE. Query flag
    * 4 needs DELETE. When batchSize is non-zero, flag 1 with delimiter flag 1 needs ALTER and
    * DROP, and flag 2 with option flag 1 needs CREATE, DROP and INSERT.
    */
   protected Exception checkTransferCapabilities(int mode, WriteOptions options) {
      if (options.hasQueryFlag(2)) {
         switch (mode) {
            case 2:
               if (!this.supportsDml(8)) {
                  return new Exception("The 'UPSERT' transfer mode cannot proceed as it requires upsert capabilities.");
               }
               break;
            case 3:
               if (!this.supportsDml(1)) {
                  return new Exception("The 'INSERT' transfer mode cannot proceed as it requires insert capabilities.");
               }
               break;
            case 4:
               if (this.supportsDdl(7) && this.supportsDml(1)) {
                  break;
               }

               return new Exception("The 'TEMP TABLE INSERT' transfer mode cannot proceed as it requires create, drop, rename and insert capabilities.");
            default:
               if (this.supportsDdl(5) && this.supportsDml(16)) {
                  break;
               }

               return new Exception("The 'TEMP TABLE MERGE' transfer mode cannot proceed as it requires create, drop and merge capabilities.");
         }
      }

      if (options.hasQueryFlag(4) && !this.supportsDml(4)) {
         return new Exception("The 'GET DELETE' transfer mode cannot proceed as it requires delete capabilities.");
      }

      if (options.batchSize != 0) {
         if (options.hasQueryFlag(1) && options.hasDelimiterFlag(1) && !this.supportsDdl(6)) {
            return new Exception("The 'RENAME BACKUP MANAGER' cannot proceed as it requires drop table and rename table capabilities.");
         }

         if (options.hasQueryFlag(2) && options.hasOptionFlag(1) && (!this.supportsDdl(5) || !this.supportsDml(1))) {
            return new Exception("The 'ROWS BACKUP MANAGER' cannot proceed as it requires create table, drop table and insert-select capabilities.");
         }
      }

      return null;
   }

   /**
    * Errors are tagged with the data access name followed by DataAccess.
    */
   protected ConnectorException createException(String message) {
      return new ConnectorException(this.getDataAccessName() + "DataAccess", message);
   }

   /**
    * Reads driver and product names and versions from metadata; failures are only logged.
    */
   protected void logConnectionInfo() {
      if (this.dataConnection != null && this.dataConnection.getLogger() != null) {
         try {
            this.log2(5, "RealDB Connected. Driver Name: '{0}', Driver Version: '{1}', Driver DB Product Name: '{2}', Driver DB Product Version: '{3}'", new Object[]{this.jdbcConnection.getMetaData().getDriverName(), this.jdbcConnection.getMetaData().getDriverVersion(), this.jdbcConnection.getMetaData().getDatabaseProductName(), this.jdbcConnection.getMetaData().getDatabaseProductVersion()});
         } catch (Exception ex) {
            this.logWithModule(5, LogCategory.EXECUTION.withConnId(this.getConnectionId()), "Failed to retrieve the driver's DataSourceInformation: " + StringUtils3.getMessage(ex), new Object[0]);
         }
      }
   }

   /**
    * Each row lists, by position for DataTypesTable.TYPE_SPECS: name, code, maximum size, create
    * format, create parameters, provider type, the two max flags, default precision and default
    * scale.
    */
   private IResultSet createTypeResultSet(Vector types) throws Exception {
      Vector rows = new Vector();

      for(int i = 0; i < types.size(); ++i) {
         TypeInfo2 type = (TypeInfo2)types.get(i);
         Vector row = new Vector();
         row.add(type.typeName);
         row.add(Integer.valueOf(type.dataType));
         row.add(Integer.valueOf(type.maxPrecision));
         row.add(type.createFormat);
         row.add(type.createParams);
         row.add(type.providerType);
         row.add(Boolean.valueOf(type.supportsMax));
         row.add(Boolean.valueOf(type.useMaxSize));
         row.add(type.defaultPrecision);
         row.add(type.defaultScale);
         rows.add(row);
      }

      return DataTypesTable.createResultSet(DataTypesTable.TYPE_SPECS, rows, ((ExtendedDataConnection)this.dataConnection).getDefaultConverter());
   }

   /**
    * Reads a sys_tablecolumns row. The key flag is set by IsKey or, when that is false, by exact
    * membership in primaryKeys. IsNullable defaults to true, and precision and scale come from
    * NumericPrecision and NumericScale. Columns outside KNOWN_COLUMN_NAMES are appended to the
    * extended properties as name and value pairs.
    */
   protected ColumnInfo readCDataColumnInfo(ResultSetReader reader, String catalog, String schema, String table, List<String> primaryKeys, List<String> extraColumns) throws Exception {
      String columnCatalog = reader.getString("CatalogName", catalog);
      String columnSchema = reader.getString("SchemaName", schema);
      String tableName = reader.getString("TableName", table);
      String columnName = reader.getString("ColumnName");
      int dataType = reader.getInt("DataType", -99);
      int length = reader.getInt("Length", 2000);
      String searchable = this.getBooleanTrueLiteral(reader.getInt("DataType", -99), "");
      List<String> extendedProperties = new ArrayList<>();
      extendedProperties.add("SystemDataType");
      extendedProperties.add(reader.getString("DataTypeName"));
      extendedProperties.add("isSearchable");
      extendedProperties.add(searchable);
      extendedProperties.add("RealDbExtendDataType");
      extendedProperties.add(this.passThroughType(reader.getString("DataTypeName"), dataType) + "");
      extendedProperties.add("IsPseudoColumn");
      extendedProperties.add(reader.getString("IsPseudoColumn"));
      if (dataType == Types.TIMESTAMP && this.isLocalDateTimeType(reader.getString("DataTypeName"))) {
         extendedProperties.add("IsLocalDateTime");
         extendedProperties.add("true");
      }

      if (extraColumns != null && extraColumns.size() > 0) {
         for(int i = 0; i < extraColumns.size(); ++i) {
            extendedProperties.add(extraColumns.get(i));
            extendedProperties.add(reader.getString(extraColumns.get(i)));
         }
      }

      return new ColumnInfo(reader.getInt("Ordinal"), columnCatalog, columnSchema, tableName, columnName, dataType, 0, length, reader.getInt("NumericPrecision"), reader.getInt("NumericScale"), reader.getBoolean("IsGeneratedColumn"), true, reader.getBoolean("IsHidden"), StringUtils3.parseBoolean(reader.getString("IsNullable"), true), reader.getBoolean("IsReadOnly"), reader.getBoolean("IsKey") ? true : (primaryKeys == null ? false : primaryKeys.contains(columnName)), reader.getBoolean("IsAutoIncrement"), reader.getString("Description"), null, extendedProperties);
   }

   /**
    * Queries sys_tablecolumns with one bound parameter per non-null filter. With catalog null,
    * schema s and table t, the text ends WHERE SchemaName = ? AND TableName = ? and the parameters
    * are s and t. Failures are rewrapped with ErrorMessages' text.
    */
   protected ColumnInfo[] readCDataColumns(String catalog, String schema, String table) throws Exception {
      List<ColumnInfo> columns = new ArrayList<>();

      try {
         // Filters are appended first and the select is inserted in front afterwards, so each
         // clause only has to choose between WHERE and AND.
         StringBuilder where = new StringBuilder();
         QueryParameterCollection parameters = new QueryParameterCollection();
         if (catalog != null) {
            if (where.length() == 0) {
               where.append(" WHERE ");
            }

            where.append(" CatalogName = ?");
            parameters.add(new QueryParameter("catalog", catalog));
         }

         if (schema != null) {
            if (where.length() == 0) {
               where.append(" WHERE ");
            } else {
               where.append(" AND ");
            }

            where.append(" SchemaName = ?");
            parameters.add(new QueryParameter("schema", schema));
         }

         if (table != null) {
            if (where.length() == 0) {
               where.append(" WHERE ");
            } else {
               where.append(" AND ");
            }

            where.append(" TableName = ?");
            parameters.add(new QueryParameter("table", table));
         }

         where.insert(0, "SELECT *, IsPseudoColumn FROM sys_tablecolumns");
         ResultSetReader reader = null;

         try {
            reader = this.executeSimpleQuery(where.toString(), parameters);
            List<String> primaryKeys = null;
            // Primary keys are fetched only when operation bit 1 is set and a table is named;
            // otherwise the key flag rests on the IsKey column alone.
            if ((this.getOperationFlags() & 1) > 0 && !StringUtils3.isNullOrEmpty(table)) {
               primaryKeys = this.getPrimaryKeyNames(catalog, schema, table);
            }

            List<String> extraColumns = new ArrayList<>();
            // Result columns not in KNOWN_COLUMN_NAMES are collected once, before the rows are
            // read, and copied into every column's properties.
            List resultColumns = reader.getColumnNames();

            for(int i = 0; i < resultColumns.size(); ++i) {
               boolean known = false;
               String columnName = StringUtils3.normalizeName((String)resultColumns.get(i));

               for(int j = 0; j < KNOWN_COLUMN_NAMES.length; ++j) {
                  if (StringUtils3.equalsIgnoreCase(KNOWN_COLUMN_NAMES[j], columnName)) {
                     known = true;
                     break;
                  }
               }

               if (!known) {
                  extraColumns.add(columnName);
               }
            }

            while(reader.next()) {
               ColumnInfo info = this.readCDataColumnInfo(reader, catalog, schema, table, primaryKeys, extraColumns);
               if (info != null) {
                  this.logMessage(StringUtils3.format("ColumnInfo Catalog:{0}, Schema:{1}, Name:{2}, TypeName:{3}, TypeCode:{4}, Size:{5}, Precision:{6}, Scale:{7}, IsKey:{8}", new String[]{info.getCatalogName(), info.getSchemaName(), info.getColumnName(), info.getDataTypeName(), info.getDataType() + "", info.getColumnSize() + "", info.getPrecision() + "", info.getScale() + "", info.getIsKey() + ""}), 2);
                  columns.add(info);
               }
            }
         } finally {
            if (reader != null) {
               reader.close();
            }
         }
      } catch (Exception ex) {
         throw new ConnectorException("RealDbDataAccess", ErrorMessages.getMessage(ex));
      }

      this.logMessage("Success getCDataColumnInfos. Count:" + columns.size(), 5);
      return columns.toArray(new ColumnInfo[columns.size()]);
   }

   /**
    * Reads sys_schemas with an optional catalog filter. The columns are aliased to TABLE_SCHEM and
    * TABLE_CAT, and rows are read through readSchemas.
    */
   protected SchemaInfo[] readCDataSchemas(String catalog) throws Exception {
      try {
         StringBuilder where = new StringBuilder();
         QueryParameterCollection parameters = new QueryParameterCollection();
         if (catalog != null) {
            if (where.length() == 0) {
               where.append(" WHERE ");
            }

            where.append(" CatalogName = ?");
            parameters.add(new QueryParameter("catalog", catalog));
         }

         where.insert(0, "SELECT SchemaName as TABLE_SCHEM, CatalogName as TABLE_CAT FROM sys_schemas ");
         return this.readSchemas(this.executeSimpleQuery(where.toString(), parameters), catalog);
      } catch (Exception ex) {
         throw new ConnectorException("RealDbDataAccess", ErrorMessages.getMessage(ex));
      }
   }

   /**
    * Reads sys_primarykeys with the same optional filters as readCDataColumns.
    */
   protected PrimaryKeyInfo[] readCDataPrimaryKeys(String catalog, String schema, String table) throws Exception {
      List<PrimaryKeyInfo> keys = new ArrayList<>();

      try {
         StringBuilder where = new StringBuilder();
         QueryParameterCollection parameters = new QueryParameterCollection();
         if (catalog != null) {
            if (where.length() == 0) {
               where.append(" WHERE ");
            }

            where.append(" CatalogName = ?");
            parameters.add(new QueryParameter("catalog", catalog));
         }

         if (schema != null) {
            if (where.length() == 0) {
               where.append(" WHERE ");
            } else {
               where.append(" AND ");
            }

            where.append(" SchemaName = ?");
            parameters.add(new QueryParameter("schema", schema));
         }

         if (table != null) {
            if (where.length() == 0) {
               where.append(" WHERE ");
            } else {
               where.append(" AND ");
            }

            where.append(" TableName = ?");
            parameters.add(new QueryParameter("table", table));
         }

         where.insert(0, "SELECT CatalogName, SchemaName, TableName, ColumnName, KeySeq, KeyName FROM sys_primarykeys");
         ResultSetReader reader = null;

         try {
            reader = this.executeSimpleQuery(where.toString(), parameters);

            while(reader.next()) {
               keys.add(new PrimaryKeyInfo(reader.getShort("KeySeq"), reader.getString("KeyName"), reader.getString("CatalogName"), reader.getString("SchemaName"), reader.getString("TableName"), reader.getString("ColumnName"), null));
            }
         } finally {
            if (reader != null) {
               reader.close();
            }
         }
      } catch (Exception ex) {
         throw new ConnectorException("RealDbDataAccess", ErrorMessages.getMessage(ex));
      }

      this.logMessage("Success getCDataPrimaryKeyInfos. Count:" + keys.size(), 5);
      return keys.toArray(new PrimaryKeyInfo[keys.size()]);
   }

   /**
    * Reads sys_foreignkeys. Direction 1 filters on the table's own catalog, schema and name, with
    * the import key type. Any other direction filters on the Referenced columns, with the export
    * key type. The type text is written into the SQL as a literal, not a parameter. Referenced
    * columns become the primary-key side of each entry, and the table's own columns the
    * foreign-key side.
    */
   protected ForeignKeyInfo[] readCDataForeignKeys(String catalog, String schema, String table, int direction) throws Exception {
      List<ForeignKeyInfo> keys = new ArrayList<>();

      try {
         StringBuilder where = new StringBuilder();
         QueryParameterCollection parameters = new QueryParameterCollection();
         if (direction == 1) {
            if (catalog != null) {
               if (where.length() == 0) {
                  where.append(" WHERE ");
               }

               where.append(" CatalogName = ?");
               parameters.add(new QueryParameter("catalog", catalog));
            }

            if (schema != null) {
               if (where.length() == 0) {
                  where.append(" WHERE ");
               } else {
                  where.append(" AND ");
               }

               where.append(" SchemaName = ?");
               parameters.add(new QueryParameter("schema", schema));
            }

            if (table != null) {
               if (where.length() == 0) {
                  where.append(" WHERE ");
               } else {
                  where.append(" AND ");
               }

               where.append(" TableName = ?");
               parameters.add(new QueryParameter("table", table));
            }

            if (where.length() == 0) {
               where.append(" WHERE ");
            } else {
               where.append(" AND ");
            }

            where.append(" ForeignKeyType = '").append("FOREIGNKEY_TYPE_IMPORT").append("'");
         } else {
            if (catalog != null) {
               if (where.length() == 0) {
                  where.append(" WHERE ");
               }

               where.append(" ReferencedCatalogName = ?");
               parameters.add(new QueryParameter("catalog", catalog));
            }

            if (schema != null) {
               if (where.length() == 0) {
                  where.append(" WHERE ");
               } else {
                  where.append(" AND ");
               }

               where.append(" ReferencedSchemaName = ?");
               parameters.add(new QueryParameter("schema", schema));
            }

            if (table != null) {
               if (where.length() == 0) {
                  where.append(" WHERE ");
               } else {
                  where.append(" AND ");
               }

               where.append(" ReferencedTableName = ?");
               parameters.add(new QueryParameter("table", table));
            }

            if (where.length() == 0) {
               where.append(" WHERE ");
            } else {
               where.append(" AND ");
            }

            where.append(" ForeignKeyType = '").append("FOREIGNKEY_TYPE_EXPORT").append("'");
         }

         where.insert(0, "SELECT CatalogName, SchemaName, TableName, ColumnName, PrimaryKeyName, ForeignKeyName, ReferencedCatalogName, ReferencedSchemaName, ReferencedTableName, ReferencedColumnName, KeySeq, ForeignKeyType FROM sys_foreignkeys");
         ResultSetReader reader = null;

         try {
            reader = this.executeSimpleQuery(where.toString(), parameters);

            while(reader.next()) {
               keys.add(new ForeignKeyInfo(reader.getShort("KeySeq"), reader.getString("ReferencedCatalogName"), reader.getString("ReferencedSchemaName"), reader.getString("ReferencedTableName"), reader.getString("ReferencedColumnName"), reader.getString("CatalogName"), reader.getString("SchemaName"), reader.getString("TableName"), reader.getString("ColumnName"), reader.getString("PrimaryKeyName"), reader.getString("ForeignKeyName"), 7, null));
            }
         } finally {
            if (reader != null) {
               reader.close();
            }
         }
      } catch (Exception ex) {
         throw new ConnectorException("RealDbDataAccess", ErrorMessages.getMessage(ex));
      }

      this.logMessage("Success getCDataForeignKeyInfos. Count:" + keys.size(), 5);
      return keys.toArray(new ForeignKeyInfo[keys.size()]);
   }

   protected PrimaryKeyInfo[] readSqlitePrimaryKeys(String table) throws Exception {
      List<PrimaryKeyInfo> keys = new ArrayList<>();

      try {
         StringBuilder sql = new StringBuilder();
         sql.append("pragma table_info('");
         sql.append(this.escapeSqlQuote(table));
         sql.append("')");
         ResultSetReader reader = null;

         try {
            reader = this.executeSimpleQuery(sql.toString(), new QueryParameterCollection());

            while(reader.next()) {
               short keyPosition = reader.getShort("pk");
               if (keyPosition <= 0) {
                  continue;
               }

               keys.add(new PrimaryKeyInfo(keyPosition, null, this.readTableCat(reader), this.readTableSchem(reader), table, reader.getString("name"), null));
            }
         } finally {
            if (reader != null) {
               reader.close();
            }
         }
      } catch (Exception ex) {
         throw new ConnectorException("RealDbDataAccess", ErrorMessages.getMessage(ex));
      }

      this.logMessage("Success getSqlitePrimaryKeyInfos. Count:" + keys.size(), 5);
      return keys.toArray(new PrimaryKeyInfo[keys.size()]);
   }

   protected ForeignKeyInfo[] readSqliteForeignKeys(String table, int direction) throws Exception {
      List<ForeignKeyInfo> keys;
      if (direction == 1) {
         keys = this.readCrossReferences(null, table);
      } else {
         keys = new ArrayList<>();
         TableInfo[] tables = this.getTables(null, null, null, new String[]{"TABLE", "VIEW"});
         if (tables != null) {
            for(int i = 0; i < tables.length; ++i) {
               keys.addAll(this.readCrossReferences(table, tables[i].getTableName()));
            }
         }
      }

      this.logMessage("Success getSqliteForeignKeyInfos. Count:" + keys.size(), 5);
      return keys.toArray(new ForeignKeyInfo[keys.size()]);
   }

   /**
    * Hook mapping a driver type name and code to the code stored under the extended-type key; the
    * base keeps the code.
    */
   protected int passThroughType(String typeName, int dataType) {
      return dataType;
   }

   private List<ForeignKeyInfo> readCrossReferences(String referencedTable, String table) throws Exception {
      List<ForeignKeyInfo> keys = new ArrayList<>();

      try {
         StringBuilder sql = new StringBuilder();
         sql.append("pragma foreign_key_list('");
         sql.append(this.escapeSqlQuote(table));
         sql.append("')");
         ResultSetReader reader = null;

         try {
            reader = this.executeSimpleQuery(sql.toString(), new QueryParameterCollection());

            while(reader.next()) {
               String targetTable = reader.getString("table");
               if (referencedTable != null && !StringUtils3.equalsIgnoreCase(targetTable, referencedTable)) {
                  continue;
               }

               keys.add(new ForeignKeyInfo((short)(reader.getShort("seq") + 1), this.readTableCat(reader), this.readTableSchem(reader), reader.getString("table"), reader.getString("to"), this.readTableCat(reader), this.readTableSchem(reader), table, reader.getString("from"), null, null, 5, null));
            }
         } finally {
            if (reader != null) {
               reader.close();
            }
         }
      } catch (Exception ex) {
         if (!StringUtils3.contains(StringUtils3.getMessage(ex), "query does not return results", true)) {
            throw new ConnectorException("RealDbDataAccess", ErrorMessages.getMessage(ex));
         }
      }

      this.logMessage("Success getCrossReference. Count:" + keys.size(), 5);
      return keys;
   }

   /**
    * Computes the size arguments for a type's create format, returned as [name, first, second]
    * with empty strings in unused slots. Numeric types use precision and scale when createParams
    * mentions them. Temporal types use both when it mentions precision or scale. Other types use a
    * length or max. A type without size parameters, such as INTEGER, gives [name, empty, empty].
    */
   public static String[] buildTypeArgs(TypeInfo2 type, int length, int precision, int scale) throws Exception {
      String[] arguments = null;
      boolean numeric = isNumericType(type.dataType);
      boolean temporal = isTemporalType(type.dataType);
      if (numeric) {
         boolean usesPrecision = false;
         boolean usesScale = false;
         if (!StringUtils3.isNullOrEmpty(type.createParams) && type.createParams.contains("precision")) {
            usesPrecision = true;
            if (type.createParams.contains("scale")) {
               usesScale = true;
            }
         }

         // The scale cap is parsed from defaultPrecision, and is -1 when absent. For DECIMAL
         // (maximum 38, default 38), precision 50 with scale 2 becomes 38 and 38 / 3 = 12.
         // Precision 10 with scale -1 becomes 10 and 0, and a precision below 1 becomes 38.
         int maxPrecision = type.maxPrecision;
         int maxScale = StringUtils3.parseInt(type.defaultPrecision, -1);
         // useMaxSize ignores the request and takes the largest precision and the scale cap.
         if (type.useMaxSize) {
            precision = maxPrecision;
            scale = maxScale;
         } else {
            if (precision < 1) {
               precision = maxPrecision;
            } else if (precision > maxPrecision) {
               precision = maxPrecision;
               scale = precision / 3;
            }

            if (scale < 0) {
               scale = 0;
            }

            if (scale > maxScale) {
               scale = maxScale;
            }

            if (scale > precision) {
               scale = precision;
            }
         }

         if (usesPrecision && usesScale) {
            arguments = new String[]{precision + "", scale + ""};
         } else if (usesPrecision) {
            arguments = new String[]{precision + ""};
         }
      } else if (temporal) {
         boolean usesPrecision = false;
         boolean usesScale = false;
         if (!StringUtils3.isNullOrEmpty(type.createParams)) {
            if (type.createParams.contains("precision")) {
               usesPrecision = true;
            } else if (type.createParams.contains("scale")) {
               usesScale = true;
            }
         }

         // Temporal types clamp precision and scale to maxPrecision, and useMaxSize sets both to
         // it.
         int maxPrecision = type.maxPrecision;
         if (type.useMaxSize) {
            precision = maxPrecision;
            scale = maxPrecision;
         } else {
            if (precision < 0 || precision > maxPrecision) {
               precision = maxPrecision;
            }

            if (scale < 0 || scale > maxPrecision) {
               scale = maxPrecision;
            }
         }

         if (usesScale || usesPrecision) {
            arguments = new String[]{precision + "", scale + ""};
         }
      } else {
         boolean usesLength = false;
         boolean usesMaxLength = false;
         if (!StringUtils3.isNullOrEmpty(type.createParams)) {
            if (type.createParams.contains("max length")) {
               usesMaxLength = true;
            } else if (type.createParams.contains("length")) {
               usesLength = true;
            }
         }

         // For length types, supportsMax picks max or maxPrecision regardless of the request.
         // Otherwise the requested length is used when it is between 1 and maxPrecision, and
         // maxPrecision is used when it is not. VARBINARY with length 0 gets 2147483647.
         if (type.supportsMax) {
            if (usesMaxLength) {
               arguments = new String[]{"max"};
            } else if (usesLength) {
               arguments = new String[]{type.maxPrecision + ""};
            }
         } else if (usesLength) {
            if (length >= 1 && length <= type.maxPrecision) {
               arguments = new String[]{length + ""};
            } else {
               arguments = new String[]{type.maxPrecision + ""};
            }
         }
      }

      // A single argument is padded with an empty second slot.
      if (arguments != null && arguments.length != 0) {
         if (arguments.length == 1) {
            return new String[]{type.typeName, arguments[0], ""};
         }

         return new String[]{type.typeName, arguments[0], arguments[1]};
      } else {
         return new String[]{type.typeName, "", ""};
      }
   }

   /**
    * NUMERIC and REAL are not in the set, because mapJdbcType folds them into DECIMAL and FLOAT
    * first.
    */
   protected static boolean isNumericType(int dataType) {
      return dataType == Types.INTEGER || dataType == Types.BIGINT || dataType == Types.SMALLINT || dataType == Types.FLOAT || dataType == Types.DOUBLE || dataType == Types.DECIMAL || dataType == Types.TINYINT || dataType == TYPE_UNSIGNED_TINYINT_CODE || dataType == TYPE_UNSIGNED_SMALLINT_CODE || dataType == TYPE_UNSIGNED_INTEGER_CODE || dataType == TYPE_UNSIGNED_BIGINT_CODE;
   }

   /**
    * Temporal codes include 132183 as well as TIME, DATE and TIMESTAMP.
    */
   public static boolean isTemporalType(int dataType) {
      return dataType == Types.TIME || dataType == Types.DATE || dataType == 132183 || dataType == Types.TIMESTAMP;
   }

   /**
    * Fills precision and scale of DECIMAL entries from their defaults when either is missing. The
    * TypeInfo2 objects are changed in place while being copied into a new list.
    */
   private Vector fixDecimalTypes(Vector types) {
      Vector result = new Vector();

      for(int i = 0; i < types.size(); ++i) {
         TypeInfo2 type = (TypeInfo2)types.get(i);
         if (type.dataType == 3 && (type.precision == null || type.scale == null)) {
            type.precision = type.defaultPrecision;
            type.scale = type.defaultScale;
         }

         result.add(type);
      }

      return result;
   }

   /**
    * Turns a ConnectionContext into a property table. All its properties, lower-cased, feed
    * buildConnectionString. Selected properties are copied under the names openConnection reads,
    * for example convertdatetimetogmt as storegmtdatetime and cachecommandtimeout as
    * commandtimeout. The current dataConnection, which is still the context, is passed to the
    * wrapper as its second argument.
    */
   private IDataConnection wrapConnection(ConnectionContext source) throws Exception {
      HashMap<String, String> properties = new HashMap<>();

      for(String name : source.listConnectionPropertyNames()) {
         String value = source.getConnectionProperty(name);
         properties.put(StringUtils3.toLower(name), value);
      }

      String connectionString = this.buildConnectionString(properties);
      Hashtable settings = new Hashtable();
      putLowerCaseProperty(settings, "storegmtdatetime", source.getConnectionProperty("convertdatetimetogmt"));
      putLowerCaseProperty(settings, "datetimestringformat", source.getConnectionProperty("DateTimeStringFormat"));
      putLowerCaseProperty(settings, "booleanasbit", source.getConnectionProperty("BooleanAsBit"));
      putLowerCaseProperty(settings, "querypassthrough", source.getConnectionProperty("QueryPassthrough"));
      putLowerCaseProperty(settings, "ignoretypeerrors", source.getConnectionProperty("ignoretypeerrors"));
      putLowerCaseProperty(settings, "connectionstring", connectionString);
      putLowerCaseProperty(settings, "commandtimeout", source.getConnectionProperty("cachecommandtimeout"));
      return new PropertyTableConnection(settings, this.dataConnection);
   }

   /**
    * A null value removes the key instead of being stored, since Hashtable does not accept null
    * values.
    */
   private static void putLowerCaseProperty(Hashtable table, String name, String value) {
      String key = name.toLowerCase();
      if (value == null) {
         if (table.containsKey(key)) {
            table.remove(key);
         }
      } else {
         table.put(key, value);
      }
   }

   /**
    * Fits a name into maxLength by keeping a prefix and adding _ followed by the name's hash
    * remainder in hex. A 40-character name with limit 30 keeps 25 characters plus a 5-character
    * suffix. For a negative hash the remainder is negative, and %04X prints all 8 hex digits of
    * the int. The suffix then has 9 characters and the prefix shrinks to 21, so the length still
    * equals the limit.
    */
   protected static String shortenName(String name, int maxLength) {
      String result = name;
      if (maxLength > 0 && result.length() > maxLength) {
         String suffix = "_" + String.format("%04X", Integer.valueOf(result.hashCode() % 65535));
         String prefix = result.substring(0, maxLength - suffix.length());
         result = prefix + suffix;
      }

      return result;
   }

   /**
    * Static form of truncateTableName with an explicit limit; the name is shortened only when it
    * is longer than maxLength.
    */
   public static SqlTable truncateTableForLength(SqlTable table, int maxLength) {
      String name = table.getName();
      if (name.length() > maxLength) {
         String shortName = shortenName(name, maxLength);
         return table.hasAlias() ? SqlTable.createBuilder(table.getCatalog(), table.getSchema(), shortName).setAlias(table.getAlias()).setJoin(table.getJoin()).setNestedJoin(table.getNestedJoin()).setQuery(table.getQuery()).setTableValueFunction(table.getTableValueFunction()).setCrossApply(table.getCrossApply()).setPivot(table.getPivot()).build() : SqlTable.createBuilder(table.getCatalog(), table.getSchema(), shortName).setAlias(null).setJoin(table.getJoin()).setNestedJoin(table.getNestedJoin()).setQuery(table.getQuery()).setTableValueFunction(table.getTableValueFunction()).setCrossApply(table.getCrossApply()).setPivot(table.getPivot()).build();
      } else {
         return table;
      }
   }

   /**
    * Doubles each single quote so the value can sit inside a quoted SQL literal: it's becomes
    * it''s.
    */
   protected String escapeSqlQuote(String value) {
      int length = value.length();
      StringBuilder builder = new StringBuilder(length);

      for(int i = 0; i < length; ++i) {
         char current = value.charAt(i);
         if (current == '\'') {
            builder.append('\'');
         }

         builder.append(current);
      }

      return builder.toString();
   }

   /**
    * Names the metadata parameter types tested in buildProcedureCollection and mapParamDirection:
    * 1 IN, 2 INOUT, 3 RESULT, 4 OUT and 5 RETURN.
    */
   private static String getParamDirectionName(int paramType) {
      switch (paramType) {
         case 0:
            return "UNKNOWN";
         case 1:
            return "IN";
         case 2:
            return "INOUT";
         case 3:
            return "RESULT";
         case 4:
            return "OUT";
         case 5:
            return "RETURN";
         default:
            return "";
      }
   }

   /**
    * Converts a metadata parameter type to the binding direction setStatementParameter expects. IN
    * (1) becomes 0, INOUT (2) stays 2, OUT (4) becomes 1 and RETURN (5) becomes 3. Other types,
    * including RESULT (3), bind as input 0.
    */
   private static int mapParamDirection(int paramType) {
      if (paramType == 1) {
         return 0;
      } else if (paramType == 2) {
         return 2;
      } else if (paramType == 4) {
         return 1;
      } else {
         return paramType == 5 ? 3 : 0;
      }
   }

   /**
    * Collects parameter sets for one prepared statement, so every statement added between clears
    * must share the SQL of the first one. JDBC keeps earlier bindings until they are replaced, so
    * each set should bind the same positions.
    */
   class BatchManager implements IBatchOperationMgr {
      private JdbcDataAccess dataAccess;
      private ILogger logger;
      /**
       * results holds the counts from the last executeBatch, and count is the number of sets added
       * since the last clear.
       */
      private int[] results;
      private int count;
      private PreparedStatement statement;

      public BatchManager(JdbcDataAccess dataAccess, ILogger logger) {
         this.dataAccess = dataAccess;
         this.logger = logger;
      }

      @Override
      public void addBatch(IDataStatement dataStatement, SqlParser parser) throws Exception {
         this.addBatch(dataStatement, parser, null);
      }

      /**
       * Uses the owner's jdbcConnection directly, so the connection must be open. Parameters bind
       * at positions starting from 1.
       */
      @Override
      public void addBatch(IDataStatement dataStatement, SqlParser parser, QueryParameterCollection parameters) throws Exception {
         if (this.logger != null) {
            this.logger.log(5, LogCategory.BATCH.withConnId(this.dataAccess.getConnectionId()).withCode("[RealDB Batch Manager]"), "Add batch. SQL: {0}", parser.getOriginal());
         }

         // Only the first set after a clear prepares SQL and resets earlier results. Later calls
         // use their parser only for the log line.
         if (this.statement == null) {
            this.results = null;
            String sql = this.dataAccess.modifyStatement(parser.getStatement());
            this.statement = this.dataAccess.jdbcConnection.prepareStatement(sql);
            this.dataAccess.setStatementTimeout(this.statement, this.dataAccess.defaultTimeout);
         }

         if (parameters != null) {
            for(int i = 0; i < parameters.size(); ++i) {
               this.dataAccess.bindQueryParameter(this.statement, parameters.get(i), i + 1);
            }
         }

         this.statement.addBatch();
         ++this.count;
      }

      /**
       * Closes the statement in finally so it is released even when clearBatch fails, then resets
       * all state so the next addBatch prepares again.
       */
      @Override
      public void clearBatch() throws Exception {
         if (this.logger != null) {
            this.logger.log(5, LogCategory.BATCH.withConnId(this.dataAccess.getConnectionId()).withCode("[RealDB Batch Manager]"), "Clearing the batch.");
         }

         if (this.statement != null) {
            try {
               this.statement.clearBatch();
            } finally {
               this.statement.close();
            }
         }

         this.statement = null;
         this.results = null;
         this.count = 0;
      }

      /**
       * Runs the batch and logs the sum of the returned counts. The statement and count stay in
       * place, so more sets can be added until clearBatch.
       */
      @Override
      public int[] executeBatch() throws Exception {
         if (this.logger != null) {
            this.logger.log(5, LogCategory.BATCH.withConnId(this.dataAccess.getConnectionId()).withCode("[RealDB Batch Manager]"), "Starting to executing batch.");
         }

         int affectedRows = 0;
         this.results = null;
         if (this.statement != null) {
            this.results = this.statement.executeBatch();
         }

         if (this.results != null) {
            for(int i = 0; i < this.results.length; ++i) {
               affectedRows += this.results[i];
            }
         }

         if (this.logger != null) {
            this.logger.log(5, LogCategory.BATCH.withConnId(this.dataAccess.getConnectionId()).withCode("[RealDB Batch Manager]"), "Executing batch is finished. Effected Rows: {0}", Integer.valueOf(affectedRows));
         }

         return this.results;
      }

      /**
       * Out-of-range indexes, and a batch that has not run, give 0.
       */
      @Override
      public int getBatchAffectedRows(int index) {
         if (this.results == null) {
            return 0;
         } else {
            return index >= 0 && index < this.results.length ? this.results[index] : 0;
         }
      }

      /**
       * No per-entry errors are recorded.
       */
      @Override
      public Exception getBatchError(int index) {
         return null;
      }

      @Override
      public int getBatchCount() {
         return this.count;
      }

      @Override
      public void setContextVariable(String name, String value) {
      }
   }

   /**
    * Plain holder of five strings set in the constructor.
    */
   class NameTriple {
      public String first;
      public String second;
      public String third;
      public String fourth;
      public String fifth;

      public NameTriple(String first, String second, String third, String fourth, String fifth) {
         this.first = first;
         this.second = second;
         this.third = third;
         this.fourth = fourth;
         this.fifth = fifth;
      }
   }
}
