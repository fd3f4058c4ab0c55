/*
 * Adapts the generic JDBC data access layer to MariaDB. It loads the MariaDB driver, builds and
 * parses connection strings, lists catalogs and schemas through JDBC metadata, and declares the
 * SQL type table used for columns. For writes, createTempTableFrom copies a source table's
 * definition under a new name. mergeTables builds a merge statement from a source table into a
 * target, using key columns chosen by WriteOptions. Statements go through the inherited runQuery
 * or executeSimpleQuery, and values read back are adjusted per JDBC type in readResultValue.
 */
package JalraTor;

import cdata.sql.CatalogInfo;
import cdata.sql.ColumnInfo;
import cdata.sql.IDataConnection;
import cdata.sql.SQLQuery;
import cdata.sql.SchemaInfo;
import cdata.sql.SqlParser;
import cdata.sql.SqlTable;
import cdata.sql.SqlTokenizer;
import cdata.sql.StatementType;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class MariaDbDataAccess extends JdbcDataAccess {

  public static final String MARIADB_CONNECTION_CLASS = "org.mariadb.jdbc.MariaDbConnection";
  public static final String DRIVER_CLASS = "org.mariadb.jdbc.Driver";
  /**
   * Prefixes that parseConnectionProperties strips before the rest is matched against the
   * template.
   */
  private static final String[] URL_PREFIXES = { "jdbc:mariadb:" };
  private static final String URL_TEMPLATE = "${Server}:${Port}/${Database}";

  public MariaDbDataAccess(IDataConnection conn) {
    super(conn);
  }

  /**
   * Overwrites the inherited capabilities field as well as returning it, so later reads of that
   * field see the MariaDB grouping columns and the explicit-join setting.
   */
  public ParseSettings getSchemaModel() {
    capabilities = super.getSchemaModel();
    capabilities.groupByColumns = new String[] { "database", "server" };
    capabilities.explicitJoin = true;
    return capabilities;
  }

  /**
   * ensureConnected must run first because jdbcConnection is read right after. The driver's
   * catalog result set is wrapped and turned into CatalogInfo entries by readCatalogs.
   */
  public CatalogInfo[] getCatalogs() throws Exception {
    ensureConnected();
    logMessage("Invoking getCatalogs()", 5);
    return readCatalogs(new ResultSetReader(jdbcConnection.getMetaData().getCatalogs()));
  }

  /**
   * The null schema pattern asks JDBC metadata for every schema in the catalog. catalog is also
   * passed to readSchemas alongside the rows.
   */
  public SchemaInfo[] getSchemas(String catalog) throws Exception {
    ensureConnected();
    logMessage(StringUtils3.formatMessage("Invoking getSchemas({0})", new String[] { catalog }), 5);
    return readSchemas(new ResultSetReader(jdbcConnection.getMetaData().getSchemas(catalog, null)), catalog);
  }

  @Override
  public String getDefaultSchema() {
    return "MariaDBDataAccess";
  }

  /**
   * Merges rows of src into target. The server version is checked first, so an unsupported server
   * fails before any metadata is read. Columns are read from src after identifier normalization.
   * keys holds the zero-based positions of key columns in that list: columns (id, name, code) with
   * id and code as keys give {0, 2}.
   */
  public void mergeTables(SqlTable target, SqlTable src, WriteOptions props) throws Exception {

    if (!isServerVersionSupported()) {
      throw new MergeNotSupportedException(ErrorFactory4.formatMessage("The merge operation is not supported in {0} data base.", new Object[] { getDataAccessName() }));
    }

    String tbl = normalizeIdentifier(src.getName());
    SqlTable q = SqlTable.createBuilder(normalizeIdentifier(src.getCatalog()), normalizeIdentifier(src.getSchema()), tbl).build();

    ColumnInfo[] cols = getColumns(q.getCatalog(), q.getSchema(), q.getName(), null);
    List colList = new ArrayList();
    List keyList = new ArrayList();
    int i = 0;
    for (int length = cols.length; i < length; i++) {
      ColumnInfo col = cols[i];
      colList.add(col.getColumnName());
      if (ColumnUtils.isKeyColumn(col, props)) {
        keyList.add(Integer.valueOf(i));
      }
    }

    // Unboxes the positions into the int array that buildMergeStatement takes; the order follows
    // the column order.
    int[] keys = new int[keyList.size()];
    i = 0;
    for (; i < keys.length; i++) {
      keys[i] = ((Integer) keyList.get(i)).intValue();
    }

    // Both table names pass through buildTableName, so their quoting follows the inherited rules.
    // The statement text itself comes from MariaDbDriver.
    String sql = new MariaDbDriver().buildMergeStatement(buildTableName(q), buildTableName(target), colList, keys);

    runQuery(new SQLQuery(new SqlParser(sql, null, StatementType.UNKNOWN), 1), null, 0);
  }

  /**
   * Creates outTable with the same definition as srcTable and returns the normalized name it was
   * created under. When emptyTable is set, an existing table of that name is dropped first so the
   * CREATE does not collide with it.
   */
  public SqlTable createTempTableFrom(SqlTable srcTable, SqlTable outTable, boolean emptyTable, WriteOptions props)
      throws Exception {

    String tbl = normalizeIdentifier(outTable.getName());
    SqlTable q = SqlTable.createBuilder(normalizeIdentifier(outTable.getCatalog()), normalizeIdentifier(outTable.getSchema()), tbl).build();

    String tableName = buildTableName(q);
    if (emptyTable) {
      runQuery(new SQLQuery(new cdata.sql.SqlParser("DROP TABLE IF EXISTS " + tableName, null, cdata.sql.StatementType.UNKNOWN), 1), null, 0);
    }

    ResultSetReader rsValues = null;
    String sql = null;
    try {
      // SHOW CREATE TABLE returns a row whose Create Table column holds the DDL text of the source
      // table.
      rsValues = executeSimpleQuery("SHOW CREATE TABLE " + buildTableName(srcTable), null);
      if (rsValues.next()) {
        sql = rsValues.getString("Create Table");
        if (!StringUtils3.isEmpty(sql)) {
          // The DDL is rewritten by readCrossReferences to name tableName in place of the source
          // table.
          sql = readCrossReferences(sql, tableName);
        } else {
          throw ErrorFactory4.formatError(getDataAccessName(), "Failed to create the temp table '{0}'. Error message: [{1}].", new Object[] { tableName,
              StringUtils3.format("Unable to retrieve the create table information for the original table '{0}'.", srcTable.getFullName()) });
        }

      }

    } finally {
      // Runs on both the success and the error path, so the reader is always closed.
      if (rsValues != null) {
        rsValues.close();
      }
    }

    runQuery(new SQLQuery(new SqlParser(sql, null, StatementType.UNKNOWN), 1), null, 0);

    return q;
  }

  public String getDataAccessName() {
    return "Maria";
  }

  /**
   * The server, password and props arguments are not used; only the driver class is loaded.
   */
  protected DriverLoader createDriver(String server, String password, HashMap<String, String> props) throws Exception {

    return DriverLoader.load("org.mariadb.jdbc.Driver");
  }

  protected DataAccessHelper createQueryModifier() {
    return new DataAccessHelper(this, true, true);
  }

  protected String readTableCatalog(ResultSetReader rs) throws Exception {
    return rs.getString("TABLE_CATALOG");
  }

  protected String buildConnectionString(HashMap<String, String> props) throws Exception {
    StringBuffer sb = new StringBuffer();
    String server = props.get("server");
    if ((server != null) && (server.length() > 0)) {
      sb.append("jdbc:mysql://").append(server).append(":");
    } else {
      throw new ConnectorException(getDataAccessName(), "You must provide a server to connect.");
    }
    String port = props.get("port");
    if ((port != null) && (port.length() > 0)) {
      sb.append(port).append("/");
    } else {
      throw new ConnectorException(getDataAccessName(), "To connect please provide a value for port.");
    }
    String database = props.get("database");
    if ((database != null) && (database.length() > 0)) {
      sb.append(database).append("?");
    }

    String user = props.get("user");
    if ((user != null) && (user.length() > 0)) {
      sb.append("user=").append(user).append("&");
    }

    String password = props.get("password");
    if ((password != null) && (password.length() > 0)) {
      sb.append("password=").append(password);
    }

    return sb.toString();
  }

  /**
   * LAST_INSERT_ID() is aliased to the identity column's name so the value can be read by that
   * name. The FROM clause names the table built from catalog, schema and table.
   */
  protected String getIdentityValueSql(String colName, String catalog, String schema, String table) throws Exception {
    return StringUtils3.formatMessage("SELECT LAST_INSERT_ID() AS `{0}` FROM {1}", new String[] { colName, buildTableName(SqlTable.createBuilder(catalog, schema, table).build()) });
  }

  /**
   * 66647 is the dataType of the VARCHAR(36) UUID entry in createDataTypeList. Such values are
   * passed on as their toString() text, and all other types go to the base conversion.
   */
  public Object convertValue(Object value, int type, int length) throws Exception {
    if (type == 66647) {
      return value.toString();
    }
    return super.convertValue(value, type, length);
  }

  /**
   * 2004 is java.sql.Types.BLOB. It is kept as is rather than being remapped by the base class.
   */
  protected int mapJdbcType(int type) {
    if (type == 2004) {
      return 2004;
    }
    return super.mapJdbcType(type);
  }

  /**
   * Replaces the head of a CREATE TABLE statement with CREATE TABLE and tblName. EnsureNextToken
   * consumes the two keywords in order, and SqlParser.skipOptions moves the tokenizer further.
   * Everything from the tokenizer's current position onward is copied verbatim after the new name.
   */
  private String readCrossReferences(String sql, String tblName) throws Exception {
    cdata.sql.SqlTokenizer st = new cdata.sql.SqlTokenizer(sql);
    st.EnsureNextToken("CREATE");
    st.EnsureNextToken("TABLE");

    SqlParser.skipOptions(st, null);

    return "CREATE TABLE " + tblName + " " + sql.substring(st.currentPosition());
  }

  /**
   * index is zero-based here, hence index + 1 for JDBC. LONGVARBINARY (-4) comes back as a stream
   * and LONGVARCHAR (-1) as a string. TIMESTAMP (93) is converted by fromUtcTimestamp only when
   * storeGmtDateTime is set, and a null timestamp stays null.
   */
  protected Object readResultValue(ResultSet rs, int index, int dataType) throws Exception {
    if (dataType == -4) {
      return rs.getBinaryStream(index + 1);
    }
    if (dataType == -1) {
      return rs.getString(index + 1);
    }
    if (dataType == 93) {
      Timestamp ts = rs.getTimestamp(index + 1);
      if (storeGmtDateTime) {
        return ts != null ? fromUtcTimestamp(ts) : null;
      }

      return ts;
    }

    return super.readResultValue(rs, index, dataType);
  }

  /**
   * Builds the list that maps JDBC type codes, held in dataType, to MariaDB column types.
   * createFormat is DDL text whose placeholders line up with the names in createParams, as in
   * DECIMAL({0}, {1}) with precision and scale. maxPrecision gives the largest size for the type.
   */
  protected Vector createDataTypeList() {
    Vector types = new Vector();
    TypeInfo2 info = null;
    info = new TypeInfo2();
    info.typeName = "VARCHAR";
    info.dataType = 12;
    info.maxPrecision = 255;
    info.createFormat = "VARCHAR({0})";
    info.createParams = "length";
    info.providerType = "VARCHAR";
    info.supportsMax = false;
    info.useMaxSize = true;
    info.defaultPrecision = null;
    info.defaultScale = null;
    types.add(info);

    // A LONGTEXT entry with supportsMax set gives VARCHAR values an unbounded form beside the
    // 255-limited VARCHAR.
    info = new TypeInfo2();
    info.typeName = "LONGTEXT";
    info.dataType = 12;
    info.maxPrecision = 2147483647;
    info.createFormat = "LONGTEXT";
    info.createParams = null;
    info.providerType = "VARCHAR";
    info.supportsMax = true;
    info.useMaxSize = true;
    info.defaultPrecision = null;
    info.defaultScale = null;
    types.add(info);

    info = new TypeInfo2();
    info.typeName = "CHAR";
    info.dataType = 1;
    info.maxPrecision = 255;
    info.createFormat = "CHAR({0})";
    info.createParams = "length";
    info.providerType = "CHAR";
    info.supportsMax = false;
    info.useMaxSize = true;
    info.defaultPrecision = null;
    info.defaultScale = null;
    types.add(info);

    // A second LONGTEXT entry serves the CHAR code (1) with VARCHAR (12) as its base type, so both
    // string codes have an unbounded form.
    info = new TypeInfo2();
    info.typeName = "LONGTEXT";
    info.baseDataType = 12;
    info.dataType = 1;
    info.maxPrecision = 2147483647;
    info.createFormat = "LONGTEXT";
    info.createParams = null;
    info.providerType = "CHAR";
    info.supportsMax = true;
    info.useMaxSize = true;
    info.defaultPrecision = null;
    info.defaultScale = null;
    types.add(info);

    info = new TypeInfo2();
    info.typeName = "BIT";
    info.dataType = 16;
    info.maxPrecision = 5;
    info.createFormat = "BIT";
    info.createParams = null;
    info.providerType = "BIT";
    info.supportsMax = true;
    info.useMaxSize = true;
    info.defaultPrecision = null;
    info.defaultScale = null;
    types.add(info);

    info = new TypeInfo2();
    info.typeName = "BINARY";
    info.dataType = -2;
    info.maxPrecision = 2147483647;
    info.createFormat = "BINARY({0})";
    info.createParams = "length";
    info.providerType = "BINARY";
    info.supportsMax = false;
    info.useMaxSize = true;
    info.defaultPrecision = null;
    info.defaultScale = null;
    types.add(info);

    info = new TypeInfo2();
    info.typeName = "LONGBLOB";
    info.dataType = -3;
    info.maxPrecision = 2147483647;
    info.createFormat = "LONGBLOB";
    info.createParams = null;
    info.providerType = "VARBINARY";
    info.supportsMax = true;
    info.useMaxSize = true;
    info.defaultPrecision = null;
    info.defaultScale = null;
    types.add(info);

    info = new TypeInfo2();
    info.typeName = "BIGINT";
    info.dataType = -5;
    info.maxPrecision = 19;
    info.createFormat = "BIGINT";
    info.createParams = null;
    info.providerType = "BIGINT";
    info.supportsMax = true;
    info.useMaxSize = true;
    info.defaultPrecision = null;
    info.defaultScale = null;
    types.add(info);

    info = new TypeInfo2();
    info.typeName = "INT";
    info.dataType = 4;
    info.maxPrecision = 10;
    info.createFormat = "INT";
    info.createParams = null;
    info.providerType = "INTEGER";
    info.supportsMax = true;
    info.useMaxSize = true;
    info.defaultPrecision = null;
    info.defaultScale = null;
    types.add(info);

    info = new TypeInfo2();
    info.typeName = "SMALLINT";
    info.dataType = 5;
    info.maxPrecision = 5;
    info.createFormat = "SMALLINT";
    info.createParams = null;
    info.providerType = "SMALLINT";
    info.supportsMax = true;
    info.useMaxSize = true;
    info.defaultPrecision = null;
    info.defaultScale = null;
    types.add(info);

    info = new TypeInfo2();
    info.typeName = "FLOAT";
    info.dataType = 6;
    info.maxPrecision = 24;
    info.createFormat = "FLOAT";
    info.createParams = null;
    info.providerType = "FLOAT";
    info.supportsMax = true;
    info.useMaxSize = true;
    info.defaultPrecision = null;
    info.defaultScale = null;
    types.add(info);

    info = new TypeInfo2();
    info.typeName = "DOUBLE";
    info.dataType = 8;
    info.maxPrecision = 53;
    info.createFormat = "DOUBLE";
    info.createParams = null;
    info.providerType = "DOUBLE";
    info.supportsMax = true;
    info.useMaxSize = true;
    info.defaultPrecision = null;
    info.defaultScale = null;
    types.add(info);

    // DECIMAL is the only entry with default precision and scale (30 and 0), and it allows up to
    // 65 digits.
    info = new TypeInfo2();
    info.typeName = "DECIMAL";
    info.dataType = 3;
    info.maxPrecision = 65;
    info.createFormat = "DECIMAL({0}, {1})";
    info.createParams = "precision, scale";
    info.providerType = "DECIMAL";
    info.supportsMax = true;
    info.useMaxSize = false;
    info.defaultPrecision = "30";
    info.defaultScale = "0";
    types.add(info);

    info = new TypeInfo2();
    info.typeName = "DATE";
    info.dataType = 91;
    info.maxPrecision = 3;
    info.createFormat = "DATE";
    info.createParams = null;
    info.providerType = "DATE";
    info.supportsMax = true;
    info.useMaxSize = true;
    info.defaultPrecision = null;
    info.defaultScale = null;
    types.add(info);

    info = new TypeInfo2();
    info.typeName = "TIME";
    info.dataType = 92;
    info.maxPrecision = 5;
    info.createFormat = "TIME";
    info.createParams = null;
    info.providerType = "TIME";
    info.supportsMax = true;
    info.useMaxSize = true;
    info.defaultPrecision = null;
    info.defaultScale = null;
    types.add(info);

    // TIMESTAMP carries its own dataType code with 93 as baseDataType, while DATETIME below maps
    // 93 directly.
    info = new TypeInfo2();
    info.typeName = "TIMESTAMP";
    info.dataType = 132184;
    info.baseDataType = 93;
    info.maxPrecision = 8;
    info.createFormat = "TIMESTAMP";
    info.createParams = null;
    info.providerType = "TIMESTAMP";
    info.supportsMax = true;
    info.useMaxSize = true;
    info.defaultPrecision = null;
    info.defaultScale = null;
    types.add(info);

    // UUIDs are stored as VARCHAR(36). convertValue turns values with this code into strings.
    info = new TypeInfo2();
    info.typeName = "VARCHAR(36)";
    info.dataType = 66647;
    info.maxPrecision = 36;
    info.createFormat = "VARCHAR({0})";
    info.createParams = null;
    info.providerType = "UUID";
    info.supportsMax = false;
    info.useMaxSize = false;
    info.defaultPrecision = null;
    info.defaultScale = null;
    types.add(info);

    info = new TypeInfo2();
    info.typeName = "DATETIME";
    info.dataType = 93;
    info.maxPrecision = 6;
    info.createFormat = "DATETIME";
    info.createParams = null;
    info.providerType = "TIMESTAMP";
    info.supportsMax = true;
    info.useMaxSize = true;
    info.defaultPrecision = null;
    info.defaultScale = null;
    types.add(info);

    return types;
  }

  /**
   * A case-insensitive substring test, so DATETIME and DATETIME(6) match while TIMESTAMP does not.
   */
  protected boolean isLocalDateTimeType(String typeName) {
    return StringUtils3.containsIgnoreCase(typeName, "DATETIME");
  }

  /**
   * Removes a leading jdbc:mariadb: prefix, passes the remainder with the server, port and
   * database template to fillTemplate, and parses the output into a property table through
   * CriteriaUtil.
   */
  @SuppressWarnings("rawtypes")
  protected Hashtable parseConnectionProperties(String connectionString) throws Exception {
    String tmp = stripPrefix(connectionString, URL_PREFIXES);

    return CriteriaUtil.parse(StringUtils3.fillTemplate(tmp, "${Server}:${Port}/${Database}"));
  }

  /**
   * The text is not parsed as a URL. Only the exact strings MARIA or the MariaDB driver class name
   * match, ignoring case, and null or empty input gives false.
   */
  public static boolean isMariaDbUrl(String p) {
    return (!StringUtils3.isEmpty(p)) && ((StringUtils3.equalsIgnoreCase(p, "MARIA")) || (StringUtils3.equalsIgnoreCase(p, "org.mariadb.jdbc.Driver")));
  }

}
