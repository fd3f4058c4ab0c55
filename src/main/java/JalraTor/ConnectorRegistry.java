/*
 * Maps a connector name, ignoring case, to a ConnectorConfig built on a shared ConfigSource
 * singleton. create finds the name's position in names, takes the key at the same position in
 * connectorKeys, and findConnector turns that key into the singleton. An unknown name or an
 * unmapped key returns null.
 */
package JalraTor;

public class ConnectorRegistry {
	/**
	 * Runs parallel to connectorKeys, so both arrays must keep the same length and order. Example:
	 * "SYNC" is at index 4, which gives key "synch" and then OdbcConnectionProperties2.INSTANCE.
	 */
	public static final String[] names = {
		"jdbc","cloudhub","apiserver", "enterprisehub", "sync", "arcesb", "tableau", "odbc", "informatica", "alation", "asteria", "py", "synccloud"
	};
	
	/**
	 * Several names may share a key: index 1 and index 12 both use "datahubh", so they get the
	 * same ConfigSource.
	 */
	private static final String[] connectorKeys = {
		"jdbc","datahubh","odatah", "enthubh", "synch", "connector", "tableau", "odbc", "informatica", "alation", "asteria", "py", "datahubh"
	};
	
	public static ConnectorConfig create(String name) {
		int index = -1;
		for(int i=0; i<names.length; i++){
			if(names[i].equalsIgnoreCase(name)){
				index = i;
				break;
			}
		}
		
		if(index == -1){
			return null;
		}
		
		// A null from findConnector is passed on as null rather than wrapped in a ConnectorConfig.
		ConfigSource futures = findConnector(connectorKeys[index]);
		if(futures == null){
			return null;
		}
		
		return new ConnectorConfig(futures);
	}
	
	private static ConfigSource findConnector(String name) {
        if ("jdbc".equalsIgnoreCase(name)) {
            return OdbcDriverProperties.INSTANCE;
        } else if ("datahubh".equalsIgnoreCase(name)) {
            return ConnectionParamMetadata.INSTANCE;
        } else if ("odatah".equalsIgnoreCase(name)) {
            return DriverConnectionProperties.instance;
        } else if ("enthubh".equalsIgnoreCase(name)) {
            return DriverPropertyTable.INSTANCE;
        } else if ("synch".equalsIgnoreCase(name)) {
            return OdbcConnectionProperties2.INSTANCE;
        } else if ("connector".equalsIgnoreCase(name)) {
            return DriverConnectionProperties2.INSTANCE;
        } else if ("tableau".equalsIgnoreCase(name)) {
            return ConnectionPropertyList.INSTANCE;
        } else if ("odbc".equalsIgnoreCase(name)) {
            return DriverPropertyInfo2.instance;
        } else if ("informatica".equalsIgnoreCase(name)) {
            return ConnectionPropertyCatalog.INSTANCE;
        } else if ("alation".equalsIgnoreCase(name)) {
            return OdbcConnectionProperties.INSTANCE;
        } else if ("asteria".equalsIgnoreCase(name)) {
            return OdbcConnectionParameters.INSTANCE;
        } else if ("py".equalsIgnoreCase(name)) {
            return ConnectionPropertyDefs.instance;
        } else if ("datahubh".equalsIgnoreCase(name)) {
            return ConnectionParamMetadata.INSTANCE;
        }
        return null;
    }
}
