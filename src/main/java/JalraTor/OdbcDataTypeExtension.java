package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.DataTypeInfo;
import cdata.sql.IDataConnection;
import cdata.sql.IDataTypeExtension;
import cdata.sql.ISupportConnection;

/**
 * Supplies the type list and native type names used for ODBC columns; the connection must be set
 * before getDataTypeName is called.
 */
public class OdbcDataTypeExtension implements IDataTypeExtension, ISupportConnection {
	private IDataConnection connection; 
	private String platform;
	private Boolean nativeTypeEnabled;

	@Override
	public void setConnection(IDataConnection connection) {
		this.connection = connection;
	}

	@Override
	public IDataConnection getConnection() {
		return connection;
	}
	
	@Override
	public void setPlatform(String platform) {
		this.platform = platform;
	}
	 
	public String getPlatform() {
		return platform;
	}

	@Override
	public DataTypeInfo[] getSupportedDataTypes() {
		// The odbc platform gets no type list, so callers fall back to the types the driver
		// reports, and getDataTypeName then resolves only through SystemDataType.
		if (StringUtils3.equalsIgnoreCase("odbc", platform)) {
			return null;
		}
	    // The second argument is the java.sql.Types code, which getDataTypeName matches on; the
	    // first entry with a code wins, so order matters if codes repeat.
	    return new DataTypeInfo[] {
			new DataTypeInfo("tinyint", -6, 3, null, null, null, 1, false, 2, false, false, false, "tinyint", 0, 0, null, 10),
            new DataTypeInfo("smallint", 5, 5, null, null, null, 1, false, 2, false, false, false, "smallint", 0, 0, null, 10),
            new DataTypeInfo("int", 4, 10, null, null, null, 1, false, 2, false, false, false, "int", 0, 0, null, 10),
            new DataTypeInfo("bigint", -5, 19, null, null, null, 1, false, 2, false, false, false, "bigint", 0, 0, null, 10),
            new DataTypeInfo("float", 6, 7, null, null, null, 1, false, 2, false, false, false, "float", null, null, null, 2),
            new DataTypeInfo("double", 8, 15, null, null, null, 1, false, 2, false, false, false,  "double", null, null, null, 10),
            new DataTypeInfo("numeric", 2, 38, null, null, null, 1, false, 2, false, false, false, "numeric", 0, 38, null, 10),
            new DataTypeInfo("decimal", 3, 38, null, null, null, 1, false, 2, false, false, false, "decimal", 0, 38, null, 10),
            new DataTypeInfo("bit", 16, 1, null, null, null, 1, false, 2, null, false, null, "bit", 0, 0, null, null),
            new DataTypeInfo("date", 91, 10, "'", "'", null, 1, false, 3, null, false, null, "date", null, 0, 1, null),
            new DataTypeInfo("datetime", 93, 27, "'", "'", null, 1, false, 3, null, false, null, "datetime", 0, 7, 3, null),        
	    	new DataTypeInfo("time", 92, 16, "'", "'", null, 1, false, 3, null, false, null, "time", 0, 7, 0, null),
	    	new DataTypeInfo("varchar", 12, 2000, "'", "'", null, 1, false, 3, null, false, null, "varchar", null, null, null, null),
	    	new DataTypeInfo("char", 1, 2000, "'", "'", null, 1, false, 3, null, false, null, "char", null, null, null, null),
	    	new DataTypeInfo("binary", -2, 2000, null, null, null, 1, false, 2, null, false, null, "binary", null, null, null, null),
	    	new DataTypeInfo("uuid", 66647, 2000, null, null, null, 1, false, 2, null, false, null, "binary", null, null, null, null),
    	};		
	}

	@Override
	public boolean canConvertTo(ColumnInfo columnInfo, int sqlType) {
		return false;
	}

	@Override
	public Object convertTo(Object value, ColumnInfo columnInfo, int sqlType) {
		return null;
	}

	@Override
	public String getDataTypeName(ColumnInfo columnInfo) {
		// Native names are handed out only when the connection enables them; otherwise null leaves
		// the caller's default naming in place.
		if(!this.isNativeTypeSupported()) {
			return null;
		}
		
    	// A system type name recorded on the column takes priority over the generic table lookup.
    	String dataTypeName = columnInfo.getExtraInfo("SystemDataType");
    	if(dataTypeName != null) {
    		return dataTypeName;
    	}
		
		DataTypeInfo [] supportedDataTypes = getSupportedDataTypes();
	  	if(supportedDataTypes != null) {
	  		for(int i = 0; i < supportedDataTypes.length; i++) {
	  			if(columnInfo.getDataType() == supportedDataTypes[i].DataType) {
	  				return supportedDataTypes[i].TypeName;
	  			}
			}
	  	}
		
		return null;
	}
	
	/**
	 * Reads the property once and caches the answer; a missing value, parse failure or any
	 * exception counts as false and is never retried.
	 */
	protected boolean isNativeTypeSupported(){
		if(nativeTypeEnabled == null) {
			try {
				String value = this.connection.getConnectionProperty("SupportNativeDataType");
				nativeTypeEnabled = StringUtils3.parseBoolean(value, false);
			} catch (Exception e) {
				nativeTypeEnabled = false;
			}
		}
		return nativeTypeEnabled;
	}
}
