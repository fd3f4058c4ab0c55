/*
 * Builds a JSON-style tree of JsonTreeNode values from XPath-like paths, where "[n]" picks the
 * n-th repeat of an element counting from zero. Each add starts at the root list and walks the
 * segments with a cursor, creating, reusing or repeating nodes. Repeats turn scalars into arrays,
 * and in row mode they become "Row" children. The cursor is cleared after every add, so paths
 * never continue from each other. toString writes each root in turn and gives "" when the only
 * output is an empty array or object.
 */
package JalraTor;

import java.util.Iterator;
import java.util.Vector;

public class XPathDocument {
    /**
     * Top-level nodes in the order they were created. The first segment of each path is matched
     * against their names.
     */
    private Vector rootNodes;
    /**
     * Walking cursor used only inside a single addWithOptions call. It is null between calls,
     * which is how the first segment knows to search the roots.
     */
    private JsonTreeNode currentNode;
    protected boolean escapeValues = false;
    /**
     * Row mode treats "Row" segments as array elements, and it also decides the type of a new
     * intermediate root.
     */
    protected boolean rowMode = false;
    protected boolean prettyPrint = true;

    public XPathDocument() {
        this.rootNodes = new Vector();
    }

    /**
     * If the lists differ in length the document stays empty. Null names or values become "", and
     * an entry whose add fails is skipped.
     */
    public XPathDocument(Vector cols, Vector values) {
        this.rootNodes = new Vector();
        if (cols.size() != values.size()) {
            return;
        }
        for (int i = 0; i < cols.size(); i++) {
            try {
                add(StringUtils3.valueOrDefault((String) cols.get(i), ""), StringUtils3.valueOrDefault((String) values.get(i), ""));
            } catch (Exception e) {
            }
        }
    }

    public void setEscapeValues(boolean e) {
        this.escapeValues = e;
    }

    public void setRowMode(boolean mode) {
        this.rowMode = mode;
    }

    public void setPrettyPrint(boolean p) {
        this.prettyPrint = p;
    }

    public void add(String path) throws ConnectorException {
        add(path, "", JsonTreeNode.TYPE_STRING);
    }

    public void add(String path, String value) throws ConnectorException {
        add(path, value, JsonTreeNode.TYPE_STRING);
    }

    public void add(String path, String value, int type) throws ConnectorException {
        addWithOptions(path, value, type, true);
    }

    /**
     * The flag b matters only when a new last segment of array type has a value outside row mode.
     * With false and a non-empty value, the value is stored on the node itself rather than as an
     * unnamed element.
     */
    public void addWithOptions(String path, String value, int type, boolean b) throws ConnectorException {
        try {
            int predicateIndex;
            JsonTreeNode node;
            // Empty segments, such as the one before a leading slash, are skipped in the loop.
            String[] comps = StringUtils3.split(path, false, '/');
            String val = value;
            // Only string values are escaped, and only when escapeValues is set. Object values are
            // trimmed. Null or empty values pass through unchanged.
            if (!StringUtils3.isNullOrEmpty(val)) {
                if (type == JsonTreeNode.TYPE_STRING) {
                    val = escapeValue(value);
                } else if (type == JsonTreeNode.TYPE_OBJECT) {
                    val = val.trim();
                }
            }
            for (int i = 0; i < comps.length; i++) {
                String node2 = comps[i];
                if (!node2.equals("")) {
                    boolean isLast = i == comps.length - 1;
                    String nodeName = stripPredicate(node2);
                    predicateIndex = 0;
                    // The character code 91 is '['. A predicate is read only when '[' comes after
                    // the first character, and without one the index is 0. For example, "item[2]"
                    // gives the name "item" and the index 2.
                    if (node2.indexOf(91) > 0) {
                        predicateIndex = parsePredicateIndex(node2);
                    }
                    // The first segment is matched against the roots, and the first root with that
                    // name is used.
                    if (this.currentNode == null) {
                        Iterator it = this.rootNodes.iterator();
                        while (true) {
                            if (it.hasNext()) {
                                JsonTreeNode na = (JsonTreeNode) it.next();
                                if (na.getName().equals(nodeName)) {
                                    this.currentNode = na;
                                    break;
                                }
                            } else {
                                break;
                            }
                        }
                        if (this.currentNode == null) {
                            JsonTreeNode na2 = new JsonTreeNode(nodeName, "");
                            this.currentNode = na2;
                            // A new root that ends the path holds the value. For the array type
                            // with a value, it holds the value as a single unnamed element
                            // instead.
                            if (isLast) {
                                if (type != JsonTreeNode.TYPE_ARRAY || val == null) {
                                    this.currentNode.setValue(val);
                                } else {
                                    this.currentNode.addChild(new JsonTreeNode("", val));
                                }
                                this.currentNode.setType(type);
                            } else if (this.rowMode && type <= JsonTreeNode.TYPE_STRING) {
                                if (stripPredicate(comps[i + 1]).equals("Row")) {
                                    this.currentNode.setType(JsonTreeNode.TYPE_ARRAY);
                                } else {
                                    this.currentNode.setType(JsonTreeNode.TYPE_OBJECT);
                                }
                            }
                            this.rootNodes.add(this.currentNode);
                        } else {
                            // An indexed array path on an existing root appends the value. It is
                            // wrapped in a new Row when the existing elements are Rows.
                            if (type == JsonTreeNode.TYPE_ARRAY && predicateIndex > 0) {
                                JsonTreeNode temp = new JsonTreeNode("", val);
                                if (this.currentNode.getChildren().size() > 0 && this.currentNode.getChild(0).getName().equals("Row")) {
                                    JsonTreeNode newRow = new JsonTreeNode("Row", "", JsonTreeNode.TYPE_ARRAY);
                                    newRow.addChild(temp);
                                    this.currentNode.addChild(newRow);
                                } else {
                                    this.currentNode.addChild(temp);
                                }
                            } else if (isLast && type > JsonTreeNode.TYPE_STRING) {
                                this.currentNode.setType(type);
                            }
                        }
                    } else {
                        // Find the child with this name and how many of its repeats lie before the requested index
                        boolean found = false;
                        // last_index counts matching children up to the requested index, and
                        // node_index remembers the last match. The loop stops once the count
                        // reaches the index.
                        int last_index = -1;
                        int node_index = -1;
                        int n = 0;
                        while (true) {
                            if (last_index < predicateIndex) {
                                if (n >= this.currentNode.getChildren().size()) {
                                    break;
                                }
                                if (this.currentNode.getChild(n).getName().equals(nodeName)) {
                                    found = true;
                                    node_index = n;
                                    // When the last segment targets an array, the count jumps to
                                    // the array's element count minus one, so the index addresses
                                    // elements inside it. For example, "tags" holding two elements
                                    // with index 2 gives 1, which is one short, so a third element
                                    // is appended.
                                    if (!isLast || !((type == JsonTreeNode.TYPE_ARRAY && !nodeName.equals("Row")) || (this.rowMode && this.currentNode.getChild(n).getType() == JsonTreeNode.TYPE_ARRAY))) {
                                        last_index++;
                                    } else {
                                        last_index = this.currentNode.getChild(n).getChildren().size() - 1;
                                    }
                                }
                                n++;
                            } else {
                                break;
                            }
                        }
                        if (this.rowMode) {
                            if (!found) {
                                // In row mode a missing child is created, and a Row parent gaining
                                // a named child becomes an object.
                                node = new JsonTreeNode(nodeName, !isLast ? "" : val, type);
                                if (this.currentNode.getName().equals("Row")) {
                                    this.currentNode.setType(JsonTreeNode.TYPE_OBJECT);
                                }
                                this.currentNode.addChild(node);
                                this.currentNode = node;
                            } else if (last_index != predicateIndex) {
                                // The index lies past the next free position, so a repeat would
                                // have been skipped.
                                if (node_index < 0 || node_index >= this.currentNode.getChildren().size()) {
                                    throw new ConnectorException("Invalid Xpath", "XPath index is invalid.  You have skipped a repeated element.");
                                }
                                JsonTreeNode indexedChild = this.currentNode.getChild(node_index);
                                if (isLast) {
                                    // A scalar is first turned into an array whose first element
                                    // is its old value.
                                    if (indexedChild.getChildren().size() == 0 && indexedChild.getType() != JsonTreeNode.TYPE_ARRAY) {
                                        JsonTreeNode oldValue = new JsonTreeNode("", indexedChild.getValue(), indexedChild.getType());
                                        indexedChild.setValue("");
                                        indexedChild.setType(JsonTreeNode.TYPE_ARRAY);
                                        indexedChild.addChild(oldValue);
                                    }
                                    if (!indexedChild.getChild(0).getName().equals("Row")) {
                                        indexedChild.addChild(new JsonTreeNode("", val, type));
                                    }
                                } else if (nodeName.equals("Row")) {
                                    JsonTreeNode newRow2 = new JsonTreeNode("Row", "", type < JsonTreeNode.TYPE_OBJECT ? JsonTreeNode.TYPE_OBJECT : type);
                                    if (isLast) {
                                        newRow2.addChild(new JsonTreeNode("", val, type));
                                    }
                                    this.currentNode.addChild(newRow2);
                                    this.currentNode = newRow2;
                                } else if (!indexedChild.getChild(0).getName().equals("Row")) {
                                    // Move the existing children into a first row and open a new row
                                    JsonTreeNode movedRow = new JsonTreeNode("Row", JsonTreeNode.TYPE_OBJECT, new Vector(indexedChild.getChildren()));
                                    indexedChild.clearChildren();
                                    indexedChild.setType(JsonTreeNode.TYPE_ARRAY);
                                    indexedChild.addChild(movedRow);
                                    JsonTreeNode firstRow = new JsonTreeNode("Row", "", JsonTreeNode.TYPE_OBJECT);
                                    indexedChild.addChild(firstRow);
                                    this.currentNode = firstRow;
                                } else if (predicateIndex == indexedChild.getChildren().size()) {
                                    JsonTreeNode newRow3 = new JsonTreeNode("Row", "", JsonTreeNode.TYPE_ARRAY);
                                    indexedChild.addChild(newRow3);
                                    this.currentNode = newRow3;
                                } else {
                                    this.currentNode = indexedChild.getChild(indexedChild.getChildren().size() - 1);
                                }
                            } else if (isLast) {
                                this.currentNode = this.currentNode.getChild(node_index);
                                this.currentNode.setValue(val);
                            } else {
                                this.currentNode = this.currentNode.getChild(node_index);
                            }
                        } else if (!found) {
                            if (!isLast || type != JsonTreeNode.TYPE_ARRAY || val == null) {
                                if (nodeName.equals("Row")) {
                                    // Wrap every non-row sibling into a row of its own
                                    int childIndex = 0;
                                    while (true) {
                                        if (childIndex >= this.currentNode.getChildren().size()) {
                                            break;
                                        }
                                        if (!this.currentNode.getChild(childIndex).getName().equals("Row")) {
                                            JsonTreeNode child = this.currentNode.getChild(childIndex);
                                            JsonTreeNode childCopy = new JsonTreeNode(child.getName(), child.getValue(), child.getType());
                                            child.setName("Row");
                                            child.setValue("");
                                            child.setType(JsonTreeNode.TYPE_ARRAY);
                                            child.addChild(childCopy);
                                        }
                                        childIndex++;
                                    }
                                    // Once its children are rows, an object parent becomes an
                                    // array.
                                    if (this.currentNode.getType() == JsonTreeNode.TYPE_OBJECT) {
                                        this.currentNode.setType(JsonTreeNode.TYPE_ARRAY);
                                    }
                                    // A Row node is at least of object type, so a scalar type
                                    // passed in is raised to object.
                                    node = new JsonTreeNode(nodeName, !isLast ? "" : val, type < JsonTreeNode.TYPE_OBJECT ? JsonTreeNode.TYPE_OBJECT : type);
                                } else if (isLast) {
                                    if (type == JsonTreeNode.TYPE_ARRAY) {
                                        this.currentNode.setType(JsonTreeNode.TYPE_OBJECT);
                                    }
                                    node = new JsonTreeNode(nodeName, val, type);
                                } else {
                                    // An intermediate child is always an object, and a Row parent
                                    // that gains a named child becomes an object.
                                    if (this.currentNode.getName().equals("Row")) {
                                        this.currentNode.setType(JsonTreeNode.TYPE_OBJECT);
                                    }
                                    node = new JsonTreeNode(nodeName, "", JsonTreeNode.TYPE_OBJECT);
                                }
                            } else {
                                this.currentNode.setType(JsonTreeNode.TYPE_OBJECT);
                                if (!b && !StringUtils3.isNullOrEmpty(val)) {
                                    node = new JsonTreeNode(nodeName, val, type);
                                } else {
                                    node = new JsonTreeNode(nodeName, "", type);
                                    node.addChild(new JsonTreeNode("", val));
                                }
                            }
                            this.currentNode.addChild(node);
                            this.currentNode = node;
                        } else if (last_index == predicateIndex) {
                            if (isLast) {
                                this.currentNode = this.currentNode.getChild(node_index);
                                this.currentNode.setValue(val);
                            } else {
                                this.currentNode = this.currentNode.getChild(node_index);
                            }
                        } else if (last_index == predicateIndex - 1) {
                            JsonTreeNode tempNode = this.currentNode.getChild(node_index);
                            if (nodeName.equals("Row")) {
                                JsonTreeNode newRow4 = new JsonTreeNode("Row", "", type < JsonTreeNode.TYPE_OBJECT ? JsonTreeNode.TYPE_OBJECT : type);
                                if (isLast) {
                                    newRow4.addChild(new JsonTreeNode("", val, type));
                                }
                                this.currentNode.addChild(newRow4);
                                this.currentNode = newRow4;
                            } else if (isLast && type == JsonTreeNode.TYPE_ARRAY) {
                                JsonTreeNode arrayNode = this.currentNode.getChild(node_index);
                                if (arrayNode.getChildren().size() <= 0 || !arrayNode.getChild(0).getName().equals("Row")) {
                                    this.currentNode.getChild(node_index).addChild(new JsonTreeNode("", val));
                                } else {
                                    JsonTreeNode valueRow = new JsonTreeNode("Row", "", JsonTreeNode.TYPE_ARRAY);
                                    valueRow.addChild(new JsonTreeNode("", val));
                                    this.currentNode.getChild(node_index).addChild(valueRow);
                                }
                            } else if (!isLast || tempNode.getChildren().size() != 0 || tempNode.getType() == JsonTreeNode.TYPE_ARRAY) {
                                JsonTreeNode newRow5 = isLast ? new JsonTreeNode(nodeName, val, type) : new JsonTreeNode(nodeName, "", JsonTreeNode.TYPE_OBJECT);
                                this.currentNode.addChild(newRow5);
                                this.currentNode = newRow5;
                            } else {
                                // For example, add("/a/b","1") then add("/a/b[1]","2") turns b
                                // into an array holding "1" and "2".
                                JsonTreeNode oldValue = new JsonTreeNode("", tempNode.getValue(), tempNode.getType());
                                tempNode.setValue("");
                                tempNode.setType(JsonTreeNode.TYPE_ARRAY);
                                tempNode.addChild(oldValue);
                                tempNode.addChild(new JsonTreeNode("", val, type));
                            }
                        } else if (isLast) {
                            // A last segment further behind than one repeat only changes the type
                            // of the last match and sets no value.
                            this.currentNode = this.currentNode.getChild(node_index);
                            this.currentNode.setType(type);
                        } else {
                            throw new ConnectorException("Invalid Xpath", "XPath index is invalid.  You have skipped a repeated element.");
                        }
                    }
                }
            }
            // The cursor is also reset in the finally block, so that a failed add does not leave
            // the next path starting mid-tree.
            this.currentNode = null;
        } catch (ConnectorException e) {
            // Path errors surface as DataFormatException, carrying the details of the
            // ConnectorException.
            throw new DataFormatException("Error adding XPath: " + e.getDetails());
        } finally {
            this.currentNode = null;
        }
    }

    /**
     * Reads the text between the first '[' and the first ']'. For example, "x[3]" gives 3, and
     * without both brackets the index is 0. Text that is not a number raises an error.
     */
    private int parsePredicateIndex(String xp) throws ConnectorException {
        String sIndex;
        int s = xp.indexOf(91);
        int e = xp.indexOf(93);
        if (s >= 0 && e >= 0) {
            sIndex = xp.substring(s + 1, e);
        } else {
            sIndex = "0";
        }
        try {
            return StringUtils3.parseInt(sIndex);
        } catch (Exception e2) {
            throw new ConnectorException("JsonWriter Error", "Illegal XPath, predicate only supports indicies. XPath=" + xp);
        }
    }

    private String escapeValue(String val) {
        if (val == null) {
            return val;
        }
        if (this.escapeValues) {
            return StringUtils3.escape(val);
        }
        return val;
    }

    /**
     * Cuts from the first '['. For example, "x[3]" gives "x", and a name without a predicate is
     * returned as it is.
     */
    private String stripPredicate(String s) {
        int pos = s.indexOf(91);
        if (pos >= 0) {
            return s.substring(0, pos);
        }
        return s;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < this.rootNodes.size(); i++) {
            ((JsonTreeNode) this.rootNodes.get(i)).writeTo("", b, this.prettyPrint);
        }
        // The check is on the whole output, so a single empty root array or object gives "".
        if (b.toString().equals("[]") || b.toString().equals("{}")) {
            return "";
        }
        return b.toString();
    }

    /**
     * Prints the document built from a single root path with an empty value.
     */
    public static void runSample(String[] args) {
        try {
            XPathDocument doc = new XPathDocument();
            doc.add("/prim", "", JsonTreeNode.TYPE_STRING);
            System.out.println(doc.toString());
        } catch (ConnectorException e) {
            System.out.println(e.getDetails());
        }
    }
}
