package JalraTor;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Class to represent one schema node. The schema node contains the 
 * name of the node it represents along with additional 
 * information such as attributes. It also has lists
 * of related nodes i.e. parent or child structures
 */
public class SchemaNode4 {
    // the name of the node
  public String name; 
  
	// default value
  public String value;
	// values used for an enum
	public Vector<String> values; 
	// the type of node
  public String type; 
	// the label contains additional info beyond the name
  public String label; 
	// contains the namespace prefix for the element.
  public String prefix; 
	// contains the version of the node
  public String version; 
	// the description of the node
  public String description; 
	// additional attributes used for the node
  public Hashtable<String, String> attributes; 
	// the acceptable keys for the node
  public Vector<String> keys;
	// the child nodes in the schema
  public Vector<SchemaNode4> children;
	// the child nodes in the schema (only subelements)
  public Vector<SchemaNode4> subElements;
	// map of child nodes for quicker lookup
  public HashMap<String, SchemaNode4> childrenByName; 
	// any link with this item
  public Vector<SchemaNode4> parents;
  public Vector<SchemaNode4> references;
  public Vector<SchemaNode4> includes;
  public Vector<SchemaNode4> extensions;
  public Vector<SchemaNode4> imports;
  public Vector<SchemaNode4> exports;
  public Hashtable<String, Vector<String>> multiValues; 
	public Hashtable<String, String> aliases; 
	// JSON schema keywords of the node: its types, title, description text, $id, $schema,
	// required property names, and the values of other schema keywords and of unknown keys
	public Vector<String> types;
	public String title;
	public String descriptionText;
	public String id;
	public String schemaUri;
	public Vector<String> required;
	public Hashtable<String, String> keywordValues;
	public Hashtable<String, String> otherValues;
	// JSON subschemas by the keyword that holds them: items, allOf, anyOf, oneOf, contains,
	// dependentSchemas and $defs
	public Hashtable<String, Vector<SchemaNode4>> subschemas;

  /**
   * Every string starts empty and every collection starts empty, so callers never see null, except
   * version, which stays null.
   */
  public SchemaNode4() {
    name = "";
    value = "";
    values = new Vector<String>();
    type = "";
    label = "";
    prefix = "";
    description = "";
    attributes = new Hashtable<String, String>();
    keys = new Vector<String>();
    children = new Vector<SchemaNode4>();
    subElements = new Vector<SchemaNode4>();
    // This lookup map is separate from children, so whatever adds a child must keep the two in
    // step.
    childrenByName = new HashMap<String, SchemaNode4>();
    parents = new Vector<SchemaNode4>();
    references = new Vector<SchemaNode4>();
    includes = new Vector<SchemaNode4>();
    extensions = new Vector<SchemaNode4>();
    imports = new Vector<SchemaNode4>();
    exports = new Vector<SchemaNode4>();
    multiValues = new Hashtable<String, Vector<String>>();
    aliases = new Hashtable<String, String>();
    types = new Vector<String>();
    title = "";
    descriptionText = "";
    id = "";
    schemaUri = "";
    required = new Vector<String>();
    keywordValues = new Hashtable<String, String>();
    otherValues = new Hashtable<String, String>();
    subschemas = new Hashtable<String, Vector<SchemaNode4>>();
  }
	
}
