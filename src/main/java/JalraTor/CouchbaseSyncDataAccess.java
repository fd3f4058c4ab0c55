/*
 * Adapts the generic connector to a sync Couchbase source. It names itself "SyncCouchbase", turns
 * on case-insensitive schema matching, uses no temporary-table keyword and treats no native type
 * as a local date-time. It offers a fixed list of six SQL types. It drops a table only after a
 * column lookup finds the table.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.IDataConnection;
import cdata.sql.SQLQuery;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlDropStatement;
import cdata.sql.SqlParser;
import cdata.sql.SqlTable;

import java.sql.SQLException;
import java.sql.Types;
import java.util.Vector;

public class CouchbaseSyncDataAccess extends BaseConnector 
{
  public static final String CONNECTION_CLASS_NAME = "cdata.jdbc.couchbasesync.CouchbaseSyncConnection";
  public static final String DRIVER_CLASS_NAME = "cdata.jdbc.couchbasesync.CouchbaseSyncDriver";

  public CouchbaseSyncDataAccess(IDataConnection i) 
  { 
    super(i); 
  }

  @Override
  public String getDataAccessName() 
  { 
    return "SyncCouchbase"; 
  }

  /**
   * True when k is non-empty and textEquals either the data access name or the driver class name.
   */
  public static boolean parseKeyProperties(String k) 
  {
    return 
      !StringUtils3.isNullOrEmpty(k) && 
        (  StringUtils3.textEquals(k, "SyncCouchbase") ||
            StringUtils3.textEquals(k, DRIVER_CLASS_NAME));
  }

  @Override
  public ParseSettings getSchemaModel() 
  {
    ParseSettings s = super.getSchemaModel();
    // Changes the settings object the base class returned, setting ignoreCase on it before passing
    // it on.
    s.ignoreCase = true;
    return s;
  }

  @Override
  public String getDefaultSchema() 
  { 
    return "CDATASyncCouchbaseDataAccess"; 
  }

  @Override
  public String getTempKeyword(boolean forceScrubTableStrings) throws Exception 
  { 
    return ""; 
  }

  @Override
  protected boolean isLocalDateTimeType(String nativeType) 
  { 
    return false; 
  }

  @Override
  protected Vector createDataTypeList() throws SQLException
  {
    // The types are added in a fixed order, VARCHAR first and TIMESTAMP last.
    Vector dt = new Vector();

    TypeInfo2 type = new TypeInfo2();
    type.typeName = "VARCHAR";
    type.dataType = Types.VARCHAR;
    // VARCHAR allows lengths up to Integer.MAX_VALUE, and the length fills the {0} in its create
    // format, e.g. VARCHAR(255).
    type.maxPrecision = Integer.MAX_VALUE;
    type.createFormat = "VARCHAR({0})";
    type.createParams = "length";
    type.providerType = "VARCHAR";
    type.supportsMax = false;
    type.useMaxSize = true;
    type.defaultPrecision = null;
    type.defaultScale = null;
    dt.add(type);

    type = new TypeInfo2();
    type.typeName = "BIT";
    // BIT is reported under the JDBC BOOLEAN code with a maximum precision of 1.
    type.dataType = Types.BOOLEAN;
    type.maxPrecision = 1;
    type.createFormat = "BIT";
    type.createParams = null;
    type.providerType = "BIT";
    type.supportsMax = true;
    type.useMaxSize = true;
    type.defaultPrecision = null;
    type.defaultScale = null;
    dt.add(type);

    type = new TypeInfo2();
    type.typeName = "INTEGER";
    type.dataType = Types.INTEGER;
    type.maxPrecision = 10;
    type.createFormat = "INTEGER";
    type.createParams = null;
    type.providerType = "INTEGER";
    type.supportsMax = true;
    type.useMaxSize = true;
    type.defaultPrecision = null;
    type.defaultScale = null;
    dt.add(type);

    type = new TypeInfo2();
    type.typeName = "DATE";
    type.dataType = Types.DATE;
    type.maxPrecision = 3;
    type.createFormat = "DATE";
    type.createParams = null;
    type.providerType = "DATE";
    type.supportsMax = true;
    type.useMaxSize = true;
    type.defaultPrecision = null;
    type.defaultScale = null;
    dt.add(type);

    type = new TypeInfo2();
    type.typeName = "TIME";
    type.dataType = Types.TIME;
    type.maxPrecision = 5;
    type.createFormat = "TIME";
    type.createParams = null;
    type.providerType = "TIME";
    type.supportsMax = true;
    type.useMaxSize = true;
    type.defaultPrecision = null;
    type.defaultScale = null;
    dt.add(type);

    type = new TypeInfo2();
    type.typeName = "TIMESTAMP";
    // TIMESTAMP reports its own type code but keeps the JDBC TIMESTAMP code as its base type, and
    // maps to the local TIMESTAMP_TZ name.
    type.dataType = 132184;
    type.baseDataType = Types.TIMESTAMP;
    type.maxPrecision = 8;
    type.createFormat = "TIMESTAMP";
    type.createParams = null;
    type.providerType = "TIMESTAMP_TZ";
    type.supportsMax = true;
    type.useMaxSize = true;
    type.defaultPrecision = null;
    type.defaultScale = null;
    dt.add(type);

    return dt;
  }

  @Override
  public void dropTable(SqlTable tbl, boolean ifExists) throws Exception
  {
    boolean exists = false;
    try 
    {
      // Existence is probed through a column lookup; a failed lookup or an empty result counts as
      // no table.
      ColumnInfo[] ci = getColumns(tbl.getCatalog(), tbl.getSchema(), tbl.getName(), null);
      if (ci != null && ci.length > 0) exists = true;
    } catch (Exception e) { }

    // When the table seems absent, nothing runs and no error is raised.
    if (exists)
    {
      SqlDropStatement dt = new SqlDropStatement(null);
      dt.setTable(tbl);
      SqlBuilder sql = SqlBuilder.createBuilder();
      sql.setStatement(dt);
      // The DROP is built as a statement object, turned into SQL text, parsed again and then
      // executed.
      executeQuery(createStatement(new SQLQuery(SqlParser.Parse(sql.build()), 1)), null, 0);
    }
  }
}
