package cdata.sql;

/**
 * Interface that allows a provider view to access connection properties.
 */
public interface IConnectionProperties {
	/**
	 * Getter.
	 *
	 * @param name String  name of the property
	 * @return String
	 */
	String getConnectionProperty(String name);

	/**
	 * Getter.
	 *
	 * @param  name String  name of the property
	 * @param  defaultValue bool default value
	 * @return bool
	 */
	boolean getConnectionPropertyAsBoolean(String name, boolean defaultValue);

	/**
	 * Getter.
	 *
	 * @param name String  name of the property
	 * @param defaultValue integer default value
	 * @return int value
	 */
	int getConnectionPropertyAsInt(String name, int defaultValue);

	/**
	 * Setter.
	 *
	 * @param name String name of the property
	 * @param value String value
	 */
	void setConnectionProperty(String name, String value);

	/**
	 * Getter.
	 *
	 * @return IDataConnection object
	 */
	IDataConnection connection();
}
