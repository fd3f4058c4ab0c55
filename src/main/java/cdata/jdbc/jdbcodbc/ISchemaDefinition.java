package cdata.jdbc.jdbcodbc;

import java.util.List;

/**
 * Interface that provides a method for retrieving schema definitions by name.
 */
public interface ISchemaDefinition {
	/**
	 * Get a name list of schemas accessible from the current connection
	 * @return a list of names of schemas defined
	 */
	List<String> listSchemas();
	/**
	 * Get the definition of the given name
	 * @param name name of the schema, as returned by {@link ISchemaDefinition#listSchemas()}
	 * @return the schema definition
	 */
	String getSchema(String name) throws Exception;
}
