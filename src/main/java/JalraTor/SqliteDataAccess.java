/*
 * Adapts the generic JDBC data access layer to SQLite through the org.sqlite driver. It exposes
 * one fixed catalog, CData, and one schema named SQLite. Connection properties become a
 * jdbc:sqlite: URL once the database file is confirmed to exist, and parseConnectionProperties
 * turns such a URL back into properties. Column metadata trusts the declared type name over the
 * driver's code, and createDataTypeList maps JDBC types to SQLite storage types. Upserts use
 * REPLACE INTO. The nested rewriter turns INDEXOF into INSTR minus one and can add NOCASE
 * collation to column definitions.
 */
package JalraTor;

import cdata.sql.CatalogInfo;
import cdata.sql.ColumnInfo;
import cdata.sql.ForeignKeyInfo;
import cdata.sql.IDataConnection;
import cdata.sql.IResultSet;
import cdata.sql.PrimaryKeyInfo;
import cdata.sql.RebuildOptions;
import cdata.sql.SQLQuery;
import cdata.sql.SchemaInfo;
import cdata.sql.SqlColumn;
import cdata.sql.SqlColumnDefinition;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlOperationColumn;
import cdata.sql.SqlOperationExpression;
import cdata.sql.SqlOperationType;
import cdata.sql.SqlParser;
import cdata.sql.SqlTable;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;
import cdata.sql.StatementType;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Time;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class SqliteDataAccess extends JdbcDataAccess {
  private static final String TIME_PATTERN = "HH:mm:ss.SSS";

  private final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.S");
  /**
   * Per-instance formatter that convertValue uses to write java.sql.Time values as text.
   */
  private final SimpleDateFormat timeFormat = new SimpleDateFormat(TIME_PATTERN);
  /**
   * Prefixes removed by parseConnectionProperties before the path is split from the query.
   */
  private static final String[] URL_PREFIXES = new String[]{"jdbc:sqlite:"};
  public static final String CONNECTION_CLASS = "org.sqlite.Conn";
  /**
   * The driver class that createDriver loads whatever URL or class name it receives.
   */
  public static final String DRIVER_CLASS = "org.sqlite.JDBC";


  public SqliteDataAccess(IDataConnection connection) {
    super(connection);
  }

  @Override
  public ParseSettings getSchemaModel() {
    // Built lazily once and cached in the inherited field, so every later call returns the same
    // object and a caller's changes to it persist.
    if(this.capabilities == null) {
      this.capabilities = new ParseSettings();
      this.capabilities.enabled = false;
      // The single group column has the same name as the key that parseConnectionProperties stores
      // the path under.
      this.capabilities.groupByColumns = new String[]{"file"};
      this.capabilities.caseSensitive = true;
      this.capabilities.explicitJoin = true;
    }
    return this.capabilities;
  }

  @Override
  public String getDefaultSchema() {
    return "SQLiteDataAccess";
  }

  @Override
  public CatalogInfo[] getCatalogs() throws Exception {
    // Connects first if needed, then reports the one fixed catalog.
    this.ensureConnected();
    this.logMessage("Invoking getCatalogs()", 5);
    this.logMessage("Single Catalog:CData", 5);
    return new CatalogInfo[]{new CatalogInfo("CData", null)};
  }

  @Override
  public SchemaInfo[] getSchemas(String catalog) throws Exception {
    this.ensureConnected();
    this.logMessage(StringUtils3.format("Invoking getSchemas({0})", new String[]{catalog}), 5);
    // A null catalog, or CData in any letter case, matches; any other catalog yields an empty
    // array rather than an error.
    if(catalog == null || StringUtils3.equalsIgnoreCase(catalog, "CData")) {
      this.logMessage(StringUtils3.format("Single Schema. Catalog:{0}, Schema:{1}", new String[]{"CData", this.getDataAccessName()}), 5);
      return new SchemaInfo[]{new SchemaInfo("CData", this.getDataAccessName(), null)};
    } else {
      return new SchemaInfo[0];
    }
  }

  @Override
  public PrimaryKeyInfo[] getPrimaryKeys(String catalog, String schema, String table) throws Exception {
    // Only the table name is passed on; catalog and schema are ignored.
    return this.readSqlitePrimaryKeys(table);
  }

  @Override
  public ForeignKeyInfo[] getForeignKeys(String catalog, String schema, String table, int keyType) throws Exception {
    return this.readSqliteForeignKeys(table, keyType);
  }

  @Override
  public BatchResult writeResultSet(IResultSet resultSet, SqlTable table, WriteOptions settings) throws Exception {
    // Works on a copy so the flag changes below do not reach the caller's settings object.
    settings = settings.copy();
    // When query flag 1 is set, bits 0x20 and 0x10 are cleared, each with a log entry; for
    // example, delimiterChar 0x31 becomes 0x11 and then 0x01.
    if(settings.hasQueryFlag(1)) {
      if(settings.hasDelimiterFlag(32)) {
        // Disable column data type change
        settings.delimiterChar &= ~0x20;
        this.logWithModule(2, LogCategory.ALTER_TABLE.withConnId(this.getConnectionId()), "The column data type alteration is disabled.", new Object[0]);
      }

      if(settings.hasDelimiterFlag(16)) {
        // Disable column size change
        settings.delimiterChar &= ~0x10;
        this.logWithModule(2, LogCategory.ALTER_TABLE.withConnId(this.getConnectionId()), "The column size alteration is disabled.", new Object[0]);
      }
    }

    return super.writeResultSet(resultSet, table, settings);
  }

  @Override
  public PreparedStatement prepareUpsertStatement(SqlTable table, ColumnInfo[] columnInfos, Integer[] columnIndexes) throws Exception {
    // Builds the column and parameter lists together and skips indexes of -1. Parameter names keep
    // the original position, so indexes {0,-1,2} yield names built from @p1 and @p3, leaving a
    // gap.
    StringBuilder columns = new StringBuilder();
    StringBuilder values = new StringBuilder();
    RebuildOptions rebuildOptions = this.rebuildOptions;

    for(int i = 0; i < columnIndexes.length; ++i) {
      if(columnIndexes[i].intValue() != -1) {
        // Any entry other than -1 is used as an index into columnInfos.
        ColumnInfo column = columnInfos[columnIndexes[i].intValue()];
        if(columns.length() > 0) {
          columns.append(",");
          values.append(",");
        }

        columns.append(rebuildOptions.quoteIdentifierWithDot(column.getColumnName()));
        values.append(new SqlValueExpression("@p" + (i + 1)).getValueAsNamedParameter(rebuildOptions));
      }
    }

    String sql = this.buildTableName(table);

    // REPLACE INTO is SQLite's insert-or-replace: a row that conflicts on a unique or primary key
    // is deleted and the new row is inserted.
    sql = "REPLACE INTO " + sql + " (" + columns.toString() + ") VALUES (" + values.toString() + ")";

    return this.jdbcConnection.prepareStatement(sql);
  }

  @Override
  public void setUpsertParameters(PreparedStatement statement, Object[] parameters) throws Exception {
    // Binds by position from 1, so the array must match the order and count of the placeholders
    // built by prepareUpsertStatement.
    for(int i = 0; i < parameters.length; ++i) {
      statement.setObject(i + 1, parameters[i]);
    }
  }

  @Override
  public SqlTable createTempTableFrom(SqlTable sourceTable, SqlTable targetTable, boolean dropExisting, WriteOptions settings) throws Exception {
    // Normalize each name part before building the new table
    String targetName = this.normalizeIdentifier(targetTable.getName());
    targetTable = SqlTable.createBuilder(this.normalizeIdentifier(targetTable.getCatalog()), this.normalizeIdentifier(targetTable.getSchema()), targetName).build();
    // buildTableName keeps only the table name, so the normalized catalog and schema never reach
    // the SQL.
    targetName = this.buildTableName(targetTable);
    String sourceName = this.buildTableName(sourceTable);
    if(dropExisting) {
      // Drop the table in case it exists
      String dropSql = "DROP TABLE IF EXISTS {0};\n";
      dropSql = StringUtils3.format(dropSql, new String[]{targetName});
      this.runQuery(new SQLQuery(new SqlParser(dropSql, null, StatementType.DROP), 1), null, 0);
    }

    // WHERE 1=0 copies the source's columns with no rows; in SQLite, CREATE TABLE AS does not copy
    // keys or constraints.
    String createSql = "CREATE TABLE {0} AS SELECT * FROM {1} WHERE 1=0;";
    createSql = StringUtils3.format(createSql, new String[]{targetName, sourceName});
    this.runQuery(new SQLQuery(new SqlParser(createSql, null, StatementType.CREATE), 1), null, 0);
    // The returned table carries the normalized names, unlike the argument passed in.
    return targetTable;
  }

  @Override
  public String getDataAccessName() {
    return "SQLite";
  }

  @Override
  protected DriverLoader createDriver(String url, String driverClass, HashMap<String, String> properties) throws Exception {
    // Always loads org.sqlite.JDBC; url, driverClass and properties are not consulted.
    return DriverLoader.load(DRIVER_CLASS);
  }

  @Override
  protected DataAccessHelper createQueryModifier() {
    // The rewriter is built with both of its flags false.
    return new SqliteDataAccess.SqliteRewriter(this, false, false);
  }

  @Override
  protected String readTableCat(ResultSetReader reader) throws Exception {
    // Every metadata row reports catalog CData, matching getCatalogs, whatever the driver
    // returned.
    return "CData";
  }

  @Override
  protected String readTableSchem(ResultSetReader reader) throws Exception {
    // Every row reports schema SQLite, matching getSchemas.
    return this.getDataAccessName();
  }

  @Override
  protected String buildConnectionString(HashMap<String, String> properties) throws Exception {
    // database takes precedence. datasource is used only when database is null, not when it is
    // empty, so an empty database value fails below.
    String database = properties.get("database");
    if(database == null) {
      database = properties.get("datasource");
    }

    if(database != null && database.length() > 0) {
      // A path that does not exist is reported as a ConnectorException before any connection is
      // attempted.
      File file = new File(database);
      if(!file.exists()) {
        throw new ConnectorException("SQLite", "The specified database could not be found: " + database + ".");
      } else {
        StringBuffer buf = new StringBuffer();
        // For database C:/data/app.db the URL is jdbc:sqlite:C:/data/app.db; the path is appended
        // as given.
        buf.append("jdbc:sqlite:").append(database);
        return buf.toString();
      }
    } else {
      throw new ConnectorException("SQLite", "You must provide a value for the database to connect to.");
    }
  }

  @Override
  protected ColumnInfo readColumnInfo(ResultSetReader reader, List<String> keyColumns, String catalog, String schema, String table) throws Exception {
    // The requested catalog, schema and table are passed as the second getString argument for
    // these three columns.
    String tableCat = reader.getString("TABLE_CAT", catalog);
    String tableSchem = reader.getString("TABLE_SCHEM", schema);
    String tableName = reader.getString("TABLE_NAME", table);
    String columnName = reader.getString("COLUMN_NAME");
    String typeName = reader.getString("TYPE_NAME");
    // Type code derived from the declared type name
    int typeCode = TypeNames.getJdbcTypeCode(typeName);

    /* SPECIAL CASE HANDLING FOR BIGINT */
    if(StringUtils3.equalsIgnoreCase(typeName, "bigint")) {
      // -5 is java.sql.Types.BIGINT and replaces whatever the name lookup gave.
      typeCode = -5;
    }

    /* SPECIAL CASE HANDLING FOR BLOB */
    if(StringUtils3.equalsIgnoreCase(typeName, "blob")) {
      // -2 is java.sql.Types.BINARY.
      typeCode = -2;
    }

    // Type code reported by the driver
    int dataType = this.mapJdbcType(reader.getInt("DATA_TYPE", -99));

    // Because the name-derived code always wins, dataType always ends equal to typeCode. For
    // example, a column declared bigint that the driver reports as 4 ends as -5.
    if (typeCode != dataType) {
      // Prefer the type derived from the type name
      dataType = typeCode;
    }
    
    // Uses the raw driver code, not the mapped dataType or the name-derived code.
    String searchable = this.getBooleanTrueLiteral(reader.getInt("DATA_TYPE", -99), typeName);
    // Extra properties form a flat list of alternating names and values.
    List<String> properties = new ArrayList<>();
    properties.add("SystemDataType"); properties.add(typeName);
    // isLocalDateTimeType always returns true here, so every column whose name-derived code is 93
    // gets IsLocalDateTime.
    if(typeCode == 93 /*Types.TIMESTAMP*/ && this.isLocalDateTimeType(typeName)) {
      properties.add("IsLocalDateTime"); properties.add("true");
    }
    properties.add("isSearchable"); properties.add(searchable);
    // 2000 is passed to getInt as the default for COLUMN_SIZE.
    int columnSize = reader.getInt("COLUMN_SIZE", 2000);
    // IS_NULLABLE is parsed with NULLABLE == 1 as its default. The key flag uses an exact,
    // case-sensitive match against keyColumns.
    return new ColumnInfo(reader.getInt("ORDINAL_POSITION"), tableCat, tableSchem, tableName, columnName, dataType, 0, columnSize, JdbcTypes.getSizeAdjusted(dataType, columnSize), reader.getInt("DECIMAL_DIGITS"), reader.getBoolean("IS_GENERATEDCOLUMN"), true, false, StringUtils3.toBoolean(reader.getString("IS_NULLABLE"), reader.getInt("NULLABLE") == 1), reader.getBoolean("ISREADONLY"), this.containsMatch(keyColumns, columnName), StringUtils3.toBoolean(reader.getString("IS_AUTOINCREMENT"), false), reader.getString("REMARKS"), null, properties);
  }

  @Override
  protected PrimaryKeyInfo readPrimaryKeyInfo(ResultSetReader reader, String catalog, String schema) throws Exception {
    // Catalog and schema come from readTableCat and readTableSchem, so they are CData and SQLite
    // whatever arguments are given.
    return new PrimaryKeyInfo(reader.getShort("KEY_SEQ"), reader.getString("PK_NAME"), this.readTableCat(reader), this.readTableSchem(reader), reader.getString("TABLE_NAME"), reader.getString("COLUMN_NAME"), null);
  }

  @Override
  protected ForeignKeyInfo readForeignKeyInfo(ResultSetReader reader, String catalog, String schema) throws Exception {
    // The primary and foreign sides both get CData and SQLite.
    return new ForeignKeyInfo(reader.getShort("KEY_SEQ"), this.readTableCat(reader), this.readTableSchem(reader), reader.getString("PKTABLE_NAME"), reader.getString("PKCOLUMN_NAME"), this.readTableCat(reader), this.readTableSchem(reader), reader.getString("FKTABLE_NAME"), reader.getString("FKCOLUMN_NAME"), reader.getString("PK_NAME"), reader.getString("FK_NAME"), reader.getInt("DEFERRABILITY"), null);
  }

  @Override
  protected String getIdentityValueSql(String column, String catalog, String schema, String table) throws Exception {
    // Takes MAX of the column as the identity value; for column id this gives SELECT MAX(id) AS id
    // FROM, followed by the name from buildTableName, which drops catalog and schema.
    SqlTable sqlTable = SqlTable.createBuilder(catalog, schema, table).build();
    String sql = "SELECT MAX({0}) AS {1} FROM {2}";
    return StringUtils3.format(sql, new String[]{column, column, this.buildTableName(sqlTable)});
  }

  @Override
  protected int normalizeType(int type) {
    // 16 (java.sql.Types.BOOLEAN) becomes 4 (INTEGER); every other code passes through unchanged.
    switch(type) {
      case 16:
        return 4;
      default:
        return type;
    }
  }

  @Override
  public Object convertValue(Object value, int type, int size) throws Exception {
    // Null returns before any type check.
    if(value == null) {
      return null;
    } else {
      // Type 92 is java.sql.Types.TIME. Time values are stored as text in the "HH:mm:ss.SSS"
      // pattern.
      if(type == 92) {
        // A TimeValue2 uses its own toString and a java.sql.Time is formatted with timeFormat; any
        // other value falls through to the parent.
        if(value instanceof TimeValue2) {
          return ((TimeValue2)value).toString();
        }

        if(value instanceof Time) {
          return this.timeFormat.format(value);
        }
      }

      // Under type 16 a Boolean becomes 1 or 0, matching the INT storage listed for BIT in
      // createDataTypeList.
      if(type == 16 && value instanceof Boolean) {
        value = ((Boolean)value).booleanValue()?1:0;
      }

      return super.convertValue(value, type, size);
    }
  }

  @Override
  protected AlterHelper createTransferHandler() {
    // Verbosity defaults to 1; a value that parseInt rejects with a ConnectorException leaves the
    // default in place.
    String verbosity = this.dataConnection.getConnectionProperty("Verbosity");
    int level = 1;
    if(!StringUtils3.isNullOrEmpty(verbosity)) {
      try {
        level = StringUtils3.parseInt(verbosity, level);
      } catch (ConnectorException ignored) {
      }
    }

    return new CacheTableWriter(this, this.dataConnection.getLogger(), level, 2);
  }

  @Override
  protected Vector createDataTypeList() {
    // Each entry maps a JDBC type code to the SQLite type used in CREATE statements, and several
    // codes share one storage type; for example, 12 VARCHAR and 1 CHAR both create TEXT.
    Vector types = new Vector();

    {
      TypeInfo2 type = new TypeInfo2();
      type.typeName = "TEXT";
      type.dataType = 12;
      type.maxPrecision = 2147483647;
      type.createFormat = "TEXT";
      type.defaultPrecision = null;
      type.providerType = "VARCHAR";
      type.supportsMax = true;
      type.useMaxSize = true;
      type.defaultScale = null;
      type.createParams = null;
      types.add(type);
    }

    {
      // This CHAR entry is the only one that sets baseDataType, pointing it at 12, the VARCHAR
      // code.
      TypeInfo2 type = new TypeInfo2();
      type.typeName = "TEXT";
      type.baseDataType = 12;
      type.dataType = 1;
      type.maxPrecision = 2147483647;
      type.createFormat = "TEXT";
      type.defaultPrecision = null;
      type.providerType = "CHAR";
      type.supportsMax = true;
      type.useMaxSize = true;
      type.defaultScale = null;
      type.createParams = null;
      types.add(type);
    }

    {
      // Code 16 is created as INT, consistent with convertValue writing Booleans as 1 or 0.
      TypeInfo2 type = new TypeInfo2();
      type.typeName = "INT";
      type.dataType = 16;
      type.maxPrecision = 10;
      type.createFormat = "INT";
      type.defaultPrecision = null;
      type.providerType = "BIT";
      type.supportsMax = true;
      type.useMaxSize = true;
      type.defaultScale = null;
      type.createParams = null;
      types.add(type);
    }

    {
      TypeInfo2 type = new TypeInfo2();
      type.typeName = "BLOB";
      type.dataType = -2;
      type.maxPrecision = 2147483647;
      type.createFormat = "BLOB";
      type.defaultPrecision = null;
      type.providerType = "BINARY";
      type.supportsMax = true;
      type.useMaxSize = true;
      type.defaultScale = null;
      type.createParams = null;
      types.add(type);
    }

    {
      TypeInfo2 type = new TypeInfo2();
      type.typeName = "BLOB";
      type.dataType = -3;
      type.maxPrecision = 2147483647;
      type.createFormat = "BLOB";
      type.defaultPrecision = null;
      type.providerType = "VARBINARY";
      type.supportsMax = true;
      type.useMaxSize = true;
      type.defaultScale = null;
      type.createParams = null;
      types.add(type);
    }

    {
      TypeInfo2 type = new TypeInfo2();
      type.typeName = "BIGINT";
      type.dataType = -5;
      type.maxPrecision = 10;
      type.createFormat = "BIGINT";
      type.defaultPrecision = null;
      type.providerType = "BIGINT";
      type.supportsMax = true;
      type.useMaxSize = true;
      type.defaultScale = null;
      type.createParams = null;
      types.add(type);
    }

    {
      TypeInfo2 type = new TypeInfo2();
      type.typeName = "INT";
      type.dataType = 4;
      type.maxPrecision = 10;
      type.createFormat = "INT";
      type.defaultPrecision = null;
      type.providerType = "INTEGER";
      type.supportsMax = true;
      type.useMaxSize = true;
      type.defaultScale = null;
      type.createParams = null;
      types.add(type);
    }

    {
      TypeInfo2 type = new TypeInfo2();
      type.typeName = "INT";
      type.dataType = 5;
      type.maxPrecision = 10;
      type.createFormat = "INT";
      type.defaultPrecision = null;
      type.providerType = "SMALLINT";
      type.supportsMax = true;
      type.useMaxSize = true;
      type.defaultScale = null;
      type.createParams = null;
      types.add(type);
    }

    {
      TypeInfo2 type = new TypeInfo2();
      type.typeName = "REAL";
      type.dataType = 6;
      type.maxPrecision = 53;
      type.createFormat = "REAL";
      type.defaultPrecision = null;
      type.providerType = "FLOAT";
      type.supportsMax = true;
      type.useMaxSize = true;
      type.defaultScale = null;
      type.createParams = null;
      types.add(type);
    }

    {
      TypeInfo2 type = new TypeInfo2();
      type.typeName = "REAL";
      type.dataType = 8;
      type.maxPrecision = 53;
      type.createFormat = "REAL";
      type.defaultPrecision = null;
      type.providerType = "DOUBLE";
      type.supportsMax = true;
      type.useMaxSize = true;
      type.defaultScale = null;
      type.createParams = null;
      types.add(type);
    }

    {
      TypeInfo2 type = new TypeInfo2();
      type.typeName = "REAL";
      type.dataType = 3;
      type.maxPrecision = 53;
      type.createFormat = "REAL";
      type.defaultPrecision = null;
      type.providerType = "DECIMAL";
      type.supportsMax = true;
      type.useMaxSize = true;
      type.defaultScale = null;
      type.createParams = null;
      types.add(type);
    }

    {
      TypeInfo2 type = new TypeInfo2();
      type.typeName = "DATE";
      type.dataType = 91;
      type.maxPrecision = 3;
      type.createFormat = "DATE";
      type.defaultPrecision = null;
      type.providerType = "DATE";
      type.supportsMax = true;
      type.useMaxSize = true;
      type.defaultScale = null;
      type.createParams = null;
      types.add(type);
    }

    {
      // TIME (92) and TIMESTAMP (93) are both created as DATETIME and differ only in maxPrecision,
      // 5 versus 8.
      TypeInfo2 type = new TypeInfo2();
      type.typeName = "DATETIME";
      type.dataType = 92;
      type.maxPrecision = 5;
      type.createFormat = "DATETIME";
      type.defaultPrecision = null;
      type.providerType = "TIME";
      type.supportsMax = true;
      type.useMaxSize = true;
      type.defaultScale = null;
      type.createParams = null;
      types.add(type);
    }

    {
      TypeInfo2 type = new TypeInfo2();
      type.typeName = "DATETIME";
      type.dataType = 93;
      type.maxPrecision = 8;
      type.createFormat = "DATETIME";
      type.defaultPrecision = null;
      type.providerType = "TIMESTAMP";
      type.supportsMax = true;
      type.useMaxSize = true;
      type.defaultScale = null;
      type.createParams = null;
      types.add(type);
    }

    {
      // The UUID entry is stored as BLOB with precision 16, and unlike every other entry it sets
      // supportsMax and useMaxSize to false.
      TypeInfo2 type = new TypeInfo2();
      type.typeName = "BLOB";
      type.dataType = 66647;
      type.maxPrecision = 16;
      type.createFormat = "BLOB";
      type.defaultPrecision = null;
      type.providerType = "UUID";
      type.supportsMax = false;
      type.useMaxSize = false;
      type.defaultScale = null;
      type.createParams = null;
      types.add(type);
    }

    return types;
  }

  @Override
  protected boolean isLocalDateTimeType(String typeName) {
    // Treats every type name as local date-time, which readColumnInfo consults for columns with
    // code 93.
    return true;
  }

  @Override
  protected int mapJdbcType(int type) {
    return super.mapJdbcType(type);
  }

  @Override
  public String buildTableName(SqlTable table) throws Exception {
    // Catalog, schema and alias are dropped before delegating, so every statement built here names
    // the table alone; a table main.users yields the parent's form of users.
    return super.buildTableName(SqlTable.createBuilder(null, null, table.getName()).setAlias(null).build());
  }

  @Override
  protected Hashtable parseConnectionProperties(String url) throws Exception {
    // For jdbc:sqlite:/tmp/a.db?mode=ro the prefix is removed, the file becomes /tmp/a.db and
    // mode=ro goes to CriteriaUtil.parse.
    url = stripPrefix(url, URL_PREFIXES);
    int queryIndex = url.indexOf("?");
    String file;
    Hashtable properties = null;
    if(queryIndex != -1) {
      // A trailing "?" with nothing after it leaves properties null, so an empty table is created
      // below.
      if(queryIndex + 1 < url.length()) {
        String query = url.substring(queryIndex + 1);
        properties = CriteriaUtil.parse(query);
      }

      file = url.substring(0, queryIndex);
    } else {
      file = url;
    }

    if(properties == null) {
      properties = new Hashtable();
    }

    // The path is always stored under file and overwrites any file entry taken from the query.
    properties.put("file", file);
    return properties;
  }

  @Override
  protected Object readResultValue(ResultSet resultSet, int index, int type) throws Exception {
    // TIMESTAMP reads use the storeGmtDateTime setting, TIME reads become TimeValue2, and all
    // other types go to the parent.
    if(type == 93) {
      return getTimestampValue(resultSet, index, this.storeGmtDateTime);
    } else if(type == 92) {
      // index is zero-based here, so one is added for JDBC's one-based column numbers.
      return TimeValue2.fromSqlTime(resultSet.getTime(index + 1));
    } else {
      return super.readResultValue(resultSet, index, type);
    }
  }

  private boolean containsMatch(List<String> values, String text) {
    // A null list never matches, and null entries are skipped.
    if(values != null) {
      for(String value : values) {
        // This is an equality test, so key "user_id" does not match column "id".
        if(value != null && value.equals(text)) {
          return true;
        }
      }
    }

    return false;
  }

  public static boolean isSqliteDriver(String driver) {
    // Matches names that start with sqlite or org.sqlite.JDBC, ignoring case; for example,
    // SQLiteDriver matches, while null or empty does not.
    return !StringUtils3.isNullOrEmpty(driver) && (StringUtils3.startsWithIgnoreCase(driver, "sqlite") || StringUtils3.startsWithIgnoreCase(driver, "org.sqlite.JDBC"));
  }

  /**
   * Rewrites parsed SQL for SQLite: INDEXOF calls become INSTR minus one, and column definitions
   * get NOCASE collation when values are not stored case-sensitively.
   */
  class SqliteRewriter extends DataAccessHelper {
    public SqliteRewriter(JdbcDataAccess dataAccess, boolean firstFlag, boolean secondFlag) {
      super(dataAccess, firstFlag, secondFlag);
    }

    @Override
    protected SqlExpression modifyExpression(SqlExpression expression) throws Exception {
      // INSTR is one-based and returns 0 when there is no match, so subtracting 1 gives a
      // zero-based index and -1 for no match. For example, INDEXOF('abc','c') becomes
      // INSTR('abc','c') - 1 = 2, keeping the alias, parameters and OVER clause.
      if(expression instanceof SqlFormulaColumn) {
        SqlFormulaColumn formula = (SqlFormulaColumn)expression;
        if(StringUtils3.equalsIgnoreCase(formula.getColumnName(), "INDEXOF")) {
          SqlFormulaColumn instr = new SqlFormulaColumn("INSTR", formula.getAlias(), formula.getParameters(), formula.hasAlias(), formula.getOverClause());
          return new SqlOperationExpression(SqlOperationType.MINUS, instr, new SqlValueExpression(SqlValueType.NUMBER, "1"));
        }
      }

      return super.modifyExpression(expression);
    }

    @Override
    protected SqlColumn modifyColumn(SqlColumn column) throws Exception {
      // Same rewrite as modifyExpression, wrapped in SqlOperationColumn so the result is a
      // SqlColumn.
      if(column instanceof SqlFormulaColumn) {
        SqlFormulaColumn formula = (SqlFormulaColumn)column;
        if(StringUtils3.equalsIgnoreCase(formula.getColumnName(), "INDEXOF")) {
          SqlFormulaColumn instr = new SqlFormulaColumn("INSTR", formula.getAlias(), formula.getParameters(), formula.hasAlias(), formula.getOverClause());
          return new SqlOperationColumn(new SqlOperationExpression(SqlOperationType.MINUS, instr, new SqlValueExpression(SqlValueType.NUMBER, "1")));
        }
      }

      return super.modifyColumn(column);
    }

    @Override
    protected SqlColumnDefinition modifyColumnDefinition(SqlColumnDefinition definition) throws Exception {
      // When values are case-insensitive, the result is a clone of the incoming definition rather
      // than of the parent's result, with COLLATE set to NOCASE.
      SqlColumnDefinition result = super.modifyColumnDefinition(definition);
      if(!this.dataAccess.storeValueAsCaseSensitive) {
        // Cloning leaves the caller's definition object unchanged.
        result = (SqlColumnDefinition)definition.clone();
        result.COLLATE = "NOCASE";
      }

      return result;
    }
  }
}
