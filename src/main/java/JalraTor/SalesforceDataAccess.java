/*
 * Adapts a Salesforce JDBC connection to the connector base class. It supplies a fixed list of
 * twelve SQL data types, adds UUID after them when the driver's type metadata lists it, matches
 * the source by short name or driver class, and reports one fixed default schema. The metadata
 * query is the only live call; if it fails, the fixed list is returned as is.
 */
package JalraTor;

import cdata.sql.IDataConnection;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class SalesforceDataAccess extends BaseConnector {

  /**
   * Matched case-insensitively by parseKeyProperties alongside the short key salesforce.
   */
  public static final String DRIVER_CLASS_NAME = "cdata.jdbc.salesforce.SalesforceDriver";

  public SalesforceDataAccess(IDataConnection connection) {
    super(connection);
  }

  /**
   * Answers false for every type name passed in, so nothing from this source is classed as a local
   * date-time type here.
   */
  @Override
  protected boolean isLocalDateTimeType(String localTypeName) {

    return false;
  }

  @Override
  protected Vector createDataTypeList() throws SQLException {
    // Entries are appended in a fixed order, so VARCHAR comes first and UUID, when present, comes
    // last.
    Vector result = new Vector();

    TypeInfo2 varcharType = new TypeInfo2();
    varcharType.typeName = "VARCHAR";
    varcharType.dataType = 12;
    varcharType.maxPrecision = 131072;
    // The {0} placeholder stands for the single create parameter named in createParams, here the
    // length.
    varcharType.createFormat = "VARCHAR({0})";
    varcharType.createParams = "length";
    varcharType.providerType = "VARCHAR";
    // The string types set supportsMax false, while the numeric and temporal types below set it
    // true.
    varcharType.supportsMax = false;
    varcharType.useMaxSize = true;
    varcharType.defaultPrecision = null;
    varcharType.defaultScale = null;

    result.add(varcharType);

    // CHAR caps its length at 255, far below the VARCHAR cap above.
    TypeInfo2 charType = new TypeInfo2();
    charType.typeName = "CHAR";
    charType.dataType = 1;
    charType.maxPrecision = 255;
    charType.createFormat = "CHAR({0})";
    charType.createParams = "length";
    charType.providerType = "CHAR";
    charType.supportsMax = false;
    charType.useMaxSize = true;
    charType.defaultPrecision = null;
    charType.defaultScale = null;

    result.add(charType);

    // BIT and the numeric and temporal types after it, except DECIMAL, take no create parameter:
    // createParams is null and createFormat has no placeholder.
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

    result.add(bitType);

    // dataType values here follow java.sql.Types codes where standard ones exist, such as -5 for
    // BIGINT, 4 for INTEGER and 5 for SMALLINT.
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

    result.add(bigintType);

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

    result.add(integerType);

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

    result.add(smallintType);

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

    result.add(floatType);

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

    result.add(doubleType);

    TypeInfo2 decimalType = new TypeInfo2();
    decimalType.typeName = "DECIMAL";
    decimalType.dataType = 3;
    decimalType.maxPrecision = 18;
    // DECIMAL is the only entry with two create parameters: {0} takes the precision and {1} the
    // scale, with defaults 18 and 0, so the defaults give DECIMAL(18,0).
    decimalType.createFormat = "DECIMAL({0},{1})";
    decimalType.createParams = "precision, scale";
    decimalType.providerType = "DECIMAL";
    decimalType.supportsMax = true;
    // useMaxSize is false only here and for the optional UUID entry.
    decimalType.useMaxSize = false;
    decimalType.defaultPrecision = "18";
    decimalType.defaultScale = "0";

    result.add(decimalType);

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

    result.add(dateType);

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

    result.add(timeType);

    TypeInfo2 timestampType = new TypeInfo2();
    timestampType.typeName = "TIMESTAMP";
    // The timestamp entry carries a nonstandard dataType and keeps 93, the java.sql.Types
    // TIMESTAMP code, in baseDataType; its providerType TIMESTAMP_TZ differs from its typeName.
    timestampType.dataType = 132184;
    timestampType.baseDataType = 93;
    timestampType.maxPrecision = 8;
    timestampType.createFormat = "TIMESTAMP";
    timestampType.createParams = null;
    timestampType.providerType = "TIMESTAMP_TZ";
    timestampType.supportsMax = true;
    timestampType.useMaxSize = true;
    timestampType.defaultPrecision = null;
    timestampType.defaultScale = null;

    result.add(timestampType);

    // The fixed list is complete at this point; the live metadata only decides whether UUID is
    // added.
    ResultSet typeInfo = null;
    try {
      typeInfo = jdbcConnection.getMetaData().getTypeInfo();
    } catch(Exception ex) {
      // Any failure getting the metadata or its type info falls back to the twelve fixed entries
      // rather than failing the whole list.
      return result;
    }

    List types = new ArrayList();
    // A null result leaves types empty, so UUID is not added.
    if(typeInfo != null) {
      while(typeInfo.next()) {
       
        // Upper-casing lets a driver that reports uuid or Uuid still match the check below; an
        // SQLException from next() propagates to the caller as declared.
        String localTypeName = typeInfo.getString("TYPE_NAME").toUpperCase();
        types.add(localTypeName);
      }
    }

    // UUID is offered only when the driver lists it, and is appended after TIMESTAMP.
    if(types.contains("UUID")) {
      TypeInfo2 uuidType = new TypeInfo2();
      uuidType.typeName = "UUID";
      uuidType.dataType = 66647;
      uuidType.maxPrecision = 16;
      uuidType.createFormat = "UUID";
      uuidType.createParams = null;
      uuidType.providerType = "UUID";
      uuidType.supportsMax = false;
      uuidType.useMaxSize = false;
      uuidType.defaultPrecision = null;
      uuidType.defaultScale = null;
    
      result.add(uuidType);
    }

    return result;
  }

  /**
   * Returns true for salesforce or the driver class name in any letter case, e.g. SalesForce; null
   * or empty keys give false before any comparison.
   */
  public static boolean parseKeyProperties(String key) {
    return !StringUtils3.isNullOrEmpty(key) && 
      (StringUtils3.equalsIgnoreCase(key, "salesforce") ||  StringUtils3.equalsIgnoreCase(key, DRIVER_CLASS_NAME));
  }

  /**
   * The same fixed schema name is returned for every connection.
   */
  @Override
  public String getDefaultSchema() {
    return "CDataSalesforceDataAccess";
  }
}
