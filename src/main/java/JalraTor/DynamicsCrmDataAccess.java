package JalraTor;

import cdata.sql.IDataConnection;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Connector for the DynamicsCRM JDBC driver.
 */
public class DynamicsCrmDataAccess extends BaseConnector {

    public static final String CONNECTION_CLASS_NAME = "cdata.jdbc.dynamicscrm.DynamicsCRMConnection";

    public static final String DRIVER_CLASS_NAME = "cdata.jdbc.dynamicscrm.DynamicsCRMDriver";

    public DynamicsCrmDataAccess(IDataConnection connection) {
        super(connection);
    }

    @Override
    public String getDataAccessName() {
        return "DynamicsCRM";
    }

    @Override
    protected void openConnection(boolean openMetadata) throws Exception {
        // The schema model is fetched only after the base connection is open.
        super.openConnection(openMetadata);
        getBatchManager();
    }

    /**
     * Matches either the short name or the driver class name, ignoring case; null or empty never
     * matches.
     */
    public static boolean parseKeyProperties(String secondaryProperties) {
        if (StringUtils.isNullOrEmpty(secondaryProperties)) {
            return false;
        }
        return StringUtils.equalsIgnoreCase(secondaryProperties, "DynamicsCRM")
                || StringUtils.equalsIgnoreCase(secondaryProperties, DRIVER_CLASS_NAME);
    }

    private void getBatchManager() {
        capabilities = getSchemaModel();
        capabilities.enabled = true;
    }
    
    @Override
    public String getDefaultSchema() {
        return "CDATADynamicsCRMDataAccess";
    }
    
    /**
     * When timeZoneIndependent is off, every type name counts as local date-time.
     */
    @Override
    protected boolean isLocalDateTimeType(String typeName) {
    	if (timeZoneIndependent) {
    		return StringUtils.areEqual(typeName, "TimeZoneIndependent");
    	} else {
    		return true;
    	}
    }
    
    @Override
    @SuppressWarnings("unchecked")
    protected Vector createDataTypeList() throws SQLException {
        Vector typeInfoList = new Vector();

        TypeInfo2 ti = new TypeInfo2();
        ti.typeName = "VARCHAR";
        ti.dataType = Types.VARCHAR;
        ti.precision = Integer.MAX_VALUE;
        ti.createParams = "VARCHAR({0})";
        ti.createParamNames = "length";
        ti.localTypeName = "VARCHAR";
        ti.caseSensitive = false;
        ti.searchable = true;
        ti.defaultPrecision = null;
        ti.defaultScale = null;
        typeInfoList.add(ti);
    
        ti = new TypeInfo2();
        ti.typeName = "CHAR";
        ti.dataType = Types.CHAR;
        ti.precision = Integer.MAX_VALUE;
        ti.createParams = "CHAR({0})";
        ti.createParamNames = "length";
        ti.localTypeName = "CHAR";
        ti.caseSensitive = false;
        ti.searchable = true;
        ti.defaultPrecision = null;
        ti.defaultScale = null;
        typeInfoList.add(ti);
    
        ti = new TypeInfo2();
        ti.typeName = "BIT";
        // 16 is the java.sql.Types value for BOOLEAN, though the name is BIT.
        ti.dataType = 16;
        ti.precision = 1;
        ti.createParams = "BIT";
        ti.createParamNames = null;
        ti.localTypeName = "BIT";
        ti.caseSensitive = true;
        ti.searchable = true;
        ti.defaultPrecision = null;
        ti.defaultScale = null;
        typeInfoList.add(ti);
    
        ti = new TypeInfo2();
        ti.typeName = "BINARY";
        ti.dataType = Types.BINARY;
        ti.precision = Integer.MAX_VALUE;
        ti.createParams = "BINARY({0})";
        ti.createParamNames = "length";
        ti.localTypeName = "BINARY";
        ti.caseSensitive = false;
        ti.searchable = true;
        ti.defaultPrecision = null;
        ti.defaultScale = null;
        typeInfoList.add(ti);

        ti = new TypeInfo2();
        ti.typeName = "VARBINARY";
        ti.dataType = Types.VARBINARY;
        ti.precision = Integer.MAX_VALUE;
        ti.createParams = "VARBINARY({0})";
        ti.createParamNames = "length";
        ti.localTypeName = "VARBINARY";
        ti.caseSensitive = false;
        ti.searchable = true;
        ti.defaultPrecision = null;
        ti.defaultScale = null;
        typeInfoList.add(ti);
    
        ti = new TypeInfo2();
        ti.typeName = "BIGINT";
        ti.dataType = Types.BIGINT;
        ti.precision = 19;
        ti.createParams = "BIGINT";
        ti.createParamNames = null;
        ti.localTypeName = "BIGINT";
        ti.caseSensitive = true;
        ti.searchable = true;
        ti.defaultPrecision = null;
        ti.defaultScale = null;
        typeInfoList.add(ti);
    
        ti = new TypeInfo2();
        ti.typeName = "INTEGER";
        ti.dataType = Types.INTEGER;
        ti.precision = 10;
        ti.createParams = "INTEGER";
        ti.createParamNames = null;
        ti.localTypeName = "INTEGER";
        ti.caseSensitive = true;
        ti.searchable = true;
        ti.defaultPrecision = null;
        ti.defaultScale = null;
        typeInfoList.add(ti);
    
        ti = new TypeInfo2();
        ti.typeName = "SMALLINT";
        ti.dataType = Types.SMALLINT;
        ti.precision = 5;
        ti.createParams = "SMALLINT";
        ti.createParamNames = null;
        ti.localTypeName = "SMALLINT";
        ti.caseSensitive = true;
        ti.searchable = true;
        ti.defaultPrecision = null;
        ti.defaultScale = null;
        typeInfoList.add(ti);

        ti = new TypeInfo2();
        ti.typeName = "FLOAT";
        ti.dataType = Types.FLOAT;
        ti.precision = 24;
        ti.createParams = "FLOAT";
        ti.createParamNames = null;
        ti.localTypeName = "FLOAT";
        ti.caseSensitive = true;
        ti.searchable = true;
        ti.defaultPrecision = null;
        ti.defaultScale = null;
        typeInfoList.add(ti);
    
        ti = new TypeInfo2();
        ti.typeName = "DOUBLE";
        ti.dataType = Types.DOUBLE;
        ti.precision = 53;
        ti.createParams = "DOUBLE";
        ti.createParamNames = null;
        ti.localTypeName = "DOUBLE";
        ti.caseSensitive = true;
        ti.searchable = true;
        ti.defaultPrecision = null;
        ti.defaultScale = null;
        typeInfoList.add(ti);
    
        ti = new TypeInfo2();
        ti.typeName = "DECIMAL";
        ti.dataType = Types.DECIMAL;
        ti.precision = 38;
        ti.createParams = "DECIMAL({0},{1})";
        ti.createParamNames = "precision, scale";
        ti.localTypeName = "DECIMAL";
        ti.caseSensitive = true;
        ti.searchable = false;
        ti.defaultPrecision = "38";
        ti.defaultScale = "0";
        typeInfoList.add(ti);

        ti = new TypeInfo2();
        ti.typeName = "DATE";
        ti.dataType = java.sql.Types.DATE;
        ti.precision = 3;
        ti.createParams = "DATE";
        ti.createParamNames = null;
        ti.localTypeName = "DATE";
        ti.caseSensitive = true;
        ti.searchable = true;
        ti.defaultPrecision = null;
        ti.defaultScale = null;
        typeInfoList.add(ti);
    
        ti = new TypeInfo2();
        ti.typeName = "TIME";
        ti.dataType = java.sql.Types.TIME;
        ti.precision = 5;
        ti.createParams = "TIME";
        ti.createParamNames = null;
        ti.localTypeName = "TIME";
        ti.caseSensitive = true;
        ti.searchable = true;
        ti.defaultPrecision = null;
        ti.defaultScale = null;
        typeInfoList.add(ti);

        ti = new TypeInfo2();
        // Two entries share the TIMESTAMP SQL type; this one is matched by name in
        // isLocalDateTimeType.
        ti.typeName = "TimeZoneIndependent";
        ti.dataType = java.sql.Types.TIMESTAMP;
        ti.sqlDataType = Types.TIMESTAMP;
        ti.precision = 8;
        ti.createParams = "TIMESTAMP";
        ti.createParamNames = null;
        ti.localTypeName = "TIMESTAMP";
        ti.caseSensitive = true;
        ti.searchable = true;
        ti.defaultPrecision = null;
        ti.defaultScale = null;
        typeInfoList.add(ti);

        ti = new TypeInfo2();
        ti.typeName = "TIMESTAMP";
        // Custom code kept distinct from Types.TIMESTAMP; sqlDataType still gives the standard
        // type.
        ti.dataType = 132184;
        ti.sqlDataType = java.sql.Types.TIMESTAMP;
        ti.precision = 8;
        ti.createParams = "TIMESTAMP";
        ti.createParamNames = null;
        ti.localTypeName = "TIMESTAMP_TZ";
        ti.caseSensitive = true;
        ti.searchable = true;
        ti.defaultPrecision = null;
        ti.defaultScale = null;
        typeInfoList.add(ti);
        
        ResultSet resultSet = null;
        // Getting metadata may fail, for example on a closed connection; the built-in list is
        // returned as is.
        try {
            DatabaseMetaData metadata = jdbcConnection.getMetaData();
            resultSet = metadata.getTypeInfo();
        } catch (Exception ex) {
            // Without type metadata only the built-in list is returned
            return typeInfoList;
        }
        
        // Upper-cased type names reported by the connection
        List types = new ArrayList();
        if (resultSet != null) {
            while (resultSet.next()) {
                // Upper-cased so the UUID check below ignores case.
                String typeName = resultSet.getString("TYPE_NAME").toUpperCase();
                types.add(typeName);
            }
        }

        // UUID is listed only when the connection's own type info includes it.
        if (types.contains("UUID")) {
            ti = new TypeInfo2();
            ti.typeName = "UUID";
            ti.dataType = 66647;
            ti.precision = 16;
            ti.createParams = "UUID";
            ti.createParamNames = null;
            ti.localTypeName = "UUID";
            ti.caseSensitive = false;
            ti.searchable = false;
            ti.defaultPrecision = null;
            ti.defaultScale = null;
            typeInfoList.add(ti);
        }
        
        return typeInfoList;
    }
}
