package JalraTor;

import cdata.sql.IConnectionProperties;
import cdata.sql.IDataConnection;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Wraps a connection and exposes one of its property strings as name-value pairs. The constructor
 * parses the value of the property named by cprops and stores each entry under its normalized key.
 * Lookups normalize the requested name the same way, while names starting with "_" bypass the map.
 */
public class NormalizedConnectionProperties implements IConnectionProperties {
	private IDataConnection connection;

	private HashMap<String, String> properties;

	public NormalizedConnectionProperties(IDataConnection connection,
			String cprops) throws Exception {
		this.connection = connection;
		this.properties = new HashMap<String, String>();
		Hashtable ht = CriteriaUtil
				.parse(connection.getConnectionProperty(cprops));
		Enumeration keys = ht.keys();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			// Keys that normalize alike overwrite each other, so the one enumerated last is kept.
			this.properties.put(StringUtils3.normalizeName(key),
					(String) ht.get(key));
		}
	}

	@Override
	public String getConnectionProperty(String name) {
		// Names starting with "_" are internal and read from the underlying connection.
		if (name.startsWith("_")) {
			return connection.getConnectionProperty(name);
		}
		String key = StringUtils3.normalizeName(name);
		if (properties.containsKey(key)) {
			return properties.get(key);
		} else {
			// A name absent from the map yields null.
			return null;
		}
	}

	@Override
	public boolean getConnectionPropertyAsBoolean(String pName,
			boolean defaultValue) {
		try {
			// Any exception thrown while parsing yields defaultValue instead.
			return StringUtils3.parseBoolean(
					getConnectionProperty(pName), defaultValue);
		} catch (Exception ex) {
			return defaultValue;
		}
	}

	@Override
	public int getConnectionPropertyAsInt(String pName, int defaultValue) {
		try {
			return StringUtils3.parseInt(getConnectionProperty(pName), defaultValue);
		} catch (Exception ex) {
			return defaultValue;
		}
	}

	@Override
	public void setConnectionProperty(String name, String value) {
		try {
			// Writes go to the connection and leave the parsed map as it was, so later reads of
			// names without "_" still return the values parsed at construction. Failures are
			// ignored.
			connection.setConnectionProperty(name, value);
		} catch (Exception ex) {

		}
	}

	@Override
	public IDataConnection connection() {
		return connection;
	}

}
