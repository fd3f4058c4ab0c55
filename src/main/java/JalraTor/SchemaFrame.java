package JalraTor;

import java.util.Hashtable;
import java.util.Vector;

/**
 * One open level of a JSON schema while JsonSchemaReader reads it: the keyword that opened the
 * level and the node being filled. Properties become the node's children, found by name too;
 * the other subschemas are kept under their keyword; dependentRequired fills the node's
 * multi-values.
 */
class SchemaFrame {
	public final String key;
	// The node's own name, or the keyword when the node has none, as for an allOf entry.
	public final String name;
	public final SchemaNode4 node;

	public SchemaFrame(String key, SchemaNode4 node) {
		this.key = key;
		this.node = node;
		this.name = StringUtils3.isNullOrEmpty(node.name) ? key : node.name;
	}

	public String getKey() {
		return key;
	}

	public SchemaNode4 toNode() {
		return node;
	}

	public void addProperty(SchemaNode4 child) {
		node.children.add(child);
		node.childrenByName.put(child.name, child);
	}

	public void addChild(SchemaNode4 child) {
		node.children.add(child);
	}

	public void addItem(SchemaNode4 child) {
		addSubschema("items", child);
	}

	/**
	 * A definition keeps the path that $ref values resolve to as its description.
	 */
	public void addDefinition(String path, SchemaNode4 child) {
		child.description = path;
		addSubschema("$defs", child);
	}

	public void addDependentSchema(SchemaNode4 child) {
		addSubschema("dependentSchemas", child);
	}

	public void addAllOf(SchemaNode4 child) {
		addSubschema("allOf", child);
	}

	public void addAnyOf(SchemaNode4 child) {
		addSubschema("anyOf", child);
	}

	public void addOneOf(SchemaNode4 child) {
		addSubschema("oneOf", child);
	}

	public void addContains(SchemaNode4 child) {
		addSubschema("contains", child);
	}

	/**
	 * For each property name, the names that are required when it is present.
	 */
	public void setDependentRequired(Hashtable<String, Vector<String>> dependencies) {
		node.multiValues.putAll(dependencies);
	}

	public void putKeyword(String keyword, String value) {
		node.keywordValues.put(keyword, value);
	}

	public void putValue(String name, String value) {
		node.otherValues.put(name, value);
	}

	private void addSubschema(String keyword, SchemaNode4 child) {
		Vector<SchemaNode4> list = node.subschemas.get(keyword);
		if (list == null) {
			list = new Vector<SchemaNode4>();
			node.subschemas.put(keyword, list);
		}
		list.add(child);
	}
}
