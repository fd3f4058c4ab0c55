package JalraTor;

import java.util.Vector;

/**
 * A node of the JSON tree that XPathDocument builds. A string node writes its value quoted; an
 * object node writes its members, or its value as raw JSON when it has no members; an array node
 * writes its children as items.
 */
public class JsonTreeNode {
    public static final int TYPE_STRING = 0;
    public static final int TYPE_OBJECT = 1;
    public static final int TYPE_ARRAY = 2;

    private String name;
    private String value;
    private int type;
    private Vector<JsonTreeNode> children = new Vector<JsonTreeNode>();

    public JsonTreeNode(String name, String value) {
        this(name, value, TYPE_STRING);
    }

    public JsonTreeNode(String name, String value, int type) {
        this.name = name;
        this.value = value;
        this.type = type;
    }

    public JsonTreeNode(String name, int type, Vector children) {
        this(name, "", type);
        for (Object child : children) {
            this.children.add((JsonTreeNode) child);
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Vector<JsonTreeNode> getChildren() {
        return children;
    }

    public JsonTreeNode getChild(int i) {
        return children.get(i);
    }

    public void addChild(JsonTreeNode child) {
        children.add(child);
    }

    public void clearChildren() {
        children.clear();
    }

    /**
     * Writes this node's value as JSON; with pretty set, each member and item goes on its own
     * line, indented two spaces deeper than indent.
     */
    public void writeTo(String indent, StringBuilder b, boolean pretty) {
        String inner = pretty ? indent + "  " : "";
        String newline = pretty ? "\n" : "";
        if (type == TYPE_ARRAY) {
            b.append('[');
            if (children.isEmpty() && value != null && value.length() > 0) {
                b.append(newline).append(inner).append('"').append(value).append('"').append(newline).append(pretty ? indent : "");
            } else {
                for (int i = 0; i < children.size(); i++) {
                    b.append(i > 0 ? "," : "").append(newline).append(inner);
                    children.get(i).writeTo(inner, b, pretty);
                }
                if (!children.isEmpty()) {
                    b.append(newline).append(pretty ? indent : "");
                }
            }
            b.append(']');
        } else if (!children.isEmpty()) {
            b.append('{');
            for (int i = 0; i < children.size(); i++) {
                JsonTreeNode child = children.get(i);
                b.append(i > 0 ? "," : "").append(newline).append(inner);
                b.append('"').append(child.getName()).append('"').append(pretty ? ": " : ":");
                child.writeTo(inner, b, pretty);
            }
            b.append(newline).append(pretty ? indent : "").append('}');
        } else if (type == TYPE_OBJECT) {
            b.append(value == null || value.length() == 0 ? "{}" : value);
        } else if (value == null) {
            b.append("null");
        } else {
            b.append('"').append(value).append('"');
        }
    }
}
