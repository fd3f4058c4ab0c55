/*
 * Holds one node of a JSON tree: a node type, a name, a string value with its own value type, an
 * ordered list of children of the concrete node type T, and a parent link. Subclasses supply
 * wrapChild, which the constructor applies to each entry of a given children list to build the
 * node's own list. appendTo writes the value as JSON text using the chosen quote character.
 */
package JalraTor;

import java.util.Vector;

public abstract class JsonNode<T> {
    public static final char SINGLE_QUOTE = '\'';
    public static final char DOUBLE_QUOTE = '\"';
    /**
     * These codes are copied from JsonValueTypes when the class loads. They are not final, so
     * reassigning one changes the checks and the output below.
     */
    public static int DEFAULT_NODE_TYPE = JsonValueTypes.DEFAULT_NODE_TYPE;
    public static int DEFAULT_ARRAY_TYPE = JsonValueTypes.DEFAULT_ARRAY_TYPE;
    public static int DEFAULT_OBJECT_TYPE = JsonValueTypes.DEFAULT_OBJECT_TYPE;
    public static int DEFAULT_STRING_TYPE = JsonValueTypes.DEFAULT_STRING_TYPE;
    public static int DEFAULT_NUMBER_TYPE = JsonValueTypes.DEFAULT_NUMBER_TYPE;
    public static int DEFAULT_BOOLEAN_TYPE = JsonValueTypes.DEFAULT_BOOLEAN_TYPE;
    public static int DEFAULT_NULL_TYPE = JsonValueTypes.DEFAULT_NULL_TYPE;
    public static int MAX_NODE_TYPE = JsonValueTypes.MAX_NODE_TYPE;
    public static int DEFAULT_VALUE_TYPE = JsonValueTypes.DEFAULT_VALUE_TYPE;
    public static int NULL_VALUE_TYPE = JsonValueTypes.NULL_VALUE_TYPE;
    public static int RESERVED_TYPE = JsonValueTypes.RESERVED_TYPE;
    private int nodeType;
    private String name;
    private String value;
    private int valueType;
    private Vector<T> children;
    private T parent;
    protected char quoteChar = DOUBLE_QUOTE;

    /**
     * Constructors that take no value type default it to DEFAULT_NUMBER_TYPE.
     */
    public JsonNode() throws ConnectorException {
        this(DEFAULT_NODE_TYPE, null, null, DEFAULT_NUMBER_TYPE);
    }

    public JsonNode(int nodeType) throws ConnectorException {
        this(nodeType, null, null, DEFAULT_NUMBER_TYPE);
    }

    public JsonNode(int nodeType, String name) throws ConnectorException {
        this(nodeType, name, null, DEFAULT_NUMBER_TYPE);
    }

    public JsonNode(int nodeType, String name, String value) throws ConnectorException {
        this(nodeType, name, value, DEFAULT_NUMBER_TYPE);
    }

    public JsonNode(int nodeType, String name, String value, int valueType) throws ConnectorException {
        this(nodeType, name, value, valueType, null);
    }

    /**
     * Each setter runs its own checks, so a bad type throws before any children are copied. The
     * supplied vector is not kept; each entry passes through wrapChild into a new vector sized to
     * match.
     */
    public JsonNode(int nodeType, String name, String value, int valueType, Vector<T> children) throws ConnectorException {
        setNodeType(nodeType);
        setName(name);
        setValue(value);
        setValueType(valueType);
        if (children != null) {
            this.children = new Vector<>(children.size());
            for (int i = 0; i < children.size(); i++) {
                T child = wrapChild(children.get(i));
                this.children.add(child);
            }
            return;
        }
        this.children = new Vector<>();
    }

    public abstract T wrapChild(T child) throws ConnectorException;

    /**
     * Returns the live vector, so changes made through it, as addChild and removeChild do, alter
     * this node.
     */
    public Vector<T> getChildren() {
        return this.children;
    }

    public T getChild(int i) {
        return this.children.get(i);
    }

    /**
     * Only appends; the child's parent link is left unchanged.
     */
    public void addChild(T child) throws ConnectorException {
        getChildren().add(child);
    }

    public void removeChild(int i) throws ConnectorException {
        getChildren().remove(i);
    }

    public void clearChildren() throws ConnectorException {
        getChildren().clear();
    }

    public void setParent(T parent) throws ConnectorException {
        this.parent = parent;
    }

    public T getParent() {
        return this.parent;
    }

    public int getNodeType() {
        return this.nodeType;
    }

    /**
     * Any code from 0 to MAX_NODE_TYPE except RESERVED_TYPE is accepted. Other codes,
     * RESERVED_TYPE included, are still accepted when they are at least DEFAULT_NODE_TYPE and
     * below DEFAULT_STRING_TYPE. Anything else raises a ConnectorException.
     */
    public void setNodeType(int type) throws ConnectorException {
        if (type >= 0 && type <= MAX_NODE_TYPE && type != RESERVED_TYPE) {
            this.nodeType = type;
        } else if (type < DEFAULT_NODE_TYPE || type >= DEFAULT_STRING_TYPE) {
            throw new ConnectorException("JsonElement Error", "Invalid JsonElement node type.");
        } else {
            this.nodeType = type;
        }
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) throws ConnectorException {
        if (StringUtils3.isNullOrEmpty(name)) {
            this.name = "";
        } else {
            this.name = name;
        }
    }

    public String getValue() {
        return this.value;
    }

    /**
     * Tests run in this order. A null value or NULL_VALUE_TYPE gives null. A non-empty value whose
     * type is DEFAULT_BOOLEAN_TYPE is written quoted and escaped. An empty value gives two quote
     * characters when its type is DEFAULT_BOOLEAN_TYPE or the node type is DEFAULT_NODE_TYPE.
     * Anything else is written bare.
     */
    public void appendTo(StringBuilder builder) {
        if (this.valueType == NULL_VALUE_TYPE || this.value == null) {
            builder.append("null");
        } else if (this.valueType != DEFAULT_BOOLEAN_TYPE || StringUtils3.isNullOrEmpty(this.value)) {
            if (this.valueType == DEFAULT_BOOLEAN_TYPE || this.nodeType == DEFAULT_NODE_TYPE) {
                if ("".equals(this.value)) {
                    builder.append(this.quoteChar);
                    builder.append(this.quoteChar);
                    return;
                }
            }
            // Bare values of type DEFAULT_VALUE_TYPE are lowercased, so TRUE is written as true.
            if (this.valueType == DEFAULT_VALUE_TYPE) {
                builder.append(this.value.toLowerCase());
            } else {
                builder.append(this.value);
            }
        } else {
            builder.append(this.quoteChar);
            StringUtils3.appendEscaped(this.value, false, builder);
            builder.append(this.quoteChar);
        }
    }

    public void setValue(String value) {
        this.value = value;
    }

    public int getValueType() {
        return this.valueType;
    }

    /**
     * Same acceptance rules as setNodeType, applied to the value type.
     */
    public void setValueType(int type) throws ConnectorException {
        if (type >= 0 && type <= MAX_NODE_TYPE && type != RESERVED_TYPE) {
            this.valueType = type;
        } else if (type < DEFAULT_NODE_TYPE || type >= DEFAULT_STRING_TYPE) {
            throw new ConnectorException("JsonElement Error", "Invalid JsonElement value type.");
        } else {
            this.valueType = type;
        }
    }

    /**
     * appendTo uses this character for both quotes around a value; it defaults to a double quote.
     */
    public void setQuoteChar(char ch) {
        this.quoteChar = ch;
    }
}
