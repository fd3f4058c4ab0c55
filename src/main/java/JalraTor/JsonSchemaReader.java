/*
 * Builds SchemaNode4 trees from a streamed JSON Schema by hooking the callbacks of
 * JsonStreamParser. writeDebug handles each name as it opens: it first finds the schema root (the
 * default /json/$jsonSchema or the one configured path), then decides whether a new node starts or
 * whether a properties or container keyword pushes a SchemaFrame onto nodeStack. appendText
 * collects array element values into arrayValues. On each close, appendLine attaches finished
 * child nodes to their parent frame or stores scalar keyword values. Brace depth together with
 * repeatDepths and repeatPaths2 tracks properties and dependentSchemas sets whose entries repeat.
 * When the root closes, its node goes to results.
 */
package JalraTor;

import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

public class JsonSchemaReader extends JsonStreamParser {
	/**
	 * Finished root nodes, added when a root name closes or when a new root starts while a node is
	 * still open.
	 */
	private Vector<SchemaNode4> results = new Vector<SchemaNode4>();
	private SchemaNode4 currentNode; // this node represents schema keyword set that we are processing.
	/**
	 * A node started on one of these names is not given that name.
	 */
	private Vector <String> knownKeywords = new Vector<String>();
	/**
	 * Scalar values of these names go to keywordValues, and a node started on one of them takes
	 * its owner's path as its description.
	 */
	private Vector <String> schemaKeywords = new Vector<String>();
	/**
	 * Values collected from the enclosing array by appendText; the type, required,
	 * dependentRequired and other-value handlers consume them and reset this to null.
	 */
	private Vector<String> arrayValues;
	/**
	 * One frame per properties list or container keyword entered, each holding the node that owns
	 * it; the bottom frame holds the root node.
	 */
	private Stack<SchemaFrame> nodeStack = new Stack<SchemaFrame>();
	/**
	 * dependentRequired entries, mapping a property name to the array of names it requires.
	 */
	private Hashtable<String, Vector<String>> arrayTable = new Hashtable<String, Vector<String>>();
	private String rootPath = "";
	/**
	 * Innermost open parent name (properties, a container keyword or "root"), used with the
	 * endsWith checks on the path.
	 */
	private String currentKey = "";
	/**
	 * Last token seen by writeDebug or appendLine; several checks look back at it, e.g. whether
	 * the previous token was a brace.
	 */
	private String currentText = "";
	/**
	 * Kind of token computed on the last close, read by tryMatchPath to tell whether an object
	 * just ended.
	 */
	private int valueType;
	private String currentPath;
	private boolean inSchema = false;
	private int currentKeyCode = -1;
	private int parentKeyCode = -1;
	private boolean repeating = false; // flags when reading property keys/values are mapped to array elements.
	/**
	 * Brace nesting depth; it starts at -1, so the first opening brace makes it 0.
	 */
	private int depth = -1;
	/**
	 * Depths one below each properties or dependentSchemas entered; entries deeper than the
	 * current depth are dropped when a brace closes.
	 */
	private Vector <Integer> repeatDepths = new Vector <Integer>();
	/**
	 * Path at which each repeat level was recorded, mapped to its depth; isRepeatPath compares
	 * against the longest matching path.
	 */
	private Hashtable <String, Integer> repeatPaths2 = new Hashtable <String, Integer>();
	
	// keyword codes...
	private static int ROOT_KEY = 0;
	private static int PROPERTIES_KEY = 1;
	private static int ID_KEY = 2;
	private static int TYPE_KEY = 3;
	private static int CHILDREN_KEY = 4;
	private static int DEFS_KEY = 5;
	private static int CONTAINS_KEY = 6;
	private static int ITEMS_KEY = 7;
	private static int DEPENDENT_SCHEMAS_KEY = 8;
	private static int DEPENDENT_REQUIRED_KEY = 9;
	private static int REF_KEY = 10;
	private static int ALL_OF_KEY = 11;
	private static int ANY_OF_KEY = 12;
	private static int ONE_OF_KEY = 13;
	private static int TITLE_KEY = 14;
	private static int DESCRIPTION_KEY = 15;
	private static int REQUIRED_KEY = 16;
	private static int SCHEMA_KEY = 17;
	/**
	 * Braces get codes too, so the same keywordCode call lets adjustDepth track nesting.
	 */
	private static int OPEN_BRACE_KEY = 18;
	private static int CLOSE_BRACE_KEY = 19;
	
	
	
	/**
	 * The keyword sets stay empty until configurePaths runs, so it has to be called before
	 * parsing.
	 */
	public JsonSchemaReader() throws ConnectorException {
		super((new SessionManager()).getConfig());
	}
	public Vector <SchemaNode4> getResults() {
		return results;
	}
	@Override
	public void configurePaths(ArrayList<String> paths) throws ConnectorException {
		super.configurePaths(paths);
		// With no paths the default root is used, two or more are rejected, and a single path
		// becomes the root; e.g. ["/json"] sets rootPath to /json.
		if (paths.size() == 0) rootPath = "/json/$jsonSchema";
		else if (paths.size() > 1) throw new ConnectorException (
				"JsonSchemaReader", "Only 1 repeat xPath supported!");
		else rootPath = paths.get(0);
		initKeywordSets();
	}
	@Override
	public void writeDebug(String text) {
		super.writeDebug(text);
		// Path, key code and depth are updated before matching, so both branches see the state for
		// this name.
		currentPath = pathBuilder.toString();
		currentKeyCode = keywordCode(text);
		adjustDepth (currentKeyCode);
		// Outside a schema only root detection runs; once inside, each name goes to tryMatchPath.
		if (!inSchema) startSchemaRoot(text);
		else tryMatchPath(text);
		// Stored last, so during matching currentText still holds the previous token.
		currentText = text;
	}
	@Override
	public void appendText(String text) {
		super.appendText(text);
		if (!inSchema) return;
		// When the token one level up is "[", the value is an array element and is kept for the
		// next handler that consumes arrayValues.
		if (writer.tokenAt(writer.getDepth() - 1).equals("[")) {
			if (arrayValues == null) arrayValues = new Vector<String>();
			arrayValues.add(currentValue);
		}
	}
	@Override
	public void appendLine(String text) {
		currentPath = pathBuilder.toString();
		currentKeyCode = keywordCode(text);
		// Depth is tracked even outside a schema, so the brace count is right when a root starts.
		adjustDepth (currentKeyCode);
		if (!inSchema) return;
		// Matching runs before super.appendLine, so the path still ends with the name being closed,
		// which the endsWith tests need.
		findMatchingPath(text);
		super.appendLine(text);
		// This runs before currentText is updated, so it classifies the token seen before this
		// close.
		valueType = determineValueType();
		currentText = text;
	}
	/**
	 * A closing brace means OBJECT_END, text ending in "]" means ARRAY_END, and anything else is
	 * SCALAR.
	 */
	private int determineValueType() {
		if (isCloseBrace(currentText)) {
			return ValueType.OBJECT_END;
		} else if (StringUtils3.endsWith(currentText, "]"))
			return ValueType.ARRAY_END;
		else return ValueType.SCALAR;
	}
	/**
	 * Overridden to do nothing.
	 */
	@Override
	public void flush() {
	}

	// decides, when a new name is seen, whether it starts a new transient node, extends the current one,
	// or opens a new parent (properties list or container keyword) on the node stack.
	private void tryMatchPath(String text) {
		// Recomputed for every name, since repeat state depends on the current depth and parent.
		updateRepeatFlag();
		if ((currentKeyCode != PROPERTIES_KEY && !isContainerCode(currentKeyCode)) || repeating) {
			// a keyword or property name of the current context, or a repeated set.
			if ((currentPath.endsWith(currentKey + "/" + (StringUtils.isEmpty(text) ? "~empty~" : text)) &&
					!isRepeatPath(depth - 1))
				) {
				// A node starts only when none is open; inside allOf, anyOf or oneOf it also needs
				// a preceding opening brace or a just-ended object, so bare array values start no
				// node.
				if (currentNode == null && (!isArrayCode(parentKeyCode) || isOpenBrace(currentText) || valueType == ValueType.OBJECT_END)) {
					currentNode = new SchemaNode4();
					// Outside a repeat, a schema keyword cuts /keyword off the path to give the
					// owner's path; e.g. /json/$jsonSchema/title gives /json/$jsonSchema.
					currentNode.description = schemaKeywords.contains(text) && !repeating ? currentPath.substring(0, currentPath.lastIndexOf("/" + text)) : currentPath;
					if (!knownKeywords.contains(text) || repeating) currentNode.name = text;
				}
			} else if (currentKeyCode == DEPENDENT_REQUIRED_KEY) {
				currentKey = text;
				parentKeyCode = keywordCode(currentKey);
			}
		} else {
			// new parent: a properties list or another container keyword of the current node.
			// don't stack duplicates.
			if (canStartRepeat() && !repeatDepths.contains(depth)) {
				repeating = true;
				repeatDepths.add(depth + 1);
				recordRepeatPath(depth + 1);
			}
			// When the key changes, the open node (or a new empty one) becomes the frame's owner,
			// and clearing currentNode lets children start their own nodes.
			if (nodeStack.size() == 0 || !nodeStack.peek().getKey().equals(currentKey)) {
				nodeStack.push(new SchemaFrame(currentKey, currentNode == null ? new SchemaNode4() : currentNode));
				currentNode = null;
			} else if (nodeStack.peek().getKey().equals(currentKey) &&
				(currentKeyCode == PROPERTIES_KEY || isContainerCode(currentKeyCode)) && currentNode != null) {
				nodeStack.push(new SchemaFrame(currentKey, currentNode)); // multi-element "properties" entries.
				currentNode = null;
			}
			// The new name becomes the parent key for the names that follow.
			currentKey = text;
			parentKeyCode = keywordCode(currentKey);
		}
	}
	private void findMatchingPath(String text) {
		updateRepeatFlag();
		if (parentKeyCode == PROPERTIES_KEY || isContainerCode(parentKeyCode)) {
			// we're in a properties list or a container keyword.
			if (currentKeyCode == parentKeyCode && !repeating) { // can't be repeating if we see another parent key.
				attachValue (text);
				if (parentKeyCode == currentKeyCode) {
					currentKey = nodeStack.peek().getKey();
					parentKeyCode = keywordCode(currentKey);
				}
			} else if ((currentPath.endsWith(currentKey + "/" + (StringUtils.isEmpty(text) ? "~empty~" : text)) &&
						!isContainerCode(currentKeyCode) &&
						(!isKeyOrValue(text) || isCloseBrace(currentText))) ||
					repeating) {
				// $ref values are resolved against the root description before the node is
				// attached.
				if (currentKeyCode == REF_KEY)
					currentNode.version = resolveReference();
				attachValue (text);
				currentNode = null;
			} else if (isArrayCode(parentKeyCode)) { // even if repeating, an array type has to collect these...
				if (currentNode != null && currentNode.description.equals(currentPath)) {
					attachValue (text);
				} else if (nodeStack.size() != 0 && isArrayCode(keywordCode(nodeStack.peek().name)) &&
						nodeStack.peek().node.description.equals(currentPath)) {
					// currentKey is passed as the name that attachValue compares with the top
					// frame.
					attachValue(currentKey);
				} else // array of values, in the anyOf or what have you.
					storeScalar(text);
			} else {
				storeScalar(text);
			}
		} else if (parentKeyCode == DEPENDENT_REQUIRED_KEY) {
			// Closing dependentRequired hands the whole arrayTable to the top frame and reverts to
			// that frame's key.
			if (currentKeyCode == parentKeyCode) {
				nodeStack.peek().setDependentRequired(arrayTable);
				currentKey = nodeStack.peek().getKey();
				parentKeyCode = keywordCode(currentKey);
			} else if (currentPath.endsWith(currentKey + "/" + text)) { // it's either a name or array of such...
				// Each property closed under dependentRequired maps to its collected array, or to
				// an empty vector when none was collected.
				arrayTable.put(text, arrayValues != null ? arrayValues : new Vector<String>());
				arrayValues = null;
			}
		} else if (currentKeyCode == ROOT_KEY) {
			// end of the schema root: add the finished node to results.
			try {
				results.add(nodeStack.peek().toNode());
				nodeStack.pop();
				inSchema = false;
			} catch (EmptyStackException x) {
				results.add(currentNode);
				inSchema = false;
			}
		} else if (currentKeyCode == REF_KEY)
			storeScalar(text);
		else
			storeScalar(text);
	}
	/**
	 * A frame is finished when its key equals currentKey and its name equals the closed name (or
	 * an empty-named frame sits on a ~empty~ path), its node describes the current path and no
	 * node is open. It is then popped and added to the new top frame under the parent keyword;
	 * otherwise an open node is added straight to the top frame.
	 */
	private void attachValue(String text) {
		if ((nodeStack.peek().getKey().equals(currentKey) && nodeStack.peek().name.equals(text) ||
			nodeStack.peek().name.equals(nodeStack.peek().key) && currentPath.endsWith("~empty~")) &&
			nodeStack.peek().node.description.equals(currentPath) && currentNode == null) {
			SchemaNode4 child = nodeStack.peek().toNode();
			nodeStack.pop();
			// The dispatch follows the parent keyword; $defs entries also take currentPath as
			// their key.
			if (parentKeyCode == PROPERTIES_KEY)
				nodeStack.peek().addProperty (child);
			else if (parentKeyCode == ITEMS_KEY)
				nodeStack.peek().addItem (child);
			else if (parentKeyCode == DEFS_KEY)
				nodeStack.peek().addDefinition (currentPath, child);
			else if (parentKeyCode == DEPENDENT_SCHEMAS_KEY)
				nodeStack.peek().addDependentSchema(child);
			else if (parentKeyCode == ALL_OF_KEY)
				nodeStack.peek().addAllOf(child);
			else if (parentKeyCode == ANY_OF_KEY)
				nodeStack.peek().addAnyOf(child);
			else if (parentKeyCode == ONE_OF_KEY)
				nodeStack.peek().addOneOf(child);
			else if (parentKeyCode == CHILDREN_KEY)
				nodeStack.peek().addChild(child);
			else if (parentKeyCode == CONTAINS_KEY)
				nodeStack.peek().addContains(child);
		} else if (currentNode != null) {
			if (parentKeyCode == PROPERTIES_KEY)
				nodeStack.peek().addProperty (currentNode);
			else if (parentKeyCode == ITEMS_KEY)
				nodeStack.peek().addItem (currentNode);
			else if (parentKeyCode == DEFS_KEY)
				nodeStack.peek().addDefinition (currentPath, currentNode);
			else if (parentKeyCode == DEPENDENT_SCHEMAS_KEY)
				nodeStack.peek().addDependentSchema(currentNode);
			else if (parentKeyCode == ALL_OF_KEY)
				nodeStack.peek().addAllOf(currentNode);
			else if (parentKeyCode == ANY_OF_KEY)
				nodeStack.peek().addAnyOf(currentNode);
			else if (parentKeyCode == ONE_OF_KEY)
				nodeStack.peek().addOneOf(currentNode);
			else if (parentKeyCode == CHILDREN_KEY)
				nodeStack.peek().addChild(currentNode);
			else if (parentKeyCode == CONTAINS_KEY)
				nodeStack.peek().addContains(currentNode);
			// Cleared so that the next sibling starts a new node.
			currentNode = null;
		}
	}
	/**
	 * The closed keyword's value is stored on the open node, or on the top frame's node when none
	 * is open; with neither, nothing is stored.
	 */
	private void storeScalar(String text) {
		if (currentNode != null) {
			// An empty currentValue means type was an array, so the collected values replace the
			// list (null if none); e.g. ["string","null"] gives [string, null]. A scalar is
			// appended to the existing list.
			if (currentKeyCode == TYPE_KEY)
				if (StringUtils.isEmpty(currentValue))
					{currentNode.types = arrayValues != null && arrayValues.size() > 0 ? arrayValues : null; arrayValues = null;}
				else // single value added to the type list.
					currentNode.types.add(currentValue);
			else if (currentKeyCode == TITLE_KEY)
				currentNode.title = currentValue;
			else if (currentKeyCode == DESCRIPTION_KEY)
				currentNode.descriptionText = currentValue;
			else if (currentKeyCode == ID_KEY)
				currentNode.id = currentValue;
			else if (currentKeyCode == SCHEMA_KEY)
				currentNode.schemaUri = currentValue;
			else if (currentKeyCode == REQUIRED_KEY) {
				// required is taken only from collected array values; with none it becomes null.
				currentNode.required = arrayValues != null && arrayValues.size() > 0 ? arrayValues : null;
				arrayValues = null;
			} else if (currentKeyCode == REF_KEY)
				currentNode.version = resolveReference();
			else if (isSchemaKeyword(text))
				currentNode.keywordValues.put(text, currentValue);
			else if (isValueText(text)) { // guards against marking properties keys as values...
				// Stores the scalar when present, otherwise the collected array as text such as
				// [a, b].
				currentNode.otherValues.put(text, arrayValueAsString());
				arrayValues = null; // value is cleared...
			}
		} else if (nodeStack.size() != 0) {
			// no current node: store on the node at the top of the stack.
			if (currentKeyCode == TYPE_KEY)
				if (StringUtils.isEmpty(currentValue))
					{nodeStack.peek().node.types = arrayValues != null && arrayValues.size() > 0 ? arrayValues : null; arrayValues = null;}
				else // single value added to the type list.
					nodeStack.peek().node.types.add(currentValue);
			else if (currentKeyCode == TITLE_KEY)
				nodeStack.peek().node.title = currentValue;
			else if (currentKeyCode == DESCRIPTION_KEY)
				nodeStack.peek().node.descriptionText = currentValue;
			else if (currentKeyCode == ID_KEY)
				nodeStack.peek().node.id = currentValue;
			else if (currentKeyCode == SCHEMA_KEY)
				nodeStack.peek().node.schemaUri = currentValue;
			else if (currentKeyCode == REQUIRED_KEY) {
				nodeStack.peek().node.required = arrayValues != null && arrayValues.size() > 0 ? arrayValues : null;
				arrayValues = null;
			} else if (currentKeyCode == REF_KEY)
				nodeStack.peek().node.version = resolveReference();
			else if (isSchemaKeyword(text))
				nodeStack.peek().putKeyword(text, currentValue);
			else if (isValueText(text)) { // guards against marking properties keys as values..
				nodeStack.peek().putValue(text, arrayValueAsString());
				arrayValues = null; // value is cleared...
			}
		}
	}
	private void startSchemaRoot(String text) {
		// A root starts on a root keyword name or when the path equals rootPath; any node still
		// open is moved to results first, and repeat tracking is reset.
		if (currentKeyCode == ROOT_KEY || rootPath.equals(currentPath)) {
			if (currentNode != null) results.add(currentNode);
			currentNode = new SchemaNode4();
			currentNode.description = currentPath;
			inSchema = true;
			// "root" maps to ROOT_KEY, which matches parentKeyCode 0.
			currentKey = "root";
			parentKeyCode = 0;
			repeatDepths = new Vector <Integer>();
			repeatPaths2 = new Hashtable <String, Integer>();
		} else if ((rootPath + "/" + text).equals(currentPath) && currentKeyCode != REF_KEY) {
			if (currentNode != null) results.add(currentNode);
			currentNode = new SchemaNode4();
			currentNode.description = currentPath;
			inSchema = true;
			if (!knownKeywords.contains(text)) currentNode.name = text;
			currentKey = "root";
			parentKeyCode = 0;
			repeatDepths = new Vector <Integer>();
			repeatPaths2 = new Hashtable <String, Integer>();
		}
	}
	/**
	 * Every # in the value is replaced with the root's description: the open node's when no frame
	 * exists, otherwise the bottom frame's; e.g. #/$defs/a under /json/$jsonSchema gives
	 * /json/$jsonSchema/$defs/a.
	 */
	private String resolveReference() {
		return currentValue.replace("#", nodeStack.size() == 0 ?
				currentNode.description : nodeStack.get(0).node.description);
	}
	private void recordRepeatPath (int depth) {
		// The first depth recorded for a path is kept, and later ones are ignored.
		if (!repeatPaths2.containsKey(currentPath))
			repeatPaths2.put (currentPath, depth);
	}
	/**
	 * True only when depth is a repeat level and the longest recorded path matching the current
	 * path was recorded at that depth; e.g. with {/a/properties: 2, /a/properties/b/properties:
	 * 4}, path /a/properties/b/properties/c at depth 4 is true.
	 */
	private boolean isRepeatPath(int depth) {
		if (!repeatDepths.contains(depth)) return false;
		Enumeration <String> keys = repeatPaths2.keys();
		String max = null;
		while (keys.hasMoreElements()) {
			String key = keys.nextElement();
			if (StringUtils3.startsWith(currentPath, key, true)) {
				if (max == null || max.length() < key.length()) max = key;
			}
		}
		if (max != null)
			return depth == repeatPaths2.get(max);
		else return false;
	}
	/**
	 * Only braces change depth; a closing brace also drops repeat levels deeper than the new
	 * depth.
	 */
	private void adjustDepth(int keyCode) {
		if (keyCode == OPEN_BRACE_KEY) depth++;
		else if (keyCode == CLOSE_BRACE_KEY) {
			depth--;
			trimRepeatDepths();
		}
	}
	private void trimRepeatDepths() { // chop recorded depths to new depth.
		int size = repeatDepths.size();
		int i;
		// Scans back while entries exceed depth; e.g. [1, 3, 4] at depth 2 stops at index 0 and is
		// cut to [1].
		for (i = size - 1; i >= 0 && repeatDepths.get(i) > depth; i--) {}
		if (i + 1 != size)
			repeatDepths.setSize(i + 1);
	}
	private void updateRepeatFlag() { // whether the current properties parent is known to be repeating...
		// repeating holds only inside a properties parent at a recorded repeat level whose path
		// matches.
		if (repeatDepths.contains(depth) && parentKeyCode == PROPERTIES_KEY && isRepeatPath(depth))
			repeating = true;
		else repeating = false; 
	}
	private String arrayValueAsString() {
		// A non-empty scalar wins; otherwise the collected array in Vector.toString form, or ""
		// when nothing was collected.
		return StringUtils.isEmpty(currentValue) ? (arrayValues != null && arrayValues.size() > 0 ?
				arrayValues.toString() : "") : currentValue;
	}
	private boolean canStartRepeat() {
		return currentKeyCode ==  PROPERTIES_KEY || currentKeyCode == DEPENDENT_SCHEMAS_KEY;
	}
	private int keywordCode(String key) {
		// Names and braces map to the codes above and anything else maps to -1; json counts as a
		// root only when rootPath is exactly /json.
		if (key.equals("$jsonSchema") || key.equals("schema") || key.equals("jsonSchema") || key.equals("root"))
			return ROOT_KEY;
		else if (key.equals("properties"))
			return PROPERTIES_KEY;
		else if (key.equals("id") || key.equals ("$id"))
			return ID_KEY;
		else if (key.equals("type") || key.equals("bsonType"))
			return TYPE_KEY;
		else if (key.equals ("children"))
			return CHILDREN_KEY;
		else if (key.equals ("$defs") || key.equals ("definitions"))
			return DEFS_KEY;
		else if (key.equals ("contains"))
			return CONTAINS_KEY;
		else if (key.equals ("items") || key.equals ("prefixItems"))
			return ITEMS_KEY;
		else if (key.equals ("dependentSchemas"))
			return DEPENDENT_SCHEMAS_KEY;
		else if (key.equals ("dependentRequired"))
			return DEPENDENT_REQUIRED_KEY;
		else if (key.equals("$ref") || key.equals("$recursiveRef"))
			return REF_KEY;
		else if (key.equals("allOf"))
			return ALL_OF_KEY;
		else if (key.equals("anyOf"))
			return ANY_OF_KEY;
		else if (key.equals("oneOf"))
			return ONE_OF_KEY;
		else if (key.equals("title"))
			return TITLE_KEY;
		else if (key.equals("description"))
			return DESCRIPTION_KEY;
		else if (key.equals("required"))
			return REQUIRED_KEY;
		else if (key.equals("$schema"))
			return SCHEMA_KEY;
		else if (key.equals("json") && rootPath.equals("/json"))
			return ROOT_KEY;
		else if (key.equals("{"))
			return OPEN_BRACE_KEY;
		else if (key.equals("}"))
			return CLOSE_BRACE_KEY;
		return -1;
	}
	private boolean isContainerCode(int i) {
		// These push frames like properties does; properties itself is tested separately.
		return i == DEPENDENT_SCHEMAS_KEY || i == DEFS_KEY || i == ITEMS_KEY || i == ALL_OF_KEY ||
			i == ANY_OF_KEY || i == ONE_OF_KEY || i == CHILDREN_KEY || i == CONTAINS_KEY;
	}
	private boolean isArrayCode(int i) {
		// The subset whose children arrive as array elements.
		return i == ALL_OF_KEY || i == ANY_OF_KEY || i == ONE_OF_KEY;
	}
	private boolean isCloseBrace(String text) {
		return text.equals("}");
	}
	private boolean isOpenBrace(String text) {
		return text.equals("{");
	}
	private boolean isSchemaKeyword(String text) {
		return schemaKeywords.contains(text);
	}
	private boolean isValueText(String text) {
		// False for closing tokens, for empty or $ref names, and whenever the previous token was a
		// closing brace, so property keys are not stored as values.
		return !isCloseBrace (text) && !StringUtils.isAnyOf(new String[] {"]", "", "$ref"}, text, true) && !isCloseBrace(currentText);
	}
	private boolean isKeyOrValue(String text) {
		return isSchemaKeyword(text) || isValueText(text);
	}
	/**
	 * Some names appear in both sets: knownKeywords stops a node being named after them, while
	 * schemaKeywords routes values to keywordValues and trims node descriptions.
	 */
	private void initKeywordSets() {
		knownKeywords.add ("unevaluatedItems");
		knownKeywords.add ("$schema");
		knownKeywords.add ("$id");
		knownKeywords.add ("id");
		knownKeywords.add ("$recursiveAnchor");
		knownKeywords.add ("$jsonSchema");
		knownKeywords.add ("title");
		knownKeywords.add ("required");
		knownKeywords.add ("description");
		knownKeywords.add ("properties");
		knownKeywords.add ("dependentRequired");
		knownKeywords.add ("type");
		knownKeywords.add ("bsonType");
		knownKeywords.add ("unevaluatedProperties");
		knownKeywords.add ("exclusiveMinimum");
		knownKeywords.add ("exclusiveMaximum");
		knownKeywords.add ("minimum");
		knownKeywords.add ("maximum");
		knownKeywords.add ("minLength");
		knownKeywords.add ("maxLength");
		knownKeywords.add ("$defs");
		knownKeywords.add ("definitions");
		knownKeywords.add ("additionalProperties");
		knownKeywords.add ("$comment");
		knownKeywords.add ("readOnly");
		knownKeywords.add ("writeOnly");
		knownKeywords.add ("$anchor");
		knownKeywords.add ("maxContains");
		knownKeywords.add ("minContains");
		knownKeywords.add ("maxProperties");
		knownKeywords.add ("minProperties");
		knownKeywords.add ("contentEncoding");
		knownKeywords.add ("contentMediaType");
		knownKeywords.add ("deprecated");
		knownKeywords.add ("items");
		schemaKeywords.add ("maximum");
		schemaKeywords.add ("minimum");
		schemaKeywords.add ("exclusiveMaximum");
		schemaKeywords.add ("exclusiveMinimum");
		schemaKeywords.add ("multipleOf");
		schemaKeywords.add ("maxLength");
		schemaKeywords.add ("minLength");
		schemaKeywords.add ("pattern");
		schemaKeywords.add ("format");
		schemaKeywords.add ("maxItems");
		schemaKeywords.add ("minItems");
		schemaKeywords.add ("uniqueItems");
		schemaKeywords.add ("maxProperties");
		schemaKeywords.add ("minProperties");
		schemaKeywords.add ("title");
		schemaKeywords.add ("description");
		schemaKeywords.add ("$comment");
		schemaKeywords.add ("readOnly");
		schemaKeywords.add ("writeOnly");
		schemaKeywords.add ("type");
		schemaKeywords.add ("bsonType");
		schemaKeywords.add ("id");
		schemaKeywords.add ("$id");
		schemaKeywords.add ("required");
		schemaKeywords.add ("unevaluatedItems");
		schemaKeywords.add ("additionalProperties");
	}
}
