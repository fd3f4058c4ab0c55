package JalraTor;

import java.util.Hashtable;

class EdiStructureDefinition extends ElementBase
{
	private String host;
    private String database;
    private int port;
    private SegmentSpec credentials;
    private Hashtable properties;
    
	public String getHost()    	{
    	return host;
    }

	public void setHost(String host) {
		this.host = host;
    }

	public String getDatabase()    	{
    	return database;
    }

	public void setDatabase(String database) {
		this.database = database;
    }

	public int getPort() {
    	return port;
    }

	public void setPort(int port) {
		this.port = port;
    }

	public SegmentSpec getCredentials() {
    	return credentials;
    }

	public void setCredentials(SegmentSpec credentials) {
		this.credentials = credentials;
    }
    
	/**
	 * Sets the additional properties.
	 */
	public void setProperties(Hashtable properties) {
		this.properties = properties;
    }
    
    /**
     * Returns the property cast to TableDefinition, so a value of any other type raises
     * ClassCastException.
     */
    public TableDefinition getProperty(String key) {
        return (TableDefinition) MapUtil.get(properties, key);
    }
}
