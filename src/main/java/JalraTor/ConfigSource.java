package JalraTor;

/**
 * A table of connection properties, flattened as consecutive records of strings, one record per
 * property, the property name first.
 */
interface ConfigSource {
	String[] getProperties();
}
