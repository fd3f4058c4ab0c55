package JalraTor;

import cdata.sql.IDataConnection;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Data access for the Salesforce driver, with a fixed type list and no local date-time types.
 */
public class SalesforceDataAccess extends CDataDriverDataAccess {

  public static final String DRIVER_CLASS_NAME = "cdata.jdbc.salesforce.SalesforceDriver";

  public SalesforceDataAccess(IDataConnection connection) {
    super(connection);
  }

  @Override
  protected boolean isLocalDateTimeType(String localTypeName) {

    return false;
  }

  @Override
  protected Vector createDataTypeList() throws SQLException {
    // Order matters: the types are listed in the order the metadata consumer will see them.
    Vector result = new Vector();

    TypeInfo2 varcharType = new TypeInfo2();
    varcharType.typeName = "VARCHAR";
    // The dataType values match java.sql.Types codes, for example 12 for VARCHAR and 1 for CHAR.
    varcharType.dataType = 12;
    varcharType.precision = 131072;
    varcharType.createParams = "VARCHAR({0})";
    varcharType.createParamNames = "length";
    varcharType.localTypeName = "VARCHAR";
    varcharType.caseSensitive = false;
    varcharType.nullable = true;
    varcharType.defaultPrecision = null;
    varcharType.defaultScale = null;

    result.add(varcharType);

    TypeInfo2 charType = new TypeInfo2();
    charType.typeName = "CHAR";
    charType.dataType = 1;
    charType.precision = 255;
    charType.createParams = "CHAR({0})";
    charType.createParamNames = "length";
    charType.localTypeName = "CHAR";
    charType.caseSensitive = false;
    charType.nullable = true;
    charType.defaultPrecision = null;
    charType.defaultScale = null;

    result.add(charType);

    TypeInfo2 bitType = new TypeInfo2();
    bitType.typeName = "BIT";
    // 16 is java.sql.Types.BOOLEAN, even though the type is named BIT.
    bitType.dataType = 16;
    bitType.precision = 1;
    bitType.createParams = "BIT";
    bitType.createParamNames = null;
    bitType.localTypeName = "BIT";
    bitType.caseSensitive = true;
    bitType.nullable = true;
    bitType.defaultPrecision = null;
    bitType.defaultScale = null;

    result.add(bitType);

    TypeInfo2 bigintType = new TypeInfo2();
    bigintType.typeName = "BIGINT";
    bigintType.dataType = -5;
    bigintType.precision = 19;
    bigintType.createParams = "BIGINT";
    bigintType.createParamNames = null;
    bigintType.localTypeName = "BIGINT";
    bigintType.caseSensitive = true;
    bigintType.nullable = true;
    bigintType.defaultPrecision = null;
    bigintType.defaultScale = null;

    result.add(bigintType);

    TypeInfo2 integerType = new TypeInfo2();
    integerType.typeName = "INTEGER";
    integerType.dataType = 4;
    integerType.precision = 10;
    integerType.createParams = "INTEGER";
    integerType.createParamNames = null;
    integerType.localTypeName = "INTEGER";
    integerType.caseSensitive = true;
    integerType.nullable = true;
    integerType.defaultPrecision = null;
    integerType.defaultScale = null;

    result.add(integerType);

    TypeInfo2 smallintType = new TypeInfo2();
    smallintType.typeName = "SMALLINT";
    smallintType.dataType = 5;
    smallintType.precision = 5;
    smallintType.createParams = "SMALLINT";
    smallintType.createParamNames = null;
    smallintType.localTypeName = "SMALLINT";
    smallintType.caseSensitive = true;
    smallintType.nullable = true;
    smallintType.defaultPrecision = null;
    smallintType.defaultScale = null;

    result.add(smallintType);

    TypeInfo2 floatType = new TypeInfo2();
    floatType.typeName = "FLOAT";
    floatType.dataType = 6;
    floatType.precision = 24;
    floatType.createParams = "FLOAT";
    floatType.createParamNames = null;
    floatType.localTypeName = "FLOAT";
    floatType.caseSensitive = true;
    floatType.nullable = true;
    floatType.defaultPrecision = null;
    floatType.defaultScale = null;

    result.add(floatType);

    TypeInfo2 doubleType = new TypeInfo2();
    doubleType.typeName = "DOUBLE";
    doubleType.dataType = 8;
    doubleType.precision = 53;
    doubleType.createParams = "DOUBLE";
    doubleType.createParamNames = null;
    doubleType.localTypeName = "DOUBLE";
    doubleType.caseSensitive = true;
    doubleType.nullable = true;
    doubleType.defaultPrecision = null;
    doubleType.defaultScale = null;

    result.add(doubleType);

    TypeInfo2 decimalType = new TypeInfo2();
    decimalType.typeName = "DECIMAL";
    decimalType.dataType = 3;
    decimalType.precision = 18;
    decimalType.createParams = "DECIMAL({0},{1})";
    decimalType.createParamNames = "precision, scale";
    decimalType.localTypeName = "DECIMAL";
    decimalType.caseSensitive = true;
    // DECIMAL is the only base type marked non-nullable; its default is 18 digits with scale 0.
    decimalType.nullable = false;
    decimalType.defaultPrecision = "18";
    decimalType.defaultScale = "0";

    result.add(decimalType);

    TypeInfo2 dateType = new TypeInfo2();
    dateType.typeName = "DATE";
    dateType.dataType = 91;
    dateType.precision = 3;
    dateType.createParams = "DATE";
    dateType.createParamNames = null;
    dateType.localTypeName = "DATE";
    dateType.caseSensitive = true;
    dateType.nullable = true;
    dateType.defaultPrecision = null;
    dateType.defaultScale = null;

    result.add(dateType);

    TypeInfo2 timeType = new TypeInfo2();
    timeType.typeName = "TIME";
    timeType.dataType = 92;
    timeType.precision = 5;
    timeType.createParams = "TIME";
    timeType.createParamNames = null;
    timeType.localTypeName = "TIME";
    timeType.caseSensitive = true;
    timeType.nullable = true;
    timeType.defaultPrecision = null;
    timeType.defaultScale = null;

    result.add(timeType);

    TypeInfo2 timestampType = new TypeInfo2();
    timestampType.typeName = "TIMESTAMP";
    // TIMESTAMP carries a driver-specific dataType, and its JDBC code (93, Types.TIMESTAMP) is set
    // separately in jdbcType.
    timestampType.dataType = 132184;
    timestampType.jdbcType = 93;
    timestampType.precision = 8;
    timestampType.createParams = "TIMESTAMP";
    timestampType.createParamNames = null;
    timestampType.localTypeName = "TIMESTAMP_TZ";
    timestampType.caseSensitive = true;
    timestampType.nullable = true;
    timestampType.defaultPrecision = null;
    timestampType.defaultScale = null;

    result.add(timestampType);

    // If the driver metadata can't be read, the fixed list is returned without the optional UUID
    // type.
    ResultSet typeInfo = null;
    try {
      typeInfo = jdbcConnection.getMetaData().getTypeInfo();
    } catch(Exception ex) {
      return result;
    }

    List types = new ArrayList();
    if(typeInfo != null) {
      while(typeInfo.next()) {
       
        // Names are upper-cased so the UUID check below ignores the driver's casing.
        String localTypeName = typeInfo.getString("TYPE_NAME").toUpperCase();
        types.add(localTypeName);
      }
    }

    // UUID is offered only when the connected driver itself reports a type of that name.
    if(types.contains("UUID")) {
      TypeInfo2 uuidType = new TypeInfo2();
      uuidType.typeName = "UUID";
      uuidType.dataType = 66647;
      uuidType.precision = 16;
      uuidType.createParams = "UUID";
      uuidType.createParamNames = null;
      uuidType.localTypeName = "UUID";
      uuidType.caseSensitive = false;
      uuidType.nullable = false;
      uuidType.defaultPrecision = null;
      uuidType.defaultScale = null;
    
      result.add(uuidType);
    }

    return result;
  }

  /**
   * Accepts "salesforce" or the full driver class name, ignoring case; null or empty never
   * matches.
   */
  public static boolean parseKeyProperties(String key) {
    return !StringUtils3.isNullOrEmpty(key) && 
      (StringUtils3.equalsIgnoreCase(key, "salesforce") ||  StringUtils3.equalsIgnoreCase(key, DRIVER_CLASS_NAME));
  }

  @Override
  public String getDefaultSchema() {
    return "CDataSalesforceDataAccess";
  }
}
