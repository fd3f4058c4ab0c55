/*
 * Connector for the driver named in the two class-name constants. It recognises that driver from a
 * property string, enables the schema model once the connection is open, reports a fixed default
 * schema and decides which type names count as local date-time. It also builds the list of data
 * types it advertises: a fixed set of fifteen entries, plus a UUID entry only when the
 * connection's own type metadata reports a type named UUID.
 */
package JalraTor;

import cdata.sql.IDataConnection;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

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
        // getBatchManager runs only after the base open has completed.
        super.openConnection(openMetadata);
        getBatchManager();
    }

    /**
     * Returns true only for a non-empty value that equals, ignoring case, either the data access
     * name or DRIVER_CLASS_NAME. The connection class name does not match.
     */
    public static boolean parseKeyProperties(String secondaryProperties) {
        if (StringUtils3.isNullOrEmpty(secondaryProperties)) {
            return false;
        }
        return StringUtils3.equalsIgnoreCase(secondaryProperties, "DynamicsCRM")
                || StringUtils3.equalsIgnoreCase(secondaryProperties, DRIVER_CLASS_NAME);
    }

    private void getBatchManager() {
        // Stores the schema model in the inherited capabilities field and enables it; a null model
        // would throw on the next line.
        capabilities = getSchemaModel();
        capabilities.enabled = true;
    }
    
    @Override
    public String getDefaultSchema() {
        return "CDATADynamicsCRMDataAccess";
    }
    
    /**
     * Without native data types every type name counts as local date-time; with them, only
     * TimeZoneIndependent.
     */
    @Override
    protected boolean isLocalDateTimeType(String typeName) {
    	if (supportsNativeDataType) {
    		return StringUtils3.areEqual(typeName, "TimeZoneIndependent");
    	} else {
    		return true;
    	}
    }
    
    @Override
    @SuppressWarnings("unchecked")
    protected Vector createDataTypeList() throws SQLException {
        // Raw Vector of TypeInfo2 entries in a fixed order: strings, BIT, binaries, integers,
        // floating types, DECIMAL, DATE, TIME, the two timestamp entries and, optionally, UUID.
        Vector typeInfoList = new Vector();

        // The length-based types VARCHAR, CHAR, BINARY and VARBINARY share one pattern:
        // maxPrecision Integer.MAX_VALUE, a {0} length placeholder, supportsMax false and
        // useMaxSize true.
        TypeInfo2 ti = new TypeInfo2();
        ti.typeName = "VARCHAR";
        ti.dataType = Types.VARCHAR;
        ti.maxPrecision = Integer.MAX_VALUE;
        ti.createFormat = "VARCHAR({0})";
        ti.createParams = "length";
        ti.providerType = "VARCHAR";
        ti.supportsMax = false;
        ti.useMaxSize = true;
        ti.defaultPrecision = null;
        ti.defaultScale = null;
        typeInfoList.add(ti);
    
        ti = new TypeInfo2();
        ti.typeName = "CHAR";
        ti.dataType = Types.CHAR;
        ti.maxPrecision = Integer.MAX_VALUE;
        ti.createFormat = "CHAR({0})";
        ti.createParams = "length";
        ti.providerType = "CHAR";
        ti.supportsMax = false;
        ti.useMaxSize = true;
        ti.defaultPrecision = null;
        ti.defaultScale = null;
        typeInfoList.add(ti);
    
        ti = new TypeInfo2();
        ti.typeName = "BIT";
        // The type is BOOLEAN, though the name is BIT.
        ti.dataType = Types.BOOLEAN;
        ti.maxPrecision = 1;
        ti.createFormat = "BIT";
        ti.createParams = null;
        ti.providerType = "BIT";
        // Unlike the length-based entries, BIT sets supportsMax true with a maxPrecision of 1.
        ti.supportsMax = true;
        ti.useMaxSize = true;
        ti.defaultPrecision = null;
        ti.defaultScale = null;
        typeInfoList.add(ti);
    
        ti = new TypeInfo2();
        ti.typeName = "BINARY";
        ti.dataType = Types.BINARY;
        ti.maxPrecision = Integer.MAX_VALUE;
        ti.createFormat = "BINARY({0})";
        ti.createParams = "length";
        ti.providerType = "BINARY";
        ti.supportsMax = false;
        ti.useMaxSize = true;
        ti.defaultPrecision = null;
        ti.defaultScale = null;
        typeInfoList.add(ti);

        ti = new TypeInfo2();
        ti.typeName = "VARBINARY";
        ti.dataType = Types.VARBINARY;
        ti.maxPrecision = Integer.MAX_VALUE;
        ti.createFormat = "VARBINARY({0})";
        ti.createParams = "length";
        ti.providerType = "VARBINARY";
        ti.supportsMax = false;
        ti.useMaxSize = true;
        ti.defaultPrecision = null;
        ti.defaultScale = null;
        typeInfoList.add(ti);
    
        ti = new TypeInfo2();
        // The integer and floating entries take no create parameters and have a fixed
        // maxPrecision: 19, 10 and 5 for BIGINT, INTEGER and SMALLINT, and 24 and 53 for FLOAT and
        // DOUBLE.
        ti.typeName = "BIGINT";
        ti.dataType = Types.BIGINT;
        ti.maxPrecision = 19;
        ti.createFormat = "BIGINT";
        ti.createParams = null;
        ti.providerType = "BIGINT";
        ti.supportsMax = true;
        ti.useMaxSize = true;
        ti.defaultPrecision = null;
        ti.defaultScale = null;
        typeInfoList.add(ti);
    
        ti = new TypeInfo2();
        ti.typeName = "INTEGER";
        ti.dataType = Types.INTEGER;
        ti.maxPrecision = 10;
        ti.createFormat = "INTEGER";
        ti.createParams = null;
        ti.providerType = "INTEGER";
        ti.supportsMax = true;
        ti.useMaxSize = true;
        ti.defaultPrecision = null;
        ti.defaultScale = null;
        typeInfoList.add(ti);
    
        ti = new TypeInfo2();
        ti.typeName = "SMALLINT";
        ti.dataType = Types.SMALLINT;
        ti.maxPrecision = 5;
        ti.createFormat = "SMALLINT";
        ti.createParams = null;
        ti.providerType = "SMALLINT";
        ti.supportsMax = true;
        ti.useMaxSize = true;
        ti.defaultPrecision = null;
        ti.defaultScale = null;
        typeInfoList.add(ti);

        ti = new TypeInfo2();
        ti.typeName = "FLOAT";
        ti.dataType = Types.FLOAT;
        ti.maxPrecision = 24;
        ti.createFormat = "FLOAT";
        ti.createParams = null;
        ti.providerType = "FLOAT";
        ti.supportsMax = true;
        ti.useMaxSize = true;
        ti.defaultPrecision = null;
        ti.defaultScale = null;
        typeInfoList.add(ti);
    
        ti = new TypeInfo2();
        ti.typeName = "DOUBLE";
        ti.dataType = Types.DOUBLE;
        ti.maxPrecision = 53;
        ti.createFormat = "DOUBLE";
        ti.createParams = null;
        ti.providerType = "DOUBLE";
        ti.supportsMax = true;
        ti.useMaxSize = true;
        ti.defaultPrecision = null;
        ti.defaultScale = null;
        typeInfoList.add(ti);
    
        ti = new TypeInfo2();
        // DECIMAL is the only entry with two placeholders and with defaults. Filling
        // DECIMAL({0},{1}) from defaultPrecision "38" and defaultScale "0" gives DECIMAL(38,0). It
        // is also the only fixed entry with useMaxSize false.
        ti.typeName = "DECIMAL";
        ti.dataType = Types.DECIMAL;
        ti.maxPrecision = 38;
        ti.createFormat = "DECIMAL({0},{1})";
        ti.createParams = "precision, scale";
        ti.providerType = "DECIMAL";
        ti.supportsMax = true;
        ti.useMaxSize = false;
        ti.defaultPrecision = "38";
        ti.defaultScale = "0";
        typeInfoList.add(ti);

        ti = new TypeInfo2();
        ti.typeName = "DATE";
        ti.dataType = java.sql.Types.DATE;
        // DATE, TIME and the timestamp entries take no create parameters, and their maxPrecision
        // values 3, 5 and 8 are fixed per type.
        ti.maxPrecision = 3;
        ti.createFormat = "DATE";
        ti.createParams = null;
        ti.providerType = "DATE";
        ti.supportsMax = true;
        ti.useMaxSize = true;
        ti.defaultPrecision = null;
        ti.defaultScale = null;
        typeInfoList.add(ti);
    
        ti = new TypeInfo2();
        ti.typeName = "TIME";
        ti.dataType = java.sql.Types.TIME;
        ti.maxPrecision = 5;
        ti.createFormat = "TIME";
        ti.createParams = null;
        ti.providerType = "TIME";
        ti.supportsMax = true;
        ti.useMaxSize = true;
        ti.defaultPrecision = null;
        ti.defaultScale = null;
        typeInfoList.add(ti);

        ti = new TypeInfo2();
        // Two entries both create as TIMESTAMP. This one reports Types.TIMESTAMP under the name
        // TimeZoneIndependent, which is the name isLocalDateTimeType matches when native data
        // types are on. The next entry keeps the name TIMESTAMP but has a different dataType code
        // and the provider type TIMESTAMP_TZ. Both set baseDataType to Types.TIMESTAMP.
        ti.typeName = "TimeZoneIndependent";
        ti.dataType = java.sql.Types.TIMESTAMP;
        ti.baseDataType = Types.TIMESTAMP;
        ti.maxPrecision = 8;
        ti.createFormat = "TIMESTAMP";
        ti.createParams = null;
        ti.providerType = "TIMESTAMP";
        ti.supportsMax = true;
        ti.useMaxSize = true;
        ti.defaultPrecision = null;
        ti.defaultScale = null;
        typeInfoList.add(ti);

        ti = new TypeInfo2();
        ti.typeName = "TIMESTAMP";
        ti.dataType = 132184;
        ti.baseDataType = java.sql.Types.TIMESTAMP;
        ti.maxPrecision = 8;
        ti.createFormat = "TIMESTAMP";
        ti.createParams = null;
        ti.providerType = "TIMESTAMP_TZ";
        ti.supportsMax = true;
        ti.useMaxSize = true;
        ti.defaultPrecision = null;
        ti.defaultScale = null;
        typeInfoList.add(ti);
        
        ResultSet resultSet = null;
        try {
            DatabaseMetaData metadata = jdbcConnection.getMetaData();
            resultSet = metadata.getTypeInfo();
        } catch (Exception ex) {
            // Without type metadata only the built-in list is returned
            return typeInfoList;
        }
        
        // Upper-cased type names reported by the connection
        List types = new ArrayList();
        // A null result set leaves the name list empty, so no UUID entry is added.
        if (resultSet != null) {
            while (resultSet.next()) {
                // Names are upper-cased so the UUID check matches whatever case the driver
                // reports; a null TYPE_NAME would throw here.
                String typeName = resultSet.getString("TYPE_NAME").toUpperCase();
                types.add(typeName);
            }
        }

        // The UUID entry is added only when the driver lists a UUID type, so the result holds 15
        // or 16 entries.
        if (types.contains("UUID")) {
            ti = new TypeInfo2();
            ti.typeName = "UUID";
            ti.dataType = 66647;
            ti.maxPrecision = 16;
            ti.createFormat = "UUID";
            ti.createParams = null;
            ti.providerType = "UUID";
            ti.supportsMax = false;
            ti.useMaxSize = false;
            ti.defaultPrecision = null;
            ti.defaultScale = null;
            typeInfoList.add(ti);
        }
        
        return typeInfoList;
    }
}
