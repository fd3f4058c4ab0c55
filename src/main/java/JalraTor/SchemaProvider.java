/*
 * Adapts an optional ISchemaDefinition to ValueResolver by listing its schema names as keys and
 * resolving a key to the string that getSchema returns; with no definition, it gives an empty list
 * and null.
 */
package JalraTor;

import cdata.jdbc.jdbcodbc.ISchemaDefinition;

import java.util.ArrayList;
import java.util.List;

public class SchemaProvider implements ValueResolver {
	private ISchemaDefinition definition;

	public SchemaProvider(ISchemaDefinition schemaDefinition) {
		definition = schemaDefinition;
	}

	@Override
	public List<String> listKeys() {
		if (definition == null) {
			return new ArrayList<String>();
		}
		return definition.listSchemas();
	}

	@Override
	public String resolve(String key) throws Exception {
		if (definition == null) {
			return null;
		}
		return definition.getSchema(key);
	}

}
